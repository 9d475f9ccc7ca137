package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.GameEngine;
import unnamed.LevelConfig;

/**
 * The MIDlet the phone starts: sets up the screen values, then shows the game canvas and runs
 * its loop.
 */
public class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;

	public static GameMIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (instance == null) {
			instance = this;
			GameEngine engine = GameEngine.getInstance();
			GameConfig.init(engine.getWidth(), engine.getHeight());
			LevelConfig.loadLevel();
			engine.start();
			Display.getDisplay(this).setCurrent(engine);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
