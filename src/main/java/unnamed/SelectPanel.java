/*
 * Shows a status panel for one party member: a boxed sprite preview, attack, defense, crit and
 * agility values, level, HP/MP/EXP bars and gold. The panel slides in from the left and slides out
 * to the right. The owning GameCanvas drives it and holds the shared state: currentIndex, panel
 * geometry, statusOpen and most images. open resets the slide and recalculates the member's stats.
 * Each frame, handleInput may switch member or flag closing, update steps the sprite bounce and
 * the slide-out, and paint draws at panelX. releaseImages also drops the owner, so it must be the
 * last call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectPanel
{
    private GameCanvas owner;
    private GameEngine engine;
    private GameManager game;
    private Image arrowImage;
    private Image bgKuan5Image;
    private Image bgKuan6Image;
    private Image bgKuan7Image;
    private Image bgKuan8Image;
    private Image attrIcon;
    private Image levelIcon;
    private Image numberIcons;
    private Image moneyIcon;
    /**
     * Set by handleInput. Once true, further keys are ignored and update moves the panel off to
     * the right.
     */
    private boolean closing;
    /**
     * Current left edge. open puts it fully off-screen at -panelWidth. paint grows it toward its
     * target, and update grows it past the screen while closing.
     */
    private int panelX;
    /**
     * A quarter of the screen width per step: on a 240-wide screen that is 60 pixels, so a
     * 160-wide panel starting at -160 reaches x 20 in four steps.
     */
    private int slideSpeed;
    /**
     * Sprite slide after switching member: it starts at ±20 and moves by ±2 per update, reaching 0
     * after ten updates, when update also sets spriteAction to 0. Action 6 goes with stepping back
     * and 7 with stepping forward.
     */
    int bounceOffset;
    int bounceStep;
    int spriteAction;

    /**
     * The initial bounce values match stepping back, so the first view also slides the sprite in.
     */
    public SelectPanel(final GameCanvas gameCanvas) {
        this.engine = GameEngine.getInstance();
        this.game = GameManager.getInstance();
        this.bounceOffset = 20;
        this.bounceStep = 2;
        this.spriteAction = 6;
        this.owner = gameCanvas;
        this.loadImages();
    }

    public void open() {
        this.closing = false;
        this.panelX = -this.owner.panelWidth;
        this.slideSpeed = GameConfig.screenWidth / 4;
        // Recalculates the member's stats now, so getAttack and the other getters that paint reads
        // are current on the first frame.
        this.game.recalcStats(GameManager.party[this.owner.currentIndex]);
    }

    private void loadImages() {
        this.arrowImage = DrawUtil.loadImage("/ui/arrow.png");
        this.bgKuan5Image = DrawUtil.loadImage("/ui/UI-kuan5.png");
        this.bgKuan6Image = DrawUtil.loadImage("/ui/UI-kuan6.png");
        this.bgKuan7Image = DrawUtil.loadImage("/ui/UI-kuan7.png");
        this.bgKuan8Image = DrawUtil.loadImage("/ui/UI-kuan8.png");
        this.attrIcon = DrawUtil.loadImage("/ui/UI-shuxing.png");
        this.levelIcon = DrawUtil.loadImage("/ui/UI-strLevel.png");
        this.numberIcons = DrawUtil.loadImage("/ui/UI-num0.png");
        this.moneyIcon = DrawUtil.loadImage("/ui/iconMoney.png");
    }

    public void releaseImages() {
        this.owner = null;
        this.arrowImage = null;
        this.bgKuan5Image = null;
        this.bgKuan6Image = null;
        this.bgKuan7Image = null;
        this.bgKuan8Image = null;
        this.attrIcon = null;
        this.levelIcon = null;
        this.numberIcons = null;
        this.moneyIcon = null;
    }

    public void handleInput() {
        if (!this.closing) {
            // These three keys and 262144 all close the panel. Only 262144 skips the direction
            // checks in the same call, so one of the first three pressed together with a direction
            // key also switches member.
            if (this.engine.isKeyDown(65536) || this.engine.isKeyDown(32) || this.engine.isKeyDown(131072)) {
                this.closing = true;
            }
            if (this.engine.isKeyDown(262144)) {
                this.closing = true;
            }
            else if (this.engine.isKeyDown(16) || this.engine.isKeyDown(16384)) {
                this.spriteAction = 6;
                this.bounceOffset = 20;
                this.bounceStep = 2;
                if (this.owner.currentIndex > 0) {
                    --this.owner.currentIndex;
                }
                else {
                    // Wraps to the last member: with three members, index 0 becomes 2. The cast
                    // matches currentIndex's byte type.
                    this.owner.currentIndex = (byte)(GameManager.party.length - 1);
                }
                this.game.recalcStats(GameManager.party[this.owner.currentIndex]);
            }
            else if (this.engine.isKeyDown(64) || this.engine.isKeyDown(32768)) {
                this.spriteAction = 7;
                this.bounceOffset = -20;
                this.bounceStep = -2;
                if (this.owner.currentIndex < GameManager.party.length - 1) {
                    ++this.owner.currentIndex;
                }
                else {
                    this.owner.currentIndex = 0;
                }
                // Each switch recalculates the new member's stats before the next paint reads
                // them.
                this.game.recalcStats(GameManager.party[this.owner.currentIndex]);
            }
        }
        // Runs on every call, including while closing, so keys pressed during the slide-out are
        // discarded.
        this.engine.clearKeys();
    }

    public void update() {
        // This reaches exactly 0 only if bounceOffset is a multiple of bounceStep. Otherwise it
        // overshoots and never stops. Once it is 0, spriteAction is cleared as well.
        if (Math.abs(this.bounceOffset) > 0) {
            this.bounceOffset -= this.bounceStep;
        }
        else {
            this.bounceOffset = 0;
            this.spriteAction = 0;
        }
        if (this.closing) {
            // Screens 176 wide or narrower close at once without sliding. Wider ones advance
            // panelX by slideSpeed per update until it reaches screenWidth, then set statusOpen to
            // 0: 240 wide from x 0 takes four updates.
            if (GameConfig.screenWidth <= 176) {
                this.owner.statusOpen = 0;
            }
            else if (this.panelX < GameConfig.screenWidth) {
                this.panelX += this.slideSpeed;
            }
            else {
                this.owner.statusOpen = 0;
            }
        }
    }

    public void paint(final Graphics graphics, final int panelX, final int panelY) {
        // The slide-in happens here, once per paint, clamped to the target. With panelWidth 160, a
        // 240-wide screen and a target of 10, panelX goes -160, -100, -40, 20 and is then clamped
        // to 10.
        if (GameConfig.screenWidth <= 176) {
            this.panelX = panelX;
        }
        else if (this.panelX < panelX) {
            this.panelX += this.slideSpeed;
            if (this.panelX > panelX) {
                this.panelX = panelX;
            }
        }
        // The outer frame starts 10 pixels left of panelX and uses owner.panelY, while the
        // contents use the panelY argument, so the two must agree for the contents to sit inside
        // the frame.
        AudioManager.getInstance().drawFrame(graphics, this.panelX - 10, this.owner.panelY, this.owner.panelWidth, this.owner.panelHeight, this.owner.cornerTopImage, this.owner.cornerBottomImage, this.owner.frameBackImage, this.owner.lineRowImage, this.owner.lineColImage);
        AudioManager.getInstance().drawButtons(graphics, this.owner.backImage, this.panelX - 2, this.owner.backImage, this.panelX - 8 + this.owner.panelWidth, this.owner.panelY + this.owner.panelHeight + 2);
        AudioManager.getInstance().drawButtons(graphics, this.owner.confirmButtonImage, this.panelX + 5, this.owner.backButtonImage, this.panelX - 15 + this.owner.panelWidth, this.owner.panelY + this.owner.panelHeight + 1);
        final Actor actor = GameManager.party[this.owner.currentIndex];
        // Preview box, relative to the panel: it starts at (8, 9) and is 43 by 63 pixels.
        final int n6 = 8;
        final int n7 = 9;
        final int n8 = 43;
        final int n9 = 63;
        graphics.setColor(9034751);
        graphics.fillRoundRect(this.panelX + n6 + 1, panelY + n7, n8 - 1, n9, 8, 8);
        graphics.setColor(732796);
        graphics.drawRoundRect(this.panelX + n6, panelY + n7, n8, n9, 8, 8);
        graphics.setColor(3312604);
        graphics.drawRoundRect(this.panelX + n6 + 2, panelY + n7 + 2, n8 - 4, n9 - 4, 8, 8);
        graphics.setClip(this.panelX + n6 + 1, panelY + n7 + 1, n8 - 3, n9 - 3);
        // The sprite's vertical offset depends on the name. labels[3] or labels[4] use +60.
        // labels[0] uses +100 once gameWon is set and +50 otherwise. Every other name uses +50.
        if (!actor.nameA.equals(Names.labels[3]) && !actor.nameA.equals(Names.labels[4])) {
            if (actor.nameA.equals(Names.labels[0])) {
                if (this.game.gameWon) {
                    actor.sprite.draw(graphics, this.spriteAction, this.panelX + n6 + 22 + this.bounceOffset, panelY + n7 + 100, false);
                }
                else {
                    actor.sprite.draw(graphics, this.spriteAction, this.panelX + n6 + 22 + this.bounceOffset, panelY + n7 + 50, false);
                }
            }
            else {
                actor.sprite.draw(graphics, this.spriteAction, this.panelX + n6 + 22 + this.bounceOffset, panelY + n7 + 50, false);
            }
        }
        else {
            actor.sprite.draw(graphics, this.spriteAction, this.panelX + n6 + 22 + this.bounceOffset, panelY + n7 + 60, false);
        }
        // Steps the sprite's animation once per paint with the same action that was drawn, so its
        // speed follows the paint rate.
        this.applyEffect(actor.sprite, this.spriteAction);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Arrows show only when there is more than one member to switch to; owner.arrowOffset()
        // moves them toward or away from the box.
        if (GameManager.party.length > 1) {
            DrawUtil.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, this.panelX + n6 - 2 + this.owner.arrowOffset(), panelY + n7 + 26, 24);
            DrawUtil.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, this.panelX + n6 + 2 + n8 - this.owner.arrowOffset(), panelY + n7 + 26, 20);
        }
        // Each member's name tag is a 37-by-13 cell of iconSheet, chosen by iconIndices: index 2
        // starts at x 74.
        DrawUtil.drawRegion(graphics, this.owner.iconSheet, this.owner.iconIndices[this.owner.currentIndex] * 37, 0, 37, 13, 0, this.panelX + n6 + 22, panelY + n7 + 68, 17);
        // Stat column: label frames at x 62 and value boxes at x 108, each 43 by 15. Rows sit 17
        // pixels apart (y 5, 22, 39, 56), and the level row is at 73.
        final int n10 = 62;
        final int n11 = 5;
        final int n12 = 43;
        final int n13 = 15;
        final int n14 = 108;
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n10 + 1, panelY + n11, n12 - 1, n13, 8);
        graphics.setColor(3312604);
        graphics.fillRoundRect(this.panelX + n14 + 1, panelY + n11, n12 - 1, n13, 8, 8);
        graphics.setColor(732796);
        graphics.drawRoundRect(this.panelX + n14, panelY + n11, n12, n13, 8, 8);
        // attrIcon is a strip of 25-by-13 cells. Offsets 0, 25, 50 and 75 are the four stats here,
        // and 100, 125 and 150 the HP, MP and EXP labels below.
        DrawUtil.drawRegion(graphics, this.attrIcon, 0, 0, 25, 13, 0, this.panelX + n10 + (n12 >> 1), panelY + n11 + (n13 >> 1), 3);
        DrawUtil.drawNumber(graphics, this.game.getAttack(actor), this.panelX + n14 + 5, panelY + n11 + 5, this.owner.numberSheet, this.owner.digitSize, this.owner.digitHeight, 20);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n10, panelY + n11 + 2 + 15, n12, n13, 8);
        graphics.setColor(3312604);
        graphics.fillRoundRect(this.panelX + n14 + 1, panelY + n11 + 2 + 15, n12 - 1, n13, 8, 8);
        graphics.setColor(732796);
        graphics.drawRoundRect(this.panelX + n14, panelY + n11 + 2 + 15, n12, n13, 8, 8);
        DrawUtil.drawRegion(graphics, this.attrIcon, 25, 0, 25, 13, 0, this.panelX + n10 + (n12 >> 1), panelY + n11 + 2 + 15 + (n13 >> 1), 3);
        DrawUtil.drawNumber(graphics, this.game.getDefense(actor), this.panelX + n14 + 5, panelY + n11 + 2 + 15 + 5, this.owner.numberSheet, this.owner.digitSize, this.owner.digitHeight, 20);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n10, panelY + n11 + 4 + 30, n12, n13, 8);
        graphics.setColor(3312604);
        graphics.fillRoundRect(this.panelX + n14 + 1, panelY + n11 + 4 + 30, n12 - 1, n13, 8, 8);
        graphics.setColor(732796);
        graphics.drawRoundRect(this.panelX + n14, panelY + n11 + 4 + 30, n12, n13, 8, 8);
        DrawUtil.drawRegion(graphics, this.attrIcon, 50, 0, 25, 13, 0, this.panelX + n10 + (n12 >> 1), panelY + n11 + 4 + 30 + (n13 >> 1), 3);
        DrawUtil.drawNumber(graphics, this.game.getCrit(actor), this.panelX + n14 + 5, panelY + n11 + 4 + 30 + 5, this.owner.numberSheet, this.owner.digitSize, this.owner.digitHeight, 20);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n10, panelY + n11 + 6 + 45, n12, n13, 8);
        graphics.setColor(3312604);
        graphics.fillRoundRect(this.panelX + n14 + 1, panelY + n11 + 6 + 45, n12 - 1, n13, 8, 8);
        graphics.setColor(732796);
        graphics.drawRoundRect(this.panelX + n14, panelY + n11 + 6 + 45, n12, n13, 8, 8);
        DrawUtil.drawRegion(graphics, this.attrIcon, 75, 0, 25, 13, 0, this.panelX + n10 + (n12 >> 1), panelY + n11 + 6 + 45 + (n13 >> 1), 3);
        DrawUtil.drawNumber(graphics, this.game.getAgility(actor), this.panelX + n14 + 5, panelY + n11 + 6 + 45 + 5, this.owner.numberSheet, this.owner.digitSize, this.owner.digitHeight, 20);
        graphics.drawImage(this.owner.backImage, this.panelX + n10, panelY + n11 + 8 + 60, 0);
        graphics.drawImage(this.levelIcon, this.panelX + n10 + 22, panelY + n11 + 8 + 60 + 9, 3);
        graphics.drawImage(this.owner.backImage, this.panelX + n14, panelY + n11 + 8 + 60, 0);
        // The level number uses this panel's own numberIcons sheet, split into ten equal cells by
        // getWidth() / 10.
        DrawUtil.drawNumber(graphics, actor.roleLevel, this.panelX + n14 + 22, panelY + n11 + 8 + 60 + 4, this.numberIcons, this.numberIcons.getWidth() / 10, this.numberIcons.getHeight(), 1);
        // Lower frame for the three bars, at (6, 98), 143 by 62 pixels.
        AudioManager.getInstance().drawFrame(graphics, this.panelX + 6, panelY + 98, 143, 62);
        final int n15 = 10;
        final int n16 = 100;
        final int n17 = n15 + 45 + 2;
        final int n18 = n16;
        final int n19 = 87;
        final int n20 = 16;
        // Full bar length, taken from the HP bar image and used to scale all three bars.
        final int width2 = this.bgKuan5Image.getWidth();
        graphics.drawImage(this.owner.backImage, this.panelX + n15, panelY + n16, 0);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n17, panelY + n18, n19, n20, 10);
        DrawUtil.drawRegion(graphics, this.attrIcon, 100, 0, 25, 13, 0, this.panelX + n15 + 22, panelY + n16 + 9, 3);
        int n21;
        // Fill length in pixels: full when HP equals max, otherwise HP * width / max, truncated.
        // With HP 30, max 120 and width 80, that is 20 pixels.
        if (actor.hp == this.game.getMaxHp(actor)) {
            n21 = width2;
        }
        else {
            n21 = actor.hp * width2 / this.game.getMaxHp(actor);
        }
        // The empty track image is drawn first. The coloured bar is then drawn through a clip as
        // wide as the fill, so only that part shows: bgKuan5Image for HP, bgKuan6Image for MP and
        // bgKuan7Image for EXP.
        graphics.drawImage(this.bgKuan8Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1, 0);
        graphics.setClip(this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1, n21, this.bgKuan5Image.getHeight());
        graphics.drawImage(this.bgKuan5Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1, 0);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Prints "current, separator, max": the current value ends 4 pixels left of the box
        // centre, the numberSheet cell at x 60 sits at the centre, and the max starts 2 pixels
        // right of it.
        DrawUtil.drawNumber(graphics, actor.hp, this.panelX + n17 + (n19 >> 1) - 4, panelY + n18 + 3, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 24);
        DrawUtil.drawRegion(graphics, this.owner.numberSheet, 60, 0, this.owner.digitSize, this.owner.digitSize, 0, this.panelX + n17 + (n19 >> 1), panelY + n18 + 3, 17);
        DrawUtil.drawNumber(graphics, this.game.getMaxHp(actor), this.panelX + n17 + (n19 >> 1) + 2, panelY + n18 + 3, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 20);
        // The MP row repeats the HP layout 20 pixels lower, and the EXP row 40 pixels lower.
        graphics.drawImage(this.owner.backImage, this.panelX + n15, panelY + n16 + 2 + 18, 0);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n17, panelY + n18 + 20, n19, n20, 10);
        DrawUtil.drawRegion(graphics, this.attrIcon, 125, 0, 25, 13, 0, this.panelX + n15 + 22, panelY + n16 + 9 + 20, 3);
        int n22;
        if (actor.mp == this.game.getMaxMp(actor)) {
            n22 = width2;
        }
        else {
            n22 = actor.mp * width2 / this.game.getMaxMp(actor);
        }
        graphics.drawImage(this.bgKuan8Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 20, 0);
        graphics.setClip(this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 20, n22, this.bgKuan5Image.getHeight());
        graphics.drawImage(this.bgKuan6Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 20, 0);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        DrawUtil.drawNumber(graphics, actor.mp, this.panelX + n17 + (n19 >> 1) - 4, panelY + n18 + 3 + 20, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 24);
        DrawUtil.drawRegion(graphics, this.owner.numberSheet, 60, 0, this.owner.digitSize, this.owner.digitSize, 0, this.panelX + n17 + (n19 >> 1), panelY + n18 + 3 + 20, 17);
        DrawUtil.drawNumber(graphics, this.game.getMaxMp(actor), this.panelX + n17 + (n19 >> 1) + 2, panelY + n18 + 3 + 20, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 20);
        graphics.drawImage(this.owner.backImage, this.panelX + n15, panelY + n16 + 40, 0);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n17, panelY + n18 + 40, n19, n20, 10);
        DrawUtil.drawRegion(graphics, this.attrIcon, 150, 0, 25, 13, 0, this.panelX + n15 + 22, panelY + n16 + 9 + 40, 3);
        int n23;
        // EXP scales against actor.nextExp directly rather than a GameManager getter.
        if (actor.exp == actor.nextExp) {
            n23 = width2;
        }
        else {
            n23 = actor.exp * width2 / actor.nextExp;
        }
        graphics.drawImage(this.bgKuan8Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 40, 0);
        graphics.setClip(this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 40, n23, this.bgKuan5Image.getHeight());
        graphics.drawImage(this.bgKuan7Image, this.panelX + n17 + 12, panelY + n18 + (n20 >> 1) + 1 + 40, 0);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        DrawUtil.drawNumber(graphics, actor.exp, this.panelX + n17 + (n19 >> 1) - 4, panelY + n18 + 3 + 40, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 24);
        DrawUtil.drawRegion(graphics, this.owner.numberSheet, 60, 0, this.owner.digitSize, this.owner.digitSize, 0, this.panelX + n17 + (n19 >> 1), panelY + n18 + 3 + 40, 17);
        DrawUtil.drawNumber(graphics, actor.nextExp, this.panelX + n17 + (n19 >> 1) + 2, panelY + n18 + 3 + 40, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 20);
        final int n24 = 46;
        final int n25 = 165;
        final int n26 = n24 + 18;
        final int n27 = n25;
        final int n28 = 41;
        final int n29 = 10;
        // Gold row at y 165: the money icon at x 46, then a 41-by-10 frame 18 pixels to its right
        // holding the value.
        graphics.drawImage(this.moneyIcon, this.panelX + n24, panelY + n25, 0);
        AudioManager.getInstance().drawFrame(graphics, this.panelX + n26, panelY + n27 + 2, n28, n29, 6);
        DrawUtil.drawNumber(graphics, this.game.gold, this.panelX + n26 + (n28 >> 1), panelY + n27 + 4, this.owner.numberSheet, this.owner.digitSize, this.owner.digitSize, 1);
    }

    /**
     * Advances the sprite's animation for the given action; a null sprite is skipped.
     */
    private void applyEffect(final AniSprite aniSprite, final int effect) {
        if (aniSprite != null) {
            aniSprite.advance(effect);
        }
    }
}
