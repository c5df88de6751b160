/*
 * Static helpers shared by the game: integer math, loading a UTF string table, drawing bitmap
 * text, drawing digits from a sprite sheet, loading images from packed resource files, and random
 * numbers. readStrings fills mStringArr, which the id-based drawString and getStringWidth then
 * index. loadIntArray has to run before loadImage, because it fills the offset/length tables that
 * loadImage reads. Text drawing goes through PointFont one glyph at a time, with a clip set for
 * each character; the variants that handle them treat '_' as a space and '^' as a line break. All
 * state is static and shared by every caller.
 */
package dalbelio.disciples;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PointFont;

public class Globals implements StringParamInterface, FontParam, GlobalConstants {
    /**
     * Strings loaded by readStrings, in file order; string ids used by drawString, getStringWidth
     * and StringProcessor are indexes into this table.
     */
    public static Vector mStringArr;
    public static Vector fontVect = new Vector();
    public static DataInputStream imagesDis;
    public static InputStream imagesIs;
    public static byte[] fontArr;
    /**
     * Set on the Graphics before each PointFont text draw; the glyphs themselves come from
     * PointFont.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Sheet of 10x10 pixel cells, eight per row, from which drawChar cuts single digits.
     */
    public static Image font1;
    /**
     * Pixel widths indexed by digit value in drawInteger and getIntegerStringWidth, which add 1
     * pixel of spacing after each digit.
     */
    public static final int[] mCharWidth =
    {
            6, 4, 6, 6, 6, 6, 6, 6, 6, 6,//0-9 digits
            2, 2, 2, 2, 5, 5, 5, 4, 3, 3,
            10, 5, 9, 4, 6, 7, 7, 7, 8, 7,
            8, 6, 8, 8, 7, 7, 9, 8, 6, 8,
            7, 6, 8, 6, 8, 7, 9, 7, 8, 10,
            9, 7, 10, 6, 10, 7, 6, 7, 6, 7,
            7, 7, 6, 8, 4, 7, 7, 7, 9, 8,
            6, 7, 7, 7, 6, 8, 8, 9, 10, 7,
            8, 8, 2, 2, 6, 2, 9, 3, 0, 0
    };
    /**
     * Offset/length pairs for bank 0 images, two ints per image, filled by loadIntArray;
     * imagesData1 holds the same for indexes from 1000 up.
     */
    public static int imagesData0[] = null;
    public static int imagesData1[] = null;
    /**
     * Created on the first call to rand and reused afterwards.
     */
    private static Random rnd;

    public static int abs(int k) {
        if (k >= 0) {
            return k;
        } else {
            return -k;
        }
    }

    /**
     * Clamps i into [i1, k], checking the upper bound first: 15, 0, 10 returns 10, and -3, 0, 10
     * returns 0.
     */
    public static int clip(int i, int i1, int k) {
        if (i > k) {
            i = k;
        } else if (i < i1) {
            i = i1;
        }
        return i;
    }

    /**
     * Divides by 10000 and rounds half up on the remainder: 25000 gives 3 and 24999 gives 2. The
     * cast keeps only the low 8 bits of the quotient.
     */
    public static byte round(int a) {
        if (a % 10000 < 5000) {
            return (byte) (a / 10000);
        } else {
            return (byte) (a / 10000 + 1);
        }
    }

    /**
     * Integer division rounded up for positive operands: 7 and 3 gives 2 with remainder 1, so 3,
     * while 6 and 3 gives 2. A b of 0 throws ArithmeticException.
     */
    public static int ceilDiv(int a, int b) {
        if (a % b == 0) {
            return a / b;
        } else {
            return a / b + 1;
        }
    }

    /**
     * Replaces mStringArr with every UTF string in the resource, reading until available() reports
     * nothing left. If reading fails after the new vector is created, the vector keeps the strings
     * read so far, and the throwable reaches the caller unchecked through rethrow.
     */
    public static void readStrings(String file) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            mStringArr = null;
            is = null;
            dis = null;
            is = file.getClass().getResourceAsStream(file);
            dis = new DataInputStream(is);
            String str = "";
            mStringArr = new Vector();
            while (dis.available() > 0) {
                str = dis.readUTF();
                mStringArr.addElement(str);
            }
            dis.close();
            is = null;
            dis = null;
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Draws like the id-based drawString, but also limits each glyph to the horizontal band
     * clipY..clipY + clipHeight, so lines scrolled partly above or below a viewport are cut at its
     * edges.
     */
    public static void drawClippedString(Graphics graphics, int x, int y, String text, int clipY, int clipHeight) {
        graphics.setFont(font);
        graphics.setColor(255);
        char ch ;
        int x1 = x;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == '_') {
                x += PointFont.charWidth(' ') + 1;
                continue;
            }
            if (ch == '^') {
                x = x1;
                y += PointFont.getHeight();
                continue;
            }

            // setClip replaces the clip and clipRect intersects with it, so this order keeps both
            // the glyph cell and the band; the reverse order would drop the band.
            graphics.setClip(x, y, PointFont.charWidth(ch) + 1, PointFont.getHeight());
            graphics.clipRect(x, clipY, PointFont.charWidth(ch) + 1, clipHeight);
            PointFont.drawChar(graphics, ch, x, y, Graphics.LEFT | Graphics.TOP);
            x += PointFont.charWidth(ch) + 1;
        }
    }

    /**
     * Turns every '_' into a space before drawing and does not handle '^', so a '^' goes to
     * PointFont like any other character instead of starting a new line.
     */
    public static void drawString(Graphics graphics, int x, int y, String text) {
        text = text.replace('_', ' ');
        graphics.setFont(font);
        graphics.setColor(255);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each glyph gets its own clip, one pixel wider than the glyph; on return the clip is
            // left at the last glyph's cell.
            graphics.setClip(x, y, PointFont.charWidth(ch) + 1, PointFont.getHeight());
            PointFont.drawChar(graphics, ch, x, y, Graphics.LEFT | Graphics.TOP);
            x += PointFont.charWidth(ch) + 1;
        }
    }

    /**
     * Resets the clip to the whole screen first, so a glyph clip left by an earlier call cannot
     * hide the text; '_' advances by a space width and '^' returns to the starting x one font
     * height lower.
     */
    public static void drawString(Graphics graphics, int x, int y, int idString) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        String str = (String) (mStringArr.elementAt(idString));
        graphics.setFont(font);
        graphics.setColor(255);

        int startX = x;

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '_') {
                x += PointFont.charWidth(' ') + 1;
                continue;
            }
            if (ch == '^') {
                x = startX;
                y += PointFont.getHeight();
                continue;
            }

            graphics.setClip(x, y, PointFont.charWidth(ch) + 1, PointFont.getHeight());
            PointFont.drawChar(graphics, ch, x, y, Graphics.LEFT | Graphics.TOP);
            x += PointFont.charWidth(ch) + 1;
        }
    }

    /**
     * Draws n in decimal, most significant digit first, from the font1 sheet and returns the width
     * drawn; negative values are drawn as 0. For 305 there are three digits and kr starts at 100,
     * which yields the digits 3, 0 and 5, each followed by 1 pixel.
     */
    public static int drawInteger(Graphics g, int x, int y, int n) {
        int stringWidth = 0;

        int kr = 1;
        int nr = 1;

        if (n < 0)
            n = 0;

        int copyN = n;
        int count = String.valueOf(n).length();

        for (int i = 0; i < count - 1; i++)
            kr *= 10;
        for (int i = 0; i < count; i++) {
            nr = 0 + copyN / kr;
            copyN %= kr;
            kr /= 10;
            drawChar(g, x + stringWidth, y, nr);
            stringWidth += (mCharWidth[nr] + 1);
        }
        return stringWidth;
    }

    /**
     * Uses the same digit walk as drawInteger without drawing, so the two must change together for
     * the width to match what is drawn.
     */
    public static int getIntegerStringWidth(int n) {
        int stringWidth = 0;
        int kr = 1;
        int nr = 1;
        if (n < 0)
            n = 0;
        int n2 = n;
        int count = String.valueOf(n).length();
        for (int i = 0; i < count - 1; i++) {
            kr *= 10;
        }
        for (int i = 0; i < count; i++) {
            nr = 0 + n2 / kr;
            n2 %= kr;
            kr /= 10;
            stringWidth += (mCharWidth[nr] + 1);
        }
        return stringWidth;
    }


    /**
     * Finds a value's cell in font1: the low three bits give the column and the next five bits the
     * row, each 10 pixels. The value 5 gives column 5, row 0, so the sheet is drawn at x - 50 and
     * the 10x10 clip shows only that cell.
     */
    private static void drawChar(Graphics g, int x, int y, int character) {
        int dX = character & 0x07;
        int dY = (character & 0xf8) >> 3;
        g.setClip(x, y, 10, 10);
        g.drawImage(font1, x - dX * 10, y - dY * 10, 0);
    }

    /**
     * Adds charWidth + 1 for every character except '^', so multi-line text measures as all its
     * lines laid end to end; '_' is measured as '_' itself.
     */
    public static int getStringWidth(int idString) {
        int width = 0;
        String str = (String) (mStringArr.elementAt(idString));

        for (int i = 0; i < str.length(); i++) {

            char ch = str.charAt(i);
            if (ch == '^') {
                continue;
            }
            width += (PointFont.charWidth(ch) + 1);
        }
        return width;
    }

    /**
     * Measures a given string the same way as the id-based version; "ab^c" returns the widths of
     * a, b and c plus 3.
     */
    public static int getStringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '^') {
                continue;
            }
            width += (PointFont.charWidth(ch) + 1);
        }
        return width;
    }

    /**
     * For banks 0 and 1, reads the resource "/imagesData" + bank: one byte giving the int count,
     * then that many ints into imagesData0 or imagesData1. Any exception is swallowed, leaving the
     * later table null or only partly filled.
     */
    public static void loadIntArray() {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            for (int i = 0; i < 2; i++) {
                is = DisCanvas.instance.getClass().getResourceAsStream("/imagesData" + i);
                dis = new DataInputStream(is);
                // read() returns a single unsigned byte, so a table holds at most 255 ints.
                int res = dis.read();
                if (i == 0) {
                    imagesData0 = new int[res];
                    int j = 0;
                    while (j < res) {
                        imagesData0[j] = dis.readInt();
                        j++;
                    }
                } else {
                    imagesData1 = new int[res];
                    int j = 0;
                    while (j < res) {
                        imagesData1[j] = dis.readInt();
                        j++;
                    }
                }
                dis.close();
                dis = null;
                is = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads an image from its pack. Indexes below 1000 use bank 0; from 1000 up they use bank 1 at
     * index - 1000; -1 means no image. Entry 2i is the byte offset in "/images.pak" + bank and
     * entry 2i + 1 is the byte length, so index 1003 reads imagesData1[6] and [7]. Any exception,
     * including tables not yet loaded, returns null.
     */
    public static Image loadImage(int index) {
        if (index == -1) {
            return null;
        }
        try {
            int startIndex = 0;
            int endIndex = 0;
            int bank = 0;
            if (index >= 1000) bank = 1;

            if (bank == 0) {
                startIndex = imagesData0[index * 2 + 0];
                endIndex = imagesData0[index * 2 + 1];
            } else {
                startIndex = imagesData1[(index - 1000) * 2 + 0];
                endIndex = imagesData1[(index - 1000) * 2 + 1];
            }

            byte tmpArray[] = new byte[endIndex];
            // A new stream is opened on every call, so skipBytes always counts from the start of
            // the pack.
            imagesIs = DisCanvas.instance.getClass().getResourceAsStream("/images.pak" + bank);
            imagesDis = new DataInputStream(imagesIs);
            imagesDis.skipBytes(startIndex);
            imagesDis.readFully(tmpArray);
            // endIndex serves here as a length, not as an end offset.
            final Image image = Image.createImage(tmpArray, 0, endIndex);
            tmpArray = null;
            imagesDis.close();
            imagesDis = null;
            imagesIs = null;
            return image;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * For positive i, returns a value in 0..i-1: the remainder of nextInt() lies in -(i-1)..i-1
     * and abs folds it, so -17 with i = 5 gives -2 and then 2. An i of 0 throws
     * ArithmeticException.
     */
    public static int rand(int i) {
        if (rnd == null) {
            rnd = new Random();
        }
        return Math.abs(rnd.nextInt() % i);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
