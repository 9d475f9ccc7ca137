package unnamed;

/**
 * A rectangle in map pixels: an obstacle of the map file, a trigger area of a map object, or
 * the box of an actor relative to its feet.
 */
public class HitBox {
	public int x, y, width, height;
	/** Trigger areas: false while the flag condition of the map object fails. */
	public boolean active;
	/** Trigger areas: the area stops other actors (pushed blocks), not the leader. */
	public boolean solid;
	/** The event the box starts (FlagTable.runEvent), -1 for none. */
	public int eventId = -1;
	/** The record index of the map object the box belongs to. */
	public int type;
	/** Trigger areas: the kind of the map object (Actor.checkTriggers: 1 never fires). */
	public byte triggerType;

	public HitBox() {
	}

	public HitBox(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	/** The box of map object index, whose event has the same id. */
	public HitBox(int x, int y, int width, int height, int index) {
		this(x, y, width, height);
		type = eventId = index;
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
