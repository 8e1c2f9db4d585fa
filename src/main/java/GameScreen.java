import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
	public GameEngine game = null;

	public Graphics graphics;

	public TheMain midlet;

	public GameScreen(TheMain pMidlet) {
		// Passing false keeps key events delivered to keyPressed.
		super(false);
		this.setFullScreenMode(true);
		try {
			
			midlet = pMidlet;
			
			game = new GameEngine(this);

			this.setFullScreenMode(true);
			game.setCanvas(this);

			// Fetched once; flushGraphics copies this off-screen buffer to the display.
			graphics = this.getGraphics();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void sizeChanged(int w, int h) {
		
		game.setCanvas(this);
	}

	public final void hideNotify() {
		GameEngine.pause();
	}

	private void draw(Graphics g) {
		try {
			// Exceptions are swallowed so the frame still flushes and the loop keeps running.
			game.paint(g);
		} catch (Exception e) {
			
		}
	}

	public final void keyPressed(int keyCode) {
		int index = -666;
		try {
			index = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		// Number keys 2, 4, 6, 8 and 5 map to the UP, LEFT, RIGHT, DOWN and FIRE action values.
		// Otherwise index stays -666 if getGameAction threw.
		if(keyCode==50){
			index = 1;
		}else if(keyCode==52){
			index = 2;
		}else if(keyCode==54){
			index = 5;
		}else if(keyCode==56){
			index = 6;
		}else if(keyCode==53){
			index = 8;
		}
		
		game.handleKey(keyCode, index);
	}

	public final void keyReleased(int keyCode) {
		try {
			this.getGameAction(keyCode);
		} catch (Exception e) {
		}
	}

	// Draws one frame and flushes it to the display.
	public final void renderFrame() {
		
		draw(graphics);
		
		
		this.flushGraphics();
	}

	public final String readAppProperty(String key) {
		return midlet.getAppProperty(key);
	}
}
