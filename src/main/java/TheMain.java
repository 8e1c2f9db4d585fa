/*
 * MIDlet that builds and shows the GameScreen, then runs the game on its own thread. Each pass
 * updates the engine, renders a frame and pads the frame out with a timed wait; a true result from
 * update ends the loop and destroys the midlet. frameWorkTime and frameInterval expose the timing
 * of the latest frame.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TheMain extends MIDlet implements CommandListener, Runnable {
	private GameScreen gameScreen;

	private Thread thread;

	public long frameWorkTime;

	public long frameInterval = 0;

	public TheMain() {
		try {
			gameScreen = new GameScreen(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
 
		try { 
			Display.getDisplay(this).setCurrent(gameScreen);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() throws MIDletStateChangeException {
	}

	public final void pauseApp() {
		GameEngine.pause();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

		GameEngine.releasePlayer(-1);

		Display.getDisplay(this).setCurrent(null);
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final void run() {
		long startTime = 0;
		long endTime = 0;

		GameEngine engine = gameScreen.game;

		long frameEnd = System.currentTimeMillis();
		long previousFrameEnd;

		while (true) {
			 
			startTime = System.currentTimeMillis();

			if (engine.update()) {
				GameEngine.releasePlayer(-1);
				thread = null;
				this.notifyDestroyed();
				break;
			}
			gameScreen.renderFrame();

			endTime = System.currentTimeMillis();
			frameWorkTime = endTime - startTime;
			
			previousFrameEnd = frameEnd;
			// This equals endTime, so frameInterval spans end to end, including the previous wait:
			// a frame ending at 30 ms waits until 100, the next ends at 130, giving an interval of
			// 100.
			frameEnd = (startTime + frameWorkTime);
			frameInterval = frameEnd - previousFrameEnd;

			// Keep each frame at least 100 ms long; yield when the frame already took longer.
			if (frameWorkTime<100) {

				try {
					synchronized (this) {
						this.wait(100 - frameWorkTime);
					}
				} catch (Exception e) {
				}

				// Records the padded length rather than the measured work, until the next frame
				// overwrites it.
				frameWorkTime = 100;

			} else {

				try {
					Thread.yield();
				} catch (Exception e) {
				}
			}

		}
	}
}
