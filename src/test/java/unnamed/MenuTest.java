package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (GameCanvas): its two pages, and the save slots (MenuCursor, RmsStore). */
public class MenuTest {
	static final int DOWN = 8192, RIGHT = 32768, FIRE = 65536, YES = 131072, NO = 262144;
	GameManager game = GameManager.getInstance();

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
	}

	static void press(int key, int frames) {
		GameHarness.press(key);
		GameHarness.step(frames);
	}

	/** From the map: the right soft key opens the status page, confirm goes on to the system page. */
	void openSystemPage() {
		press(NO, 1);
		assertTrue(game.menuActive);
		assertEquals(0, game.menuPage);
		press(FIRE, 8);
		assertEquals(1, game.menuPage);
		assertTrue(game.menuActive);
	}

	@Test
	public void theMenuOpensFromTheMapWithBothPages() {
		Level level = new MapTest().newGame(new int[0]);
		press(NO, 1);
		// Right steps through the party on the status page; back slides it out to the map.
		press(RIGHT, 2);
		press(NO, 8);
		assertFalse(game.menuActive);
		openSystemPage();
		press(NO, 8);
		assertFalse(game.menuActive);
		assertSame(level, GameHarness.scene());
	}

	@Test
	public void aSavedSlotLoadsBackFromTheTitle() {
		Level level = new MapTest().newGame(new int[0]);
		Actor leader = level.player;
		leader.x = 200;
		leader.y = 300;
		game.gold = 99;
		FlagTable.getInstance().getFlags()[250] = 7;
		int partySize = GameManager.party.length;
		game.addItem(1, 2, true);
		int items = game.buffs.size();
		// Save into slot 2 (option 0, two rows down, confirm), and again over it; then back out.
		openSystemPage();
		press(FIRE, 1);
		press(DOWN, 1);
		press(DOWN, 1);
		press(FIRE, 1);
		game.gold = 123;
		press(FIRE, 1);
		assertEquals(1, game.rmsFlags[2]);
		assertEquals(game.placeName, game.rmsNames[2]);
		assertEquals(leader.roleLevel, game.rmsLevels[2]);
		press(NO, 2);
		// Change the game, then leave it for the title (option 4, yes).
		game.gold = 5;
		FlagTable.getInstance().getFlags()[250] = 0;
		leader.x = 100;
		game.buffs.removeAllElements();
		game.addTask(0);
		for (int i = 0; i < 4; i++) {
			press(DOWN, 1);
		}
		press(FIRE, 1);
		// The title's sound prompt came before this game (the tests start it on the story).
		GameHarness.engine().initialized = true;
		press(YES, 1);
		GameHarness.stepUntil(TitleMenu.class, 20);
		assertFalse(game.menuActive);
		assertEquals(0, game.tasks.size());
		// Continue: the empty slot 0 loads nothing; slot 2 loads.
		GameHarness.step(90);
		press(DOWN, 1);
		press(FIRE, 1);
		press(FIRE, 3);
		assertTrue(GameHarness.scene() instanceof TitleMenu);
		press(DOWN, 1);
		press(DOWN, 1);
		press(FIRE, 1);
		Level loaded = (Level) GameHarness.stepUntil(Level.class, 20);
		assertNotSame(level, loaded);
		assertEquals(level.mapId, loaded.mapId);
		assertEquals(200, loaded.player.x);
		assertEquals(300, loaded.player.y);
		assertEquals(partySize, GameManager.party.length);
		assertEquals(123, game.gold);
		assertEquals(items, game.buffs.size());
		assertEquals(7, FlagTable.getInstance().getFlags()[250]);
	}

	@Test
	public void theTipsComeInTurn() {
		assertFalse(game.newPet().text.equals(game.newPet().text));
	}
}
