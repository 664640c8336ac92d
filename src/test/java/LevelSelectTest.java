import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: once a stage beyond the first is stored, START offers the level select. */
public class LevelSelectTest extends PhoneTest {
    @Test
    public void aStageReachedInOneRunIsOfferedAfterARestart() {
        phone.play();
        phone.walkRightToTheExit();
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
