package unnamed;

/**
 * Title screen layout {x, y} for 240x320: the title image (top-left anchor) and the menu label
 * row (its y is the top of the label).
 */
public final class MenuLayout {
	public static int[] titlePosition = {20, 40};
	public static int[] menuPosition = {120, 240};
}
