/*
 * Opens the exit confirmation from the main menu twice: SOFT2 cancels back to the menu, and FIRE
 * confirms, after which the test waits until Midlet.instance is cleared.
 */
package dalbelio.disciples;

import static dalbelio.disciples.Play.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class ExitTest implements GlobalConstants {

    @Test
    public void exitConfirmedEndsTheMidlet() {
        waitState(GS_MAIN_MENU);
        press(UP);
        press(FIRE);
        waitState(GS_CONFIRM_EXIT);
        press(SOFT2);
        waitState(GS_MAIN_MENU);
        press(UP);
        press(FIRE);
        waitState(GS_CONFIRM_EXIT);
        game().keyPressed(FIRE);
        waitUntil("the MIDlet ends", new Condition() {
            public boolean holds() {
                return Midlet.instance == null;
            }
        });
    }
}
