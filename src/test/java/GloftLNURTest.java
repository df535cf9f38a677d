/*
 * Checks the MIDlet, which is started once per JVM. Startup must show the canvas, build the sprite
 * and font images, and leave sound 0 playing in slot 0. destroyApp must lead to a shutdown that
 * drops the slot and player arrays.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Name order runs the startup checks before destroyApp is called on the shared instance.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class GloftLNURTest
{

    @Test
    public void startAppShowsCanvasAndPlaysSound0() throws Exception
    {
        MidletStart.start();
        assertSame(GloftLNUR.canvas, GloftLNUR.display.getCurrent());
        for (int module = 0; module < 3; module++)
            assertNotNull(GameCanvas.sprite.moduleImages[0][module]);
        assertNotNull(GameCanvas.font.moduleImages[0][0]);
        assertEquals(0, SoundState.slotSounds[0]);
        // 400 is Player.STARTED.
        assertEquals(400, SoundState.slotPlayers[0].getState());
    }

    @Test
    public void startAppThenDestroyAppShutsDownSound() throws Exception
    {
        MidletStart.start();
        GloftLNUR.instance.destroyApp(true);
        // Returns once the shutdown flag has been cleared.
        MidletStart.await(() -> !SoundState.shutdownPending);
        assertNull(SoundState.slotPlayers);
        assertNull(SoundState.slotSounds);
        assertNull(SoundState.slotStates);
        assertNull(SoundState.slotVolumes);
        assertNull(SoundState.slotLoops);
        assertNull(SoundState.loadedPlayers);
    }

}
