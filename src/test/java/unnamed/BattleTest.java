package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles (scene 5) from a new game's town against data04's monsters: 云飞 alone (120 HP, 40 MP,
 * attack 22 + sword 6, defence 8), or with 青萝 (90 HP, 70 MP), who then commands first.
 */
public class BattleTest {
	static final int DOWN = 8192, RIGHT = 32768, FIRE = 65536, YES = 131072, NO = 262144;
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
		game.expMultiplier = 0;
	}

	/** A new game to the town, the roles of data01 joining, then a battle against the monsters. */
	Actor battle(int[] monsters, int[] joining) {
		party(joining);
		return fight(monsters);
	}

	void party(int[] joining) {
		if (game.mapData != null) {
			game.resetGame();
		}
		GameHarness.toScene(3);
		for (int i = 0; i < 60 && !(GameHarness.scene() instanceof Level); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(Level.class, 20);
		for (int i = 0; i < joining.length; i++) {
			game.joinParty(game.loadRole(joining[i]));
		}
	}

	Actor fight(int[] monsters) {
		game.monsters = new BattleEnemy[monsters.length];
		for (int i = 0; i < monsters.length; i++) {
			game.monsters[i] = game.loadMonster(monsters[i]);
		}
		// No critical hits and no dodging unless a test asks for them.
		for (int i = 0; i < GameManager.party.length; i++) {
			GameManager.party[i].baseCrit = -100;
			GameManager.party[i].baseAgility = -100;
		}
		GameHarness.toScene(5);
		GameHarness.stepUntil(BattleScreen.class, 10);
		return GameManager.party[0];
	}

	/** Moves the action strip to slot n (a slide takes four frames), picks it, presses the keys. */
	void act(int slot, int[] keys) {
		GameHarness.step(4);
		while (get("menuIndex") != slot) {
			GameHarness.press(RIGHT);
			GameHarness.step(4);
		}
		GameHarness.press(FIRE);
		GameHarness.step(1);
		keys(keys);
	}

	void keys(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
			GameHarness.step(1);
		}
	}

	/** A byte field of the battle, such as state: 1 commands, 2 party, 3 enemies, 4 won, 5 lost. */
	int get(String name) {
		try {
			Field field = BattleScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getByte(GameHarness.scene());
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	int state() {
		return get("state");
	}

	/** Steps until the battle is in the state, at most n frames. */
	void until(int state, int frames) {
		for (int i = 0; i < frames && state() != state; i++) {
			GameHarness.step(1);
		}
		assertEquals(state, state());
	}

	void assertBetween(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}

	@Test
	public void anAttackAndTheEnemysReplyFollowTheDamageRules() {
		Actor role = battle(new int[] {0}, new int[0]);
		act(0, new int[] {FIRE});
		until(3, 100);
		// (attack 28 - defense 4) * 110..120%: 26 to 28 of the bandit's 60.
		assertBetween(60 - 28, 60 - 26, game.monsters[0].hp);
		until(1, 100);
		// (attack 18 - defence 8) * 105..110%.
		assertBetween(120 - 11, 120 - 10, role.hp);
		// A critical hit is 1.5 times.
		role.baseCrit = 100;
		game.monsters[0].hp = 60;
		act(0, new int[] {FIRE});
		until(3, 100);
		assertBetween(60 - 42, 60 - 39, game.monsters[0].hp);
	}

	@Test
	public void skillsCheckLevelAndMpAndHealOrHitByTheirPercent() {
		Actor yunfei = battle(new int[] {0}, new int[] {1});
		Actor qingluo = GameManager.party[1];
		yunfei.hp = 50;
		// 青萝's 回春术 on 云飞 (the second role): 40% of 120.
		act(1, new int[] {FIRE, DOWN, FIRE});
		assertTrue(qingluo.commanded);
		// 云飞: 火雨术 needs level 3; 疾风斩 needs 5 MP.
		act(1, new int[] {RIGHT, RIGHT, FIRE, NO});
		yunfei.mp = 3;
		act(1, new int[] {FIRE, NO});
		assertEquals(0, yunfei.magicId);
		yunfei.mp = 40;
		act(1, new int[] {FIRE, FIRE});
		assertEquals(10, yunfei.magicId);
		until(3, 200);
		assertEquals(50 + 48, yunfei.hp);
		assertEquals(70 - 8, qingluo.mp);
		// 疾风斩: 150% of 26..28, and its 5 MP.
		assertBetween(60 - 42, 60 - 39, game.monsters[0].hp);
		assertEquals(40 - 5, yunfei.mp);
		// 青萝's 甘霖 (level 2) heals both; 云飞's 回气丹 next round then gives MP alone.
		until(1, 200);
		game.monsters[0].hp = 999;
		qingluo.roleLevel = 2;
		act(1, new int[] {RIGHT, FIRE, FIRE});
		act(0, new int[] {FIRE});
		until(3, 200);
		until(1, 200);
		yunfei.hp = 50;
		yunfei.mp = 0;
		act(0, new int[] {FIRE});
		act(2, new int[] {RIGHT, FIRE, FIRE});
		until(3, 200);
		assertEquals(50, yunfei.hp);
		assertEquals(30, yunfei.mp);
	}

	RoleData card(int id) {
		for (int i = 0; i < game.cards.size(); i++) {
			if (((RoleData) game.cards.elementAt(i)).id == id) {
				return (RoleData) game.cards.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void anItemHealsUpToTheMaximumIsSpentAndComesBackUnused() {
		Actor yunfei = battle(new int[] {0}, new int[] {1});
		yunfei.hp = 100;
		act(0, new int[] {FIRE});
		// 金创药 (50 HP, 3 of them) on himself.
		act(2, new int[] {FIRE, FIRE});
		assertEquals(2, card(0).count);
		until(3, 200);
		assertEquals(120, yunfei.hp);
		until(1, 200);
		// 青萝 kills the bandit first, so 云飞's item is not used and is given back.
		game.monsters[0].hp = 1;
		game.monsters[0].dropCardChance = 0;
		act(0, new int[] {FIRE});
		act(2, new int[] {FIRE, FIRE});
		assertEquals(1, card(0).count);
		until(4, 200);
		assertEquals(2, card(0).count);
	}

	@Test
	public void aReviveItemBringsBackAFallenRole() {
		party(new int[] {1});
		Actor qingluo = GameManager.party[1];
		qingluo.hp = 0;
		Actor yunfei = fight(new int[] {0});
		assertTrue(qingluo.fallen);
		// 金创药 on 青萝 (the first role) is refused; 还魂丹 (the third item, 50%) revives her.
		act(2, new int[] {FIRE, DOWN, FIRE});
		assertFalse(yunfei.commanded);
		keys(new int[] {NO, RIGHT, RIGHT, FIRE, DOWN, FIRE});
		assertTrue(yunfei.commanded);
		until(3, 200);
		assertFalse(qingluo.fallen);
		assertEquals(45, qingluo.hp);
		// A potion on her, standing, leaves her to stay down when she falls.
		until(1, 200);
		act(0, new int[] {FIRE});
		act(2, new int[] {FIRE, DOWN, FIRE});
		until(3, 200);
		assertFalse(qingluo.active);
	}

	@Test
	public void theGrassBattlePaintsItsSkyFromTheTopLeft() {
		battle(new int[] {0}, new int[0]);
		Image screen = Image.createImage(240, 320);
		GameHarness.scene().render(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 10, 60, 1, 1);
		assertEquals(0x80b0e0, pixel[0] & 0xffffff);
	}

	@Test
	public void theStatusPanelOpensAndClosesBackToTheActions() {
		battle(new int[] {0}, new int[0]);
		act(3, new int[0]);
		assertTrue(game.menuActive);
		for (int i = 0; i < 30 && game.menuActive; i++) {
			GameHarness.press(NO);
			GameHarness.step(1);
		}
		assertFalse(game.menuActive);
		act(0, new int[] {FIRE});
		until(3, 100);
	}

	@Test
	public void fleeingFailsOnAHighRollCannotWhenForbiddenAndLeavesOnALowOne() {
		Actor role = battle(new int[] {0}, new int[0]);
		game.noEscape = true;
		act(4, new int[0]);
		GameHarness.step(12);
		assertEquals(1, state());
		game.noEscape = false;
		// The SMS build lets 15 in 100 pass.
		game.escapeRoll = 15;
		act(4, new int[0]);
		until(3, 20);
		assertEquals(-1, game.escapeRoll);
		until(1, 100);
		assertTrue(role.hp < 120);
		game.escapeRoll = 14;
		act(4, new int[0]);
		GameHarness.stepUntil(Level.class, 60);
	}

	@Test
	public void theEnemyDodgedMissesAndItsSkillHitsEveryoneDoubled() {
		Actor yunfei = battle(new int[] {2}, new int[] {1});
		Actor qingluo = GameManager.party[1];
		BattleEnemy priest = game.monsters[0];
		// Its roll below 20 casts: (20 - defence) * 105..110% * 2.
		priest.skillRoll = 0;
		game.escapeRoll = 99;
		act(4, new int[0]);
		until(3, 20);
		until(1, 200);
		// Everyone takes what the target's defence lets through: 24..26 for 云飞, 28..30 for 青萝.
		assertBetween(24, 30, 120 - yunfei.hp);
		assertEquals(120 - yunfei.hp, 90 - qingluo.hp);
		// Its roll of 20 or more strikes, and agility 100 always dodges it.
		priest.skillRoll = 99;
		yunfei.baseAgility = qingluo.baseAgility = 100;
		int hp = yunfei.hp + qingluo.hp;
		act(0, new int[] {FIRE});
		act(0, new int[] {FIRE});
		until(3, 200);
		until(1, 200);
		assertEquals(hp, yunfei.hp + qingluo.hp);
	}

	@Test
	public void winningGivesGoldAndExperienceTimesTheMultiplierAndLevelsUp() {
		Actor role = battle(new int[] {0}, new int[0]);
		role.exp = 9;
		game.expMultiplier = 2;
		game.monsters[0].hp = 1;
		act(0, new int[] {FIRE});
		until(4, 100);
		assertEquals(20, game.gold);
		// 9 + 100 * 2 passes 100 but not then 110: level 2, 109 left, HP refilled to 120 + 50.
		assertEquals(2, role.roleLevel);
		assertEquals(109, role.exp);
		assertEquals(110, role.nextExp);
		assertEquals(170, role.hp);
		for (int i = 0; i < 10 && !(GameHarness.scene() instanceof EndScene); i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(Level.class, 20);
	}

	/** Lets the enemy knock out 云飞 (1 HP): the party attacks and the reply ends it. */
	void fall(Actor role) {
		role.hp = 1;
		act(0, new int[] {FIRE});
		GameHarness.step(1);
		for (int i = 0; i < 200 && state() != 5 && state() != 7 && state() != 9; i++) {
			GameHarness.step(1);
		}
	}

	@Test
	public void aDefeatOutsideTheSmsBuildEndsTheGameAtTheTitle() {
		GameManager.loadMode = 0;
		fall(battle(new int[] {0}, new int[0]));
		assertEquals(5, state());
		for (int i = 0; i < 100 && GameHarness.scene() instanceof BattleScreen; i++) {
			GameHarness.press(FIRE);
			GameHarness.step(1);
		}
		GameHarness.stepUntil(TitleMenu.class, 20);
		assertNull(GameManager.party);
	}

	@Test
	public void theTrialRevivePromptRevivesOnYesAndLosesOnNo() {
		Actor role = battle(new int[] {0}, new int[0]);
		fall(role);
		assertEquals(9, state());
		keys(new int[] {YES});
		assertEquals(1, state());
		assertEquals(120, role.hp);
		assertEquals(40, role.mp);
		assertFalse(role.fallen);
		fall(role);
		keys(new int[] {NO});
		assertEquals(5, state());
	}

	@Test
	public void activatedTheSmsPromptsOpenAndTheirUnpaidAnswerChangesNothing() {
		game.activated = true;
		Actor role = battle(new int[] {0}, new int[0]);
		// Action 2, finishing the battle by SMS, shows only when activated.
		act(2, new int[0]);
		assertTrue(game.victory);
		keys(new int[] {DOWN, YES});
		assertFalse(game.victory);
		GameHarness.step(1);
		assertEquals(1, state());
		assertEquals(60, game.monsters[0].hp);
		assertFalse(game.monsters[0].dead);
		assertFalse(role.commanded);
		// Defeated, the paid revive is offered; unpaid, the battle is lost.
		fall(role);
		assertEquals(7, state());
		GameHarness.step(32);
		assertTrue(game.victory);
		keys(new int[] {YES});
		assertFalse(game.victory);
		GameHarness.step(1);
		assertEquals(5, state());
	}
}
