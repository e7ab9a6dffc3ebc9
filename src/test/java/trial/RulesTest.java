/*
 * Checks game rules by calling the game's classes directly through one Phone that the whole class
 * shares, started once and left at the menu. Tests either build a BikeCanvas without showing it,
 * to call its terrain and restart methods, or show one through Phone.race and hold keys until a
 * message appears. Races on maps 10 to 16 use the terrain that Phone writes into test-maps.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: saved progress, map files, the bike and the race's terrain. */
public class RulesTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start();
        phone.menu();
    }

    /** Hides the race of the last test, which pauses it, so that it leaves the shared bike alone. */
    @Before
    public void hideTheLastRace() throws Exception
    {
        // Showing a form pauses the last race; press with no keys only waits for the event thread,
        // so the pause is handled before the test goes on.
        Display.getDisplay(phone.midlet).setCurrent(new Form("Rules"));
        phone.press();
    }

    private static Object race(int map) throws Exception
    {
        // Built but not shown, for direct calls to its methods; Phone.race instead shows one and
        // waits for it to be played.
        return phone.type("unnamed.BikeCanvas").getConstructor(byte.class).newInstance((byte) map);
    }

    /**
     * Waits for a fault's message and for the fall that the game sets after it, so that the fall
     * of this race cannot land on the shared bike once the next race has begun.
     */
    private static void awaitMessage(final Object race, final String message) throws Exception
    {
        final Object rider = get(race, "rider");
        await(message, new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                return message.equals(get(race, "message")) && !get(rider, "crashTime").equals(0L);
            }
        });
    }

    @Test
    public void progressKeepsLevelsOfMapsAndOnlyRaisesTheMaximum() throws Exception
    {
        Object saver = phone.type("unnamed.ProgressSaver").newInstance();
        // After saves of 3, 9 and 5, record 3 reads "1", "6" and "2", so it follows each save,
        // while the maximum stays 6 after the lower save. A save of 30 gives 18 for both.
        call(saver, "saveProgress", (byte) 3);
        assertEquals("1", call(saver, "readRecord", 3));
        call(saver, "saveProgress", (byte) 9);
        assertEquals("6", call(saver, "readRecord", 3));
        call(saver, "saveProgress", (byte) 5);
        assertEquals("2", call(saver, "readRecord", 3));
        assertEquals((byte) 6, call(saver, "getMaxLevel"));
        call(saver, "saveProgress", (byte) 30);
        assertEquals((byte) 18, call(saver, "getCurrentLevel"));
        assertEquals((byte) 18, call(saver, "getMaxLevel"));

        // Writing "2" to record 1 reads back as sound off, and setSoundEnabled(true) turns it back
        // on.
        call(saver, "writeRecord", 1, "2");
        assertEquals(false, call(saver, "isSoundEnabled"));
        call(saver, "setSoundEnabled", true);
        assertEquals(true, call(saver, "isSoundEnabled"));
        call(saver, "close");
    }

    @Test
    public void mapPathsAndOffsetsFollowTheMapsInEachFile() throws Exception
    {
        Object resources = phone.resources();
        // map index, file, index in the file
        int[][] maps = {{0, 0, 0}, {3, 0, 3}, {4, 1, 0}, {9, 1, 5}, {10, 2, 0}, {14, 3, 0}, {17, 4, 0}, {21, 5, 1}};
        for(int[] map : maps)
        {
            assertEquals("/trial/res/map" + map[1] + ".dat", call(resources, "getMapPath", (byte) map[0]));
            assertEquals((byte) map[2], call(resources, "getMapOffset", (byte) map[0]));
        }
        assertNull(call(resources, "getMapPath", (byte) 22));
        assertEquals((byte) 0, call(resources, "getMapOffset", (byte) 22));
    }

    @Test
    public void throttleStopsAtItsMaximumAndTheHeldBrakeAtZero() throws Exception
    {
        Object bike = get(phone.resources(), "bike");
        call(bike, "reset");
        // accelerate(true) stops the throttle at 126 however often it is called, and one
        // accelerate(false) then gives 127; brake(true) stops at 0, and brake(false) then gives
        // -1.
        for(int i = 0; i < 30; i++)
            call(bike, "accelerate", true);
        assertEquals(126, get(bike, "throttle"));
        call(bike, "accelerate", false);
        assertEquals(127, get(bike, "throttle"));
        for(int i = 0; i < 30; i++)
            call(bike, "brake", true);
        assertEquals(0, get(bike, "throttle"));
        call(bike, "brake", false);
        assertEquals(-1, get(bike, "throttle"));
    }

    @Test
    public void leanLevelAndPosePickTheFrameAndWheelPlaces() throws Exception
    {
        Object bike = get(phone.resources(), "bike");
        // lean level, pose: frame, rear wheel x and y, front wheel x and y
        int[][] layouts = {{5, 0, 0, 1, 50, 43, 50}, {0, 0, 27, 21, 50, 51, 22}, {4, 1, 4, 2, 50, 44, 44},
            {10, 2, 32, -8, 20, 21, 50}, {7, 1, 13, 4, 37, 45, 51}};
        for(int[] l : layouts)
        {
            call(bike, "setPose", (byte) l[0], (byte) l[1]);
            assertEquals(l[2], get(bike, "bikeFrame"));
            assertEquals(l[3], get(bike, "rearWheelX"));
            assertEquals(l[4], get(bike, "rearWheelY"));
            assertEquals(l[5], get(bike, "frontWheelX"));
            assertEquals(l[6], get(bike, "frontWheelY"));
        }
        // The last pose set frame 13, so this shows that reset brings the frame back to 0.
        call(bike, "reset");
        assertEquals(0, get(bike, "bikeFrame"));
    }

    @Test
    public void groundHeightAndSlopeClassFollowTheTileShapes() throws Exception
    {
        // map 16, row 3: flat, 45 degree up, 45 degree down, the two ramp halves, a half-tile
        // descent, an empty column and flat again
        Object race = race(16);
        // x, ground y, slope class
        int[][] samples = {{5, 96, 0}, {40, 120, -3}, {72, 104, 3}, {106, 123, -2}, {138, 107, -2},
            {164, 116, 3}, {180, 128, 0}, {197, 864, 0}, {227, 96, 0}, {300, 96, 0}};
        for(int[] s : samples)
        {
            assertEquals("ground at " + s[0], s[1], call(race, "getGroundY", s[0]));
            assertEquals("slope at " + s[0], s[2], call(race, "getSurfaceSlope", s[0]));
        }
    }

    @Test
    public void anAttemptRestartsAtTheLastCheckpointAtOrBeforeTheSafePlace() throws Exception
    {
        // map 16 has checkpoints at columns 2 and 5
        Object race = race(16);
        // A restart goes 10 pixels past the last checkpoint at or before lastSafeX: 64 is column
        // 2, giving 74, and 160 is column 5, giving 170. A lastSafeX of 40 lies before both and
        // gives 10.
        int[][] restarts = {{40, 10}, {64, 74}, {150, 74}, {160, 170}, {250, 170}};
        for(int[] r : restarts)
        {
            set(race, "lastSafeX", (long) r[0] << 16);
            call(race, "resetLevel");
            assertEquals("restart from " + r[0], r[1], pixels(race, "riderX"));
        }
    }

    @Test
    public void anUpwardSlopeFaultsUnlessTheRiderLeansForward() throws Exception
    {
        // Holding UP alone on map 10 faults on the slope. In a second race, riding to x 50 and
        // then holding RIGHT reaches riderY 24 or less with no message.
        Object race = phone.race(10);
        phone.hold(UP);
        awaitMessage(race, "45\u00b0 Upward Slope");
        phone.release(UP);

        final Object climb = phone.race(10);
        phone.hold(UP);
        awaitX(climb, 50);
        phone.release(UP);
        phone.hold(RIGHT);
        await("the top of the slope", new Callable<Boolean>() {
            public Boolean call() throws Exception { return pixels(climb, "riderY") <= 24; }
        });
        phone.release(RIGHT);
        assertNull(get(climb, "message"));
    }

    @Test
    public void aDownwardSlopeFaultsUnlessTheRiderLeansBack() throws Exception
    {
        // map 11 starts the bike on a downward slope
        Object race = phone.race(11);
        // With no key held the bike faults on the downward slope, and holding LEFT the whole way
        // faults for leaning back too far.
        awaitMessage(race, "45\u00b0 Downward Slope");

        race = phone.race(11);
        phone.hold(LEFT);
        awaitMessage(race, "Leaned back too far");
        phone.release(LEFT);
    }

    @Test
    public void droppingOffALedgeSlowlyLandsOnTheFrontWheel() throws Exception
    {
        Object race = phone.race(15);
        phone.hold(UP);
        // Releasing UP at x 40 lets the bike roll slowly off the ledge, and state 3 carries the
        // landing message.
        awaitX(race, 40);
        phone.release(UP);
        await(race, "state", (byte) 3);
        assertEquals("Landed on front wheel", get(race, "message"));
    }

    @Test
    public void aRampLipLaunchesTheBike() throws Exception
    {
        final Object race = phone.race(12);
        phone.hold(UP);
        await("a jump", new Callable<Boolean>() {
            // A negative jumpVelocity after riding onto map 12's ramp halves counts as the launch.
            public Boolean call() throws Exception { return (Long) get(race, "jumpVelocity") < 0; }
        });
        phone.release(UP);
    }

    @Test
    public void aWallStopsTheBike() throws Exception
    {
        final Object race = phone.race(13);
        phone.hold(UP);
        await("the wall", new Callable<Boolean>() {
            // The bike counts as stopped once it is past x 64 with speedX 0; its rear wheel's
            // right edge must then be short of x 192.
            public Boolean call() throws Exception { return pixels(race, "riderX") > 64 && get(race, "speedX").equals(0L); }
        });
        phone.release(UP);
        // the wall is at column 6
        assertTrue(pixels(race, "riderX") + (Integer) call(get(race, "rider"), "getRearWheelRightX") < 6 * 32);
    }

    @Test
    public void fallingBelowTheMapRestartsTheAttemptWithoutAFault() throws Exception
    {
        final Object race = phone.race(14);
        phone.hold(UP);
        await("the fall", new Callable<Boolean>() {
            // Map 14 has seven 32-pixel rows, so a riderY past 256 is below it. The attempt then
            // restarts in state 6 at riderX 10, with retryCount still 0.
            public Boolean call() throws Exception { return pixels(race, "riderY") > 8 * 32; }
        });
        await(race, "state", (byte) 6);
        phone.release(UP);
        assertEquals(10, pixels(race, "riderX"));
        assertEquals((byte) 0, get(race, "retryCount"));
    }
}
