/*
 * Plays races from the menu as a player does: newGame picks item 0 and tutorial picks item 1, and
 * the helpers hold keys until the race's state field reaches a value. Races run on the short maps
 * that Phone writes to test-maps, or on fault-maps, whose first tutorial map and first level put
 * an upward slope after a checkpoint at column 2. A restart keeps the record store, so a saved
 * level carries into the next newGame.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Races started from the menu, as a player plays them, on the short maps that Phone writes. */
public class RaceTest
{
    private static Object newGame(Phone phone) throws Exception
    {
        phone.menu();
        phone.press(FIRE);
        return phone.screen("BikeCanvas");
    }

    private static Object tutorial(Phone phone) throws Exception
    {
        phone.menu();
        phone.press(DOWN, FIRE);
        return phone.screen("BikeCanvas");
    }

    /** Accelerates until the level is done. */
    private static void ride(Phone phone, Object race) throws Exception
    {
        // Holding UP from state 1, the played race, rides the short map through to state 4.
        await(race, "state", (byte) 1);
        phone.hold(UP);
        await(race, "state", (byte) 4);
        phone.release(UP);
    }

    /** Rides into the upward slope of the fault map until the bike falls, and waits for the restart. */
    private static void fault(Phone phone, final Object race) throws Exception
    {
        await(race, "state", (byte) 1);
        phone.hold(UP);
        // A fall shows as a non-zero crashTime on the rider; on the fault maps it comes from the
        // upward slope, whose message is checked afterwards.
        final Object rider = get(race, "rider");
        await("a fall", new Callable<Boolean>() {
            public Boolean call() throws Exception { return !get(rider, "crashTime").equals(0L); }
        });
        phone.release(UP);
        assertEquals("45\u00b0 Upward Slope", get(race, "message"));
    }

    /** Pages through the tutorial's text, which shows again after each restart. */
    private static void pages(Phone phone, final Object race) throws Exception
    {
        await("the text", new Callable<Boolean>() {
            public Boolean call() throws Exception { return get(race, "state").equals((byte) 8); }
        });
        // The page count differs per map, so SOFT2 is pressed until the state leaves 8; press
        // waits for the event thread, so each check sees the key's effect.
        while(get(race, "state").equals((byte) 8))
            phone.press(SOFT2);
    }

    @Test
    public void newGameStartsARaceOnTheSelectedLevelsMap() throws Exception
    {
        Object race = newGame(Phone.start());
        // On an empty store the game starts at level 4, which RulesTest maps to the first map of
        // map1.dat; in test-maps that map is 12 tiles wide.
        assertEquals((byte) 4, get(race, "level"));
        await(race, "state", (byte) 1);
        assertEquals(12, get(race, "mapWidth"));
    }

    @Test
    public void tutorialShowsItsPagesOnEachMapThenCompletesToTheMenu() throws Exception
    {
        Phone phone = Phone.start();
        Object race = tutorial(phone);
        String[][] texts = (String[][]) get(race, "tutorialTexts");
        // Tutorial maps 0 to 3 each show their pages first, with tutorialPage counting up from 0,
        // and SOFT2 after each of the first three completions moves on to the next map.
        for(int map = 0; map < 4; map++)
        {
            assertEquals((byte) map, get(race, "level"));
            await(race, "state", (byte) 8);
            for(int page = 0; page < texts[map].length; page++)
            {
                assertEquals((byte) 8, get(race, "state"));
                assertEquals((byte) page, get(race, "tutorialPage"));
                phone.press(SOFT2);
            }
            ride(phone, race);
            if(map < 3)
                phone.press(SOFT2);
        }
        // "TUTORIAL COMPLETE !"
        awaitText(30, 30, 146, 45);
        phone.press(SOFT2);
        phone.menu();
    }

    @Test
    public void acceleratingRidesRightAlongTheGroundAndBrakingStopsTheBike() throws Exception
    {
        Phone phone = Phone.start();
        Object race = newGame(phone);
        Object rider = get(race, "rider");
        await(race, "state", (byte) 1);
        Object y = get(race, "riderY");
        phone.hold(UP);
        awaitX(race, 60);
        phone.release(UP);
        assertEquals(y, get(race, "riderY"));

        long start = System.currentTimeMillis();
        // DOWN brakes the throttle to 0 within 3000 ms, and an unchanged riderX 300 ms after
        // release shows the bike has stopped.
        phone.hold(DOWN);
        await(rider, "throttle", 0);
        phone.release(DOWN);
        // coasting would take seconds to lose that speed
        assertTrue(System.currentTimeMillis() - start < 3000);
        Object x = get(race, "riderX");
        Thread.sleep(300);
        assertEquals(x, get(race, "riderX"));
    }

    @Test
    public void aWheelImageThatFailsToLoadLeavesTheRaceToBePlayed() throws Exception
    {
        // The wheel image is replaced by a non-image file, yet the race must still run to its end.
        broken("broken-wheel", "wheelb.png");
        Phone phone = Phone.start("broken-wheel");
        ride(phone, newGame(phone));
    }

    @Test
    public void faultsAreCountedAndTheFifthOnALevelLosesTheRace() throws Exception
    {
        Phone phone = Phone.start("fault-maps");
        Object race = newGame(phone);
        // Each of the first four faults raises retryCount by one and restarts at the checkpoint:
        // column 2 times 32 pixels plus 10 gives riderX 74. The fifth ends the race on the loss
        // screen, state 10.
        for(int faults = 1; faults <= 4; faults++)
        {
            fault(phone, race);
            await(race, "retryCount", (byte) faults);
            // back at the checkpoint passed, column 2
            assertEquals(74, pixels(race, "riderX"));
        }
        fault(phone, race);
        Object loss = phone.screen("GameCanvas");
        await(loss, "state", (byte) 10);
        awaitImage("loss.jpg");
    }

    @Test
    public void tutorialMapResetsTheFaultCountOnTheFifthFault() throws Exception
    {
        Phone phone = Phone.start("fault-maps");
        Object race = tutorial(phone);
        // In a tutorial the pages show again before each attempt, so they are paged through before
        // every fault.
        for(int faults = 1; faults <= 4; faults++)
        {
            pages(phone, race);
            fault(phone, race);
            await(race, "retryCount", (byte) faults);
        }
        pages(phone, race);
        fault(phone, race);
        // the count starts again, and the fifth fault counts as the first
        await(race, "retryCount", (byte) 1);
        assertEquals(race, phone.screen());
    }

    @Test
    public void levelCompleteLoadsTheNextMapAndTheLastOneShowsTheWinScreen() throws Exception
    {
        Phone phone = Phone.start();
        Object race = newGame(phone);
        // Finishing level 4 and pressing SOFT2 loads level 5, the second map of map1.dat, 8 tiles
        // wide. A save of 21 then starts at map5.dat's second and last map, whose completion shows
        // the win screen, state 9.
        ride(phone, race);
        // "LEVEL COMPLETE !"
        awaitText(30, 30, 146, 45);
        phone.press(SOFT2);
        await(race, "level", (byte) 5);
        await(race, "state", (byte) 1);
        assertEquals(8, get(race, "mapWidth"));

        Object saver = phone.type("unnamed.ProgressSaver").newInstance();
        call(saver, "saveProgress", (byte) 21);
        call(saver, "close");
        phone = Phone.restart();
        race = newGame(phone);
        assertEquals((byte) 21, get(race, "level"));
        ride(phone, race);
        phone.press(SOFT2);
        Object win = phone.screen("GameCanvas");
        await(win, "state", (byte) 9);
        awaitImage("win.jpg");
        phone.press(FIRE);
        phone.menu();
    }

    @Test
    public void leavingARaceStoresTheLevelThatTheMenuThenOffers() throws Exception
    {
        Phone phone = Phone.start();
        Object race = newGame(phone);
        // After completing level 4, SOFT1 on level 5 leaves to the loss screen and stores "2" in
        // records 2 and 3; the menu then offers 2 as both level and maxLevel.
        ride(phone, race);
        phone.press(SOFT2);
        await(race, "state", (byte) 1);
        phone.press(SOFT1);
        phone.screen("GameCanvas");
        assertEquals("2", phone.record(3));
        assertEquals("2", phone.record(2));
        phone.press(FIRE);
        Object menu = phone.menu();
        assertEquals((byte) 2, get(menu, "level"));
        assertEquals((byte) 2, get(menu, "maxLevel"));
    }

    @Test
    public void hidingTheRacePausesItAndAKeyResumes() throws Exception
    {
        Phone phone = Phone.start();
        Object race = newGame(phone);
        await(race, "state", (byte) 1);
        Display display = Display.getDisplay(phone.midlet);
        // Showing another screen pauses the race in state 5. The pause holds after the race
        // returns until a key, here FIRE, sets it back to 1.
        display.setCurrent(new Form("Call"));
        await(race, "state", (byte) 5);
        display.setCurrent((Displayable) race);
        // "Pause" and "Press a key"
        awaitText(50, 30, 126, 70);
        assertEquals((byte) 5, get(race, "state"));
        phone.press(FIRE);
        assertEquals((byte) 1, get(race, "state"));
    }

    @Test
    public void theLeftSoftKeyLeavesATutorialToTheMenuAndALevelToTheLossScreen() throws Exception
    {
        Phone phone = Phone.start();
        Object race = tutorial(phone);
        // SOFT1 during the tutorial text goes straight to the menu, while SOFT1 in a played level
        // goes to the loss screen first.
        await(race, "state", (byte) 8);
        phone.press(SOFT1);
        Object menu = phone.menu();
        assertNotEquals(race, menu);

        race = newGame(phone);
        await(race, "state", (byte) 1);
        phone.press(SOFT1);
        Object loss = phone.screen("GameCanvas");
        await(loss, "state", (byte) 10);
        phone.press(FIRE);
        phone.menu();
        awaitImage("menu.jpg");
    }
}
