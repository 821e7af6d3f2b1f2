import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	GameCanvas canvas = null;
	public Display display = Display.getDisplay(this);

	private Thread gameThread;

	public Main() {
		canvas = new GameCanvas(this);
		// The game loop thread starts in the constructor, before startApp makes the canvas
		// current.
		gameThread = new Thread(canvas);
		gameThread.start();
	}

	protected void startApp() {
		// this will cause canvas to dessiminate the key and pen presses
		display.setCurrent(canvas);

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
