package unnamed;

/**
 * Goods of the party (GameManager.goods), a record of /data/data15.dat: e0 name.
 */
public class Goods {
	public int id;
	public int count;
	public String name;

	public void load(DataRecord record) {
		name = record.getString(0);
	}
}
