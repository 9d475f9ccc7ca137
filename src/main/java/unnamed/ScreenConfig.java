package unnamed;

/**
 * Map source switch: false reads the .map files and /data/m<id> object tables.
 */
public final class ScreenConfig {
	public static boolean sceneMode = false;
}
