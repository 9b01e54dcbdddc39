import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. It holds the resource pack and the images shared by all screens in
 * statics, so every canvas reaches them through the class or through instance.
 */
public class LvTale extends MIDlet implements CommandListener {
	
	static LvTale instance = null;
	static Image pageArrowImage;
	static Image battleImage;
	static final int SPRITE_STEXT = 13;
	static final int SPRITE_PISHE = 14;
	static final int SPRITE_LVBEI = 15;
	static final int SPRITE_HUASHAN = 16;
	static final int SPRITE_OUPEIYUAN2 = 19;
	static final int SPRITE_GUANYU = 20;
	static final int SPRITE_SIMAYI = 21;
	static final int SPRITE_LVMENG = 22;
	static final int SPRITE_QICHENG2 = 23;
	static final int SPRITE_QICHENG3 = 24;
	static final int SPRITE_YANGQIU = 25;
	static final int SPRITE_HULAO = 26;
	static Image spriteImage;
	static int spriteId;
	static int spriteFrameWidth;
	static byte[][] packData = null;
	private Display display; 
	SplashCanvas splash;
	LvTaleCanvas game;
	boolean started;
	static Image cursorImage = null;
	
	public LvTale() {
		super();
		LvTale.instance = this;
		display = Display.getDisplay(this);
		// The pack has to be read before any loadImage call, because loadImage decodes straight
		// from packData.
		readPak();
		LvTale.battleImage = loadImage(1);
	}
	
	// Load images
	public final void loadImages() {
		cursorImage = loadImage(0);
		pageArrowImage = loadImage(6);
	}
	
	public void startApp() {
		// startApp can run again after a pause. Setup is skipped then, so the game canvas and menu
		// are not rebuilt.
		if (started) {
			return;
		}
		long t = System.currentTimeMillis();
		// The first splash uses pack entry 2 and the second uses entry 3. Neither index is in
		// loadImage's keep list, so both entries are freed once decoded.
		splash = new SplashCanvas((short) 2);
		Display.getDisplay(this).setCurrent(splash);
		LvTaleCanvas.display = display;
		game = new LvTaleCanvas();
		game.loadStrings();
		game.loadTiles();
		
		// Keep the first splash screen up for at least two seconds
		while (System.currentTimeMillis() - t < 2 * 1000L) {
		}
		// The first splash image is released before the second is decoded, so the two are never
		// held in memory together.
		splash.image = null;
		splash = null;
		System.gc();
		splash = new SplashCanvas((short) 3);
		Display.getDisplay(this).setCurrent(splash);
		// waitingForKey starts false, so finish must run before the wait loop. Otherwise the loop would
		// exit at once without waiting for a key.
		splash.finish();
		// Wait until a key is pressed on the second splash screen
		while (splash.waitingForKey == true) {
			Thread.yield();
		}
		splash = null;
		System.gc();
		// Entry 0 stays in the pack after the cursor is decoded, because it is in loadImage's keep
		// list. Entry 6 is freed.
		loadImages();
		game.initNewGame();
		game.clearMessages();
		MenuCanvas menu = new MenuCanvas();
		menu.updateItems();
		// Display main menu
		display.setCurrent(menu);
		started = true;
	}
	
	/* Restart game */
	public final void restartGame() {
		// The menu is not shown directly. showQuote displays a text screen that returns to this
		// menu. parent is null, so it is the start menu.
		MenuCanvas menu = new MenuCanvas();
		menu.updateItems();
		menu.showQuote();
		game.mapId = 0;
		game.clearMessages();
		game.resetCamera();
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
	}
	
	public final void commandAction(Command c, Displayable s) {
	}
	
	public final static int KEY_BACK = -21;
	public final static int KEY_CONFIRM = 53;
	public final static int KEY_CONFIRM2 = -20;

	public static final int KEY_OK = 1;
	public static final int KEY_CANCEL = 3;
	public static final int KEY_ARROW = 4;

	public static final int IMAGE_EVENT_OBJECTS 		= 0;
	
	public static final int IMAGE_CG_STEXT = 8;
	public static final int IMAGE_CG_PISHE = 9;
	public static final int IMAGE_CG_HUASHAN = 10;
	public static final int IMAGE_CG_QICHENG = 11;
	public static final int IMAGE_CG_HULAO = 12;
	
	/**
	 * MenuCanvas reads false as no record to load.
	 */
	public final boolean loadGame() {
		return LvTaleCanvas.instance.loadGame();
	}
	/**
	 * MenuCanvas reads false as a storage failure.
	 */
	public final boolean saveGame() {
		return LvTaleCanvas.instance.saveGame();
	}

	// Load image from packed file
	public static final Image loadImage(int imageNum) {
		Image image = null;
		try {
			image = Image.createImage(packData[imageNum], 0, packData[imageNum].length);
			// Only entries 0, 8, 9, 10, 11 and 12 keep their bytes, because loadSprite decodes them
			// again on each sprite change. Any other entry loads only once.
			if (imageNum != IMAGE_EVENT_OBJECTS && imageNum != IMAGE_CG_STEXT && imageNum != IMAGE_CG_PISHE && imageNum != IMAGE_CG_HUASHAN && imageNum != IMAGE_CG_QICHENG && imageNum != IMAGE_CG_HULAO) {
				packData[imageNum] = null;
			}
		} catch (Exception ex) {
		}
		return image;
	}

	public static final void loadSprite(int sprite) {
		// The old sprite image is dropped before the next one is decoded, so the two never coexist.
		LvTale.spriteImage = null;
		System.gc();
		LvTale.spriteId = sprite;
		// A sprite not listed below leaves spriteImage null and keeps the previous spriteFrameWidth.
		if (sprite == SPRITE_STEXT || sprite == SPRITE_LVBEI) {
			spriteImage = loadImage(IMAGE_CG_HULAO);
			spriteFrameWidth = 0;
		} 
		if (sprite == SPRITE_PISHE || sprite == SPRITE_HUASHAN) {
			spriteImage = loadImage(IMAGE_CG_PISHE);
			spriteFrameWidth = 22;
		}
		if (sprite == SPRITE_OUPEIYUAN2 || sprite == SPRITE_SIMAYI) {
			spriteImage = loadImage(IMAGE_CG_STEXT);
			spriteFrameWidth = 31;
		} 
		if (sprite == SPRITE_GUANYU || sprite == SPRITE_LVMENG) {
			spriteImage = loadImage(IMAGE_CG_QICHENG);
			spriteFrameWidth = 47;
		} 
		if (sprite == SPRITE_QICHENG2 || sprite == SPRITE_YANGQIU) {
			spriteImage = loadImage(IMAGE_CG_HUASHAN);
			spriteFrameWidth = 34;
		}
		if (sprite == SPRITE_QICHENG3 || sprite == SPRITE_HULAO) {
			spriteImage = loadImage(IMAGE_CG_HUASHAN);
			spriteFrameWidth = 34;
		} 
	}

	// Pack layout: entry count, then a 16-bit size per entry, then the entries' data
	public void readPak() {
		try {
			DataInputStream pakFile = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
			// The count is a single byte, so the pack holds at most 255 entries. A missing
			// resource throws inside the try, and packData then stays null.
			int imageNum = pakFile.read();
			packData = new byte[imageNum][];
			for (int i = 0; i < imageNum; i++) {
				// Sizes are big-endian. For example, bytes 0x12 and 0x34 give 4660 bytes, and
				// 65535 is the largest size.
				int len = (pakFile.read() << 8) + pakFile.read();
				packData[i] = new byte[len];
			}
			// All sizes come before any data, so the data blocks follow in the same order as the
			// size table.
			for (int i = 0; i < imageNum; i++) {
				pakFile.readFully(packData[i]);
			}
			pakFile.close();
			pakFile = null;
		} catch (Exception ex) {

		}
	}

	// Maps a key code to the kind of action it triggers
	public static final int keyKind(int keyCode) {
		if (KEY_BACK == keyCode) {
			return KEY_CANCEL;
		}
		// 53 is the key code of the 5 key. -22 also counts as confirm here, while softKeyKind maps
		// it to 2.
		if ((KEY_CONFIRM == keyCode) || (KEY_CONFIRM2 == keyCode) || (-22 == keyCode)) {
			return KEY_OK;
		}
		return 0;
	}

	/**
	 * Maps KEY_BACK to KEY_ARROW and -22 to 2. Every other code gives 0.
	 */
	public static final int softKeyKind(int keyCode) {
		if (KEY_BACK == keyCode) {
			return KEY_ARROW;
		}
		if (-22 == keyCode) {
			return 2;
		}

		return 0;
	}
}
