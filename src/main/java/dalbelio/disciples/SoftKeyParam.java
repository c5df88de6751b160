/*
 * Soft-key bar color and dimensions, plus the SK_ values 60 to 65, with SK_NONE set to -1.
 */
package dalbelio.disciples;

public interface SoftKeyParam {
    public static int SOFTKEY_BAR_COLOR     = 0x000000,
                      SOFTKEY_HEIGHT       = 12,
                      SOFTKEY_OFFSET       = 2,
                      SOFTKEY_WIDTH        = 42,
                      SK_NONE               = -1,
                      SK_MENU               = 60,
                      SK_NO                 = 61,
                      SK_YES                = 62,
                      SK_BACK               = 63,
                      SK_EXIT               = 64,
                      SK_OK                 = 65;
}
