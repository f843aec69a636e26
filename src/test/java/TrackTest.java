/*
 * Places the player at chosen pixel positions through Game.place and ticks the race to see how the
 * track loaded by Game.fresh acts on cars. Game.place shifts pixels left by 12 and Game.units
 * divides by 65536, so 16 pixels make one unit. The tests cover slow surfaces, walls, a ramp, a
 * raised deck with its own walls, the order in which an AI driver counts segments, and gates that
 * move.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

// A car set up and driven as the game does it, on the track of /track.txt
public class TrackTest {
    @Before
    public void setUp() throws Exception
    {
        Game.fresh();
    }

    @Test
    public void slowSurfaceSlowsTheCar()
    {
        Racer road = Game.place(320, 480, 0);
        Game.ticks(20);
        int onRoad = road.forwardSpeed;
        Racer grass = Game.place(224, 464, 0);
        Game.ticks(20);
        assertEquals(1, GameMidlet.getTileValue(grass.posX, grass.posY));
        // Same heading and tick count as on the road; the grass speed must be under 80%, so a road
        // speed of 1000 allows at most 799.
        assertTrue(grass.forwardSpeed < onRoad * 8 / 10);
    }

    @Test
    public void wallIsSlidAlongNotPassed()
    {
        Racer car = Game.place(40, 200, 45);
        int y = car.posY;
        for(int i = 0; i < 40; i++) {
            Game.ticks(1);
            // Checked on every tick, so the car never crosses x = 0 even for one frame.
            assertTrue(car.posX > 0);
        }
        // More than 3 units, or 48 pixels, of sliding along the wall toward smaller y.
        assertTrue(Game.units(y - car.posY) > 3);
    }

    @Test
    public void rampJumpsAndLands()
    {
        Racer car = Game.place(336, 96, 270);
        int top = 0;
        for(int i = 0; i < 40; i++) {
            Game.ticks(1);
            top = Math.max(top, car.altitude);
        }
        // The peak must exceed 0x30000, which is 3 units, and the car must be back at altitude 0
        // within the 40 ticks.
        assertTrue(top > 0x30000);
        assertEquals(0, car.altitude);
        assertTrue(Game.units(car.posX) > 26);
    }

    @Test
    public void deckCarriesTheCrossRoadAndItsWallsHoldIt()
    {
        Racer car = Game.place(496, 320, 90);
        for(int i = 0; i < 60 && Game.units(car.posX) > 12; i++) {
            Game.ticks(1);
            // Starting at 496 pixels, or 31 units, heading 90, the car crosses x 19 to 21 units on
            // the deck at altitude 3 and is on the ground by 12 units.
            if(Game.units(car.posX) < 21 && Game.units(car.posX) > 19)
                assertEquals(0x30000, car.altitude);
        }
        assertTrue(Game.units(car.posX) <= 12);
        assertEquals(0, car.altitude);
        car = Game.place(496, 320, 90);
        Game.ticks(25);
        Game.press(Canvas.RIGHT);
        // After turning RIGHT onto the cross road, the car stays at altitude 3 for 60 ticks, and
        // its y stays within 1.5 units of the 20-unit (320-pixel) start, held by the deck walls.
        for(int i = 0; i < 60; i++) {
            Game.ticks(1);
            assertEquals(0x30000, car.altitude);
            assertTrue(Game.units(car.posY) > 18.5 && Game.units(car.posY) < 21.5);
        }
    }

    @Test
    public void aiDriverGoesRoundALapCountingSegmentsInOrder()
    {
        Game.startFromTitle(0);
        Racer car = GameMidlet.drivers[1].car;
        int last = -1;
        // Until the first lap counts, each change in checkpointIndex must be a step of exactly
        // one; the clock cap of 60000 stops the loop if the car never finishes.
        while(car.laps == 0 && GameMidlet.raceClock < 60000) {
            Game.ticks(1);
            if(car.laps == 0 && car.checkpointIndex != last)
                assertEquals(++last, car.checkpointIndex);
        }
        assertEquals(GameMidlet.lastSegment, last);
        assertEquals(1, car.laps);
        assertEquals(0, car.checkpointIndex);
    }

    @Test
    public void gatesRunByTheirPatternsAndGoBack()
    {
        // timeLeft is raised so that the checkpoint clock cannot end the race while the gates are
        // watched.
        Game.place(192, 528, 270).timeLeft = 60000;
        Game.press(Canvas.DOWN);
        Racer always = GameMidlet.gates[0];
        Racer byPlayer = GameMidlet.gates[1];
        Racer anyCar = GameMidlet.gates[2];
        int x = always.posX;
        int x1 = byPlayer.posX;
        int x2 = anyCar.posX;
        Game.ticks(20);
        assertTrue(always.posX < x);
        // Triggers with false move anyCar but leave byPlayer; byPlayer moves only when id 9 is
        // triggered with true.
        GameMidlet.triggerGates(9, false);
        GameMidlet.triggerGates(14, false);
        Game.ticks(10);
        assertEquals(x1, byPlayer.posX);
        assertTrue(anyCar.posX < x2);
        GameMidlet.triggerGates(9, true);
        Game.ticks(10);
        assertTrue(byPlayer.posX > x1);
        int least = always.posX;
        for(int i = 0; i < 100 && always.posX != x; i++) {
            Game.ticks(1);
            least = Math.min(least, always.posX);
        }
        assertEquals(x, always.posX);
        // The always-moving gate must come back to its start within 100 ticks, having travelled
        // more than 1 and less than 3 units, or 16 to 48 pixels.
        assertTrue(Game.units(x - least) > 1 && Game.units(x - least) < 3);
    }
}
