package com.lansavia.segments;

/**
 * Thrown when data is not a readable JPEG.
 */
public class JpegException extends Exception {
    public JpegException(String message) {
        super(message);
    }
}
