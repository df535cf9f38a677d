/*
 * Parses a packed binary sprite sheet of modules (sized rectangles of encoded palette-indexed
 * pixels), frames (lists of positioned modules) and animations (lists of positioned frames), then
 * draws them with flips and palettes, and also lays out bitmap-font text. load reads the layout
 * tables and copies the encoded pixels for a chosen module range; buildModuleImages can then cache
 * one Image per module and palette, after which freeImageData may drop the encoded data. Drawing
 * descends paintAnimFrame, paintFrame, paintFrameModule, paintModule, adding offsets and XOR-ing
 * flip flags at each level, and falls back to decoding into the static pixelBuffer when no cached
 * Image exists. Text uses animation 0 as its glyph set: measureText fills static glyph arrays that
 * drawString reads right after, and drawText feeds drawString one line at a time through the
 * static textStart/textEnd range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {
   // maps the flip flags to a Sprite transform
   static int[] transforms = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   /**
    * Shared decode target for getModulePixels, getModuleIndices and drawPixels; it must hold
    * width*height entries for the largest module, plus one more row when a vertical flip is drawn
    * from it.
    */
   static int[] pixelBuffer;
   int moduleCount;
   /**
    * Module positions are allocated only when flag bit 2 or 32 is set in load, so these may stay
    * null.
    */
   short[] moduleX;
   short[] moduleY;
   short[] moduleWidth;
   short[] moduleHeight;
   byte[] frameModuleCounts;
   /**
    * Index of each frame's first record in frameModules; records are 4 bytes (module, dx, dy,
    * flags) or 6 bytes when wideOffsets (module, 16-bit dx, 16-bit dy, flags).
    */
   short[] frameModuleStarts;
   byte[] frameModules;
   byte[] animFrameCounts;
   /**
    * Index of each animation's first 5-byte record in animFrames: frame, one byte not read here,
    * dx, dy, flags.
    */
   short[] animFrameStarts;
   byte[] animFrames;
   /**
    * Sixteen slots, of which the first paletteCount are filled by load; currentPalette picks the
    * one used for decoding and for cached images.
    */
   int[][] palettes;
   int paletteCount;
   int currentPalette;
   /**
    * Set by load when any palette color is not fully opaque; passed to drawPixels so uncached
    * modules draw with alpha.
    */
   boolean hasAlpha;
   /**
    * When set, buildModuleImages takes each module's alpha from the matching module of this sheet.
    */
   static SpriteSheet alphaSource;
   short pixelFormat;
   byte[] imageData;
   /**
    * Start of each module's encoded bytes in imageData, or -1 for modules outside the range given
    * to load; read back with & 0xFFFF.
    */
   short[] moduleDataOffsets;
   Image[][] moduleImages;
   /**
    * Chosen by flag bit 1024 in load; selects 6-byte frame-module records with 16-bit signed
    * offsets instead of 4-byte records with 8-bit signed offsets.
    */
   boolean wideOffsets;
   static int textWidth;
   static int textHeight;
   /**
    * Per-glyph pen position and animation-frame index, written by measureText and consumed in the
    * same order by drawString.
    */
   static int[] glyphX = new int[100];
   static int[] glyphY = new int[100];
   static byte[] glyphFrame = new byte[100];
   /**
    * Indexed first by GraphicsUtil.fontIndex and then by character code; each entry is a frame
    * index within animation 0.
    */
   byte[][] charMap;
   short[] fontMetrics;
   /**
    * A value of -1 means drawString covers the whole text array; drawText sets both for each line
    * and resets them afterwards.
    */
   static int textStart = -1;
   static int textEnd = -1;

   /**
    * Reads a sheet whose numbers are little-endian, starting at offset; only modules
    * firstModule..lastModule keep their pixel data, and lastModule -1 means through the last
    * module. The layout tables are always read in full so frames can refer to any module. Any
    * exception ends parsing and leaves the fields filled so far.
    */
   final void load(byte[] data, int offset, int firstModule, int lastModule) {
      try {
         System.gc();
         // skip the two-byte header
         offset++;
         offset++;
         // Four flag bytes, least significant first; bits 2, 16, 32, 1024 and 16777216 each switch
         // a section's layout below.
         int flags = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
         this.wideOffsets = (flags & 1024) != 0;
         this.moduleCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if (lastModule == -1) {
            lastModule = this.moduleCount - 1;
         }

         if (this.moduleCount > 0) {
            // 34 is bit 2 or bit 32, the two ways positions can be stored, so the arrays exist
            // whenever either layout is used.
            if ((flags & 34) != 0) {
               this.moduleX = new short[this.moduleCount];
               this.moduleY = new short[this.moduleCount];
            }

            this.moduleWidth = new short[this.moduleCount];
            this.moduleHeight = new short[this.moduleCount];

            for(int module = 0; module < this.moduleCount; ++module) {
               if ((flags & 2) != 0) {
                  this.moduleX[module] = (short)(data[offset++] & 255);
                  this.moduleY[module] = (short)(data[offset++] & 255);
               } else if ((flags & 32) != 0) {
                  this.moduleX[module] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                  this.moduleY[module] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               }

               if ((flags & 16) != 0) {
                  this.moduleWidth[module] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                  this.moduleHeight[module] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
               } else {
                  this.moduleWidth[module] = (short)(data[offset++] & 255);
                  this.moduleHeight[module] = (short)(data[offset++] & 255);
               }
            }
         }

         int frameModuleTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if (frameModuleTotal > 0) {
            // Each record is 6 bytes with wide offsets, else 4 (the shift by 2); they are copied
            // raw and decoded on demand by the frame accessors.
            this.frameModules = new byte[this.wideOffsets ? frameModuleTotal * 6 : frameModuleTotal << 2];
            System.arraycopy(data, offset, this.frameModules, 0, this.frameModules.length);
            offset += this.frameModules.length;
         }

         int frameCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if (frameCount > 0) {
            this.frameModuleCounts = new byte[frameCount];
            this.frameModuleStarts = new short[frameCount];

            for(int frame = 0; frame < frameCount; ++frame) {
               // Per frame: one count byte, one byte skipped, then a 16-bit start index into
               // frameModules.
               this.frameModuleCounts[frame] = data[offset++];
               ++offset;
               this.frameModuleStarts[frame] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

            // skip the frame bounding boxes
            offset += frameCount << 2;
         }

         int animFrameTotal = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if (animFrameTotal > 0) {
            // Five bytes per animation frame, copied raw like the frame records.
            this.animFrames = new byte[animFrameTotal * 5];
            System.arraycopy(data, offset, this.animFrames, 0, this.animFrames.length);
            offset += this.animFrames.length;
         }

         int animCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if (animCount > 0) {
            this.animFrameCounts = new byte[animCount];
            this.animFrameStarts = new short[animCount];

            for(int anim = 0; anim < animCount; ++anim) {
               this.animFrameCounts[anim] = data[offset++];
               ++offset;
               this.animFrameStarts[anim] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
         }

         // A sheet without modules has no palette or pixel section to read.
         if (this.moduleCount <= 0) {
            System.gc();
            return;
         }

         if ((flags & 16777216) != 0) {
            short paletteFormat = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            // colorCount is one byte, so 0 is taken to mean 256 entries.
            this.paletteCount = data[offset++] & 255;
            int colorCount = data[offset++] & 255;
            if (colorCount == 0) {
               colorCount = 256;
            }

            this.palettes = new int[16][];

            for(int palette = 0; palette < this.paletteCount; ++palette) {
               this.palettes[palette] = new int[colorCount];
               // Palette formats other than the two handled here leave the palette allocated but
               // all zero.
               if (paletteFormat == -30584) {
                  // 32-bit ARGB colors
                  for(int color = 0; color < colorCount; ++color) {
                     int argb = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
                     if ((argb & 0xFF000000) != 0xFF000000) {
                        this.hasAlpha = true;
                     }

                     this.palettes[palette][color] = argb;
                  }
               } else if (paletteFormat == 21781) {
                  // 16-bit colors with a one-bit alpha
                  for(int color = 0; color < colorCount; ++color) {
                     int packed = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
                     int alpha = 0xFF000000;
                     if ((packed & 32768) != 32768) {
                        alpha = 0;
                        this.hasAlpha = true;
                     }

                     // Bit 15 is the opaque flag and the three 5-bit fields are moved to the top
                     // of each 8-bit channel; packed 0xFFFF gives 0xFF000000 | 0xF80000 | 0xF800 |
                     // 0xF8 = 0xFFF8F8F8.
                     this.palettes[palette][color] = alpha | (packed & 31744) << 9 | (packed & 992) << 6 | (packed & 31) << 3;
                  }
               }
            }

            this.pixelFormat = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            // Each module's pixels follow as a 2-byte size and that many bytes; a first pass sizes
            // imageData and assigns packed offsets, a second pass copies. With sizes 10, 20, 30
            // and the range 1..2, offsets become -1, 0, 20 and imageData is 50 bytes.
            if (this.moduleCount > 0) {
               this.moduleDataOffsets = new short[this.moduleCount];
               int dataSize = 0;
               int position = offset;
               int module = 0;

               // Modules before the range are stepped over by their size but get no offset.
               while(module < firstModule) {
                  int size = (data[position] & 255) + ((data[position + 1] & 255) << 8);
                  position += 2;
                  position += size;
                  this.moduleDataOffsets[module++] = -1;
               }

               while(module <= lastModule) {
                  int size = (data[position] & 255) + ((data[position + 1] & 255) << 8);
                  position += 2;
                  this.moduleDataOffsets[module++] = (short)dataSize;
                  position += size;
                  dataSize += size;
               }

               while(module < this.moduleCount) {
                  this.moduleDataOffsets[module++] = -1;
               }

               this.imageData = new byte[dataSize];

               // The second pass rereads every size from the original offset so the read position
               // stays aligned even for skipped modules.
               for(int i = 0; i < this.moduleCount; ++i) {
                  int size = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
                  offset += 2;
                  if (this.moduleDataOffsets[i] != -1) {
                     System.arraycopy(data, offset, this.imageData, this.moduleDataOffsets[i] & 0xFFFF, size);
                  }

                  offset += size;
               }
            }
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   // takes the alpha of each pixel from the matching module of alphaSource
   private void applyAlphaMask(int module, int[] pixels) {
      // Replaces only the alpha byte of each pixel, and only when alphaSource has the same module
      // count, the same module size and one byte per pixel (format 22018); otherwise pixels is
      // left unchanged.
      int width = this.moduleWidth[module] & 0xFFFF;
      int height = this.moduleHeight[module] & 0xFFFF;
      int size = width * height;
      if (this.moduleCount == alphaSource.moduleCount && width == (alphaSource.moduleWidth[module] & 0xFFFF) && height == (alphaSource.moduleHeight[module] & 0xFFFF) && alphaSource.pixelFormat == 22018) {
         int start = alphaSource.moduleDataOffsets[module] & 0xFFFF;

         for(int i = 0; i < size; ++i) {
            int index = alphaSource.imageData[start + i] & 255;
            // The alpha is the low byte of the alpha sheet's palette-0 color, so an entry
            // 0xFF000080 gives alpha 0x80.
            int alpha = alphaSource.palettes[0][index] & 255;
            pixels[i] = pixels[i] & 0x00FFFFFF | alpha << 24;
         }
      }

   }

   /**
    * Fills the Image cache of one palette for a module range (lastModule -1 means the last
    * module). With copyFrom >= 0 the range reuses the Image objects already built for palette
    * copyFrom, so that palette must have been built first.
    */
   final void buildModuleImages(int palette, int firstModule, int lastModule, int copyFrom) {
      if (this.moduleCount != 0) {
         if (lastModule == -1) {
            lastModule = this.moduleCount - 1;
         }

         if (this.moduleImages == null) {
            // The outer array has paletteCount slots, so palette must be below the paletteCount
            // seen on first use.
            this.moduleImages = new Image[this.paletteCount][];
         }

         if (this.moduleImages[palette] == null) {
            this.moduleImages[palette] = new Image[this.moduleCount];
         }

         if (copyFrom >= 0) {
            for(int module = firstModule; module <= lastModule; ++module) {
               this.moduleImages[palette][module] = this.moduleImages[copyFrom][module];
            }
         } else {
            // getModulePixels decodes with currentPalette, so it is switched to the target palette
            // for the loop and restored afterwards.
            int previousPalette = this.currentPalette;
            this.currentPalette = palette;
            System.gc();

            for(int module = firstModule; module <= lastModule; ++module) {
               if (this.moduleWidth[module] != -1) {
                  int width = this.moduleWidth[module] & 0xFFFF;
                  int height = this.moduleHeight[module] & 0xFFFF;
                  if (width != 0 && height != 0) {
                     // Decodes into the shared pixelBuffer; each Image is created before the next
                     // module overwrites the buffer.
                     int[] pixels = this.getModulePixels(module, 0);
                     if (alphaSource != null && pixels != null) {
                        this.applyAlphaMask(module, pixels);
                     }

                     if (pixels != null) {
                        // Images are created with alpha processing only if some pixel is not fully
                        // opaque.
                        boolean transparent = false;
                        int size = width * height;

                        for(int i = 0; i < size; ++i) {
                           if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                              transparent = true;
                              break;
                           }
                        }

                        this.moduleImages[palette][module] = Image.createRGBImage(pixels, width, height, transparent);
                     }
                  }
               }
            }

            System.gc();
            this.currentPalette = previousPalette;
         }

         System.gc();
      }
   }

   /**
    * Drops the encoded pixels and palettes; afterwards getModulePixels returns null, so
    * paintModule can draw only modules already cached by buildModuleImages.
    */
   final void freeImageData() {
      this.palettes = null;
      this.imageData = null;
      this.moduleDataOffsets = null;
      System.gc();
   }

   final int getAnimFrameCount(int anim) {
      return this.animFrameCounts[anim] & 255;
   }

   /**
    * Wide records join an unsigned low byte with a signed high byte, so bytes 0xF6, 0xFF give 246
    * - 256 = -10; narrow records hold a signed byte.
    */
   private int getFrameModuleX(int frame, int index) {
      if (this.wideOffsets) {
         int offset = (this.frameModuleStarts[frame] + index) * 6;
         return (this.frameModules[offset + 1] & 255) + (this.frameModules[offset + 2] << 8);
      } else {
         // Addition binds before the shift, so this is (start + index) * 4.
         int offset = this.frameModuleStarts[frame] + index << 2;
         return this.frameModules[offset + 1];
      }
   }

   private int getFrameModuleY(int frame, int index) {
      if (this.wideOffsets) {
         int offset = (this.frameModuleStarts[frame] + index) * 6;
         return (this.frameModules[offset + 3] & 255) + (this.frameModules[offset + 4] << 8);
      } else {
         int offset = this.frameModuleStarts[frame] + index << 2;
         return this.frameModules[offset + 2];
      }
   }

   /**
    * The module number is one unsigned byte, so frames can place modules 0 to 255.
    */
   final int getFrameModuleWidth(int frame, int index) {
      int offset = this.wideOffsets ? (this.frameModuleStarts[frame] + index) * 6 : this.frameModuleStarts[frame] + index << 2;
      int module = this.frameModules[offset] & 255;
      return this.moduleWidth[module] & 0xFFFF;
   }

   private int getFrameModuleHeight(int frame, int index) {
      int offset = this.wideOffsets ? (this.frameModuleStarts[frame] + index) * 6 : this.frameModuleStarts[frame] + index << 2;
      int module = this.frameModules[offset] & 255;
      return this.moduleHeight[module] & 0xFFFF;
   }

   final int getAnimFrame(int anim, int index) {
      int offset = (this.animFrameStarts[anim] + index) * 5;
      return this.animFrames[offset] & 255;
   }

   /**
    * Offsets from the animation record are added only when flag bit 32 is set; the record's low 4
    * flag bits are XOR-ed into the caller's flips (& binds before ^).
    */
   private void getAnimFrameRect(int[] rect, int anim, int index, int x, int y, int flags) {
      int offset = (this.animFrameStarts[anim] + index) * 5;
      int frame = this.animFrames[offset] & 255;
      if ((flags & 32) != 0) {
         x = (flags & 1) != 0 ? x + this.animFrames[offset + 2] : x - this.animFrames[offset + 2];
         y = (flags & 2) != 0 ? y + this.animFrames[offset + 3] : y - this.animFrames[offset + 3];
      }

      this.getFrameRect(rect, frame, x, y, flags ^ this.animFrames[offset + 4] & 15);
   }

   /**
    * Builds the union box of all modules of a frame relative to its origin, then places it at x,
    * y, mirrored when a flip bit is set. For a union spanning left -5 and width 20, x = 100 gives
    * 95..115 unflipped and 100 - 15 = 85..105 with bit 1.
    */
   final void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
      // Seeds the box from module 0, then grows it with each further module.
      this.getFrameModuleRect(rect, frame, 0);
      int count = this.frameModuleCounts[frame] & 255;
      int left = rect[0];
      int top = rect[1];
      int width = rect[2] - rect[0];
      int height = rect[3] - rect[1];

      for(int i = 1; i < count; ++i) {
         this.getFrameModuleRect(rect, frame, i);
         if (rect[0] < left) {
            width += left - rect[0];
            left = rect[0];
         }

         if (rect[1] < top) {
            height += top - rect[1];
            top = rect[1];
         }

         if (rect[2] > left + width) {
            width = rect[2] - left;
         }

         if (rect[3] > top + height) {
            height = rect[3] - top;
         }
      }

      int rectX = (flags & 1) != 0 ? x - (left + width) : x + left;
      int rectY = (flags & 2) != 0 ? y - (top + height) : y + top;
      rect[0] = rectX;
      rect[1] = rectY;
      rect[2] = rect[0] + width;
      rect[3] = rect[1] + height;
   }

   /**
    * Writes left, top, right and bottom of one frame module, unflipped and relative to the frame
    * origin.
    */
   private void getFrameModuleRect(int[] rect, int frame, int index) {
      rect[0] = this.getFrameModuleX(frame, index);
      rect[1] = this.getFrameModuleY(frame, index);
      rect[2] = rect[0] + this.getFrameModuleWidth(frame, index);
      rect[3] = rect[1] + this.getFrameModuleHeight(frame, index);
   }

   /**
    * Adds the animation record's offsets, subtracting them on a flipped axis, and XOR-s the
    * record's low 4 flag bits into the caller's flips.
    */
   final void paintAnimFrame(Graphics graphics, int anim, int index, int x, int y, int flags) {
      int offset = (this.animFrameStarts[anim] + index) * 5;
      this.paintFrame(graphics, this.animFrames[offset] & 255, (flags & 1) != 0 ? x - this.animFrames[offset + 2] : x + this.animFrames[offset + 2], (flags & 2) != 0 ? y - this.animFrames[offset + 3] : y + this.animFrames[offset + 3], flags ^ this.animFrames[offset + 4] & 15);
   }

   final void paintFrame(Graphics graphics, int frame, int x, int y, int flags) {
      int count = this.frameModuleCounts[frame] & 255;

      for(int i = 0; i < count; ++i) {
         this.paintFrameModule(graphics, frame, i, x, y, flags);
      }

   }

   /**
    * On a flipped axis the offset is subtracted and the module's own size is also subtracted, so
    * the module lands mirrored about the origin. With dx 4, width 10 and x 100, it covers 104..114
    * unflipped and 86..96 with bit 1.
    */
   private void paintFrameModule(Graphics graphics, int frame, int index, int x, int y, int flags) {
      int offset = this.wideOffsets ? (this.frameModuleStarts[frame] + index) * 6 : this.frameModuleStarts[frame] + index << 2;
      int moduleFlags = this.frameModules[offset + (this.wideOffsets ? 5 : 3)] & 255;
      int module = this.frameModules[offset] & 255;
      int drawX;
      int drawY;
      if (this.wideOffsets) {
         int dx = (this.frameModules[offset + 1] & 255) + (this.frameModules[offset + 2] << 8);
         int dy = (this.frameModules[offset + 3] & 255) + (this.frameModules[offset + 4] << 8);
         drawX = (flags & 1) != 0 ? x - dx : x + dx;
         drawY = (flags & 2) != 0 ? y - dy : y + dy;
      } else {
         drawX = (flags & 1) != 0 ? x - this.frameModules[offset + 1] : x + this.frameModules[offset + 1];
         drawY = (flags & 2) != 0 ? y - this.frameModules[offset + 2] : y + this.frameModules[offset + 2];
      }

      if ((flags & 1) != 0) {
         drawX -= this.moduleWidth[module] & 0xFFFF;
      }

      if ((flags & 2) != 0) {
         drawY -= this.moduleHeight[module] & 0xFFFF;
      }

      // The module record's low 4 flag bits are XOR-ed with the inherited flips, so a module
      // flipped inside a flipped frame ends up unflipped.
      this.paintModule(graphics, module, drawX, drawY, flags ^ moduleFlags & 15);
   }

   private void paintModule(Graphics graphics, int module, int x, int y, int flags) {
      int width = this.moduleWidth[module] & 0xFFFF;
      int height = this.moduleHeight[module] & 0xFFFF;
      // Modules whose stored width is 255 are not drawn.
      if (width == 255) {
         return;
      }

      Image image = null;
      if (this.moduleImages != null && this.moduleImages[this.currentPalette] != null) {
         image = this.moduleImages[this.currentPalette][module];
      }

      // Without a cached Image for the current palette, the module is decoded into pixelBuffer and
      // the flips are applied to the pixels in drawPixels.
      if (image == null) {
         int[] pixels = this.getModulePixels(module, 0);
         if (pixels == null) {
            return;
         }

         drawPixels(graphics, pixels, x, y, width, height, flags, this.hasAlpha);
         return;
      }

      GraphicsUtil.drawRegion(graphics, image, 0, 0, width, height, transforms[flags], x, y, 0);
   }

   // decodes a module into pixelBuffer using the current palette
   final int[] getModulePixels(int module, int start) {
      if (this.imageData != null && this.moduleDataOffsets != null) {
         int width = this.moduleWidth[module] & 0xFFFF;
         int height = this.moduleHeight[module] & 0xFFFF;
         int[] buffer = pixelBuffer;
         int[] palette = this.palettes[this.currentPalette];
         if (palette == null) {
            return null;
         }

         byte[] source = this.imageData;
         int src = this.moduleDataOffsets[module] & 0xFFFF;
         int pos = start;
         int end = start + width * height;
         if (this.pixelFormat == 10225) {
            // run-length encoded indices
            while(pos < end) {
               int code = source[src++] & 255;
               // A byte above 127 starts a run: the low 7 bits count and the next byte is the
               // index, so 0x83, 0x05 gives three pixels of palette[5]; smaller bytes are a single
               // index.
               if (code > 127) {
                  int color = palette[source[src++] & 255];
                  code -= 128;
                  while(code-- > 0) {
                     buffer[pos++] = color;
                  }
               } else {
                  buffer[pos++] = palette[code];
               }
            }
         } else if (this.pixelFormat == 5632) {
            while(pos < end) {
               // Two 4-bit indices per byte, high nibble first; the 2- and 1-bit formats below
               // likewise read the most significant bits first.
               buffer[pos++] = palette[source[src] >> 4 & 15];
               buffer[pos++] = palette[source[src] & 15];
               ++src;
            }
         } else if (this.pixelFormat == 1024) {
            while(pos < end) {
               buffer[pos++] = palette[source[src] >> 6 & 3];
               buffer[pos++] = palette[source[src] >> 4 & 3];
               buffer[pos++] = palette[source[src] >> 2 & 3];
               buffer[pos++] = palette[source[src] & 3];
               ++src;
            }
         } else if (this.pixelFormat == 512) {
            while(pos < end) {
               buffer[pos++] = palette[source[src] >> 7 & 1];
               buffer[pos++] = palette[source[src] >> 6 & 1];
               buffer[pos++] = palette[source[src] >> 5 & 1];
               buffer[pos++] = palette[source[src] >> 4 & 1];
               buffer[pos++] = palette[source[src] >> 3 & 1];
               buffer[pos++] = palette[source[src] >> 2 & 1];
               buffer[pos++] = palette[source[src] >> 1 & 1];
               buffer[pos++] = palette[source[src] & 1];
               ++src;
            }
         } else if (this.pixelFormat == 22018) {
            while(pos < end) {
               buffer[pos++] = palette[source[src++] & 255];
            }
         }

         return buffer;
      }

      return null;
   }

   // decodes a module into pixelBuffer as raw palette indices
   final int[] getModuleIndices(int module, int start) {
      if (this.imageData != null && this.moduleDataOffsets != null) {
         int width = this.moduleWidth[module] & 0xFFFF;
         int height = this.moduleHeight[module] & 0xFFFF;
         int[] buffer = pixelBuffer;
         byte[] source = this.imageData;
         int src = this.moduleDataOffsets[module] & 0xFFFF;
         int pos = start;
         int end = start + width * height;
         if (this.pixelFormat == 10225) {
            while(pos < end) {
               int code = source[src++] & 255;
               if (code > 127) {
                  int index = source[src++] & 255;
                  code -= 128;
                  while(code-- > 0) {
                     buffer[pos++] = index;
                  }
               } else {
                  buffer[pos++] = code;
               }
            }
         } else if (this.pixelFormat == 5632) {
            while(pos < end) {
               buffer[pos++] = source[src] >> 4 & 15;
               buffer[pos++] = source[src] & 15;
               ++src;
            }
         } else if (this.pixelFormat == 1024) {
            while(pos < end) {
               buffer[pos++] = source[src] >> 6 & 3;
               buffer[pos++] = source[src] >> 4 & 3;
               buffer[pos++] = source[src] >> 2 & 3;
               buffer[pos++] = source[src] & 3;
               ++src;
            }
         } else if (this.pixelFormat == 512) {
            while(pos < end) {
               buffer[pos++] = source[src] >> 7 & 1;
               buffer[pos++] = source[src] >> 6 & 1;
               buffer[pos++] = source[src] >> 5 & 1;
               buffer[pos++] = source[src] >> 4 & 1;
               buffer[pos++] = source[src] >> 3 & 1;
               buffer[pos++] = source[src] >> 2 & 1;
               buffer[pos++] = source[src] >> 1 & 1;
               buffer[pos++] = source[src] & 1;
               ++src;
            }
         } else if (this.pixelFormat == 22018) {
            while(pos < end) {
               buffer[pos++] = source[src++] & 255;
            }
         }

         return buffer;
      }

      return null;
   }

   /**
    * Flips the pixels in place, vertically for bit 2 and horizontally for bit 1, then draws them
    * through GraphicsUtil.drawRGB with a scan length of width.
    */
   private static void drawPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height, int flags, boolean alpha) {
      if ((flags & 2) != 0) {
         // swap rows, using the space after the pixels as a row buffer
         int rowStart = 0;
         int row = 0;
         // The row just past the image serves as a swap area, so pixels needs width*(height + 1)
         // entries. Only height/2 row pairs are swapped, so with height 5 rows 0-4 and 1-3 swap
         // and row 2 stays.
         int spareRow = width * height;
         int half = height / 2;

         while(row < half) {
            System.arraycopy(pixels, rowStart, pixels, spareRow, width);
            System.arraycopy(pixels, spareRow - (row + 1) * width, pixels, rowStart, width);
            System.arraycopy(pixels, spareRow, pixels, spareRow - (row + 1) * width, width);
            ++row;
            rowStart += width;
         }
      }

      if ((flags & 1) != 0) {
         int left = 0;
         int right = width - 1;
         int half = width / 2;

         for(int row = 0; row < height; ++row) {
            for(int i = 0; i < half; ++i) {
               int swap = pixels[left];
               pixels[left] = pixels[right];
               pixels[right] = swap;
               ++left;
               --right;
            }

            // After half swaps left has advanced half places; adding width - half moves it to the
            // next row's start, e.g. width 5: 2 + 3 = 5, and right becomes 9.
            left += width - half;
            right = left + width - 1;
         }
      }

      GraphicsUtil.drawRGB(graphics, pixels, 0, width, x, y, width, height, alpha);
   }

   /**
    * Lays out text[start..end) at origin 0,0: each character above 32 records its pen position and
    * glyph in the static arrays, then the pen advances by the glyph's width plus the glyph gap.
    * textWidth ends as the widest line without its trailing gap and textHeight as all lines with
    * spacing. Glyphs 6 and 7 wide with gap 1 give 7, then 15, then textWidth 14.
    */
   final void measureText(byte[] text, int start, int end) {
      textWidth = 0;
      textHeight = 0;
      int x = 0;
      int[] rect = new int[4];
      int glyphs = 0;

      for(int i = start; i < end; ++i) {
         int ch = text[i] & 255;
         if (ch > 32) {
            // The character map yields an index into animation 0, which getAnimFrameRect and
            // paintAnimFrame turn into a frame.
            int frame = this.charMap[GraphicsUtil.fontIndex][ch] & 255;
            glyphX[glyphs] = x;
            glyphY[glyphs] = textHeight;
            glyphFrame[glyphs] = (byte)frame;
            ++glyphs;
            // Called with zero position and flags, so the rect is the glyph frame's own extents
            // and its right minus left is the glyph width.
            this.getAnimFrameRect(rect, 0, frame, 0, 0, 0);
            // fontMetrics holds, in order, the gap between glyphs, the line spacing, the line height
            // and the width of a space.
            x += rect[2] - rect[0] + this.fontMetrics[0];
         } else if (ch == 32) {
            x += this.fontMetrics[3];
         } else if (ch == 10) {
            if (x > textWidth) {
               textWidth = x;
            }

            x = 0;
            // Control codes other than 10 and 12 add nothing to the layout.
            textHeight += this.fontMetrics[1] + this.fontMetrics[2];
         } else if (ch == 12) {
            // skip the palette digit that follows
            ++i;
         }
      }

      if (x > textWidth) {
         textWidth = x;
      }

      if (textWidth > 0) {
         textWidth -= this.fontMetrics[0];
      }

      // The last line adds its height without a following line spacing.
      textHeight += this.fontMetrics[2];
   }

   /**
    * Measures the current range first so the anchor can shift x and y by the full text size, then
    * paints each glyph at its recorded position.
    */
   final void drawString(Graphics graphics, byte[] text, int x, int y, int anchor) {
      int start = textStart >= 0 ? textStart : 0;
      int end = textEnd >= 0 ? textEnd : text.length;
      this.measureText(text, start, end);
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= textWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= textWidth >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= textHeight >> 1;
      }

      int glyph = 0;

      for(int i = start; i < end; ++i) {
         if ((text[i] & 255) == 12) {
            // Code 12 is followed by an ASCII digit selecting the palette, so '2' gives palette 2;
            // the choice stays in currentPalette after the call.
            this.currentPalette = text[i + 1] - 48;
            ++i;
         } else if ((text[i] & 255) > 32) {
            // The glyph counter advances only for characters above 32, the same test measureText
            // used, so it stays matched to the stored glyph positions.
            this.paintAnimFrame(graphics, 0, glyphFrame[glyph] & 255, x + glyphX[glyph], y + glyphY[glyph], 0);
            ++glyph;
         }
      }

   }

   /**
    * Splits the text at newline bytes and anchors the whole block vertically, then draws each line
    * top-anchored with the caller's horizontal anchor, so each line is aligned on its own. Three
    * lines of height 10 with spacing 2 give 34 pixels, and VCENTER moves y up by 17.
    */
   final void drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
      int lineCount = 0;
      int length = text.length;
      int[] lineEnds = new int[100];

      for(int i = 0; i < length; ++i) {
         if (text[i] == 10) {
            lineEnds[lineCount++] = i;
         }
      }

      lineEnds[lineCount++] = length;
      short lineHeight = this.fontMetrics[2];
      short lineSpacing = this.fontMetrics[1];
      int height = lineHeight * lineCount + lineSpacing * (lineCount - 1);
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= height >> 1;
      }

      int lineAnchor = Graphics.TOP | anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);

      for(int line = 0; line < lineCount; ++line) {
         // Each line starts one past the previous newline, so the newline bytes themselves are
         // never measured.
         textStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
         textEnd = lineEnds[line];
         this.drawString(graphics, text, x, y + line * (lineHeight + lineSpacing), lineAnchor);
      }

      // Reset so later direct drawString calls cover the whole array again.
      textStart = -1;
      textEnd = -1;
   }
}
