/*
 * Animates a background by passing a small black buffer, one eighth of the screen per side,
 * through the shared Warp filter at an offset. The filtered image is then tiled 8 by 8 over the
 * screen. start sets this up, step shifts the offset and filters again, and paint draws the tiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 由八分之一屏幕大小的图片经滤镜处理后平铺而成的背景，通过改变偏移量实现动画。
 */
public class ScrollBackground{

	/**图像缓冲区*/
	private Image buffer;
	
	/**经滤镜处理后用于平铺的图片*/
	private Image patternImage;
	
	private int offset = 0;
	
	/**动画方向*/
	private int direction;
	
	/**
	 * 初始化动画
	 * @param offset	偏移量
	 * @param direction	动画方向
	 */
	public void start(int offset, int direction) {
		buffer = Image.createImage(GameConfig.screenWidth >> 3, GameConfig.screenHeight >> 3);
		
		buffer.getGraphics().setColor(0);
		buffer.getGraphics().fillRect(0, 0, GameConfig.screenWidth >> 3, GameConfig.screenHeight >> 3);
		
		this.direction = direction;
		this.offset = offset;
		
		Warp.getInstance().setOffset(this.offset);
		patternImage = Warp.getInstance().filter(buffer);
	}

	/**
	 * 按当前方向改变偏移量并重新生成图片
	 */
	public void step()
	{
		if (direction == 0) {
			// Direction 0 lowers the offset by a fixed step and any other value raises it; the int
			// wraps on overflow.
			offset -= 536870912;
		} else {
			offset += 536870912;
		}
		Warp.getInstance().setOffset(offset);
		patternImage = Warp.getInstance().filter(buffer);
	}

	public int getOffset() {
		return offset;
	}

	public int getDirection() {
		return direction;
	}

	public void clear() {
		patternImage = null;
		buffer = null;
	}

	/**
	 * 以 8x8 平铺绘制背景
	 * @param g
	 */
	public void paint(Graphics g) {
		// Tiles are the integer eighth of each side, so a 240x320 screen gives 30x40 tiles.
		int width = GameConfig.screenWidth >> 3;
		int height = GameConfig.screenHeight >> 3;

		for (int cx = 0; cx < 8; cx++)
			for (int cy = 0; cy < 8; cy++)
				g.drawImage(patternImage, cx * width, cy * height, 20);
	}
}
