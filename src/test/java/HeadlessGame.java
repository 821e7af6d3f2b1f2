import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and presses its keys through the
 * emulator's display, as a player would. One game runs at a time; start() ends the one before.
 */
final class HeadlessGame {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final Main midlet;
    final GameCanvas canvas;
    final DisplayAccess display;

    private HeadlessGame(Main midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet and waits for its title menu. */
    static HeadlessGame start() {
        GameCanvas.runFlag = false;
        pause(300);
        final Object previous = MIDletBridge.getCurrentMIDlet();
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "Main"})).start();
        waitUntil("the MIDlet starts", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && MIDletBridge.getCurrentMIDlet() != previous);
        HeadlessGame game = new HeadlessGame((Main) MIDletBridge.getCurrentMIDlet());
        game.waitFor("the title menu", 10000, () -> GameCanvas.scene_state == 12288);
        return game;
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** One press and release, long enough for one game tick to take the key. */
    void press(int keyCode) {
        display.keyPressed(keyCode);
        pause(250);
        display.keyReleased(keyCode);
        pause(50);
    }

    void pressAction(int gameAction) {
        press(key(gameAction));
    }

    void fire() {
        pressAction(Canvas.FIRE);
    }

    /** Holds a key for about the given number of 100-ms ticks. */
    void hold(int gameAction, int ticks) {
        display.keyPressed(key(gameAction));
        pause(100 * ticks);
        display.keyReleased(key(gameAction));
        pause(150);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) {
        waitUntil(what, millis, condition);
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** Waits for a text box and returns its text. */
    String waitText() {
        waitFor("a text box", 8000, () -> canvas.engine.screenState == 2 && canvas.engine.text != null);
        return canvas.engine.text;
    }

    /** Presses 5, page by page, until the open text box has closed; returns its first page. */
    String closeText() {
        String first = waitText();
        String shown = first;
        while (true) {
            final String before = shown;
            display.keyPressed(key(Canvas.FIRE));
            waitFor("the text to move on", 3000,
                    () -> canvas.engine.screenState != 2 || canvas.engine.text != before);
            display.keyReleased(key(Canvas.FIRE));
            shown = canvas.engine.text;
            if (canvas.engine.screenState != 2 || shown == null || !before.endsWith(shown)) {
                return first;
            }
        }
    }

    /** Free roam with no fade, text or scripted walk running. */
    boolean roaming() {
        return GameCanvas.scene_state == 4096 && canvas.fadeHeight == 0 && canvas.engine.screenState == 0
                && canvas.controlMode == 3;
    }

    /** New Game from the title, through the story text and the opening lines on level 1. */
    void newGame() {
        fire();
        for (int i = 0; i < 4; i++) {
            closeText();
        }
        waitFor("the three-step walk to end", 5000, this::roaming);
    }

    /** Walks (holding the key) until the condition holds. */
    void walkUntil(int gameAction, String what, BooleanSupplier condition) {
        display.keyPressed(key(gameAction));
        try {
            waitFor(what, 15000, condition);
        } finally {
            display.keyReleased(key(gameAction));
        }
        pause(150);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
