package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a /map/*.map file: a DataFile table with the fields kind, name, ints of the .ani files.
 * Kind 0 is a tile image (name, [imageId]) loaded from dir; kind 1 a tile frame, the ints being
 * a frameTable row [frameId, imageId, srcX, srcY, w, h, flipX, flipY]; kind 3 a column of the
 * map, the frame id of each tile from the top (0 none); kind 4 an obstacle [x, y, w, h] in map
 * pixels. The tile size is the width of the first frame.
 */
public class MapLoader {
	ResourceTable tiles = new ResourceTable();
	/** The tile frame ids, [column][row], for TileMap.setMap. */
	short[][] grid;
	HitBox[] obstacles;
	int tileSize;

	public MapLoader(String path, String dir) {
		DataFile file = new DataFile(path);
		Vector images = new Vector(), frames = new Vector(), columns = new Vector(), boxes = new Vector();
		for (int i = 0; i < file.getRecordCount(); i++) {
			DataRecord record = file.getRecord(i);
			int[] ints = record.getIntArray(2);
			short[] row = new short[ints.length];
			for (int j = 0; j < ints.length; j++) {
				row[j] = (short) ints[j];
			}
			switch (record.getInt(0)) {
				case 0:
					images.addElement(record);
					break;
				case 1:
					frames.addElement(row);
					break;
				case 3:
					columns.addElement(row);
					break;
				default:
					boxes.addElement(new HitBox(ints[0], ints[1], ints[2], ints[3]));
			}
		}
		tiles.imageIds = new byte[images.size()];
		tiles.images = new Image[images.size()];
		for (int i = 0; i < tiles.images.length; i++) {
			DataRecord record = (DataRecord) images.elementAt(i);
			tiles.imageIds[i] = (byte) record.getIntArray(2)[0];
			tiles.images[i] = DrawUtil.loadImage(dir + record.getString(1));
		}
		tiles.frameTable = new short[frames.size()][];
		frames.copyInto(tiles.frameTable);
		grid = new short[columns.size()][];
		columns.copyInto(grid);
		obstacles = new HitBox[boxes.size()];
		boxes.copyInto(obstacles);
		tileSize = tiles.frameTable[0][4];
	}
}
