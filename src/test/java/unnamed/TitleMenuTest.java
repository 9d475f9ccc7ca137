/*
 * Drives the title menu with keys through the shared harness, reading TitleMenu's private fields
 * by reflection after each frame. At boot, MIDletBridge's MicroEmulator is swapped for a proxy
 * that records quit and platform requests in requests instead of carrying them out, and ignores
 * context destruction; revive re-registers the saved context after each test. Before each test,
 * reset clears the requests and sets the volume to 50 and loadMode to 3. The helpers bring the
 * menu into its settled state, then pick an entry by pressing down from the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** The start and the title menu (TitleMenu), driven by keys. */
public class TitleMenuTest {
	/**
	 * Key masks as the engine's keys field holds them.
	 */
	static final int UP = 4096, DOWN = 8192, FIRE = 65536, YES = 131072, NO = 262144;
	/** The quits and link requests the MIDlet made, recorded instead of done. */
	static Vector requests = new Vector();
	GameManager game = GameManager.getInstance();

	/**
	 * Saved at boot, before the quit tests, so that revive can put it back.
	 */
	static MIDletContext context;

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
		context = MIDletBridge.getMIDletContext(midlet.GameMIDlet.getInstance());
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every other method goes on to the real host, so only the three names below behave
		// differently.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TitleMenuTest.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					// Does nothing, so a quit does not tear the context down through the host.
					if (method.getName().equals("destroyMIDletContext")) {
						return null;
					}
					if (method.getName().equals("notifyDestroyed")) {
						requests.add("quit");
						return null;
					}
					if (method.getName().equals("platformRequest")) {
						// The requested address is recorded in place of the quit marker, and TRUE
						// is returned as if the request had been accepted.
						requests.add(args[0]);
						return Boolean.TRUE;
					}
					return method.invoke(host, args);
				}));
	}

	/** MIDletBridge drops the context of a quit MIDlet itself: the next tests need it back. */
	@After
	public void revive() {
		MIDletBridge.registerMIDletContext(context);
	}

	@Before
	public void reset() {
		requests.clear();
		game.volume = 50;
		// Tests that need another loadMode set it themselves; the link test sets 0 to reach state
		// 10.
		GameManager.loadMode = 3;
	}

	static Object get(Object o, String name) throws Exception {
		// Only fields declared on the object's own class are found. Values come back boxed, so the
		// tests compare them with byte or int literals.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The title menu after a later visit: state 2 with its background slid in. */
	TitleMenu menu() {
		GameHarness.toScene(2);
		// 90 frames let the background slide in fully before any key is pressed.
		GameHarness.step(90);
		return (TitleMenu) GameHarness.scene();
	}

	/** Opens the menu entry with that id, moving down from the first. */
	TitleMenu open(int entry) throws Exception {
		TitleMenu menu = menu();
		for (int i = 0; i < entry; i++) {
			GameHarness.press(DOWN);
			GameHarness.step(1);
		}
		GameHarness.press(FIRE);
		GameHarness.step(1);
		return menu;
	}

	/** Volume keys act on even frames only. */
	void volumeKey(int mask) {
		// On an odd frame one extra step comes first: from frame 7, step(1) reaches 8; on an even
		// frame step(0) does nothing.
		GameHarness.step(GameHarness.engine().getFrame() % 2);
		GameHarness.press(mask);
		GameHarness.step(1);
	}

	Player player() throws Exception {
		// The tests treat null here as no music playing.
		return (Player) get(MusicPlayer.getInstance(), "player");
	}

	@Test
	public void splashGivesWayToTitle() {
		GameHarness.toScene(1);
		assertTrue(GameHarness.scene() instanceof SplashScreen);
		GameHarness.stepUntil(TitleMenu.class, 90);
	}

	@Test
	public void musicPromptOnFirstVisitOnly() throws Exception {
		// With initialized false the title opens in state 0, the sound prompt. YES leads to state
		// 2 with the title music playing at volume 50; a later visit through menu() skips the
		// prompt.
		GameHarness.engine().initialized = false;
		GameHarness.toScene(2);
		Scene menu = GameHarness.scene();
		assertEquals((byte) 0, get(menu, "state"));
		GameHarness.press(YES);
		GameHarness.step(1);
		assertEquals((byte) 2, get(menu, "state"));
		assertTrue(game.battleOver);
		assertEquals("/sound/piantou.mid", game.mapName);
		assertEquals(-1, game.turnCount);
		assertEquals(Player.STARTED, player().getState());
		assertEquals(50, get(MusicPlayer.getInstance(), "volume"));
		assertEquals((byte) 2, get(menu(), "state"));

		GameHarness.engine().initialized = false;
		GameHarness.toScene(2);
		// NO leaves no player and sets the volume to 0.
		GameHarness.press(NO);
		GameHarness.step(1);
		assertEquals((byte) 2, get(GameHarness.scene(), "state"));
		assertFalse(game.battleOver);
		assertNull(player());
		assertEquals(0, game.volume);
	}

	@Test
	public void entriesOpenTheirPagesAndBackKeyReturns() throws Exception {
		// Indexed by entry: index 0 is unused because entry 0 starts a game, which is checked
		// after the loop.
		int[] states = {-1, 4, 8, 5, 6, 7, 9};
		for (int entry = 1; entry < 7; entry++) {
			TitleMenu menu = open(entry);
			assertEquals("entry " + entry, (byte) states[entry], get(menu, "state"));
			GameHarness.press(NO);
			GameHarness.step(1);
			assertEquals((byte) 2, get(menu, "state"));
		}
		TitleMenu menu = menu();
		// With seven entries, UP from 0 wraps to 6 and DOWN from 6 wraps back to 0.
		GameHarness.press(UP);
		GameHarness.step(1);
		assertEquals(6, get(menu, "selectedIndex"));
		GameHarness.press(DOWN);
		GameHarness.step(1);
		assertEquals(0, get(menu, "selectedIndex"));
		GameHarness.press(FIRE);
		GameHarness.step(1);
		// Entry 0 leads to EndScene in mode 3 without making any request.
		assertTrue(GameHarness.scene() instanceof EndScene);
		assertEquals(3, ((EndScene) GameHarness.scene()).mode);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void volumeStepsStopAndRestartMusic() throws Exception {
		game.battleOver = true;
		GameHarness.engine().playMusic("/sound/piantou.mid", -1);
		TitleMenu menu = open(3);
		// Five UP presses bring the volume from 50 to 0 in steps of 10, which stops the music; one
		// DOWN restarts it at 10, and ten more stop at 100.
		for (int i = 0; i < 5; i++) {
			volumeKey(UP);
		}
		assertEquals(0, game.volume);
		assertFalse(game.battleOver);
		assertNull(player());
		volumeKey(DOWN);
		assertEquals(10, game.volume);
		assertTrue(game.battleOver);
		assertEquals(Player.STARTED, player().getState());
		assertEquals(10, get(MusicPlayer.getInstance(), "volume"));
		for (int i = 0; i < 10; i++) {
			volumeKey(DOWN);
		}
		assertEquals(100, game.volume);
		assertEquals((byte) 5, get(menu, "state"));
	}

	@Test
	public void helpAndAboutShowInfoTextAndScroll() throws Exception {
		TitleMenu menu = open(4);
		String[] help = (String[]) get(menu, "helpLines");
		assertEquals("【游戏简介】", help[0]);
		assertTrue(Arrays.asList(help).contains("【道具购买】"));
		for (int i = 0; i < help.length; i++) {
			// Each line fits the screen width less both margins.
			assertTrue(help[i], GameConfig.font.stringWidth(help[i]) <= GameConfig.screenWidth - 2 * GameConfig.marginX);
		}
		// The last scroll index is the line count minus one page; pressing DOWN two extra times
		// checks that it stops there, and NO sets it back to 0.
		int last = help.length - (Integer) get(menu, "linesPerPage");
		assertTrue(last > 0);
		for (int i = 0; i < last + 2; i++) {
			GameHarness.press(DOWN);
			GameHarness.step(1);
		}
		assertEquals(last, get(menu, "helpScrollIndex"));
		GameHarness.press(UP);
		GameHarness.step(1);
		assertEquals(last - 1, get(menu, "helpScrollIndex"));
		GameHarness.press(NO);
		GameHarness.step(1);
		assertEquals(0, get(menu, "helpScrollIndex"));

		menu = open(5);
		String[] about = (String[]) get(menu, "aboutLines");
		assertEquals("【关于我们】", about[0]);
		assertEquals((byte) 7, get(menu, "state"));
	}

	@Test
	public void exitYesQuitsNoReturns() throws Exception {
		TitleMenu menu = open(6);
		GameHarness.press(NO);
		GameHarness.step(1);
		assertEquals((byte) 2, get(menu, "state"));
		assertTrue(requests.isEmpty());
		open(6);
		GameHarness.press(YES);
		GameHarness.step(1);
		assertEquals("[quit]", requests.toString());
	}

	@Test
	public void linkPagesRequestTheSiteThenQuit() throws Exception {
		// Entry 2 with YES records the quit before the site request.
		open(2);
		GameHarness.press(YES);
		GameHarness.step(1);
		assertEquals("[quit, http://wap.games.example]", requests.toString());

		requests.clear();
		GameManager.loadMode = 0;
		TitleMenu menu = open(6);
		GameHarness.press(YES);
		GameHarness.step(1);
		// With loadMode 0 the exit entry goes through state 10, and its YES records the quit and
		// then the request.
		assertEquals((byte) 10, get(menu, "state"));
		GameHarness.press(YES);
		GameHarness.step(1);
		assertEquals("[quit, http://portal.example/gamecms/go/jpgd]", requests.toString());
	}

	@Test
	public void keyHeldThroughTransitionDoesNotReachNextScene() throws Exception {
		menu();
		game.setViewMode((byte) 2);
		GameHarness.step(4);
		// keyPressed is called directly rather than through press, so the harness never releases
		// the key; keyReleased at the end keeps it from reaching later tests.
		GameHarness.engine().keyPressed(Canvas.KEY_NUM8);
		GameHarness.step(6);
		assertTrue(GameHarness.scene() instanceof TitleMenu);
		assertEquals(0, get(GameHarness.scene(), "selectedIndex"));
		GameHarness.engine().keyReleased(Canvas.KEY_NUM8);
	}
}
