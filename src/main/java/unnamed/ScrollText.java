/*
 * Wraps a string into lines that fit a rectangle and draws them with a MIDP Graphics. Short text
 * is centred vertically; taller text shows only a window of lines, with arrow markers. setText
 * wraps with the current font and, when the text overflows, resets the window [firstLine,
 * lastLine). scrollUp and scrollDown shift that window by one line. paint copies the line list
 * under the object's lock, so a concurrent synchronized setText cannot change it mid-copy. Call
 * setFont before setText, because lines are measured once, at wrap time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText
{
    private int x;
    private int y;
    private int width;
    private int height;
    private Vector lines;
    private int textColor;
    private Font font;
    /**
     * Visible window of the line list: firstLine is inclusive and lastLine exclusive. wrapText
     * sets it only when the text overflows the height, and the scroll methods keep its size fixed.
     */
    private int firstLine;
    private int lastLine;

    /**
     * Per the MIDP constants, the default font is system face, plain style, small size, and the
     * text colour is white. lines starts empty, so paint before setText draws nothing.
     */
    public ScrollText(final int x, final int y, final int w, final int h) {
        this.lines = new Vector();
        this.textColor = 16777215;
        this.font = Font.getFont(0, 0, 8);
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.setFont(this.font);
    }

    /**
     * Only stores the font; lines already wrapped keep their old breaks until setText runs again.
     */
    public void setFont(final Font f) {
        this.font = f;
    }

    public synchronized void setText(final String str) {
        if (this.lines != null) {
            this.lines.removeAllElements();
        }
        this.lines = null;
        // Wraps to width - x pixels: for example, x 10 and width 160 give 150-pixel lines.
        this.lines = this.wrapText(str, this.width - this.x, this.font);
    }

    public void paint(final Graphics graphics) {
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        String[] array;
        synchronized (this) {
            array = new String[this.lines.size()];
            for (int i = 0; i < this.lines.size(); ++i) {
                array[i] = (String)this.lines.elementAt(i);
            }
        }
        // Overflow test. With font height 12 and height 60, five lines give 60 >= 60, so scrolling
        // is used and wrapText set lastLine = 60 / 12 = 5.
        if (array.length * this.font.getHeight() >= this.height) {
            for (int j = this.firstLine; j < this.lastLine; ++j) {
                // The + binds before >>, so the x position is (x + width) / 2. Anchor 17 is
                // HCENTER|TOP, and each row's y counts from firstLine.
                graphics.drawString(array[j], this.x + this.width >> 1, this.y + (j - this.firstLine) * this.font.getHeight(), 17);
            }
            final int n = this.width >> 1;
            graphics.setColor(16777215);
            // The up arrow (y 1 to 7) shows only when lines are hidden above, and the down arrow
            // just below height only when lines remain below.
            if (this.firstLine > 0) {
                graphics.fillTriangle(n, 1, n - 6, 7, n + 6, 7);
            }
            if (this.lastLine != array.length) {
                graphics.fillTriangle(n - 6, this.height + 1, n + 6, this.height + 1, n, this.height + 7);
            }
        }
        else {
            for (int k = 0; k < array.length; ++k) {
                // Vertical centring: with height 60, font height 12 and three lines, the block
                // starts (60 - 36) / 2 = 12 pixels below y.
                graphics.drawString(array[k], this.x + this.width >> 1, this.y + (this.height - array.length * this.font.getHeight()) / 2 + this.font.getHeight() * k, 17);
            }
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public void scrollUp() {
        if (this.firstLine > 0) {
            --this.firstLine;
            --this.lastLine;
        }
    }

    public void scrollDown() {
        if (this.lastLine < this.lines.size()) {
            ++this.firstLine;
            ++this.lastLine;
        }
    }

    // Splits the text into lines no wider than maxLineWidth; '\n' and '\r' end a line.
    private Vector wrapText(final String str, final int maxLineWidth, final Font textFont) {
        final Vector result = new Vector();
        final char[] chars = str.toCharArray();
        StringBuffer buffer = new StringBuffer(10);
        boolean lineBreak = false;
        final int length = chars.length;
        // When appending a char reaches maxLineWidth, it is removed and i is stepped back, so the
        // same char starts the next line. A finished line is therefore always narrower than the
        // limit.
        for (int i = 0; i < length; i = i + 1) {
            final char c = chars[i];
            if (c != '\n' && c != '\r') {
                buffer.append(c);
                if (textFont.stringWidth(buffer.toString()) >= maxLineWidth) {
                    lineBreak = true;
                    buffer.deleteCharAt(buffer.length() - 1);
                    --i;
                }
                // Flushes the text left after the last char; the text may not end in a newline.
                if (i == length - 1) {
                    lineBreak = true;
                }
            }
            else {
                // Each '\n' or '\r' ends a line on its own, so "a\r\nb" gives "a", "" and "b".
                lineBreak = true;
            }
            if (lineBreak) {
                result.addElement(buffer.toString());
                buffer = null;
                buffer = new StringBuffer(10);
                lineBreak = false;
            }
        }
        // Uses this.font rather than textFont for the row height; the two are the same because
        // setText passes this.font.
        if (result.size() * this.font.getHeight() >= this.height) {
            this.firstLine = 0;
            this.lastLine = this.height / this.font.getHeight();
        }
        return result;
    }
}
