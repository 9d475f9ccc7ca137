package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particles falling over an area of w x h and starting again at the top: the given images, or
 * white streaks where there are none. With sway set they drift from side to side like leaves.
 */
public final class ParticleEffect {
	private int[] x;
	private int[] y;
	private int[] speed;
	private boolean sway;
	private Image[] images;
	private int width;
	private int height;

	public ParticleEffect(int count, boolean sway, Image[] images, int w, int h) {
		this.sway = sway;
		this.images = images;
		width = w;
		height = h;
		x = new int[count];
		y = new int[count];
		speed = new int[count];
		for (int i = 0; i < count; i++) {
			x[i] = DrawUtil.randomRange(0, w);
			y[i] = DrawUtil.randomRange(0, h);
			speed[i] = DrawUtil.randomRange(2, 6);
		}
	}

	/** Moves every particle one frame and draws it shifted by dx, dy. */
	public void paint(Graphics g, int dx, int dy) {
		g.setColor(0xffffff);
		for (int i = 0; i < x.length; i++) {
			y[i] += speed[i];
			if (sway) {
				x[i] += (y[i] / 20 + i) % 2 == 0 ? 1 : -1;
			}
			if (y[i] > height) {
				y[i] = 0;
				x[i] = DrawUtil.randomRange(0, width);
			}
			if (images != null) {
				g.drawImage(images[i % images.length], x[i] + dx, y[i] + dy, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawLine(x[i] + dx, y[i] + dy, x[i] + dx - 1, y[i] + dy - speed[i]);
			}
		}
	}

	public void draw(Graphics g, int dx, int dy) { paint(g, dx, dy); }
}
