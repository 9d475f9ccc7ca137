/*
 * Checks a new game's town and field maps by driving the real engine through GameHarness. The
 * helpers start a new game from the intro story, place the leader and hold a key for some frames,
 * find a map object's actor, and confirm until a dialog closes. Each test calls newGame, so each
 * one starts again from the story scene rather than from the map an earlier test left. The harness
 * releases keys after every step, so holding a key means pressing it again each frame. Assertions
 * read engine state directly: the leader's position, the tile map's scroll offsets, flags, dialog
 * state and GameManager's lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, the map (walking, obstacles, camera, triggers) and the map events of the data. */
public class MapTest {
	/**
	 * Key masks as the engine's keys field holds them; press ORs one in and the next step clears
	 * it again.
	 */
	static final int UP = 4096, DOWN = 8192, LEFT = 16384, FIRE = 65536;
	/**
	 * The same GameManager serves every test in the JVM, because the harness boots the MIDlet only
	 * once.
	 */
	GameManager game = GameManager.getInstance();

	@BeforeClass
	public static void boot() throws Exception {
		// Only the first call in the JVM starts the emulator, so this class shares one engine with
		// the other test classes.
		GameHarness.boot();
	}

	/** From the intro story of a new game, with the given flags set, to the town. */
	Level newGame(int[] setFlags) {
		// A loaded map means an earlier test left a game running, and it is reset before the story
		// is entered again.
		if (game.mapData != null) {
			game.resetGame();
		}
		// View mode 3 is the story scene, as the next line checks; toScene steps 8 frames through
		// the transition.
		GameHarness.toScene(3);
		assertTrue(GameHarness.scene() instanceof StoryScreen);
		for (int i = 0; i < setFlags.length; i++) {
			// The flags are set during the intro, before the town loads, so the map's triggers
			// already see them on their first check.
			FlagTable.getInstance().getFlags()[setFlags[i]] = 1;
		}
		// Confirm is pressed once per frame, at most 60 times, to page through the story;
		// stepUntil then allows 20 more frames for the Level to appear.
		for (int i = 0; i < 60 && !(GameHarness.scene() instanceof Level); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		return (Level) GameHarness.stepUntil(Level.class, 20);
	}

	/** Puts the leader at (x, y) and holds the key for n frames. */
	Actor walk(Level level, int x, int y, int key, int frames) {
		// The position is set directly, with no collision check, and the walk starts from there.
		level.player.x = x;
		level.player.y = y;
		// The key is pressed again on every frame because the harness releases it after each step;
		// this is what holding it means here.
		for (int i = 0; i < frames; i++) {
			GameHarness.press(key);
			GameHarness.step(1);
		}
		return level.player;
	}

	/** The actor of map object id. */
	Actor object(Level level, int id) {
		int i = 0;
		// The scan has no bound, so an id that no actor's hit box carries runs off the end of the
		// array and throws.
		while (level.actors[i].hitBox.eventId != id) {
			i++;
		}
		return level.actors[i];
	}

	/** Presses FIRE until the dialog closes. */
	void read(Level level) {
		// At most ten confirms are tried, and the assertion fails if the dialog is still open
		// after them.
		for (int i = 0; i < 10 && level.dialog.isActive(); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		assertFalse(level.dialog.isActive());
	}

	@Test
	public void newGameWalksTheTownWithTheCamera() {
		Level level = newGame(new int[0]);
		assertEquals(0, level.mapId);
		assertSame(GameManager.party[0], level.player);
		// Ten frames down move him from 400 to 450. The camera keeps him centred: posY is 450 -
		// 160 = 290 and posX is 240 - 120 = 120, half of the 240x320 screen.
		Actor leader = walk(level, 240, 400, DOWN, 10);
		assertEquals(450, leader.y);
		assertEquals(450 - 160, level.tileMap.posY);
		assertEquals(240 - 120, level.tileMap.posX);
		// The bottom edge (640) stops him.
		walk(level, 240, 630, DOWN, 5);
		// The camera is clamped so that the screen's 320 rows end at the map's edge: posY is 640 -
		// 320, not 640 - 160.
		assertEquals(640, leader.y);
		assertEquals(640 - 320, level.tileMap.posY);
	}

	@Test
	public void obstaclesStopTheLeader() {
		Level level = newGame(new int[0]);
		// The house's wall ends at y 128; his 14-high box stops below it.
		Actor leader = walk(level, 96, 150, UP, 5);
		// He is held at 145, short of where five free frames would take him.
		assertEquals(145, leader.y);
	}

	@Test
	public void aTriggerWhoseFlagFailsStaysInactive() {
		// Flag 4 (the stone's story page seen) turns the stone's area off.
		Level level = newGame(new int[] {4});
		// From 500 he walks the full ten frames to 450 across the stone's area, yet no event
		// starts and the level stays the scene.
		Actor leader = walk(level, 384, 500, UP, 10);
		assertEquals(450, leader.y);
		assertTrue(GameHarness.scene() instanceof Level);
		assertFalse(level.flagTable.active);
	}

	@Test
	public void aTriggerFiresOnceWhileTheLeaderStaysOnIt() {
		Level level = newGame(new int[0]);
		// The stone's area (trigger 1) given the villager's talk, which leaves it active; the
		// leader on it tries to walk off and reads.
		level.tileMap.getTriggers()[1].eventId = 1;
		// This puts him on the trigger before the loop starts.
		level.player.x = 384;
		level.player.y = 460;
		int runs = 0;
		// Runs counts the frames on which flagTable.active turns from false to true. An event that
		// started again after its dialog closed, while he is still on the area, would therefore
		// count twice.
		for (int i = 0; i < 200; i++) {
			boolean was = level.flagTable.active;
			GameHarness.press(i % 2 == 0 ? UP : FIRE);
			GameHarness.step(1);
			if (level.flagTable.active && !was) {
				runs++;
			}
		}
		assertEquals(1, runs);
	}

	@Test
	public void aMapSmallerThanTheScreenStaysPutAndDrawsTheRowsItScrollsTo() {
		Level level = newGame(new int[0]);
		// 10 columns (160 px) by 40 rows of the town's ground, its obstacle tile from row 30.
		short[][] grid = new short[10][40];
		for (int c = 0; c < 10; c++) {
			for (int r = 0; r < 40; r++) {
				grid[c][r] = (short) (r < 30 ? 1 : 2);
			}
		}
		// The screen is 240x320 with 16-pixel tiles, so the 10 columns give a map 160 px wide and
		// the 40 rows give one 640 px high. moveBy cannot shift a map narrower than the screen, so
		// posX stays 0. scrollTo clamps posY to 640 - 320 = 320.
		TileMap map = new TileMap(240, 320, 16);
		map.setMap(level.tileMap.tileSource, grid);
		map.scrollTo(0, 640);
		map.moveBy(16, 0);
		assertEquals(0, map.posX);
		assertEquals(320, map.posY);
		Image screen = Image.createImage(240, 320);
		map.paint(screen.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		// Screen pixel (8, 316) lies on map row (320 + 316) / 16 = 39, one of the obstacle rows.
		// Its RGB is compared with the alpha masked off.
		screen.getRGB(pixel, 0, 1, 8, 316, 1, 1);
		assertEquals(0x806050, pixel[0] & 0xffffff);
	}

	@Test
	public void aChasingActorReachesTheLeaderAndHides() {
		Level level = newGame(new int[0]);
		Actor villager = object(level, 1);
		// He starts 7 px right of the leader and 5 px above him; after 20 frames he is at the
		// leader's x and hidden.
		villager.state = 2;
		villager.setFollowing(true);
		villager.x = level.player.x + 7;
		villager.y = level.player.y - 5;
		GameHarness.step(20);
		assertFalse(villager.visible);
		assertEquals(level.player.x, villager.x);
	}

	@Test
	public void aNamelessLineAfterADialogAndAShortChoiceListAfterALongerOneShowAndAnswer() {
		Level level = newGame(new int[0]);
		// The chest's line closes.
		walk(level, 400, 150, UP, 6);
		read(level);
		level.dialog.showDialog(-1, "……", false, 0, 0, 0, 0);
		// The dialog gets one frame to itself before read confirms it.
		GameHarness.step(1);
		read(level);
		// The third of three answers, then a list of one.
		level.dialog.showChoices(new String[] {"一", "二", "三"}, 3, 0, new int[] {0, 1, 2});
		// Two DOWN presses move the cursor from index 0 to the third entry; getSelectedValue
		// returns that entry's value from the array, 2.
		GameHarness.press(DOWN);
		GameHarness.step(1);
		GameHarness.press(DOWN);
		GameHarness.step(1);
		GameHarness.press(FIRE);
		GameHarness.step(1);
		assertEquals(2, level.dialog.getSelectedValue());
		// A single entry with value 7: the result comes from the values array, not from the index
		// 0.
		level.dialog.showChoices(new String[] {"好"}, 1, 0, new int[] {7});
		// A frame with no key comes first, so FIRE reaches the list after it has been shown.
		GameHarness.step(1);
		GameHarness.press(FIRE);
		GameHarness.step(1);
		assertEquals(7, level.dialog.getSelectedValue());
	}

	@Test
	public void theLeaderPushesTheBlock() {
		Level level = newGame(new int[0]);
		walk(level, 130, 500, LEFT, 12);
		// Walking left from x 130 for 12 frames pushes object 5 to the left of 98.
		assertTrue(object(level, 5).x < 98);
	}

	@Test
	public void theElderTalksOffersAChoiceAndRemembersIt() {
		Level level = newGame(new int[0]);
		walk(level, 160, 230, UP, 6);
		assertTrue(level.dialog.isActive());
		read(level);
		// DOWN then FIRE picks the second answer.
		GameHarness.press(DOWN);
		GameHarness.step(1);
		GameHarness.press(FIRE);
		GameHarness.step(1);
		// "No": flag 1 is 1, the second answer's branch, and nothing is given.
		assertEquals(1, FlagTable.getInstance().getFlags()[1]);
		read(level);
		assertFalse(level.flagTable.active);
		assertEquals(0, game.gold);
		// He steps away and comes back to talk again; FIRE alone then takes the first answer,
		// whose three pages give the gold, flag 2, a task, a second party member and an actor.
		walk(level, 160, 260, DOWN, 3);
		walk(level, 160, 230, UP, 6);
		read(level);
		GameHarness.press(FIRE);
		GameHarness.step(1);
		for (int i = 0; i < 3; i++) {
			read(level);
		}
		assertEquals(100, game.gold);
		assertEquals(1, FlagTable.getInstance().getFlags()[2]);
		assertEquals(1, game.tasks.size());
		assertEquals(2, GameManager.party.length);
		assertEquals(7, level.actors.length);
	}

	@Test
	public void theChestGivesItsThingsOnceAndStaysOpen() {
		Level level = newGame(new int[0]);
		walk(level, 400, 150, UP, 6);
		read(level);
		assertEquals(1, game.buffs.size());
		assertEquals(1, game.goods.size());
		assertEquals(1, FlagTable.getInstance().getFlags()[3]);
		// Object 2 is the chest, and facing 1 is how it stays after opening.
		assertEquals(1, object(level, 2).facing);
		walk(level, 400, 160, DOWN, 3);
		walk(level, 400, 150, UP, 6);
		read(level);
		// The second visit adds nothing: the single buff's count is still 1.
		assertEquals(1, ((Tile) game.buffs.elementAt(0)).count);
	}

	/** Through the north gate to the field. */
	Level toField(Level town) {
		// From y 40, walking up reaches the gate; one more step after the new Level appears lets
		// it run a frame before mapId is checked.
		walk(town, 240, 40, UP, 4);
		Level field = (Level) GameHarness.stepUntil(Level.class, 20);
		GameHarness.step(1);
		assertEquals(1, field.mapId);
		return field;
	}

	@Test
	public void theGateWarpsToTheField() {
		Level level = toField(newGame(new int[0]));
		assertEquals(240, level.player.x);
		assertEquals(600, level.player.y);
		// The bandit, the elder and the leader.
		assertEquals(3, level.actors.length);
	}

	@Test
	public void theBanditStartsABattleAndLeavesAfterIt() {
		Level level = toField(newGame(new int[0]));
		// Walking up from 500 meets the bandit, which starts a battle within 20 frames: one
		// monster with id 0, and escape allowed.
		walk(level, 240, 500, UP, 10);
		GameHarness.stepUntil(BattleScreen.class, 20);
		assertEquals(1, game.monsters.length);
		assertEquals(0, game.monsters[0].id);
		assertFalse(game.noEscape);
		// Won: the battle's last page goes back to the map so.
		game.backFromBattle = true;
		GameHarness.toScene(4);
		GameHarness.step(2);
		assertEquals(1, FlagTable.getInstance().getFlags()[5]);
		assertTrue(level.dialog.isActive());
		// After the win, no actor with behavior 3 is still visible.
		for (int i = 0; i < level.actors.length; i++) {
			assertTrue(level.actors[i].behavior != 3 || !level.actors[i].visible);
		}
	}

	@Test
	public void fleeingTheBanditEndsHisEventUntilTheFieldIsEnteredAgain() {
		Level level = toField(newGame(new int[0]));
		walk(level, 240, 500, UP, 10);
		GameHarness.stepUntil(BattleScreen.class, 20);
		// Both flags together mean the party fled: flag 5 stays 0, no event or dialog runs, and
		// the bandit is hidden.
		game.escaped = game.backFromBattle = true;
		GameHarness.toScene(4);
		GameHarness.step(2);
		assertEquals(0, FlagTable.getInstance().getFlags()[5]);
		assertFalse(level.flagTable.active);
		assertFalse(level.dialog.isActive());
		assertFalse(object(level, 0).visible);
		walk(level, 240, 630, DOWN, 4);
		// The south exit loads the town Level, and toField takes him back through the gate; the
		// bandit is then visible again.
		level = toField((Level) GameHarness.stepUntil(Level.class, 20));
		assertTrue(object(level, 0).visible);
	}

	@Test
	public void theStoneShowsAStoryPageAndTheMapGoesOn() {
		Level level = newGame(new int[0]);
		walk(level, 384, 500, UP, 10);
		GameHarness.stepUntil(StoryScreen.class, 20);
		// The stone's event opens story page 2 with its image; paging back to the map sets flag 4
		// and clears storyPagePending.
		assertEquals(2, game.storyPage);
		assertEquals("CG_1.ps", game.storyImage);
		for (int i = 0; i < 60 && !(GameHarness.scene() instanceof Level); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(Level.class, 20);
		GameHarness.step(1);
		assertFalse(level.flagTable.active);
		assertEquals(1, FlagTable.getInstance().getFlags()[4]);
		assertFalse(game.storyPagePending);
	}

	@Test
	public void theEndingReturnsToTheTitleWithTheGameReset() {
		// Flag 5, which winning the bandit's battle sets, is given up front, so the field's event
		// at the top leads to the ending story.
		Level level = toField(newGame(new int[] {5}));
		walk(level, 240, 120, UP, 6);
		read(level);
		GameHarness.stepUntil(StoryScreen.class, 20);
		for (int i = 0; i < 60 && !(GameHarness.scene() instanceof TitleMenu); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(TitleMenu.class, 20);
		// Paging through the ending lands on the title with the party and map cleared,
		// endingPending off and flag 5 back at 0.
		assertNull(GameManager.party);
		assertNull(game.mapData);
		assertFalse(game.endingPending);
		assertEquals(0, FlagTable.getInstance().getFlags()[5]);
	}
}
