import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes Storage's package format: u32 toc size, u16 file count, the toc (u32 size, u8 type,
 * u8 id per file), then the file bodies in toc order.
 */
final class Pak
{
	private final ByteArrayOutputStream toc = new ByteArrayOutputStream();
	private final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
	private int count = 0;

	Pak add(int type, int id, byte[] body)
	{
		DataOutputStream d = new DataOutputStream(toc);
		try
		{
			d.writeInt(body.length);
			d.writeByte(type);
			d.writeByte(id);
			bodies.write(body);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		count++;
		return this;
	}

	void write(File f) throws IOException
	{
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f)))
		{
			d.writeInt(toc.size());
			d.writeShort(count);
			toc.writeTo(d);
			bodies.writeTo(d);
		}
	}
}
