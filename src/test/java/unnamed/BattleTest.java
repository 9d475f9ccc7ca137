package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battles (scene 5) started on the map with the first role against data04's monsters. */
public class BattleTest {
	static final int RIGHT = 32768, FIRE = 65536, YES = 131072, NO = 262144;
	GameManager game = GameManager.getInstance();

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
	}

	@After
	public void restore() {
		GameManager.loadMode = 3;
		game.activated = false;
		game.noEscape = false;
		game.score = 0;
	}

	/** A new game to the town, then a battle against the given monsters. */
	Actor battle(int[] monsters) {
		if (game.mapData != null) {
			game.resetGame();
		}
		GameHarness.toScene(3);
		for (int i = 0; i < 60 && !(GameHarness.scene() instanceof Level); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(Level.class, 20);
		game.monsters = new BattleEnemy[monsters.length];
		for (int i = 0; i < monsters.length; i++) {
			game.monsters[i] = game.loadMonster(monsters[i]);
		}
		GameHarness.toScene(5);
		GameHarness.stepUntil(BattleScreen.class, 10);
		Actor role = GameManager.party[0];
		// No critical hits and no dodging unless a test asks for them.
		role.counterC = -100;
		role.counterB = -100;
		return role;
	}

	/** Picks action slot n of the strip (the slide takes four frames a slot), then presses keys. */
	void act(int slot, int[] keys) {
		GameHarness.step(4);
		for (int i = 0; i < slot; i++) {
			GameHarness.press(RIGHT);
			GameHarness.step(4);
		}
		GameHarness.press(FIRE);
		GameHarness.step(1);
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
			GameHarness.step(1);
		}
	}

	/** BattleScreen's state: 1 command input, 2 party, 3 enemies, 4 won, 5 lost, 7 and 9 revive prompts. */
	int state() {
		try {
			Field state = BattleScreen.class.getDeclaredField("state");
			state.setAccessible(true);
			return state.getByte(GameHarness.scene());
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/** Steps until the battle is in the state, at most n frames. */
	void until(int state, int frames) {
		for (int i = 0; i < frames && state() != state; i++) {
			GameHarness.step(1);
		}
		assertEquals(state, state());
	}

	@Test
	public void anAttackAndTheEnemysReplyFollowTheDamageRules() {
		Actor role = battle(new int[] {0});
		BattleEnemy bandit = game.monsters[0];
		act(0, new int[] {FIRE});
		assertTrue(role.commanded);
		until(3, 100);
		assertFalse(role.commanded);
		until(1, 100);
		// (attack 22 + sword 6 - defense 4) * (110..120)%: 26 to 28 of its 60 HP.
		assertTrue("hp " + bandit.hp, bandit.hp >= 60 - 28 && bandit.hp <= 60 - 26);
		// (18 - defence 8) * (105..110)%: 10 or 11 of 120.
		assertTrue("hp " + role.step, role.step >= 120 - 11 && role.step <= 120 - 10);
	}
}
