package unnamed;

/**
 * A task of the party (GameManager.tasks), a record of /data/data11.dat. Only its id is kept:
 * nothing of the record is read.
 */
public class Task {
	public int id;

	public void load(DataRecord record) {
	}
}
