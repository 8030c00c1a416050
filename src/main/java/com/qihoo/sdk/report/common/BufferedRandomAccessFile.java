/*
 * Buffers single-byte reads from a RandomAccessFile through a 512-byte array, filling it from the
 * file only when it is used up. getFilePointer reports the logical read position rather than the
 * underlying one, which runs ahead by the unread part of the buffer.
 */
package com.qihoo.sdk.report.common;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class BufferedRandomAccessFile extends RandomAccessFile{
    /**
     * Number of valid bytes from the last fill; bufferFileOffset is the underlying position right
     * after that fill.
     */
    public int syncLength = 0;
    public int bufferPosition = 0;
    public long bufferFileOffset = 0L;
    public final int bufferSize;
    public byte[] buffer;

    public BufferedRandomAccessFile(final String file, final String perm) throws IOException {
        this(file, perm, (byte) 0);
    }

    public BufferedRandomAccessFile(final String file, final String perm, final byte marker) throws IOException {
        super(file, perm);
        this.syncLength = 0;
        this.bufferPosition = 0;
        this.bufferFileOffset = super.getFilePointer();
        this.bufferSize = 512;
        this.buffer = new byte[512];
    }

    @Override
    public final long getFilePointer() {
        // Example: a fill at position 0 reads 512 bytes, giving offset 512 and syncLength 512;
        // after 3 reads this gives 512 - 512 + 3 = 3.
        return this.bufferFileOffset - this.syncLength + this.bufferPosition;
    }

    @Override
    public final int read() throws IOException {
        if (this.bufferPosition >= this.syncLength) {
            final int n = super.read(this.buffer, 0, this.bufferSize);
            // At end of file n is -1 and the buffer state is left unchanged.
            if (n >= 0) {
                this.bufferFileOffset += n;
                this.syncLength = n;
                this.bufferPosition = 0;
            }
            if (n < 0) {
                return -1;
            }
        }
        // Covers a fill that returned 0 bytes.
        if (this.syncLength == 0) {
            return -1;
        }
        // Returns the byte as 0..255, as RandomAccessFile.read does, so 0xFF is not taken for -1.
        return this.buffer[this.bufferPosition++] & 0xFF;
    }
}
