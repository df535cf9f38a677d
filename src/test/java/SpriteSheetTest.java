import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public final class SpriteSheetTest
{

    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00, W = 0xFFFFFFFF;
    static final int PIXELS = 16777216;

    /** Little-endian fields in the format that SpriteSheet.load reads. */
    static final class Bytes
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... values)
        {
            for (int v : values)
                out.write(v);
            return this;
        }

        Bytes s(int... values)
        {
            for (int v : values)
                b(v, v >> 8);
            return this;
        }

        Bytes i(int... values)
        {
            for (int v : values)
                s(v, v >> 16);
            return this;
        }
    }

    static SpriteSheet load(Bytes bytes, int firstModule, int lastModule)
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(bytes.out.toByteArray(), 0, firstModule, lastModule);
        return sheet;
    }

    // Paints into a blank 16 x 16 image and reads its pixels back.
    static int[] paint(Consumer<Graphics> draw)
    {
        Image image = Image.createImage(16, 16);
        draw.accept(image.getGraphics());
        int[] pixels = new int[256];
        image.getRGB(pixels, 0, 16, 0, 0, 16, 16);
        return pixels;
    }

    // The 2 x 2 block at x, y, row by row.
    static int[] block(int[] pixels, int x, int y)
    {
        return new int[] { pixels[y * 16 + x], pixels[y * 16 + x + 1], pixels[y * 16 + x + 16], pixels[y * 16 + x + 17] };
    }

    // One 2 x 2 module of R, G, B, Y; frame 0 has it at (1, 1), frame 1 too with the module flag 1;
    // animation 0 shows frame 0 at (2, 0), then with the entry flag 1.
    static SpriteSheet paintSheet()
    {
        return load(new Bytes().s(0).i(PIXELS).s(1).b(2, 2)
                .s(2).b(0, 1, 1, 0, 0, 1, 1, 1)
                .s(2).b(1, 0).s(0).b(1, 0).s(1).i(0, 0)
                .s(2).b(0, 0, 2, 0, 0, 0, 0, 2, 0, 1)
                .s(1).b(2, 0).s(0)
                .s(-30584).b(1, 4).i(R, G, B, Y)
                .s(22018).s(4).b(0, 1, 2, 3), 0, -1);
    }

    // Module 0 is 300 x 1 at (300, 2), module 1 is 2 x 1; sizes and positions in shorts, one wide
    // frame-module entry with module 0 at (300, -3), a 256-colour 16-bit palette.
    static Bytes wideSheet()
    {
        Bytes bytes = new Bytes().s(0).i(PIXELS | 1024 | 32 | 16).s(2).s(300, 2, 300, 1, 1, 2, 2, 1)
                .s(1).b(0).s(300, -3).b(0)
                .s(1).b(1, 0).s(0).i(0)
                .s(1).b(0, 0, 0, 0, 0)
                .s(1).b(1, 0).s(0)
                .s(21781).b(1, 0).s(0xFFFF, 0x7C00);
        for (int color = 2; color < 256; color++)
            bytes.s(0x8000);
        return bytes.s(22018).s(3).b(9, 9, 9).s(2).b(4, 5);
    }

    @Before
    public void startMidlet() throws Exception
    {
        MidletStart.start();
    }

    @After
    public void dropAlphaSource()
    {
        SpriteSheet.alphaSource = null;
    }

    @Test
    public void loadReadsSheet()
    {
        SpriteSheet sheet = load(wideSheet(), 1, 1);
        assertEquals(300, sheet.moduleX[0]);
        assertEquals(2, sheet.moduleY[0]);
        assertEquals(300, sheet.moduleWidth[0]);
        assertEquals(1, sheet.moduleHeight[1]);
        assertEquals(6, sheet.frameModules.length);
        assertEquals(1, sheet.frameModuleCounts[0]);
        assertEquals(1, sheet.getAnimFrameCount(0));
        assertEquals(256, sheet.palettes[0].length);
        assertEquals(0xFFF8F8F8, sheet.palettes[0][0]);
        assertEquals(0x00F80000, sheet.palettes[0][1]);
        assertTrue(sheet.hasAlpha);
        // only module 1 keeps its pixel data
        assertArrayEquals(new short[] { -1, 0 }, sheet.moduleDataOffsets);
        assertArrayEquals(new byte[] { 4, 5 }, sheet.imageData);
    }

    @Test
    public void loadReadsBytePositionsAndArgbPalette()
    {
        SpriteSheet sheet = load(new Bytes().s(0).i(PIXELS | 2).s(1).b(5, 6, 2, 1)
                .s(1).b(0, 0, 0, 0).s(1).b(1, 0).s(0).i(0).s(1).b(0, 0, 0, 0, 0).s(1).b(1, 0).s(0)
                .s(-30584).b(1, 2).i(0xFF112233, 0x80000000)
                .s(22018).s(2).b(1, 0), 0, -1);
        assertEquals(5, sheet.moduleX[0]);
        assertEquals(6, sheet.moduleY[0]);
        assertEquals(2, sheet.moduleWidth[0]);
        assertEquals(4, sheet.frameModules.length);
        assertArrayEquals(new int[] { 0xFF112233, 0x80000000 }, sheet.palettes[0]);
        assertTrue(sheet.hasAlpha);
        assertArrayEquals(new byte[] { 1, 0 }, sheet.imageData);
    }

    @Test
    public void loadOfSheetWithNoModulesStopsAfterAnimations()
    {
        SpriteSheet sheet = load(new Bytes().s(0).i(PIXELS).s(0).s(0).s(0)
                .s(1).b(0, 0, 0, 0, 0).s(1).b(1, 0).s(0)
                .s(-30584).b(1, 1).i(R), 0, -1);
        assertEquals(1, sheet.getAnimFrameCount(0));
        assertNull(sheet.palettes);
        assertNull(sheet.imageData);
    }

    @Test
    public void decodesEachPixelFormat()
    {
        int[][] cases = {
            { 10225, 0x83, 5, 1, 2, 0x83, 7 }, { 5, 5, 5, 1, 2, 7, 7, 7 },
            { 5632, 0x12, 0x34, 0x56, 0x78 }, { 1, 2, 3, 4, 5, 6, 7, 8 },
            { 1024, 0x1B, 0xE4 }, { 0, 1, 2, 3, 3, 2, 1, 0 },
            { 512, 0xB2 }, { 1, 0, 1, 1, 0, 0, 1, 0 },
            { 22018, 9, 8, 7, 6, 5, 4, 3, 2 }, { 9, 8, 7, 6, 5, 4, 3, 2 },
        };
        for (int c = 0; c < cases.length; c += 2)
        {
            Bytes bytes = new Bytes().s(0).i(PIXELS).s(1).b(8, 1).s(0).s(0).s(0).s(0).s(-30584).b(1, 16);
            for (int color = 0; color < 16; color++)
                bytes.i(0xFF000000 | color);
            bytes.s(cases[c][0]).s(cases[c].length - 1);
            for (int i = 1; i < cases[c].length; i++)
                bytes.b(cases[c][i]);
            SpriteSheet sheet = load(bytes, 0, -1);
            int[] indices = cases[c + 1];
            int[] colors = new int[8];
            for (int i = 0; i < 8; i++)
                colors[i] = 0xFF000000 | indices[i];
            assertArrayEquals(indices, Arrays.copyOf(sheet.getModuleIndices(0, 0), 8));
            // decoding starts at the given index of pixelBuffer
            assertArrayEquals(colors, Arrays.copyOfRange(sheet.getModulePixels(0, 3), 3, 11));
        }
    }

    @Test
    public void buildsModuleImagesPerPaletteWithAlphaSource()
    {
        // two palettes; module 0 is 1 x 1, module 1 is 2 x 1 with indices 0, 1
        Bytes bytes = new Bytes().s(0).i(PIXELS).s(2).b(1, 1, 2, 1).s(0).s(0).s(0).s(0)
                .s(-30584).b(2, 2).i(R, G, B, Y).s(22018).s(1).b(0).s(2).b(0, 1);
        SpriteSheet sheet = load(bytes, 0, -1);
        sheet.buildModuleImages(0, 0, -1, -1);
        sheet.buildModuleImages(1, 0, -1, 0);
        assertSame(sheet.moduleImages[0][1], sheet.moduleImages[1][1]);
        int[] pixels = new int[2];
        sheet.moduleImages[0][1].getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { R, G }, pixels);

        sheet = load(bytes, 0, -1);
        sheet.buildModuleImages(1, 0, -1, -1);
        sheet.moduleImages[1][1].getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { B, Y }, pixels);

        // The alpha sheet's module 0 differs in size, so only module 1 takes its alpha; module 1's
        // data starts past byte 32767.
        Bytes alpha = new Bytes().s(0).i(PIXELS).s(2).b(1, 2, 2, 1).s(0).s(0).s(0).s(0)
                .s(-30584).b(1, 2).i(0xFF000040, 0xFF0000C0).s(22018).s(32768);
        alpha.out.write(new byte[32768], 0, 32768);
        SpriteSheet.alphaSource = load(alpha.s(2).b(0, 1), 0, -1);
        sheet = load(bytes, 0, -1);
        sheet.buildModuleImages(0, 0, -1, -1);
        sheet.moduleImages[0][1].getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { 0x40FF0000, 0xC000FF00 }, pixels);
        sheet.moduleImages[0][0].getRGB(pixels, 0, 1, 0, 0, 1, 1);
        assertEquals(R, pixels[0]);
    }

    @Test
    public void buildsModuleWiderThan255AtFullSize()
    {
        SpriteSheet sheet = load(new Bytes().s(0).i(PIXELS | 16).s(1).s(257, 1).s(0).s(0).s(0).s(0)
                .s(-30584).b(1, 1).i(R).s(10225).s(6).b(0xFF, 0, 0xFF, 0, 0x83, 0), 0, -1);
        sheet.buildModuleImages(0, 0, -1, -1);
        assertEquals(257, sheet.moduleImages[0][0].getWidth());
        assertEquals(1, sheet.moduleImages[0][0].getHeight());
    }

    @Test
    public void paintsFramesWithFlipsThroughImagesAndPixels()
    {
        for (int built = 0; built < 2; built++)
        {
            SpriteSheet sheet = paintSheet();
            if (built == 1)
                sheet.buildModuleImages(0, 0, -1, -1);
            assertArrayEquals(new int[] { R, G, B, Y }, block(paint(g -> sheet.paintFrame(g, 0, 3, 3, 0)), 4, 4));
            assertArrayEquals(new int[] { G, R, Y, B }, block(paint(g -> sheet.paintFrame(g, 0, 3, 3, 1)), 0, 4));
            assertArrayEquals(new int[] { B, Y, R, G }, block(paint(g -> sheet.paintFrame(g, 0, 3, 3, 2)), 4, 0));
            // module flag 1 flips the module in place
            assertArrayEquals(new int[] { G, R, Y, B }, block(paint(g -> sheet.paintFrame(g, 1, 3, 3, 0)), 4, 4));
            assertArrayEquals(new int[] { R, G, B, Y }, block(paint(g -> sheet.paintAnimFrame(g, 0, 0, 3, 3, 0)), 6, 4));
            // entry flag 1 flips the frame about x + 2
            assertArrayEquals(new int[] { G, R, Y, B }, block(paint(g -> sheet.paintAnimFrame(g, 0, 1, 3, 3, 0)), 2, 4));
        }
    }

    @Test
    public void frameGeometry()
    {
        // frame 0: a 2 x 2 module at (1, 1) and a 3 x 1 module at (-2, 4); animation 0: frames 0, 1, 0
        SpriteSheet sheet = load(new Bytes().s(0).i(PIXELS).s(2).b(2, 2, 3, 1)
                .s(3).b(0, 1, 1, 0, 1, -2, 4, 0, 1, 0, 0, 0)
                .s(2).b(2, 0).s(0).b(1, 0).s(2).i(0, 0)
                .s(3).b(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                .s(1).b(3, 0).s(0), 0, -1);
        int[] rect = new int[4];
        sheet.getFrameRect(rect, 0, 10, 20, 0);
        assertArrayEquals(new int[] { 8, 21, 13, 25 }, rect);
        sheet.getFrameRect(rect, 0, 10, 20, 3);
        assertArrayEquals(new int[] { 7, 15, 12, 19 }, rect);
        assertEquals(3, sheet.getAnimFrameCount(0));
        assertEquals(1, sheet.getAnimFrame(0, 1));
        assertEquals(3, sheet.getFrameModuleWidth(0, 1));

        sheet = load(wideSheet(), 0, -1);
        sheet.getFrameRect(rect, 0, 0, 0, 0);
        assertArrayEquals(new int[] { 300, -3, 600, -2 }, rect);
    }

    // Glyph A is 3 x 5 (animation entry 0), glyph B 2 x 5 (entry 1); palette 0 is blue, palette 1 red.
    static SpriteSheet font()
    {
        SpriteSheet font = load(new Bytes().s(0).i(PIXELS).s(2).b(3, 5, 2, 5)
                .s(2).b(0, 0, 0, 0, 1, 0, 0, 0)
                .s(2).b(1, 0).s(0).b(1, 0).s(1).i(0, 0)
                .s(2).b(0, 0, 0, 0, 0, 1, 0, 0, 0, 0)
                .s(1).b(2, 0).s(0)
                .s(-30584).b(2, 1).i(B, R)
                .s(10225).s(2).b(0x8F, 0).s(2).b(0x8A, 0), 0, -1);
        font.charMap = new byte[1][256];
        font.charMap[0]['B'] = 1;
        font.fontMetrics = new short[] { 1, 2, 5, 4 };
        return font;
    }

    @Test
    public void measuresText()
    {
        SpriteSheet font = font();
        font.measureText("AB A".getBytes(), 0, 4);
        assertEquals(14, SpriteSheet.textWidth);
        assertEquals(5, SpriteSheet.textHeight);
        font.measureText("A\nB\u000c1".getBytes(), 0, 5);
        assertEquals(3, SpriteSheet.textWidth);
        assertEquals(12, SpriteSheet.textHeight);
    }

    @Test
    public void drawsStringAtAnchors()
    {
        SpriteSheet font = font();
        int[] pixels = paint(g -> font.drawString(g, "AB".getBytes(), 10, 10, Graphics.RIGHT | Graphics.BOTTOM));
        assertEquals(W, pixels[5 * 16 + 3]);
        assertEquals(B, pixels[5 * 16 + 4]);
        assertEquals(B, pixels[9 * 16 + 9]);
        assertEquals(W, pixels[9 * 16 + 10]);
        pixels = paint(g -> font.drawString(g, "A".getBytes(), 10, 10, Graphics.HCENTER | Graphics.VCENTER));
        assertEquals(W, pixels[8 * 16 + 8]);
        assertEquals(B, pixels[8 * 16 + 9]);
        assertEquals(W, pixels[7 * 16 + 9]);
        // byte 12 switches to the palette of the digit after it, and the switch stays
        pixels = paint(g -> font.drawString(g, "A\u000c1B".getBytes(), 0, 0, 0));
        assertEquals(B, pixels[0]);
        assertEquals(R, pixels[4]);
        assertEquals(1, font.currentPalette);
    }

    @Test
    public void drawsTextLinesAtVerticalAnchors()
    {
        SpriteSheet font = font();
        // two lines of 5 with a spacing of 2: 12 high
        int[] pixels = paint(g -> font.drawText(g, "A\nB".getBytes(), 0, 16, Graphics.BOTTOM));
        assertEquals(W, pixels[3 * 16]);
        assertEquals(B, pixels[4 * 16 + 2]);
        assertEquals(W, pixels[11 * 16 + 2]);
        assertEquals(B, pixels[11 * 16 + 1]);
        pixels = paint(g -> font.drawText(g, "A\nB".getBytes(), 0, 8, Graphics.VCENTER));
        assertEquals(W, pixels[1 * 16]);
        assertEquals(B, pixels[2 * 16]);
        assertEquals(B, pixels[13 * 16 + 1]);
        assertEquals(W, pixels[14 * 16]);
    }

    @Test
    public void freedSheetDrawsOnlyItsImages()
    {
        SpriteSheet sheet = paintSheet();
        sheet.buildModuleImages(0, 0, -1, -1);
        sheet.freeImageData();
        assertNull(sheet.getModulePixels(0, 0));
        assertArrayEquals(new int[] { R, G, B, Y }, block(paint(g -> sheet.paintFrame(g, 0, 3, 3, 0)), 4, 4));
    }

}
