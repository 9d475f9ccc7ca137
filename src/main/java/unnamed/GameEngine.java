package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.GameMIDlet;

/**
 * The full-screen canvas and its loop: each frame the current scene handles the keys, updates
 * and renders into a buffer that paint() shows. Keys are latched bits (see mask()), set on press
 * and cleared on release or by clearKeys(). Music goes through MusicPlayer.
 */
public final class GameEngine extends Canvas implements Runnable {
	private static GameEngine instance;

	/** The current scene has loaded; until then it gets no input. */
	public boolean ready;
	/** The title menu has asked about the music once. */
	public boolean initialized;
	public boolean busy;
	public boolean needsRefresh;

	/** The latched key masks. */
	int keys;
	/** The loop thread; the loop ends when this is no longer it. */
	volatile Thread loop;

	private SceneController screen;
	private Image buffer;
	private boolean paused;
	private int frame;

	public static GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	private GameEngine() {
		setFullScreenMode(true);
	}

	/** Opens the first scene and runs the loop on its own thread. */
	public void start() {
		buffer = Image.createImage(getWidth(), getHeight());
		screen = new SceneController();
		loop = new Thread(this);
		loop.start();
	}

	public void run() {
		screen.start();
		while (loop == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			frame();
			long rest = 50 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame on a cleared screen; a paused map gets no input until the event goes on. */
	void frame() {
		if (ready && !paused) {
			screen.getScene().handleInput();
		}
		screen.getScene().update();
		Graphics g = buffer.getGraphics();
		drawBackdrop(g, 0);
		screen.getScene().render(g);
		frame++;
		repaint();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, 0);
	}

	public Screen getScreen() {
		return screen;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Called on every scene change: the keys are dropped and the next scene is not loaded yet. */
	public void resetAll() {
		clearKeys();
		ready = false;
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() { return getFrame(); }

	public int getTick() { return getFrame(); }

	/**
	 * Key masks: digits 1 << digit (2, 4, 5, 6, 8 are up, left, select, right, down); game actions
	 * UP 4096, DOWN 8192, LEFT 16384, RIGHT 32768, FIRE 65536; left soft key 131072, right 262144.
	 */
	private int mask(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == -6) {
			return 131072;
		}
		if (keyCode == -7) {
			return 262144;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 4096;
			case DOWN:
				return 8192;
			case LEFT:
				return 16384;
			case RIGHT:
				return 32768;
			case FIRE:
				return 65536;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		keys |= mask(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keys &= ~mask(keyCode);
	}

	public boolean isKeyDown(int mask) {
		return (keys & mask) != 0;
	}

	public boolean isKeyPressed(int mask) { return isKeyDown(mask); }

	public void clearKeys() {
		keys = 0;
	}

	/** Fills the screen with colour. */
	public void drawBackdrop(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	public void paintBackground(Graphics g, int colour) { drawBackdrop(g, colour); }

	public void drawOverlay(Graphics g, int colour) { drawBackdrop(g, colour); }

	/** Outlines the screen with colour. */
	public void drawBorder(Graphics g, int colour) {
		g.setColor(colour);
		g.drawRect(0, 0, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1);
	}

	/**
	 * Plays a track; loops -1 repeats it without end. A jingle's 0 plays it once (MMAPI takes no
	 * 0), and "/sound/" names no track.
	 */
	public void playMusic(String path, int loops) {
		if (!path.equals("/sound/")) {
			MusicPlayer.getInstance().play(path, loops == 0 ? 1 : loops);
		}
	}

	public void playSound(String path, int loops) { playMusic(path, loops); }

	public void stopMusic() {
		MusicPlayer.getInstance().stop();
	}

	public void stopSound() { stopMusic(); }

	public void stopRecording() { stopMusic(); }

	public void setVolume(int volume) {
		MusicPlayer.getInstance().setVolume(volume);
	}

	public void applyVolume(int volume) { setVolume(volume); }

	/** Quits the game: the loop and the music stop and the MIDlet ends. */
	public void quit() {
		loop = null;
		stopMusic();
		GameMIDlet.getInstance().notifyDestroyed();
	}

	public void log(String s) {
		System.out.println(s);
	}

	public void log(int value) { log(String.valueOf(value)); }

	public void print(String s) {
		System.out.print(s);
	}

	public void showError(String s) { log(s); }
}
