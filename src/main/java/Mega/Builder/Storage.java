/*
 * Loads resource packages and stores options and save data for the MIDlet in record stores. A
 * package stream holds a 4-byte TOC size, a 2-byte file count, a TOC of 6-byte entries, and then
 * the file bodies in TOC order. loadPackage keeps the TOC and the decoded files in a Storage
 * instance, while getPackageFileStream returns a stream positioned at a single file. Options live
 * in static tables indexed by the OPTION_ constants; setOptionValue validates a change, notifies
 * Sound and Screen, and writes the options record. Save slots are cached in memory and reach the
 * record store only through synchronizeData; init compares the stored version with MIDlet-Version
 * and wipes every store when they differ.
 */
package Mega.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Storage
{
	static final String FILE_ALL_PAK = "/all";
	static final String FILE_FONT_PAK = "/font";
	static final String FILE_SPLASH = "/splash.s2";
	static final String FILE_MENU_PAK = "/menu";
	static final String FILE_TEXT_PAK = "/txt";
	static final String FILE_MOREGAMES = "/mg.s2";
	static final String FILE_GAME_PAK = "/game";
	static final String FILE_WORLD_PREFIX = "/w";
	static final String FILE_LEVEL_PREFIX = "/l";
	static final String FILE_BRICKS = "/bricks.s2";
	static final String FILE_TITLE_SPLASH = "/title.s2";
	static final String FILE_WIN_PAK = "/win";
	static final String FILE_LOSE_PAK = "/lose";

	// Enable flags
	static final int ENABLE_MENU = 0x0001;
	static final int ENABLE_GAME = 0x0002;

	// TOC entry layout
	static final int TOC_SIZE_OFFSET = 0;
	static final int TOC_TYPE_OFFSET = 4;
	static final int TOC_ID_OFFSET = 5;
	static final int TOC_ENTRY_SIZE = 6;
	// TOC types
	static final int TYPE_RAW = 0;
	static final int TYPE_SPRITE2 = 5;
	static final int TYPE_TONE_SOUND = 7;
	static final int TYPE_WAV_SOUND = 8;
	static final int TYPE_GAME_TEXT = 9;
	static final int TYPE_MMF_SOUND = 10;
	static final int TYPE_LVL_MAP = 11;
	static final int TYPE_LVL_ITEMS = 12;
	static final int TYPE_MIDI_SOUND = 3;
	static final int TYPE_AMR_SOUND = 6;

	static final int OPTION_SOUND = 0;
	static final int OPTION_VOLUME = 1;
	static final int OPTION_VIBRATION = 2;
	static final int OPTION_LANGUAGE = 3;
	static final int OPTION_RESET = 4;
	static final int OPTION_ROTATE_SCREEN = 5;
	// Value table
	// -num						: is a special value
	// -100 count, base, step	: numeric value base + step * selection
	// -101 					: languages
	// -102 					: key binding
	// otherwise				: list of string ids
	static int[] optionStrings =
	{
		5, 6, 7, 8, 9, -1
	};
	/**
	 * Indexed by the OPTION_ constants and read by isOptionValueValid, getOptionNextValue,
	 * getOptionValueString and getOptionValueNumber; a null row, as for reset, has no values and
	 * is never valid as a target of setOptionValue.
	 */
	static int[][] optionValues =
	{
		/*SOUND*/
		{
			10, 11
		},
		/*VOLUME*/
		{
			-100, 9, 1, 1
		},
		/*VIBRATION*/
		{
			10, 11
		},
		/*LANGUAGE*/
		{
			-101
		},
		/*RESETHIGHSCORE*/
		null,
		/*ROTATE SCREEN*/
		{
			-100, 4, 0, 90
		},
	};
	static final int OPTION_COUNT = 6;
	/**
	 * Holds the current selection index for each option, not the derived number; for example a
	 * ROTATE selection of 2 means 180 through getOptionValueNumber.
	 */
	static int[] optionSelections = null;
	static int[] optionDefaults =
	{
		/*SOUND*/0,
		/*VOLUME*/4,
		/*VIBRATION*/0,
		/*LANGUAGE*/-1			/*auto*/,
		/*HIGHSCORE*/0,
		/*PRESERVE ROTATION*/0
	};

	/**
	 * isOptionOn reports false for any option whose entry here is 0, without looking at its
	 * selection.
	 */
	static byte[] optionEnabled =
	{
		/*SOUND*/3,
		/*VOLUME*/0,
		/*VIBRATION*/3,
		/*LANGUAGE*/0,
		/*RESETHIGHSCORE*/1,
		/*ROTATE*/0,
	};
	
	/**
	 * Lazily filled cache of display values per option, refreshed by setOptionValue and read
	 * through getOptionValueString.
	 */
	static Object[] optionValueStrings = null;

	static
	{
		// Selections start as a copy of the defaults, so the options are usable before loadOptions
		// runs or when it fails.
		optionSelections = new int[optionDefaults.length];
		optionValueStrings = new Object[optionDefaults.length];
		System.arraycopy(optionDefaults, 0, optionSelections, 0, optionSelections.length);
	}

	// RMS record store names
	private static final String RMS_DATA = "d";
	private static final String VERSION_RMS = "v";
	private static final String OPTIONS_RMS = "o";
	// Slots stored in the data record store
	static final int RMS_DATA_SAVEGAME = 0;
	static final int RMS_DATA_GAME_STATS = 1;
	static final int RMS_DATA_HIGHSCORE = 2;
	static final int RMS_DATA_HIGHSCORE2 = 3;
	static final int RMS_DATA_HIGHSCORE3 = 4;
	static final int RMS_DATA_SLOT_COUNT = 5;
	/**
	 * Set by saveData and deleteData, and by a failed write; while it is set, the next
	 * synchronizeData call serializes and writes every slot.
	 */
	private static boolean rmsDataDirty = false;
	/**
	 * Cache for the RMS data slots, written back by synchronizeData()
	 */
	private static byte[][] rmsData = null;
	/**
	 * Set by getPackageFileStream to the byte size of the file that the returned stream is
	 * positioned at.
	 */
	static int packageFileSize = 0;
	/**
	 * Raw TOC bytes of a loaded package; files is indexed by TOC entry, so files[i] belongs to the
	 * entry at i * TOC_ENTRY_SIZE.
	 */
	byte[] toc = null;
	Object[] files = null;

	static final int convertByte(byte b)
	{
		// Maps a signed byte to 0..255; for example -1 becomes 255.
		return (b < 0) ? (b + 256) : b;
	}

	static final byte[] getIntBytes(int value, byte[] buf, int to)
	{
		// Writes value big-endian into four bytes from index to; for example 0x01020304 gives 1,
		// 2, 3, 4. parseInt reads the same layout back.
		buf[to++] = (byte)((value >>> 24) & 0xFF);
		buf[to++] = (byte)((value >>> 16) & 0xFF);
		buf[to++] = (byte)((value >>> 8) & 0xFF);
		buf[to] = (byte)(value & 0xFF);
		return buf;
	}

	static final int parseInt(byte[] buf, int from)
	{
		int value = 0;
		value = convertByte(buf[from++]);
		value = (value << 8) | convertByte(buf[from++]);
		value = (value << 8) | convertByte(buf[from++]);
		value = (value << 8) | convertByte(buf[from]);
		return value;
	}

	static final int parseUnsignedShort(byte[] buf, int from)
	{
		// Big-endian 16-bit read; for example bytes 0x01 and 0xFF give 511.
		return (convertByte(buf[from++]) << 8) | convertByte(buf[from]);
	}

	static final int countBits(int i)
	{
		int count = 0;
		// The unsigned shift lets negative input reach zero, so all 32 bits are counted; for
		// example 0b1011 gives 3.
		for (; i != 0; i >>>= 1)
		{
			if ((i & 1) != 0)
				count++;
		}
		return count;
	}

	static final int readInteger(InputStream is) throws IOException
	{
		return is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read();
	}

	static final int readUnsignedShort(InputStream is) throws IOException
	{
		return is.read() << 8 | is.read();
	}

	static final void writeShort(OutputStream os, int value) throws IOException
	{
		os.write((value >>> 8) & 0xFF);
		os.write(value & 0xFF);
	}

	static final void writeInteger(OutputStream os, int value) throws IOException
	{
		os.write((value >>> 24) & 0xFF);
		os.write((value >>> 16) & 0xFF);
		os.write((value >>> 8) & 0xFF);
		os.write(value & 0xFF);
	}

	static final short readUnsignedByte(InputStream is) throws IOException
	{
		// read returns -1 at end of stream, and that value comes back as -1 here.
		return (short)is.read();
	}

	static final int readArray(InputStream is, byte[] buf, int to, int size, int progress) throws IOException
	{
		int totalRead = 0;
		// sleft tracks the progress still owed. Each chunk reports its share, and any rounding
		// remainder is reported after the loop.
		int bytes, sleft = progress;
		do
		{
			bytes = (size - totalRead);
			if (bytes > 1024)
				bytes = 1024;
			bytes = is.read(buf, to, bytes);
			if (bytes < 1)
				break;
			totalRead += bytes;
			to += bytes;
			if (sleft > 0)
			{
				// For example, with size 3000 and progress 30, chunks of 1024, 1024 and 952 give
				// 10, 10 and 9, and the leftover 1 is added after the loop.
				int p = ((bytes * progress) / size);
				sleft -= Screen.advanceProgress(p);
			}
		} while (totalRead < size);
		if (sleft > 0)
			Screen.advanceProgress(sleft);
		return totalRead;
	}

	static final int readArray(InputStream is, int[] buf, int to, int size, int progress) throws IOException
	{
		int totalRead = 0;
		int bytes, sleft = progress;
		// Bytes are read into a scratch array at the same offsets as the target and then widened
		// one by one into buf, so buf must be at least to + size long.
		byte[] b = new byte[buf.length];
		do
		{
			bytes = (size - totalRead);
			if (bytes > 1024)
				bytes = 1024;
			bytes = is.read(b, to, bytes);
			if (bytes < 1)
				break;
			totalRead += bytes;
			to += bytes;
			if (sleft > 0)
			{
				int p = ((bytes * progress) / size);
				sleft -= Screen.advanceProgress(p);
			}
		} while (totalRead < size);
		if (sleft > 0)
			Screen.advanceProgress(sleft);
		for (int i = to - totalRead; i < to; i++)
			buf[i] = b[i];
		return totalRead;
	}

	static final void skip(InputStream is, int size) throws IOException
	{
		int totalRead = 0;
		int bytes;
		do
		{
			bytes = (size - totalRead);
			// skip may move fewer bytes than asked, so the loop repeats; a result below 1 ends it
			// early without an error.
			bytes = (int)is.skip(bytes);
			if (bytes < 1)
				return;
			totalRead += bytes;
		} while (totalRead < size);
		return;
	}

	static byte[] readPackageToc(InputStream is) throws IOException
	{
		int tocSize = readInteger(is);
		// File count, not needed
		readUnsignedShort(is);
		byte[] tocBytes = new byte[tocSize];
		if (readArray(is, tocBytes, 0, tocSize, 0) != tocSize)
			throw new IOException();
		return tocBytes;
	}
	
	static Object[] readPackageFiles(InputStream is, byte[] toc, byte[] idSelection,boolean returnRawFiles, int totalProgress) throws IOException
	{
		Screen.watchdog = 0L;
		if (idSelection != null)
		{
			// checking for invalid id:
			for (int i = 0; i < idSelection.length; i++)
				if (getFileIndex(toc, idSelection[i]) < 0)
					throw new IOException("Invalid id " + idSelection[i]);
		}
		int sleft = totalProgress;
		int sizeTotal = getTotalPackageSize(toc);
		int selectedFiles = 0;
		int to = 0;
		
		Object[] result = new Object[toc.length / TOC_ENTRY_SIZE];
		// With a selection, the loop stops once that many files are loaded, and the remaining
		// slots stay null. A duplicated id in the selection only delays that stop until the end of
		// the TOC.
		for (int ti = 0; (ti < result.length) && ((idSelection == null) || (selectedFiles < idSelection.length)) ; ti++)
		{
			int size = parseInt(toc, to + TOC_SIZE_OFFSET);
			int type;
			if (returnRawFiles)
				type = TYPE_RAW;
			else
				type = toc[to + TOC_TYPE_OFFSET];
			int id = toc[to + TOC_ID_OFFSET];

			// Share of the remaining progress for this file
			int p = (size * sleft / sizeTotal);
			sleft -= p;
			sizeTotal -= size;

			// check id
			boolean skipSelect = false;
			if (idSelection != null)
			{
				skipSelect = true;
				for (int k = 0; k < idSelection.length; k++)
					if (id == idSelection[k])
					{
						skipSelect = false;
						break;
					}
			}
			if (skipSelect)
			{
				// Unselected files still have to be skipped byte for byte, because bodies can only
				// be reached in TOC order.
				skip(is, size);
				result[ti] = null;
				Screen.advanceProgress(p);
				to += TOC_ENTRY_SIZE;
				continue;
			}
			selectedFiles++;

			if (type == TYPE_SPRITE2)
			{
				// Sprites come back as Sprite2Data objects; map and item files are handed to Game
				// and leave their slot null; every other type, and every file when returnRawFiles
				// is set, comes back as a byte[].
				result[ti] = Sprite2Data.load(is, null, p);
				System.gc();
			}
			else if (type == TYPE_LVL_MAP)
			{
				Game.loadMap(is, p);
			}
			else if (type == TYPE_LVL_ITEMS)
			{
				Game.loadItems(is, p);
			}
			else
			{
				byte[] loadBuffer = new byte[size];
				readArray(is, loadBuffer, 0, loadBuffer.length, p);
				result[ti] = loadBuffer;
			}

			to += TOC_ENTRY_SIZE;
		}
		return result;
	}

	static int getFileIndex(byte[] toc, int id)
	{
		// The scan starts at the id byte of entry 0 and steps one entry at a time, so i /
		// TOC_ENTRY_SIZE is the entry index; for example i = 11 gives 1. With duplicate ids, the
		// first entry wins.
		for (int i = TOC_ID_OFFSET; i < toc.length; i += TOC_ENTRY_SIZE)
			if (toc[i] == id)
				return i / TOC_ENTRY_SIZE;

		return -1;
	}

	static int getFileType(byte[] toc, int index)
	{
		return toc[index * TOC_ENTRY_SIZE + TOC_TYPE_OFFSET];
	}

	static int getTotalPackageSize(byte[] toc)
	{
		int sizeTotal = 0;
		for (int i = 0; i < toc.length; i += TOC_ENTRY_SIZE)
		{
			int size = parseInt(toc, i + TOC_SIZE_OFFSET);
			sizeTotal += size;
		}
		return sizeTotal;
	}

	static Storage loadPackage(String packageFile,byte[] idSelection, boolean returnRawFiles, int totalProgress) throws IOException
	{
		Screen.watchdog = 0L;
		Storage tmp = new Storage();
		InputStream is = Screen.theMidlet.getResourceAsStream(packageFile);
		if (is == null)
			throw new IOException(packageFile + " not found");
		tmp.toc = readPackageToc(is);
		// The TOC has to be read first, because it gives the size and type of each body that
		// follows.
		tmp.files = readPackageFiles(is, tmp.toc, idSelection, returnRawFiles, totalProgress);
		is.close();
		return tmp;
	}
	
	static InputStream getPackageFileStream(String packageFile, int index, boolean selectByIndex) throws IOException
	{
		Screen.watchdog = 0L;
		InputStream is = Screen.theMidlet.getResourceAsStream(packageFile);
		if (is == null)
			throw new IOException(packageFile + " not found");
		byte[] toc = readPackageToc(is);
		for (int to = 0, ti = 0; to < toc.length; to += TOC_ENTRY_SIZE, ti++)
		{
			int size = parseInt(toc, to + TOC_SIZE_OFFSET);
			int id = toc[to + TOC_ID_OFFSET];
			// Selects by position when selectByIndex is set and by id otherwise. The matching
			// stream is returned open and positioned at the file's first byte, and the caller must
			// close it.
			if ((selectByIndex && ti == index) || ((!selectByIndex) && (id == index)))
			{
				Storage.packageFileSize = size;
				return is;
			}
			skip(is, size);
		}
		is.close();
		return null;
	}

	int getFileType(int id)
	{
		int idx = getFileIndex(toc, id);
		return (idx >= 0) ? getFileType(toc, idx) : -1;
	}

	Object getFile(int id)
	{
		int idx = getFileIndex(toc, id);
		return (idx >= 0) ? files[idx] : null;
	}

	Sprite2Data getSpriteData(int id)
	{
		return (Sprite2Data)getFile(id);
	}

	void getFiles(int type, int offset, Object[] result)
	{
		int ti = 0;
		for (int to = 0; to < toc.length; to += TOC_ENTRY_SIZE, ti++)
		{
			// Null slots are skipped, so files left out by a selection or handed to Game never
			// appear in the result. id + offset picks the result slot, ids out of range are
			// ignored, and a later entry overwrites an earlier one with the same slot.
			if ((files[ti] != null) && (toc[to + TOC_TYPE_OFFSET] == type))
			{
				int id = toc[to + TOC_ID_OFFSET];
				id += offset;
				if ((id >= 0) && (id < result.length))
					result[id] = files[ti];
			}
		}
	}

	byte[] getData(int id)
	{
		return (byte[])getFile(id);
	}

	static void deleteAllRecordStores(int progress)
	{
		Screen.watchdog = 0L;
		try
		{
			String[] storeNames = RecordStore.listRecordStores();
			if (storeNames != null)
				for (int i = 0; i < storeNames.length; i++)
				{
					RecordStore.deleteRecordStore(storeNames[i]);
					// Progress is split evenly over the stores still to delete; for example, 9
					// over 3 stores gives 3, 3, 3. Whatever is left after an exception is reported
					// at the end.
					progress -= Screen.advanceProgress(progress / (storeNames.length - i));
				}
		}
		catch(Exception e)
		{
			Screen.lastIgnoredException = e;
			System.out.println("deleteAllRecordStores: " + e.getMessage());
		}
		// Dropping the cache makes the next slot access reload from the now empty store.
		rmsData = null;
		Screen.advanceProgress(progress);
	}

	static void init(int progress)
	{
		System.out.println("Storage Init");
		Screen.watchdog = 0L;
		boolean validVersion = false;
		// Checking version match:
		String midletVersion = Screen.theMidlet.getAppProperty("MIDlet-Version");
		if ((midletVersion != null) && (midletVersion.length() != 0))
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(VERSION_RMS, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement())
				{
					byte[] b = re.nextRecord();
					rs.closeRecordStore();
					String versionString = new String(b);
					// The stored record is the version string as written by getBytes below, and it
					// must equal MIDlet-Version exactly.
					if (midletVersion.compareTo(versionString) == 0)
						validVersion = true;
					else
						validVersion = false;
				}
			}
			catch(Exception e)
			{
				Screen.lastIgnoredException = e;
				System.out.println("RMS data does not exist");
			}

			// Progress for version check:
			progress -= Screen.advanceProgress(progress / 3);

			// Nuke out the RMS, and rewrite version string:
			if (!validVersion)
			{
				System.out.println("RMS data is wrong version or does not exist");
				int p = progress >> 1;
				int wp = progress - p;
				deleteAllRecordStores(p);
				try
				{
					// Written only after deletion, so the fresh version record survives the wipe.
					// Options are not loaded on this path and keep their in-memory values.
					writeRecord(VERSION_RMS, midletVersion.getBytes());
				}
				catch(Exception e)
				{
					Screen.lastIgnoredException = e;
					e.printStackTrace();
				}
				Screen.advanceProgress(wp);
			}
			else
				// Load options
				loadOptions(progress);
		}
		else
			System.out.println("Missing version property.");
	}

	static void masterReset(int progress)
	{
		Screen.watchdog = 0L;
		// The options are reset in memory first; setOptionValue saves as it goes, but
		// deleteAllRecordStores then removes that record. init rewrites the version, and the final
		// saveOptions stores the defaults with the detected language.
		resetOptions(0, false);
		int wp = progress / 2;
		deleteAllRecordStores(wp);
		progress -= wp;
		Storage.init(progress);
		Game.loadStats();
		Game.loadedHighscore = -1;
		Dialog.initBackground();
		setOptionValue(OPTION_LANGUAGE, Text.localeLoaded, 0, false, false);
		saveOptions();
	}

	static void optionChanged(int index, int optionValue, int progress)
	{
		// Turning sound off fades audio out, and a volume change is applied at once. Rotation
		// receives the selection index, not the degree value from getOptionValueNumber. Every
		// change is also passed to Screen.
		if (index == OPTION_SOUND)
		{
			if (!isOptionOn(OPTION_SOUND))
				Sound.fade(-5);
		}
		else if (index == OPTION_VOLUME)
			Sound.applyVolume();
		else if (index == OPTION_ROTATE_SCREEN)
		{
			Screen.setScreenMode((byte)optionValue);
		}
		Screen.optionChanged(index, optionValue, progress);
	}

	static boolean isOptionValueValid(int[] ranges, int index)
	{
		if (ranges == null)
			return false;
		// Numeric options accept 0..count-1, and list options accept any index into their string
		// list. Languages accept anything while Text.languageCount is 0, which lets the -1 auto
		// default through.
		if (ranges[0] == -100)
		{
			if ((index < 0) || (index >= ranges[1]))
				return false;
		}
		else if (ranges[0] == -101)
		{
			if ((Text.languageCount > 0) && ((index < 0) || (index >= Text.languageCount)))
				return false;
		}
		else if (ranges[0] == -102)
		{
			return ((Screen.getKeyBit(index) & 0x400) == 0) ;
		}
		else
		{
			if ((index < 0) || (index >= ranges.length))
				return false;
		}
		return true;

	}
	
	static int getOptionNextValue(int[] ranges, int index, boolean reverse)
	{
		// Moves one step and wraps at both ends. For VOLUME (count 9), 8 forward becomes 0 and 0
		// backward becomes 8. Key bindings are never stepped.
		byte nextValue = (byte)(index + (reverse ? -1 : 1));

		if (ranges[0] == -100)
		{
				if (nextValue < 0)
				nextValue = (byte)(ranges[1] - 1);
				else if (nextValue >= (byte)ranges[1])
				nextValue = 0;
		}
		else if (ranges[0] == -101)
		{
				if (nextValue < 0)
				nextValue = (byte)(Text.languageCount - 1);
				else if (nextValue >= Text.languageCount)
				nextValue = 0;
		}
		else if (ranges[0] == -102)
		{
			return index;
		}
		else
		{
				if (nextValue < 0)
				nextValue = (byte)(ranges.length - 1);
				else if (nextValue >= ranges.length)
				nextValue = 0;
		}
		return nextValue;
	}

	static boolean setOptionValue(int index, int optionValue, int progress, boolean forceSet, boolean saveNow)
	{
		// An index outside the table is not stored; it is only passed to optionChanged and
		// followed by a save, and the call returns true.
		if ((index < 0) || (index >= optionSelections.length))
		{
			optionChanged(index, optionValue, progress);
			saveOptions();
			return true;
		}
		if (optionValue != optionSelections[index])
		{
			if (!isOptionValueValid(optionValues[index], optionValue))
			{
				Screen.advanceProgress(progress);
				return false;
			}
			else
			{
				// Swapping key bindings that use the same value
				int swapped = -1;
				// If another key-binding option already holds the new value, it takes this
				// option's old value and cached string, so no two bindings share a key. It is
				// notified after this option.
				if ((optionValues[index] != null) && (optionValues[index][0] == -102))
				{
					for (int i = 0; i < optionValues.length; i++)
						if (i != index)
						{
							if ((optionValues[i] != null) && (optionValues[i][0] == -102) && (optionSelections[i] == optionValue))
							{
								swapped = i;
								optionSelections[i] = optionSelections[index];
								optionValueStrings[i] = optionValueStrings[index];
								break;
							}
						}
				}
					// Stores the selection and its display value before notifying, so listeners
					// read the new state. It returns true only when the stored selection actually
					// changed.
					optionSelections[index] = optionValue;
					optionValueStrings[index] = getOptionValueString(optionValues[index], optionValue);
					if (saveNow)
					saveOptions();
					optionChanged(index, optionValue, progress);
					if (swapped >= 0)
						optionChanged(swapped, optionSelections[swapped], 0);
					saveOptions();
					return true;
				
			}
		}
		// When the value is unchanged, forceSet re-sends the notification and saves, but the call
		// still returns false.
		if (forceSet)
		{
			optionChanged(index, optionValue, progress);
			saveOptions();
			return false;
		}
		Screen.advanceProgress(progress);
		return false;
	}
	
	static Object getOptionValueString(int optionIndex)
	{
	// Filled lazily from the current selection and kept until setOptionValue replaces it.
	if (optionValueStrings[optionIndex] == null)
		{
			optionValueStrings[optionIndex] = getOptionValueString(optionValues[optionIndex], optionSelections[optionIndex]);
		}
		return optionValueStrings[optionIndex];
	}

	static Object getOptionValueString(int[] ranges, int optionValue)
	{
		if (ranges == null)
			return null;
		if (ranges[0] == -100)
		{
			// Numeric options return the converted number. Languages return a one-element int
			// array. Key bindings return the converted character. List options return a
			// one-element int array holding the selected string id; for example, SOUND selection 1
			// gives {11}.
			return Text.convertNumber(getOptionValueNumber(ranges, optionValue), 0, null, 0);
		}
		else if (ranges[0] == -101)
		{
			return new int[1];
		}
		else if (ranges[0] == -102)
		{
			return Text.convertChar((char)optionValue, null, 0, 0);
		}
		else
		{
			Text.setStringFormat(ranges[optionValue], 0, 0);
			return new int[]
					   {
				ranges[optionValue]
			};
		}
	}
	
	static int getOptionValueNumber(int optionIndex)
	{
		return getOptionValueNumber(optionValues[optionIndex], optionSelections[optionIndex]);
	}

	static int getOptionValueNumber(int[] ranges, int optionValue)
	{
		// base + step * selection; for example, VOLUME selection 4 gives 1 + 1*4 = 5, and ROTATE
		// selection 2 gives 0 + 90*2 = 180. Non-numeric tables give 0.
		return (ranges[0] == -100) ? (ranges[2] + ranges[3] * optionValue) : 0;
	}

	static void loadOptions(int progress)
	{
		Screen.watchdog = 0L;
		try
		{
			System.out.println("Loading options");
			RecordStore rs = RecordStore.openRecordStore(OPTIONS_RMS, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				byte[] b = re.nextRecord();
				rs.closeRecordStore();
				// Validating:
				if ((b.length >> 2) == optionSelections.length)
				{
					boolean valid = true;
					for (int i = 0; i < optionSelections.length; i++)
					{
						int v = parseInt(b, i << 2);
						// Options with a null table, such as reset, are taken from the record
						// without a check.
						if (optionValues[i] != null)
							if (!isOptionValueValid(optionValues[i], v))
							{
								System.out.println("Invalid option in RMS: " + i + "=" + v);
								valid = false;
								break;
							}
						optionSelections[i] = v;
					}
					if (valid)
					{
						Screen.advanceProgress(progress);
						System.out.println("Options loaded.");
						return;
					}
				}
			}
			else
				System.out.println("No options record in RMS.");
		}
		catch(Exception e)
		{
			Screen.lastIgnoredException = e;
			System.out.println("loadOptions: " + e.getMessage());
		}
		System.arraycopy(optionDefaults, 0, optionSelections, 0, optionSelections.length);
		Screen.advanceProgress(progress);
		System.out.println("Valid options not found. Reset.");
	}

	private static void saveOptions()
	{
		System.out.println("Saving options to RMS");
		Screen.watchdog = 0L;
		try
		{
			// Four big-endian bytes per selection in option order, so six options make 24 bytes;
			// loadOptions reads the same layout.
			byte[] b = new byte[optionSelections.length << 2];
			for (int i = 0; i < optionSelections.length; i++)
				getIntBytes(optionSelections[i], b, i << 2);
			writeRecord(OPTIONS_RMS, b);
		}
		catch(Exception e)
		{
			Screen.lastIgnoredException = e;
			e.printStackTrace();
		}
	}

	/**
	 * Stores b as the store's only record, creating the store or the record when missing, and
	 * closes the store also when the write fails.
	 */
	private static void writeRecord(String name, byte[] b) throws RecordStoreException
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try
		{
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				rs.setRecord(re.nextRecordId(), b, 0, b.length);
			else
				rs.addRecord(b, 0, b.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	static void resetOptions(int progress, boolean deleteRecord)
	{
		Screen.watchdog = 0L;
		for (int i = 0; i < optionSelections.length; i++)
		{
			// Dividing by the remaining count plus one keeps a share for the end. For example,
			// progress 14 gives 2 to each of six options and leaves 2 for the final advance.
			int p = progress / (optionSelections.length - i + 1);
			progress -= p;
			setOptionValue(i, optionDefaults[i], p, false, false);
		}
		if (deleteRecord)
			try
		{
			// A missing options store is not an error here, so the call is quietly ignored.
			RecordStore.deleteRecordStore(OPTIONS_RMS);
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch(Exception e)
		{
			Screen.lastIgnoredException = e;
			e.printStackTrace();
		}
		Screen.advanceProgress(progress);
	}

	static int getOption(int index)
	{
		return optionSelections[index];
	}


	static boolean isOptionOn(int index)
	{
		// The && stops early, so an option whose enabled entry is 0 never indexes its value table.
		// Otherwise the option counts as on unless its selected list entry is string id 11; SOUND
		// at its default, entry 10, is on.
		return ((optionEnabled[index] != 0) && (optionValues[index][optionSelections[index]]  != 11));
	}

	static boolean hasData(int slot)
	{
		Screen.watchdog = 0L;
		// The first access to any slot loads the whole cache; slot must be
		// 0..RMS_DATA_SLOT_COUNT-1.
		if (rmsData == null)
			synchronizeData();
		return (rmsData[slot] != null);
	}

	/**
	 * Clear an RMS slot
	 */
	static void deleteData(int slot)
	{
		Screen.watchdog = 0L;
		if (rmsData == null)
			synchronizeData();
		if ((slot >= 0) && (slot < rmsData.length))
		{
			rmsData[slot] = null;
			rmsDataDirty = true;
		}
	}


	static void saveData(int slot, byte[] buf, int from, int size)
	{
		Screen.watchdog = 0L;
		if (rmsData == null)
			synchronizeData();
		// An existing array is reused when the size matches. Only the cache changes until
		// synchronizeData writes it, and a zero-size slot reads back as null after a reload.
		if ((rmsData[slot] == null) || (rmsData[slot].length != size))
			rmsData[slot] = new byte[size];
		System.arraycopy(buf, from, rmsData[slot], 0, size);
		rmsDataDirty = true;
	}

	static byte[] loadData(int slot)
	{
		Screen.watchdog = 0L;
		if (rmsData == null)
			synchronizeData();
		return rmsData[slot];
	}

	static void synchronizeData()
	{
		Screen.watchdog = 0L;
		// A null cache means this call loads; later calls write only when the dirty flag is set,
		// so every change needs another call here to persist.
		if (rmsData == null)
		{
			rmsDataDirty = false;
			rmsData = new byte[RMS_DATA_SLOT_COUNT][];
			// Load:
			try
			{
				byte[] data = null;
				RecordStore rs = RecordStore.openRecordStore(RMS_DATA, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement())
				{
					data = re.nextRecord();
					rs.closeRecordStore();
				}
				if (data != null)
				{
					int len;
					int from = 0;
					for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++)
					{
						// Each slot is a 4-byte length followed by that many bytes; a length of 0
						// or less leaves the slot null.
						len = parseInt(data, from);
						from += 4;
						if (len > 0)
						{
							rmsData[i] = new byte[len];
							System.arraycopy(data, from, rmsData[i], 0, len);
							from += len;
						}
						else
							rmsData[i] = null;
					}
					return;
				}
			}
			catch(Exception e)
			{
				Screen.lastIgnoredException = e;
			}
			// Reset:
			for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++)
				rmsData[i] = null;
			return;
		}

		else if (rmsDataDirty)
		{
			// Dirty is cleared before writing; a failed write sets it again, so the next call
			// retries.
			rmsDataDirty = false;
			// Serialize slots as length-prefixed blocks:
			int size = 0;
			// For example, slot lengths 3, 0, 0, 2, 0 give 5*4 + 5 = 25 bytes.
			for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++)
			{
				size += 4;
				if (rmsData[i] != null)
					size += rmsData[i].length;
			}
			byte[] data = new byte[size];
			int from = 0;
			for (int i = 0; i < RMS_DATA_SLOT_COUNT; i++)
			{
				// Empty slots are written as length 0, which the loader turns back into null.
				getIntBytes(rmsData[i] != null ? rmsData[i].length : 0, data, from);
				from += 4;
				if (rmsData[i] != null)
				{
					System.arraycopy(rmsData[i], 0, data, from, rmsData[i].length);
					from += rmsData[i].length;
				}
			}
			// Save:
			try
			{
				writeRecord(RMS_DATA, data);
			}
			catch(Exception e)
			{
				rmsDataDirty = true;
				Screen.lastIgnoredException = e;
				e.printStackTrace();
			}
		}
	}
}
