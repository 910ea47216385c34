/*
 * Reads entries from a resource archive that is split into numbered block files, keeping one open
 * stream and its position in static state. open records the path prefix and block table. seekEntry
 * and readEntry find the entry's block and load that block's header of 32-bit entry sizes when the
 * block changes. They then move the stream to the entry, and the byte and short readers continue
 * from there. close drops the stream and makes the next lookup reload a header.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DataReader
{
	public static String pathPrefix;
	public static String currentPath;
	/**
	 * First global entry index of each block, plus a final end bound; with {0, 10, 25}, entry 12
	 * falls in block 1 as its local entry 2.
	 */
	public static int[] entryOffsets;
	public static int currentBlock;
	public static int blockEntryCount;
	public static int[] entryPositions;
	public static int[] entrySizes;
	public static InputStream stream;
	/**
	 * Byte position of stream within the current block file, kept in step by every read so forward
	 * seeks can skip without reopening.
	 */
	public static int streamPos;
	
	public static void open(String path, int entryCount, int[] offsets)
	{
		pathPrefix = path;
		entryOffsets = offsets;
		currentBlock = -1;
	}

	public static void close()
	{
		entryPositions = null;
		entrySizes = null;
		try
		{
			stream.close();
		}
		catch (Exception e) { }
		stream = null;
		System.gc();
		currentBlock = -1;
	}

	private static void skipFully(long n) throws IOException
	{
		while (n > 0)
		{
			long skipped = stream.skip(n);
			// skip may return 0 before the end, so one byte is read to make progress or to detect
			// the end.
			if (skipped <= 0)
			{
				if (stream.read() < 0)
					throw new IOException("Unexpected end of stream");
				skipped = 1;
			}
			n -= skipped;
		}
	}

	public static boolean seekEntry(int entry)
	{
		try
		{
			int currentBlock2 = -1;
			for (int i = 0; i < entryOffsets.length - 1; i++)
			{
				if (entry >= entryOffsets[i] && entry < entryOffsets[i + 1])
				{
					currentBlock2 = i;
					break;
				}
			}
			// An entry outside every block leaves currentBlock2 at -1, the following array access
			// throws, and the method returns false.
			if (currentBlock != currentBlock2)
			{
				currentBlock = currentBlock2;
				blockEntryCount = entryOffsets[currentBlock + 1] - entryOffsets[currentBlock];
				entryPositions = new int[blockEntryCount];
				entrySizes = new int[blockEntryCount];
				currentPath = pathPrefix + currentBlock;
				if (stream != null)
				{
					stream.close();
					stream = null;
				}
				stream = GameCore.openResource(currentPath);
				// The header holds one 4-byte size per entry, so data begins after it; with 15
				// entries the first entry starts at byte 60.
				streamPos = 4 * blockEntryCount;
				entryPositions[0] = streamPos;
				for (int i = 0; i < blockEntryCount; i++)
				{
					entrySizes[i] = ByteReader.readInt(stream);
				}
				for (int i = 1; i < blockEntryCount; i++)
				{
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}
			int block = entry - entryOffsets[currentBlock];
			if (entryPositions[block] > streamPos)
			{
				skipFully(entryPositions[block] - streamPos);
			} else if (entryPositions[block] < streamPos)
			{
				stream.close();
				stream = GameCore.openResource(currentPath);
				skipFully(entryPositions[block]);
			}
			streamPos = entryPositions[block];
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static byte readByte()
	{
		try
		{
			// Read errors are raised as unchecked exceptions.
			byte value = (byte)(stream.read() & 0xff);
			streamPos++;
			return value;
		}
		catch(IOException ie)
		{
			throw new RuntimeException(ie);
		}
	}
	
	public static short readUnsignedByte()
	{
		try
		{
			short value = (short)(stream.read() & 0xff);
			streamPos++;
			return value;
		}
		catch(IOException ie)
		{
			throw new RuntimeException(ie);
		}
	}
	
	public static short readUnsignedShort()
	{
		try
		{
			// Little-endian, low byte first. The result is a signed short, so values above 32767
			// come back negative; SpriteSet masks part counts with 0xffff.
			short value = (short)((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
			streamPos += 2;
			return value;
		}
		catch(IOException ie)
		{
			throw new RuntimeException(ie);
		}
	}


	public static byte[] readEntry(int entry)
	{
		try
		{
			int currentBlock2 = -1;
			for (int i = 0; i < entryOffsets.length - 1; i++)
			{
				if (entry >= entryOffsets[i] && entry < entryOffsets[i + 1])
				{
					currentBlock2 = i;
					break;
				}
			}
			if (currentBlock != currentBlock2)
			{
				currentBlock = currentBlock2;
				blockEntryCount = entryOffsets[currentBlock + 1] - entryOffsets[currentBlock];
				entryPositions = new int[blockEntryCount];
				entrySizes = new int[blockEntryCount];
				currentPath = pathPrefix + currentBlock;
				if (stream != null)
				{
					stream.close();
					stream = null;
				}
				stream = GameCore.openResource(currentPath);
				streamPos = 4 * blockEntryCount;
				entryPositions[0] = streamPos;
				for (int i = 0; i < blockEntryCount; i++)
				{
					entrySizes[i] = ByteReader.readInt(stream);
				}
				for (int i = 1; i < blockEntryCount; i++)
				{
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}
			int block = entry - entryOffsets[currentBlock];
			if (entryPositions[block] > streamPos)
			{
				skipFully(entryPositions[block] - streamPos);
			} else if (entryPositions[block] < streamPos)
			{
				stream.close();
				stream = GameCore.openResource(currentPath);
				skipFully(entryPositions[block]);
			}
			int entrySize = entrySizes[block];
			byte[] buff = new byte[entrySize];
			// A single read call may return fewer bytes than requested, so reading repeats
			// until the entry is full.
			int off = 0;
			while (off < entrySize)
			{
				int n = stream.read(buff, off, entrySize - off);
				if (n < 0)
					throw new IOException("Unexpected end of stream");
				off += n;
			}
			streamPos = entryPositions[block] + entrySize;
			return buff;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
