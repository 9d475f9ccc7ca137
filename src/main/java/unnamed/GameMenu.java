/*
 * Runs the pause menu drawn over the game: a vertical list of options that slides in from the
 * right, and a sub-screen for each choice (save or load through a MenuCursor, a ten-bar volume
 * setting, scrollable help text, and a confirmation for returning to the main menu). The host
 * calls update for input, tick for per-frame animation and the save/load cursor, and paint for
 * drawing; all three branch on the shared state and confirmed fields. While confirmed is false the
 * option list is active, and once it is true the sub-screen picked by state is. Call reset before
 * showing the menu so the slide-in starts at the screen's right edge, and call nothing after
 * release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
    /**
     * Engine singleton used for key polling, the frame counter and sound control.
     */
    private GameEngine keyInput = GameEngine.getInstance();
    /**
     * Holds the shared volume value, kept as a multiple of 10 between 0 and 100 by the volume
     * screen.
     */
    private GameManager settings = GameManager.getInstance();

    private MenuCursor cursor;

    private GameCanvas host;

    /**
     * Which sub-screen is open, as one of the mode constants below; it only has meaning while
     * confirmed is true.
     */
    public byte state;

    /**
     * Consecutive codes 0 to 5; modeBack is never assigned by the shown code.
     */
    public final byte modeSave = (byte) 0;
    public final byte modeLoad = (byte) (modeSave + 1);
    public final byte modeVolume = (byte) (modeLoad + 1);
    public final byte modeHelp = (byte) (modeVolume + 1);
    public final byte modeBack = (byte) (modeHelp + 1);
    public final byte modeExit = (byte) (modeBack + 1);

    /**
     * False while the option list takes input; true while the sub-screen named by state is open.
     */
    private boolean confirmed;

    /**
     * Number of rows shown, 5 with music on and 4 without, matching the length of optionIds.
     */
    private byte itemCount;
    private byte selectedIndex = (byte) 0;
    private byte subMode;

    /**
     * Maps each displayed row to an option code (0 save, 1 load, 2 volume, 3 help, 4 exit); with
     * music off code 2 is left out, so row 2 means help.
     */
    private byte[] optionIds;

    private Image volumeArrow;
    private Image scrollArrow;
    private Image itemFrame;
    private Image itemFrameSelected;
    private Image itemIcons;
    private Image itemIconsSelected;
    /**
     * Set once the slide-out begins; from then on tick moves the panel left and list input is
     * ignored.
     */
    private boolean sliding;
    private int panelX;
    /**
     * Pixels the panel moves per frame, a quarter of the screen width, set by reset.
     */
    private int slideStep;

    String[] helpLines;

    private String helpTag = "help_nokia";

    /**
     * One {x, y} pair per volume bar relative to the bar origin: x steps by 8 and y rises by 5 as
     * each bar grows 5 taller, so every bottom edge lands at the same line (bar 0: 25 + 5 = 30,
     * bar 9: -20 + 50 = 30).
     */
    private int[][] volumeBarOffsets = new int[][]{new int[]{-39, 25}, new int[]{-31, 20}, new int[]{-23, 15}, new int[]{-15, 10}, new int[]{-7, 5}, new int[]{1, 0}, new int[]{9, -5}, new int[]{17, -10}, new int[]{25, -15}, new int[]{33, -20}};

    /**
     * Vertical pixel offset of the help text, changed in steps of 20.
     */
    int helpScroll;
    private String[] confirmLines;

    /**
     * Starts with the list showing and row 0 selected; state gets 0 from selectedIndex, which
     * equals modeSave.
     */
    public GameMenu(GameCanvas host) {
        this.host = host;
        this.cursor = new MenuCursor();
        this.state = this.selectedIndex;
        if (GameManager.getInstance().musicOn) {
            this.itemCount = (byte) 5;
            this.optionIds = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4};
        } else {
            this.itemCount = (byte) 4;
            this.optionIds = new byte[]{(byte) 0, (byte) 1, (byte) 3, (byte) 4};
        }
        loadResources();
    }

    /**
     * Parks the panel just past the right edge so paint slides it in; with a 240-pixel screen the
     * step is 60.
     */
    public void reset() {
        this.sliding = false;
        this.panelX = GameConfig.screenWidth;
        this.slideStep = GameConfig.screenWidth / 4;
    }

    private void loadResources() {
        String dialogScript = DrawUtil.readText("/doc/info.txt");
        String introduction = DrawUtil.extract(dialogScript, "<introduction:>", "<introduction/>");
        String helpSection;
        // Load modes 0 and 1 read the help_free section of info.txt, any other mode the help_sms
        // section.
        if (GameManager.loadMode == 0 || GameManager.loadMode == 1) {
            helpSection = DrawUtil.extract(dialogScript, "<help_free:>", "<help_free/>");
        } else {
            helpSection = DrawUtil.extract(dialogScript, "<help_sms:>", "<help_sms/>");
        }
        // The help text is the introduction followed by the helpTag subsection of the chosen help
        // section, passed to DrawUtil.wrap with "\r\n" and a width of 142.
        this.helpLines = DrawUtil.wrap(new StringBuffer().append(introduction).append(DrawUtil.extract(helpSection, new StringBuffer().append("<").append(this.helpTag).append(":>").toString(), new StringBuffer().append("<").append(this.helpTag).append("/>").toString())).toString(), "\r\n", 142);
        // The confirmation text is wrapped to the screen width minus the border padding on both
        // sides.
        this.confirmLines = DrawUtil.wrap("\u662f\u5426\u56de\u5230\u6e38\u620f\u9996\u9875\u83dc\u5355?\u6e38\u620f\u672a\u4fdd\u5b58\u7684\u6570\u636e\u4f1a\u4e22\u5931!", "\r\n", GameConfig.screenWidth - (GameConfig.borderPad * 2));
        this.scrollArrow = DrawUtil.loadImage("/ui/arrow.png");
        this.volumeArrow = DrawUtil.loadImage("/ui/arrow.png");
        this.itemFrame = DrawUtil.loadImage("/ui/UI-caidan13.png");
        this.itemFrameSelected = DrawUtil.loadImage("/ui/UI-caidan14.png");
        this.itemIcons = DrawUtil.loadImage("/ui/UI-caidan24.png");
        this.itemIconsSelected = DrawUtil.loadImage("/ui/UI-caidan23.png");
    }

    /**
     * Drops the host, help text and images; update and paint dereference these, so neither may run
     * afterward.
     */
    public void release() {
        this.helpLines = null;
        this.host = null;
        this.scrollArrow = null;
        this.volumeArrow = null;
        this.itemFrame = null;
        this.itemFrameSelected = null;
        this.itemIcons = null;
        this.itemIconsSelected = null;
    }

    /**
     * List mode acts on one key press per frame and then clears the keys, so a held key moves the
     * selection only once; sub-screens read keys according to state.
     */
    public void update() {
        if (!this.confirmed) {
            // This key starts the slide-out that tick uses to close the menu; any other key in the
            // same frame is ignored.
            if (this.keyInput.isKeyDown(262144)) {
                this.sliding = true;
            }
            if (!this.sliding) {
                if (this.keyInput.isKeyDown(131072) || this.keyInput.isKeyDown(65536) || this.keyInput.isKeyDown(32)) {
                    this.confirmed = true;
                    switch (this.optionIds[this.selectedIndex]) {
                        case (byte) 0:
                            // Option 0 opens the save cursor only when canRest is set; otherwise
                            // it opens the load cursor, the same as option 1.
                            if (GameManager.getInstance().canRest) {
                                this.state = this.modeSave;
                                this.cursor.init((byte) 0, 3, this.confirmed);
                                break;
                            }
                            this.state = this.modeLoad;
                            this.cursor.init((byte) 1, 3, this.confirmed);
                            break;
                        case (byte) 1:
                            this.state = this.modeLoad;
                            this.cursor.init((byte) 1, 3, this.confirmed);
                            break;
                        case (byte) 2:
                            this.state = this.modeVolume;
                            break;
                        case (byte) 3:
                            this.state = this.modeHelp;
                            break;
                        case (byte) 4:
                            this.state = this.modeExit;
                            break;
                        default:
                            break;
                    }
                } else if (this.keyInput.isKeyDown(4096) || this.keyInput.isKeyDown(4)) {
                    // Selection wraps: moving up from row 0 goes to the last row, and moving down
                    // from the last row goes back to row 0.
                    if (this.selectedIndex > 0) {
                        this.selectedIndex = (byte) (this.selectedIndex - 1);
                    } else {
                        this.selectedIndex = (byte) (this.itemCount - 1);
                    }
                } else if (this.keyInput.isKeyDown(8192) || this.keyInput.isKeyDown(256)) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        this.selectedIndex = (byte) (this.selectedIndex + 1);
                    } else {
                        this.selectedIndex = (byte) 0;
                    }
                }
            }
            this.keyInput.clearKeys();
        } else {
            // confirmed is true here, so input goes to the open sub-screen; save and load hand
            // control to the cursor, and tick turns confirmed off when it closes.
            switch (this.state) {
                case modeSave:
                    this.cursor.handleInput();
                    break;
                case modeLoad:
                    this.cursor.handleInput();
                    break;
                case modeVolume:
                    // Any of these keys returns to the list, yet the volume keys below still run
                    // in the same frame.
                    if (this.keyInput.isKeyDown(262144) || this.keyInput.isKeyDown(131072) || this.keyInput.isKeyDown(65536) || this.keyInput.isKeyDown(32)) {
                        this.confirmed = false;
                        this.keyInput.clearKeys();
                    }
                    // volume changes only every second frame
                    if (this.keyInput.getFrame() % 2 == 0) {
                        if ((this.keyInput.isKeyDown(4096) || this.keyInput.isKeyDown(4) || this.keyInput.isKeyDown(16384) || this.keyInput.isKeyDown(16)) && !this.host.game.mapName.equals("/sound/")) {
                            if (this.settings.volume > 0) {
                                // Each step lowers the volume by 10 and applies it at once, so 30
                                // becomes 20.
                                this.settings.volume = this.settings.volume > 0 ? this.settings.volume - 10 : this.settings.volume;
                                this.keyInput.applyVolume(this.settings.volume);
                                System.out.println(new StringBuffer().append("\u97f3\u91cf=").append(this.settings.volume).toString());
                            }
                            // This runs even when the volume was already 0, so pressing down at 0
                            // repeats the sound stop and clears battleOver again.
                            if (this.settings.volume <= 0) {
                                GameManager.getInstance().battleOver = false;
                                this.keyInput.stopSound();
                                System.out.println("\u97f3\u91cf<=0,\u5173\u95ed\u97f3\u58f0");
                            }
                        }
                        if (this.keyInput.isKeyDown(8192) || this.keyInput.isKeyDown(256) || this.keyInput.isKeyDown(32768) || this.keyInput.isKeyDown(64)) {
                            if (!this.host.game.mapName.equals("/sound/")) {
                                // Raising from 0 first sets battleOver and restarts the current
                                // map's music, then adds 10, so 0 becomes 10 with music playing.
                                if (this.settings.volume <= 0) {
                                    GameManager.getInstance().battleOver = true;
                                    this.keyInput.playMusic(this.host.game.mapName, this.host.game.turnCount);
                                    System.out.println("\u97f3\u91cf>0,\u58f0\u97f3\u6253\u5f00");
                                }
                                // Capped at 100: a press at 100 leaves it at 100.
                                this.settings.volume = this.settings.volume >= 100 ? this.settings.volume : this.settings.volume + 10;
                                this.keyInput.applyVolume(this.settings.volume);
                                System.out.println(new StringBuffer().append("\u97f3\u91cf=").append(this.settings.volume).toString());
                                break;
                            }
                        }
                    }
                    break;
                case modeHelp:
                    if (this.confirmed) {
                        if (this.keyInput.isKeyDown(262144) || this.keyInput.isKeyDown(131072)) {
                            this.confirmed = false;
                            this.helpScroll = 0;
                            this.keyInput.clearKeys();
                            break;
                        } else if (this.keyInput.isKeyDown(4096) || this.keyInput.isKeyDown(4)) {
                            if (this.helpScroll > 0) {
                                this.helpScroll -= 20;
                                break;
                            }
                        } else if (this.keyInput.isKeyDown(8192) || this.keyInput.isKeyDown(256)) {
                            // Scrolling down stops once helpScroll reaches (lines - 2) * rowHeight
                            // + 3; with 10 lines and rowHeight 12 the limit is 99, so the offset
                            // goes 0, 20, ..., 100 and stops there.
                            if (this.helpScroll < ((this.helpLines.length - 2) * GameConfig.rowHeight) + 3) {
                                this.helpScroll += 20;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                case modeExit:
                    // Confirming leaves to the main menu through exitToMenu; the cancel key only
                    // returns to the option list.
                    if (this.keyInput.isKeyDown(131072)) {
                        exitToMenu();
                    }
                    if (this.keyInput.isKeyDown(262144)) {
                        this.confirmed = false;
                    }
                    this.keyInput.clearKeys();
                    break;
            }
        }
    }

    /**
     * Drives the slide-out animation and the save/load cursor once per frame.
     */
    public void tick() {
        // slide the panel out before leaving the menu
        if (this.sliding) {
            // Screens 176 pixels wide or narrower close at once without animating; wider ones move
            // left by slideStep until the panel is fully off the left edge.
            if (GameConfig.screenWidth <= 176) {
                // A page of -1 tells the host the menu is closed; row 0 is reselected for next
                // time.
                this.host.page = (byte) -1;
                this.selectedIndex = (byte) 0;
            } else if (this.panelX > (-this.host.panelWidth)) {
                this.panelX -= this.slideStep;
            } else {
                this.host.page = (byte) -1;
                this.selectedIndex = (byte) 0;
            }
        }
        // Save and load stay open only while the cursor reports itself open.
        switch (this.state) {
            case modeSave:
                this.cursor.update();
                // In states 0 and 1 confirmed is overwritten from cursor.isOpen() every tick. The
                // item list is drawn again once that returns false.
                this.confirmed = this.cursor.isOpen();
                return;
            case modeLoad:
                this.cursor.update();
                this.confirmed = this.cursor.isOpen();
                return;
            default:
                return;
        }
    }

    /**
     * Draws the frame and buttons every frame, then either the option list or the open sub-screen.
     */
    public void paint(Graphics graphics, int x, int y) {
        if (!this.sliding) {
            if (GameConfig.screenWidth <= 176) {
                this.panelX = x;
            } else if (this.panelX > x) {
                this.panelX -= this.slideStep;
                if (this.panelX < x) {
                    this.panelX = x;
                }
            }
        }
        // The frame is drawn 10 pixels left of panelX and the buttons follow panelX, so they move
        // together during both slides.
        AudioManager.getInstance().drawPanel(graphics, this.panelX - 10, this.host.panelY, this.host.panelWidth, this.host.panelHeight, this.host.cornerTopImage, this.host.cornerBottomImage, this.host.frameBackImage, this.host.lineRowImage, this.host.lineColImage);
        AudioManager.getInstance().drawButtons(graphics, this.host.backImage, this.panelX - 2, this.host.backImage, (this.panelX - 8) + this.host.panelWidth, this.host.panelY + this.host.panelHeight + 2);
        AudioManager.getInstance().drawButtons(graphics, this.host.confirmButtonImage, this.panelX + 5, this.host.backButtonImage, (this.panelX - 15) + this.host.panelWidth, (this.host.panelY + this.host.panelHeight) + 1);
        if (!this.confirmed) {
            int startOffset = 20;
            // Four rows start 35 pixels down rather than 20, taking up the room of the missing
            // row.
            if (this.itemCount == 4) {
                startOffset = 35;
            }
            for (int i = 0; i < this.itemCount; i++) {
                // Rows are spaced one frame height plus 10 pixels apart; anchor 17 centres each
                // image horizontally on the panel at its top edge.
                graphics.drawImage(this.itemFrame, (this.panelX - 5) + (this.host.panelWidth / 2), y + startOffset + ((this.itemFrame.getHeight() + 10) * i), 17);
                // The icon sheet holds five equal columns and the option code picks the column, so
                // code 3 uses the fourth fifth of the sheet width.
                DrawUtil.drawRegion(graphics, this.itemIcons, (this.itemIcons.getWidth() * this.optionIds[i]) / 5, 0, this.itemIcons.getWidth() / 5, this.itemIcons.getHeight(), 0, (this.panelX - 5) + (this.host.panelWidth / 2), (y + startOffset + 1) + ((this.itemFrame.getHeight() + 10) * i), 17);
                // The selected row draws the highlighted frame and icon over the normal ones.
                if (i == this.selectedIndex) {
                    graphics.drawImage(this.itemFrameSelected, (this.panelX - 5) + (this.host.panelWidth / 2), y + startOffset + ((this.itemFrame.getHeight() + 10) * i), 17);
                    DrawUtil.drawRegion(graphics, this.itemIconsSelected, (this.itemIcons.getWidth() * this.optionIds[i]) / 5, 0, this.itemIcons.getWidth() / 5, this.itemIcons.getHeight(), 0, (this.panelX - 5) + (this.host.panelWidth / 2), (y + startOffset + 1) + ((this.itemFrame.getHeight() + 10) * i), 17);
                }
            }
            return;
        }
        switch (this.state) {
            case modeSave:
                this.cursor.paint(graphics, 3, this.panelX, y - 3);
                return;
            case modeLoad:
                this.cursor.paint(graphics, 3, this.panelX, y - 3);
                return;
            case modeVolume:
                paintSettings(graphics, this.subMode, this.panelX, y);
                return;
            case modeHelp:
                paintHelp(graphics, this.panelX, y);
                return;
            case modeExit:
                paintConfirm(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the volume screen: a heading, a panel with two arrows that bob inward, and ten bars of
     * rising height, filled up to the current volume and all outlined.
     */
    private void paintSettings(Graphics graphics, int subMode, int x, int y) {
        int panelLeft = 12;
        int panelTop = 55;
        int panelWidth = 130;
        int panelHeight = 80;
        DrawUtil.drawText("游戏设置", GameConfig.centerX, y + 20, 17, 16777215, 0, graphics);
        AudioManager.getInstance().drawPanel(graphics, x + panelLeft, y + panelTop, panelWidth, panelHeight);
        graphics.setColor(4497135);
        graphics.fillRoundRect(x + panelLeft, y + panelTop, panelWidth, panelHeight, 4, 4);
        graphics.setColor(1998034);
        graphics.fillRect(x + panelLeft, y + panelTop, panelWidth, 25);
        DrawUtil.drawText("音量", GameConfig.centerX + 1, (y + panelTop) + 1, 17, 16768927, 14046219, graphics);
        // The left arrow uses anchor 20 (left, top); the right copy is drawn through
        // DrawUtil.drawRegion with transform value 2 and anchor 24 (right, top); bobOffset pulls
        // both arrows 2 pixels inward on every fourth frame.
        graphics.drawImage(this.volumeArrow, ((GameConfig.screenWidth - 130) / 2) + 5 + bobOffset(), (y + panelTop) + 45, 20);
        DrawUtil.drawRegion(graphics, this.volumeArrow, 0, 0, this.volumeArrow.getWidth(), this.volumeArrow.getHeight(), 2, ((((GameConfig.screenWidth - 130) / 2) + 130) - 5) - bobOffset(), (y + panelTop) + 45, 24);
        graphics.setColor(16228915);
        for (int i = 0; i < 10; i++) {
            // Bar i is filled when (i + 1) * 10 is at most the volume, so a volume of 30 fills
            // bars 0, 1 and 2.
            if ((i + 1) * 10 <= this.settings.volume) {
                graphics.fillRect(GameConfig.centerX + this.volumeBarOffsets[i][0], ((y + panelTop) + 47) + this.volumeBarOffsets[i][1], 6, 5 + (i * 5));
            }
        }
        graphics.setColor(0);
        for (int i2 = 0; i2 < 10; i2++) {
            graphics.drawRect(GameConfig.centerX + this.volumeBarOffsets[i2][0], ((y + panelTop) + 47) + this.volumeBarOffsets[i2][1], 6, 5 + (i2 * 5));
        }
    }

    /**
     * Draws the help panel, shows the up or down arrow only when scrolling that way is still
     * possible, and clips the text lines to the panel.
     */
    private void paintHelp(Graphics graphics, int x, int y) {
        int panelLeft = 5;
        int panelTop = 10;
        int panelWidth = 146;
        int panelHeight = 150;
        int lineHeight = GameConfig.rowHeight + 2;
        AudioManager.getInstance().drawPanel(graphics, x + panelLeft, y + panelTop, panelWidth, panelHeight);
        if (this.helpScroll > 0) {
            DrawUtil.drawRegion(graphics, this.scrollArrow, 0, 0, this.scrollArrow.getWidth(), this.scrollArrow.getHeight(), 5, GameConfig.screenWidth >> 1, ((y + panelTop) - 2) - this.host.arrowOffset(), 33);
        }
        // Uses the same limit as the down key in update, so the down arrow disappears exactly when
        // scrolling down stops.
        if (this.helpScroll < ((this.helpLines.length - 2) * GameConfig.rowHeight) + 3) {
            DrawUtil.drawRegion(graphics, this.scrollArrow, 0, 0, this.scrollArrow.getWidth(), this.scrollArrow.getHeight(), 6, GameConfig.screenWidth >> 1, (((y + panelTop) + 2) + panelHeight) + this.host.arrowOffset(), 17);
        }
        // Clipping hides lines scrolled above or below the panel; the clip is reset to the full
        // screen afterward so later drawing is not cut off.
        graphics.setClip(x + panelLeft, y + panelTop, panelWidth, panelHeight);
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < this.helpLines.length; i++) {
            // Each line moves up by helpScroll, spaced rowHeight + 2 apart.
            graphics.drawString(this.helpLines[i], x + panelLeft + 2, ((-this.helpScroll) + (i * lineHeight)) + (y + panelTop) + 2 + GameConfig.lineOffset, 0);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws the exit confirmation text centred vertically over a background, with the two choices
     * below it.
     */
    private void paintConfirm(Graphics graphics) {
        this.keyInput.paintBackground(graphics, 0);
        for (int i = 0; i < this.confirmLines.length; i++) {
            // The block starts at row ((screenHeight / rowHeight - 1 - lines) / 2); with a height
            // of 208, rowHeight 16 and two lines that is row 5, so the lines sit at y 80 and 96.
            DrawUtil.drawText(this.confirmLines[i], GameConfig.centerX, (((((GameConfig.screenHeight / GameConfig.rowHeight) - 1) - this.confirmLines.length) / 2) + i) * GameConfig.rowHeight, 17, 1367990, 603304, graphics);
        }
        graphics.setColor(16776960);
        AudioManager.getInstance().drawChoices(graphics, "是", "否");
    }

    /**
     * Stops sound only when both musicOn and battleOver are set on the host's game, then turns off
     * the flag table, resets the game and switches the view mode to 2.
     */
    private void exitToMenu() {
        if (this.host.game.musicOn && this.host.game.battleOver) {
            this.keyInput.stopSound();
        }
        FlagTable.getInstance().active = false;
        GameManager.getInstance().resetGame();
        GameManager.getInstance().setViewMode((byte) 2);
    }

    /**
     * Returns 2 on one frame in four and 0 otherwise, giving the volume arrows a small periodic
     * nudge.
     */
    private int bobOffset() {
        if (this.keyInput.getFrame() % 4 == 0) {
            return 2;
        }
        return 0;
    }
}
