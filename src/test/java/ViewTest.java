/*
 * Paints a race frame into an offscreen 176 × 220 image and reads the pixel at each car's camera
 * position. This checks the colours the chosen model and paint give, and that a car placed under
 * the bridge shows the tile colour instead of the car.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class ViewTest {
    @Before
    public void setUp() throws Exception
    {
        Game.fresh();
    }

    private static int pixel(Image image, Racer racer)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, GameMidlet.toCameraX(racer.posX), GameMidlet.toCameraY(racer.posY), 1, 1);
        // The mask drops the alpha byte, so the result compares with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void raceIsDrawnWithTheChosenPaintAndHidesCarsUnderTheBridge()
    {
        GameMidlet.model = 2;
        GameMidlet.paint = 0;
        Game.startFromTitle(0);
        Game.ticks(40);
        Image image = Image.createImage(176, 220);
        GameMidlet.paintScreen(image.getGraphics());
        // With model 2 and paint 0, the player is drawn yellow, and drivers[1] gets its own
        // colour.
        assertEquals(0xffff00, pixel(image, GameMidlet.player()));
        assertEquals(0xc82828, pixel(image, GameMidlet.drivers[1].car));
        Racer car = Game.place(320, 320, 0);
        GameMidlet.paintScreen(image.getGraphics());
        // At (320, 320), the car's pixel shows tileColors[5] rather than the car.
        assertEquals(GameMidlet.tileColors[5], pixel(image, car));
    }
}
