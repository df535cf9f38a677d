import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts GloftLNUR once per test JVM through MicroEmulator's headless launcher. */
final class MidletStart
{

    static synchronized void start() throws Exception
    {
        if (GloftLNUR.instance == null)
            Headless.main(new String[] { "--usesystemclassloader", "GloftLNUR" });
        await(() -> GameCanvas.mediaReady);
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10L);
        assertTrue("timed out", condition.getAsBoolean());
    }

}
