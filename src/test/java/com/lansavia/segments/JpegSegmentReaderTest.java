/*
 * Tests JpegSegmentReader.readSegments through a StreamReader over bytes built from int lists,
 * then counts the byte arrays the returned SegmentMap holds per JpegSegmentType. It checks that
 * reading stops at the scan, that a type filter keeps only the asked types, and which inputs throw
 * JpegException.
 */
package com.lansavia.segments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drew.lang.StreamReader;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

/** A JPEG's segments by marker type. */
public class JpegSegmentReaderTest {
    // SOI, APP0 (2 bytes), fill byte, APP1 "Exif", APP1 (empty), DQT (1 byte), SOS, then scan data that looks like a COM
    private static final int[] JPEG = {0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 'J', 'F', 0xFF, 0xFF, 0xE1, 0, 6, 'E', 'x', 'i', 'f',
            0xFF, 0xE1, 0, 2, 0xFF, 0xDB, 0, 3, 7, 0xFF, 0xDA, 0, 2, 0xFF, 0xFE, 0, 3, 9};

    private static SegmentMap read(Iterable<JpegSegmentType> types, int... data) throws Exception {
        byte[] bytes = new byte[data.length];
        // Each int is cut to its low byte, so 0xFF is stored as the byte -1.
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return JpegSegmentReader.readSegments(new StreamReader(new ByteArrayInputStream(bytes)), types);
    }

    private static int count(SegmentMap map, JpegSegmentType type) {
        int n = 0;
        // Counts by iterating, as getSegments yields an Iterable.
        for (byte[] ignored : map.getSegments(type)) n++;
        return n;
    }

    @Test
    public void readsEverySegmentUpToTheScan() throws Exception {
        // A null type list keeps every type. The COM-like bytes after SOS are scan data, so the
        // count for COM is 0.
        SegmentMap map = read(null, JPEG);
        assertEquals(1, count(map, JpegSegmentType.APP0));
        assertEquals(2, count(map, JpegSegmentType.APP1));
        assertEquals(1, count(map, JpegSegmentType.DQT));
        assertEquals(0, count(map, JpegSegmentType.COM));
        Iterator<byte[]> app1 = map.getSegments(JpegSegmentType.APP1).iterator();
        assertArrayEquals("Exif".getBytes(), app1.next());
        // The empty APP1 has length 2, which counts only its own length bytes, so its payload has
        // zero bytes.
        assertEquals(0, app1.next().length);
    }

    @Test
    public void keepsOnlyTheTypesAskedFor() throws Exception {
        SegmentMap map = read(Collections.singletonList(JpegSegmentType.DQT), JPEG);
        assertArrayEquals(new byte[]{7}, map.getSegments(JpegSegmentType.DQT).iterator().next());
        assertFalse(map.getSegments(JpegSegmentType.APP1).iterator().hasNext());
        // a skipped segment that runs past the end stops the reading
        map = read(Collections.singletonList(JpegSegmentType.DQT), 0xFF, 0xD8, 0xFF, 0xE1, 0, 9, 1, 0xFF, 0xDB, 0, 3, 7);
        assertFalse(map.getSegments(JpegSegmentType.DQT).iterator().hasNext());
    }

    @Test
    public void refusesWhatIsNotAJpeg() throws Exception {
        try {
            read(null, 0x89, 'P', 'N', 'G');
            fail();
        } catch (JpegException e) {
            assertTrue(e.getMessage().contains("0x8950"));
        }
        try {
            // An APP0 length of 1 is less than the two length bytes it includes, which leaves a
            // negative payload size.
            read(null, 0xFF, 0xD8, 0xFF, 0xE0, 0, 1);
            fail();
        } catch (JpegException e) {
            assertTrue(e.getMessage().contains("less than zero"));
        }
    }
}
