import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 10: the pause menu, opened by a soft key or by the host. */
public class PauseTest {
    Phone phone = Phone.fresh();

    @Before
    public void start() {
        phone.press(Canvas.FIRE);
        phone.nextScreen();
    }

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void softKeyPausesResumeGoesOnAndExitEnds() {
        phone.holdUntil(Canvas.RIGHT, 2000, () -> phone.scrollX() >= 780);
        Phone.sleep(300);
        int x = phone.scrollX();
        phone.press(Phone.SOFT_KEY);
        phone.nextScreen();
        assertTrue(phone.screenIs(Phone.SHADE));
        phone.press(Canvas.FIRE);
        phone.nextScreen();
        // The same game, redrawn where it was.
        assertEquals(x, phone.scrollX());
        assertEquals(Phone.SKY, phone.screen()[96 * 30 + 30]);
        phone.press(Phone.SOFT_KEY);
        phone.nextScreen();
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertTrue(Phone.waitFor(3000, () -> !phone.running()));
    }

    @Test
    public void hostPauseOpensTheMenuAndItsStartAppLetsResumeStay() throws Exception {
        phone.host().pauseApp();
        phone.nextScreen();
        assertNotNull(phone.get("gameCanvas.titleImage"));
        phone.host().startApp();
        phone.press(Canvas.FIRE);
        phone.nextScreen();
        Phone.sleep(500);
        assertEquals(0, phone.border());
        assertNull(phone.get("gameCanvas.titleImage"));
    }
}
