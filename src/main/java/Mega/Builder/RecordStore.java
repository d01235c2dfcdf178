/*
 * Keeps each named store as a file in the rms folder of the app's files directory. A store is read
 * whole into memory on open and rewritten whole on every add or set. The file holds a record
 * count, then each record's length and bytes, written as big-endian ints by DataOutputStream. A
 * record's id is its index in the list, so ids run from 0 with no gaps.
 */
package Mega.Builder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Record stores kept as files in the app's private storage, one file a store, its records in
 * order. Record ids are 0-based indexes, as RecordEnumeration gives them.
 */
final class RecordStore
{
	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file)
	{
		this.file = file;
	}

	private static File getDirectory()
	{
		// Needs Screen.theMidlet, which Screen.init sets, so no store can open before that.
		File dir = new File(Screen.theMidlet.getFilesDir(), "rms");
		dir.mkdirs();
		return dir;
	}

	static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
	{
		RecordStore rs = new RecordStore(new File(getDirectory(), name));
		if (!rs.file.exists())
		{
			if (!create)
				throw new RecordStoreNotFoundException(name);
			// Writing the empty store at once leaves a file holding a count of 0, so the next open
			// finds it.
			rs.save();
			return rs;
		}
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
			try
			{
				for (int count = in.readInt(); count > 0; count--)
				{
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					rs.records.add(record);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// A short file raises EOFException, which is an IOException, so it ends here too.
			throw new RecordStoreException(name + ": " + e);
		}
		return rs;
	}

	static void deleteRecordStore(String name) throws RecordStoreException
	{
		// Any failed delete is reported as a missing store.
		if (!new File(getDirectory(), name).delete())
			throw new RecordStoreNotFoundException(name);
	}

	/**
	 * Returns null when there is no store, as MIDP does.
	 */
	static String[] listRecordStores()
	{
		String[] names = getDirectory().list();
		return (names == null || names.length == 0) ? null : names;
	}

	RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
	{
		return new RecordEnumeration(records, records.size());
	}

	int addRecord(byte[] data, int offset, int length) throws RecordStoreException
	{
		// Copying means later changes to data do not alter the stored record.
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		records.add(record);
		save();
		// The new record is last, so a third record gets id 2.
		return records.size() - 1;
	}

	void setRecord(int recordId, byte[] data, int offset, int length) throws RecordStoreException
	{
		if (recordId < 0 || recordId >= records.size())
			throw new RecordStoreException("Invalid record id " + recordId);
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		records.set(recordId, record);
		save();
	}

	void closeRecordStore()
	{
	}

	private void save() throws RecordStoreException
	{
		try
		{
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try
			{
				out.writeInt(records.size());
				for (byte[] record : records)
				{
					out.writeInt(record.length);
					out.write(record);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new RecordStoreException(file.getName() + ": " + e);
		}
	}
}
