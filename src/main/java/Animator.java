/*
 * Plays one sequence of a SpriteSet over time: update advances per-frame timers from delays stored
 * in the sheet, and draw renders the current frame at the stored position. setSequence restarts
 * timing only when the sequence changes. Position is kept in fixed point with 10 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
	public boolean finished;
	public SpriteSet sheet;
	public int sequence;
	public int frameIndex;
	public int frameTicks;
	public int holdTicks;
	public int posY;
	public byte paletteId;
	public int flags;
	public int posX;
	
	public Animator()
	{
		sequence = -1;
		sheet = null;
	}
	
	public Animator(int i, SpriteSet set)
	{
		sequence = -1;
		sheet = set;
	}

	/**
	 * Refresh the animation.
	 * Flag 0x100 disables updates, flag 0x200 keeps the current frame.
	 */
	public final void update()
	{
		if((flags & 0x100) != 0)
			return;
		if((flags & 0x200) == 0)
			advance();
	}

	/**
	 * Draw the animation 
	 * @param g
	 */
    public final void draw(Graphics g)
    {
    	if (sheet == null || sequence == -1)
        {
            return;
        } else
        {
           	int x = getX();
           	int y = getY();
            // The palette is written into the shared sheet just before drawing, because
            // SpriteSet.drawPart reads it from there for every part.
            sheet.paletteId = paletteId;
            sheet.drawSequenceFrame(g, sequence, frameIndex, x, y, flags);
            return;
        }
    }

	/**
	 * Set the animation sequence index.
	 * @param s
	 */
	public final void setSequence(short s)
	{
		if (s == sequence)
		{
			return;
		} else
		{
			sequence = s;
			reset();
			return;
		}
	}

	public final void reset()
	{
		holdTicks = 0;
		frameIndex = 0;
		frameTicks = 0;
		finished = false;
	}

	private void advance()
	{
		if (sheet == null || sequence == -1)
			return;
		int delay = sheet.tileAlpha[sheet.sequenceStart[sequence] + frameIndex] & 0xff;
		if (delay == 0)
		{
			holdTicks = 0;
			finished = true;
			return;
		}
		holdTicks++;
		frameTicks++;
		// Example: with delay 3, the third advance after entering a frame moves to the next frame
		// and clears frameTicks.
		if (frameTicks >= delay)
		{
			frameTicks = 0;
			frameIndex++;

			// Running past the last frame loops back to frame 0 and sets finished, which stays set
			// until reset.
			if (frameIndex >= sheet.sequenceLength[sequence])
			{
				finished = true;
				holdTicks = 0;
				frameIndex = 0;
				frameTicks = 0;
			}
		}
	}

	public final boolean IsStop()
	{
		// A freshly reset animator reports stopped until its first counted tick, since holdTicks
		// starts at 0.
		if(holdTicks==0 || finished)
			return true;
		else
			return false;
	}

	/**
	 * Set the animation position.
	 * @param x
	 * @param y
	 */
	public final void setPosition(int x, int y)
	{
		posX = x << 10;
		posY = y << 10;
	}

	public final int getX()
	{
		return posX >> 10;
	}
	
	public final int getY()
	{
		return posY >> 10;
	}

}
