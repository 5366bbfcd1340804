package com.lansavia.segments;

import com.drew.lang.SequentialReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Used to access the segments of a JPEG file.
 */
public class JpegSegmentReader {
    /**
     * Private constructor since only static methods exist for access etc.
     */
    private JpegSegmentReader() throws Exception {
        throw new Exception("Not intended for instantiation.");
    }

    /**
     * Reads the JPEG file's segments, starting with the SOI and finishing either
     * when the image data section or the end of the image is reached, a segment
     * cannot be skipped, or IOException is thrown.
     * <p>
     * <p>Note that this code does not perform any validation on segment ordering.</p>
     */
    public static SegmentMap readSegments(SequentialReader reader, Iterable<JpegSegmentType> segmentTypes)
            throws JpegException, IOException {
        // JPEG length fields are big-endian.
        assert reader.isMotorolaByteOrder();
        int segmentIdentifier = reader.getUInt16();
        if (segmentIdentifier != 0xFFD8) {
            throw new JpegException(
                    "JPEG data is expected to begin with 0xFFD8 (\u00FF\u00D8) not 0x"
                            + Integer.toHexString(segmentIdentifier));
        }
        // A null segmentTypes keeps every segment.
        Set<Byte> segmentTypeBytes = null;
        if (segmentTypes != null) {
            segmentTypeBytes = new HashSet<>();
            for (JpegSegmentType segmentType : segmentTypes) {
                segmentTypeBytes.add(segmentType.byteValue);
            }
        }

        SegmentMap segmentMap = new SegmentMap();

        while (true) {
            byte segmentTypeByte1 = reader.getByte();
            byte segmentTypeByte2 = reader.getByte();
            // skip until a 0xFF marker prefix followed by a real marker byte
            while (segmentTypeByte1 != -1 || segmentTypeByte2 == -1
                    || segmentTypeByte2 == 0) {
                segmentTypeByte1 = segmentTypeByte2;
                segmentTypeByte2 = reader.getByte();
            }

            // 0xDA: start of scan, 0xD9: end of image
            if (segmentTypeByte2 == -38 || segmentTypeByte2 == -39) {
                // Reading stops before image data, so markers after the scan start are never
                // visited.
                return segmentMap;
            }

            // The length field counts its own two bytes. For example, 0x0010 leaves 14 payload
            // bytes.
            int segmentLength = reader.getUInt16() - 2;
            if (segmentLength < 0) {
                throw new JpegException("JPEG segment size would be less than zero");
            }
            if (segmentTypeBytes == null || segmentTypeBytes.contains(segmentTypeByte2)) {
                byte[] segmentBytes = reader.getBytes(segmentLength);
                assert segmentLength == segmentBytes.length;

                segmentMap.addSegment(segmentTypeByte2, segmentBytes);
            } else if (!reader.trySkip(segmentLength)) {
                return segmentMap;
            }
        }
    }
}
