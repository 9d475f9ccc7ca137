package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The transition every GameManager.setViewMode(mode) passes through: one cycle of the scrolling
 * background, then scene mode opens. Keys pressed meanwhile are dropped.
 */
public final class EndScene implements Scene {
	/** The scene to open; setViewMode sets it after load(). */
	public byte mode;

	private ScrollBackground background = new ScrollBackground();
	private int steps;

	public void load() {
		background.start(0, 0);
		steps = 0;
		GameEngine.getInstance().ready = true;
	}

	public void unload() {
		background.clear();
	}

	public void handleInput() {
		GameEngine.getInstance().clearKeys();
	}

	public void update() {
		background.step();
		// Eight steps make one cycle of the background.
		if (++steps >= 8) {
			GameEngine.getInstance().getScreen().changeScene(mode);
		}
	}

	public void render(Graphics g) {
		background.paint(g);
	}
}
