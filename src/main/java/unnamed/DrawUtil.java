package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers: cached images, text resources and wrapping, drawing, hit tests, random numbers.
 */
public final class DrawUtil {
	public static Random random = new Random();

	/** Translucent tiles of the dialog's name tag and box, made by drawBox; refresh() drops them. */
	public static Image tileImage;
	private static Image boxTile;

	private static Hashtable cache = new Hashtable();

	/** Loads an image once; later calls return the same one. A missing file gives null. */
	public static Image loadImage(String path) {
		Image image = (Image) cache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				cache.put(path, image);
			} catch (Exception e) {
				System.out.println("loadImage " + path + ": " + e);
			}
		}
		return image;
	}

	public static void clearCache() {
		cache.clear();
	}

	/** Reads a UTF-8 text resource whole. */
	public static String readText(String path) {
		try {
			InputStream in = DrawUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("readText " + path + ": " + e);
			return "";
		}
	}

	/** The text between start and end, or "" when either is missing. */
	public static String extractSection(String text, String start, String end) {
		int from = text.indexOf(start);
		int to = text.indexOf(end);
		if (from < 0 || to < from) {
			return "";
		}
		return text.substring(from + start.length(), to);
	}

	public static String extract(String text, String start, String end) {
		return extractSection(text, start, end);
	}

	/**
	 * Splits text into lines: every character of breaks ends a line (a "\r\n" pair ends one), and
	 * a line wider than width pixels in GameConfig.font is wrapped.
	 */
	public static String[] wrapText(String text, String breaks, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (breaks.indexOf(c) >= 0) {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int w = GameConfig.font.charWidth(c);
			if (lineWidth + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] wrapText(String text, int width) {
		return wrapText(text, "\r\n", width);
	}

	public static String[] wrap(String text, String breaks, int width) {
		return wrapText(text, breaks, width);
	}

	public static String[] splitLines(String text, String breaks, int width) {
		return wrapText(text, breaks, width);
	}

	/** Draws s in colour over a one-pixel outline of outlineColour. */
	public static void drawText(String s, int x, int y, int anchor, int colour, int outlineColour, Graphics g) {
		g.setFont(GameConfig.font);
		g.setColor(outlineColour);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	/** Draws value with digit cells of cellW x cellH cut from digits (0 to 9, left to right). */
	public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int cellW, int cellH, int anchor) {
		String s = String.valueOf(value);
		int w = s.length() * cellW;
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellH;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellH / 2;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				drawImage(g, digits, (c - '0') * cellW, 0, cellW, cellH, 0, x + i * cellW, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** A w x h image filled with argb, which carries both colour and alpha; rgb is not used. */
	public static Image createTranslucentImage(int w, int h, int rgb, int argb) {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * The translucent dialog box of w x h at the bottom of the screen, drawn as 2 x 2 tiles of
	 * argb; tileImage, the tile in rgb at argb's alpha, is left for the speaker's name tag.
	 */
	public static void drawBox(Graphics g, int w, int h, int rgb, int argb) {
		if (tileImage == null) {
			boxTile = createTranslucentImage((w + 1) / 2, (h + 1) / 2, rgb, argb);
			tileImage = createTranslucentImage((w + 1) / 2, (h + 1) / 2, rgb, argb & 0xff000000 | rgb);
		}
		for (int c = 0; c < 2; c++) {
			for (int r = 0; r < 2; r++) {
				g.drawImage(boxTile, c * boxTile.getWidth(), GameConfig.screenHeight - h + r * boxTile.getHeight(), 0);
			}
		}
	}

	/** Makes drawBox build its tiles anew, for a box of another size. */
	public static void refresh() {
		tileImage = null;
	}

	/**
	 * A frame of nested round rectangles (lines of them) in colour; without translucent it is
	 * filled black first, since no drawBox lies under it then.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int lines, int arc, int colour, boolean translucent) {
		if (!translucent) {
			g.setColor(0);
			g.fillRoundRect(x, y, w, h, arc, arc);
		}
		g.setColor(colour);
		for (int i = 0; i < lines; i++) {
			g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arc, arc);
		}
	}

	/** Draws image at x, y; a null image draws nothing. */
	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
		drawImage(g, image, x, y, anchor);
	}

	/** Draws a region of image with a Sprite transform; a null image draws nothing. */
	public static void drawImage(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (image != null) {
			g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawImage(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawImage(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	/** The Sprite transform for the flip flags of a frame row. */
	public static byte getTransform(short flipX, short flipY) {
		if (flipX != 0) {
			return (byte) (flipY != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR);
		}
		return (byte) (flipY != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The side of box 1 that box 2 touches or overlaps least deep: 4 above, 3 below, 2 left,
	 * 1 right; 0 when they are apart.
	 */
	public static int overlapDirection(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int right = x1 + w1 - x2;
		int left = x2 + w2 - x1;
		int below = y1 + h1 - y2;
		int above = y2 + h2 - y1;
		if (right < 0 || left < 0 || below < 0 || above < 0) {
			return 0;
		}
		int least = Math.min(Math.min(right, left), Math.min(below, above));
		if (least == above) {
			return 4;
		}
		if (least == below) {
			return 3;
		}
		return least == left ? 2 : 1;
	}

	/** A random int from min to max, both included. */
	public static int randomRange(int min, int max) {
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	public static int randomInt(int min, int max) {
		return randomRange(min, max);
	}
}
