/*
 * Checks that FileSizeUtils.formatFileSize gives a number, one space, then the unit, with up to
 * two decimals and trailing zeros dropped ("1.5", "2").
 */
package com.seltalia.wisdomclean.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sizes read "number unit", which the junk screen splits into its number and unit views. */
public class FileSizeUtilsTest {
    @Test
    public void formatsNumberSpaceUnit() {
        assertEquals("0 B", FileSizeUtils.formatFileSize(0));
        assertEquals("1023 B", FileSizeUtils.formatFileSize(1023));
        assertEquals("1.5 KB", FileSizeUtils.formatFileSize(1536));
        // 12 MiB plus 256 KiB prints as 12.25 MB, so each unit step divides by 1024, not 1000.
        assertEquals("12.25 MB", FileSizeUtils.formatFileSize(12L * 1024 * 1024 + 256 * 1024));
        assertEquals("2 GB", FileSizeUtils.formatFileSize(2L * 1024 * 1024 * 1024));
    }
}
