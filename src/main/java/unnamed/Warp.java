package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Filter of the transition background: adds to each pixel a grey level taken from diagonal
 * stripes, shifted by the offset. The top 3 bits of the offset pick the phase, so eight
 * ScrollBackground steps run one cycle.
 */
public final class Warp {
	private static Warp instance = new Warp();
	private int offset;

	public static Warp getInstance() {
		return instance;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** Returns a new image of the same size; the source is left unchanged. */
	public Image filter(Image source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] rgb = new int[w * h];
		source.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int level = ((((x + y) >> 2) << 29) + offset >>> 29) << 5;
				int p = rgb[y * w + x];
				int r = Math.min(255, ((p >> 16) & 255) + level);
				int g = Math.min(255, ((p >> 8) & 255) + level);
				int b = Math.min(255, (p & 255) + level);
				rgb[y * w + x] = (r << 16) | (g << 8) | b;
			}
		}
		return Image.createRGBImage(rgb, w, h, false);
	}
}
