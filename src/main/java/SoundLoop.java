/*
 * Runs a background loop that plays sound through the Mobile Media API for other threads, which
 * post requests as flag-and-argument pairs in SoundState. Each pass checks the flags in a fixed
 * order, calls the matching handler, and then sleeps briefly. The handlers share SoundState's
 * arrays: per-sound data, types and players created by loadPlayer, and a single playback slot
 * whose player, sound, state, volume and loop count are tracked side by side. initSlots must run
 * before the other handlers do anything, since they all return early while slotSounds is null, the
 * condition that shutdown restores.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundLoop implements Runnable
{

    /**
     * Time at the start of the current pass, used to decide whether to sleep at its end.
     */
    private static long lastTickMillis;

    // Carries out the sound requests that other threads post as flags in SoundState.
    public final void run()
    {
        // Each flag is cleared only after its handler returns or throws, so a failed request is
        // dropped and the next pass goes on with the others.
        do
            try
            {
                lastTickMillis = System.currentTimeMillis();
                // Init is handled before every other flag, so a pass that carries an init together
                // with a load or start sets up the arrays first. A shutdown posted in the same
                // pass then clears them again at once.
                if (SoundState.initPending)
                    try
                    {
                        initSlots(SoundState.initCount, SoundState.initVolume);
                    }
                    finally
                    {
                        SoundState.initPending = false;
                    }
                if (SoundState.shutdownPending)
                    try
                    {
                        shutdown();
                    }
                    finally
                    {
                        SoundState.shutdownPending = false;
                    }
                // Loading comes before prepare and start, so a start posted in the same pass as a
                // load of that sound finds the new player.
                if (SoundState.loadPending)
                    try
                    {
                        loadPlayer(SoundState.loadIndex);
                    }
                    finally
                    {
                        SoundState.loadPending = false;
                    }
                if (SoundState.unloadPending)
                    try
                    {
                        unloadPlayer(SoundState.unloadIndex);
                    }
                    finally
                    {
                        SoundState.unloadPending = false;
                    }
                if (SoundState.preparePending)
                    try
                    {
                        prepareSlot(SoundState.prepareSound, SoundState.prepareSlot);
                    }
                    finally
                    {
                        SoundState.preparePending = false;
                    }
                if (SoundState.volumePending)
                    try
                    {
                        setVolume(SoundState.volumeSlot, SoundState.volumeLevel);
                    }
                    finally
                    {
                        SoundState.volumePending = false;
                    }
                if (SoundState.stopPending)
                    try
                    {
                        stopPlayer(SoundState.stopSlot);
                    }
                    finally
                    {
                        SoundState.stopPending = false;
                    }
                if (SoundState.pausePending)
                    try
                    {
                        pausePlayer(SoundState.pauseSlot);
                    }
                    finally
                    {
                        SoundState.pausePending = false;
                    }
                if (SoundState.resumePending)
                    try
                    {
                        resumePlayer(SoundState.resumeSlot);
                    }
                    finally
                    {
                        SoundState.resumePending = false;
                    }
                if (SoundState.resetPending)
                    try
                    {
                        resetSlot(SoundState.resetSlot);
                    }
                    finally
                    {
                        SoundState.resetPending = false;
                    }
                if (SoundState.resumeAllPending)
                    try
                    {
                        resumeAll();
                    }
                    finally
                    {
                        SoundState.resumeAllPending = false;
                    }
                if (SoundState.stopAllPending)
                    try
                    {
                        stopAll();
                    }
                    finally
                    {
                        SoundState.stopAllPending = false;
                    }
                if (SoundState.pauseAllPending)
                    try
                    {
                        pauseAll();
                    }
                    finally
                    {
                        SoundState.pauseAllPending = false;
                    }
                // Start is checked last, after any stop, pause or volume change posted in the same
                // pass.
                if (SoundState.startPending)
                    try
                    {
                        startPlayback(SoundState.startSound, SoundState.startSlot, SoundState.startLoops);
                    }
                    finally
                    {
                        SoundState.startPending = false;
                    }
                // A pass that took under 100 ms sleeps 50 ms; e.g. a pass ending 20 ms after
                // lastTickMillis sleeps, while one that took 150 ms goes straight on.
                if (System.currentTimeMillis() - lastTickMillis < 100L)
                    Thread.sleep(50L);
            }
            catch (Exception exception)
            {
            }
        while (true);
    }

    /**
     * Allocates the single playback slot (every slot array has length 1) and per-sound arrays
     * sized numSounds, then stores masterLevel as the master volume. Slot defaults are state 0,
     * loop count 0, volume 100 and sound -1, which the other slot checks read as no sound.
     */
    private static void initSlots(int numSounds, int masterLevel) throws Exception
    {
        if (SoundState.slotPlayers != null)
            SoundState.slotPlayers = null;
        SoundState.slotPlayers = new Player[1];
        if (SoundState.slotSounds != null)
            SoundState.slotSounds = null;
        SoundState.slotSounds = new int[1];
        if (SoundState.slotSpare != null)
            SoundState.slotSpare = null;
        SoundState.slotSpare = new int[1];
        if (SoundState.slotStates != null)
            SoundState.slotStates = null;
        SoundState.slotStates = new int[1];
        if (SoundState.slotVolumes != null)
            SoundState.slotVolumes = null;
        SoundState.slotVolumes = new int[1];
        if (SoundState.slotLoops != null)
            SoundState.slotLoops = null;
        SoundState.slotLoops = new int[1];
        for (int i = 0; i < 1; i++)
        {
            SoundState.slotStates[i] = 0;
            SoundState.slotLoops[i] = 0;
            SoundState.slotVolumes[i] = 100;
            SoundState.slotSounds[i] = -1;
        }

        SoundState.soundCount = numSounds;
        if (SoundState.soundData != null)
            SoundState.soundData = null;
        SoundState.soundData = new byte[SoundState.soundCount][];
        if (SoundState.soundTypes != null)
            SoundState.soundTypes = null;
        SoundState.soundTypes = new int[SoundState.soundCount];
        SoundState.loadedPlayers = new Player[SoundState.soundCount];
        SoundState.masterVolume = masterLevel;
    }

    /**
     * Returns at once if sound was never initialized. Otherwise it stops the slot, closes every
     * loaded player, drops the sound bytes and resets the slot. It then nulls every array, so the
     * other handlers' guards treat sound as uninitialized until the next init.
     */
    private static void shutdown() throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        stopAll();
        closeAll();
        for (int i = 0; i < SoundState.soundCount; i++)
            SoundState.soundData[i] = null;

        SoundState.soundData = null;
        SoundState.soundTypes = null;
        for (int i = 0; i < 1; i++)
            resetSlot(i);

        SoundState.slotPlayers = null;
        SoundState.slotSounds = null;
        SoundState.slotSpare = null;
        SoundState.slotStates = null;
        SoundState.slotVolumes = null;
        SoundState.slotLoops = null;
        SoundState.loadedPlayers = null;
        System.gc();
    }

    /**
     * Reads the bytes for sound index and wraps them in a player, using the MIME type picked by
     * SoundState.currentType as it stands right after readSound. If player creation throws, the
     * exception is ignored and loadedPlayers[index] keeps its previous value.
     */
    static void loadPlayer(int index) throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        if (index < 0)
            return;
        SoundState.soundData[index] = SoundState.readSound(index);
        SoundState.soundTypes[index] = SoundState.currentType;
        try
        {
            SoundState.loadedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(SoundState.soundData[index]), SoundState.mimeTypes[SoundState.soundTypes[index]]);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Closes the player for sound index and frees its bytes. Its loaded-player entry becomes null,
     * so a later prepare of this sound fails until the sound is loaded again.
     */
    private static void unloadPlayer(int index) throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        if (index < 0)
            return;
        closePlayer(index);
        // A slot holding the closed player is no longer prepared, so its next start prepares again.
        for (int i = 0; i < 1; i++)
            if (SoundState.slotSounds[i] == index)
                SoundState.slotStates[i] = 0;
        SoundState.soundData[index] = null;
        System.gc();
    }

    /**
     * Binds sound to slot and sets the slot to state 2 only when realizePlayer succeeds. On
     * failure the slot keeps its old sound number and state, though its player reference has
     * already been replaced.
     */
    private static void prepareSlot(int sound, int slot)
    {
        if (SoundState.slotSounds == null)
            return;
        if (sound < 0)
        {
            return;
        }
        else
        {
            if (realizePlayer(slot, sound))
            {
                SoundState.slotSounds[slot] = sound;
                SoundState.slotStates[slot] = 2;
            }
            return;
        }
    }

    /**
     * Moves the sound's loaded player into the slot and takes it through realize and prefetch, so
     * start has little left to do. Returns false when the sound has no player or either step
     * throws; in both cases slotPlayers[slot] already holds the new reference, which may be null.
     */
    private static boolean realizePlayer(int slot, int sound)
    {
        try
        {
            SoundState.slotPlayers[slot] = SoundState.loadedPlayers[sound];
            if (SoundState.slotPlayers[slot] == null)
                return false;
            if (SoundState.slotPlayers[slot].getState() != Player.REALIZED)
                SoundState.slotPlayers[slot].realize();
            if (SoundState.slotPlayers[slot].getState() != Player.PREFETCHED)
                SoundState.slotPlayers[slot].prefetch();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Records level even when nothing is playing, so the next start uses it. Only a slot in state
     * 3, which is set once start succeeds, hears the change at once: 0 stops it, and any other
     * level is scaled by the master volume, e.g. slot 80 with master 50 gives 80 * 50 / 100 = 40.
     */
    private static void setVolume(int slot, int level) throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        SoundState.slotVolumes[slot] = level;
        if (SoundState.slotStates[slot] != 3)
            return;
        if (SoundState.slotVolumes[slot] == 0)
        {
            stopPlayer(slot);
            return;
        } else
        {
            ((VolumeControl)SoundState.slotPlayers[slot].getControl("VolumeControl")).setLevel(SoundState.slotVolumes[slot] * SoundState.masterVolume / 100);
            return;
        }
    }

    /**
     * Plays sound on slot, looping count times, or without end when count is 0. Requests are
     * dropped while media is not ready, while GameCanvas.gameState is 45, before init, when the
     * slot volume is 0, or for a negative sound.
     */
    private static void startPlayback(int sound, int slot, int count)
    {
        if (!GameCanvas.mediaReady)
            return;
        if (GameCanvas.gameState == 45)
            return;
        if (SoundState.slotSounds == null)
            return;
        if (SoundState.slotVolumes[slot] == 0)
            return;
        if (sound < 0)
            return;
        // Priorities compare by number: while the slot plays a sound of priority 1, a request for
        // priority 3 is ignored, but one for priority 1 or 0 goes ahead. Any exception in this
        // check drops the request.
        try
        {
            // A playing sound of higher priority is not interrupted.
            if (SoundState.slotSounds[slot] >= 0 && SoundState.soundPriorities[SoundState.slotSounds[slot]] < SoundState.soundPriorities[sound] && isStarted(slot))
                return;
        }
        catch (Exception exception)
        {
            return;
        }
        // A slot already holding this sound in state 2 or 3 skips preparing, so a replay reuses
        // the prefetched player; any other sound or state is prepared first.
        if (SoundState.slotSounds[slot] != sound || SoundState.slotStates[slot] != 2 && SoundState.slotStates[slot] != 3)
            prepareSlot(sound, slot);
        // A prepare that found no player leaves the slot reference null, which ends the request
        // here.
        if (SoundState.slotPlayers[slot] == null)
            return;
        // A count of 0 maps to -1, which MMAPI reads as looping without end, while count 3 plays
        // the sound three times. setLoopCount throws on a player that is already started, and
        // ignoring that lets the request go on.
        try
        {
            SoundState.slotLoops[slot] = count;
            if (SoundState.slotLoops[slot] == 0)
            {
                SoundState.slotPlayers[slot].setLoopCount(-1);
            } else
            {
                SoundState.slotPlayers[slot].setLoopCount(SoundState.slotLoops[slot]);
            }
        }
        catch (Exception exception)
        {
        }
        ((VolumeControl)SoundState.slotPlayers[slot].getControl("VolumeControl")).setLevel(SoundState.slotVolumes[slot] * SoundState.masterVolume / 100);
        // The slot moves to state 3 only when start returns without error; a failed start leaves
        // its earlier state.
        try
        {
            SoundState.slotPlayers[slot].start();
        }
        catch (Exception exception)
        {
            return;
        }
        SoundState.slotStates[slot] = 3;
    }

    /**
     * Stopping sets state 2 rather than 0, so the next start of the same sound skips prepare and
     * plays from the rewound position.
     */
    private static void stopPlayer(int slot)
    {
        if (SoundState.slotSounds != null && SoundState.slotPlayers != null && SoundState.slotPlayers[slot] != null)
        {
            SoundState.slotStates[slot] = 2;
            stopAndRewind(slot);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Stops the player and rewinds it to time zero. Returns false if either call throws; if stop
     * throws, the rewind is not attempted.
     */
    private static boolean stopAndRewind(int slot)
    {
        try
        {
            SoundState.slotPlayers[slot].stop();
            SoundState.slotPlayers[slot].setMediaTime(0L);
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Only a started player is paused. Its slot goes to state 4, the only state resumePlayer
     * accepts. Because stopAndRewind also rewinds, a resumed sound plays again from its start.
     */
    private static void pausePlayer(int slot) throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        if (SoundState.slotPlayers == null)
            return;
        if (SoundState.slotPlayers[slot] == null)
            return;
        if (!isStarted(slot))
        {
            return;
        } else
        {
            SoundState.slotStates[slot] = 4;
            stopAndRewind(slot);
            return;
        }
    }

    /**
     * Restarts a slot left in state 4 by pausePlayer, reapplying its stored loop count the same
     * way startPlayback does. A slot whose volume is 0 stays in state 4.
     */
    private static void resumePlayer(int slot) throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        if (SoundState.slotVolumes[slot] == 0)
            return;
        if (SoundState.slotPlayers == null)
            return;
        if (SoundState.slotPlayers[slot] == null)
            return;
        if (SoundState.slotStates[slot] != 4)
            return;
        if (SoundState.slotLoops[slot] == 0)
        {
            SoundState.slotPlayers[slot].setLoopCount(-1);
        } else
        {
            SoundState.slotPlayers[slot].setLoopCount(SoundState.slotLoops[slot]);
        }
        SoundState.slotPlayers[slot].start();
        SoundState.slotStates[slot] = 3;
    }

    /**
     * Asks the player itself rather than slotStates, so a sound that has ended on its own reads as
     * not started even while the slot is still in state 3.
     */
    static boolean isStarted(int slot) throws Exception
    {
        if (SoundState.slotSounds == null)
            return false;
        if (SoundState.slotPlayers == null)
            return false;
        if (SoundState.slotPlayers[slot] == null)
            return false;
        return SoundState.slotPlayers[slot].getState() == Player.STARTED;
    }

    /**
     * State 0 makes the next startPlayback prepare the slot again. The player reference stays in
     * place.
     */
    private static void resetSlot(int slot)
    {
        if (SoundState.slotSounds == null)
            return;
        SoundState.slotStates[slot] = 0;
        if (SoundState.slotPlayers[slot] == null)
        {
            return;
        } else
        {
            stopAndRewind(slot);
            return;
        }
    }

    private static void resumeAll() throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        // The bound of 1 matches the single slot that initSlots allocates.
        for (int i = 0; i < 1; i++)
            resumePlayer(i);

    }

    private static void stopAll() throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        for (int i = 0; i < 1; i++)
            stopPlayer(i);

    }

    private static void pauseAll() throws Exception
    {
        if (SoundState.slotSounds == null)
            return;
        for (int i = 0; i < 1; i++)
            pausePlayer(i);

    }

    /**
     * Closing releases the player's media resources. The entry is then cleared, so a later prepare
     * finds no player.
     */
    private static void closePlayer(int index) throws Exception
    {
        if (SoundState.loadedPlayers != null && SoundState.loadedPlayers[index] != null)
            SoundState.loadedPlayers[index].close();
        SoundState.loadedPlayers[index] = null;
    }

    /**
     * Covers every sound index, since loadedPlayers is sized by the sound count given to
     * initSlots.
     */
    private static void closeAll() throws Exception
    {
        for (int i = 0; i < SoundState.loadedPlayers.length; i++)
            closePlayer(i);

    }

}
