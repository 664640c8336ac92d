import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Job 4: playing stage 0, and the collision rules it rests on. */
public class PlayTest extends PhoneTest {
    @Before
    public void play() {
        phone.play();
    }

    int lowestScrollY(long ms) {
        int lowest = phone.scrollY();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Phone.sleep(10))
            lowest = Math.min(lowest, phone.scrollY());
        return lowest;
    }

    @Test
    public void walkingAndJumpingMoveTheCameraAndTheHudIsDrawn() {
        int[] screen = phone.screen();
        // The lives digit at x 17 and the score's last digit at x 68, black with blank art.
        assertEquals(0xff000000, screen[96 * 6 + 20]);
        assertEquals(0xff000000, screen[96 * 6 + 70]);
        assertEquals(Phone.SKY, screen[96 * 6 + 30]);
        int start = phone.scrollX();
        assertTrue(phone.holdUntil(Canvas.RIGHT, 2000, () -> phone.scrollX() >= start + 40));
        assertEquals(52, phone.scrollY());
        phone.press(Canvas.UP);
        int top = lowestScrollY(1500);
        // A jump rises about 33 px, and the camera follows it back down.
        assertTrue("top " + top, top > 12 && top < 26);
        assertEquals(52, phone.scrollY());
    }

    @Test
    public void walkingLeftClimbsTheHillAndThePitCostsALife() {
        phone.hold(Canvas.LEFT);
        int lowest = 52;
        while (phone.border() < 8 && phone.scrollX() > 500) {
            lowest = Math.min(lowest, phone.scrollY());
            Phone.sleep(10);
        }
        // The hill's top is one tile above the floor.
        assertEquals(44, lowest);
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 8));
        phone.release(Canvas.LEFT);
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 0));
        assertEquals(752, phone.scrollX());
        assertEquals(52, phone.scrollY());
    }

    @Test
    public void aFallOntoHazardTilesKillsOnceAndTheLifeComesBack() {
        // Hazard tiles at the pit's bottom: the player lands on them below the line where a fall
        // kills, and they must not hurt the dead player into a life below 0.
        short[] map = (short[]) phone.get("renderer.tileMap");
        int row15 = 15 * phone.mapWidth();
        map[78 + row15] = map[79 + row15] = 101;
        // Past the start's blinking.
        Phone.sleep(3000);
        assertTrue(phone.holdUntil(Canvas.LEFT, 8000, () -> phone.border() == 8));
        assertTrue(Phone.waitFor(3000, () -> phone.border() == 0));
        assertEquals(752, phone.scrollX());
    }

    int slopeAt(int x, int y) {
        return (Integer) phone.call("slopeAt", x, y);
    }

    @Test
    public void slopeAtReadsTheCollisionTable() {
        // Flat floor, its top at y 96.
        assertEquals(0, slopeAt(800, 96));
        assertEquals(6, slopeAt(800, 90));
        assertEquals(-3, slopeAt(800, 99));
        assertEquals(-11, slopeAt(800, 107));
        // The hill: a slope rising to the right at column 83, a block at 84, row 11.
        assertEquals(7, slopeAt(83 * 8, 88));
        assertEquals(0, slopeAt(83 * 8 + 7, 88));
        assertEquals(0, slopeAt(84 * 8 + 3, 88));
        assertEquals(-1, slopeAt(85 * 8 + 1, 90));
        // A half-height hazard at column 32, and the pit at 78.
        assertEquals(4, slopeAt(32 * 8, 96));
        assertEquals(8, slopeAt(78 * 8, 96));
        // Beyond the map's edge is solid.
        assertEquals(-8, slopeAt(-1, 96));
    }
}
