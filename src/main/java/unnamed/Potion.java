package unnamed;

/**
 * A skill, loaded from data07.
 */
public class Potion {

	/**
	 * Entries in field order: 0 name, 1 effect text, 2 MP cost, 3 required level, 4 kind (0 attack,
	 * 1 heal, 2 restrain), 5 scope (0 one, 1 all), 6 mode (0 effect animation, 1 the caster walks
	 * up), 7 heal percent, 8 damage percent, 9 shake frame (0 none), 10 shake duration.
	 */
	public void load(DataRecord record) {
		name = record.getString(0);
		effectText = record.getString(1);
		mpCost = record.getInt(2);
		requiredLevel = record.getInt(3);
		kind = record.getInt(4);
		scope = record.getInt(5);
		mode = record.getInt(6);
		healPercent = record.getInt(7);
		damagePercent = record.getInt(8);
		triggerFrame = record.getInt(9);
		shakeDuration = record.getInt(10);
	}

	public int id;
	public int count;
	public String name;
	public String effectText;
	public int mpCost;
	public int requiredLevel;
	public int kind;
	public int scope;
	public int mode;
	public int healPercent;
	public int damagePercent;
	public int triggerFrame;
	public int shakeDuration;
}
