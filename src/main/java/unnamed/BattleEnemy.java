package unnamed;

/**
 * A monster of one battle, loaded from data04; the fields after skills are BattleScreen's turn
 * state.
 */
public class BattleEnemy {

	/**
	 * Entries in field order: 0 name, 1 image (".xml" names become ".ani"), 2 HP, 3 attack,
	 * 4 defense, 5 experience, 6 gold, 7 dropped card id, 8 its chance, 9 dropped item id,
	 * 10 its chance (chances in percent), 11 skill ids (empty for none).
	 */
	public void load(DataRecord record) {
		name = record.getString(0);
		imageName = record.getString(1);
		hp = maxHp = record.getInt(2);
		attack = record.getInt(3);
		defense = record.getInt(4);
		expReward = record.getInt(5);
		goldReward = record.getInt(6);
		dropCardId = record.getInt(7);
		dropCardChance = record.getInt(8);
		dropItemId = record.getInt(9);
		dropItemChance = record.getInt(10);
		skills = record.getIntArray(11);
	}

	public int id;
	public String name;
	public String imageName;
	public int hp;
	public int maxHp;
	public int attack;
	public int defense;
	public int expReward;
	public int goldReward;
	public int dropCardId;
	public int dropCardChance;
	public int dropItemId;
	public int dropItemChance;
	public int[] skills;

	// -1 means not chosen yet this turn.
	public int targetRole = -1, action = -1, skillRoll = -1, roll = -1;
	public int damage, shownDamage, animTimer, liftY, stepY, targetX, targetY;
	public boolean dead, acted, moveDone, turnDone, flipped, restrained, dodged, damageSet,
			damageFlag, missShown, hitByGroup;
	public AniSprite vanishAnim;
}
