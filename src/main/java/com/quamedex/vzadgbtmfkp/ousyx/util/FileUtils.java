/*
 * Static helpers for readable size text and for deleting a file by path.
 */
package com.quamedex.vzadgbtmfkp.ousyx.util;

import java.io.File;
import java.util.Locale;

public final class FileUtils {
    private static final String[] UNITS = {"KB", "MB", "GB"};

    private FileUtils() {
    }

    /**
     * Readable size: bytes below 1 KB, else KB, MB or GB with two decimals.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        // One division gives kilobytes, then each further step divides by 1024. The unit index
        // stops at GB, so 2 TiB prints as 2048.00GB.
        double value = size / 1024.0;
        int unit = 0;
        // For example, 1572864 bytes gives 1536.0, then 1.5 with unit MB, printed as 1.50MB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }

    public static boolean deleteFile(String path) {
        // Returns false instead of throwing when nothing was deleted, for example for a missing
        // file or a non-empty directory.
        return new File(path).delete();
    }
}
