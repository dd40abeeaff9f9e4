/*
 * Checks a lookup over a sorted list of UTF-8 lines, each ending in a newline. Labels from the
 * given index on are joined with dots and must equal a whole line.
 */
package io.sentry.hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class PublicSuffixTest {
    static final byte[] LIST = "ac\nco.uk\ncom\nde\nuk\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Each label becomes its UTF-8 bytes; from is the index of the first label used, so from=1
     * skips "www".
     */
    static String find(byte[] data, int from, String... labels) {
        byte[][] b = Arrays.stream(labels).map(s -> s.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
        return i_2.a(data, b, from);
    }

    @Test
    public void findsLabelsJoinedByDots() {
        assertEquals("co.uk", find(LIST, 0, "co", "uk"));
        assertEquals("co.uk", find(LIST, 1, "www", "co", "uk"));
        assertEquals("com", find(LIST, 0, "com"));
    }

    @Test
    public void endsPrefixesMissesAndUnsignedOrder() {
        assertEquals("ac", find(LIST, 0, "ac"));
        assertEquals("uk", find(LIST, 0, "uk"));
        // "co" is only a prefix of the line "co.uk", and "co.ukx" runs past the end of the line
        // "co.uk", so neither matches.
        assertNull(find(LIST, 0, "co"));
        assertNull(find(LIST, 0, "co", "ukx"));
        // "aa" sorts before the first line and "zz" after the last, which covers both ends of the
        // list.
        assertNull(find(LIST, 0, "aa"));
        assertNull(find(LIST, 0, "zz"));
        // "é" is 0xC3 0xA9: it sorts after "z" only when bytes compare unsigned.
        assertEquals("ét", find("ab\nz\nét\n".getBytes(StandardCharsets.UTF_8), 0, "ét"));
    }
}
