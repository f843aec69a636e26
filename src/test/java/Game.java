import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Drives GameMidlet as its Canvas and tick thread do, on MicroEmulator's default device.
final class Game {
    /**
     * Device setup runs once per JVM; later calls to setUpDevice return at once.
     */
    private static boolean deviceReady;

    // The device the Headless launcher sets up, without starting a MIDlet
    static void setUpDevice() throws Exception
    {
        if(deviceReady)
            return;
        Headless headless = new Headless();
        // emulator is private in Headless, so it is reached by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List params = new ArrayList();
        // Record stores are kept in memory rather than in files.
        params.add("--rms");
        params.add("memory");
        ((Common)field.get(headless)).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        deviceReady = true;
    }

    /**
     * GameMidlet's state is static and outlives each test, so every test resets it to the title
     * with these values.
     */
    static void fresh() throws Exception
    {
        setUpDevice();
        GameMidlet.loadTrack();
        GameMidlet.screen = GameMidlet.TITLE;
        GameMidlet.selection = 0;
        GameMidlet.hard = false;
        GameMidlet.model = 0;
        GameMidlet.paint = 1;
        GameMidlet.levels = new int[5];
    }

    static void press(int action)
    {
        GameMidlet.keyPressed(-action, action);
    }

    static void release(int action)
    {
        GameMidlet.keyReleased(action);
    }

    static void ticks(int n)
    {
        // Stops early once the race screen is left, so n is only an upper bound.
        for(int i = 0; i < n && GameMidlet.screen == GameMidlet.RACE; i++)
            GameMidlet.tick();
    }

    // A race of the mode from the title screen, with the car screen left as it is
    static void startFromTitle(int mode)
    {
        GameMidlet.screen = GameMidlet.TITLE;
        GameMidlet.selection = 0;
        // Selection 1 is checkpoint mode. The first FIRE picks the mode and the second accepts the
        // car screen.
        if(mode == 1)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
    }

    // The player alone (checkpoint mode, Hard) on grid slot 0 moved to (x, y) pixels with a heading in degrees, past the countdown
    static Racer place(int x, int y, int degrees)
    {
        GameMidlet.hard = true;
        // Positions are x << 12, which read as 16.16 is x / 16 units: 320 pixels is 0x140000,
        // 20.0.
        GameMidlet.slots[0] = x << 12;
        GameMidlet.slots[1] = y << 12;
        // Heading is 16.16 degrees: 90 is 0x5A0000.
        GameMidlet.slots[2] = degrees << 16;
        startFromTitle(1);
        ticks(37);
        return GameMidlet.player();
    }

    static double units(int fixed)
    {
        // 16.16 fixed point to a double: 0x30000 is 3.0.
        return fixed / 65536.0;
    }
}
