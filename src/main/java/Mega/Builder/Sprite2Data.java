/*
 * Loads a sprite from a chunked binary stream: a header with the frame count and the whole-sprite
 * size, a list of sprite-level chunks, then for each frame an offset, its own chunks and usually
 * an image. Images are stored stripped, and readStrippedImage rebuilds a full byte array around
 * them before creating the image; when several palettes are passed it patches each palette in and
 * makes one image per palette, putting the extras into altColors objects that share every geometry
 * array with this one. The getters, paint, paintLooped and getPixel take 1-based frame numbers,
 * with 0 meaning no frame and a negative number meaning the same frame drawn mirrored. Indexed
 * sprites hold all frames in one sheet image, which is either cut into per-frame images or kept
 * and addressed by cell, depending on unpackFramesHint.
 */
package Mega.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

final class Sprite2Data
{
  /**
   * Sprite-level chunks in _load's first loop and per-frame chunks in its frame loop share one ID
   * space; an ID not handled by the current loop is skipped by its length.
   */
  private static final int CHUNK_ID_CHARACTER_MAP = -3;
  private static final int CHUNK_ID_MIRROR = -4;
  private static final int CHUNK_ID_MIRRORLIST = -5;
  private static final int CHUNK_ID_FRAME_SEQUENCES = -1;
  private static final int CHUNK_ID_PALETTE = -2;
  private static final int CHUNK_ID_REFERENCE_POINTS_LARGE = -8;
  private static final int CHUNK_ID_REFERENCE_POINTS = 2;
  private static final int CHUNK_ID_INDEXED_SPRITE = 3;
  private static final int CHUNK_ID_INDEXED_DIMS = 4;
  private static final int CHUNK_ID_COLLISION = 1;
  private static final int CHUNK_ID_COLLISION_LARGE = 8;
  private static final int CHUNK_ID_EXTERNAL_PALETTE = 6;
  private static final int CHUNK_ID_UNPACK_FRAMES_HINT = 5;
  private static final int PNG_IHDR_SIZE = 25;
  private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
  private static final byte[] PNG_IEND = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  /**
   * Start of the palette bytes in a rebuilt image: the signature length plus the IHDR size, where
   * readStrippedImage also writes paletteChunks or reserves palette space.
   */
  private static final int PALETTE_OFFSET = PNG_SIGNATURE.length + PNG_IHDR_SIZE;

  /**
   * Index i holds the sprite drawn with palettes[i + 1]; getAltColor maps colour ID n to index n -
   * 1.
   */
  Sprite2Data[] altColors = null;

  /**
   * One image per frame, or a single sheet image when an indexed sprite keeps its frames packed;
   * mirroredFrames is allocated only when a mirror chunk is read or pretransformFrames runs.
   */
  private Image[] frames = null;
  private Image[] mirroredFrames = null;

  /**
   * Rectangle as {x, y, width, height} with x and y left at zero; it becomes the shared
   * Screen.NULL_RECT when either size is zero, which paint and getPixel detect by identity.
   */
  short[] box = null;
  /**
   * A null entry means the frame uses box, and Screen.NULL_RECT marks a frame without an image.
   */
  private short[][] frameBoxes = null;
  private short[][] collisionBoxes = null;
  private short[] defaultCollisionBox = null;

  byte[][] frameSequences = null;
  byte[] ticksPerFrame = null;
  short[][] refPoints = null;
  private short[][][] frameRefPoints = null;
  int frameCount = 0;
  /**
   * Static, so every loaded sprite writes the same field and the most recently read character-map
   * chunk wins.
   */
  static String loadedCharMap = null;

  /**
   * Cell width and height of the frame sheet; unpackFrames sets it back to null, after which
   * getPixel reads per-frame images.
   */
  private short[] indexedFrameSize = null;
  /**
   * Each entry packs a cell position as x << 16 | y.
   */
  private int[] indexedFrameOffsets = null;

  /**
   * Transform codes; in this class only MIRROR is used, as the transform argument of drawRegion
   * and createImage.
   */
  static final byte MIRROR_ROTATE180 = 1;
  static final byte MIRROR = 2;
  static final byte ROTATE180 = 3;
  static final byte ROTATE270 = 6;
  static final byte MIRROR_ROTATE270 = 4;
  static final byte ROTATE90 = 5;
  static final byte MIRROR_ROTATE90 = 7;

  /**
   * Fills this object from the stream; palettes may be null, and advanceProgress is the progress
   * total this load reports to Screen.
   */
  private void _load(InputStream dis, byte[][] palettes, int advanceProgress) throws IOException
  {
    Screen.watchdog = 0L;

    int colorCount;
    // One image per palette is created for each frame, or a single one when no palettes are given.
    if (palettes == null)
      colorCount = 1;
    else {
      colorCount = palettes.length;
    }

    this.frameCount = Storage.readUnsignedByte(dis);
    int boxWidth = Storage.readUnsignedShort(dis);
    int boxHeight = Storage.readUnsignedShort(dis);
    if ((boxWidth == 0) || (boxHeight == 0))
      this.box = Screen.NULL_RECT;
    else {
      this.box = new short[4];
      this.box[2] = ((short)boxWidth);
      this.box[3] = ((short)boxHeight);
    }

    int chunkCount = Storage.readUnsignedByte(dis);
    byte[] paletteChunks = null;
    boolean unpackFramesHint = true;
    for (int chunkNum = 0; chunkNum < chunkCount; chunkNum++) {
      // The cast sign-extends, so ID bytes of 128 and above become negative and take the 16-bit
      // length branch.
      int chunkID = (byte)dis.read();
      int chunkLength;
      // negative chunk IDs carry a 16-bit length, the others an 8-bit one
      if (chunkID < 0)
        chunkLength = Storage.readUnsignedShort(dis);
      else {
        chunkLength = Storage.readUnsignedByte(dis);
      }
      // Reads only the two cell-size bytes, whatever chunkLength says.
      if (chunkID == CHUNK_ID_INDEXED_SPRITE) {
        this.indexedFrameSize = new short[2];
        this.indexedFrameSize[0] = ((short)Storage.readUnsignedByte(dis));
        this.indexedFrameSize[1] = ((short)Storage.readUnsignedByte(dis));
      } else if (chunkID == CHUNK_ID_REFERENCE_POINTS) {
        // Two bytes per point, so a chunk length of 6 gives three points.
        this.refPoints = new short[chunkLength / 2][2];
        for (int i = 0; i < this.refPoints.length; i++) {
          this.refPoints[i][0] = ((short)Storage.readUnsignedByte(dis));
          this.refPoints[i][1] = ((short)Storage.readUnsignedByte(dis));
        }
      } else if (chunkID == CHUNK_ID_REFERENCE_POINTS_LARGE) {
        // Four bytes per point here, each coordinate a 16-bit value.
        this.refPoints = new short[chunkLength / 4][2];
        for (int i = 0; i < this.refPoints.length; i++) {
          this.refPoints[i][0] = ((short)Storage.readUnsignedShort(dis));
          this.refPoints[i][1] = ((short)Storage.readUnsignedShort(dis));
        }
      } else if (chunkID == CHUNK_ID_COLLISION) {
        this.defaultCollisionBox = new short[4];
        this.defaultCollisionBox[0] = ((short)Storage.readUnsignedByte(dis));
        this.defaultCollisionBox[1] = ((short)Storage.readUnsignedByte(dis));
        this.defaultCollisionBox[2] = ((short)Storage.readUnsignedByte(dis));
        this.defaultCollisionBox[3] = ((short)Storage.readUnsignedByte(dis));
      } else if (chunkID == CHUNK_ID_COLLISION_LARGE) {
        this.defaultCollisionBox = new short[4];
        this.defaultCollisionBox[0] = ((short)Storage.readUnsignedShort(dis));
        this.defaultCollisionBox[1] = ((short)Storage.readUnsignedShort(dis));
        this.defaultCollisionBox[2] = ((short)Storage.readUnsignedShort(dis));
        this.defaultCollisionBox[3] = ((short)Storage.readUnsignedShort(dis));
      } else if (chunkID == CHUNK_ID_FRAME_SEQUENCES) {
        // Layout: a sequence count, then per sequence a ticks byte, a length byte and that many
        // frame bytes; a zero length stores null.
        int frameSequenceCount = Storage.readUnsignedByte(dis);
        this.ticksPerFrame = new byte[frameSequenceCount];
        this.frameSequences = new byte[frameSequenceCount][];
        for (int i = 0; i < frameSequenceCount; i++) {
          this.ticksPerFrame[i] = ((byte)Storage.readUnsignedByte(dis));
          int frameSequenceLength = Storage.readUnsignedByte(dis);
          if (frameSequenceLength > 0) {
            this.frameSequences[i] = new byte[frameSequenceLength];
            Storage.readArray(dis, this.frameSequences[i], 0, this.frameSequences[i].length, 0);
          } else {
            this.frameSequences[i] = null;
          }
        }
      } else if (chunkID == CHUNK_ID_PALETTE) {
        // Kept raw and copied by readStrippedImage into every image, right after the IHDR bytes.
        paletteChunks = new byte[chunkLength];
        Storage.readArray(dis, paletteChunks, 0, paletteChunks.length, 0);
      }
      else if (chunkID == CHUNK_ID_UNPACK_FRAMES_HINT) {
        unpackFramesHint = true;
      } else if (chunkID == CHUNK_ID_EXTERNAL_PALETTE) {
        // One byte is skipped, then the expected palette size is read; palettes must be given and
        // each must have exactly that length, otherwise IllegalArgumentException aborts the load.
        Storage.readUnsignedByte(dis);
        int entrySize = Storage.readUnsignedShort(dis);
        if (palettes == null) {
          throw new IllegalArgumentException("Palette error");
        }
        for (int i = 0; i < palettes.length; i++)
          if (palettes[i].length != entrySize) {
            throw new IllegalArgumentException("Palette size error");
          }
      }
      else if (chunkID == CHUNK_ID_CHARACTER_MAP) {
        // Each character is two bytes, low byte first, so the string length is half the chunk
        // length.
        StringBuffer sb = new StringBuffer(chunkLength >> 1);
        for (int i = 0; i < chunkLength; i += 2) {
          sb.append((char)(dis.read() + (dis.read() << 8)));
        }
        loadedCharMap = sb.toString();
      } else {
        Storage.skip(dis, chunkLength);
      }
    }
    // A packed indexed sprite needs only slot 0 for the sheet; otherwise one slot per frame.
    this.frames = new Image[(this.indexedFrameSize != null) && (!unpackFramesHint) ? 1 : this.frameCount];

    if (colorCount > 1) {
      // The alternate objects get only image arrays here; their geometry is linked after all
      // frames are read.
      this.altColors = new Sprite2Data[colorCount - 1];
      for (int i = 0; i < this.altColors.length; i++) {
        this.altColors[i] = new Sprite2Data();
        this.altColors[i].frames = new Image[this.frames.length];
      }
    }

    Image[] altColorImages;
    // Scratch array that readStrippedImage fills for every image it builds; the loop copies its
    // entries into altColors before the next call overwrites them.
    if ((palettes == null) || (palettes.length <= 1))
      altColorImages = null;
    else {
      altColorImages = new Image[palettes.length - 1];
    }

    this.frameBoxes = new short[this.frameCount][];
    for (int i = 0; i < this.frameBoxes.length; i++) {
      this.frameBoxes[i] = null;
    }
    // Per-frame layout: x byte, y byte, chunk count, chunks, then a 32-bit image length and the
    // image, which indexed sprites carry only for frame 0.
    for (int frameNum = 0; frameNum < this.frameCount; frameNum++) {
      int frameAdvanceProgress;
      // Each frame gets an equal share of what remains, e.g. 100 over 4 frames gives 25, then 75 /
      // 3 = 25 and so on; an indexed sprite gives everything to frame 0, which holds the only
      // image.
      if (this.indexedFrameSize == null)
        frameAdvanceProgress = advanceProgress / (this.frameCount - frameNum);
      else {
        frameAdvanceProgress = advanceProgress;
      }
      advanceProgress -= frameAdvanceProgress;

      int frameBoxX = Storage.readUnsignedByte(dis);
      int frameBoxY = Storage.readUnsignedByte(dis);
      // A non-zero offset creates a box with zero size, which a dims chunk or the image size fills
      // in later.
      if ((frameBoxX | frameBoxY) != 0) {
        this.frameBoxes[frameNum] = new short[] { (short)frameBoxX, (short)frameBoxY, 0, 0 };
      }
      short[] collisionBox = null;

      int frameChunkCount = Storage.readUnsignedByte(dis);
      for (int chunkNo = 0; chunkNo < frameChunkCount; chunkNo++) {
        int chunkID = (byte)dis.read();
        int chunkLength;
        if (chunkID < 0)
          chunkLength = Storage.readUnsignedShort(dis);
        else
          chunkLength = Storage.readUnsignedByte(dis);
        // These dimensions decide in unpackFrames whether a cell becomes an image, since a zero
        // width leaves the frame null.
        if (chunkID == CHUNK_ID_INDEXED_DIMS) {
          int w = Storage.readUnsignedByte(dis);
          int h = Storage.readUnsignedByte(dis);
          if (this.frameBoxes[frameNum] == null)
            this.frameBoxes[frameNum] = new short[] { 0, 0, (short)w, (short)h };
          else {
            this.frameBoxes[frameNum][2] = ((short)w);
            this.frameBoxes[frameNum][3] = ((short)h);
          }
        } else if ((chunkID == CHUNK_ID_REFERENCE_POINTS) || (chunkID == CHUNK_ID_REFERENCE_POINTS_LARGE)) {
          short[][] refPoints;
          if (chunkID == CHUNK_ID_REFERENCE_POINTS) {
            refPoints = new short[chunkLength / 2][2];
            for (int i = 0; i < refPoints.length; i++) {
              refPoints[i][0] = ((short)Storage.readUnsignedByte(dis));
              refPoints[i][1] = ((short)Storage.readUnsignedByte(dis));
            }
          } else {
            refPoints = new short[chunkLength / 4][2];
            for (int i = 0; i < refPoints.length; i++) {
              refPoints[i][0] = ((short)Storage.readUnsignedShort(dis));
              refPoints[i][1] = ((short)Storage.readUnsignedShort(dis));
            }
          }
          // Allocated on the first frame that has reference points; frames without them stay null.
          if (this.frameRefPoints == null) {
            this.frameRefPoints = new short[this.frameCount][][];
            for (int i = 0; i < this.frameRefPoints.length; i++) {
              this.frameRefPoints[frameNum] = null;
            }
          }
          this.frameRefPoints[frameNum] = refPoints;
        } else if (chunkID == CHUNK_ID_COLLISION) {
          collisionBox = new short[4];
          collisionBox[0] = ((short)Storage.readUnsignedByte(dis));
          collisionBox[1] = ((short)Storage.readUnsignedByte(dis));
          collisionBox[2] = ((short)Storage.readUnsignedByte(dis));
          collisionBox[3] = ((short)Storage.readUnsignedByte(dis));
        } else if (chunkID == CHUNK_ID_COLLISION_LARGE) {
          collisionBox = new short[4];
          collisionBox[0] = ((short)Storage.readUnsignedShort(dis));
          collisionBox[1] = ((short)Storage.readUnsignedShort(dis));
          collisionBox[2] = ((short)Storage.readUnsignedShort(dis));
          collisionBox[3] = ((short)Storage.readUnsignedShort(dis));
        } else if (chunkID == CHUNK_ID_MIRROR) {
          if (this.mirroredFrames == null) {
            this.mirroredFrames = new Image[this.frames.length];
            if (this.altColors != null)
              for (int i = 0; i < this.altColors.length; i++) {
                this.altColors[i].mirroredFrames = new Image[this.frames.length];
              }
          }
          // The mirrored image takes half of this frame's progress, leaving the other half for the
          // normal image.
          int loadAdvanceProgress = frameAdvanceProgress / 2;
          frameAdvanceProgress -= loadAdvanceProgress;
          this.mirroredFrames[frameNum] = readStrippedImage(dis, chunkLength, paletteChunks, palettes, altColorImages, loadAdvanceProgress);

          // The mirrored variants for each alternate palette come out of the same
          // readStrippedImage call.
          if ((this.mirroredFrames[frameNum] != null) && (altColorImages != null))
            for (int i = 0; i < altColorImages.length; i++)
              this.altColors[i].mirroredFrames[frameNum] = altColorImages[i];
        } else {
          Storage.skip(dis, chunkLength);
        }
      }

      // Allocated on the first frame with its own collision box; other frames keep null and fall
      // back in getCollisionRect.
      if (collisionBox != null) {
        if (this.collisionBoxes == null) {
          this.collisionBoxes = new short[this.frameCount][];
          for (int i = 0; i < this.frameCount; i++) {
            this.collisionBoxes[i] = null;
          }
        }
        this.collisionBoxes[frameNum] = collisionBox;
      }

      // indexed sprites keep all frames in the image of the first frame
      if ((this.indexedFrameSize != null) && (frameNum != 0)) {
        continue;
      }
      // A length of zero or less marks an empty frame, handled in the else branch.
      int frameImageDataLength = Storage.readInteger(dis);
      if (frameImageDataLength > 0) {
        this.frames[frameNum] = readStrippedImage(dis, frameImageDataLength, paletteChunks, palettes, altColorImages, frameAdvanceProgress);
        if (altColorImages != null)
          for (int i = 0; i < altColorImages.length; i++) {
            this.altColors[i].frames[frameNum] = altColorImages[i];
          }
        // Indexed frame sizes come from dims chunks, not from the sheet image.
        if (this.indexedFrameSize != null) {
          continue;
        }
        // A frame gets its own box only when it has an offset or differs in size from box: with
        // box 32x32, a 16x32 image at offset 0 gets {0, 0, 16, 32}, while a 32x32 image at 0,0
        // keeps null and uses box.
        if ((this.frameBoxes[frameNum] != null) || (this.frames[frameNum].getWidth() != this.box[2]) || (this.frames[frameNum].getHeight() != this.box[3]))
        {
          if (this.frameBoxes[frameNum] == null)
            this.frameBoxes[frameNum] = new short[] { 0, 0, (short)this.frames[frameNum].getWidth(), (short)this.frames[frameNum].getHeight() };
          else {
            this.frameBoxes[frameNum][2] = ((short)this.frames[frameNum].getWidth());
            this.frameBoxes[frameNum][3] = ((short)this.frames[frameNum].getHeight());
          }
        }
      }
      else {
        if (this.altColors != null) {
          for (int i = 0; i < this.altColors.length; i++) {
            this.altColors[i].frames[frameNum] = null;
          }
        }
        this.frames[frameNum] = null;
        // getImageBoundingRect then returns NULL_RECT, so paint and getPixel treat the frame as
        // blank.
        this.frameBoxes[frameNum] = Screen.NULL_RECT;
      }
    }

    // The alternate colours share these arrays with this object, so editing or scaling them
    // through one object changes all of them.
    if (this.altColors != null) {
      for (int i = 0; i < this.altColors.length; i++) {
        this.altColors[i].box = this.box;
        this.altColors[i].frameBoxes = this.frameBoxes;
        this.altColors[i].collisionBoxes = this.collisionBoxes;
        this.altColors[i].defaultCollisionBox = this.defaultCollisionBox;
        this.altColors[i].frameSequences = this.frameSequences;
        this.altColors[i].ticksPerFrame = this.ticksPerFrame;
        this.altColors[i].refPoints = this.refPoints;
        this.altColors[i].frameRefPoints = this.frameRefPoints;
        this.altColors[i].frameCount = this.frameCount;
        this.altColors[i].indexedFrameSize = this.indexedFrameSize;
      }
    }
    if (this.indexedFrameSize != null) {
      if (unpackFramesHint) {
        // Each alternate cuts its own sheet; clearing indexedFrameSize in one object leaves the
        // other objects' fields unchanged.
        unpackFrames();
        if (this.altColors != null)
          for (int i = 0; i < this.altColors.length; i++)
            this.altColors[i].unpackFrames();
      }
      else {
        // Cells are walked row by row: with 16x16 cells in a 48-wide sheet, frames 0 to 3 sit at
        // (0,0), (16,0), (32,0) and (0,16).
        this.indexedFrameOffsets = new int[this.frameCount];
        int imgW = this.frames[0].getWidth();
        int offX = 0;
        int offY = 0;
        for (int i = 0; i < this.indexedFrameOffsets.length; i++) {
          this.indexedFrameOffsets[i] = ((offX << 16) | offY);
          offX += this.indexedFrameSize[0];
          if (offX >= imgW) {
            offX = 0;
            offY += this.indexedFrameSize[1];
          }
        }
      }
    }

    // Reports progress no frame took, e.g. the whole amount when frameCount is 0.
    Screen.advanceProgress(advanceProgress);
  }

  static Sprite2Data load(InputStream dis, byte[][] palettes, int advanceProgress) throws IOException {
    Sprite2Data result = new Sprite2Data();
    result._load(dis, palettes, advanceProgress);
    return result;
  }

  /**
   * The file is looked up as a resource of Screen.theMidlet; a missing one raises IOException
   * naming the file.
   */
  static Sprite2Data load(String filename, byte[][] palettes, int advanceProgress) throws IOException {
    Sprite2Data result = new Sprite2Data();
    InputStream is = Screen.theMidlet.getResourceAsStream(filename);
    if (is == null) {
      throw new IOException(filename + " not found");
    }
    result._load(is, palettes, advanceProgress);
    is.close();
    return result;
  }

  /**
   * One-pixel buffer shared by every sprite for getPixel.
   */
  private static int[] colorBuf = new int[1];

  // Rebuilds a full PNG from the stripped data: signature, IHDR, palette, remaining chunks and IEND.
  static Image readStrippedImage(InputStream dis, int imageDataLength, byte[] paletteChunks, byte[][] palettes, Image[] altColorImages, int advanceProgress) throws IOException {
    Image result = null;

    // Space for the palette comes from paletteChunks if present, else from the first palette's
    // length, else none.
    int palSize = paletteChunks != null ? paletteChunks.length : palettes != null ? palettes[0].length : 0;

    int loadAdvanceProgress = advanceProgress / 2;
    advanceProgress -= loadAdvanceProgress;

    // The stream supplies the IHDR bytes plus the rest of the image, imageDataLength in all, so
    // only the signature, the end chunk and the palette space are added.
    byte[] imageData = new byte[PNG_SIGNATURE.length + imageDataLength + PNG_IEND.length + palSize];

    int destPos = 0;
    System.arraycopy(PNG_SIGNATURE, 0, imageData, destPos, PNG_SIGNATURE.length);
    destPos += PNG_SIGNATURE.length;

    Storage.readArray(dis, imageData, destPos, PNG_IHDR_SIZE, 0);
    destPos += PNG_IHDR_SIZE;

    if (paletteChunks != null) {
      System.arraycopy(paletteChunks, 0, imageData, destPos, paletteChunks.length);
    }
    destPos += palSize;

    // Half of this image's progress is reported while its bytes are read; the other half goes to
    // creating the images.
    Storage.readArray(dis, imageData, destPos, imageDataLength - PNG_IHDR_SIZE, loadAdvanceProgress);
    destPos += imageDataLength - PNG_IHDR_SIZE;

    System.arraycopy(PNG_IEND, 0, imageData, destPos, PNG_IEND.length);
    destPos += PNG_IEND.length;

    // The same buffer is reused for every palette by overwriting the bytes at PALETTE_OFFSET; the
    // first palette gives the result and palette i goes to altColorImages[i - 1], which must hold
    // palettes.length - 1 entries.
    if (palettes != null) {
      int createAdvanceProgress = advanceProgress / palettes.length;
      for (int i = 0; i < palettes.length; i++) {
        System.arraycopy(palettes[i], 0, imageData, PALETTE_OFFSET, palettes[i].length);
        Image img = Image.createImage(imageData, 0, imageData.length);
        if (i == 0) result = img; else {
          altColorImages[(i - 1)] = img;
        }
        // The amount Screen reports as advanced is subtracted, and whatever is left is reported
        // after the loop.
        advanceProgress -= Screen.advanceProgress(createAdvanceProgress);
      }
    } else {
      result = Image.createImage(imageData, 0, imageData.length);
    }

    Screen.advanceProgress(advanceProgress);

    return result;
  }

  /**
   * Cuts the sheet in frames[0] into one image per frame: with a 48-wide sheet and 16x16 cells
   * there are 3 columns, so frame 4 is taken from (16,16) at the size in its frame box.
   */
  private void unpackFrames()
  {
    Image srcImage = this.frames[0];
    for (int i = 0; i < this.frameCount; i++) {
      if (this.frameBoxes[i][2] != 0) {
        int numFramesX = srcImage.getWidth() / this.indexedFrameSize[0];
        int srcX = i % numFramesX * this.indexedFrameSize[0];
        int srcY = i / numFramesX * this.indexedFrameSize[1];
        this.frames[i] = Image.createImage(srcImage, srcX, srcY, this.frameBoxes[i][2], this.frameBoxes[i][3], 0);
      } else {
        this.frames[i] = null;
      }
    }
    this.indexedFrameSize = null;
  }

  /**
   * Entries of needMirrors are 1-based frame numbers; frames not listed get no mirrored image.
   */
  private void pretransformFrames(byte[] needMirrors) {
    this.mirroredFrames = new Image[this.frames.length];
    for (int i = 0; i < this.mirroredFrames.length; i++) {
      this.mirroredFrames[i] = null;
    }
    for (int i = 0; i < needMirrors.length; i++) {
      int frame = needMirrors[i] - 1;
      this.mirroredFrames[frame] = Image.createImage(this.frames[frame], 0, 0, this.frames[frame].getWidth(), this.frames[frame].getHeight(), MIRROR);
    }
  }

  /**
   * Walks nested arrays down to short[] leaves and scales each value in place with integer
   * division, so 5 times 2 over 3 gives 3.
   */
  private static void scaleShortArray(Object array, int multiplier, int divisor) {
    if (array == null)
      return;
    if ((array instanceof short[])) {
      short[] a = (short[])array;
      for (int i = 0; i < a.length; i++)
        a[i] = ((short)(a[i] * multiplier / divisor));
    }
    else {
      Object[] a = (Object[])array;
      for (int i = 0; i < a.length; i++)
        scaleShortArray(a[i], multiplier, divisor);
    }
  }

  /**
   * Scales only collision and reference-point data; box and frameBoxes keep their values.
   */
  void scaleCoordinates(int multiplier, int divisor) {
    scaleShortArray(this.defaultCollisionBox, multiplier, divisor);
    scaleShortArray(this.collisionBoxes, multiplier, divisor);
    scaleShortArray(this.refPoints, multiplier, divisor);
    scaleShortArray(this.frameRefPoints, multiplier, divisor);
  }

  Sprite2Data getAltColor(int cId) {
    return cId == 0 ? this : this.altColors[(cId - 1)];
  }

  /**
   * The sign of frameNo is ignored; the returned array is the stored one, so changing it changes
   * the sprite.
   */
  short[] getImageBoundingRect(int frameNo) {
    short[] result;
    if (frameNo == 0) {
      result = Screen.NULL_RECT;
    } else {
      if (frameNo < 0)
        frameNo = -frameNo;
      frameNo--;
      if ((this.frameBoxes != null) && (this.frameBoxes[frameNo] != null))
        result = this.frameBoxes[frameNo];
      else
        result = this.box;
    }
    return result;
  }

  /**
   * Falls back from the frame's own box to the sprite's default collision box and then to the
   * image bounds.
   */
  short[] getCollisionRect(int frameNo) {
    short[] result = Screen.NULL_RECT;
    if (frameNo != 0) {
      int frameIndex = frameNo;
      if (frameIndex < 0)
        frameIndex = -frameIndex;
      frameIndex--;
      if ((this.collisionBoxes != null) && (this.collisionBoxes[frameIndex] != null))
        result = this.collisionBoxes[frameIndex];
      else if (this.defaultCollisionBox != null)
        result = this.defaultCollisionBox;
      else
        result = getImageBoundingRect(frameNo);
    }
    return result;
  }

  /**
   * Returns null when no frame in the sprite has reference points or the frame has none.
   */
  short[][] getFrameRefPoints(int frameNo) {
    short[][] result;
    if ((frameNo == 0) || (this.frameRefPoints == null)) {
      result = null;
    } else {
      if (frameNo < 0)
        frameNo = -frameNo;
      frameNo--;
      result = this.frameRefPoints[frameNo];
    }
    return result;
  }

  /**
   * Tiles box-sized copies relative to x,y and draws only those overlapping the clip: copiesX 3
   * allows columns 0 to 2, copiesX -2 allows columns -2 and -1, and 0 repeats across the whole
   * clip; rows follow copiesY the same way.
   */
  void paintLooped(Graphics g, int x, int y, int frame, int transform, int copiesX, int copiesY) {
    int cX1 = Screen.clipLeft - x;
    int cX2 = cX1 + Screen.clipWidth;
    int cY1 = Screen.clipTop - y;
    int cY2 = cY1 + Screen.clipHeight;

    int firstX = (cX1 - (this.box[2] - 1)) / this.box[2];
    // With a clip ending 25 pixels past x and a tile width of 10, this gives 24 / 10 = 2, so
    // columns up to 2 cover pixels up to 29.
    int lastX = (cX2 - 1) / this.box[2];
    if (copiesX > 0) {
      if (firstX < 0) firstX = 0;
      if (lastX > copiesX - 1) lastX = copiesX - 1;
    } else if (copiesX < 0) {
      if (firstX < copiesX) firstX = copiesX;
      if (lastX > -1) lastX = -1;
    }

    int firstY = (cY1 - (this.box[3] - 1)) / this.box[3];
    int lastY = (cY2 - 1) / this.box[3];
    if (copiesY > 0) {
      if (firstY < 0) firstY = 0;
      if (lastY > copiesY - 1) lastY = copiesY - 1;
    } else if (copiesY < 0) {
      if (firstY < copiesY) firstY = copiesY;
      if (lastY > -1) lastY = -1;
    }

    for (int j = firstY; j <= lastY; j++)
      for (int i = firstX; i <= lastX; i++)
        paint(g, x + i * this.box[2], y + j * this.box[3], frame, transform);
  }

  void paint(Graphics g, int x, int y, int frameNo, int transformID)
  {
    if (frameNo != 0) {
      short[] frameRect = getImageBoundingRect(frameNo);
      if (frameRect != Screen.NULL_RECT) {
        // The mirror transform and a negative frame number cancel, so a mirrored negative frame is
        // drawn unflipped.
        boolean flip = transformID == MIRROR;
        int frameIndex;
        // a negative frame number means the frame is drawn mirrored
        if (frameNo < 0) {
          flip = !flip;
          frameIndex = -frameNo - 1;
        } else {
          frameIndex = frameNo - 1;
        }
        int drawY = y + frameRect[1];
        if (flip) {
          // The offset is mirrored inside box: with box width 32 and a frame at x 4 of width 16,
          // it is drawn at 32 - 20 = 12.
          int flippedBoxX = this.box == Screen.NULL_RECT ? frameRect[0] : this.box[2] - (frameRect[0] + frameRect[2]);
          int drawX = x + flippedBoxX;
          g.drawRegion(this.frames[frameIndex], 0, 0, frameRect[2], frameRect[3], MIRROR, drawX, drawY, 0);
        } else {
          int drawX = x + frameRect[0];
          g.drawImage(this.frames[frameIndex], drawX, drawY, 0);
        }
      }
    }
  }

  /**
   * Returns the pixel at x,y relative to the sprite origin, or 0 for frame 0, an empty frame or a
   * point outside the frame box.
   */
  int getPixel(int frameNo, int x, int y)
  {
    if (frameNo != 0) {
      short[] frameRect = getImageBoundingRect(frameNo);
      if (frameRect == Screen.NULL_RECT)
        return 0;
      x -= frameRect[0];
      y -= frameRect[1];
      if ((x >= 0) && (y >= 0) && (x < frameRect[2]) && (y < frameRect[3])) {
        frameNo -= 1;
        if (this.indexedFrameSize == null) {
          this.frames[frameNo].getRGB(colorBuf, 0, 1, x, y, 1, 1);
        } else {
          // A packed sheet is addressed by cell: with a 48-wide sheet and 16-wide cells, frame
          // index 4 sits in column 1 and row 1.
          int numFramesX = this.frames[0].getWidth() / this.indexedFrameSize[0];
          int srcX = x + frameNo % numFramesX * this.indexedFrameSize[0];
          int srcY = y + frameNo / numFramesX * this.indexedFrameSize[1];
          this.frames[0].getRGB(colorBuf, 0, 1, srcX, srcY, 1, 1);
        }
        return colorBuf[0];
      }
    }
    return 0;
  }
}
