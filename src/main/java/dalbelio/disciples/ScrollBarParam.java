/*
 * Colors and slider width used by StringProcessor.drawScrollBar.
 */
package dalbelio.disciples;

public interface ScrollBarParam {
    public static int SCROLLBAR_COLOR    = 0x000000,
                      SLIDER_W          = 2,
                      SLIDER_COLOR      = 0xbd7c5f;
}
