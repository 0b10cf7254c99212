import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest
{

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        RegistrationMidlet midlet = Suite.start();
        Suite.press(midlet.canvas, Suite.UP);
        assertEquals("Exit", midlet.canvas.selectedCommand.getLabel());
        Suite.press(midlet.canvas, Suite.FIRE);
        // MicroEmulator goes back to its launcher
        Suite.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(midlet.canvas.menuThread);
    }
}
