/*
 * Drives the menu screen the way a player does: the option switches and their labels, help
 * scrolling at two screen sizes, and the score table's order. The tests share one running MIDlet,
 * so each test reaches the menu through choose rather than assuming it is already shown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest
    extends Suite
{

    // Moves the selection to the command with that label and presses FIRE
    static void choose(String label) throws Exception
    {
        // An earlier test may have left a game or help screen running, so the menu is put back
        // first.
        if(canvas.menuThread == null)
            midlet.showScreen(1);
        // This waits until the menu thread has caught the selection up with the index, so the
        // label read below is current.
        Suite.waitFor(() -> canvas.selectedCommand == canvas.commands[canvas.selectedIndex]);
        while(!canvas.selectedCommand.getLabel().equals(label))
            Suite.press(canvas, Suite.DOWN);
        Suite.press(canvas, Suite.FIRE);
    }

    @Test
    public void eachOptionSwitchesFromTheMenuAndGatesTheDevice() throws Exception
    {
        // The option labels carry their state, so "Sound on" is present until it is switched.
        choose("Options");
        choose("Sound on");
        assertFalse(midlet.soundOn);
        // Each switch rebuilds the option commands with new labels, but the selection stays on the
        // first command.
        Suite.waitFor(() -> canvas.commands[0].getLabel().equals("Sound off"));
        assertEquals(0, canvas.selectedIndex);
        // With sound off, playSound must leave currentSound untouched, so it is cleared first to
        // tell.
        canvas.currentSound = null;
        canvas.playSound(canvas.moveSound, false);
        assertNull(canvas.currentSound);
        choose("Vibration on");
        choose("Lights on");
        assertFalse(midlet.vibrationOn);
        assertFalse(midlet.lightsOn);
        choose("Sound off");
        canvas.playSound(canvas.moveSound, false);
        assertSame(canvas.moveSound, canvas.currentSound);
        // Back has priority 1, which commandAction passes to showScreen as the main menu.
        choose("Back");
        Suite.waitFor(() -> canvas.commands == midlet.mainCommands);
    }

    @Test
    public void helpScrollsBetweenItsTopAndItsEnd() throws Exception
    {
        choose("Help");
        assertNotNull(canvas.helpThread);
        // Held for 1.5 s, DOWN runs the text to its end; the second reading 200 ms later shows it
        // stops there.
        canvas.keyPressed(Suite.DOWN);
        Thread.sleep(1500);
        int end = canvas.helpScroll;
        Thread.sleep(200);
        assertTrue(end > 0);
        assertEquals(end, canvas.helpScroll);
        canvas.keyPressed(Suite.UP);
        Thread.sleep(1500);
        assertEquals(0, canvas.helpScroll);
        Suite.press(canvas, Suite.FIRE);
        assertNotNull(canvas.menuThread);
        // On a screen that the whole text fits, DOWN leaves it where it is
        resize(176, 600);
        choose("Help");
        canvas.keyPressed(Suite.DOWN);
        Thread.sleep(300);
        assertEquals(0, canvas.helpScroll);
        assertTrue(canvas.helpThread.isAlive());
        canvas.keyReleased(Suite.DOWN);
        // The usual size is restored before leaving so the later tests see it.
        resize(176, 220);
        Suite.press(canvas, Suite.FIRE);
    }

    // As MicroEmulator's Resize button does
    static void resize(int width, int height)
    {
        ((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void theScoreTableKeepsTheSixHighestFirst() throws Exception
    {
        // The first six fill the table as 90, 80, 80, 50, 20, 10; 60 then pushes out 10, and 5
        // ranks below all six, so recordScore returns without a name box.
        int scores[] = { 50, 80, 20, 80, 10, 90, 60, 5 };
        for(int n = 0; n < scores.length; n++)
        {
            // As a game thread that FIRE stopped
            canvas.stopThreads();
            canvas.score = scores[n];
            // A refused score leaves nameBox null, which is how a score that made the table is
            // told apart.
            midlet.nameBox = null;
            midlet.recordScore();
            if(midlet.nameBox != null)
            {
                midlet.nameBox.setString("Player" + n);
                midlet.commandAction(new Command("OK", Command.OK, 10), midlet.nameBox);
            }
        }

        assertEquals(6, midlet.entryCount);
        assertArrayEquals(new int[] { 90, 80, 80, 60, 50, 20 }, midlet.entryValues);
        // The insertion loop only passes strictly lower scores, so the second 80 goes below the
        // first.
        assertEquals("Player1", midlet.entryNames[1]);
        assertEquals("Player3", midlet.entryNames[2]);
        assertEquals(90, midlet.bestScore);
        assertEquals(8, midlet.tries);
        assertNotNull(canvas.highScoreThread);
        // The last score was refused, so recordScore went straight to the high scores on the
        // canvas, with no name box.
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }
}
