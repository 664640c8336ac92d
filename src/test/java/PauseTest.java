/*
 * Opens the pause menu of a running stage in two ways: by the soft key, where FIRE must resume the
 * same game at the same scroll position and DOWN then FIRE must stop the game thread; and by the
 * host's pauseApp, where the menu must open, and a later startApp must not undo the FIRE that
 * resumes play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Job 10: the pause menu, opened by a soft key or by the host. */
public class PauseTest extends PhoneTest {
    @Before
    public void play() {
        phone.play();
    }

    @Test
    public void softKeyPausesResumeGoesOnAndExitEnds() {
        phone.holdUntil(Canvas.RIGHT, 2000, () -> phone.scrollX() >= 780);
        Phone.sleep(300);
        int x = phone.scrollX();
        phone.choose(Phone.SOFT_KEY);
        assertTrue(phone.screenIs(Phone.SHADE));
        phone.choose(Canvas.FIRE);
        // The same game, redrawn where it was.
        assertEquals(x, phone.scrollX());
        assertEquals(Phone.SKY, phone.screen()[96 * 30 + 30]);
        phone.choose(Phone.SOFT_KEY);
        // DOWN moves from RESUME, the first item, to EXIT.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertTrue(Phone.waitFor(3000, () -> !phone.running()));
    }

    @Test
    public void hostPauseOpensTheMenuAndItsStartAppLetsResumeStay() throws Exception {
        phone.host().pauseApp();
        phone.nextScreen();
        assertNotNull(phone.get("gameCanvas.titleImage"));
        // startApp comes while the menu is still open, before FIRE resumes.
        phone.host().startApp();
        phone.choose(Canvas.FIRE);
        Phone.sleep(500);
        assertEquals(0, phone.border());
        assertNull(phone.get("gameCanvas.titleImage"));
    }
}
