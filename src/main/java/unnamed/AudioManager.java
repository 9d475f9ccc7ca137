package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared UI pieces: soft-key labels and icons, framed panels and boxes, and the message box (a
 * dialog in the middle of the screen and a notice running along the top).
 */
public final class AudioManager {
	private static AudioManager instance = new AudioManager();

	/** The dialog is shown; the scene closes it on its input. */
	public boolean dialogOpen;
	/** A blocking dialog is shown: map actors hold still. */
	public boolean busy;

	private String[] dialogLines;
	private String notice;
	private int noticeX;

	public static AudioManager getInstance() {
		return instance;
	}

	public Image loadImage(String path) { return DrawUtil.loadImage(path); }

	/** Clears the message box, for a new game. */
	public void reset() {
		close();
		notice = null;
	}

	/** Opens the dialog with text; blocking holds the map actors until it closes. */
	public void showDialog(String text, boolean blocking) {
		dialogLines = DrawUtil.wrapText(text, GameConfig.screenWidth - 40);
		dialogOpen = true;
		busy = blocking;
	}

	/** Runs text once along the top of the screen. */
	public void showNotice(String text) {
		notice = text;
		noticeX = GameConfig.screenWidth;
	}

	public void close() {
		dialogOpen = false;
		busy = false;
		dialogLines = null;
	}

	/** Moves the notice on; it ends once it has left the screen. */
	public void update() {
		if (notice != null) {
			noticeX -= 3;
			if (noticeX < -GameConfig.font.stringWidth(notice)) {
				notice = null;
			}
		}
	}

	public void paint(Graphics g) {
		if (notice != null) {
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.lineHeight + 4);
			DrawUtil.drawText(notice, noticeX, 2, Graphics.TOP | Graphics.LEFT, 0xffff00, 0, g);
		}
		if (dialogOpen) {
			int h = (dialogLines.length + 1) * GameConfig.lineHeight;
			int y = GameConfig.centerY - h / 2;
			drawFrame(g, 16, y, GameConfig.screenWidth - 32, h, 8);
			for (int i = 0; i < dialogLines.length; i++) {
				DrawUtil.drawText(dialogLines[i], GameConfig.centerX, y + GameConfig.lineHeight / 2 + i * GameConfig.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0, g);
			}
		}
	}

	/** Soft-key labels in the bottom corners; "" draws none. */
	public void drawButtons(Graphics g, String left, String right) {
		DrawUtil.drawText(left, 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0, g);
		DrawUtil.drawText(right, GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0, g);
	}

	public void drawChoices(Graphics g, String left, String right) { drawButtons(g, left, right); }

	/** Soft-key icons in the bottom corners; null draws none. */
	public void drawButtons(Graphics g, Image left, Image right) {
		DrawUtil.drawImage(g, left, 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		DrawUtil.drawImage(g, right, GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Two buttons on the bottom edge of a panel: left starting at leftX, right ending at rightX. */
	public void drawButtons(Graphics g, Image left, int leftX, Image right, int rightX, int y) {
		DrawUtil.drawImage(g, left, leftX, y, Graphics.VCENTER | Graphics.LEFT);
		DrawUtil.drawImage(g, right, rightX, y, Graphics.VCENTER | Graphics.RIGHT);
	}

	/**
	 * A panel of w x h: back tiled inside, row and col tiled along the edges, the corner images
	 * at the four corners (mirrored on the right side).
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h, Image cornerTop, Image cornerBottom, Image back, Image row, Image col) {
		g.setClip(x, y, w, h);
		for (int tx = x; tx < x + w; tx += back.getWidth()) {
			for (int ty = y; ty < y + h; ty += back.getHeight()) {
				g.drawImage(back, tx, ty, 0);
			}
		}
		for (int tx = x; tx < x + w; tx += row.getWidth()) {
			g.drawImage(row, tx, y, 0);
			g.drawImage(row, tx, y + h, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int ty = y; ty < y + h; ty += col.getHeight()) {
			g.drawImage(col, x, ty, 0);
			g.drawImage(col, x + w, ty, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawImage(cornerTop, x, y, 0);
		g.drawRegion(cornerTop, 0, 0, cornerTop.getWidth(), cornerTop.getHeight(), 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(cornerBottom, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(cornerBottom, 0, 0, cornerBottom.getWidth(), cornerBottom.getHeight(), 2, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	public void drawPanel(Graphics g, int x, int y, int w, int h, Image cornerTop, Image cornerBottom, Image back, Image row, Image col) { drawFrame(g, x, y, w, h, cornerTop, cornerBottom, back, row, col); }

	/** A filled box of w x h with corners of arc and a dark outline one pixel outside it. */
	public void drawFrame(Graphics g, int x, int y, int w, int h, int arc) {
		g.setColor(3312604);
		g.fillRoundRect(x, y, w, h, arc, arc);
		g.setColor(732796);
		g.drawRoundRect(x - 1, y - 1, w + 1, h + 1, arc, arc);
	}

	public void drawFrame(Graphics g, int x, int y, int w, int h) { drawFrame(g, x, y, w, h, 8); }

	public void drawPanel(Graphics g, int x, int y, int w, int h) { drawFrame(g, x, y, w, h, 8); }

	public void drawBox(Graphics g, int x, int y, int w, int h) { drawFrame(g, x, y, w, h, 8); }
}
