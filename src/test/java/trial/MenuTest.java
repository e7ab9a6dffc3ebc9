/*
 * Drives the game headless through Phone as a player does, pressing keys and then waiting on
 * screen pixels or on game fields read by reflection. Each test starts on an empty record store,
 * and Phone.restart reuses that store, so saved progress and settings can be checked on the next
 * start.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static trial.Phone.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menu and its items, as a player uses them. */
public class MenuTest
{
    /** Waits until the MIDlet has quit and the emulator has moved on from it. */
    private static void awaitQuit(final Phone phone) throws Exception
    {
        // Polls until the emulator's current MIDlet differs from the one this Phone started, so a
        // null MIDlet also counts as quit.
        await("quit", new Callable<Boolean>() {
            public Boolean call() { return MIDletBridge.getCurrentMIDlet() != phone.midlet; }
        });
    }

    @Test
    public void startShowsLogoTitleWithLoadingThenSlidesInTheMenu() throws Exception
    {
        Phone phone = Phone.start();
        awaitImage("logo.png");
        awaitImage("intro.jpg");
        // "Loading..." at the bottom right of the title
        awaitText(100, 180, 171, 203);
        Object menu = phone.screen("GameCanvas");
        // The canvas passes state 3 before reaching 5, where Phone.menu takes it as ready for
        // keys; by then the resources report loaded.
        await(menu, "state", (byte) 3);
        await(menu, "state", (byte) 5);
        assertEquals(true, get(phone.resources(), "loaded"));
        awaitImage("menu.jpg");
    }

    @Test
    public void menuSelectionMovesAndWrapsAtBothEnds() throws Exception
    {
        Phone phone = Phone.start();
        Object menu = phone.menu();
        // Selection starts at 0, and DOWN and KEY_NUM8 each step down one, to 2; UP, KEY_NUM2, UP
        // then go 2, 1, 0 and wrap to 5, so six items wrap at both ends.
        phone.press(DOWN, Canvas.KEY_NUM8);
        assertEquals((byte) 2, get(menu, "menuIndex"));
        phone.press(UP, Canvas.KEY_NUM2, UP);
        assertEquals((byte) 5, get(menu, "menuIndex"));
        phone.press(DOWN);
        assertEquals((byte) 0, get(menu, "menuIndex"));
        phone.press(Canvas.KEY_NUM2);
        assertEquals((byte) 5, get(menu, "menuIndex"));
        phone.press(Canvas.KEY_NUM8);
        assertEquals((byte) 0, get(menu, "menuIndex"));
    }

    @Test
    public void levelItemStepsBetweenOneAndTheHighestLevelReached() throws Exception
    {
        Phone phone = Phone.start();
        phone.menu();
        // The game's own ProgressSaver writes progress before a restart on the same store; a save
        // of 6 shows in the menu as level 3.
        Object saver = phone.type("unnamed.ProgressSaver").newInstance();
        call(saver, "saveProgress", (byte) 6);
        call(saver, "close");
        phone = Phone.restart();
        Object menu = phone.menu();
        assertEquals((byte) 3, get(menu, "level"));
        // Index 2 is the level item: RIGHT at the highest level reached keeps 3, LEFT and KEY_NUM4
        // step down to 1 and stop there, and KEY_NUM6 steps up.
        phone.press(DOWN, DOWN, RIGHT);
        assertEquals((byte) 3, get(menu, "level"));
        phone.press(LEFT, Canvas.KEY_NUM4, LEFT);
        assertEquals((byte) 1, get(menu, "level"));
        phone.press(Canvas.KEY_NUM6);
        assertEquals((byte) 2, get(menu, "level"));
    }

    @Test
    public void soundItemTogglesAndTheNextStartReadsItBack() throws Exception
    {
        Phone phone = Phone.start();
        phone.menu();
        assertEquals(true, get(phone.resources(), "soundOn"));
        // Index 3 is the sound item; RIGHT turns sound off and stores "0" in record 1, which FIRE
        // and KEY_NUM4 then leave as it is.
        phone.press(DOWN, DOWN, DOWN, RIGHT);
        assertEquals(false, get(phone.resources(), "soundOn"));
        assertEquals("0", phone.record(1));
        phone.press(FIRE, Canvas.KEY_NUM4);
        assertEquals("0", phone.record(1));

        phone = Phone.restart();
        phone.menu();
        assertEquals(false, get(phone.resources(), "soundOn"));
    }

    @Test
    public void aboutShowsTheCreditsAndTheRightSoftKeyGoesBack() throws Exception
    {
        Phone phone = Phone.start();
        Object menu = phone.menu();
        // UP, UP wraps from 0 to 5 and then to 4, the About item; there SOFT1 and FIRE keep state
        // 6, and only SOFT2 returns to 5.
        phone.press(UP, UP, FIRE);
        await(menu, "state", (byte) 6);
        phone.press(SOFT1, FIRE);
        assertEquals((byte) 6, get(menu, "state"));
        phone.press(SOFT2);
        await(menu, "state", (byte) 5);
    }

    @Test
    public void exitReleasesEverythingAndQuits() throws Exception
    {
        Phone phone = Phone.start();
        phone.menu();
        // Taken before the exit, so the checks read the resources object the running game used; UP
        // then wraps to index 5, the exit item.
        Object resources = phone.resources();
        phone.press(UP, FIRE);
        awaitQuit(phone);
        assertNull(get(phone.midlet, "raceScreen"));
        assertNull(get(resources, "bike"));
        assertNull(get(resources, "tileImages"));
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void assetsThatFailToLoadShowNotEnoughMemory() throws Exception
    {
        // A non-image hands.png put ahead of target/classes makes loading fail, so the canvas ends
        // in state 11 on a black screen, and FIRE quits.
        broken("broken-art", "hands.png");
        Phone phone = Phone.start("broken-art");
        Object menu = phone.screen("GameCanvas");
        await(menu, "state", (byte) 11);
        assertFalse((Boolean) get(phone.resources(), "loaded"));
        // the message, in white on black
        awaitText(5, 5, 100, 20);
        assertEquals(0, pixel(150, 150));
        phone.press(FIRE);
        awaitQuit(phone);
    }
}
