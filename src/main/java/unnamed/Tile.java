package unnamed;

/**
 * A piece of equipment, loaded from data03. The six bonuses add to the stats in the order of
 * GameManager's getters: max HP, max MP, attack, defence, crit, agility.
 */
public class Tile {

	/**
	 * Entries in field order: 0 name, 1 slot (0 to 4), then the bonuses 2 attack, 3 defense,
	 * 4 speed, 5 magic, 6 hit, 7 agility.
	 */
	public void load(DataRecord record) {
		name = record.getString(0);
		slot = record.getInt(1);
		attack = record.getInt(2);
		defense = record.getInt(3);
		speed = record.getInt(4);
		magic = record.getInt(5);
		hit = record.getInt(6);
		agility = record.getInt(7);
	}

	public int id;
	public int count;
	public int slot;
	public String name;
	public int attack;
	public int defense;
	public int speed;
	public int magic;
	public int hit;
	public int agility;
}
