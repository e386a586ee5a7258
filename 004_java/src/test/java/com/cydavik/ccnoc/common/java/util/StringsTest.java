/*
 * Checks the string helpers by comparing each call on a small fixed input with the exact expected
 * result; the reading test has a ten second limit, so a read that never ends fails instead of
 * hanging.
 */
package com.cydavik.ccnoc.common.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StringsTest {

    @Test
    public void splitJoinAndContains() {
        // A trailing separator is expected to keep an empty last element, and a limit of 1 allows
        // one split only, leaving "b,c" whole.
        assertArrayEquals(new String[] {"a", "b", ""}, Strings.split("a,b,", ","));
        assertArrayEquals(new String[] {"a", "b,c"}, Strings.split("a,b,c", ",", 1));
        assertArrayEquals(new String[] {"a", "b"}, Strings.split("a::b", "::"));
        assertEquals("a b", Strings.join(new String[] {"a", "b"}));
        assertEquals("a-b-c", Strings.join(new String[] {"a", "b", "c"}, "-"));
        assertEquals("", Strings.join(new String[0], "-"));
        assertTrue(Strings.contains("haystack", "st"));
        assertFalse(Strings.contains("haystack", "needle"));
    }

    @Test
    public void execArgumentsKeepQuotedSpacesAndEscapes() {
        // Quoted words keep their spaces and lose surrounding blanks; inside double quotes an
        // escaped quote loses its backslash, inside single quotes the backslash before a quote
        // stays, and outside quotes a backslash is dropped, so C:\files becomes C:files.
        assertArrayEquals(new String[] {"program", "arg1", "arg two", "arg3", "in \"quotes\"", "a\\'b", "C:files"},
                Strings.splitExecArguments("  program   arg1 \"arg two\" 'arg3' \"in \\\"quotes\\\"\" 'a\\'b' C:\\files "));
        assertEquals(0, Strings.splitExecArguments("   ").length);
        assertArrayEquals(new String[] {"echo", "don't stop", "now"}, Strings.splitExecArguments("echo \"don't stop\" now"));
        assertArrayEquals(new String[] {"grep", " key ", "file"}, Strings.splitExecArguments("grep \" key \" file"));
        assertArrayEquals(new String[] {"ls", "dir\\"}, Strings.splitExecArguments("ls dir\\"));
    }

    @Test(timeout = 10000)
    public void offsetsLinesAndHex() {
        assertEquals("ab\ncXd", Strings.insertAtOffset("ab\ncd", 2, 1, "X"));
        assertEquals("Xab", Strings.insertAtOffset("ab", 0, "X"));
        // Lines are expected in reverse order, each keeping its newline except the last.
        assertEquals("[last, second\n, first\n]", Strings.readLines(
                new ByteArrayInputStream("first\nsecond\nlast".getBytes(StandardCharsets.UTF_8)), "UTF-8").toString());
        // the 4096-byte reads split the two bytes of the last character
        String line = "a".repeat(4095) + "\u00e9";
        // 4095 one-byte letters plus the two-byte é make 4097 bytes.
        assertEquals(line, Strings.readLines(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), "UTF-8").getFirst());
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        // A stream that fails on its first read gives an empty list rather than an exception.
        assertEquals(0, Strings.readLines(broken, "UTF-8").size());
        // A negative byte prints as two hex digits, not sign-extended, and small values get a
        // leading zero.
        assertEquals("0xFF", Strings.toHexString((byte) -1));
        assertEquals("0x0A", Strings.toHexString((byte) 10));
    }
}
