/*
 * Checks each branch of formatFileSize: plain bytes below 1024, one division, two divisions, and
 * the cap at GB.
 */
package com.quamedex.vzadgbtmfkp.ousyx;

import static org.junit.Assert.assertEquals;

import com.quamedex.vzadgbtmfkp.ousyx.util.FileUtils;

import org.junit.Test;

public class FileUtilsTest {
    @Test
    public void formatFileSizePicksTheUnit() {
        assertEquals("1023B", FileUtils.formatFileSize(1023));
        assertEquals("1.00KB", FileUtils.formatFileSize(1024));
        assertEquals("1.50MB", FileUtils.formatFileSize(1572864));
        // 2199023255552 is 2 TiB. There is no unit above GB, so it stays 2048.00GB.
        assertEquals("2048.00GB", FileUtils.formatFileSize(2199023255552L));
    }
}
