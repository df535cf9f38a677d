/*
 * Loads the sprite and font sheets on a worker thread, then sets sound up by posting SoundState
 * requests and polling each flag every 10 ms until it is cleared: one init, then one load per
 * soundPriorities entry, then a start of sound 0 that is not awaited. It then steps animation 0
 * every 100 ms, repainting each time, until release clears running. paint only clears the screen
 * to black until the font is ready.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Loads the sheets, sets sound going through SoundState and steps the sprite's animation 0 until
 * release.
 */
final class GameCanvas extends Canvas implements Runnable
{

    static boolean mediaReady = false;
    static int gameState = 0;
    static SpriteSheet sprite = null;
    static SpriteSheet font = null;
    private static int animIndex = 0;
    /**
     * Volatile so that the loop in run sees the write that release makes from another thread.
     */
    private static volatile boolean running = true;
    private static final byte[] text = "GloftLNUR".getBytes();

    public final void run()
    {
        try
        {
            // The largest shipped module is 24 x 24; drawPixels needs one spare row after it.
            SpriteSheet.pixelBuffer = new int[24 * 25];
            sprite = loadSheet("/sprite");
            font = loadSheet("/font");
            // Every character maps to glyph 0 of the font's animation 0.
            font.charMap = new byte[1][256];
            // glyph gap, line spacing, line height, space width
            font.fontMetrics = new short[] { 1, 2, 8, 4 };

            SoundState.initCount = SoundState.soundPriorities.length;
            SoundState.initVolume = 100;
            SoundState.initPending = true;
            while (SoundState.initPending)
                Thread.sleep(10L);
            // Each load waits for the previous one, because a single loadIndex field carries the
            // argument.
            for (int i = 0; i < SoundState.soundPriorities.length; i++)
            {
                SoundState.loadIndex = i;
                SoundState.loadPending = true;
                while (SoundState.loadPending)
                    Thread.sleep(10L);
            }
            // Set before the start is posted, since a start is refused while this is false.
            mediaReady = true;
            SoundState.startSound = 0;
            SoundState.startSlot = 0;
            SoundState.startLoops = 0;
            SoundState.startPending = true;

            while (running)
            {
                animIndex = (animIndex + 1) % sprite.getAnimFrameCount(0);
                repaint();
                // Waits for paint to finish before sleeping, so each index is drawn.
                serviceRepaints();
                Thread.sleep(100L);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static SpriteSheet loadSheet(String name) throws Exception
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readResource(name), 0, 0, -1);
        for (int palette = 0; palette < sheet.paletteCount; palette++)
            sheet.buildModuleImages(palette, 0, -1, -1);
        sheet.freeImageData();
        return sheet;
    }

    static byte[] readResource(String name) throws Exception
    {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies byte by byte until read returns -1; a missing resource gives a null stream, so
        // the read throws.
        for (int b = in.read(); b >= 0; b = in.read())
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    protected final void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // font is assigned before its metrics are set, so both are checked; sprite is loaded
        // first, so it is set whenever font is.
        if (font == null || font.fontMetrics == null)
            return;
        sprite.paintAnimFrame(graphics, 0, animIndex, getWidth() / 2, getHeight() / 2, 0);
        font.drawString(graphics, text, getWidth() / 2, getHeight() / 2 + 24, Graphics.HCENTER | Graphics.TOP);
    }

    static void release()
    {
        running = false;
        SoundState.shutdownPending = true;
    }

}
