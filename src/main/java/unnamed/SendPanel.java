package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen SMS purchase prompt of one billing point: 7 ends the battle at once, 8 revives
 * the party. Confirm sends the SMS and reports paid or not, back cancels, up and down scroll the
 * text. SendListener stops forwarding keys after the first answer.
 */
public class SendPanel {

	private SendCallback callback;
	private ItemData item = new ItemData();
	private ScrollText text;

	public SendPanel(SendCallback callback, int id) {
		this.callback = callback;
		if (id == 7) {
			item.setTitle("天雷诛邪");
			item.setDescription("天降神雷，消灭全部敌人，立即赢得本场战斗。");
		} else {
			item.setTitle("原地复活");
			item.setDescription("全体队员恢复全部生命和内力，原地复活继续战斗。");
		}
		item.setCost(2);
		text = new ScrollText(10, GameConfig.lineHeight, GameConfig.width - 10, GameConfig.height - GameConfig.lineHeight * 3);
		text.setText(item.getTitle() + "\n\n" + item.getDescription() + "\n\n信息费" + item.getCost() + "元，通过短信收取。是否发送？");
	}

	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, GameConfig.width, GameConfig.height);
		text.paint(g);
		g.setColor(0xffcc00);
		AudioManager.getInstance().drawButtons(g, "发送", "返回");
	}

	public void handleKey(int key) {
		if (key == 131072 || key == 65536) {
			if (SmsSender.send(item))
				callback.onSuccess();
			else
				callback.onFailure();
		} else if (key == 262144)
			callback.onCancel();
		else if (key == 4096)
			text.scrollUp();
		else if (key == 8192)
			text.scrollDown();
	}
}
