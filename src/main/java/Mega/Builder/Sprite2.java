package Mega.Builder;

class Sprite2 extends Entity
{

  static byte[] nullSequence = new byte[1];

  byte[] frameSequence = null;

  // frame accumulator; in grid mode holds the grid flag, rows and columns
  private int ticksSinceFrameChange = 0;

  // 1-based frame index; a negative value negates the raw frame
  byte frame = 0;

  byte transform = 0;

  Sprite2Data spriteData = null;

  int ticksPerFrame = 0;

  Sprite2()
  {};

  Sprite2(Sprite2Data spriteData)
  {
    transmogrify(spriteData);
  }

  void transmogrify(Sprite2Data spriteData)
  {
    this.spriteData = spriteData;
    ticksSinceFrameChange = 0;
    frameSequence = null;
    frame = 1;
  }

  Sprite2Data getSpriteData()
  {
    return spriteData;
  }

  // override
  void reset()
  {
    super.reset();
    ticksSinceFrameChange = 0;
    frame = 1;
    frameSequence = null;
    ticksPerFrame = 0;
    // loop flag
    set(128, true);
  }

  // override
  void update()
  {
    // update frame
    if (ticksPerFrame != 0 && frame != 0 && !is(256))
    {

      // accumulator 8.8 format
      ticksSinceFrameChange += 0x100;

      // advance frames
      int frameAdvance = ticksSinceFrameChange / ticksPerFrame;

      // With ticksPerFrame stored shifted left by 8 (3 ticks becomes 768), the advance stays 0
      // until three ticks have added 0x100 each. A negative ticksPerFrame gives a negative
      // advance.
      if (frameAdvance != 0)
      {
        int frameCount;
        if (frameSequence == null)
        { // 1-layer
          frameCount = spriteData.frameCount;
        }
        else
        { // 2-layer
          // valid for reverse: eg: frameAdvance < 0
          frameCount = frameSequence.length;
        }

        // newIndex == index - 1 + advance
        int frame = 0;
        if (this.frame < 0)
        {
          frame = -this.frame;
        }
        else
        {
          frame = this.frame;
        }
        // The sign only marks a negated frame, so the step works on the magnitude, 0-based.
        frame = frame - 1 + frameAdvance;

        if (frameAdvance > 0)
        {
          if (frame >= frameCount)
          {
            // loop flag
            if (is(128))
            {
              // loop
              frame = frame % frameCount;
            }
            else
            {
              // clamp
              frame = (byte) (frameCount - 1);
            }
            // frame cycled flag
            set(64, true);
          }
        }
        else
        {// reverse replay
          if (frame < 0)
          {
            if (is(128))
            {
              // loop
              frame = (byte) ((frame % frameCount + frameCount) % frameCount);
            }
            else
            {
              frame = 0;
            }
            set(64, true);
          }

        }

        // Any leftover fraction of a frame is dropped, not carried over.
        ticksSinceFrameChange = 0;

        // back to a 1-based index
        frame++;

        //maintain signedness
        this.frame = (byte) (this.frame < 0 ? -frame : frame);
      }
    }
  }

  // helper function
  int getRawFrame()
  {
    final int r;
    if (frameSequence == null)
    { // 1-layer
      r = frame;
    }
    else
    {// 2-layer
      if (frame < 0)// negated frame
      {
        // Indexes the sequence by magnitude, then negates the stored raw frame.
        r = -frameSequence[-frame - 1];
      }
      else//normal
      {
        r = frameSequence[frame - 1];
      }
    }
    return r;
  }

  // override (paints from top, left)
  void paint(Graphics g, final int x, int y)
  {
    // paint grid?
    if ((ticksSinceFrameChange & 0x80000000) != 0)
    {
      // iterate by rows, columns
      int paintX = x, paintY = y, column = 0, columns = ticksSinceFrameChange & 0xff;

      for (int i = 0; i < frameSequence.length; ++i)
      {
        spriteData.paint(g, paintX, paintY, frameSequence[i], 0);
        paintX += spriteData.box[2];

        // wrap to the next row after columns frames
        if (++column == columns)
        {
          column = 0;
          paintX = x;
          paintY += spriteData.box[3];
        }
      }
      return;
    }

    // skip if off-screen
    if (Screen.isOnScreenPixel(x, y, spriteData.box))
    {
      spriteData.paint(g, x, y, getRawFrame(), transform);
    }
  }

  // override
  int getPixelHeight()
  {
    // grid?
    if ((ticksSinceFrameChange & 0x80000000) != 0)
    {
      return spriteData.box[3]
          * ((ticksSinceFrameChange >>> 8) & 0xff);
    }

    return spriteData.box[3];
  }

  // override
  int getPixelWidth()
  {
    // grid?
    if ((ticksSinceFrameChange & 0x80000000) != 0)
    {
      return spriteData.box[2] * (ticksSinceFrameChange & 0xff);
    }
    return spriteData.box[2];
  }

  // Number of frames available. Is not necessarily the data frame count (for multi-layered).
  int getFrameCount()
  {
    // for restricted sequences
    return (frameSequence == null)? spriteData.frameCount: frameSequence.length;
  }

  // helper function to nullify sprite's references and prepare it for removal
  void destroy()
  {
    spriteData = null;
    frameSequence = null;
  }

  // specify a frame sequence
  void playback(byte[] frameSequence, int ticksPerFrame, boolean loop)
  {
    // turn off grid mode
    set(256, false);
    // Must be assigned before the start frame below, which reads getFrameCount().
    this.frameSequence = frameSequence;
    this.ticksPerFrame = ticksPerFrame;

    set(128, loop);
    set(64, false);
    // Clearing the accumulator also clears the grid bit and its row and column counts.
    ticksSinceFrameChange = 0;

    // reverse playback starts at the last frame
    frame = (byte) (ticksPerFrame < 0 ? getFrameCount() : 1);
  }

  // play a sequence from SpriteData bank
  void playback(int animationIndex, boolean loop, boolean reverse)
  {
    // The shift puts ticks into the same 8.8 scale as the 0x100 per-tick step. It is applied after
    // negation, so reverse keeps its sign.
    playback(spriteData.frameSequences[animationIndex], (reverse ? -spriteData.ticksPerFrame[animationIndex]
        : spriteData.ticksPerFrame[animationIndex]) << 8, loop);
  }

  // is 'animation' animating?
  boolean isPlaying(int animationIndex)
  {
    // Compares array identity, not contents.
    return frameSequence == spriteData.frameSequences[animationIndex];
  }

  // Render a grid of an array of frames
  void setGrid(byte[] frameGrid, int columns)
  {
    set(256, true);
    // Ceiling division: 10 frames in 4 columns gives (4 + 9) / 4 = 3 rows. A column count of 0
    // throws ArithmeticException.
    int rows = (columns + frameGrid.length - 1) / columns;
    // The top bit marks grid mode. Columns sit in bits 0-7 and rows in bits 8-15, so each is read
    // back as at most 255.
    ticksSinceFrameChange = 0x80000000 | columns | (rows << 8);

    frameSequence = frameGrid;
  }

  // override
  short[] getCollisionRect()
  {
    return spriteData.getCollisionRect(getRawFrame());
  }

}
