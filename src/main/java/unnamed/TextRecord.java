/*
 * Copies entry 0 of a DataRecord as a string into text.
 */
package unnamed;

public class TextRecord {

	public void load(DataRecord record) {
		text = record.getString(0);
	}

	public String text;

}
