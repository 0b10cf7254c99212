/*
 * Checks start-up and the GIF decoder. The first test follows the splash to its end, then moves
 * through the main menu and runs a command. The second decodes two entries and a bad signature,
 * reading the size, colour and transparency values from the header shorts that come before the
 * pixels.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
    extends Suite
{

    @Test
    public void theSplashRunsToItsEndThenTheMenuRunsTheSelectedCommand() throws Exception
    {
        assertEquals(100, midlet.splash.progress);
        assertNotNull(midlet.splash.splashImage);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertNotNull(canvas.menuThread);
        assertSame(midlet.mainCommands, canvas.commands);
        assertEquals("New game", canvas.commands[0].getLabel());
        assertEquals("Exit", canvas.commands[4].getLabel());
        assertNotNull(canvas.gameOverBanner);
        // A fixed value of the sine table, which initGraphics builds.
        assertEquals(127, canvas.sineTable[64]);
        // UP from the first command wraps to the last, DOWN wraps back
        Suite.press(canvas, Suite.UP);
        assertEquals(4, canvas.selectedIndex);
        Suite.press(canvas, Suite.DOWN);
        // UP took the selection to index 4, the first DOWN wraps it to 0, and the second moves it
        // to 1.
        Suite.press(canvas, Suite.DOWN);
        assertEquals("High scores", canvas.selectedCommand.getLabel());
        Suite.press(canvas, Suite.FIRE);
        assertNotNull(canvas.highScoreThread);
        assertNull(canvas.menuThread);
        Suite.press(canvas, Suite.FIRE);
        assertNotNull(canvas.menuThread);
        assertNull(canvas.highScoreThread);
    }

    @Test
    public void decodeGifReadsSizeColoursAndTransparencyAndRefusesABadSignature() throws Exception
    {
        short tile[] = MenuScreen.decodeGif(RegistrationMidlet.openEntry(4));
        // The first two shorts are width and height; the pixels start at index 7.
        assertEquals(18, tile[0]);
        assertEquals(18, tile[1]);
        assertEquals(0, tile[2]);
        // (224, 32, 32) in ARGB 4444
        assertEquals((short)0xfe22, tile[7]);
        assertEquals((short)0xfe22, tile[7 + 18 * 18 - 1]);
        short frame[] = MenuScreen.decodeGif(RegistrationMidlet.openEntry(14));
        assertEquals(21 * 56 + 7, frame.length);
        // The third short is 0 for the opaque tile and 1 for this frame, whose pixel at row 20,
        // column 10 is 0.
        assertEquals(1, frame[2]);
        assertEquals((short)0xfccc, frame[7]);
        assertEquals(0, frame[7 + 20 * 21 + 10]);
        // A stream that does not open with the GIF signature decodes to null.
        assertNull(MenuScreen.decodeGif(new ByteArrayInputStream("PNG89a\0\0\0\0\0\0\0".getBytes())));
    }
}
