import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 6: the exit leads to the next stage, or to the stage's bonus level once every star is taken.
 * Regular levels of stages 1..7 are 16 tiles wide, bonus levels 32 and stage 0 128.
 */
public class ProgressTest extends PhoneTest {
    @Before
    public void play() {
        phone.play();
    }

    @Test
    public void leavingAStarLeadsToTheNextStageAndStoresIt() {
        phone.walkRightToTheExit();
        assertEquals(16, phone.mapWidth());
        assertEquals(1, Phone.stored("level"));
    }

    @Test
    public void everyStarLeadsToTheBonusLevelAndThenTheNextStage() {
        // The third star lies left of the start, past the lever.
        phone.holdUntil(Canvas.LEFT, 3000, () -> phone.scrollX() <= 680);
        phone.walkRightToTheExit();
        assertEquals(32, phone.mapWidth());
        // Only stages are stored, and the bonus level belongs to stage 0.
        assertEquals(-1, Phone.stored("level"));
        phone.walkRightToTheExit();
        assertEquals(16, phone.mapWidth());
        assertEquals(1, Phone.stored("level"));
    }
}
