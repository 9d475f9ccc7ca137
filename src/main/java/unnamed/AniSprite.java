package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from an .ani file: a DataFile table with fields kind, name, ints. Kind 0 is
 * an image (name, [imageId]) loaded from imageDir; kind 1 a frame, the ints being a frameTable
 * row [frameId, imageId, srcX, srcY, w, h, flipX, flipY]; kind 2 an action, [frameId, ticks,
 * frameId, ticks, ...]. Each action keeps its own position; a frame is drawn with its bottom
 * centre at the given point, or with its top-left at a frame row's optional draw offset [dx, dy]
 * (ints 8, 9) from it. Actions play once unless setLooping(true).
 */
public final class AniSprite {
	private ResourceTable table = new ResourceTable();
	private int[][] actions;
	private int[] step;
	private int[] tick;
	private boolean[] finished;
	private boolean looping;

	public AniSprite(String path, String imageDir) {
		DataFile file = new DataFile(path);
		int count = file.getRecordCount();
		int images = 0;
		int frames = 0;
		for (int i = 0; i < count; i++) {
			int kind = file.getRecord(i).getInt(0);
			if (kind == 0) {
				images++;
			} else if (kind == 1) {
				frames++;
			}
		}
		table.imageIds = new byte[images];
		table.names = new String[images];
		table.images = new Image[images];
		table.frameTable = new short[frames][];
		actions = new int[count - images - frames][];
		table.frameCount = (short) frames;
		table.sequenceCount = (short) actions.length;
		images = frames = 0;
		for (int i = 0; i < count; i++) {
			DataRecord record = file.getRecord(i);
			int[] ints = record.getIntArray(2);
			switch (record.getInt(0)) {
				case 0:
					table.imageIds[images] = (byte) ints[0];
					table.names[images] = record.getString(1);
					table.images[images++] = DrawUtil.loadImage(imageDir + record.getString(1));
					break;
				case 1:
					short[] row = new short[ints.length];
					for (int j = 0; j < ints.length; j++) {
						row[j] = (short) ints[j];
					}
					table.frameTable[frames++] = row;
					break;
				default:
					actions[i - images - frames] = ints;
			}
		}
		step = new int[actions.length];
		tick = new int[actions.length];
		finished = new boolean[actions.length];
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/** Rewinds the action to the given step. */
	public void play(int action, int start) {
		step[action] = start;
		tick[action] = 0;
		finished[action] = false;
	}

	/**
	 * One tick of the action. At its end a looping action starts again and counts as finished for
	 * that tick; any other action holds its last frame and stays finished.
	 */
	public void advance(int action) {
		int[] sequence = actions[action];
		if (looping) {
			finished[action] = false;
		}
		if (finished[action] || ++tick[action] < sequence[2 * step[action] + 1]) {
			return;
		}
		tick[action] = 0;
		if (++step[action] < sequence.length / 2) {
			return;
		}
		finished[action] = true;
		step[action] = looping ? 0 : step[action] - 1;
	}

	public void advanceFrame(int action) { advance(action); }

	public boolean isFinished(int action) {
		return finished[action];
	}

	/** The position of the action in its sequence. */
	public int frameOf(int action) {
		return step[action];
	}

	public int getDirectionCount() {
		return table.sequenceCount;
	}

	/**
	 * Draws the action's current frame, mirrored when flip is set: with its bottom centre at
	 * (x, y), or where the frame row has a draw offset (ints 8, 9), its top-left there from (x, y).
	 */
	public void paint(Graphics g, int action, int x, int y, boolean flip) {
		short[] row = table.findFrameEntry(actions[action][2 * step[action]]);
		short flipX = (short) ((row[6] != 0) != flip ? 1 : 0);
		boolean offset = row.length > 9;
		DrawUtil.drawImage(g, table.getImage(row[1]), row[2], row[3], row[4], row[5], DrawUtil.getTransform(flipX, row[7]), offset ? x + row[8] : x, offset ? y + row[9] : y, offset ? Graphics.TOP | Graphics.LEFT : Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void draw(Graphics g, int action, int x, int y, boolean flip) { paint(g, action, x, y, flip); }

	public void release() {
		table.release();
	}

	public void dispose() { release(); }
}
