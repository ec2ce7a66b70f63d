package com.norviren.l4;

import android.os.Environment;
import android.os.StatFs;

/**
 * Reads the state of the external storage and the free space of the storage that the game can use.
 */
public class MemoryManager {

	/** True while a card or external storage is present, even if it is not mounted. */
	static public boolean externalMemoryAvailable()
	{
		return !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
	}

	static public boolean isSDCardReadable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	static public boolean isSDCardWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the external storage, or 0 when there is none. */
	static public long getAvailableExternalMemorySize()
	{
		if (!externalMemoryAvailable())
			return 0;
		return availableBytes(Environment.getExternalStorageDirectory().getPath());
	}

	/** Free bytes in the data folder. */
	static public long getAvailableInternalMemorySize()
	{
		return availableBytes(Environment.getDataDirectory().getPath());
	}

	static long availableBytes(String path)
	{
		StatFs stat = new StatFs(path);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
