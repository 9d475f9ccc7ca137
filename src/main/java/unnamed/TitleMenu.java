/*
 * Runs the title screen as a Scene. The byte field state decides what handleInput, update and
 * render do on each frame: 0 is the opening sound dialog, 1 an empty screen, 2 the main menu, 3
 * the hand-off to the game view, 4 a sub menu, 5 volume settings, 6 help, 7 about, 8 and 10 the
 * link prompt, and 9 the quit dialog. load must run before these frame calls, because it loads the
 * images and texts the painters read and picks the first state; unload clears most of them again.
 * Volume, music flags and the music path live in the shared GameManager, and playback goes through
 * GameEngine, so changes made here outlast the menu. Menu choices go from position to item id
 * through menuItemOrder, and each id leads to one state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.GameMIDlet;

public class TitleMenu implements Scene {
    private GameManager gameManager;
    private GameEngine engine;
    private ParticleEffect particleEffect;
    private MenuCursor subMenu;
    /**
     * After the sound dialog closes, true sends the scene to the blank state 1, and false sends it
     * straight to the main menu in state 2.
     */
    private boolean wasMusicOn;
    /**
     * When true, state 0 shows the volume bar dialog and the arrow keys change the volume; when
     * false, it shows a yes/no music question instead.
     */
    private boolean musicOn;
    /**
     * Picks which item ids buildMenuOrder puts in the menu; variants 0 and 2 also get the link
     * prompt text in loadResources.
     */
    private byte variant;
    /**
     * Current screen, 0 to 10; handleInput, update and render each switch on it, and only
     * handleInput changes it.
     */
    private byte state;
    private final byte menuId0;
    private final byte menuId1;
    private final byte menuId2;
    private final byte menuId3;
    private final byte menuId4;
    private final byte menuId5;
    private final byte menuId6;
    private final byte menuId7;
    private final byte menuId8;
    private final byte menuId9;
    private final byte menuId10;
    private Image menuBackImage;
    private Image titleImage;
    private Image menuStrImage;
    private Image bigArrowImage;
    private Image arrowImage;
    private Image leafImage;
    private Image helpBackImage;
    private Image confirmButtonImage;
    private Image backButtonImage;
    private Image rectImage;
    public Image cornerTopImage;
    public Image cornerBottomImage;
    public Image frameBackImage;
    public Image lineRowImage;
    public Image lineColImage;
    private AniSprite titleAnimation;
    private String[] aboutLines;
    private String[] helpLines;
    private String gameSiteUrl;
    private String websiteUrl;
    /**
     * A position in menuItemOrder, not an item id; in state 2 it wraps at both ends.
     */
    private int selectedIndex;
    private String helpChannel;
    /**
     * Item ids in display order. Each id picks both the row of menuStrImage drawn for it and the
     * state handleInput enters when it is chosen.
     */
    byte[] menuItemOrder;
    // x/y offsets of the ten volume bars, relative to the dialog centre
    private int[][] volumeBarOffsets;
    /**
     * Half the height of the clip band that reveals the current menu label; it is set to 0
     * whenever the selection changes, so the new label opens again from its centre.
     */
    int clipAmount;
    /**
     * Counter that update cycles from 0 down to -240 and back to 0 in states 1 and 2.
     */
    int slideOffset;
    int widthThreshold;
    int frameCounter;
    /**
     * How far the menu backdrop has scrolled up. The title, sprites and menu label appear only
     * once it reaches GameConfig.centerY.
     */
    private int slideY;
    /**
     * Shared x of the three title sprite copies; load places it off screen to the right, and
     * paintIntro moves it 3 px per painted frame.
     */
    private int spriteX;
    private int spriteY;
    /**
     * Direction of the sprite flight; paintIntro flips it at each turning point.
     */
    private boolean spritesMovingLeft;
    /**
     * Counts painted frames after the slide ends and stops at 21; the sprites and particles wait
     * until it passes 20.
     */
    byte introTimer;
    /**
     * Scroll position used by both the help and the about page; leaving either page resets it to
     * 0, so the other starts at the top.
     */
    private int helpScrollIndex;
    /**
     * clipX, clipY, clipWidth and scrollAreaHeight form the text window of the help and about
     * pages, set once in loadResources from the screen height.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int scrollAreaHeight;
    /**
     * Number of wrapped lines shown per page; it also sets the scroll limit of helpScrollIndex.
     */
    private int linesPerPage;
    /**
     * Wrapped lines of the link prompt, built only for variants 0 and 2.
     */
    private String[] linkPromptLines;
    private Image backgroundImage;

    public TitleMenu() {
        this.gameManager = null;
        this.engine = null;
        this.wasMusicOn = false;
        this.musicOn = false;
        this.variant = 0;
        this.menuId0 = 0;
        this.menuId1 = 1;
        this.menuId2 = 2;
        this.menuId3 = 3;
        this.menuId4 = 4;
        this.menuId5 = 5;
        this.menuId6 = 6;
        this.menuId7 = 7;
        this.menuId8 = 8;
        this.menuId9 = 9;
        this.menuId10 = 10;
        this.gameSiteUrl = "http://portal.example/gamecms/go/jpgd";
        this.websiteUrl = "http://wap.games.example";
        this.helpChannel = "help_nokia";
        // Each bar's top rises 5 px per step while its height, 5 + 5x, grows by 5, so all ten bars
        // share a bottom edge 30 px below the reference y. For example, bar 0 spans +25..+30 and
        // bar 9 spans -20..+30; the bars are 6 px wide and 8 px apart.
        this.volumeBarOffsets = new int[][]{{-39, 25}, {-31, 20}, {-23, 15}, {-15, 10}, {-7, 5}, {1, 0}, {9, -5}, {17, -10}, {25, -15}, {33, -20}};
        this.widthThreshold = 240;
        this.frameCounter = 0;
        this.spritesMovingLeft = true;
        this.backgroundImage = null;
        // Both managers are singletons, fetched once; every volume and music change made by this
        // scene writes through them.
        this.gameManager = GameManager.getInstance();
        this.engine = GameEngine.getInstance();
    }

    public void load() {
        // Resources come first, because the state chosen below is painted from them on the next
        // frame.
        this.loadResources();
        // With music on, the title tune path and turnCount -1 are stored in GameManager; the sound
        // dialog, the settings screen and the resume below pass these same two values to
        // playMusic.
        if (this.gameManager.musicOn) {
            this.gameManager.mapName = "/sound/piantou.mid";
            this.gameManager.turnCount = -1;
        }

        this.buildMenuOrder();
        // Starting 80 px past the right edge makes the sprites fly in from off screen once the
        // intro is shown.
        this.spriteX = GameConfig.screenWidth + 80;
        this.spriteY = DrawUtil.randomInt(20, GameConfig.randomRange);
        // The first load for an engine shows the sound dialog and marks the engine initialized.
        // Later loads go straight to the menu and restart the stored music only when both musicOn
        // and battleOver are set.
        if (this.engine.initialized) {
            this.state = 2;
            if (this.gameManager.musicOn && this.gameManager.battleOver) {
                this.engine.playMusic(this.gameManager.mapName, this.gameManager.turnCount);
            }
        } else {
            this.state = 0;
            this.engine.initialized = true;
        }

        this.engine.ready = true;
    }

    /**
     * Variant 1 leaves out id 2 (link prompt), variant 2 leaves out id 3 (settings), and variant 3
     * leaves out both; ids 0, 1 and 4 to 6 appear in all four variants. Any other variant leaves
     * menuItemOrder unchanged, which is null on the first call.
     */
    private void buildMenuOrder() {
        switch(this.variant) {
            case 0:
                this.menuItemOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
                return;
            case 1:
                this.menuItemOrder = new byte[]{0, 1, 3, 4, 5, 6};
                return;
            case 2:
                this.menuItemOrder = new byte[]{0, 1, 2, 4, 5, 6};
                return;
            case 3:
                this.menuItemOrder = new byte[]{0, 1, 4, 5, 6};
            default:
        }
    }

    public void loadResources() {
        if (this.variant == 0 || this.variant == 2) {
            // The prompt is wrapped four margins narrower than the screen and later centred line
            // by line.
            this.linkPromptLines = DrawUtil.wrapText("更多精彩游戏\r 尽在wap.games.example", "\r\n", GameConfig.screenWidth - GameConfig.marginX * 4);
        }

        this.arrowImage = DrawUtil.loadImage("/ui/arrow.png");
        this.confirmButtonImage = DrawUtil.loadImage("/ui/button_queding.png");
        this.backButtonImage = DrawUtil.loadImage("/ui/button_fanhui.png");
        this.rectImage = DrawUtil.loadImage("/ui/UI-rect0.png");
        this.menuBackImage = DrawUtil.loadImage("/ui/menuBack.png");
        this.titleImage = DrawUtil.loadImage("/ui/title.png");
        this.menuStrImage = DrawUtil.loadImage("/ui/menuStr.png");
        this.bigArrowImage = DrawUtil.loadImage("/ui/bigArrow.png");
        this.cornerTopImage = DrawUtil.loadImage("/ui/UI-cornerTop.png");
        this.cornerBottomImage = DrawUtil.loadImage("/ui/UI-cornerBottom.png");
        this.frameBackImage = DrawUtil.loadImage("/ui/frameBack.png");
        this.lineRowImage = DrawUtil.loadImage("/ui/lineRow.png");
        this.lineColImage = DrawUtil.loadImage("/ui/lineCol.png");
        this.leafImage = DrawUtil.loadImage("/ui/leaf2.png");
        this.titleAnimation = new AniSprite("/ui/T_he.ani", "/ui/");
        // Ten particles drawn with the leaf image, spread over the full screen size; paintIntro
        // paints them only after the intro delay.
        this.particleEffect = new ParticleEffect(10, true, new Image[]{this.leafImage, this.leafImage}, GameConfig.screenWidth, GameConfig.screenHeight);
        // info.txt is split into tagged sections; each extractSection call is given the section's
        // opening and closing tag.
        String info = DrawUtil.readText("/doc/info.txt");
        String introduction = DrawUtil.extractSection(info, "<introduction:>", "<introduction/>");
        String helpSection;
        // loadMode 0 and 1 read the help_free section, and any other mode reads help_sms.
        if (GameManager.loadMode != 0 && GameManager.loadMode != 1) {
            helpSection = DrawUtil.extractSection(info, "<help_sms:>", "<help_sms/>");
        } else {
            helpSection = DrawUtil.extractSection(info, "<help_free:>", "<help_free/>");
        }

        // The help page is the introduction followed by the helpChannel part, and that part is
        // looked up inside the section chosen above, not in the whole file.
        String helpText = introduction + DrawUtil.extractSection(helpSection, "<" + this.helpChannel + ":>", "<" + this.helpChannel + "/>");
        String aboutText = DrawUtil.extractSection(info, "<about:>", "<about/>");
        // Screens taller than 240 px wrap to the width minus one margin on each side, which
        // matches the marginX x used when drawing. Shorter screens wrap to the full width and draw
        // from x 0.
        if (GameConfig.screenHeight > 240) {
            this.helpLines = DrawUtil.wrapText(helpText, "\r\n", GameConfig.screenWidth - GameConfig.marginX * 2);
            this.aboutLines = DrawUtil.wrapText(aboutText, "\r\n", GameConfig.screenWidth - GameConfig.marginX * 2);
        } else {
            this.helpLines = DrawUtil.wrapText(helpText, "\r\n", GameConfig.screenWidth);
            this.aboutLines = DrawUtil.wrapText(aboutText, "\r\n", GameConfig.screenWidth);
        }

        // Taller screens leave three rows above the text, for the title and the up arrow, and two
        // below it. Shorter screens start the text at row 2 and leave one row below.
        if (GameConfig.screenHeight > 240) {
            this.clipX = 0;
            this.clipY = 3 * GameConfig.lineHeight;
            this.clipWidth = GameConfig.screenWidth;
            this.scrollAreaHeight = GameConfig.screenHeight - GameConfig.lineHeight * 5;
            // An exact fit keeps one line less. With lineHeight 20 on a 320 px screen the area is
            // 220 px, 220 / 20 = 11 with no remainder, so 10 lines; a 230 px area gives 11.
            this.linesPerPage = this.scrollAreaHeight % GameConfig.lineHeight == 0 ? this.scrollAreaHeight / GameConfig.lineHeight - 1 : this.scrollAreaHeight / GameConfig.lineHeight;
        } else {
            this.clipX = 0;
            this.clipY = 2 * GameConfig.lineHeight;
            this.clipWidth = GameConfig.screenWidth;
            this.scrollAreaHeight = GameConfig.screenHeight - 3 * GameConfig.lineHeight;
            this.linesPerPage = this.scrollAreaHeight % GameConfig.lineHeight == 0 ? this.scrollAreaHeight / GameConfig.lineHeight - 1 : this.scrollAreaHeight / GameConfig.lineHeight;
        }

    }

    /**
     * Reads keys for the current state. States 0 to 3, 8, 9 and 10 call clearKeys after every
     * handled frame, so one press acts once; states 4 to 7 clear keys only when leaving or not at
     * all, which lets held keys keep scrolling or stepping.
     */
    public void handleInput() {
        switch(this.state) {
            case 0:
                // Volume keys act only on even frames, which halves the repeat rate while a key is
                // held. They are ignored while mapName equals "/sound/".
                if (this.musicOn && this.engine.getFrameCount() % 2 == 0) {
                    if ((this.engine.isKeyDown(4096) || this.engine.isKeyDown(4) || this.engine.isKeyDown(16384) || this.engine.isKeyDown(16)) && !this.gameManager.mapName.equals("/sound/")) {
                        // The volume moves in steps of 10: down stops at 0, and up stops once the
                        // volume has reached 100.
                        this.gameManager.volume = this.gameManager.volume > 0 ? this.gameManager.volume - 10 : this.gameManager.volume;
                        this.engine.setVolume(this.gameManager.volume);
                        System.out.println("音量=" + this.gameManager.volume);
                    }

                    if ((this.engine.isKeyDown(8192) || this.engine.isKeyDown(256) || this.engine.isKeyDown(32768) || this.engine.isKeyDown(64)) && !this.gameManager.mapName.equals("/sound/")) {
                        this.gameManager.volume = this.gameManager.volume >= 100 ? this.gameManager.volume : this.gameManager.volume + 10;
                        this.engine.setVolume(this.gameManager.volume);
                        System.out.println("音量=" + this.gameManager.volume);
                    }
                }

                // Confirm turns music on. In the volume form, playback starts only when the volume
                // is not zero; either way the dialog closes to state 1 or 2 according to
                // wasMusicOn.
                if (this.engine.isKeyDown(131072)) {
                    if (this.musicOn) {
                        if (this.gameManager.volume != 0) {
                            this.engine.setVolume(this.gameManager.volume);
                            this.gameManager.battleOver = true;
                            this.engine.playMusic(this.gameManager.mapName, this.gameManager.turnCount);
                        }

                        if (this.wasMusicOn) {
                            this.state = 1;
                        } else {
                            this.state = 2;
                        }
                    } else {
                        this.engine.setVolume(this.gameManager.volume);
                        this.gameManager.battleOver = true;
                        this.engine.playMusic(this.gameManager.mapName, this.gameManager.turnCount);
                        if (this.wasMusicOn) {
                            this.state = 1;
                        } else {
                            this.state = 2;
                        }
                    }

                    this.engine.clearKeys();
                } else if (this.engine.isKeyDown(262144) || this.engine.isKeyDown(65536)) {
                    if (!this.musicOn) {
                        this.gameManager.battleOver = false;
                        this.gameManager.volume = 0;
                        if (this.wasMusicOn) {
                            this.state = 1;
                        } else {
                            this.state = 2;
                        }
                    }

                    this.engine.clearKeys();
                }
                break;
            case 1:
                // The blank screen waits for either of these two keys, then opens the menu.
                if (this.engine.isKeyDown(32) || this.engine.isKeyDown(65536)) {
                    this.state = 2;
                }

                this.engine.clearKeys();
                break;
            case 2:
                // These keys move the selection back and wrap from the first item to the last;
                // clipAmount is reset so the new label animates open.
                if (this.engine.isKeyDown(4096) || this.engine.isKeyDown(4) || this.engine.isKeyDown(16384) || this.engine.isKeyDown(16)) {
                    this.clipAmount = 0;
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.menuItemOrder.length - 1;
                    }
                }

                if (this.engine.isKeyDown(8192) || this.engine.isKeyDown(256) || this.engine.isKeyDown(32768) || this.engine.isKeyDown(64)) {
                    this.clipAmount = 0;
                    if (this.selectedIndex < this.menuItemOrder.length - 1) {
                        ++this.selectedIndex;
                    } else {
                        this.selectedIndex = 0;
                    }
                }

                // While the backdrop is still sliding, the first select press only snaps slideY to
                // centerY to end the slide; the next press opens the item.
                if (this.engine.isKeyDown(65536) || this.engine.isKeyDown(32)) {
                    if (this.slideY < GameConfig.centerY) {
                        this.slideY = GameConfig.centerY;
                    } else {
                        // Item ids map to states: 0 starts the game (3), 1 the sub menu (4), 2 the
                        // link prompt (8), 3 settings (5), 4 help (6), 5 about (7), 6 the quit
                        // dialog (9).
                        switch(this.menuItemOrder[this.selectedIndex]) {
                            case 0:
                                this.state = 3;
                                break;
                            case 1:
                                // A new MenuCursor is made each time the sub menu opens, and it is
                                // dropped when state 4 is left by the back key.
                                this.subMenu = new MenuCursor();
                                this.subMenu.init((byte)1, 3, true);
                                this.state = 4;
                                break;
                            case 2:
                                this.state = 8;
                                break;
                            case 3:
                                this.state = 5;
                                break;
                            case 4:
                                this.state = 6;
                                break;
                            case 5:
                                this.state = 7;
                                break;
                            case 6:
                                this.state = 9;
                            default:
                        }
                    }
                }

                this.engine.clearKeys();
                break;
            // Until the back key is pressed, all input goes to the sub menu, which has its own
            // update and paint calls in update and paintSubScreen.
            case 4:
                if (this.engine.isKeyDown(262144)) {
                    this.state = 2;
                    this.subMenu = null;
                } else {
                    this.subMenu.handleInput();
                }
                break;
            case 5:
                // Stepping down to 0 stops the music and clears battleOver. Stepping up from 0
                // restarts the stored track first and then raises the volume to 10, so playback
                // resumes with a non-zero setting.
                if (this.engine.getFrameCount() % 2 == 0) {
                    if (this.engine.isKeyDown(4096) || this.engine.isKeyDown(4) || this.engine.isKeyDown(16384) || this.engine.isKeyDown(16)) {
                        if (this.gameManager.volume > 0) {
                            this.gameManager.volume = this.gameManager.volume > 0 ? this.gameManager.volume - 10 : this.gameManager.volume;
                            this.engine.setVolume(this.gameManager.volume);
                            System.out.println("音量=" + this.gameManager.volume);
                        }

                        if (this.gameManager.volume <= 0) {
                            GameManager.getInstance().battleOver = false;
                            this.engine.stopMusic();
                            System.out.println("音量<=0,关闭音声");
                        }
                    }

                    if (this.engine.isKeyDown(8192) || this.engine.isKeyDown(256) || this.engine.isKeyDown(32768) || this.engine.isKeyDown(64)) {
                        if (this.gameManager.volume <= 0) {
                            GameManager.getInstance().battleOver = true;
                            this.engine.playMusic(this.gameManager.mapName, this.gameManager.turnCount);
                            System.out.println("音量>0,声音打开");
                        }

                        this.gameManager.volume = this.gameManager.volume >= 100 ? this.gameManager.volume : this.gameManager.volume + 10;
                        this.engine.setVolume(this.gameManager.volume);
                        System.out.println("音量=" + this.gameManager.volume);
                    }
                }

                // Any of these keys returns to the menu. The chosen volume stays in
                // gameManager.volume.
                if (this.engine.isKeyDown(262144) || this.engine.isKeyDown(131072) || this.engine.isKeyDown(65536) || this.engine.isKeyDown(32)) {
                    this.state = 2;
                    this.engine.clearKeys();
                }
                break;
            case 6:
                // Up keys scroll back toward 0, and down keys scroll until the last page is full,
                // so helpScrollIndex stays within 0..helpLines.length - linesPerPage. With fewer
                // lines than one page that limit is negative and nothing scrolls.
                if (!this.engine.isKeyDown(4096) && !this.engine.isKeyDown(4)) {
                    if (!this.engine.isKeyDown(8192) && !this.engine.isKeyDown(256)) {
                        if (this.engine.isKeyDown(262144)) {
                            this.helpScrollIndex = 0;
                            this.state = 2;
                            this.engine.clearKeys();
                        }
                    } else {
                        this.helpScrollIndex = this.helpScrollIndex < this.helpLines.length - this.linesPerPage ? this.helpScrollIndex + 1 : this.helpScrollIndex;
                    }
                } else {
                    this.helpScrollIndex = this.helpScrollIndex > 0 ? this.helpScrollIndex - 1 : this.helpScrollIndex;
                }
                break;
            case 7:
                // Same scrolling as help, bounded by aboutLines instead, and using the shared
                // helpScrollIndex.
                if (!this.engine.isKeyDown(4096) && !this.engine.isKeyDown(4)) {
                    if (!this.engine.isKeyDown(8192) && !this.engine.isKeyDown(256)) {
                        if (this.engine.isKeyDown(262144)) {
                            this.helpScrollIndex = 0;
                            this.state = 2;
                            this.engine.clearKeys();
                        }
                    } else {
                        this.helpScrollIndex = this.helpScrollIndex < this.aboutLines.length - this.linesPerPage ? this.helpScrollIndex + 1 : this.helpScrollIndex;
                    }
                } else {
                    this.helpScrollIndex = this.helpScrollIndex > 0 ? this.helpScrollIndex - 1 : this.helpScrollIndex;
                }
                break;
            case 8:
                // Confirm calls quit and then asks the platform to open websiteUrl; the back key
                // returns to the menu.
                if (this.engine.isKeyDown(131072)) {
                    this.engine.quit();
                    this.openUrl(this.websiteUrl);
                } else if (this.engine.isKeyDown(262144)) {
                    this.state = 2;
                }

                this.engine.clearKeys();
                break;
            case 9:
                // Confirm moves on to state 10 only when loadMode is 0. Otherwise it quits the
                // game (quit).
                if (this.engine.isKeyDown(131072)) {
                    if (GameManager.loadMode == 0) {
                        this.state = 10;
                    } else {
                        this.engine.quit();
                    }
                } else if (this.engine.isKeyDown(262144)) {
                    this.state = 2;
                }
                this.engine.clearKeys();
                break;
            case 10:
                // In state 10 both keys quit the game; confirm also opens the game site.
                if (this.engine.isKeyDown(131072)) {
                    this.engine.quit();
                    this.openUrl(this.gameSiteUrl);
                } else if (this.engine.isKeyDown(262144)) {
                    this.engine.quit();
                }
                this.engine.clearKeys();
        }

    }

    /**
     * Advances only what does not move in render: the slide counters in states 1 and 2, the view
     * switch in state 3 and the sub menu in state 4. The sprites, introTimer and clipAmount
     * advance inside paintIntro instead, once per painted frame.
     */
    public void update() {
        switch(this.state) {
            case 1:
                if (this.slideOffset > -240) {
                    --this.slideOffset;
                } else {
                    this.slideOffset = 0;
                }
                break;
            case 2:
                if (this.slideOffset > -240) {
                    --this.slideOffset;
                } else {
                    this.slideOffset = 0;
                }

                // slideY climbs 2 px per frame until it reaches centerY; with an odd centerY it
                // ends one pixel past it, which still passes the >= checks in paintIntro.
                if (this.slideY < GameConfig.centerY) {
                    this.slideY += 2;
                }
                break;
            case 3:
                // This is requested again on every update while the state stays 3; render draws
                // nothing for this state.
                this.gameManager.setViewMode((byte)3);
                break;
            case 4:
                this.subMenu.update();
        }

    }

    public void render(Graphics graphics) {
        switch(this.state) {
            case 0:
                this.paintSoundDialog(graphics);
                break;
            case 1:
                this.paintBlank(graphics);
                break;
            case 2:
                this.paintIntro(graphics);
                break;
            case 3:
            default:
                break;
            case 4:
                this.paintSubScreen(graphics);
                break;
            case 5:
                // Centres the 176x204 settings area; on a 240x320 screen its origin is (32, 58).
                this.paintSettings(graphics, GameConfig.screenWidth - 176 >> 1, GameConfig.screenHeight - 204 >> 1);
                break;
            case 6:
                this.paintHelp(graphics);
                break;
            case 7:
                this.paintAbout(graphics);
                break;
            case 8:
                this.paintLinkPrompt(graphics);
                break;
            case 9:
                this.paintQuitDialog(graphics);
                break;
            case 10:
                this.paintLinkPrompt(graphics);
        }

    }

    /**
     * Clears the text and most image references and releases the title animation. load must run
     * again before this scene is shown, because the painters read these fields, such as
     * arrowImage.getWidth(), without null checks.
     */
    public void unload() {
        this.linkPromptLines = null;
        this.helpLines = null;
        this.aboutLines = null;
        this.backgroundImage = null;
        this.arrowImage = null;
        this.confirmButtonImage = null;
        this.backButtonImage = null;
        this.rectImage = null;
        this.menuStrImage = null;
        this.bigArrowImage = null;
        this.cornerTopImage = null;
        this.cornerBottomImage = null;
        this.frameBackImage = null;
        this.lineRowImage = null;
        this.lineColImage = null;
        this.titleImage = null;
        this.leafImage = null;
        if (this.titleAnimation != null) {
            this.titleAnimation.release();
            this.titleAnimation = null;
        }

    }

    /**
     * The volume form is a 130x82 panel centred and raised 5 px, with a 25 px header and the
     * title. Its two arrows move 2 px toward the centre every fourth frame, and the bars are
     * filled up to the current volume, then all outlined. The yes/no form draws a question, a note
     * and two text buttons.
     */
    private void paintSoundDialog(Graphics graphics) {
        if (this.musicOn) {
            graphics.setColor(194, 176, 152);
            graphics.fillRect((GameConfig.screenWidth - 130) / 2, (GameConfig.screenHeight - 82) / 2 - 5, 130, 82);
            graphics.setColor(148, 129, 97);
            graphics.fillRect((GameConfig.screenWidth - 130) / 2, (GameConfig.screenHeight - 82) / 2 - 5, 130, 25);
            graphics.setColor(255, 255, 255);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on centerX at
            // the top of the panel.
            graphics.drawString("音量", GameConfig.centerX, (GameConfig.screenHeight - 82) / 2 - 5, 17);
            // Anchor 20 is Graphics.LEFT | Graphics.TOP; the left arrow sits 5 px inside the
            // panel's left edge, and the right arrow is placed at panel left + 125, 5 px inside
            // the right edge.
            graphics.drawImage(this.arrowImage, (GameConfig.screenWidth - 130) / 2 + 5 + this.getShakeOffset(), (GameConfig.screenHeight - 82) / 2 - 5 + 45, 20);
            DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, (GameConfig.screenWidth - 130) / 2 + 125 - this.getShakeOffset(), (GameConfig.screenHeight - 82) / 2 - 5 + 45, 24);
            graphics.setColor(14, 241, 38);

            int x;
            for(x = 0; x < 10; ++x) {
                // Bar x is filled when (x + 1) * 10 <= volume: at volume 30 bars 0 to 2 fill, and
                // at 35 still only three do.
                if ((x + 1) * 10 <= this.gameManager.volume) {
                    graphics.fillRect(GameConfig.centerX + this.volumeBarOffsets[x][0], GameConfig.centerY + this.volumeBarOffsets[x][1], 6, 5 + x * 5);
                }
            }

            graphics.setColor(0);

            // Outlines are drawn on all ten bars after the fill, so empty bars still show their
            // frame.
            for(x = 0; x < 10; ++x) {
                graphics.drawRect(GameConfig.centerX + this.volumeBarOffsets[x][0], GameConfig.centerY + this.volumeBarOffsets[x][1], 6, 5 + x * 5);
            }

            AudioManager.getInstance().drawButtons(graphics, this.confirmButtonImage, null);
        } else {
            DrawUtil.drawText("是否开启音乐？", GameConfig.centerX, GameConfig.centerY + GameConfig.textOffsetY, 33, 1367990, 603304, graphics);
            graphics.setColor(16711680);
            graphics.drawString("(关闭音乐游戏更流畅)", GameConfig.centerX, GameConfig.centerY + 5 + GameConfig.textOffsetY, 17);
            graphics.setColor(16776960);
            AudioManager.getInstance().drawButtons(graphics, "开", "关");
        }

    }

    private void paintBlank(Graphics graphics) {
    }

    /**
     * Paints the backdrop scrolled up by slideY. Once the slide is done it adds the flying title
     * sprites, the title, the current menu label with its arrows (state 2 only) and the particle
     * effect. It also advances the sprite position, the animation frame, clipAmount and
     * introTimer, so it must be called once per frame. paintSubScreen and paintSettings call it
     * too on screens wider than 176 px, which keeps the backdrop moving behind their dialogs.
     */
    private void paintIntro(Graphics graphics) {
        DrawUtil.drawImage(graphics, this.menuBackImage, 0, -this.slideY, 0);
        if (this.slideY >= GameConfig.centerY) {
            if (this.introTimer > 20) {
                // Three offset copies move 3 px per frame. Leftward they turn once spriteX <
                // -screenWidth, rightward once spriteX > 2 * screenWidth; both limits lie a full
                // screen width past an edge. At each turn the height is picked again at random,
                // and the check runs before the step.
                if (this.spritesMovingLeft) {
                    this.titleAnimation.paint(graphics, 0, this.spriteX + 40, this.spriteY - 12, false);
                    this.titleAnimation.paint(graphics, 0, this.spriteX, this.spriteY, false);
                    this.titleAnimation.paint(graphics, 0, this.spriteX + 45, this.spriteY + 12, false);
                    if (this.spriteX < -GameConfig.screenWidth) {
                        this.spritesMovingLeft = false;
                        this.spriteY = DrawUtil.randomInt(20, GameConfig.randomRange);
                    }

                    this.spriteX -= 3;
                } else {
                    this.titleAnimation.paint(graphics, 0, this.spriteX - 40, this.spriteY - 12, true);
                    this.titleAnimation.paint(graphics, 0, this.spriteX, this.spriteY, true);
                    this.titleAnimation.paint(graphics, 0, this.spriteX - 60, this.spriteY + 10, true);
                    if (this.spriteX > GameConfig.screenWidth << 1) {
                        this.spritesMovingLeft = true;
                        this.spriteY = DrawUtil.randomInt(20, GameConfig.randomRange);
                    }

                    this.spriteX += 3;
                }

                this.titleAnimation.advanceFrame(0);
            }

            DrawUtil.drawImage(graphics, this.titleImage, MenuLayout.titlePosition[0], MenuLayout.titlePosition[1], 0);
            if (this.state == 2) {
                int width = this.menuStrImage.getWidth();
                // the menu strip holds seven labels stacked vertically
                int height = this.menuStrImage.getHeight() / 7;
                // With a 24 px label, clipAmount grows 2 per frame. The clip band spans the
                // label's middle ± clipAmount, so the label opens from its centre, is fully shown
                // at 12 after six frames, and one more step leaves it at 14.
                if (this.clipAmount <= height / 2) {
                    this.clipAmount += 2;
                }

                graphics.setClip(0, MenuLayout.menuPosition[1] + height / 2 - this.clipAmount, GameConfig.screenWidth, this.clipAmount << 1);
                // The strip row comes from the item id, not the position, so a variant that leaves
                // out ids still shows the right label, centred on centerX.
                DrawUtil.drawImageRegion(graphics, this.menuStrImage, 0, this.menuItemOrder[this.selectedIndex] * height, width, height, 0, GameConfig.centerX, MenuLayout.menuPosition[1], 17);
                // The full clip is restored before the arrows, which sit outside the label band.
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The arrows sit 8 px beyond the label's two edges, and every fourth frame both
                // move 2 px outward.
                DrawUtil.drawImage(graphics, this.bigArrowImage, (GameConfig.screenWidth - width >> 1) - 8 - this.getShakeOffset(), MenuLayout.menuPosition[1] + 1, 24);
                DrawUtil.drawImageRegion(graphics, this.bigArrowImage, 0, 0, this.bigArrowImage.getWidth(), this.bigArrowImage.getHeight(), 2, (GameConfig.screenWidth + width >> 1) + 8 + this.getShakeOffset(), MenuLayout.menuPosition[1] + 1, 0);
            }

            if (this.introTimer > 20) {
                this.particleEffect.paint(graphics, 0, 0);
            }

            // Stops at 21, so the byte never overflows while the menu stays open.
            if (this.introTimer <= 20) {
                ++this.introTimer;
            }

        }
    }

    /**
     * Centres a 176x204 area and draws a 166x194 frame at its origin, with the sub menu 10 px in
     * and 5 px down. The rect images and then the confirm and back buttons are laid along the
     * frame bottom; on a 240x320 screen the origin is (32, 58).
     */
    private void paintSubScreen(Graphics graphics) {
        int x = GameConfig.screenWidth - 176 >> 1;
        int y = GameConfig.screenHeight - 204 >> 1;
        int width = 166;
        int height = 194;
        if (GameConfig.screenWidth > 176) {
            this.paintIntro(graphics);
        }

        AudioManager.getInstance().drawFrame(graphics, x, y, width, height, this.cornerTopImage, this.cornerBottomImage, this.frameBackImage, this.lineRowImage, this.lineColImage);
        this.subMenu.paint(graphics, 3, x + 10, y + 5);
        AudioManager.getInstance().drawButtons(graphics, this.rectImage, x + 10, this.rectImage, x + width, y + height + 2);
        AudioManager.getInstance().drawButtons(graphics, this.confirmButtonImage, x + 15, this.backButtonImage, x - 8 + width, y + height + 1);
    }

    /**
     * Uses the same frame as the sub screen, with a 130x80 volume box 23 px in and 70 px down
     * under a 25 px header. (screenWidth - 130) / 2 equals x + 23 when x is centred as render
     * does, so the arrows line up with the box edge. The bars share their bottom at y + 70 + 77,
     * because every offset puts the bottom 30 px below the +47 base.
     */
    private void paintSettings(Graphics graphics, int x, int y) {
        int width = 166;
        int height = 194;
        if (GameConfig.screenWidth > 176) {
            this.paintIntro(graphics);
        }

        AudioManager.getInstance().drawFrame(graphics, x, y, width, height, this.cornerTopImage, this.cornerBottomImage, this.frameBackImage, this.lineRowImage, this.lineColImage);
        int offsetX = 23;
        int offsetY = 70;
        int boxWidth = 130;
        int boxHeight = 80;
        DrawUtil.drawText("游戏设置", GameConfig.centerX, y + 20, 17, 16777215, 0, graphics);
        AudioManager.getInstance().drawBox(graphics, x + offsetX, y + offsetY, boxWidth, boxHeight);
        graphics.setColor(4497135);
        graphics.fillRoundRect(x + offsetX, y + offsetY, boxWidth, boxHeight, 4, 4);
        graphics.setColor(1998034);
        graphics.fillRect(x + offsetX, y + offsetY, boxWidth, 25);
        DrawUtil.drawText("音量", GameConfig.centerX + 1, y + offsetY + 1, 17, 16768927, 14046219, graphics);
        graphics.drawImage(this.arrowImage, (GameConfig.screenWidth - 130) / 2 + 5 + this.getShakeOffset(), y + offsetY + 45, 20);
        DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, (GameConfig.screenWidth - 130) / 2 + 125 - this.getShakeOffset(), y + offsetY + 45, 24);
        graphics.setColor(16228915);

        int index;
        for(index = 0; index < 10; ++index) {
            // Same fill rule as the sound dialog: one bar per full 10 of volume.
            if ((index + 1) * 10 <= this.gameManager.volume) {
                graphics.fillRect(GameConfig.centerX + this.volumeBarOffsets[index][0], y + offsetY + 47 + this.volumeBarOffsets[index][1], 6, 5 + index * 5);
            }
        }

        graphics.setColor(0);

        for(index = 0; index < 10; ++index) {
            graphics.drawRect(GameConfig.centerX + this.volumeBarOffsets[index][0], y + offsetY + 47 + this.volumeBarOffsets[index][1], 6, 5 + index * 5);
        }

        AudioManager.getInstance().drawButtons(graphics, this.rectImage, x + 10, this.rectImage, x + width, y + height + 2);
        AudioManager.getInstance().drawButtons(graphics, this.confirmButtonImage, x + 15, this.backButtonImage, x - 8 + width, y + height + 1);
    }

    /**
     * Draws the footer first, then the title, the scroll arrows and the visible page, clipped to
     * the scroll area. The up arrow shows only when scrolled down, and the down arrow only while
     * lines remain below the page.
     */
    private void paintHelp(Graphics graphics) {
        this.paintFooter(graphics, null, this.backButtonImage);
        if (GameConfig.screenHeight > 240) {
            DrawUtil.drawText("游戏帮助", GameConfig.centerX, GameConfig.lineHeight, 17, 16768927, 14046219, graphics);
            if (this.helpLines.length > this.linesPerPage && this.helpScrollIndex > 0) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, GameConfig.centerX, this.clipY - 2 - this.getShakeOffset(), 33);
            }

            if (this.helpLines.length > this.linesPerPage && this.helpScrollIndex < this.helpLines.length - this.linesPerPage) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, GameConfig.centerX, this.clipY + 2 + this.scrollAreaHeight + this.getShakeOffset(), 17);
            }

            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.scrollAreaHeight);

            // Draws at most linesPerPage lines starting at helpScrollIndex, each one lineHeight
            // lower; the i < length check stops early on a short last page. On taller screens 3 *
            // lineHeight equals clipY.
            for(int i = this.helpScrollIndex; i < this.helpScrollIndex + this.linesPerPage && i < this.helpLines.length; ++i) {
                DrawUtil.drawText(this.helpLines[i], GameConfig.marginX, 3 * GameConfig.lineHeight + (i - this.helpScrollIndex) * GameConfig.lineHeight + GameConfig.textOffsetY, 20, 1367990, 603304, graphics);
            }
        } else {
            DrawUtil.drawText("游戏帮助", GameConfig.centerX, 0, 17, 16768927, 14046219, graphics);
            if (this.helpLines.length > this.linesPerPage && this.helpScrollIndex > 0) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, GameConfig.centerX, this.clipY - 2 - this.getShakeOffset(), 33);
            }

            if (this.helpLines.length > this.linesPerPage && this.helpScrollIndex < this.helpLines.length - this.linesPerPage) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, GameConfig.centerX, this.clipY + 2 + this.scrollAreaHeight + this.getShakeOffset(), 17);
            }

            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.scrollAreaHeight);

            // Short screens draw from x 0, matching the full-width wrap done in loadResources.
            for(int i = this.helpScrollIndex; i < this.helpScrollIndex + this.linesPerPage && i < this.helpLines.length; ++i) {
                DrawUtil.drawText(this.helpLines[i], 0, this.clipY + (i - this.helpScrollIndex) * GameConfig.lineHeight + GameConfig.textOffsetY, 20, 1367990, 603304, graphics);
            }
        }

    }

    /**
     * Same layout as the help page for aboutLines, using the shared helpScrollIndex.
     */
    private void paintAbout(Graphics graphics) {
        this.paintFooter(graphics, null, this.backButtonImage);
        if (GameConfig.screenHeight > 240) {
            DrawUtil.drawText("关于我们", GameConfig.centerX, GameConfig.lineHeight, 17, 16768927, 14046219, graphics);
            if (this.aboutLines.length > this.linesPerPage && this.helpScrollIndex > 0) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, GameConfig.centerX, this.clipY - 2 - this.getShakeOffset(), 33);
            }

            if (this.aboutLines.length > this.linesPerPage && this.helpScrollIndex < this.aboutLines.length - this.linesPerPage) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, GameConfig.centerX, this.clipY + 2 + this.scrollAreaHeight + this.getShakeOffset(), 17);
            }

            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.scrollAreaHeight);

            for(int i = this.helpScrollIndex; i < this.helpScrollIndex + this.linesPerPage && i < this.aboutLines.length; ++i) {
                DrawUtil.drawText(this.aboutLines[i], GameConfig.marginX, 3 * GameConfig.lineHeight + (i - this.helpScrollIndex) * GameConfig.lineHeight + GameConfig.textOffsetY, 20, 1367990, 603304, graphics);
            }

            // Restores the full clip after the page text.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } else {
            DrawUtil.drawText("关于我们", GameConfig.centerX, 0, 17, 16768927, 14046219, graphics);
            if (this.aboutLines.length > this.linesPerPage && this.helpScrollIndex > 0) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, GameConfig.centerX, this.clipY - 2 - this.getShakeOffset(), 33);
            }

            if (this.aboutLines.length > this.linesPerPage && this.helpScrollIndex < this.aboutLines.length - this.linesPerPage) {
                DrawUtil.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, GameConfig.centerX, this.clipY + 2 + this.scrollAreaHeight + this.getShakeOffset(), 17);
            }

            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.scrollAreaHeight);

            for(int i = this.helpScrollIndex; i < this.helpScrollIndex + this.linesPerPage && i < this.aboutLines.length; ++i) {
                DrawUtil.drawText(this.aboutLines[i], 0, this.clipY + (i - this.helpScrollIndex) * GameConfig.lineHeight + GameConfig.textOffsetY, 20, 1367990, 603304, graphics);
            }
        }

    }

    /**
     * Draws the optional background, the wrapped prompt centred vertically and two text buttons;
     * states 8 and 10 both use it.
     */
    private void paintLinkPrompt(Graphics graphics) {
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
        }

        graphics.setColor(255, 255, 255);
        // linkPromptLines is built only for variants 0 and 2, so it can be null here.
        if (this.linkPromptLines != null) {
            for(int i = 0; i < this.linkPromptLines.length; ++i) {
                // The first row is (rows on screen - 1 - line count) / 2. On a 320 px screen with
                // lineHeight 20 that is 16 rows, so two lines start at row 6 and sit at y 120 and
                // 140, centred horizontally by anchor 17.
                graphics.drawString(this.linkPromptLines[i], GameConfig.centerX, ((GameConfig.screenHeight / GameConfig.lineHeight - 1 - this.linkPromptLines.length) / 2 + i) * GameConfig.lineHeight, 17);
            }
        }

        AudioManager.getInstance().drawButtons(graphics, "是", "否");
    }

    private void paintQuitDialog(Graphics graphics) {
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
        }

        // The question is drawn one line above the screen centre, leaving room for the buttons
        // below.
        DrawUtil.drawText("确认退出游戏？", GameConfig.centerX, GameConfig.centerY - GameConfig.lineHeight, 17, 1367990, 603304, graphics);
        graphics.setColor(16776960);
        AudioManager.getInstance().drawButtons(graphics, "是", "否");
    }

    /**
     * Draws helpBackImage only when one is set, then the soft-key buttons; the help and about
     * pages pass null for the left one.
     */
    private void paintFooter(Graphics graphics, Image leftIcon, Image rightIcon) {
        if (this.helpBackImage != null) {
            DrawUtil.drawImage(graphics, this.helpBackImage, 0, 0, 0);
        }

        AudioManager.getInstance().drawButtons(graphics, leftIcon, rightIcon);
    }

    /**
     * Returns 2 on every fourth engine frame and 0 otherwise, so arrows that add or subtract it
     * twitch briefly.
     */
    public int getShakeOffset() {
        return this.engine.getFrameCount() % 4 == 0 ? 2 : 0;
    }

    /**
     * Hands url to MIDlet.platformRequest. Any exception, such as the ConnectionNotFoundException
     * the platform throws when it cannot handle the url, is printed and swallowed, so the menu
     * keeps running.
     */
    public void openUrl(String url) {
        try {
            GameMIDlet.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
