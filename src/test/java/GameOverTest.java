import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: losing the last life shows the result and stores a better score. */
public class GameOverTest extends PhoneTest {
    /** Walks left into the pit three times, taking the lever (20) and one star (1). */
    void loseEveryLife() {
        phone.play();
        assertTrue(phone.holdUntil(Canvas.LEFT, 20000, () -> phone.get("gameCanvas.titleImage") != null));
    }

    @Test
    public void lastLifeLostShowsTheResultAndStoresTheScore() {
        loseEveryLife();
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 0));
        assertTrue(phone.screenIs(Phone.SHADE));
        assertEquals(21, Phone.stored("score"));
        // A new FIRE press leads back to the main menu, whose START plays again.
        phone.choose(Canvas.FIRE);
        phone.play();
        assertEquals(128, phone.mapWidth());
    }

    @Test
    public void aLowerScoreKeepsTheStoredHighScore() {
        // 266 is stored as the bytes 1 and 10, and must not read as 10.
        Phone.store("score", 266);
        phone = phone.restart();
        loseEveryLife();
        assertEquals(266, Phone.stored("score"));
    }
}
