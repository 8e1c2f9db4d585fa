/*
 * Full-screen game canvas that creates the GameEngine and forwards resizes, hide events, key
 * presses and painting to it. The midlet's loop calls renderFrame, which has the engine paint into
 * the canvas's own Graphics and then flushes that buffer to the display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	public GameEngine game = null;

	public Graphics graphics;

	public TheMain midlet;

	public GameScreen(TheMain pMidlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.setFullScreenMode(true);
		try {
			
			midlet = pMidlet;
			
			game = new GameEngine(this);

			this.setFullScreenMode(true);
			game.setCanvas(this);

			graphics = this.getGraphics();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void sizeChanged(int w, int h) {
		
		// Hands the resized canvas to the engine again, the same call the constructor makes.
		game.setCanvas(this);
	}

	public final void hideNotify() {
		GameEngine.pause();
	}

	private void draw(Graphics g) {
		// Paint exceptions are swallowed so renderFrame still flushes the buffer afterwards.
		try {
			game.paint(g);
		} catch (Exception e) {
			
		}
	}

	public final void keyPressed(int keyCode) {
		int gameAction = -666;
		try {
			gameAction = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		// Number keys 2, 4, 6, 8 and 5 map to the UP, LEFT, RIGHT, DOWN and FIRE action values.
		// Otherwise gameAction stays -666 if getGameAction threw.
		if(keyCode==Canvas.KEY_NUM2){
			gameAction = Canvas.UP;
		}else if(keyCode==Canvas.KEY_NUM4){
			gameAction = Canvas.LEFT;
		}else if(keyCode==Canvas.KEY_NUM6){
			gameAction = Canvas.RIGHT;
		}else if(keyCode==Canvas.KEY_NUM8){
			gameAction = Canvas.DOWN;
		}else if(keyCode==Canvas.KEY_NUM5){
			gameAction = Canvas.FIRE;
		}
		
		game.handleKey(keyCode, gameAction);
	}

	public final void keyReleased(int keyCode) {
		try {
			// The mapped action is discarded, so key releases are never passed to the engine.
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
