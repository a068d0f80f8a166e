/*
 * Serializes int arrays, int matrices, string arrays and item counts with data streams, each
 * prefixed by a count so the matching reader knows how much to take. Matrices nest the array
 * format row by row, strings flag each element's presence, and item counts travel as (id, count)
 * pairs. Nothing is tagged, so reads must follow the order of the writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Int arrays, int matrices and string arrays to and from data streams. A length of -1 stands for
 * null, so null round-trips. Failures are printed and swallowed: a failed read gives null.
 */
public final class DataStreams
{
	public static final int[] readIntArray(DataInputStream in)
	{
		try
		{
			// Any negative length reads as null, not only the -1 the writer uses; a length of 0
			// gives an empty array.
			int length = in.readInt();
			if (length < 0)
				return null;
			int[] values = new int[length];
			for (int i = 0; i < length; ++i)
				values[i] = in.readInt();
			return values;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final void writeIntArray(DataOutputStream out, int[] values)
	{
		try
		{
			if (values == null)
			{
				out.writeInt(-1);
				return;
			}
			out.writeInt(values.length);
			for (int i = 0; i < values.length; ++i)
				out.writeInt(values[i]);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static final int[][] readIntMatrix(DataInputStream in)
	{
		try
		{
			int rows = in.readInt();
			if (rows < 0)
				return null;
			// Each row carries its own length, so rows may differ in size or be null; readIntArray
			// catches its own errors, so a row that fails to read comes back null and the loop
			// goes on.
			int[][] values = new int[rows][];
			for (int i = 0; i < rows; ++i)
				values[i] = readIntArray(in);
			return values;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final void writeIntMatrix(DataOutputStream out, int[][] values)
	{
		try
		{
			if (values == null)
			{
				out.writeInt(-1);
				return;
			}
			out.writeInt(values.length);
			for (int i = 0; i < values.length; ++i)
				writeIntArray(out, values[i]);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static final String[] readStrings(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			if (count < 0)
				return null;
			String[] values = new String[count];
			for (int i = 0; i < count; ++i)
				values[i] = in.readBoolean() ? in.readUTF() : null;
			return values;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final byte[] writeStrings(String[] values)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (values == null)
			{
				out.writeInt(-1);
			}
			else
			{
				// Example: {"a", null} is written as count 2, true, the UTF form of "a" and false,
				// nine bytes in all.
				out.writeInt(values.length);
				for (int i = 0; i < values.length; ++i)
				{
					out.writeBoolean(values[i] != null);
					// writeUTF throws for text over 65535 encoded bytes, which ends in the catch
					// below with null returned.
					if (values[i] != null)
						out.writeUTF(values[i]);
				}
			}
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** Reads (id, count) pairs and sets the counts of the items of one kind. */
	public static final void readCounts(DataInputStream in, int kind, ItemManager items)
	{
		try
		{
			int n = in.readInt();
			for (int i = 0; i < n; ++i)
			{
				int id = in.readInt();
				int count = in.readInt();
				// The pair is read even when no item matches the id, so the stream stays aligned
				// for the next pair.
				Item item = ItemManager.findItem(kind, id);
				if (item != null)
					item.count = count;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Writes the count of items, then (id, count) for each; null writes none. */
	public static final void writeItems(DataOutputStream out, Item[] items)
	{
		try
		{
			if (items == null)
			{
				// Null writes a count of 0, not -1, so the reader finds no pairs rather than null.
				out.writeInt(0);
				return;
			}
			out.writeInt(items.length);
			for (int i = 0; i < items.length; ++i)
			{
				out.writeInt(items[i].id);
				out.writeInt(items[i].count);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
