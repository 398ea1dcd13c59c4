/*
 * Decodes a GIF file into an ARGB canvas and uploads it to a texture for display. decode checks
 * size limits and the header, reads the global color table, decodes and uploads the first frame,
 * then scans ahead to record whether another image follows. Each readNextFrame call continues from
 * pos, applies the previous frame's disposal, reads extensions and one image, LZW-decodes its
 * indices through readLzw and paints them onto the persistent canvas. Frame rectangle, disposal
 * and savedPixels carry over between calls, so frames must be read in order, each followed by
 * uploadFrame to make it visible.
 */
package app.render;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.files.FileHandle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class GifDecoder {
   public final Pixmap texture;
   public final Texture renderer;
   public final int[] globalColors;
   /**
    * Canvas in ARGB that persists across frames so each frame draws over the previous result.
    */
   public final int[] pixels;
   /**
    * Reused for every frame that fits within the canvas size; larger frames get a fresh array.
    */
   public final byte[] indexBuffer;
   public final byte[] argbBytes;
   public final int width;
   public final int height;
   /**
    * Starts true; decode replaces it with whether another image descriptor follows the first
    * frame.
    */
   public boolean hasImage;
   public int frameCount;
   /**
    * Sum of decoded frame delays in seconds.
    */
   public float totalDelay;
   public int disposalMethod;
   public int frameLeft;
   public int frameTop;
   public int frameWidth;
   public int frameHeight;
   /**
    * Snapshot for disposal 3, allocated on first need and then reused.
    */
   public int[] savedPixels;
   public final int initialPos;
   public int pos;
   public boolean finished;
   public final byte[] data;
   /**
    * LZW dictionary of up to 4096 codes, the 12-bit limit; the stack has one extra slot for the
    * repeated first character added when a code is not yet defined.
    */
   public final short[] prefixTable = new short[4096];
   public final byte[] suffixTable = new byte[4096];
   public final byte[] stackBuffer = new byte[4097];

   public GifDecoder(byte[] data, int width, int height, int[] globalColors, int dataStart) {
      this.hasImage = true;
      this.data = data;
      this.width = width;
      this.height = height;
      this.globalColors = globalColors;
      this.initialPos = dataStart;
      this.pos = dataStart;
      this.pixels = new int[width * height];
      this.indexBuffer = new byte[width * height];
      this.argbBytes = new byte[width * height * 4];
      this.texture = new Pixmap(width, height, Pixmap.Format.RGBA8888);
      this.renderer = new Texture(this.texture);
      this.renderer.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
   }

   public static GifDecoder decode(FileHandle file) {
      GifDecoder result = null;

      try {
         // Reject files above 12 MiB.
         if (file.length() > 12582912L) {
            return null;
         } else {
            byte[] data = file.readBytes();
            // The header and logical screen descriptor end at byte 13; only the first three
            // signature bytes are compared, not the version.
            if (data.length < 14) {
               return null;
            } else if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
               // Width and height are little-endian 16-bit values in the logical screen
               // descriptor.
               int width = readShort(data, 6);
               int height = readShort(data, 8);
               // The product is taken in long to avoid int overflow; for example 2000 by 800 is
               // exactly 1,600,000 and is accepted.
               if (width > 0 && height > 0 && (long)width * (long)height <= 1600000L) {
                  int flags = data[10] & 255;
                  int pos = 13;
                  int[] globalColors = null;
                  if ((flags & 128) != 0) {
                     // Shift binds looser than +, so this is 2^((flags & 7) + 1); low bits 7 give
                     // 256 entries, or 768 bytes.
                     int tableSize = 1 << (flags & 7) + 1;
                     globalColors = readColorTable(data, pos, tableSize);
                     pos += tableSize * 3;
                  }

                  result = new GifDecoder(data, width, height, globalColors, pos);
                  if (!result.readNextFrame()) {
                     // A file whose first frame cannot be decoded releases both graphics objects
                     // before returning null.
                     result.renderer.dispose();
                     result.texture.dispose();
                     return null;
                  } else {
                     result.uploadFrame();
                     boolean hasImage = false;

                     // Look ahead for another image descriptor to tell whether the file is animated.
                     try {
                        // Walks blocks from the end of the first frame: 44 marks another image, 59
                        // the trailer, and 33 an extension, skipped as introducer plus label and
                        // then sub-blocks up to a zero length; any other byte stops the scan.
                        int scanPos = result.pos;

                        while(scanPos < data.length) {
                           int introducer = data[scanPos] & 255;
                           if (introducer == 44) {
                              hasImage = true;
                              break;
                           }

                           if (introducer == 59) {
                              break;
                           }

                           if (introducer != 33) {
                              break;
                           }

                           scanPos += 2;

                           while(scanPos < data.length) {
                              int blockSize = data[scanPos] & 255;
                              ++scanPos;
                              if (blockSize == 0) {
                                 break;
                              }

                              scanPos += blockSize;
                           }
                        }
                     } catch (RuntimeException e) {
                     }

                     result.hasImage = hasImage;
                     return result;
                  }
               } else {
                  return null;
               }
            } else {
               return null;
            }
         }
      } catch (Exception e) {
         // Any failure after construction releases the graphics objects so nothing leaks.
         if (result != null) {
            result.renderer.dispose();
            result.texture.dispose();
         }

         return null;
      }
   }

   /**
    * Little-endian; bytes 0x40, 0x01 give 320.
    */
   public static int readShort(byte[] data, int offset) {
      return data[offset] & 255 | (data[offset + 1] & 255) << 8;
   }

   public static int[] readColorTable(byte[] data, int offset, int count) {
      // At least 256 entries so any byte index stays in range even for a smaller table; missing
      // entries stay 0, and colors are packed as RGB with no alpha.
      int[] colors = new int[Math.max(256, count)];

      for(int i = 0; i < count; ++i) {
         int index = offset + i * 3;
         colors[i] = (data[index] & 255) << 16 | (data[index + 1] & 255) << 8 | data[index + 2] & 255;
      }

      return colors;
   }

   public final boolean readNextFrame() {
      byte[] data = this.data;
      int w = this.width;
      int h = this.height;

      try {
         int[] pixels = this.pixels;
         // Apply the previous frame's disposal before drawing the next one.
         if (this.frameCount > 0) {
            // Disposal 2 clears the previous frame's rectangle to fully transparent, clipped to
            // the canvas.
            if (this.disposalMethod == 2) {
               int left = this.frameLeft;
               int top = this.frameTop;
               int frameWidth = this.frameWidth;
               int frameHeight = this.frameHeight;
               int y = Math.max(0, top);

               for(int maxY = Math.min(h, top + frameHeight); y < maxY; ++y) {
                  int x = Math.max(0, left);

                  for(int maxX = Math.min(w, left + frameWidth); x < maxX; ++x) {
                     pixels[y * w + x] = 0;
                  }
               }
            } else if (this.disposalMethod == 3 && this.savedPixels != null) {
               // Disposal 3 restores the canvas as it was before the previous frame was drawn.
               System.arraycopy(this.savedPixels, 0, pixels, 0, pixels.length);
            }
         }

         // Defaults used when no graphic control extension precedes the image: no disposal, no
         // transparency and a delay of 10 hundredths.
         int disposal = 0;
         int transparentIndex = -1;
         int delay = 10;

         int introducer;
         // Consumes extensions until a non-extension introducer; running off the end of the data
         // returns false.
         while(true) {
            if (this.pos >= data.length) {
               return false;
            }

            introducer = data[this.pos++] & 255;
            if (introducer != 33) {
               break;
            }

            // Graphic control extension: disposal, delay and transparent index.
            if ((data[this.pos++] & 255) == 249) {
               // In the control block the packed byte is followed by the delay and then the
               // transparent index; pos jumps by the declared block size, and skipSubBlocks then
               // consumes the terminator, or skips the whole body for other extension labels.
               int blockSize = data[this.pos++] & 255;
               int packed = data[this.pos] & 255;
               disposal = packed >> 2 & 7;
               delay = readShort(data, this.pos + 1);
               transparentIndex = (packed & 1) != 0 ? data[this.pos + 3] & 255 : -1;
               this.pos += blockSize;
            }

            this.skipSubBlocks();
         }

         if (introducer == 44) {
            // The image descriptor is 9 bytes: left, top, width, height and a flags byte.
            int frameLeft = readShort(data, this.pos);
            int frameTop = readShort(data, this.pos + 2);
            int frameWidth = readShort(data, this.pos + 4);
            int frameHeight = readShort(data, this.pos + 6);
            int flags = data[this.pos + 8] & 255;
            this.pos += 9;
            int[] activeColors = this.globalColors;
            if ((flags & 128) != 0) {
               int tableSize = 1 << (flags & 7) + 1;
               activeColors = readColorTable(data, this.pos, tableSize);
               this.pos += tableSize * 3;
            }

            if (activeColors == null) {
               // With no table at all, every index maps to 0, which the alpha OR below turns into
               // opaque black.
               activeColors = new int[256];
            }

            // Frames more than twice the canvas size are rejected; a 100 by 100 canvas accepts up
            // to 200 by 200.
            if (frameWidth <= 0 || frameHeight <= 0 || frameWidth > w * 2 || frameHeight > h * 2) {
               return false;
            }

            // The snapshot is taken before drawing, so a later restore returns the canvas to its
            // state before this frame.
            if (disposal == 3) {
               if (this.savedPixels == null) {
                  this.savedPixels = new int[pixels.length];
               }

               System.arraycopy(pixels, 0, this.savedPixels, 0, pixels.length);
            }

            int frameSize = frameWidth * frameHeight;
            byte[] indices = frameSize <= this.indexBuffer.length ? this.indexBuffer : new byte[frameSize];
            this.readLzw(indices, frameSize);
            boolean interlace = (flags & 64) != 0;

            for(int frameY = 0; frameY < frameHeight; ++frameY) {
               int actualY;
               // Interlaced rows arrive in four passes: every 8th from 0, every 8th from 4, every
               // 4th from 2, then every 2nd from 1. With 10 rows the passes hold 2, 1, 2 and 5
               // rows, giving 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
               if (interlace) {
                  int pass1Rows = (frameHeight + 7) / 8;
                  int pass2Rows = (frameHeight + 3) / 8;
                  int pass3Rows = (frameHeight + 1) / 4;
                  if (frameY < pass1Rows) {
                     actualY = frameY * 8;
                  } else {
                     int row = frameY - pass1Rows;
                     if (row < pass2Rows) {
                        actualY = row * 8 + 4;
                     } else {
                        row -= pass2Rows;
                        if (row < pass3Rows) {
                           actualY = row * 4 + 2;
                        } else {
                           row -= pass3Rows;
                           actualY = row * 2 + 1;
                        }
                     }
                  }
               } else {
                  actualY = frameY;
               }

               int canvasY = actualY + frameTop;
               if (canvasY >= 0 && canvasY < h) {
                  int srcRowStart = frameY * frameWidth;

                  for(int frameX = 0; frameX < frameWidth; ++frameX) {
                     int canvasX = frameLeft + frameX;
                     if (canvasX >= 0 && canvasX < w) {
                        int colorIndex = indices[srcRowStart + frameX] & 255;
                        // The transparent index leaves the canvas pixel untouched; other colors
                        // are forced to full alpha.
                        if (colorIndex != transparentIndex) {
                           pixels[canvasY * w + canvasX] = activeColors[colorIndex] | -16777216;
                        }
                     }
                  }
               }
            }

            // Stored so the next call can apply this frame's disposal before drawing.
            this.disposalMethod = disposal;
            this.frameLeft = frameLeft;
            this.frameTop = frameTop;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            ++this.frameCount;
            // Delays below 2 hundredths of a second are treated as 10.
            this.totalDelay += (float)(delay < 2 ? 10 : delay) / 100.0F;
            return true;
         }

         return false;
      } catch (RuntimeException e) {
         return false;
      }
   }

   public final void readLzw(byte[] indexBuffer, int pixelCount) {
      int dataSize = this.data[this.pos++] & 255;
      // Minimum code sizes outside 2 to 11 are not decoded; the data is skipped and the indices
      // are left as they were.
      if (dataSize >= 2 && dataSize <= 11) {
         // With dataSize 8 the clear code is 256, the end code 257, the first free code 258, and
         // codes start at 9 bits.
         int clearCode = 1 << dataSize;
         int endCode = clearCode + 1;
         int nextCode = clearCode + 2;
         int codeSize = dataSize + 1;
         int codeMask = (1 << codeSize) - 1;

         for(int i = 0; i < clearCode; ++i) {
            this.prefixTable[i] = 0;
            this.suffixTable[i] = (byte)i;
         }

         int bitBuffer = 0;
         int bitCount = 0;
         int blockSize = 0;
         int pixelIndex = 0;
         int stackPointer = 0;
         int oldCode = -1;
         int firstChar = 0;
         boolean success = false;

         label162:
         while(pixelIndex < pixelCount) {
            // The stack holds a decoded string in reverse, so popping one entry per pixel emits it
            // in forward order before the next code is read.
            if (stackPointer != 0) {
               --stackPointer;
               indexBuffer[pixelIndex++] = this.stackBuffer[stackPointer];
            } else {
               // Bits are packed least significant first across sub-blocks, and blockSize counts
               // the bytes left in the current one; a zero-length sub-block is the data
               // terminator, after which pos already points past it.
               while(bitCount < codeSize) {
                  if (blockSize == 0) {
                     blockSize = this.data[this.pos++] & 255;
                     if (blockSize == 0) {
                        success = true;
                        break label162;
                     }
                  }

                  bitBuffer += (this.data[this.pos++] & 255) << bitCount;
                  bitCount += 8;
                  --blockSize;
               }

               int code = bitBuffer & codeMask;
               bitBuffer >>= codeSize;
               bitCount -= codeSize;
               // A code beyond the next free code, or the end code, stops decoding, as does
               // filling pixelCount.
               if (code > nextCode || code == endCode) {
                  break;
               }

               if (code == clearCode) {
                  codeSize = dataSize + 1;
                  codeMask = (1 << codeSize) - 1;
                  nextCode = clearCode + 2;
                  oldCode = -1;
               } else if (oldCode == -1) {
                  // The first code after a clear is always a root, so it is emitted directly.
                  indexBuffer[pixelIndex++] = this.suffixTable[code];
                  oldCode = code;
                  firstChar = code;
               } else {
                  int inCode = code;
                  // A code not yet in the table stands for oldCode's string followed by that
                  // string's first character.
                  if (code >= nextCode) {
                     this.stackBuffer[stackPointer++] = (byte)firstChar;
                     code = oldCode;
                  }

                  while(code >= clearCode) {
                     this.stackBuffer[stackPointer++] = this.suffixTable[code];
                     code = this.prefixTable[code];
                  }

                  firstChar = this.suffixTable[code] & 255;
                  this.stackBuffer[stackPointer++] = (byte)firstChar;
                  // Adds oldCode plus firstChar as a new entry; the width grows when nextCode
                  // reaches the mask boundary, so at 9 bits nextCode 512 makes codeMask 511 + 512
                  // = 1023, and growth stops at 12 bits.
                  if (nextCode < 4096) {
                     this.prefixTable[nextCode] = (short)oldCode;
                     this.suffixTable[nextCode] = (byte)firstChar;
                     ++nextCode;
                     if ((nextCode & codeMask) == 0 && nextCode < 4096) {
                        ++codeSize;
                        codeMask += nextCode;
                     }
                  }

                  oldCode = inCode;
               }
            }
         }

         if (!success) {
            // Without the terminator, the rest of the current sub-block and all later ones are
            // skipped so pos lands on the next block.
            this.pos += blockSize;
            this.skipSubBlocks();
         }

      } else {
         this.skipSubBlocks();
      }
   }

   /**
    * Leaves pos just after the zero-length terminator, or at the end of the data.
    */
   public final void skipSubBlocks() {
      while(this.pos < this.data.length) {
         int size = this.data[this.pos++] & 255;
         if (size == 0) {
            break;
         }

         this.pos += size;
      }

   }

   // Converts the ARGB canvas to RGBA bytes and uploads it to the texture.
   public final void uploadFrame() {
      int count = this.pixels.length;
      int dst = 0;

      for(int i = 0; i < count; dst += 4) {
         int argb = this.pixels[i];
         // Reorders each ARGB int into R, G, B, A bytes.
         this.argbBytes[dst] = (byte)(argb >> 16);
         this.argbBytes[dst + 1] = (byte)(argb >> 8);
         this.argbBytes[dst + 2] = (byte)argb;
         this.argbBytes[dst + 3] = (byte)(argb >>> 24);
         ++i;
      }

      ByteBuffer buf = this.texture.getPixels();
      ((Buffer)buf).clear();
      buf.put(this.argbBytes, 0, count * 4);
      ((Buffer)buf).clear();
      this.renderer.draw(this.texture, 0, 0);
   }
}
