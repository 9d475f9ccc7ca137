/*
 * Fills the fields from entries 0 to 15 of one DataRecord, one entry per field in a fixed order;
 * load does not set id.
 */
package unnamed;

public class RoleData {

	public void load(DataRecord record) {
		name = record.getString(0);
		// The byte cast keeps only the low 8 bits, so an entry of 200 becomes -56.
		type = (byte) record.getInt(1);
		enabled = record.hasFlag(2);
		level = (byte) record.getInt(3);
		quality = (byte) record.getInt(4);
		visible = record.hasFlag(5);
		description = record.getString(6);
		price = record.getInt(7);
		icon = record.getString(8);
		iconIndex = record.getInt(9);
		special = record.hasFlag(10);
		count = record.getInt(11);
		hpHeal = record.getInt(12);
		mpHeal = record.getInt(13);
		hpHealPercent = record.getInt(14);
		mpHealPercent = record.getInt(15);
	}

	public int id;
	public byte type;
	public String name;
	public boolean enabled;
	public byte level;
	public byte quality;
	public boolean visible;
	public String description;
	public int price;
	public String icon;
	public int iconIndex;
	public boolean special;
	public int count;
	public int hpHeal;
	public int mpHeal;
	public int hpHealPercent;
	public int mpHealPercent;
}
