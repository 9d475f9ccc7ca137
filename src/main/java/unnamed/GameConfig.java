package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen and text metrics, set by GameMIDlet.startApp from the canvas size. Several values go by
 * two or three names in the callers; each name holds the same value.
 */
public final class GameConfig {
	public static int width, screenWidth;
	public static int height, screenHeight;
	public static int centerX;
	public static int centerY, baseY;
	public static Font font;
	public static int fontHeight, lineHeight, rowHeight;
	/** Side margin of text pages. */
	public static int marginX, borderPad;
	/** Added to the y of text lines; 0 where the font sits on its line. */
	public static int textOffsetY, lineOffset;
	/** Width of one character of the story and dialog text. */
	public static int cellWidth = 12;
	public static int spacing;
	/** Top limit for the random height of the title sprites. */
	public static int randomRange;
	/** Walk step of the map actors. */
	public static int tileScale = LevelConfig.tileScale;
	/** LevelConfig layout: 6 is the 240x320 one. */
	public static int variant = 6;

	/** Sets the values for a canvas of w x h. */
	public static void init(int w, int h) {
		width = screenWidth = w;
		height = screenHeight = h;
		centerX = w / 2;
		centerY = baseY = h / 2;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = lineHeight = rowHeight = font.getHeight();
		marginX = borderPad = 8;
		spacing = w / 3;
		randomRange = h / 3;
	}
}
