/*
 * Shows the main menu as six boxed rows with a cursor, and runs the chosen action: new game or
 * continue, load, save, help, about or exit. Key presses move the selection, and navigation skips
 * the row at continueIndex, which updateItems sets from whether a parent screen exists. Load and
 * save report their result on this same canvas by setting showingMessage, and paint then draws the
 * message text in place of the list. Help, about, the intro text and showQuote open a TextCanvas
 * whose return target is this menu or the game canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main menu.
 */
public class MenuCanvas extends GameCanvas {
	/**
	 * The screen to go back to on cancel or continue; when it is null, item 0 starts a new game.
	 */
	Displayable parent = null;
	int titleTop = 10;
	int lineHeight = 14;
	int textIndent = 18;
	int marginX = 6;
	int maxWidth = 240;
	String[] items = { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
	int selected = 0;
	/**
	 * Index of the row that is drawn greyed and skipped by navigation; -1 means no row is skipped.
	 */
	int continueIndex = -1;

	/**
	 * Create a Menu Canvas.
	 */
	public MenuCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	boolean showingMessage = false;
	String message;
	String messageLine2;
	String messageLine3;

	public void keyPressed(int keyCode) {
		int kind = LvTale.keyKind(keyCode);
		// While a message is shown, any key only dismisses it and redraws the list.
		if (showingMessage) {
			showingMessage = false;
			repaint();
			serviceRepaints();
		} else {
			if (kind == LvTale.KEY_OK) {
				activate(selected);
			} else {
				if (kind == LvTale.KEY_CANCEL) {
					// With no parent, cancel is not consumed and falls through to the game-action
					// check below.
					if (null != parent) {
						Display.getDisplay(LvTale.instance).setCurrent(parent);
						return;
					}
				}
				int gameAction = getGameAction(keyCode);
				// The skip test runs both before and after wrapping so that the skipped row is
				// never selected. For example, with continueIndex 2, UP from 3 lands on 1.
				if (Canvas.UP == gameAction) {
					selected--;
					if (selected == continueIndex) {
						selected--;
					}
					if (selected < 0) {
						selected = items.length - 1;
					}
					if (selected == continueIndex) {
						selected--;
					}
				} else {
					if (Canvas.DOWN == gameAction) {
						selected++;
						if (selected == continueIndex) {
							selected++;
						}
						if (selected > items.length - 1) {
							selected = 0;
						}
						if (selected == continueIndex) {
							selected++;
						}
					}
				}
				repaint();
				serviceRepaints();
			}
		}
	}

	/**
	 * The branch is chosen from the selected field, so the displayed cursor row decides the
	 * action.
	 */
	protected void activate(int index) {
		if (selected == 0) {
			if (null == parent) {
				/* Start a new game */
				LvTale.instance.game.initNewGame();
				LvTale.instance.game.clearMessages();
				LvTale.instance.game.resetCamera();
				TextCanvas lc = new TextCanvas("【前情介绍】" +
						"\n初出世的吕布千里追杀盗贼，中途却意外卷入到了官军围剿黄巾起义军的战乱中。在破村，巧遇黄巾" +
						"军的首领天师张角，得其传毕生武功，并赠予“闭月珠”。不久后，大队汉军追击而来，吕布连战百人，" +
						"最终精疲力竭，倒在血泊中……", LvTale.instance.game);
				Display.getDisplay(LvTale.instance).setCurrent(lc);
			} else {
				Display.getDisplay(LvTale.instance).setCurrent(parent);
			}
		}
		if (selected == 1) {
			// Read
			if (LvTale.instance.loadGame()) {
				LvTaleCanvas currentCanvas;
				if (null == parent) {
					currentCanvas = LvTale.instance.game;
				} else {
					currentCanvas = (LvTaleCanvas) parent;
				}
				// Camera position and facing are copied before the map is rebuilt and written back
				// afterwards, so the canvas ends with the values present right after loadGame,
				// whatever loadMap and triggerEvents set.
				int cX = currentCanvas.cameraX;
				int cY = currentCanvas.cameraY;
				int view = currentCanvas.facing;
				currentCanvas.loadMapData();
				currentCanvas.loadMap(currentCanvas.mapId);
				currentCanvas.triggerEvents();
				currentCanvas.cameraX = cX;
				currentCanvas.cameraY = cY;
				currentCanvas.facing = view;
				// On map 6 the event with id 0xC1 is queued as a message before the canvas is
				// shown.
				if (currentCanvas.mapId == 6) {
					currentCanvas.enqueueMessage(currentCanvas.findEventById((byte) 0xC1));
				}
				
				Display.getDisplay(LvTale.instance).setCurrent(currentCanvas);
				currentCanvas.repaint();
			} else {
				// A failed load stays on the menu and shows the message until the next key.
				showingMessage = true;
				message = "没有可用的记录！";
				messageLine2 = "";
				messageLine3 = "";
				repaint();
				serviceRepaints();
			}
		}
		if (selected == 2) {
			// Save
			showingMessage = true;

			if (LvTale.instance.saveGame()) {
				message = "保存成功！";
				messageLine2 = "";
				messageLine3 = "";
			} else {
				message = "存储空间不足！";
				messageLine2 = "请释放部分空间";
				messageLine3 = "并重新启动手机";
			}
			repaint();
			serviceRepaints();
		}
		if (selected == 3) {
			// Help
			TextCanvas lc = new TextCanvas("作为三国时代的第一猛将，吕布的一生充满传奇色彩。其傲世天下的英雄气概和至诚至爱的侠义柔情一直被后世传为佳话。在游戏中用上/2、下/8、左/4、右/6键控制主角行走，中键/5确定，左软键可查看主角状态。",this);
			Display.getDisplay(LvTale.instance).setCurrent(lc);
		}
		if (selected == 4) {
			// about
			TextCanvas lc = new TextCanvas("Sample Games制作。\n" +
            "示例游戏公司荣誉出品。\n客服电话：\n000-00000000\n00000000000\n" +
            "Email：\nsupport@studio.example\n网址：\nwww.studio.example\n手机网址：\nwap.studio.example" ,this);
			Display.getDisplay(LvTale.instance).setCurrent(lc);
		}
		// Exit
		if (selected == 5) {
			LvTale.instance.destroyApp(false);
			LvTale.instance.notifyDestroyed();
		}
	}

	void showQuote() {
		TextCanvas lc = new TextCanvas("佛曰：前世的五百次回眸，可一换来今生的擦肩而过。" +
				"无数次貂婵于月下自言自语：真的是这样么？如果真的可以，我情愿用一万次的凝望，来换取与你的相爱。敬请期待“真三国吕布传”第三部！", this);
		Display.getDisplay(LvTale.instance).setCurrent(lc);
	}

	/**
	 * Any pending message is cleared whenever the menu becomes visible again, such as on return
	 * from a TextCanvas.
	 */
	protected final void showNotify() {
		System.gc();
		showingMessage = false;
		repaint();
	}

	/**
	 * Returns, in this order, left x, first row y, row pitch and box height, and paint unpacks
	 * them by the same positions.
	 */
	public Vector layout() {
		int x = 20;
		int y = 11;
		int step = 16;
		int height = 14;
		Vector v = new Vector();
		v.addElement(new Integer(x));
		v.addElement(new Integer(y));
		v.addElement(new Integer(step));
		v.addElement(new Integer(height));
		return v;
	}

	public void paint(Graphics g) {
		int saveColor = g.getColor();
		Font saveFont = g.getFont();
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xae9f6f);
		g.fillRect(0, 0, getWidth(), getHeight());
		LvTaleCanvas.drawBackground(g, this);
		if (!showingMessage) {
			Vector v = layout();
			int x = ((Integer) v.elementAt(0)).intValue();
			int y = ((Integer) v.elementAt(1)).intValue();
			int step = ((Integer) v.elementAt(2)).intValue();
			int height = ((Integer) v.elementAt(3)).intValue();
			for (int i = 0; i < items.length; i++) {
				if (i == continueIndex) {
					g.setColor(0x98A19C);
				} else {
					g.setColor(0x6e5736);
				}
				// Row i is placed at y + i * step. For example, row 3 starts at 11 + 48 = 59 and
				// is 14 high, which leaves a 2-pixel gap before the next row.
				g.fillRect(x, y + i * step, getWidth() - 2 * x, height);
				g.setColor(0);
				g.drawRect(x, y + i * step, getWidth() - 2 * x, height);
				g.setColor(0xFFFFFF);
				g.drawString(items[i], x + textIndent, y + i * step, Graphics.LEFT | Graphics.TOP);
			}
			// The clip limits the cursor image to its top-left 16 by 9 area, drawn 2 pixels below
			// the selected row's top.
			g.setClip(x, y + selected * step + 2, 16, 9);
			g.drawImage(LvTale.cursorImage, x, y + selected * step + 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
		} else { // showing message
			g.setColor(0xFFFFFF);
			g.drawString(message, (getWidth() - font.stringWidth(message)) / 2, 35, Graphics.LEFT | Graphics.TOP);
			g.drawString(messageLine2, (getWidth() - font.stringWidth(messageLine2)) / 2, 55, Graphics.LEFT | Graphics.TOP);
			g.drawString(messageLine3, (getWidth() - font.stringWidth(messageLine2)) / 2, 75, Graphics.LEFT | Graphics.TOP);
			String press = "请按任意键返回";
			g.drawString(press, (getWidth() - font.stringWidth(press)) / 2, 95, Graphics.LEFT | Graphics.TOP);
		}
		g.setFont(saveFont);
		g.setColor(saveColor);
	}

	/**
	 * With no parent the Save row is greyed and skipped. With a parent, row 0 becomes continue and
	 * every row can be selected.
	 */
	public void updateItems() {
		if (parent != null) {
			items[0] = "继续游戏";
			continueIndex = -1;
		} else {
			items[0] = "开始游戏";
			continueIndex = 2;
		}
	}
}
