/*
 * Holds an animation sheet in three layers: rectangular parts cut from an image, frames built from
 * placed parts, and sequences listing frames with offsets, delays and flips. load fills every
 * table from the current DataReader position, so the reader must already sit on the sheet's entry.
 * loadPalette must create the renderer before anything is drawn. Drawing runs drawSequenceFrame,
 * then drawSprite, then drawFrame, which walks a frame's parts and either draws a rectangle
 * through drawPart or recurses into another frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteSet
{
		//<sprite>
	public short partCount;
	//<part x>
	public byte[] spriteSrcX;
	//<part y>
	public byte[] spriteSrcY;
	//<part w>
	public byte[] spriteWidth;
	//<part h>
	public byte[] spriteHeight;

		//<frame>
	public short frameCount;
	//<offset x>
	public byte[] frameOffsetX;
	//<offset y>
	public byte[] frameOffsetY;
	//<width>
	public byte[] frameWidth;
	//<height>
	public byte[] frameHeight;
	//<part count>
	public short[] framePartCount;
	/**
	 * Index of each frame's first entry in the per-part arrays, built as a running sum of part
	 * counts.
	 */
	public short[] frameStart;
	//<int part>
	public short[] partSprite;
	public byte[] partRelX;
	public byte[] partRelY;
	// flip and draw flags per part
	public byte[] partFlags;

		//<sequence>
	public short sequenceCount;
	//<length>
	public byte[] sequenceLength;
	/**
	 * Index of each sequence's first entry in the tile arrays, built as a running sum of sequence
	 * lengths.
	 */
	public short[] sequenceStart;
		// per sequence frame: frame index, x/y offsets, delay and flip flags
	public short[] tileIndex;
	public short[] tileDx;
	public short[] tileDy;

	// Display time in ticks; 255 in the data is stored as 0, which stops the animation
	public byte[] tileAlpha;
	public byte[] tileFlip;

	// palette and renderer
	public int paletteId;
	public FrameRenderer renderer;
	

	private void clearData()
	{
		spriteSrcX = null;
		spriteSrcY = null;
		spriteWidth = null;
		spriteHeight = null;
		frameWidth = null;
		frameHeight = null;
		frameOffsetX = null;
		frameOffsetY = null;
		partSprite = null;
		partRelX = null;
		partRelY = null;
		partFlags = null;
		sequenceLength = null;
		tileIndex = null;
		tileDx = null;
		tileDy = null;
		tileAlpha = null;
		tileFlip = null;
		framePartCount = null;
	}
	
	private void clearRenderer()
	{
		renderer = null;
	}


	public final void load()
	{
		clearData();
		// Header bits choose optional tables and field widths. Bit 4 widens the part count, and 8
		// widens the frame count and tile frame indices. 0x80 adds frame sizes, 0x40 adds part and
		// tile flips, and 0x20 adds tile offsets. 0x1000 and 0x2000 widen those offsets.
		short flags = DataReader.readUnsignedShort();
		
		{
			boolean isShort = (flags & 4)!=0;
			if (!isShort)
				partCount = (short)DataReader.readUnsignedByte();
			else
				partCount = DataReader.readUnsignedShort();
		}

		spriteSrcX = new byte[partCount];
		spriteSrcY = new byte[partCount];
		spriteWidth = new byte[partCount];
		spriteHeight = new byte[partCount];

		// Each table is stored as a whole column, so every x comes before any y; the read order
		// here must match the data exactly.
		for (int i = 0; i < partCount; i++)
			spriteSrcX[i] = (byte)DataReader.readUnsignedByte();

		for (int i = 0; i < partCount; i++)
			spriteSrcY[i] = (byte)DataReader.readUnsignedByte();

		for (int i = 0; i < partCount; i++)
			spriteWidth[i] = (byte)DataReader.readUnsignedByte();

		for (int i = 0; i < partCount; i++)
			spriteHeight[i] = (byte)DataReader.readUnsignedByte();
		
		{
			boolean isShort = (flags & 8)!=0;
			if (!isShort)
				frameCount = (short)DataReader.readUnsignedByte();
			else
				frameCount = DataReader.readUnsignedShort();
		}
		

		frameOffsetX = new byte[frameCount];
		frameOffsetY = new byte[frameCount];
		frameWidth = new byte[frameCount];
		frameHeight = new byte[frameCount];
		framePartCount = new short[frameCount];

		// Without bit 0x80 the size arrays stay all zero, so getWidth returns 0 and mirrored
		// drawing uses a zero width.
		if ((flags & 0x80) != 0)
		{
			for (int i = 0; i < frameCount; i++)
				frameWidth[i] = (byte)DataReader.readUnsignedByte();

			for (int i = 0; i < frameCount; i++)
				frameHeight[i] = (byte)DataReader.readUnsignedByte();
		}

		for (int i = 0; i < frameCount; i++)
			frameOffsetX[i] = DataReader.readByte();

		for (int i = 0; i < frameCount; i++)
			frameOffsetY[i] = DataReader.readByte();

		int frameOffset = 0;
		frameStart = new short[frameCount];

		// Example: part counts 3, 0, 2 give starts 0, 3, 3 and a total of 5 part entries.
		for (int i = 0; i < frameCount; i++)
		{
			framePartCount[i] = DataReader.readUnsignedShort();
			frameStart[i] = (short)frameOffset;
			frameOffset += framePartCount[i] & 0xffff;
		}

		partSprite = new short[frameOffset];
		partRelX = new byte[frameOffset];
		partRelY = new byte[frameOffset];
		partFlags = new byte[frameOffset];

		// Without bit 0x40 every part flag stays 0, so each part is drawn as a plain rectangle.
		if ((flags & 0x40) != 0)
		{
			for (int i = 0; i < frameOffset; i++)
				partFlags[i] = DataReader.readByte();
		}

		for (int i = 0; i < frameOffset; i++)
			partSprite[i] = DataReader.readUnsignedShort();

		for (int i = 0; i < frameOffset; i++)
			partRelX[i] = (byte)DataReader.readUnsignedByte();

		for (int i = 0; i < frameOffset; i++)
			partRelY[i] = (byte)DataReader.readUnsignedByte();

		sequenceCount = DataReader.readUnsignedByte();
		sequenceLength = new byte[sequenceCount];
		sequenceStart = new short[sequenceCount];
		int numTiles = 0;

		for (int i = 0; i < sequenceCount; i++)
		{
			sequenceLength[i] = DataReader.readByte();
			sequenceStart[i] = (short)numTiles;
			numTiles += sequenceLength[i] & 0xff;
		}

		// With no tiles the tile arrays stay null after clearData.
		if (numTiles > 0)
		{
			tileDx = new short[numTiles];
			tileDy = new short[numTiles];
			tileAlpha = new byte[numTiles];
			tileFlip = new byte[numTiles];
			tileIndex = new short[numTiles];
		}

		for (int i = 0; i < numTiles; i++)
		{
			if ((flags & 8) == 0)
				tileIndex[i] = DataReader.readUnsignedByte();
			else
				tileIndex[i] = DataReader.readUnsignedShort();
		}

		for (int i = 0; i < numTiles; i++)
		{
			tileAlpha[i] = DataReader.readByte();
			if ((tileAlpha[i] & 0xff) == 255) tileAlpha[i] = 0;
		}

		if ((flags & 0x20) != 0)
		{
			for (int i = 0; i < numTiles; i++)
			{
				if ((flags & 0x1000) == 0)
					tileDx[i] = DataReader.readByte();
				else
					tileDx[i] = DataReader.readUnsignedShort();
			}

			for (int i = 0; i < numTiles; i++)
			{
				if ((flags & 0x2000) == 0)
					tileDy[i] = DataReader.readByte();
				else
					tileDy[i] = DataReader.readUnsignedShort();
			}
		}

		if ((flags & 0x40) != 0)
		{
			for (int i = 0; i < numTiles; i++)
				tileFlip[i] = DataReader.readByte();
		}
		
		// A trailing byte is read and discarded.
		DataReader.readByte();
	}


	public final void loadPalette(byte pal[], int numColors)
	{
		clearRenderer();
		renderer = new FrameRenderer();
		renderer.load(pal, numColors);
	}
	
 	public final void drawSequenceFrame(Graphics g, int sequence, int frame, int x, int y, int flags)
 	{
 		if(frame<0)
 			return;
 		
 		// The tile's offsets shift the position, and its flip bits are XORed into the caller's
 		// flags, so a flipped tile in a flipped animator draws unflipped.
 		int index = sequenceStart[sequence] + frame;
		drawSprite(g, tileIndex[index], (x + tileDx[index]), (y + tileDy[index]), flags ^ tileFlip[index]);
 	}
 	
	public final void drawSprite(Graphics g, int iSpriteID, int x, int y, int flip)
	{
		drawFrame(g, iSpriteID, x, y, flip, true);
	}
	
	public final void drawFrame(Graphics g, int frame, int x, int y, int flip, boolean setOrigin)
	{
		int startX;
		int startY;
		if(frame<0)
			return;
		
		// With setOrigin false the offset is added here and subtracted below, so x and y act as
		// the frame's top-left; otherwise they are its anchor point.
		if (!setOrigin)
		{
			x += getOffsetX(frame);
			y += getOffsetY(frame);
		}

		// Mirroring places the frame on the other side of the anchor: width 20, offset 5 and x 100
		// give a left edge of 95 normally and 85 mirrored.
		if ((flip & 0x1) == 0)
			startX = x - getOffsetX(frame);
		else
			startX = x - (frameWidth[frame] & 0xff) + getOffsetX(frame);

		startY = y - getOffsetY(frame);

		if ((flip & 2) != 0)
			startY -= (frameHeight[frame] & 0xff) >> 1;

		short frameOffset = frameStart[frame];
		
		// Parts are drawn from last to first, so earlier parts end up on top. The full unsigned
		// 16-bit part count is used here.
		for (int i = (framePartCount[frame] & 0xffff) - 1; i >= 0; i--)
		{
			int offsetX;
			int x2 = startX;
			
			if ((flip & 1) == 0)
				offsetX = startX + getPartRelX(frame, i);
			else
			{
				// A mirrored part is measured from the frame's right edge and then shifted left by
				// its own width; with the 85 edge, relative x 0 and part width 6, it starts at 99.
				offsetX = (x2 + (frameWidth[frame] & 0xff)) - getPartRelX(frame, i);
				if ((partFlags[frameOffset + i] & 4) == 0)
					offsetX -= (spriteWidth[partSprite[frameOffset + i]] & 0xff);
			}

			int offsetY = startY + getPartRelY(frame, i);
			// part flag 4: the part refers to another frame instead of a sprite part
			if ((partFlags[frameOffset + i] & 4) == 0)
				drawPart(g, partSprite[frameOffset + i], offsetX, offsetY, flip ^ partFlags[frameOffset + i]);
			else
			{
				// A nested frame that ends up mirrored has its own offset and width corrected,
				// since drawSprite mirrors it around its anchor.
				if (((flip ^ partFlags[frameOffset + i]) & 1) != 0)
					offsetX -= (2 * (getOffsetX(partSprite[frameOffset + i])) - getWidth(partSprite[frameOffset + i]));
				drawSprite(g, partSprite[frameOffset + i], offsetX, offsetY, flip ^ partFlags[frameOffset + i]);
			}
		}
	}




	private void drawPart(Graphics g, int part, int offsetX, int offsetY, int transform)
	{
		int sx = spriteSrcX[part] & 255;
		int sy = spriteSrcY[part] & 255;
		int sw = spriteWidth[part] & 255;
		int sh = spriteHeight[part] & 255;
		byte trans = 0;
		if ((transform & 1) != 0)
		{
			trans = 1;
		}
		if ((transform & 2) != 0)
		{
			trans = (byte)(trans | 2);
		}
		
		// The palette is set for each part because paletteId is shared state that the caller
		// writes before each draw.
		renderer.setPalette(paletteId);
		renderer.drawTile(g, sx, sy, sw, sh, trans, offsetX, offsetY, 0);
	}
	
	public final int getOffsetX(int iSpriteID)
	{
		return frameOffsetX[iSpriteID];
	}
	
	public final int getOffsetY(int iSpriteID)
	{
		return frameOffsetY[iSpriteID];
	}
	
	public final int getWidth(int iSpriteID)
	{
		return frameWidth[iSpriteID] & 255;
	}
	
	public final int getHeight(int iSpriteID)
	{
		return frameHeight[iSpriteID] & 255;
	}
	
	public final int getTileHeight(int sequence, int frame)
	{
		return frameHeight[tileIndex[sequenceStart[sequence] + frame]] & 255;
	}
	
	private int getPartRelX(int spriteID, int part)
	{
		return partRelX[frameStart[spriteID] + part];
	}
	
	private int getPartRelY(int spriteID, int part)
	{
		return partRelY[frameStart[spriteID] + part];
	}
}
