package unnamed;

/**
 * A piece of equipment, loaded from data03. The six bonuses add to the stats in the order of
 * GameManager's getters: max HP, max MP, attack, defence, crit, agility.
 */
public class Tile {

	/**
	 * Entries in field order: 0 name, 1 slot (0 to 4), then the bonuses 2 maxHp, 3 maxMp,
	 * 4 attack, 5 defense, 6 crit, 7 agility.
	 */
	public void load(DataRecord record) {
		name = record.getString(0);
		slot = record.getInt(1);
		maxHp = record.getInt(2);
		maxMp = record.getInt(3);
		attack = record.getInt(4);
		defense = record.getInt(5);
		crit = record.getInt(6);
		agility = record.getInt(7);
	}

	public int id;
	public int count;
	public int slot;
	public String name;
	public int maxHp;
	public int maxMp;
	public int attack;
	public int defense;
	public int crit;
	public int agility;
}
