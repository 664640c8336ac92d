import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Job 5: the objects of stage 0, and the scores they give. */
public class ObjectsTest extends PhoneTest {
    @Before
    public void play() {
        phone.play();
    }

    @Test
    public void leverOpensTheDoorAndTheTrapOpensUnderThePlayer() {
        phone.press(Canvas.LEFT);
        Phone.sleep(200);
        for (int y = 6; y < 12; y++) {
            assertEquals(4, phone.tile(94, y));
            assertEquals(4, phone.tile(95, y));
        }
        assertEquals(7, phone.tile(94, 5));
        // The opened door is drawn as sky at once.
        assertEquals(Phone.SKY, phone.screen()[96 * 30 + 756 - phone.scrollX()]);
        // Walking over the trap sets it off; it opens behind the player and closes again.
        phone.hold(Canvas.LEFT);
        assertTrue(Phone.waitFor(3000, () -> phone.tile(90, 12) == 372));
        assertEquals(373, phone.tile(91, 12));
        phone.release(Canvas.LEFT);
        assertTrue(Phone.waitFor(3000, () -> phone.tile(90, 12) == 366));
        assertEquals(0, phone.border());
    }

    @Test
    public void springLaunchesAJumpThatLandsOnIt() {
        phone.holdUntil(Canvas.LEFT, 3000, () -> phone.scrollX() <= 618);
        Phone.sleep(300);
        phone.press(Canvas.UP);
        boolean launched = Phone.waitFor(2000, () -> phone.scrollY() == 0);
        assertTrue("a plain jump keeps the camera below " + phone.scrollY(), launched);
    }

    /** Walks left from the start and jumps the pit, landing short of the walker. */
    void jumpThePit() {
        phone.holdUntil(Canvas.LEFT, 5000, () -> phone.scrollX() <= 590);
        phone.hold(Canvas.LEFT);
        phone.press(Canvas.UP);
    }

    @Test
    public void theWalkerAndTheHazardTilesHurtUntilThePlayerDies() {
        jumpThePit();
        assertTrue(Phone.waitFor(3000, () -> phone.scrollX() <= 450));
        // Knocked back to the right by the walker while LEFT is still held.
        assertTrue(Phone.waitFor(1000, () -> phone.scrollX() >= 460));
        // Past it and the heart, the hazard tiles, which the player sinks into, hurt and knock back.
        assertTrue(Phone.waitFor(8000, () -> phone.scrollX() <= 192));
        assertTrue(Phone.waitFor(1000, () -> phone.scrollX() >= 240));
        // Back in them while still blinking, the player is spared and stays sunk.
        assertTrue(Phone.waitFor(3000, () -> phone.scrollY() == 56));
        Phone.sleep(150);
        assertEquals(56, phone.scrollY());
        // Once the blinking ends they hurt again, and the third hurt there kills.
        assertTrue(Phone.waitFor(15000, () -> phone.border() == 8));
        assertTrue(phone.scrollX() < 200);
        phone.release(Canvas.LEFT);
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 0));
        assertEquals(752, phone.scrollX());
    }

    @Test
    public void starsLeverAndShotWalkerScore() {
        // The shot, fired to the right from the start, takes the two stars there: 2.
        phone.press(Canvas.DOWN);
        Phone.sleep(800);
        // Walking left pulls the lever and takes the third star: 20 + 1.
        // Jump the pit, stop, and shoot the walker beyond it: 5.
        jumpThePit();
        Phone.waitFor(3000, () -> phone.scrollX() <= 500);
        phone.release(Canvas.LEFT);
        Phone.sleep(500);
        phone.press(Canvas.DOWN);
        Phone.sleep(1500);
        // Back into the pit, then twice more from the start: game over stores the score.
        phone.holdUntil(Canvas.RIGHT, 5000, () -> phone.border() == 8);
        assertTrue(phone.holdUntil(Canvas.LEFT, 20000, () -> phone.get("gameCanvas.titleImage") != null));
        assertEquals(28, Phone.stored("score"));
    }
}
