/*
 * Walks the title and car screens with key presses and checks that the race starts with what was
 * chosen there. Further tests check that a higher car level gives more speed, that Easy steers for
 * the player while Hard does not, and that pause freezes the race.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class ScreensTest {
    @Before
    public void setUp() throws Exception
    {
        Game.fresh();
    }

    @Test
    public void choicesOnTheScreensAreTheOnesThatRace()
    {
        // On the title, two DOWNs reach the third entry, and FIRE there sets hard without leaving
        // the title; UP then FIRE picks the second entry, giving gameMode 1.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertTrue(GameMidlet.hard);
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals(GameMidlet.CAR, GameMidlet.screen);
        assertEquals(1, GameMidlet.gameMode);
        // From fresh's model 0, paint 1 and level 0, the RIGHT presses on the three rows give the
        // car kind 1, variant 2 and level 2 asserted below.
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.RIGHT);
        Game.press(Canvas.FIRE);
        assertEquals(GameMidlet.RACE, GameMidlet.screen);
        Racer driver = GameMidlet.drivers[0];
        assertEquals(0, driver.kind);
        assertEquals(1, GameMidlet.difficulty);
        assertEquals(1, driver.car.kind);
        assertEquals(2, driver.car.variant);
        assertEquals(2, GameMidlet.levels[0]);
        Game.startFromTitle(0);
        assertEquals(0, GameMidlet.drivers[0].kind);
        GameMidlet.hard = false;
        Game.startFromTitle(0);
        // Without hard, the player is kind 4 with difficulty 0, and the three rivals never get the
        // car kind 1 the player chose.
        assertEquals(4, GameMidlet.drivers[0].kind);
        assertEquals(0, GameMidlet.difficulty);
        for(int i = 1; i < 4; i++) {
            assertEquals(1, GameMidlet.drivers[i].kind);
            assertTrue(GameMidlet.drivers[i].car.kind != 1);
        }
    }

    @Test
    public void upgradedCarIsFaster()
    {
        Racer plain = Game.place(496, 320, 90);
        Game.ticks(45);
        GameMidlet.levels[0] = 3;
        Racer upgraded = Game.place(496, 320, 90);
        Game.ticks(45);
        // Both runs start from the same spot heading 90 for 45 ticks; the upgraded car goes faster
        // and gets further toward smaller x.
        assertTrue(upgraded.forwardSpeed > plain.forwardSpeed);
        assertTrue(upgraded.posX < plain.posX);
    }

    @Test
    public void easyAssistsWithNoKeyAndHardDoesNot()
    {
        Game.startFromTitle(0);
        Game.ticks(190);
        // With no key pressed on Easy, the player still reaches segment 3 in 190 ticks; holding
        // DOWN or playing on Hard leaves it short.
        assertTrue(GameMidlet.player().checkpointIndex >= 3);
        Game.startFromTitle(0);
        Game.press(Canvas.DOWN);
        Game.ticks(190);
        assertEquals(-1, GameMidlet.player().checkpointIndex);
        GameMidlet.hard = true;
        Game.startFromTitle(0);
        Game.ticks(190);
        assertTrue(GameMidlet.player().checkpointIndex <= 1);
    }

    @Test
    public void pauseHoldsTheRaceStill()
    {
        Game.startFromTitle(0);
        Game.ticks(60);
        // The star key pauses the race; later ticks leave the clock and the car where they were.
        GameMidlet.keyPressed(Canvas.KEY_STAR, 0);
        int clock = GameMidlet.raceClock;
        int x = GameMidlet.player().posX;
        Game.ticks(20);
        assertEquals(clock, GameMidlet.raceClock);
        assertEquals(x, GameMidlet.player().posX);
        Game.press(Canvas.LEFT);
        Game.ticks(1);
        // LEFT resumes the race, and a single tick adds 83 to the clock.
        assertEquals(clock + 83, GameMidlet.raceClock);
    }
}
