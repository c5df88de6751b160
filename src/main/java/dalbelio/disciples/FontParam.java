/*
 * Shared constants for bitmap text: glyph codes for newline, page end, space and digit zero,
 * 16-pixel cell and line sizes, spacing choices, help page line count, and marker characters in
 * source strings.
 */
package dalbelio.disciples;

public interface FontParam {

    public final static int CHAR_CODE_NEWLINE = 88;
    public final static int CHAR_CODE_END_PAGE = 89;
    public final static int CHAR_CODE_SPACE = 87;
    public final static int CHAR_CODE_NUM0 = 0;
    public final static int CHAR_WIDTH = 16;
    public final static int CHAR_HEIGHT = 16;
    public final static int LINE_INTERVAL = 16;
    public final static int VISIBLE_LINE_IN_HELP = 5;
    public final static int CHAR_SPACE_NORMAL = 1;
    public final static int CHAR_SPACE_NO = 0;
    public final static char charCodeSpace = '_';
    public final static char charCodeDash = '-';
    public final static char charCodeNewLine = '^';

}
