import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 1 to 3: the main menu, help and exit. */
public class MenuTest extends PhoneTest {
    @Test
    public void menuShowsAndRightPicksStart() {
        assertTrue("the menu fills the view with the clear shade", phone.screenIs(Phone.SHADE));
        // UP at the top stays on START.
        phone.press(Canvas.UP);
        phone.choose(Canvas.RIGHT);
        assertEquals(128, phone.mapWidth());
        assertEquals(Phone.SKY, phone.screen()[96 * 20 + 40]);
    }

    @Test
    public void helpStaysUntilANewFirePress() {
        phone.press(Canvas.DOWN);
        // The press that picks HELP is still held when the help screen starts, and does not close it.
        phone.hold(Canvas.FIRE);
        phone.nextScreen();
        Phone.sleep(300);
        assertEquals(0, phone.border());
        phone.release(Canvas.FIRE);
        Phone.sleep(100);
        assertTrue(phone.screenIs(Phone.SHADE));
        phone.choose(Canvas.FIRE);
        // Back in the menu, with the cursor on START again.
        phone.play();
        assertEquals(128, phone.mapWidth());
    }

    @Test
    public void exitEndsTheMidlet() {
        // DOWN past the last item stays on EXIT.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertTrue(Phone.waitFor(3000, () -> !phone.running()));
        assertNotSame(phone.app, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
