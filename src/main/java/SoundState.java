import javax.microedition.media.Player;

/**
 * The sound requests that other threads post for SoundLoop, and the slots and players it keeps.
 * A request's arguments are set before its flag; SoundLoop clears the flag once it is carried out.
 */
final class SoundState
{

    /**
     * Each flag is volatile and written after its plain arguments, so SoundLoop, reading the flag
     * first, also sees the arguments.
     */
    static volatile boolean initPending;
    static int initCount;
    static int initVolume;
    static volatile boolean shutdownPending;
    static volatile boolean loadPending;
    static int loadIndex;
    static volatile boolean unloadPending;
    static int unloadIndex;
    static volatile boolean preparePending;
    static int prepareSlot;
    static int prepareSound;
    static volatile boolean volumePending;
    static int volumeSlot;
    static int volumeLevel;
    static volatile boolean stopPending;
    static int stopSlot;
    static volatile boolean pausePending;
    static int pauseSlot;
    static volatile boolean resumePending;
    static int resumeSlot;
    static volatile boolean resetPending;
    static int resetSlot;
    static volatile boolean resumeAllPending;
    static volatile boolean stopAllPending;
    static volatile boolean pauseAllPending;
    static volatile boolean startPending;
    static int startSound;
    static int startSlot;
    static int startLoops;

    static Player[] slotPlayers;
    static int[] slotSounds;
    static int[] slotSpare;
    /**
     * 0 empty, 2 prepared, 3 started, 4 paused; an empty slot has sound -1.
     */
    static int[] slotStates;
    static int[] slotVolumes;
    static int[] slotLoops;

    static int soundCount;
    static byte[][] soundData;
    static int[] soundTypes;
    static Player[] loadedPlayers;
    static int masterVolume;

    static final String[] mimeTypes = { "audio/midi" };
    // One entry per shipped sound; a lower value is a higher priority.
    static final int[] soundPriorities = { 1, 0 };
    static int currentType;

    // Reads /sound<index>: its first byte is the index of its type in mimeTypes, the rest is the media data.
    static byte[] readSound(int index) throws Exception
    {
        byte[] data = GameCanvas.readResource("/sound" + index);
        // A side result of the read, so take currentType before the next readSound. An empty
        // resource throws here.
        currentType = data[0];
        byte[] media = new byte[data.length - 1];
        System.arraycopy(data, 1, media, 0, media.length);
        return media;
    }

}
