import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * The tests' device: MicroEmulator's J2SE device with one race of its event queue closed. In
 * MicroEmulator 2.0.4, EventDispatcher.put finds a paint already queued and merges the new one into
 * it, while the event thread, which clears that paint under another lock, may clear it in between:
 * the game thread's repaint() then throws a NullPointerException and the game loop ends. Here put
 * goes again when that happens, and the repaint is queued as a paint of its own.
 */
public class HeadlessDevice extends J2SEDevice {
    private final UIFactory ui = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher dispatcher = new EventDispatcher() {
                public void put(Event event) {
                    try {
                        super.put(event);
                    } catch (NullPointerException cleared) {
                        super.put(event);
                    }
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return HeadlessDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return HeadlessDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return HeadlessDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return HeadlessDevice.super.getUIFactory().createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return HeadlessDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return HeadlessDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }
}
