/*
 * Holds one data row; each entryIndex slot is read by a getter as a number, a nonzero flag, an
 * index into strings, or an index into offsets.
 */
package unnamed;

public class DataRecord
{
	public int[]	indexes;
	public int[]	values;

	public int[]	entryIndex;
	public int[]	offsets;
	public int		recordIndex;

	public String[]	strings;

	public boolean	hasFlag(int entryIndex)
	{
		return (this.entryIndex[entryIndex] != 0);
	}

	public String	getString(int entryIndex)
	{
		int stringIndex = this.entryIndex[entryIndex];
		return strings[stringIndex];
	}

	public int getInt(int entryIndex)
	{
		return this.entryIndex[entryIndex];
	}

	/** Read an int array from the record at the given entry index.
	 */
	public int[]	getIntArray(int entryIndex)
	{
		int arrIdx = this.entryIndex[entryIndex];

		// offsets[arrIdx] is the start in values and the next slot is the count, so a pair {4, 3}
		// copies values[4] to values[6].
		int start = offsets[arrIdx];
		int count = offsets[arrIdx + 1];

		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = values[start + i];
		}
		return result;
	}
}
