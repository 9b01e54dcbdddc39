/*
 * Shows scrollable text on the menu background. The constructor wraps the text, with a return hint
 * appended, into lines once. paint draws from scrollIndex downward and records in atEnd whether
 * the last line was reached. keyPressed uses that flag to stop scrolling down, and cancel returns
 * to returnTo.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Text Canvas, supports scrolling, line wrapping and newlines.
 */
public class TextCanvas extends GameCanvas {
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int lineGap = 0;
	int marginLeft = 6;
	int marginRight = 6;
	int topOffset = 10;
	int bottomMargin = 27;
	int scrollIndex = 0;
	boolean atEnd = false;
	Displayable returnTo = null;
	Vector lines = new Vector();

	TextCanvas(String text, Displayable returnTo) {
		super(false);

		setFullScreenMode(true);

		// The appended "\n\n" leaves one empty line before the hint line. The wrap width is the
		// screen width minus 12.
		wrapText(text + "\n\n[按左软键返回]", getWidth() - (marginLeft + marginRight), font, lines);
		this.returnTo = returnTo;
	}

	/**
	 * Greedy wrapping, one character at a time, by its font width. A newline ends the current
	 * line, and a character that would push the width past screenWidth starts a new line. Every
	 * call adds at least one element, so empty text yields one empty buffer.
	 */
	static void wrapText(String text, int screenWidth, Font font, Vector lines) {
		int pos = 0;
		int screenLines = 0;
		int lineWidth = 0;
		StringBuffer sb = new StringBuffer();
		while (pos < text.length()) {
			if (text.charAt(pos) == '\n') {
				// Line break, interrupt here
				lines.addElement(sb);
				sb = new StringBuffer();
				lineWidth = 0;
				screenLines++;
				pos++;
				continue;
			}
			// The check runs before appending, so a character wider than screenWidth still goes
			// alone on its own line.
			if (lineWidth + font.charWidth(text.charAt(pos)) > screenWidth) {
				// Line full, wrap before this character
				lines.addElement(sb);
				sb = new StringBuffer();
				lineWidth = 0;
				screenLines++;
			}
			sb.append(text.charAt(pos));
			lineWidth += font.charWidth(text.charAt(pos));
			pos++;
		}
		lines.addElement(sb);
	}

	protected void keyPressed(int keyCode) {
		int kind = LvTale.keyKind(keyCode);
		if (kind == LvTale.KEY_CANCEL) {
			Display.getDisplay(LvTale.instance).setCurrent(returnTo);
			return;
		}
		int gameAction = getGameAction(keyCode);
		// Up scrolls only while scrollIndex is above 0.
		if (Canvas.UP == gameAction)
			if (scrollIndex > 0) {
				scrollIndex--;
				repaint();
			}
		// atEnd comes from the last paint, so scrolling down stops once that paint reached the
		// final line.
		if ((kind == LvTale.KEY_CANCEL) || (Canvas.DOWN == gameAction))
			if (!atEnd) {
				scrollIndex++;
				repaint();
			}
	}

	public void paint(Graphics g) {
		int saveColor = g.getColor();
		Font saveFont = g.getFont();
		g.setFont(font);
		g.setColor(0x856e61);
		g.fillRect(0, 0, getWidth(), getHeight());
		LvTaleCanvas.drawBackground(g, this);
		g.setColor(0xFFFFFF);
		int currentLine;
		for (currentLine = 0; currentLine < lines.size(); currentLine++) {
			if (currentLine >= scrollIndex) {
				// The baseline of a line k rows below scrollIndex is topOffset + (k + 1) * (font
				// height + lineGap).
				g.drawString(lines.elementAt(currentLine).toString(), marginLeft, topOffset + (currentLine - scrollIndex) * (font.getHeight() + lineGap) + font.getHeight(), Graphics.BASELINE | Graphics.LEFT);
			}
			// The break comes after the draw, so the first line whose baseline plus bottomMargin
			// passes the height is still drawn. With height 208 and font height 13, lines k = 0 to
			// 13 are drawn: at k = 13 the baseline is 192, and 192 + 27 = 219 > 208.
			if (topOffset + (currentLine - scrollIndex + 1) * (font.getHeight() + lineGap) + bottomMargin > getHeight())
				break;
		}
		// When the loop ends without breaking, currentLine equals lines.size(), which also sets
		// atEnd.
		if (currentLine >= lines.size() - 1) {
			atEnd = true;
		} else {
			atEnd = false;
		}

		// Only the 16 by 16 area of pageArrowImage starting 80 pixels down falls inside the
		// bottom-left clip.
		g.setClip(0, getHeight() - 16, 16, 16);
		g.drawImage(LvTale.pageArrowImage, 0, getHeight() - 16 - 80, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(saveFont);
		g.setColor(saveColor);
	}
}
