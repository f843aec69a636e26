/*
 * Starts the MIDlet through MicroEmulator's Headless launcher, so that its own Canvas and tick
 * thread run in real time. The test then checks the title screen, the start of a race, and that
 * pauseApp stops the clock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.app.Headless;

// The game as the emulator starts it: its own tick thread and Canvas
public class StartTest {
    @Test
    public void startShowsTheTitleRunsTheRaceAndPauses() throws Exception
    {
        Game.fresh();
        Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
        // Waits up to 100 × 50 ms, 5 seconds, for the MIDlet to publish itself.
        for(int i = 0; i < 100 && GameMidlet.midlet == null; i++)
            Thread.sleep(50);
        Thread.sleep(500);
        GameMidlet midlet = GameMidlet.midlet;
        assertSame(GameMidlet.canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(GameMidlet.TITLE, GameMidlet.screen);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        // After 4.5 seconds of real time, racePhase must be 5 and the clock running.
        Thread.sleep(4500);
        assertEquals(5, GameMidlet.racePhase);
        assertTrue(GameMidlet.raceClock > 0);
        midlet.pauseApp();
        int clock = GameMidlet.raceClock;
        Thread.sleep(300);
        assertEquals(clock, GameMidlet.raceClock);
        // Ends the MIDlet so that its tick thread does not outlive the test.
        midlet.destroyApp(true);
    }
}
