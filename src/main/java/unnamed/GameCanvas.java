package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu over the map or the battle: page 0 (GameManager.menuPage) is the party's status
 * (SelectPanel), page 1 the system page (GameMenu). It is shown while GameManager.menuActive
 * is set and clears it when the open page closes. On the map, confirm on the status page goes on
 * to the system page and back returns to the map.
 */
public class GameCanvas {
    private GameEngine engine = GameEngine.getInstance();
    public GameManager game = GameManager.getInstance();

    /** The open page; the system page sets -1 once it has slid out. */
    public byte page;
    /** The status page sets 0 once it has slid out. */
    public int statusOpen;
    /** The party member on the status page. */
    public byte currentIndex;
    private boolean toSystem;

    // A 166 x 194 frame placed as if it were 176 x 204, like the title's sub-screens.
    public int panelWidth = 166;
    public int panelHeight = 194;
    public int panelY = (GameConfig.screenHeight - 204) >> 1;
    public Image cornerTopImage = DrawUtil.loadImage("/ui/UI-cornerTop.png");
    public Image cornerBottomImage = DrawUtil.loadImage("/ui/UI-cornerBottom.png");
    public Image frameBackImage = DrawUtil.loadImage("/ui/frameBack.png");
    public Image lineRowImage = DrawUtil.loadImage("/ui/lineRow.png");
    public Image lineColImage = DrawUtil.loadImage("/ui/lineCol.png");
    public Image backImage = DrawUtil.loadImage("/ui/UI-rect0.png");
    public Image confirmButtonImage = DrawUtil.loadImage("/ui/button_queding.png");
    public Image backButtonImage = DrawUtil.loadImage("/ui/button_fanhui.png");
    // The roles' 37 x 13 name strips, in Names.roleNames order, as in the battle.
    public Image iconSheet = DrawUtil.loadImage("/battle/UI-mingzi.png");
    public int[] iconIndices = new int[GameManager.party.length];
    // The battle's bar digits: eleven cells, 0-9 and the slash between current and maximum.
    public Image numberSheet = DrawUtil.loadImage("/battle/UI-kuan8.png");
    public int digitSize = this.numberSheet.getWidth() / 11;
    public int digitHeight = this.numberSheet.getHeight();

    private SelectPanel statusPage;
    private GameMenu systemPage;

    public GameCanvas() {
        for (int i = 0; i < this.iconIndices.length; i++) {
            for (int n = 0; n < Names.roleNames.length; n++) {
                if (GameManager.party[i].nameA.equals(Names.roleNames[n])) {
                    this.iconIndices[i] = n;
                }
            }
        }
        this.statusPage = new SelectPanel(this);
        this.systemPage = new GameMenu(this);
    }

    public void open() {
        this.page = (byte) this.game.menuPage;
        if (this.page == 0) {
            this.statusOpen = 1;
            this.statusPage.open();
        } else {
            this.systemPage.reset();
        }
    }

    public void handleInput() {
        if (this.page == 0) {
            if (this.engine.isKeyDown(131072) || this.engine.isKeyDown(65536) || this.engine.isKeyDown(32)) {
                this.toSystem = this.game.mapData == this.engine.getScreen().getScene();
            }
            this.statusPage.handleInput();
        } else if (this.page == 1) {
            this.systemPage.update();
            // A load or the return to the title has left the map.
            if (this.game.mapData != this.engine.getScreen().getScene()) {
                this.game.menuActive = false;
            }
        }
    }

    public void update() {
        if (this.page == 0) {
            this.statusPage.update();
            if (this.statusOpen == 0) {
                if (this.toSystem) {
                    this.game.menuPage = 1;
                    open();
                } else {
                    this.game.menuActive = false;
                }
            }
        } else if (this.page == 1) {
            this.systemPage.tick();
        }
        if (this.page == -1) {
            this.game.menuActive = false;
        }
    }

    public void paint(Graphics graphics) {
        int x = ((GameConfig.screenWidth - 176) >> 1) + 10;
        if (this.page == 0) {
            this.statusPage.paint(graphics, x, this.panelY);
        } else if (this.page == 1) {
            this.systemPage.paint(graphics, x, this.panelY + 8);
        }
    }

    public int arrowOffset() {
        return this.engine.getFrame() % 4 == 0 ? 2 : 0;
    }
}
