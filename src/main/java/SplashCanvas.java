/*
 * Shows one packed image centred on a white screen. finish sets waitingForKey and any key press
 * clears it, and a caller can poll that flag to wait for the user.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The splash screen.
 */
public class SplashCanvas extends GameCanvas {
	Image image;
	/**
	 * Stays false until finish is called, so polling before then ends at once.
	 */
	boolean waitingForKey = false;

	/**
	 * Create a SplashCanvas from given picture ID.
	 */
	public SplashCanvas(short imageNum) {
		super(false);
		setFullScreenMode(true);
		image = LvTale.loadImage(imageNum);
	}
	
	public void finish() {
		waitingForKey = true;
		repaint();
	}

	protected void keyPressed(int keyCode) {
		waitingForKey = false;
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
}
