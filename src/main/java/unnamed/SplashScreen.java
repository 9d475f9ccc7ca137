/*
 * Shows a splash image and then a logo before switching GameManager's view mode to 2. load resets
 * the phase and timer and loads both images, update counts frames, handleInput skips ahead, and
 * render draws the current phase's image centered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 两个画面交替
 */

 /**
 游戏的企业画面
 */
public final class SplashScreen implements Scene
{

	/**
	 * 定义画面的几个阶段，用以切换
	 */
	private	final	byte	stateSplash	= 0;	// 显示第一张画面
	private	final	byte	stateLogo	= 1;	// 显示 Logo
	private	final	byte	stateDone	= 2;	// 显示第二张画面后进入菜单
	
	/**
	 * 初始化游戏加载动画与状态
	 */
	public SplashScreen()
	{
	}

	/**
	 * 初始化画面的各参数以及图片数据
	 */
	public void load()
	{
		phase = stateSplash;
		phaseTimer = 0;

		splashImage = DrawUtil.loadImage("/ui/mp.png");
		logoImage = DrawUtil.loadImage("/ui/cp.png");

		GameEngine.getInstance().ready = true;
	}

	public void unload()
	{
		splashImage = null;
		logoImage = null;
	}

	/**
	 * 处理用户跳过动画的行为
	 */
	public void handleInput()
	{
		if ((engine.isKeyDown(32)) ||	(engine.isKeyDown(65536))) {
			switch (phase) {
				case stateSplash : phase = stateDone; break;
				case stateLogo	 : phase = stateDone; break;
				// In the last phase a press sets the timer to 70, so the next update passes 70 and
				// switches the view.
				case stateDone	 : phaseTimer = 70; break;
			}
		}

		engine.clearKeys();
	}

	/**
	 * 处理画面阶段转换的逻辑
	 */
	public void update()
	{
		switch (phase) {
			case stateSplash : {
				phaseTimer += 1;
				// The timer is not reset on the phase change, so the logo phase starts counting at
				// 36 and lasts until the count passes 70.
				if (phaseTimer > 35) phase = stateDone;
				break;
			}
			case stateLogo : {
				phaseTimer += 1;
				if (phaseTimer > 70) phase = stateDone;
				break;
			}
			case stateDone : {
				phaseTimer += 1;
				if (phaseTimer > 70) {
					game.setViewMode((byte) 2);
				}
				break;
			}
		}
	}

	/**
	 * 渲染部分图片资源
	 */
	public void render(Graphics g)
	{
		GameEngine.getInstance().drawBackdrop(g, 16777215);

		switch (phase) {
			case stateSplash : {
				g.drawImage(splashImage, GameConfig.centerX, GameConfig.centerY, 3);
				break;
			}
			case stateDone : {
				// This phase covers the first backdrop with one of color 0 before drawing the
				// logo.
				engine.drawBackdrop(g, 0);
				g.drawImage(logoImage, GameConfig.centerX, GameConfig.centerY, 3);
				break;
			}
		}
	}

	private GameEngine engine = GameEngine.getInstance();
	private GameManager game = GameManager.getInstance();

	private byte	phase;
	private Image	splashImage;
	private Image	logoImage;

	private int phaseTimer;
}
