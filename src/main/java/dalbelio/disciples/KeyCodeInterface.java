/*
 * Key constants for the game. The PM_ values number keys from 0 to 19, and PM_BACK, PM_MENU,
 * PM_CLEAR and PM_NEXTTURN reuse the soft-key values 5 and 6, so code cannot tell them apart by
 * value. L_SOFTKEY and R_SOFTKEY hold raw device key codes.
 */
package dalbelio.disciples;

public interface KeyCodeInterface {

    int PM_NONE = 0,
            PM_UP = 1,
            PM_RIGHT = 2,
            PM_DOWN = 3,
            PM_LEFT = 4,
            PM_SOFT1 = 5,
            PM_SOFT2 = 6,
            PM_POUND = 7,
            PM_STAR = 8,
            PM_FIRE = 9,
            PM_NUM0 = 10,
            PM_NUM1 = 11,
            PM_NUM2 = 12,
            PM_NUM3 = 13,
            PM_NUM4 = 14,
            PM_NUM5 = 15,
            PM_NUM6 = 16,
            PM_NUM7 = 17,
            PM_NUM8 = 18,
            PM_NUM9 = 19,
            PM_BACK = 6,
            PM_MENU = 5,
            PM_CLEAR = 5,
            PM_NEXTTURN = 5,
            KEY_PRESS_DELAY = 12,
            SCROLL_KEY_SKIP = 0,
            ABOUT_SKIP = 5,
            ERROR_KEY_CODE = 99999,
            L_SOFTKEY = -6,
            R_SOFTKEY = -7;

}
