/*
 * Draws and steps a dialog box at the bottom of the screen with a speaker name, a portrait or
 * portrait animation, typed-out text, a page arrow and an optional choice list. showDialog loads
 * speaker and expression data, wraps the text and sets up paging, and showChoices starts a
 * selection. Each frame updateAutoAdvance types one character or runs the auto timer, update
 * handles confirm and choice keys, and paint draws everything through paintText. revealed,
 * lineIndex, segmentIndex, pageIndex and charOffset hold the shared typing state, and reset clears
 * it after the last page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBubble
{

	/** 
	 * 初始化对话框。
	 */
	public DialogBubble()
	{
		loadResources();
	}

	public void loadResources()
	{
		arrowImage = DrawUtil.loadImage("/ui/UI-arrow3.png");

		textLayout = new TextLayout();
	}

	/**
	 * Starts a selection over the first count entries of texts. count also becomes lineCount, so
	 * the box height and index wrapping follow it. choiceValues must hold at least count entries.
	 */
	public void showChoices(String[] texts, int count, int value, int[] values)
	{
		choices = texts;
		choiceIndex = 0;
		lineCount = (byte) count;
		selectedValue = value;
		choiceValues = values;

		updateLayout(lineCount);

		choosing = true;

		DrawUtil.refresh();
	}

	/**
	 * Speaker name, portrait and autoAdvance are loaded only when portraitId isn't -1; otherwise
	 * they keep earlier values unless reset has run.
	 */
	public void showDialog(int portraitId, String text, boolean autoAdvance, int expressionIndex, int expressionX, int expressionY, int faceIndex)
	{
		prevFaceIndex = this.faceIndex;
		this.faceIndex = faceIndex;
		faceTimer = 0;

		lineCount = 2;

		if (portraitId != -1) {
			DataRecord record
			=	new DataFile("/data/data05.dat").getRecord(portraitId);
			speakerName = record.getString(0);

			this.autoAdvance = autoAdvance;
			try {
				// 优先读取图片，没有图片时读取动画
				String imagePath =  record.getString(1);
				String aniPath = record.getString(2);
				
				// An image path wins over an animation path. Text from "png" onward is replaced by
				// "ps", so "a.png" loads "/role/a.ps"; for animations "b.xml" becomes
				// "/role/b.ani".
				if(imagePath.length() !=0){
					int pointIndex = imagePath.indexOf("png");
					if(pointIndex != -1){
						imagePath = imagePath.substring(0 , pointIndex) + "ps";
					}
					portrait = DrawUtil.loadImage("/role/" + imagePath);
				} else if(aniPath != null){
					int pointIndex = aniPath.indexOf("xml");
					if(pointIndex != -1){
						aniPath = aniPath.substring(0 , pointIndex) + "ani";
					}
					if(!aniPath.equals("")){
						portraitAnim = new AniSprite("/role/"
								+ aniPath, "/role/");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				GameEngine.getInstance().showError("加载对话头像图片出错");
			}
		}

		// 索引为 0 或 -1 的情况表示不使用表情动画
		if (expressionIndex != -1 && expressionIndex != 0) {
			DataRecord record = new DataFile("/data/data13.dat").getRecord(expressionIndex);
			// Entry 2 is the sequence passed to the expression sprite when it is advanced and
			// drawn; the position is stored only when a file name is present.
			expressionId = record.getInt(2);

			try {
				String filename = record.getString(1);
				int pointIndex = filename.indexOf("xml");
				if(pointIndex != -1){
					filename = filename.substring(0 , pointIndex) + "ani";
				}
				if(!filename.equals("")){
					expressionAnim = new AniSprite("/role/" + filename,
                                                    "/role/");
					this.expressionX = expressionX;
					this.expressionY = expressionY;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				GameEngine.getInstance().showError("加载表情出错");
			}
		}

		// Wrap width in cells leaves textX on both sides plus one spare cell: a 240-wide screen
		// with 12-pixel cells gives 220 / 12 - 1 = 17.
		lines = textLayout.layout(text, (GameConfig.screenWidth - textX * 2) / GameConfig.cellWidth - 1);

		revealed = new int[lines.length];

		updateLayout(lineCount);

		pageCount = pageCountOf(lines.length, lineCount);

		active = true;

		// Empty text hides the box. paint then counts fadeCounter up to 20, and at 20 update
		// closes the dialog or turns the page as if confirmed.
		showText = !text.equals("");
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isChoiceMade()
	{
		return choiceMade;
	}

	/**
	 * Ceiling division: 5 lines at 2 per page give 2 + 1 = 3 pages, 4 lines give 2, and 0 lines
	 * give 0.
	 */
	private int pageCountOf(int total, int perPage) {
		if ((total % perPage) == 0) {
			return (total - (total % perPage)) / perPage;
		}
		return ((total - (total % perPage)) / perPage) + 1;
	}

	public void updateLayout(byte rows)
	{
		// Rows are at least 20 pixels high and the box has one extra row, so 2 rows with a
		// 16-pixel font give 3 * 20 = 60.
		lineHeight = GameConfig.fontHeight;

		if (lineHeight < 20) {
			lineHeight = 20;
		}

		boxHeight = (rows + 1) * lineHeight;
	}

	/**
	 * Clears typing and speaker state and disposes both sprites, but leaves lineCount, pageCount
	 * and choosing as they are.
	 */
	private void reset()
	{
		choiceIndex = 0;

		fadeCounter = 0;

		speakerName = "";
		portrait = null;

		active = false;

		pageIndex = 0;

		autoAdvance = false;

		revealed = null;

		lines = null;

		lineIndex = 0;

		segmentIndex = 0;

		charOffset = 0;

		if (expressionAnim != null) {
			expressionAnim.dispose();
			expressionAnim = null;
		}

		if (portraitAnim != null) {
			portraitAnim.dispose();
			portraitAnim = null;
		}
	}

	public int getSelectedValue()
	{
		return selectedValue;
	}

	public void update()
	/* 处理玩家输入或自动推进效果
	 * （行数读取，显示字数统计，自动点击，主动跳过）
	 */
	{
		if (active) {
			choiceMade = false;

			if (GameEngine.getInstance().isKeyDown(65536)
			|| GameEngine.getInstance().isKeyDown(32)
			|| fadeCounter == 20) {
				int pageRows;
				// Gives the number of rows on the page that holds the last line: 5 lines at 2 per
				// page leave 5 % 2 = 1, and an exact multiple falls back to a full page.
				if (lineIndex == revealed.length - 1) {
					pageRows = revealed.length % lineCount;
					if (pageRows <= 0) {
						pageRows = lineCount;
					}
				} else {
					pageRows = lineCount;
				}
				// While the current line is still typing, a press fills every line of the page at
				// once instead of turning it.
				if (segmentIndex < pageRows
				&&  revealed[lineIndex] < lines[(segmentIndex + (pageIndex * lineCount))].length) {
					for (int i = 0; i < lineCount; i++) {
						if (i + pageIndex * lineCount
						< lines.length) {
							revealed[(i + pageIndex * lineCount)]
							=	lines[i + pageIndex * lineCount].length;
						}
					}
				} else {
					// On a page turn, charOffset becomes the character count of all earlier lines,
					// which paintText uses to index the color table.
					if (pageCount <= 1) {
						reset();
					} else {
						charOffset = 0;
						lineIndex += 1;
						for (int i = 0; i < lineIndex; i++) {
							charOffset += lines[i].length;
						}

						pageCount -= 1;
						pageIndex += 1;
						segmentIndex = 0;
					}
				}
			}
			// Runs whenever the dialog is active, before the choice block below reads keys.
			GameEngine.getInstance().clearKeys();
		}

		if (choosing) {
			if (GameEngine.getInstance().isKeyDown(65536)
			||  GameEngine.getInstance().isKeyDown(32)) {
				choiceMade = true;

				selectedValue = choiceValues[(choiceIndex)];
				choosing = false;
			}

			// One key pair steps the highlight back and the other steps it forward, wrapping
			// round: with 3 rows, stepping back from 0 lands on 2.
			if (GameEngine.getInstance().isKeyDown(4096)
			||  GameEngine.getInstance().isKeyDown(4)) {
				if (choiceIndex > 0) {
					choiceIndex -= 1;
				} else {
					choiceIndex = lineCount - 1;
				}
			} else if (GameEngine.getInstance().isKeyDown(8192)
					|| GameEngine.getInstance().isKeyDown(256)) {
				if (choiceIndex < lineCount - 1) {
					choiceIndex += 1;
				} else {
					choiceIndex = 0;
				}
			}
			GameEngine.getInstance().clearKeys();
		}
	}

	public void updateAutoAdvance()
	/* 对话自动推进
	 */
	{
		// In auto mode a 25-call countdown turns pages, or resets after the last page, and returns
		// before typing or the expression animation runs.
		if (active && autoAdvance) {
			autoTimer -= 1;
			if (autoTimer == 0) {
				choiceMade = false;
				if (pageCount <= 1) {
					reset();
				}
				else {
					pageIndex += 1;
				}
				pageCount -= 1;
				autoTimer = 25;
			}
			return;
		}
		if (active) {
			// Reveals one character per call. A finished line is clamped to its length, and typing
			// moves to the next row unless that line is the page's last row or the text's last
			// line.
			revealed[lineIndex] += 1;

			if (revealed[lineIndex]
			>=	lines[(segmentIndex + pageIndex * lineCount)
				].length) {
				revealed[(lineIndex)] = lines[(segmentIndex + pageIndex * lineCount)].length;
				if (segmentIndex < lineCount - 1 && lineIndex < revealed.length - 1) {
					lineIndex += 1;
					segmentIndex += 1;
				}
			}
		}
		if (expressionAnim != null) {
			expressionAnim.advance(expressionId);
		}
		if (choosing) return;
	}

	public void paint(Graphics g)
	{
		if (!active && !choosing)
			return;

		if (expressionAnim != null) {
			g.translate(state.mapData.flagTable.cameraX, state.mapData.flagTable.cameraY);
			expressionAnim.draw(g, expressionId, expressionX + 5, expressionY - 50, false);
			g.translate(-state.mapData.flagTable.cameraX, -state.mapData.flagTable.cameraY);
		}

		if (showText) {
			int boxY = GameConfig.screenHeight - boxHeight - 18;
			int boxWidth = GameConfig.screenWidth;

			if (GameManager.getInstance().effectOn) {
				DrawUtil.drawBox(g, boxWidth, boxHeight, 16777215, -553648128);
			}

			g.setClip(2, GameConfig.screenHeight - boxHeight + 1, boxWidth - 5, boxHeight - 5);

			DrawUtil.drawFrame(g, 0, GameConfig.screenHeight - boxHeight + 1, boxWidth, boxHeight, 3, 4, 16316405, GameManager.getInstance().effectOn);

			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

			g.setColor(0);
			g.drawRoundRect(2, GameConfig.screenHeight - boxHeight, boxWidth - 5, boxHeight - 4, 8, 8);

			if (active) {
				int avatarY = GameConfig.screenHeight - boxHeight;

				if (portrait != null) {
					// Anchor 40 is BOTTOM|RIGHT, so the portrait stands on the box top near the
					// right edge.
					DrawUtil.drawImageAt(g, portrait, GameConfig.screenWidth - 10, avatarY, 40);
				}
				else if (portraitAnim != null) {
					// For two paints after a face change the animation shows sequence 0, then it
					// plays the new face.
					if (faceTimer < 2 && prevFaceIndex != faceIndex) {
						faceTimer += 1;
						portraitAnim.draw(g, 0, GameConfig.screenWidth - 45, avatarY, false);
					} else {
						portraitAnim.draw(g, faceIndex, GameConfig.screenWidth - 45, avatarY, false);
						portraitAnim.advance(faceIndex);
					}
				}

				if (!speakerName.equals("")) {
					int nameWidth = textX - 4 + GameConfig.font.stringWidth(speakerName) + 4;
					int nameHeight = GameConfig.fontHeight + 2;
					int nameY = GameConfig.screenHeight - boxHeight - nameHeight - 2;

					if (GameManager.getInstance().effectOn) {
						int cols;
						int rows;
						// Each axis gets 1 or 2 tiles. If the tile covers either side, an axis
						// gets 2 only where the tile is short; if it covers neither, the grid is 2
						// by 2. A 64x16 tile under a 50x18 tag gives 1 column and 2 rows.
						if (DrawUtil.tileImage.getWidth() >= nameWidth
						||  DrawUtil.tileImage.getHeight() >= nameHeight) {
							if (DrawUtil.tileImage.getWidth() < nameWidth) {
								cols = 2;
							} else {
								cols = 1;
							}
							if (DrawUtil.tileImage.getHeight() < nameHeight) {
								rows = 2;
							} else {
								rows = 1;
							}
						} else {
							rows = 2;
							cols = rows;
						}

						g.setClip(3, nameY + 1, nameWidth - 1, nameHeight - 1);
						for (int c = 0; c < cols; c++) {
							for (int r = 0; r < rows; r++) {
								g.drawImage(DrawUtil.tileImage, 2 + c * DrawUtil.tileImage.getWidth(), nameY + r * DrawUtil.tileImage.getHeight(), 0);
							}
						}
						g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					} else {
						g.setColor(255, 255, 255);
						g.fillRoundRect(2, nameY, nameWidth, nameHeight, 10, 10);
					}

					g.setColor(0);
					g.drawRoundRect(2, nameY, nameWidth, nameHeight, 8, 8);

					g.setColor(0);
					g.drawString(speakerName, 2 + (nameWidth >> 1), nameY + 2 + 1, 17);
				}

				paintText(g, pageIndex, lineCount, textX, boxY + textY);

				// The arrow shows while more pages remain and bobs 3 pixels on even frames through
				// getArrowOffset.
				if (pageCount > 1) {
					g.drawImage(arrowImage, GameConfig.centerX, GameConfig.screenHeight - 5 + getArrowOffset(), 33);
				}
			}

			if (choosing) {
				int xOffset = 20;

				for (int i = 0; i < lineCount; i++) {
					g.setColor(7566193);
					g.drawString(choices[i], textX + xOffset, boxY + textY + lineHeight * (i + 1) + GameConfig.textOffsetY, 20);
				}

				g.setColor(16711680);
				g.drawString(choices[(choiceIndex)], textX + xOffset, boxY + textY + lineHeight * (choiceIndex + 1) + GameConfig.textOffsetY, 20);
			}
		}
		else if (fadeCounter < 20) {
			// Only reached while the text is hidden; the counter stops at 20, the value update
			// waits for.
			fadeCounter += 1;
		}
	}

	/**
	 * Draws the typed part of the current page's rows up to segmentIndex. rowIdx walks the
	 * layout's per-character color indices starting at charOffset, and a character keeps the
	 * previous color when no index matches.
	 */
	public void paintText(Graphics g, int pageIndex, int lineCount, int x, int y)
	{
		int[] colorIndexes = textLayout.getColorIndices();
		int[][] colors = this.textLayout.getColors();

		int offsetY = 0;
		int totalX = 0;
		int glyphWidth = 0;
		int spaceWidth = GameConfig.font.charWidth('a');

		int rowIdx = charOffset;
		for (int line = 0; line < segmentIndex + 1; line++) {
			if (line + pageIndex * lineCount >= lines.length) continue;
			for (int i = 0; i < revealed[(line + pageIndex * lineCount)]; i++) {		
				for (int c = 0; c < colors.length; c++) {
					if (colorIndexes[(rowIdx)] == c) {
						g.setColor(colors[c][0], colors[c][1], colors[c][2]);
					}
				}

				int bounce;
				// The newest revealed character is lifted 2 pixels unless it ends its line, and
				// the lift is used only while fightLocked is set.
				if (i < lines[(line + pageIndex * lineCount)].length - 1) {
					if (i == revealed[(line + pageIndex * lineCount)] - 1) {
						bounce = -2;
					} else {
						bounce = 0;
					}
				} else {
					bounce = 0;
				}

				// x advances by the previous glyph's width plus 1 and resets at each line's first
				// character, so glyph widths 10 then 12 put the second glyph at 11.
				totalX += glyphWidth + 1;
				glyphWidth = GameConfig.font.charWidth(lines[(line + pageIndex * lineCount)][i]);

				if (i == 0) {
					totalX = 0;
				}

				if (GameManager.getInstance().fightLocked) {
					g.drawChar(lines[(line + pageIndex * lineCount)][i], x + spaceWidth + totalX, y + lineHeight * (line + 1) + bounce, 17);
				} else {
					g.drawChar(lines[(line + pageIndex * lineCount)][i], x + spaceWidth + totalX, y + lineHeight * (line + 1), 17);
				}
				rowIdx++;
			}
		}
	}

	public int getArrowOffset()
	{
		return GameEngine.getInstance().getFrame() % 2 == 0 ? 3 : 0;
	}

	GameManager state = GameManager.getInstance();

	private Image portrait;
	private AniSprite portraitAnim;
	private String speakerName = "";
	private boolean active;
	private boolean showText = true;
	private int faceIndex;
	private int prevFaceIndex;
	private int faceTimer;
	private int pageCount;
	private int textX = 10;
	private int textY = 9;
	private int boxHeight;
	private int lineHeight;

	private byte lineCount;
	private int pageIndex = 0;
	private String []choices;
	private int []choiceValues;
	private int choiceIndex;
	private int selectedValue;
	private boolean choosing;
	private boolean choiceMade;
	private int expressionX;
	private int expressionY;
	private AniSprite expressionAnim;
	private int expressionId;

	private TextLayout textLayout;
	private int charOffset;
	private char[][] lines;
	private Image arrowImage;
	private boolean autoAdvance;
	int autoTimer = 25;
	int fadeCounter;
	/**
	 * Characters shown per line, the absolute line being typed, and that line's row on the current
	 * page.
	 */
	int[] revealed;
	int lineIndex;
	int segmentIndex;

}
