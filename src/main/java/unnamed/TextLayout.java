package unnamed;

import java.util.Vector;

/**
 * Lays out the text of a DialogBubble in lines of a fixed number of characters, with a colour
 * for each character. In the text "#" and a digit switch to that colour of LevelConfig.palette
 * (#0 is the plain one) and "\n" ends a line.
 */
public class TextLayout {
	private int[] colorIndices;
	private int[][] colors;

	public char[][] layout(String text, int charsPerLine) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		StringBuffer shades = new StringBuffer();
		int color = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '#' && i + 1 < text.length()) {
				color = text.charAt(++i) - '0';
				continue;
			}
			if (c == '\n' || line.length() == charsPerLine) {
				lines.addElement(line.toString().toCharArray());
				line.setLength(0);
			}
			if (c != '\n' && c != '\r') {
				line.append(c);
				shades.append((char) color);
			}
		}
		if (line.length() > 0) {
			lines.addElement(line.toString().toCharArray());
		}
		char[][] result = new char[lines.size()][];
		lines.copyInto(result);
		colorIndices = new int[shades.length()];
		for (int i = 0; i < colorIndices.length; i++) {
			colorIndices[i] = shades.charAt(i);
		}
		return result;
	}

	/** One palette index for each character of the last layout, line after line. */
	public int[] getColorIndices() {
		return colorIndices;
	}

	/** LevelConfig.palette as {r, g, b} rows. */
	public int[][] getColors() {
		if (colors == null) {
			colors = new int[LevelConfig.palette.length][];
			for (int i = 0; i < colors.length; i++) {
				int rgb = LevelConfig.palette[i];
				colors[i] = new int[] {rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255};
			}
		}
		return colors;
	}
}
