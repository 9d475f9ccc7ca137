/*
 * Manages a send popup: send opens a SendPanel with the score and sets GameManager's victory flag,
 * which gates painting and key routing to the panel. onSuccess, onFailure and onCancel clear the
 * flag and record in sent whether the send succeeded. When musicOn and battleOver are both set,
 * send calls stopRecording and each callback calls playSound with the map name and turn count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SendListener implements SendCallback {
	
	/**
	 * 加载发送数据的弹窗界面
	 * @param score 传给弹窗的数值
	 */
	public void send(int score) {
		try {
			if ((GameManager.getInstance()).musicOn && (GameManager.getInstance()).battleOver) {
				GameEngine.getInstance().stopRecording();
			}
			// This listener is handed to the panel as its SendCallback.
			this.request = new SendPanel(this, score);
			GameManager.getInstance().victory = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onFailure() {
		if ((GameManager.getInstance()).musicOn && (GameManager.getInstance()).battleOver) {
			GameEngine.getInstance().playSound(GameManager.getInstance().mapName, GameManager.getInstance().turnCount);
		}

		System.out.println("监听结果：发送失败");

		GameManager.getInstance().victory = false;
		// Only onSuccess sets sent to true, and isSent reports it.
		this.sent = false;
	}

	public void onSuccess() {
		System.out.println("监听结果：发送成功");

		if ((GameManager.getInstance()).musicOn && (GameManager.getInstance()).battleOver) {
			GameEngine.getInstance().playSound(GameManager.getInstance().mapName, GameManager.getInstance().turnCount);
		}
		this.sent = true;
		GameManager.getInstance().victory = false;
	}

	public void onCancel() {
		System.out.println("监听结果：取消发送");

		if ((GameManager.getInstance()).musicOn && (GameManager.getInstance()).battleOver) {
			GameEngine.getInstance().playSound(GameManager.getInstance().mapName, GameManager.getInstance().turnCount);
		}
		GameManager.getInstance().victory = false;
		this.sent = false;
	}

	/**
	 * 绘制发送弹窗
	 * @param g 图形对象
	 */
	public void paint(Graphics g) {
		if (GameManager.getInstance().victory && this.request != null)
			this.request.paint(g);
	}

	protected void handleKey(int keyCode) {
		// While victory is set, keys go only to the panel.
		if (GameManager.getInstance().victory) {
			if (this.request != null) {
				this.request.handleKey(keyCode);
			}
			return;
		}
	}

	/**
	 * 是否发送成功
	 */
	private boolean sent = false;
	
	/**
	 * 发送弹窗对象
	 */
	private SendPanel request;

	public boolean isSent() {
		return this.sent;
	}
}
