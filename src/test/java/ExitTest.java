/*
 * Checks that choosing Exit from the main menu ends the MIDlet and stops its menu thread.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest
    extends Suite
{

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        // From the first command, UP wraps the selection to Exit, the last main command.
        Suite.press(canvas, Suite.UP);
        assertEquals("Exit", canvas.selectedCommand.getLabel());
        Suite.press(canvas, Suite.FIRE);
        // MicroEmulator goes back to its launcher
        Suite.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(canvas.menuThread);
    }
}
