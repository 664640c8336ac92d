import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the exit of the last stage finishes the game. */
public class FinishTest extends PhoneTest {
    @Test
    public void lastStageExitShowsTheResultAndStoresTheScore() {
        Phone.store("level", 7);
        phone = phone.restart();
        phone.startStage(7);
        assertEquals(16, phone.mapWidth());
        // Its star leads to the bonus level, whose exit ends the game.
        phone.walkRightToTheExit();
        assertEquals(32, phone.mapWidth());
        assertTrue(phone.holdUntil(Canvas.RIGHT, 10000, () -> phone.get("gameCanvas.titleImage") != null));
        assertEquals(4, Phone.stored("score"));
        assertEquals(7, Phone.stored("level"));
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 0));
        phone.choose(Canvas.FIRE);
        // The main menu again: START now opens the level select.
        phone.startStage(0);
        assertEquals(128, phone.mapWidth());
    }
}
