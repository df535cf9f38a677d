import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts GloftLNUR once per test JVM through MicroEmulator's headless launcher. */
final class MidletStart
{

    static synchronized void start() throws Exception
    {
        // The MIDlet starts once per JVM; later calls only return.
        if (GloftLNUR.instance == null)
        {
            Headless.main(new String[] { "--usesystemclassloader", "GloftLNUR" });
            // the canvas's own start of sound 0 is carried out before a test posts its requests
            await(() -> SoundState.slotStates != null && SoundState.slotStates[0] == 3);
        }
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10L);
        // Checked once more after the loop, so a condition met just at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

}
