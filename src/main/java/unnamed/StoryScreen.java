/*
 * Shows an illustration above scrolling story text. load sizes the picture and text areas, and
 * loadContent picks a tagged section of /doc/text.txt and a picture from GameManager flags. update
 * scrolls the text one pixel per frame and hands off once it has passed, handleInput adds 20 per
 * press, and render clips the picture and the text into their areas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 故事背景与游戏的插画部分
 */
public class StoryScreen implements Scene {

	/**
	 * The picture area starts at a sixteenth of the screen height and is 10/26 of it tall. The
	 * text area follows after a 5-pixel gap, with the same margin at the bottom. For a 320-high
	 * screen that gives topY 20, pictureHeight 123, textTop 148 and textAreaHeight 152.
	 */
	public void load()
	{
		topY = GameConfig.screenHeight / 16;
		pictureHeight = GameConfig.screenHeight * 10 / 26;
		textTop = topY + pictureHeight + 5;
		textAreaHeight = GameConfig.screenHeight - textTop - topY;

		lineSpacing = GameConfig.fontHeight + 2;

		if (state.musicOn && state.battleOver) {
			state.mapName = "/sound/";
		}
		loadContent();
	}
	
	private void loadContent()
	{
		buttonAnim = new AniSprite("/ui/UI_anniu.ani","/ui/");
		String text = DrawUtil.readText("/doc/text.txt");

		int wrapWidth;
		// Wider screens keep wider margins: with 12-pixel cells, a width of 320 wraps at 224, 240
		// at 192, and 176 at 152.
		if (GameConfig.screenWidth >= 320) {
			wrapWidth = GameConfig.screenWidth - GameConfig.cellWidth * 8;
		} else if (GameConfig.screenWidth < 320 && GameConfig.screenWidth >= 240) {
			wrapWidth = GameConfig.screenWidth - GameConfig.cellWidth * 4;
		} else {
			wrapWidth = GameConfig.screenWidth - GameConfig.cellWidth * 2;
		}

		// storyPagePending and endingPending choose which section of text.txt is shown. Each section lies
		// between "<gsN:>" and "<gsN/>" tags.
		if (!state.storyPagePending) {
			if (!GameManager.getInstance().endingPending) {
				// useCover starts true and nothing in this class clears it, so the opening section
				// plays the cover animation instead of a picture.
				if (useCover) {
					coverAnim = new AniSprite("/ui/UI_CG02.ani", "/ui/");
				}
				lines = DrawUtil.splitLines(DrawUtil.extractSection(text, "<gs1:>", "<gs1/>"), "\r\n", wrapWidth);
			} else {
				background = DrawUtil.loadImage("/ui/CG_6.png");
				lines = DrawUtil.splitLines(DrawUtil.extractSection(text, "<gsEnd:>", "<gsEnd/>"), "\r\n", wrapWidth);
			}
		} else {
			if (state.storyImage != null) {
				background = DrawUtil.loadImage("/ui/" + state.storyImage);
			}
			// A pending story page picks its own section; page 3 reads between "<gs3:>" and
			// "<gs3/>".
			lines = DrawUtil.splitLines(DrawUtil.extractSection(text, "<gs" + state.storyPage + ":>", "<gs" + state.storyPage + "/>"), "\r\n", wrapWidth);
		}
		input.ready = true;
	}

	public void handleInput()
	{
		if (input.isKeyDown(32) || input.isKeyDown(65536)) {
			scrollY += 20;
		}
	}

	public void update() {
		scrollY += 1;

		if (useCover) {
			if (coverAnim != null && GameEngine.getInstance().getFrame() % 3 == 0) {
				if (!coverAnim.isFinished(0)) {
					coverAnim.advance(0);
				}
			}
		}

		buttonAnim.advance(0);
		// At this scroll the last line's top lies lineSpacing plus fontHeight above textTop, so
		// every line has left the area; 10 lines of 18 with a 152 area and a 16-pixel font finish
		// at 348.
		if (scrollY >= lines.length * lineSpacing + textAreaHeight + GameConfig.fontHeight) {
			// The opening section moves to view mode 4, the ending resets the game and returns to
			// view mode 2, and a story page clears its flag and applies the flag table's state.
			if (!state.storyPagePending) {
				if (GameManager.getInstance().endingPending) {
					(FlagTable.getInstance()).rebuildRequired = false;
					GameManager.getInstance().resetGame();
					GameManager.getInstance().setViewMode((byte) 2);
					GameManager.getInstance().endingPending = false;
					return;
				}
				GameManager.getInstance().setViewMode((byte) 4);
			}
			else {
				state.storyPagePending = false;
				state.flagTable.applyState(state);
			}
		}
	}

	public void render(Graphics g)
	{
		if (useCover && coverAnim != null) {
			coverAnim.draw(g, 0, GameConfig.centerX, topY + pictureHeight, false);
		} else {
			g.setClip(0, topY, GameConfig.screenWidth, pictureHeight);
			// Anchor 33 is BOTTOM|HCENTER, so the image's bottom starts at the picture area's
			// bottom and imageScroll moves it down, showing higher parts until its top reaches
			// topY.
			DrawUtil.drawImageAt(g, background, GameConfig.centerX, topY + pictureHeight + imageScroll, 33);

			// frameCounter only counts when the earlier tests pass; after 20 such calls the image
			// moves one pixel every other frame.
			if (background != null && background.getHeight() > pictureHeight
			&& imageScroll < background.getHeight() - pictureHeight 
			&& ++frameCounter > 20 && input.getFrame() % 2 == 0) {
				imageScroll += 1;
			}
		}

		g.setClip(0, textTop, GameConfig.screenWidth, textAreaHeight);
		for (int i = 0; i < lines.length; i++) {
			// Each line starts just below the text area and rises one pixel per unit of scrollY.
			DrawUtil.drawText(lines[i], GameConfig.centerX, -scrollY + i * lineSpacing + textTop + textAreaHeight + GameConfig.textOffsetY, 17, 1367990, 603304, g);
		}
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		buttonAnim.draw(g,0, GameConfig.centerX, GameConfig.screenHeight - 10,  false);
	}

	public void unload()
	{
		background = null;
		lines = null;
		buttonAnim.dispose();
		state.storyImage = null;
		if (coverAnim != null) {
			coverAnim.dispose();
		}
	}

	GameEngine input = GameEngine.getInstance();
	GameManager state = GameManager.getInstance();

	private Image background;
	private String[] lines;
	private AniSprite buttonAnim;
	private AniSprite coverAnim;
	private boolean useCover = true;
	private int scrollY;
	private int lineSpacing;
	private int topY;
	private int pictureHeight;
	private int textTop;
	private int textAreaHeight;
	int imageScroll;
	int frameCounter;
}
