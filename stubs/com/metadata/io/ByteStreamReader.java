// Small working replacement for the metadata library's stream reader that JpegSegmentReader's caller hands in:
// big-endian, over an InputStream; EOFException at the end of the stream.
package com.metadata.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ByteStreamReader {
    private final InputStream mStream;

    public ByteStreamReader(InputStream stream) {
        mStream = stream;
    }

    public boolean isBigEndian() {
        return true;
    }

    public byte getByte() throws IOException {
        int value = mStream.read();
        if (value < 0) throw new EOFException("End of data reached.");
        return (byte) value;
    }

    public int getUInt16() throws IOException {
        return (getByte() & 0xFF) << 8 | (getByte() & 0xFF);
    }

    public byte[] getBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int read = mStream.read(bytes, done, count - done);
            if (read < 0) throw new EOFException("End of data reached.");
            done += read;
        }
        return bytes;
    }

    /** Skips n bytes; false when the stream ends first. */
    public boolean trySkip(long n) throws IOException {
        while (n > 0) {
            long skipped = mStream.skip(n);
            if (skipped <= 0) {
                if (mStream.read() < 0) return false;
                skipped = 1;
            }
            n -= skipped;
        }
        return true;
    }
}
