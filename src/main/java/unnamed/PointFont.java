package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font: the device's small system font, the one Globals
 * sets on the Graphics before each call.
 */
public class PointFont {

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int charWidth(char ch) {
        return FONT.charWidth(ch);
    }

    public static int getHeight() {
        return FONT.getHeight();
    }

    public static void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        g.drawChar(ch, x, y, anchor);
    }
}
