package com.qihoo.sdk.report.common;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 统计写入字节数的缓冲输出流
 */
public final class CountingBufferedOutputStream implements Closeable {

  /**
   * Limit is stored but never enforced by this class.
   */
  public final long maxBytes;

  public final BufferedOutputStream out;
  public long bytesWritten;

  public CountingBufferedOutputStream(OutputStream out, long maxBytes) {
    this.maxBytes = maxBytes;
    // Counting sits beneath the buffer, so bytesWritten grows only when buffered data reaches the
    // wrapped stream.
    this.out = new BufferedOutputStream(new ByteCountingOutputStream(out));
  }

  @Override
  public void close() throws IOException {
    // Flush first so buffered bytes are counted and delivered before closing.
    out.flush();
    CommonUtil.closeQuietly(out);
  }

  /**
   * 按字节统计输出流
   */
  final class ByteCountingOutputStream extends OutputStream {
    public final OutputStream stream;

    public ByteCountingOutputStream(OutputStream stream) {
      this.stream = stream;
    }

    @Override
    public void close() throws IOException {
      stream.close();
    }

    @Override
    public void flush() throws IOException {
      stream.flush();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      stream.write(buffer, offset, count);
      bytesWritten += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
      // Single-byte writes are not counted; BufferedOutputStream normally forwards only array
      // writes.
      stream.write(oneByte);
    }
  }
}
