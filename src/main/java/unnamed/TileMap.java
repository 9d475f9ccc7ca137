/*
 * Draws a scrolling tile map through an off-screen image a little larger than the screen, used as
 * a ring buffer in both directions. setMap stores the tile grid, indexed [column][row], and fills
 * the buffer from the map origin. scrollTo, scroll and moveBy then move the camera (posX, posY) in
 * steps of at most one tile. updateView draws each newly exposed column or row over the buffer
 * slot of the one that left. paint copies the buffer to the screen in up to four pieces so the
 * wrap seam does not show. The class also keeps the map's obstacle and trigger boxes and finds the
 * first obstacle a box overlaps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private final int viewWidth;
    private final int viewHeight;
    private final int tilesWide;
    private final int tilesHigh;
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Map pixel of the first column and row the buffer holds. It starts at 0 and changes only by
     * tileSize, so map column c always sits at buffer x (c × tileSize) mod viewWidth.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera position in map pixels; moveBy keeps it from going below 0 or past maxX and maxY.
     */
    int posX;
    int posY;

    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * The camera may run this many pixels past scrollX or scrollY before the next column or row
     * must be drawn.
     */
    private final int bufferMargin;

    private short[][] tiles;
    private int tileSize;
    private int mapCols;
    private int mapRows;
    private int maxX;
    private int maxY;
    ResourceTable tileSource;
    /** The map size in pixels. */
    public int width;
    public int height;
    /** The obstacles of the map file and the trigger areas of the map objects. */
    HitBox[] obstacles;
    HitBox[] triggers;

    /**
     * bufferTiles sets the margin in whole tiles; the public constructor passes 2.
     */
    private TileMap(int width, int height, int tileSize, int bufferTiles) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.tileSize = tileSize;

        this.bufferMargin = tileSize * bufferTiles;

        // Round the screen size up to whole tiles and add the margin
        int cols = 0;
        for (int x = 0; x < screenWidth; x += tileSize) {
            cols++;
        }

        // For example, a 176 px width with 16 px tiles and a 32 px margin gives 11 columns,
        // viewWidth 208 and tilesWide 13; a 180 px width gives 12 columns and viewWidth 224.
        this.viewWidth = bufferMargin + cols * tileSize;

        int rows = 0;
        for (int y = 0; y < screenHeight; y += tileSize) {
            rows++;
        }

        this.viewHeight = bufferMargin + rows * tileSize;
        this.tilesWide = viewWidth / tileSize;
        this.tilesHigh = viewHeight / tileSize;
        this.buffer = Image.createImage(viewWidth, viewHeight);
        this.bufferGraphics = buffer.getGraphics();
        // Tile id 0 is never drawn, so empty cells show this background fill.
        this.bufferGraphics.setColor(0x0F0101);
            this.bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);

    }

    public TileMap(int width, int height, int tileSize) {
        this(width, height, tileSize, 2);
    }

    public void setMap(ResourceTable tileSource, short[][] map) {
        this.tileSource = tileSource;
        this.tiles = map;

        mapCols = tiles.length;
        mapRows = tiles[0].length;

        // Largest scroll position that keeps the screen on the map; e.g. 40 columns of 16 px on a
        // 176 px screen gives maxX 464. A map smaller than the screen stays at 0.
        maxX = Math.max(0, mapCols * tileSize - screenWidth);
        maxY = Math.max(0, mapRows * tileSize - screenHeight);
        width = mapCols * tileSize;
        height = mapRows * tileSize;

        // Draws the map's top-left corner at buffer origin, which matches scrollX and scrollY at
        // 0.
        this.drawVisibleTiles();
        
    }

    private void drawVisibleTiles() {
        int tileW = tileSize;
        int tileH = tileSize;
        int tileCols = tilesWide;
        int tileRows = tilesHigh;
        // A map smaller than the buffer has only its own columns and rows drawn, keeping the
        // indexes inside tiles.
        if (tileCols > tiles.length) {
            tileCols = tiles.length;
        }
        if (tileRows > tiles[0].length) {
            tileRows = tiles[0].length;
        }
        for (int row = 0; row < tileRows; row++) {
            for (int col = 0; col < tileCols; col++) {
                short tile = tiles[col][row];
                int tilePosX = col * tileW;
                int tilePosY = row * tileH;
                if (tile != 0) {
                    // Frame entry fields 1 to 7 give the image id, the source rectangle and the
                    // two values DrawUtil.getTransform turns into a drawRegion transform.
                    short[] frameData = this.tileSource.findFrameEntry(tile);
                    short iconX = frameData[2];
                    short iconY = frameData[3];
                    short iconWidth = frameData[4];
                    short iconHeight = frameData[5];
                    byte transform = DrawUtil.getTransform(frameData[6], frameData[7]);
                    Image img = tileSource.getImage(frameData[1]);
                    // Only frames exactly one tile square are drawn; other sizes are skipped.
                    if (iconWidth == tileW && iconHeight == tileH) {
                        try {
                            bufferGraphics.drawRegion(img, iconX, iconY, iconWidth,
                                    iconHeight, transform, tilePosX, tilePosY,
                                    Graphics.TOP | Graphics.LEFT);
                        } catch (Exception e) {
                            System.out.println("resId " + tile);
                            System.out.println(iconX + "   " + iconY);
                        }

                    }

                }
            }
        }
    }

    /**
     * Moves X first, then Y, splitting any move longer than one tile into whole-tile steps plus
     * the remainder, because updateView brings in at most one column or row per call. For example,
     * dx -37 with 16 px tiles becomes two moves of -16 and then -5.
     */
    public final void scroll(int dx, int dy) {
        int steps = 0;
        int iterations = 0;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        if (absDx != 0) {
            if (absDx <= tileSize) {
                this.moveBy(dx, 0);
            } else {
                iterations = absDx / tileSize;
                steps = absDx % tileSize;
                for (int i = 0; i < iterations; i++) {
                    this.moveBy(dx < 0 ? -tileSize : tileSize, 0);
                }
                this.moveBy(dx < 0 ? -steps : steps, 0);
            }
        }
        if (absDy != 0) {
            if (absDy <= tileSize) {
                this.moveBy(0, dy);
            } else {
                iterations = absDy / tileSize;
                steps = absDy % tileSize;
                for (int i = 0; i < iterations; i++) {
                    this.moveBy(0, dy < 0 ? -tileSize : tileSize);
                }
                this.moveBy(0, dy < 0 ? -steps : steps);
            }
        }
    }

    public void moveBy(int dx, int dy) {
        int targetX = posX + dx;
        int targetY = posY + dy;
        try {
            // A negative target is ignored rather than clamped; for example, posX 3 moved by -5
            // stays 3.
            if (targetX < 0 || targetY < 0) {
                return;
            }
            // A target past the limit snaps to it without redrawing the buffer.
            if (targetX > maxX) {
                posX = maxX;
                return;
            }
            if (targetY > maxY) {
                posY = maxY;
                return;
            }
            this.updateView(targetX, targetY);
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("x = " + targetX);
            System.out.println("mapLastx  = " + maxX);
            System.out.println("y = " + targetY);
            System.out.println("mapLasty  = " + maxY);
            System.out.println("carx = " + scrollX + " buffSize = " + bufferMargin);
            System.out.println("---------------");
        }
    }

    /**
     * Keeps the camera between scrollX and scrollX + bufferMargin (and likewise for Y) while the
     * map has columns or rows left. Each step is at most one tile, so at most one column and one
     * row are redrawn.
     */
    private void updateView(int targetX, int targetY) {
        int newCol;
        int newRow;
        this.posX = targetX;
        this.posY = targetY;
        // The column just past the buffer's right edge is drawn into the slot of the leftmost
        // column, which is about to leave. For example, with 16 px tiles, viewWidth 208 and
        // scrollX 0, posX 33 draws column 13 at buffer x 0, and scrollX becomes 16.
        if (targetX > scrollX + bufferMargin) {
            newCol = this.getLastCol();
            if (newCol < mapCols) {
                this.drawColumn(newCol, this.getTileRow(), this.rowsBeforeWrap(),
                        this.getOffsetX(), this.getOffsetY());
                this.scrollX += tileSize;
            }
        }
        // scrollX drops first so that the helpers below point at the column entering on the left.
        if (targetX < scrollX) {
            this.scrollX -= tileSize;
            this.drawColumn(this.getTileCol(), this.getTileRow(), this.rowsBeforeWrap(),
                    this.getOffsetX(), this.getOffsetY());
        }
        // Vertical counterpart of the steps above, redrawing a whole buffer row with drawRow.
        if (targetY > scrollY + bufferMargin) {
            newRow = this.getLastRow();
            if (newRow < mapRows) {
                this.drawRow(this.getTileCol(), newRow, this.colsBeforeWrap(),
                        this.getOffsetX(), this.getOffsetY());
                this.scrollY += tileSize;
            }
        }
        if (targetY < scrollY) {
            this.scrollY -= tileSize;
            this.drawRow(this.getTileCol(), this.getTileRow(), this.colsBeforeWrap(),
                    this.getOffsetX(), this.getOffsetY());
        }
    }

    /**
     * Draws tilesHigh map rows from tileRow into one buffer column at x offset. tileCount tiles
     * fit from yPosition to the buffer bottom; the rest wrap to the top. E.g. viewHeight 240, 16
     * px tiles, scrollY 48: 12 tiles from y 48, then 3 from y 0. Rows past the map are left
     * empty.
     */
    private void drawColumn(int column, int tileRow, int tileCount, int offset, int yPosition) {
        int planeIndex;
        int targetY;
        short[] iconData;
        short iconX;
        short iconY;
        short iconHeight;
        short iconWidth;
        byte transform;
        Image img;
        for (planeIndex = 0; planeIndex < tileCount; planeIndex++) {
            targetY = planeIndex * tileSize + yPosition;
            short tileId = tileRow + planeIndex < mapRows ? tiles[column][tileRow + planeIndex] : 0;
            if (tileId != 0) {
                iconData = tileSource.findFrameEntry(tileId);
                iconX = iconData[2];
                iconY = iconData[3];
                iconWidth = iconData[4];
                iconHeight = iconData[5];
                transform = DrawUtil.getTransform(iconData[6], iconData[7]);
                img = tileSource.getImage(iconData[1]);
                if (iconWidth == tileSize && iconHeight == tileSize) {
                    try {
                        bufferGraphics.drawRegion(img, iconX, iconY, iconWidth,
                                iconHeight, transform, offset, targetY,
                                Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        System.out.println("resId " + tileId);
                        System.out.println(iconX + "   " + iconY);
                    }

                }
            }
        }
        for (planeIndex = tileCount; planeIndex < tilesHigh; planeIndex++) {
            targetY = (planeIndex - tileCount) * tileSize;
            short tileId = tileRow + planeIndex < mapRows ? tiles[column][tileRow + planeIndex] : 0;
            if (tileId != 0) {
                iconData = tileSource.findFrameEntry(tileId);
                iconX = iconData[2];
                iconY = iconData[3];
                iconWidth = iconData[4];
                iconHeight = iconData[5];
                transform = DrawUtil.getTransform(iconData[6], iconData[7]);
                img = tileSource.getImage(iconData[1]);
                if (iconWidth == tileSize && iconHeight == tileSize) {
                    try {
                        bufferGraphics.drawRegion(img, iconX, iconY, iconWidth,
                                iconHeight, transform, offset, targetY,
                                Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        System.out.println("resId " + tileId);
                        System.out.println(iconX + "   " + iconY);
                    }

                }
            }
        }
    }

    /**
     * Row counterpart of drawColumn: draws tilesWide map columns, starting at column, into the
     * buffer row at y yPosition. The first tileCount tiles go from x offset to the right edge and
     * the rest wrap to x 0; columns past the map are skipped.
     */
    private void drawRow(int column, int tileRow, int tileCount, int offset, int yPosition) {
        int planeIndex;
        int targetX;
        short[] iconData;
        short iconX;
        short iconY;
        short iconHeight;
        short iconWidth;
        byte transform;
        Image img;
        for (planeIndex = 0; planeIndex < tileCount; planeIndex++) {
            targetX = planeIndex * tileSize + offset;
            short tileId = column + planeIndex < mapCols ? tiles[column + planeIndex][tileRow] : 0;
            if (tileId != 0) {
                iconData = tileSource.findFrameEntry(tileId);
                iconX = iconData[2];
                iconY = iconData[3];
                iconWidth = iconData[4];
                iconHeight = iconData[5];
                transform = DrawUtil.getTransform(iconData[6], iconData[7]);
                img = tileSource.getImage(iconData[1]);
                if (iconWidth == tileSize && iconHeight == tileSize) {
                    try {
                        bufferGraphics.drawRegion(img, iconX, iconY, iconWidth,
                                iconHeight, transform, targetX, yPosition,
                                Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        System.out.println("resId " + tileId);
                        System.out.println(iconX + "   " + iconY);
                    }

                }
            }
        }
        for (planeIndex = tileCount; planeIndex < tilesWide; planeIndex++) {
            targetX = (planeIndex - tileCount) * tileSize;
            short tileId = column + planeIndex < mapCols ? tiles[column + planeIndex][tileRow] : 0;
            if (tileId != 0) {
                iconData = tileSource.findFrameEntry(tileId);
                iconX = iconData[2];
                iconY = iconData[3];
                iconWidth = iconData[4];
                iconHeight = iconData[5];
                transform = DrawUtil.getTransform(iconData[6], iconData[7]);
                img = tileSource.getImage(iconData[1]);
                if (iconWidth == tileSize && iconHeight == tileSize) {
                    try {
                        bufferGraphics.drawRegion(img, iconX, iconY, iconWidth,
                                iconHeight, transform, targetX, yPosition,
                                Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                        System.out.println("resId " + tileId);
                        System.out.println(iconX + "   " + iconY);
                    }

                }
            }
        }
    }

    public void paint(Graphics g, int drawX, int drawY) {
        // Buffer x of the camera's left edge, by the column placement rule on scrollX. width1 is
        // the part from there to the buffer edge, and the pieces drawn at width1 and height1 come
        // from buffer 0, where the wrapped tiles sit.
        int offsetX = posX % viewWidth;
        int offsetY = posY % viewHeight;
        int width1 = viewWidth - offsetX;
        int height1 = viewHeight - offsetY;
        // For example, with viewWidth 208 and a 176 px screen, posX 0 gives width1 208, capped to
        // 176, and the right piece gets width -32 and is skipped. posX 33 gives a 175 px piece
        // plus 1 px from buffer x 0 drawn at drawX + 175.
        this.drawClipped(g, buffer, offsetX, offsetY, width1, height1, 0, drawX, drawY,
                0);
        this.drawClipped(g, buffer, 0, offsetY, screenWidth - width1, height1, 0,
                drawX + width1, drawY, 0);
        this.drawClipped(g, buffer, offsetX, 0, width1, screenHeight - height1, 0, drawX,
                drawY + height1, 0);
        this.drawClipped(g, buffer, 0, 0, screenWidth - width1, screenHeight - height1, 0,
                drawX + width1, drawY + height1, 0);
    }

    /**
     * Scrolls so the map point (x, y) is at the screen centre, as far as the map reaches; posX and
     * posY are then the camera.
     */
    public void scrollTo(int x, int y) {
        // For example, with a 176 px screen and maxX 464, x 50 gives 0 and x 600 gives 464.
        x = Math.max(0, Math.min(x - screenWidth / 2, maxX));
        y = Math.max(0, Math.min(y - screenHeight / 2, maxY));
        scroll(x - posX, y - posY);
    }

    /** The first obstacle the box overlaps, or null. */
    public HitBox findHit(HitBox box) {
        // Checks in array order and returns the first box DrawUtil.intersects reports; obstacles
        // must be assigned before the call.
        for (int i = 0; i < obstacles.length; i++) {
            HitBox o = obstacles[i];
            if (DrawUtil.intersects(box.x, box.y, box.width, box.height, o.x, o.y, o.width, o.height)) {
                return o;
            }
        }
        return null;
    }

    public HitBox[] getTriggers() {
        return triggers;
    }

    private void drawClipped(Graphics g, Image img, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        // A piece with no width or height means that side needs no wrap, so nothing is drawn.
        if (width <= 0 || height <= 0 || srcX < 0 || srcY < 0) {
            return;
        }

        // Never draw more than the screen size
        if (width > screenWidth) {
            width = screenWidth;
        }
        if (height > screenHeight) {
            height = screenHeight;
        }

        DrawUtil.drawRegion(g, img, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    private int getTileCol() {
        return scrollX / tileSize;
    }

    private int getTileRow() {
        return scrollY / tileSize;
    }

    private int getOffsetX() {
        return scrollX % viewWidth;
    }

    private int getOffsetY() {
        return scrollY % viewHeight;
    }

    /**
     * First map column not yet in the buffer, since viewWidth and scrollX are whole tiles.
     */
    private int getLastCol() {
        return (scrollX + viewWidth) / tileSize;
    }

    private int getLastRow() {
        return (scrollY + viewHeight) / tileSize;
    }

    private int rowsBeforeWrap() {
        return (viewHeight - scrollY % viewHeight) / tileSize;
    }

    /**
     * For example, viewWidth 208, scrollX 80 and 16 px tiles give 8 columns from x 80, leaving 5
     * to wrap to x 0.
     */
    private int colsBeforeWrap() {
        return (viewWidth - scrollX % viewWidth) / tileSize;
    }

    /**
     * After release, paint, setMap's drawing and any move that redraws can no longer run on this
     * object.
     */
    public void release() {
        buffer = null;
        bufferGraphics = null;
        tiles = null;
    }

}
