import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: once a stage beyond the first is stored, START offers the level select. */
public class LevelSelectTest extends PhoneTest {
    @Test
    public void aStageReachedInOneRunIsOfferedAfterARestart() {
        phone.play();
        assertTrue(phone.holdUntil(Canvas.RIGHT, 10000, () -> phone.border() == 8));
        phone.nextScreen();
        // EXIT from the pause menu ends the run.
        phone.choose(Phone.SOFT_KEY);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertTrue(Phone.waitFor(3000, () -> !phone.running()));

        phone = new Phone();
        phone.startStage(1);
        assertEquals(16, phone.mapWidth());
    }
}
