package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 用来实例化游戏的不同阶段状态
 */
public abstract interface Scene {

	/** 不同状态下的初始化
	 */
	public abstract void load();

	/** 卸载当前状态下的数据
	 */
	public abstract void unload();

	/** 用来处理用户的输入
	 */
	public abstract void handleInput();

	/** 用来处理状态里面的游戏逻辑
	 */
	public abstract void update();

	/**	用来显示状态里的游戏动画与图片
	 */
	public abstract void render(Graphics g);
}
