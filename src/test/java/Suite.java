import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

// Starts the suite in this JVM as MicroEmulator does, once for each test class, and presses its keys
public abstract class Suite
{

    static RegistrationMidlet midlet;
    static MenuScreen canvas;

    /**
     * These codes go straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    @BeforeClass
    public static void start() throws Exception
    {
        // With the system class loader, the emulator's MIDlet is the same class the tests use, so
        // the casts and field reads below work.
        Headless.main(new String[] { "--usesystemclassloader", "RegistrationMidlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RegistrationMidlet);
        midlet = (RegistrationMidlet)MIDletBridge.getCurrentMIDlet();
        // A selected command shows that run has finished and the menu thread is going.
        waitFor(() -> midlet.canvas != null && midlet.canvas.selectedCommand != null);
        canvas = midlet.canvas;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // A condition that does not hold within 30 s fails the test.
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    // A key held for a moment, as a player presses it
    static void press(MenuScreen canvas, int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        // The canvas threads see the key held for 60 ms, then get 40 ms after release before the
        // next step.
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
        Thread.sleep(40);
    }
}
