/*
 * Unit tests for the StringUtils helpers: joining, byte length and truncation, search-text
 * building and file-name recoding, each with its null and empty cases.
 */
package ru.galnolix.archive.extcommons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void uniteString() {
        assertEquals("a,b,c", StringUtils.uniteString(Arrays.asList("a", "b", "c"), ","));
        assertEquals("a", StringUtils.uniteString(Collections.singletonList("a"), ","));
        // An empty list gives null, not an empty string.
        assertNull(StringUtils.uniteString(Collections.<String>emptyList(), ","));
    }

    @Test
    public void byteLengthAndTruncate() throws Exception {
        // A Cyrillic letter takes 2 bytes in UTF-8 but 1 byte in windows-1251, so "ая" is 4 and 2
        // bytes.
        assertEquals(4, StringUtils.getByteLengthUTF8("ая"));
        assertEquals(2, StringUtils.getByteLength("ая", "windows-1251"));
        assertEquals(0, StringUtils.getByteLengthUTF8(null));
        assertEquals("ая", StringUtils.truncateUTF8("ая", 4));
        assertNull(StringUtils.truncateUTF8(null, 3));
        // Truncation never splits a character: a limit of 3 bytes keeps only "а" (2 bytes), and a
        // limit of 1 keeps nothing.
        assertEquals("а", StringUtils.truncateUTF8("ая", 3));
        assertEquals("а", StringUtils.truncateUTF8("ая", 2));
        assertEquals("", StringUtils.truncateUTF8("ая", 1));
        // The emoji is a surrogate pair that takes 4 UTF-8 bytes, so with "a" at 1 byte the total
        // of 5 exceeds the limit of 3 and only "a" remains.
        assertEquals("a", StringUtils.truncateUTF8("a\uD83D\uDE00", 3));
        assertEquals("аб", StringUtils.truncate("абв", 2, "windows-1251"));
    }

    @Test
    public void textRequest() {
        // Unquoted words become $word% and quoted phrases are kept as they are, all joined by AND;
        // the empty word between two spaces becomes $%.
        assertEquals("$abc% AND d e AND $f%", StringUtils.textRequest("abc \"d e\" f"));
        assertEquals("$a% AND x AND $b%", StringUtils.textRequest("a \"x\" b"));
        assertEquals("$a% AND $% AND $b%", StringUtils.textRequest("a  b"));
        // A lone quoted phrase is returned without the quotes, while blank or null input gives
        // null.
        assertEquals("x y", StringUtils.textRequest("\"x y\""));
        assertNull(StringUtils.textRequest(" "));
        assertNull(StringUtils.textRequest(null));
    }

    @Test
    public void convertFileName() throws Exception {
        // The input is UTF-8 bytes read as ISO-8859-1, and convertFileName restores the Cyrillic
        // name from them.
        assertEquals("акт.pdf", StringUtils.convertFileName(new String("акт.pdf".getBytes("UTF-8"), "ISO-8859-1")));
        try {
            StringUtils.convertFileName("\u00ff");
            throw new AssertionError("malformed name accepted");
        } catch (RuntimeException e) {
            // A lone 0xFF byte is not valid UTF-8, so the call fails with a RuntimeException whose
            // cause is MalformedInputException.
            assertEquals(java.nio.charset.MalformedInputException.class, e.getCause().getClass());
        }
    }
}
