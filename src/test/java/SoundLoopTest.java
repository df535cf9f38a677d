/*
 * Exercises the sound request protocol directly on slot 0: each helper fills a request's fields,
 * raises its flag and waits until the flag is cleared, so every assert sees the finished request.
 * Before each test, an init with count 2 and volume 80 is posted and awaited, and then sounds 0
 * and 1 are loaded. The asserts fix the slot states: 0 empty, 2 prepared or stopped with the
 * player prefetched, 3 playing, 4 paused.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public final class SoundLoopTest
{

    // Waits until SoundLoop has cleared the flag of the request just posted.
    private static void done(BooleanSupplier pending) throws Exception
    {
        // MidletStart.await fails the test if the flag is still set after 10 s.
        MidletStart.await(() -> !pending.getAsBoolean());
    }

    /**
     * Always slot 0 with loops 0.
     */
    private static void start(int sound) throws Exception
    {
        SoundState.startSound = sound;
        SoundState.startSlot = 0;
        SoundState.startLoops = 0;
        SoundState.startPending = true;
        done(() -> SoundState.startPending);
    }

    private static void volume(int level) throws Exception
    {
        SoundState.volumeSlot = 0;
        SoundState.volumeLevel = level;
        SoundState.volumePending = true;
        done(() -> SoundState.volumePending);
    }

    private static void pause() throws Exception
    {
        SoundState.pauseSlot = 0;
        SoundState.pausePending = true;
        done(() -> SoundState.pausePending);
    }

    private static void resume() throws Exception
    {
        SoundState.resumeSlot = 0;
        SoundState.resumePending = true;
        done(() -> SoundState.resumePending);
    }

    private static void stop() throws Exception
    {
        SoundState.stopSlot = 0;
        SoundState.stopPending = true;
        done(() -> SoundState.stopPending);
    }

    private static void load(int index) throws Exception
    {
        SoundState.loadIndex = index;
        SoundState.loadPending = true;
        done(() -> SoundState.loadPending);
    }

    /**
     * Init is awaited before the loads are posted, and it leaves slot 0 empty whatever it held, so
     * each test starts from the same slot.
     */
    @Before
    public void initAndLoad() throws Exception
    {
        MidletStart.start();
        SoundState.initCount = 2;
        SoundState.initVolume = 80;
        SoundState.initPending = true;
        done(() -> SoundState.initPending);
        load(0);
        load(1);
    }

    @Test
    public void initBuildsOneEmptySlot()
    {
        assertEquals(1, SoundState.slotStates.length);
        assertEquals(0, SoundState.slotStates[0]);
        // Slot volume starts at 100, while the init volume goes to masterVolume.
        assertEquals(100, SoundState.slotVolumes[0]);
        assertEquals(-1, SoundState.slotSounds[0]);
        assertEquals(80, SoundState.masterVolume);
    }

    @Test
    public void loadCreatesPlayerAndUnloadClosesIt() throws Exception
    {
        // Kept before unloading, since unload nulls this entry.
        Player player = SoundState.loadedPlayers[1];
        assertEquals("audio/midi", player.getContentType());
        assertEquals(26, SoundState.soundData[1].length);
        // Sound 1 is playing in slot 0 when it is unloaded.
        start(1);
        SoundState.unloadIndex = 1;
        SoundState.unloadPending = true;
        done(() -> SoundState.unloadPending);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(SoundState.loadedPlayers[1]);
        assertNull(SoundState.soundData[1]);
        // loaded again, the sound starts on its new player
        load(1);
        start(1);
        // The slot now holds the player created by the reload, not the closed one.
        assertSame(SoundState.loadedPlayers[1], SoundState.slotPlayers[0]);
        assertEquals(Player.STARTED, SoundState.slotPlayers[0].getState());
    }

    @Test
    public void failedRequestIsDroppedAndLaterOnesRun() throws Exception
    {
        // there is no /sound2
        load(2);
        // The failed load still had its flag cleared, or done would have failed, and the next
        // request runs.
        start(0);
        assertEquals(3, SoundState.slotStates[0]);
    }

    @Test
    public void prepareGivesSlotTheSound() throws Exception
    {
        SoundState.prepareSound = 1;
        SoundState.prepareSlot = 0;
        SoundState.preparePending = true;
        done(() -> SoundState.preparePending);
        assertEquals(1, SoundState.slotSounds[0]);
        // State 2 with a prefetched player: prepared but not started.
        assertEquals(2, SoundState.slotStates[0]);
        assertEquals(Player.PREFETCHED, SoundState.slotPlayers[0].getState());
    }

    @Test
    public void prepareOfSoundWithNoPlayerFails() throws Exception
    {
        // With no player for sound 1, prepare leaves the slot at sound -1 and state 0.
        SoundState.loadedPlayers[1] = null;
        SoundState.prepareSound = 1;
        SoundState.prepareSlot = 0;
        SoundState.preparePending = true;
        done(() -> SoundState.preparePending);
        assertEquals(-1, SoundState.slotSounds[0]);
        assertEquals(0, SoundState.slotStates[0]);
    }

    @Test
    public void startPlaysAndLowerPrioritySoundIsReplaced() throws Exception
    {
        start(0);
        assertEquals(3, SoundState.slotStates[0]);
        assertEquals(Player.STARTED, SoundState.slotPlayers[0].getState());
        // sound 1 has the higher priority
        start(1);
        assertEquals(1, SoundState.slotSounds[0]);
        assertEquals(SoundState.loadedPlayers[1], SoundState.slotPlayers[0]);
        assertEquals(Player.STARTED, SoundState.slotPlayers[0].getState());
    }

    @Test
    public void startIsRefused() throws Exception
    {
        // Each refusal case restores the shared static it changed, because later tests read the
        // same fields.
        GameCanvas.mediaReady = false;
        start(0);
        GameCanvas.mediaReady = true;
        assertEquals(0, SoundState.slotStates[0]);

        GameCanvas.gameState = 45;
        start(0);
        GameCanvas.gameState = 0;
        assertEquals(0, SoundState.slotStates[0]);

        // A slot volume of 0 refuses a start.
        volume(0);
        start(0);
        assertEquals(0, SoundState.slotStates[0]);

        volume(100);
        // Sound 0 has the lower priority, so it cannot replace sound 1, whose player keeps
        // playing.
        start(1);
        start(0);
        assertEquals(1, SoundState.slotSounds[0]);
        assertEquals(Player.STARTED, SoundState.loadedPlayers[1].getState());
    }

    @Test
    public void volumeIsStoredAndZeroStops() throws Exception
    {
        start(0);
        volume(50);
        assertEquals(50, SoundState.slotVolumes[0]);
        assertEquals(3, SoundState.slotStates[0]);
        // Volume 0 stops a playing slot back to state 2, while 50 only stores the level.
        volume(0);
        assertEquals(2, SoundState.slotStates[0]);
        assertEquals(Player.PREFETCHED, SoundState.slotPlayers[0].getState());
    }

    @Test
    public void stopPauseResumeAndReset() throws Exception
    {
        start(0);
        pause();
        assertEquals(4, SoundState.slotStates[0]);
        resume();
        assertEquals(3, SoundState.slotStates[0]);
        assertEquals(Player.STARTED, SoundState.slotPlayers[0].getState());
        stop();
        assertEquals(2, SoundState.slotStates[0]);
        assertEquals(Player.PREFETCHED, SoundState.slotPlayers[0].getState());
        // Reset takes the stopped slot back to state 0.
        SoundState.resetSlot = 0;
        SoundState.resetPending = true;
        done(() -> SoundState.resetPending);
        assertEquals(0, SoundState.slotStates[0]);
    }

    @Test
    public void pauseNeedsStartedAndResumeNeedsPausedWithVolume() throws Exception
    {
        start(0);
        stop();
        // A pause of a stopped slot and a resume of a slot that is not paused both leave state 2.
        pause();
        assertEquals(2, SoundState.slotStates[0]);
        resume();
        assertEquals(2, SoundState.slotStates[0]);

        start(0);
        pause();
        // With volume 0, resume leaves the paused slot at state 4.
        volume(0);
        resume();
        assertEquals(4, SoundState.slotStates[0]);
    }

    @Test
    public void pauseAllResumeAllStopAll() throws Exception
    {
        start(0);
        // The all-slot requests take no arguments, only their flags.
        SoundState.pauseAllPending = true;
        done(() -> SoundState.pauseAllPending);
        assertEquals(4, SoundState.slotStates[0]);
        SoundState.resumeAllPending = true;
        done(() -> SoundState.resumeAllPending);
        assertEquals(3, SoundState.slotStates[0]);
        SoundState.stopAllPending = true;
        done(() -> SoundState.stopAllPending);
        assertEquals(2, SoundState.slotStates[0]);
    }

    @Test
    public void shutdownStopsPlayersAndDropsData() throws Exception
    {
        start(0);
        Player player = SoundState.slotPlayers[0];
        SoundState.shutdownPending = true;
        done(() -> SoundState.shutdownPending);
        // Shutdown is posted again after the first one has dropped the data, and its flag must
        // still be cleared.
        SoundState.shutdownPending = true;
        done(() -> SoundState.shutdownPending);
        // MicroEmulator's stop, which the slot reset calls after close, leaves a closed player prefetched
        assertEquals(Player.PREFETCHED, player.getState());
        assertNull(SoundState.soundData);
        assertNull(SoundState.soundTypes);
    }

}
