import java.io.IOException;
import java.io.InputStream;

/**
 * Static readers for the little-endian numbers of the resource files: the archive size tables,
 * the font tables and the data tables.
 */
public final class ByteReader
{
	private ByteReader()
	{
	}

	/** Reads a 4-byte little-endian int from the stream; 0 when the stream fails. */
	public static int readInt(InputStream in)
	{
		try
		{
			return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/** 4-byte little-endian int at off. */
	public static int readInt(byte[] d, int off)
	{
		return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | d[off + 3] << 24;
	}

	/** 2-byte little-endian signed value at off. */
	public static short readShort(byte[] d, int off)
	{
		return (short)((d[off] & 0xff) | d[off + 1] << 8);
	}

	/** 2-byte little-endian signed value at off, for short grids and arrays. */
	public static short readShortAt(byte[] d, int off)
	{
		return readShort(d, off);
	}

	/** 2-byte little-endian unsigned value at off. */
	public static int readWord(byte[] d, int off)
	{
		return readShort(d, off) & 0xffff;
	}

	/** Unsigned byte at off. */
	public static int readByte(byte[] d, int off)
	{
		return d[off] & 0xff;
	}
}
