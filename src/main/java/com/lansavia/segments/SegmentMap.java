package com.lansavia.segments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds JPEG segment bytes, grouped by marker type.
 */
public class SegmentMap {
    private final HashMap<Byte, List<byte[]>> segmentsByMarker = new HashMap<>(10);

    /**
     * Get the List of segment byte buffers.
     */
    private List<byte[]> getSegmentList(byte markerType) {
        // Returns null when no segment with this marker has been added.
        return this.segmentsByMarker.get(markerType);
    }

    /**
     * Get the List of segment byte buffers, creating it
     * if it doesn't exist yet.
     */
    private List<byte[]> getOrCreateSegmentList(byte markerType) {
        List<byte[]> segmentList;
        if (this.segmentsByMarker.containsKey(markerType)) {
            segmentList = this.segmentsByMarker.get(markerType);
        } else {
            segmentList = new ArrayList<>();
            this.segmentsByMarker.put(markerType, segmentList);
        }

        return segmentList;
    }

    /**
     * Get the segments.
     */
    public Iterable<byte[]> getSegments(byte markerType) {
        Iterable<byte[]> segmentList = this.getSegmentList(markerType);
        // Never returns null: unknown markers yield a fresh empty list, so callers can iterate
        // without a check.
        return (segmentList == null ? new ArrayList<>() : segmentList);
    }

    /**
     * Get the segments.
     */
    public Iterable<byte[]> getSegments(JpegSegmentType segmentType) {
        return getSegments(segmentType.byteValue);
    }

    /**
     * Adds a segment byte array for the specified segment type.
     */
    public void addSegment(byte markerType, byte[] segmentBytes) {
        List<byte[]> segmentList = this.getOrCreateSegmentList(markerType);
        // Repeated markers are allowed and are kept in the order they were added.
        segmentList.add(segmentBytes);
    }
}
