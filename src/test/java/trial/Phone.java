package trial;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet headless in MicroEmulator, in this JVM, as the phone runs it. The game's
 * classes live in the emulator's MIDlet class loader, so they are reached by reflection.
 * Test maps are written to folders under target/, ahead of target/classes on the MIDlet's class
 * path.
 */
class Phone
{
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * This store is kept across restarts. start() clears it so that the new emulator's store is
     * taken, and restart() hands it to the new emulator so saved records carry over.
     */
    private static RecordStoreManager store;

    // tile ids: flat ground (a checkpoint in row 0), 45 degree up and down slopes, ramp halves
    // and a half-tile descent
    private static final int[] TILES = {0, 1, 19, 24, 13, 14, 60};

    static
    {
        // short flat maps for the races of the tests, terrain that the shipped maps lack in maps 10
        // to 15 and a sample of tiles in map 16; and in fault-maps, a checkpoint at column 2 and
        // a 45 degree upward slope after it, for the first tutorial map and the first level
        String e = "................", e8 = e.substring(8), e12 = e.substring(4);
        // e8 and e12 are 8 and 12 empty tiles. A flat map is 8 columns with ground in row 5.
        String[] flat = {e8, e8, e8, e8, e8, "########", e8};
        String[] slope = {"..#.........", e12, e12, "......./####", "....../.....", "######......", e12};
        try
        {
            maps("fault-maps", "map0.dat", slope, flat, flat, flat);
            maps("fault-maps", "map1.dat", slope, flat, flat, flat, flat, flat);
            maps("test-maps", "map0.dat", flat, flat, flat, flat);
            maps("test-maps", "map1.dat", new String[] {e12, e12, e12, e12, e12, "############", e12},
                flat, flat, flat, flat, flat);
            maps("test-maps", "map5.dat", flat, flat);
            maps("test-maps", "map2.dat",
                new String[] {e, e, e, "...../##########", "..../...........", "####............", e},
                new String[] {e, e, e, e, e, "\\.-#############", e},
                new String[] {e, e, e, e, "......()........", "######..########", e},
                new String[] {e, e, "......##########", e, e, "######..........", e});
            maps("test-maps", "map3.dat",
                new String[] {e + e8, e + e8, e + e8, e + e8, e + e8, "#####" + e.substring(5) + e8, e + e8},
                new String[] {e, e, "#####...........", e, e, ".....###########", e},
                new String[] {"..#..#..", e8, e8, "#/\\()-.#", e8, e8, e8});
        }
        catch(Exception x)
        {
            // A static initializer cannot throw checked exceptions. A failed write fails the
            // loading of Phone and so every test that uses it.
            throw new RuntimeException(x);
        }
    }

    final MIDlet midlet;

    /** Starts the game on a new, empty record store, with folders of target/ ahead of its files. */
    static Phone start(String... ahead) throws Exception
    {
        store = null;
        return restart(ahead);
    }

    /** Starts the game again on the record store of the last start. */
    static Phone restart(String... ahead) throws Exception
    {
        // Folders come first, so their files shadow those of test-maps and classes. For example,
        // start("broken-art") gives target/broken-art, target/test-maps and target/classes, joined
        // by the path separator.
        String path = "";
        for(String folder : ahead)
            path += "target/" + folder + File.pathSeparator;
        return new Phone(path + "target/test-maps" + File.pathSeparator + "target/classes");
    }

    private Phone(String path) throws Exception
    {
        // Set before the first AWT use, which reads it only once.
        System.setProperty("java.awt.headless", "true");
        Common emulator = (Common) get(new Headless(), "emulator");
        // "--rms memory" keeps records in memory, so they live only as long as the kept store.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", path, "trial.Trial")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        // Set before initMIDlet so that the started game sees the kept records.
        if(store == null)
            store = emulator.getRecordStoreManager();
        else
            emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    Displayable screen()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The current screen once it is of the given class (GameCanvas or BikeCanvas). */
    Object screen(final String name) throws Exception
    {
        await(name, new Callable<Boolean>() {
            // Compared by simple name, since the screen's class comes from the MIDlet's class
            // loader.
            public Boolean call() { return screen() != null && screen().getClass().getSimpleName().equals(name); }
        });
        return screen();
    }

    /** A record of the game's record store, read through its ProgressSaver. */
    String record(int id) throws Exception
    {
        Object saver = type("unnamed.ProgressSaver").newInstance();
        String value = (String) call(saver, "readRecord", id);
        call(saver, "close");
        return value;
    }

    /** The colour on the phone's screen at x, y. */
    static int pixel(int x, int y)
    {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // The mask drops alpha, so results compare with plain RGB such as 0xffffff or 0.
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** Waits until the screen's centre shows the colour of that image's centre. */
    static void awaitImage(String image) throws Exception
    {
        // The image's pixel keeps its alpha byte. near() compares only the three colour bytes.
        final int colour = ImageIO.read(new File("target/classes/trial/res/" + image)).getRGB(88, 104);
        await(image, new Callable<Boolean>() {
            public Boolean call() { return near(pixel(88, 104), colour); }
        });
    }

    /** Waits until white is drawn somewhere in the box from x0, y0 to x1, y1: text. */
    static void awaitText(final int x0, final int y0, final int x1, final int y1) throws Exception
    {
        await("text", new Callable<Boolean>() {
            public Boolean call()
            {
                // x1 and y1 lie just outside the box.
                for(int x = x0; x < x1; x++)
                    for(int y = y0; y < y1; y++)
                        if(pixel(x, y) == 0xffffff)
                            return true;
                return false;
            }
        });
    }

    static boolean near(int rgb, int colour)
    {
        // Each channel may differ by up to 8. So 0x808080 is near 0x888078 but not near 0x898080.
        for(int shift = 0; shift < 24; shift += 8)
            if(Math.abs((rgb >> shift & 0xff) - (colour >> shift & 0xff)) > 8)
                return false;
        return true;
    }

    private DisplayAccess keys()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void hold(int key)
    {
        keys().keyPressed(key);
    }

    void release(int key)
    {
        keys().keyReleased(key);
    }

    void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            hold(key);
            release(key);
        }
        // key events are handed to the game on the emulator's event thread
        final CountDownLatch done = new CountDownLatch(1);
        // This runs after the key events already queued, so the game has handled them when press
        // returns. With no keys it only waits for the event thread.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        done.await();
    }

    /** Waits until the object's field holds the value. */
    static void await(final Object o, final String field, final Object value) throws Exception
    {
        await(field + " " + value, new Callable<Boolean>() {
            // The value must box to the field's type. A byte field never equals Integer 3, only
            // (byte) 3.
            public Boolean call() throws Exception { return value.equals(get(o, field)); }
        });
    }

    /** The menu, once it has slid in and takes keys. */
    Object menu() throws Exception
    {
        Object menu = screen("GameCanvas");
        await(menu, "state", (byte) 5);
        return menu;
    }

    /** A class of the game, from the MIDlet's class loader. */
    Class<?> type(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Object resources() throws Exception
    {
        return type("unnamed.GameResources").getMethod("getInstance").invoke(null);
    }

    /** Starts a race on a map as the menu's game loop does, and waits until it is played. */
    Object race(int map) throws Exception
    {
        Object race = type("unnamed.BikeCanvas").getConstructor(byte.class).newInstance((byte) map);
        call(midlet, "showScreen", race);
        await(race, "state", (byte) 1);
        return race;
    }

    /** Waits until the rider's position, in pixels, passes x. */
    static void awaitX(final Object race, final int x) throws Exception
    {
        await("x " + x, new Callable<Boolean>() {
            public Boolean call() throws Exception { return pixels(race, "riderX") > x; }
        });
    }

    /** A fixed-point field of a race, in pixels. */
    static int pixels(Object race, String field) throws Exception
    {
        // Positions are 16.16 fixed point. For example, 74.5 pixels is 74 << 16 | 0x8000, which
        // gives 74.
        return (int) ((Long) get(race, field) >> 16);
    }

    static void await(String what, Callable<Boolean> done) throws Exception
    {
        // Each wait gives up after 30 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 30000;
        while(!done.call())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static Object get(Object o, String name) throws Exception
    {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception
    {
        for(Class<?> c = o.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e)
            {
                // Throws only once Object, the last class up, also lacks the field.
                if(c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    /** Calls the object's method of that name that takes as many arguments. */
    static Object call(Object o, String name, Object... args) throws Exception
    {
        // Matches on name and argument count only, subclass first. invoke unboxes each argument,
        // so a byte parameter takes a Byte.
        for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    /** Writes a file that is no image, under that name, to a folder of target/ to be put ahead. */
    static void broken(String folder, String file) throws Exception
    {
        // Put under trial/res so that the folder, ahead on the path, shadows the real asset of
        // that name.
        File dir = new File("target/" + folder + "/trial/res");
        dir.mkdirs();
        FileOutputStream broken = new FileOutputStream(new File(dir, file));
        broken.write("not an image".getBytes());
        broken.close();
    }

    /**
     * Writes a map file in the format BikeCanvas.loadLevel reads: the map count, a 3-byte offset
     * for each map, and map k at 4 + 4k + its offset. Each map is its rows, one character a tile.
     */
    static void maps(String folder, String file, String[]... maps) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(maps.length);
        // These are placeholders for the offset table. It is copied in at byte 1 once every map's
        // place is known.
        out.write(new byte[3 * maps.length], 0, 3 * maps.length);
        byte[] table = new byte[3 * maps.length];
        for(int k = 0; k < maps.length; k++)
        {
            // every byte that decodeByte reads stays below 128
            while(((out.size() - 4 - 4 * k) & 0x8080) != 0)
                out.write(0);
            // Zeros padded in front of a map change only its offset. An offset that would be 128
            // grows to 256, which clears bits 7 and 15, and the map still starts at 4 + 4k +
            // offset.
            int offset = out.size() - 4 - 4 * k;
            // The offset is stored high byte first.
            table[3 * k] = (byte) (offset >> 16);
            table[3 * k + 1] = (byte) (offset >> 8);
            table[3 * k + 2] = (byte) offset;
            String[] rows = maps[k];
            // Each map starts with its width, taken from the first row, and its height, one byte
            // each, then a zero byte. Every row must be that wide.
            out.write(rows[0].length());
            out.write(rows.length);
            out.write(0);
            // A character outside ".#/\\()-" gives -1 and so tile 0, as '.' does.
            for(String row : rows)
                for(char c : row.toCharArray())
                    out.write(TILES[Math.max(0, ".#/\\()-".indexOf(c))]);
        }
        byte[] data = out.toByteArray();
        System.arraycopy(table, 0, data, 1, table.length);
        File dir = new File("target/" + folder + "/trial/res");
        dir.mkdirs();
        FileOutputStream f = new FileOutputStream(new File(dir, file));
        f.write(data);
        f.close();
    }

}
