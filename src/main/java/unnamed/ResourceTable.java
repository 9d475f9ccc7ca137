/*
 * Keeps an animation's resources: images matched to imageIds by position, frame rows keyed by
 * their first value, durations and boxes. Lookups scan linearly, and release drops every
 * reference.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 存储动画资源表，记录每个动画对应图片信息，碰撞框，动画帧序列
 */
final class ResourceTable
{
	public short	frameCount;
	public short	sequenceCount;

	public byte		originX;
	public byte		originY;
	public byte[]	frameIndexes;

	public byte[]	imageIds;
	public String[]	names;
	public Image[]	images;

	public short[][]	frameTable;
	public short[]		durations;
	public short[][]	boxes;

	public HitBox[][]		frames;
	public short[][]		hitBoxes;

	/**
	 * If no id matches, index stays 0 and the first image is returned.
	 */
	public Image getImage(int imageId)
	{
		int index = 0;

		int length = imageIds.length;
		for (int i = 0; i < length; i++) {
			if (imageIds[i] == imageId) {
				index = i;
				break;
			}
		}
		return images[index];
	}

	/**
	 * Returns the first row whose element 0 equals frameId, or null when none does.
	 */
	public short[] findFrameEntry(int frameId)
	{
		int length = frameTable.length;
		for (int i = 0; i < length; i++) {
			if (frameTable[i][0] == frameId) {
				return frameTable[i];
			}
		}
		return null;
	}

	/**
	 * Each array is null-checked, so release also works on a table that was never loaded or is
	 * already released.
	 */
	public void release()
	{
		if (hitBoxes != null) {
			for (int i = 0; i < hitBoxes.length; i++) {
				hitBoxes[i] = null;
			}
		}
		hitBoxes = null;
		frameIndexes = null;

		boxes = null;

		if (images != null) {
			for	(int i = 0;	i <	images.length; i++)	{
				images[i] = null;
			}
		}
		images = null;

		if (names != null) {
			for	(int i = 0;	i <	names.length; i++ )	{
				names[(i)] = null;
			}
		}
		names = null;

		frameTable = null;
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				frames[i] = null;
			}
		}
		frames = null;
	}
}
