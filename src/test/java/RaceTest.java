/*
 * Runs full races through Game's helpers, ticking the game until it leaves the RACE screen and
 * then checking standings, laps, times and the return to the title. Mode 0 is a lap race in which
 * drivers 4 to 6 replay results from getRecordResult. Mode 1 is a checkpoint run, where the player
 * races a falling timeLeft against recorded distances. Each test starts from Game.fresh(), because
 * GameMidlet keeps its state in statics that would otherwise carry over.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    @Before
    public void setUp() throws Exception
    {
        Game.fresh();
    }

    /**
     * Searches by identity and returns the index; a driver missing from standings runs past the
     * end and throws ArrayIndexOutOfBoundsException.
     */
    private static int place(Racer driver)
    {
        int i = 0;
        while(GameMidlet.standings[i] != driver)
            i++;
        return i;
    }

    // Laps, then segment, then who passed it first
    private static void assertSorted()
    {
        // Each adjacent pair must be ordered by more laps, then a later checkpoint, then a lower
        // or equal bestTime; for example, two cars at 2 laps and checkpoint 3 with times 5000 and
        // 5200 pass.
        for(int i = 1; i < GameMidlet.standings.length; i++) {
            Racer a = GameMidlet.standings[i - 1].car;
            Racer b = GameMidlet.standings[i].car;
            assertTrue(a.laps > b.laps || a.laps == b.laps && (a.checkpointIndex > b.checkpointIndex || a.checkpointIndex == b.checkpointIndex && a.bestTime <= b.bestTime));
        }
    }

    @Test
    public void raceIsDrivenToItsResults()
    {
        // From the title, the first FIRE opens the car screen and the second starts the race.
        Game.startFromTitle(0);
        Racer record = GameMidlet.drivers[4];
        int firstPlace = place(record);
        boolean moved = false;
        // Capped at 3000 ticks, so a race that never ends fails on the RESULTS check instead of
        // hanging.
        for(int i = 0; i < 3000 && GameMidlet.screen == GameMidlet.RACE; i++) {
            Game.ticks(1);
            moved |= place(record) != firstPlace;
        }
        assertEquals(GameMidlet.RESULTS, GameMidlet.screen);
        assertTrue(moved);
        assertEquals(7, GameMidlet.standings.length);
        Racer player = GameMidlet.player();
        assertEquals(GameMidlet.raceLaps, player.laps);
        // The player's time must match the clock as it stood when the race left RACE.
        assertEquals(GameMidlet.raceClock, player.bestTime);
        for(int i = 4; i < 7; i++) {
            Racer driver = GameMidlet.drivers[i];
            assertEquals(GameMidlet.raceLaps, driver.car.laps);
            // Each recorded driver finishes with exactly its stored result, so its car replays the
            // record.
            assertEquals(GameMidlet.getRecordResult(0, driver.tag), driver.car.bestTime);
        }
        assertSorted();
        Game.press(Canvas.FIRE);
        assertEquals(GameMidlet.TITLE, GameMidlet.screen);
    }

    @Test
    public void checkpointOutOfOrderIsWarnedAndNotCounted()
    {
        // In a hard checkpoint run from (320, 400) heading 0, the car meets a checkpoint out of
        // order within 12 ticks, so checkpointIndex stays at -1.
        Racer car = Game.place(320, 400, 0);
        Game.ticks(12);
        assertEquals("Missed checkpoint!", GameMidlet.message);
        assertTrue(GameMidlet.messageTimer > 0);
        assertEquals(-1, car.checkpointIndex);
    }

    @Test
    public void checkpointRunGainsTimeAndEndsWhenItRunsOut()
    {
        Game.startFromTitle(1);
        // Checkpoint mode has exactly one driver more than there are records: the player.
        assertEquals(1, GameMidlet.drivers.length - GameMidlet.records.length);
        Racer car = GameMidlet.player();
        int time = car.timeLeft;
        boolean gained = false;
        for(int i = 0; i < 4000 && GameMidlet.screen == GameMidlet.RACE; i++) {
            Game.ticks(1);
            gained |= car.timeLeft > time;
            time = car.timeLeft;
        }
        assertTrue(gained);
        assertEquals(0, car.timeLeft);
        assertEquals(GameMidlet.RESULTS, GameMidlet.screen);
        for(int i = 1; i < GameMidlet.drivers.length; i++) {
            Racer record = GameMidlet.drivers[i];
            // Record distances count quarters of a lap: for example, 9 gives 2 laps and quarter 1,
            // which getQuarterSegment maps to a segment index.
            int distance = GameMidlet.getRecordResult(0, record.tag);
            assertEquals(distance / 4, record.car.laps);
            assertEquals(GameMidlet.getQuarterSegment(distance % 4), record.car.checkpointIndex);
        }
        assertSorted();
    }

    @Test
    public void timeBonusIsPickedUp()
    {
        Racer car = Game.place(544, 140, 180);
        int items = GameMidlet.objectCount;
        int gained = 0;
        for(int i = 0; i < 30 && gained <= 0; i++) {
            int time = car.timeLeft;
            Game.ticks(1);
            gained = car.timeLeft - time;
        }
        // The bonus adds 2000, but the same tick still takes its 83 off, so the net gain seen is
        // 1917.
        assertEquals(2000 - 83, gained);
        // The picked-up item leaves objectCount only after further ticks, not on the tick it is
        // taken.
        Game.ticks(13);
        assertEquals(items - 1, GameMidlet.objectCount);
    }
}
