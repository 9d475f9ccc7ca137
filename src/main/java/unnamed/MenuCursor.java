package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The save slots: in mode 0 confirm saves into the selected slot, in mode 1 it loads the selected
 * slot and goes back to the map. Each slot shows the name, level and time of its save.
 */
public class MenuCursor {
    private GameEngine engine = GameEngine.getInstance();
    private GameManager game = GameManager.getInstance();
    private byte mode;
    private int count;
    private int index;
    private boolean open;

    public void init(byte mode, int count, boolean open) {
        this.mode = mode;
        this.count = count;
        this.open = open;
        this.index = 0;
        this.game.loadSlotInfo();
    }

    public void handleInput() {
        if (this.engine.isKeyDown(262144)) {
            this.open = false;
        } else if (this.engine.isKeyDown(4096) || this.engine.isKeyDown(4)) {
            this.index = (this.index + this.count - 1) % this.count;
        } else if (this.engine.isKeyDown(8192) || this.engine.isKeyDown(256)) {
            this.index = (this.index + 1) % this.count;
        } else if (this.engine.isKeyDown(65536) || this.engine.isKeyDown(32) || this.engine.isKeyDown(131072)) {
            if (this.mode == 0) {
                this.game.saveSlot((byte) this.index);
                this.game.saveGame(this.index);
            } else if (this.game.rmsFlags[this.index] == 1) {
                // An empty slot loads nothing.
                this.game.needsReload = true;
                this.game.loadGame(this.index);
                this.game.setViewMode((byte) 4);
            }
        }
        this.engine.clearKeys();
    }

    /**
     * Nothing on the panel moves between frames.
     */
    public void update() {
    }

    /**
     * True while the panel is open; the back key closes it.
     */
    public boolean isOpen() {
        return this.open;
    }

    public void paint(Graphics graphics, int rows, int x, int y) {
        graphics.setFont(GameConfig.font);
        for (int i = 0; i < rows; i++) {
            int top = y + 5 + (i * 60);
            graphics.setColor(i == this.index ? 1998034 : 4497135);
            graphics.fillRoundRect(x, top, 146, 56, 8, 8);
            graphics.setColor(i == this.index ? 16228915 : 732796);
            graphics.drawRoundRect(x, top, 146, 56, 8, 8);
            graphics.setColor(16777215);
            if (this.game.rmsFlags[i] == 1) {
                graphics.drawString("\u8bb0\u5f55" + (i + 1) + " " + this.game.rmsNames[i], x + 6, top + 3, 20);
                graphics.drawString("\u7b49\u7ea7" + this.game.rmsLevels[i], x + 6, top + 20, 20);
                graphics.drawString(this.game.rmsYears[i] + "-" + this.game.rmsMonths[i] + "-" + this.game.rmsDays[i] + " " + this.game.rmsHours[i] + ":" + this.game.rmsMinutes[i], x + 6, top + 37, 20);
            } else {
                graphics.drawString("\u8bb0\u5f55" + (i + 1) + " \u7a7a", x + 6, top + 3, 20);
            }
        }
    }
}
