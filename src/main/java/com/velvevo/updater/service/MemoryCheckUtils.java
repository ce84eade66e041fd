/*
 * Reports free and used bytes for external storage and for the fixed /data/data internal path
 * using StatFs, and formats byte counts as megabyte strings for display.
 */
package com.velvevo.updater.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryCheckUtils {
	
	private static final String sDataPath = "/data/data";
	private static final File sFileData = new File(sDataPath);
	private static final int SIZE_MB = 1024 * 1024;

	public static long getFreeExternalMemory() {
		// -1 means the external storage directory is missing or cannot be listed.
		long result = -1;
		final File storage = Environment.getExternalStorageDirectory();
		if (storage.isDirectory() && storage.list() != null) {
			result = getStorageFree(Environment.getExternalStorageDirectory());
		}
		return result;
	}
	
	public static long getUsedExternalMemory() {
		long result = -1;
		final File storage = Environment.getExternalStorageDirectory();
		if (storage != null && storage.exists()) {
			result = getStorageUsage(storage);
		}
		return result;
	}	
	
	public static long getFreeInternalMemory() {
		return getStorageFree(sFileData);
	}
	
	public static long getUsedInternalMemory() {
		return getStorageUsage(sFileData);
	}	
	
	private static long getStorageFree(final File path) {
        final StatFs statFs = new StatFs(path.getPath());

        final long blockSizeBytes = statFs.getBlockSize();
        // These are the int-returning StatFs methods. Each is widened to long before the
        // multiplication so the byte product does not overflow.
        final long numFreeBlocks = statFs.getAvailableBlocks(); //API16 getAvailableBlocksLong();
        final long numTotalBlocks = statFs.getBlockCount(); //API16 getBlockCountLong();

        // Free bytes are available blocks times block size, for example 1,000 blocks × 4,096 =
        // 4,096,000. A zero block count gives 0.
        return numTotalBlocks == 0 ? 0 : numFreeBlocks * blockSizeBytes;
    }
	
	private static long getStorageUsage(final File path) {
        final StatFs statFs = new StatFs(path.getPath());

        final long blockSizeBytes = statFs.getBlockSize();
        final long numFreeBlocks = statFs.getAvailableBlocks(); //API16 getAvailableBlocksLong();
        final long numTotalBlocks = statFs.getBlockCount(); //API16 getBlockCountLong();        

        // Used is total blocks minus available ones, so blocks reserved for the system also count
        // as used.
        return numTotalBlocks == 0 ? 0 : (numTotalBlocks - numFreeBlocks) * blockSizeBytes;
    }
	
	public static String formatFileString(int bytes, boolean isShowMeasureUnit) {
		// Zero returns "0" without a unit, even when isShowMeasureUnit is true.
		if (bytes == 0) {
			return "0";
		}
		// For example, 1,572,864 bytes gives "1.5". String.format uses the default locale, so the
		// decimal mark may be a comma.
		String res = String.format("%.1f", ((float)bytes) / SIZE_MB);
		StringBuilder sb = new StringBuilder(res);
		if (isShowMeasureUnit) {
			sb.append(" MB");
		}
		return sb.toString();		
	}
}
