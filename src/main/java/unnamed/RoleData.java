package unnamed;

public class RoleData {

	/**
	 * Fields map to entries 0 to 15 in this order. type, level and quality are cast to byte, so
	 * values above 127 wrap negative.
	 */
	public void load(DataRecord record) {
		name = record.getString(0);
		type = (byte) record.getInt(1);
		enabled = record.hasFlag(2);
		level = (byte) record.getInt(3);
		quality = (byte) record.getInt(4);
		visible = record.hasFlag(5);
		description = record.getString(6);
		price = record.getInt(7);
		icon = record.getString(8);
		speed = record.getInt(9);
		special = record.hasFlag(10);
		attack = record.getInt(11);
		defense = record.getInt(12);
		hp = record.getInt(13);
		mp = record.getInt(14);
		exp = record.getInt(15);
	}

	public int roleId;
	public byte type;
	public String name;
	public boolean enabled;
	public byte level;
	public byte quality;
	public boolean visible;
	public String description;
	public int price;
	public String icon;
	public int speed;
	public boolean special;
	public int attack;
	public int defense;
	public int hp;
	public int mp;
	public int exp;
}
