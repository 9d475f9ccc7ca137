package unnamed;

import javax.microedition.lcdui.Display;

import midlet.GameMIDlet;

/**
 * Shared test harness: the real MIDlet, started once per JVM in MicroEmulator's Headless host
 * (memory RMS, a 240x320 screen), with the engine's loop thread taken over so frames run only
 * when a test asks, on the test's thread.
 *
 *   boot()               start (first call only); the splash scene is on, a frame or two may
 *                        have run
 *   step(n)              run n frames: input, update, render, as the loop does
 *   press(mask)          latch key masks as keyPressed does; they are
 *                        released after the next frame, as a tapped key
 *   scene()              the current Scene
 *   stepUntil(type, n)   step until scene() is of the type, at most n frames; returns it or fails
 *   toScene(id)          GameManager.setViewMode(id), stepped through the transition
 *   engine()             the GameEngine
 */
public final class GameHarness {
	private static int held;

	public static synchronized void boot() throws Exception {
		if (GameMIDlet.getInstance() != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "midlet.GameMIDlet"});
		for (int i = 0; i < 500 && !started(); i++) {
			Thread.sleep(20);
		}
		GameEngine engine = engine();
		while (engine.getScreen().getScene() == null) {
			Thread.sleep(5);
		}
		Thread loop = engine.loop;
		engine.loop = null;
		loop.join();
	}

	private static boolean started() {
		GameMIDlet midlet = GameMIDlet.getInstance();
		return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameEngine;
	}

	public static GameEngine engine() {
		return GameEngine.getInstance();
	}

	public static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			engine().frame();
			engine().keys &= ~held;
			held = 0;
		}
	}

	public static void press(int mask) {
		engine().keys |= mask;
		held |= mask;
	}

	public static Scene scene() {
		return engine().getScreen().getScene();
	}

	public static Scene stepUntil(Class type, int frames) {
		for (int i = 0; i < frames && !type.isInstance(scene()); i++) {
			step(1);
		}
		if (!type.isInstance(scene())) {
			throw new AssertionError("no " + type.getName() + " after " + frames + " frames: " + scene());
		}
		return scene();
	}

	public static void toScene(int id) {
		GameManager.getInstance().setViewMode((byte) id);
		step(8);
	}
}
