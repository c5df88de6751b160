/*
 * Wraps a string, given directly or by id from Globals.mStringArr, into lines that fit a pixel
 * width, then paints them left, center or right aligned, either whole or through a scrolling
 * window. init picks the width and calls initContent, which runs split and records textLines,
 * contentHeight and contentWidth; every line is 10 pixels high. scrollDown and scrollUp move
 * currentLine and the sub-line offsetY, which paintContentScroll and the clipped paintContent use
 * to draw the visible lines and a scroll bar. drawCentered and dontDrawScrollBar each apply to one
 * paint and are then cleared.
 */
package dalbelio.disciples;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class StringProcessor implements FontParam, ScrollBarParam {


    protected String text;
    /**
     * The wrapped lines that every paintContent variant draws.
     */
    protected String textLines[];
    protected int stringId;
    /**
     * Index of the first fully scrolled-in line; the scroll methods keep it between 0 and
     * textLines.length - linesCount.
     */
    public int currentLine = 0;
    /**
     * Pixel shift added to each line's y while scrolling; it changes in steps of add and wraps by
     * 10 as currentLine changes.
     */
    private byte offsetY = 0;
    /**
     * Number of whole 10-pixel lines that fit in height.
     */
    public int linesCount = 0;
    private int layout;

    /**
     * One-shot flag: the next paint centers the content vertically in height and then clears it.
     */
    public boolean drawCentered = false;
    public int width = 0;
    public int height = 0;

    /**
     * Added to width for LAYOUT_LEFT; initContent subtracts it again before splitting.
     */
    public static final byte EXTRA_WIDTH = 4;

    public static final byte LAYOUT_TOP = 0;
    public static final byte LAYOUT_MIDDLE = 1;
    public static final byte LAYOUT_LEFT = 2;
    public static final byte LAYOUT_CENTER = 3;
    public static final byte LAYOUT_RIGHT = 4;

    public static final int SPLIT_OFFSET = 4;

    /**
     * One-shot flag: the next drawScrollBar call skips drawing and clears it.
     */
    public boolean dontDrawScrollBar = false;

    private static final int paddingVertical = 0;
    /**
     * Equals textLines.length * 10; compared with height to decide whether scrolling and a scroll
     * bar apply.
     */
    public int contentHeight;
    public int contentWidth;

    public StringProcessor(int stringID, int width, int height, byte layout) {
        init(stringID, width, height, layout);
    }

    public void init(int stringID, int width, int height, byte layout) {
        // When DisCanvas._a1() is true, no field is set and textLines keeps its previous value.
        if (DisCanvas._a1()) {
            return;
        }
        this.width = width;
        // Left text therefore wraps at the given width, while other layouts wrap 4 pixels
        // narrower: a width of 100 wraps at 100 for left and at 96 for center.
        if (layout == LAYOUT_LEFT) {
            this.width += EXTRA_WIDTH;
        }
        this.height = height;
        this.layout = layout;
        setText(stringID, this.width);
        // leave room for the scroll bar
        if (this.height < contentHeight) {
            // The second pass only narrows the wrap; this.width keeps its value for alignment and
            // for placing the scroll bar.
            setText(stringID, this.width - 2 - 2);
        }
        // A height of 45 gives 4 lines, and the 5-pixel remainder goes unused.
        linesCount = this.height / 10;
    }

    public StringProcessor(String text, int width, int height, byte layout) {
        init(text, width, height, layout);
    }


    /**
     * Sizes the text like the id form, but skips the DisCanvas._a1() check and does not set
     * stringId.
     */
    public void init(String text, int width, int height, byte layout) {
        this.width = width;
        if (layout == LAYOUT_LEFT) {
            this.width += EXTRA_WIDTH;
        }
        this.height = height;
        this.layout = layout;
        this.text = text;
        initContent(this.width);

        // leave room for the scroll bar
        if (this.height < contentHeight) {
            initContent(this.width - 2 - 2);
        }
        linesCount = this.height / 10;

    }

    /**
     * Needs Globals.readStrings to have run first; the width passed here is the value before
     * EXTRA_WIDTH is removed.
     */
    public void setText(int stringID, int width) {
        stringId = stringID;
        text = (String) Globals.mStringArr.elementAt(stringId);
        initContent(width);
    }

    public void paintContent(Graphics g, int x, int y) {
        String str;
        if (drawCentered) {
            y += (height - contentHeight) / 2;
        }
        drawCentered = false;

        for (int i = 0; i < textLines.length; i++) {
            str = textLines[i];
            int w = Globals.getStringWidth(str);
            int x_ = x;
            if (layout == LAYOUT_RIGHT) {
                x_ = width - w;
            } else if (layout == LAYOUT_CENTER) {
                x_ = x + (width - w) / 2;
            }
            Globals.drawString(g, x_, y, str);
            y += 10;
        }
    }


    public void scrollDown(int add) {
        if (contentHeight <= height) {
            return; //nothing to scroll
        }
        offsetY -= add;
        if (offsetY <= 0) {
            offsetY += 10;
            currentLine++;
            // On the last page currentLine cannot pass textLines.length - linesCount, and offsetY
            // is zeroed there so the final line sits on the bottom row.
            if (textLines.length - linesCount < currentLine) {
                currentLine = textLines.length - linesCount;
                offsetY = 0;
            }
        }
    }


    public void scrollUp(int add) {
        if (contentHeight <= height) {
            return; //nothing to scroll
        }
        if (currentLine == 0) {
            offsetY = 0;
        } else {
            offsetY += add;

            if (offsetY >= 10) {
                offsetY -= 10;
                currentLine--;
                if (currentLine < 0) {
                    currentLine = 0;
                    offsetY = 0;
                }
            }
        }
    }


    /**
     * Draws a track SLIDER_W wide, 2 pixels to the right of the text width, with a 10-pixel slider
     * placed in proportion to currentLine over the scrollable lines.
     */
    public void drawScrollBar(Graphics g, int x, int y, int width, int height) {
        if (dontDrawScrollBar) {
            dontDrawScrollBar = false;
            return;
        }
        // Also keeps the divisor below from being zero; paintContentScroll calls this only when
        // contentHeight > height, which means textLines.length is greater than linesCount.
        if (textLines.length == linesCount) {
            return;
        }
        int h = 10;

        // A height of 45 rounds to 40. With 8 lines and linesCount 4, currentLine 2 puts the
        // slider at y + 30 * 2 / 4 = y + 15, and currentLine 4 puts it at y + 30, with its bottom
        // at y + 40.
        int roundHeight = (height / 10) * 10;

        int startY = y + (roundHeight - h) * currentLine / (textLines.length - linesCount);

        int startX = x + width + 2;

        g.setClip(startX, y, SLIDER_W, height);

        g.setColor(SCROLLBAR_COLOR);
        g.fillRect(startX, y, SLIDER_W, height);

        g.setColor(SLIDER_COLOR);
        g.fillRect(startX, startY, SLIDER_W, h);
    }

    /**
     * Draws the scroll bar when the content overflows, otherwise applies the one-shot centering,
     * then draws linesCount lines from currentLine using offsetY.
     */
    public void paintContentScroll(Graphics g, int x, int y) {
        if (contentHeight > height) {
            drawScrollBar(g, x, y, width, height);
        } else {
            if (drawCentered) {
                y += (height - contentHeight) / 2;
            }
            drawCentered = false;
        }

        paintContent(g, x, y, width, height, currentLine, linesCount);
    }

    /**
     * Draws lines startLine - 1 up to startLine + lines - 1, shifted by offsetY and each clipped
     * to the band y..y + h, so the line above currentLine shows partly while scrolling. Returns
     * the index one past the last line drawn.
     */
    public int paintContent(Graphics g, int x, int y, int w, int h, int startLine, int lines) {
        int endLine = Math.min(textLines.length, startLine + lines);
        String str;
        str = "";
        int y_ = y - 10;
        for (int i = startLine - 1; i < endLine; i++) {
            if (i == -1) {
                y_ += 10;
            } else {
                str = textLines[i];
                int pw = Globals.getStringWidth(str);
                int x_ = x;
                if (layout == LAYOUT_RIGHT) {
                    x_ = w - pw;
                } else {
                    if (layout == LAYOUT_CENTER) {
                        x_ = x + (w - pw) / 2;
                    }
                }
                Globals.drawClippedString(g, x_, y_ + offsetY, str, y, h);
                y_ += 10;
            }

        }
        return endLine;
    }


    /**
     * Draws lines startLine..startLine + lines - 1 with no offset and no band clipping, and
     * returns the index after the last one. Center alignment here treats w as a right-edge
     * coordinate and centers between x and w. When DisCanvas._a1() is true, returns 0 without
     * drawing.
     */
    public int paintContent(Graphics g, int x, int y, int w, int startLine, int lines) {
        if (DisCanvas._a1()) {
            return 0;
        }
        int endLine = Math.min(textLines.length, startLine + lines);
        String str = "";
        for (int i = startLine; i < endLine; i++) {
            str = textLines[i];
            int pw = Globals.getStringWidth(str);
            int x_ = x;
            if (layout == LAYOUT_RIGHT) {
                x_ = w - pw;
            } else {
                if (layout == LAYOUT_CENTER) {
                    x_ = x + (w - x - pw) / 2;
                }
            }
            Globals.drawString(g, x_, y, str);
            y += 10;
        }
        return endLine;
    }

    /**
     * Wraps text at width - EXTRA_WIDTH, then records the lines, their total height and the widest
     * line as measured by Globals.getStringWidth.
     */
    protected void initContent(int width) {
        String lines[] = split(text, width - EXTRA_WIDTH);
        contentHeight = lines.length * 10 - paddingVertical;
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            width = Globals.getStringWidth(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        contentWidth = maxWidth;
        textLines = lines;
    }

    /**
     * Splits str into lines about width pixels wide, with '^' forcing a break. The whole string is
     * measured first, '^' excluded, and an empty string yields one empty line.
     */
    private String[] split(String str, int width) {
        boolean hasLineBreaks = str.indexOf('^') != -1;

        int w = Globals.getStringWidth(str);
        char[] text = str.toCharArray();

        String lines[];

        if (w > width) {
            Vector result = new Vector();
            if (!hasLineBreaks) {
                // Average character width in hundredths of a pixel, used to estimate how many
                // characters fit: a w of 200 over 40 characters gives 500, and a width of 96 then
                // gives m = 19 characters per line.
                int k = w * 100 / text.length;
                int curr = 0;


                do {
                    int m = width * 100 / k;
                    int pos = m + curr;
                    if (pos >= text.length) {
                        result.addElement(new String(text, curr, text.length - curr));
                        break;
                    }

                    // Backs up from the estimate to the nearest '_' or '-'; if none is found
                    // between curr and the estimate, the line is cut at the estimated length.
                    while (!(text[pos] == '_' || text[pos] == '-')) {
                        pos--;
                        if (pos < curr) {
                            pos = m + curr;
                            break;
                        }
                    }

                    // A hyphen stays at the end of the line it breaks; an '_' at the break is
                    // dropped and the next line starts after it.
                    if (text[pos] == '-')
                        pos++;

                    result.addElement(new String(text, curr, pos - curr));

                    if (pos < text.length && text[pos] == '_')
                        curr = pos + 1;
                    else
                        curr = pos;
                }
                while (true);
            } else {
                int from = 0;
                for (int i = 0; i < text.length; i++) {
                    char ch = text[i];
                    // Each segment ends at a '^' or at the last character, which is kept. Segments
                    // wider than width are wrapped with the same estimate, using that segment's
                    // own average width.
                    if (ch == '^' || i == text.length - 1) {
                        String line = null;
                        if (i == text.length - 1)
                            line = new String(text, from, 1 + i - from);
                        else
                            line = new String(text, from, i - from);
                        w = Globals.getStringWidth(line);
                        if (w > width) {
                            char[] lineChars = line.toCharArray();
                            int k = w * 100 / lineChars.length;
                            int curr = 0;
                            do {
                                int m = width * 100 / k;
                                int pos = m + curr;
                                if (pos >= lineChars.length) {
                                    result.addElement(new String(lineChars, curr, lineChars.length - curr));
                                    break;
                                }

                                while (!(lineChars[pos] == '_' || lineChars[pos] == '-')) {
                                    pos--;
                                    if (pos < curr) {
                                        pos = m + curr;
                                        break;
                                    }
                                }

                                if (lineChars[pos] == '-')
                                    pos++;

                                result.addElement(new String(lineChars, curr, pos - curr));

                                if (pos < lineChars.length && lineChars[pos] == '_')
                                    curr = pos + 1;
                                else
                                    curr = pos;
                            }
                            while (true);
                        } else {
                            result.addElement(line);
                        }
                        from = i + 1;
                    }
                }
            }
            lines = new String[result.size()];
            result.copyInto(lines);
        } else if (hasLineBreaks) {
            // fits in width, only split at the explicit line breaks
            Vector result = null;
            int from = 0;
            for (int i = 0; i < text.length; i++) {
                if (text[i] == '^') {
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(new String(text, from, i - from));
                    from = i + 1;
                }
            }
            if (result == null) {
                lines = new String[1];
                lines[0] = str;
            } else {
                // The text after the last '^' becomes the final line, which is empty when the
                // string ends with '^'.
                result.addElement(new String(text, from, text.length - from));
                lines = new String[result.size()];
                result.copyInto(lines);
            }
        } else {
            lines = new String[1];
            lines[0] = str;
        }
        return lines;
    }
}
