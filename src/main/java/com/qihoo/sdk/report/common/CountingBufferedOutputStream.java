/*
 * Wraps an output stream in a buffer and tallies in writtenBytes the bytes that array writes pass
 * from the buffer to the wrapped stream. Closing flushes the buffer first, then closes quietly.
 */
package com.qihoo.sdk.report.common;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 统计写入字节数的缓冲输出流
 */
public final class CountingBufferedOutputStream implements Closeable {

  public final long maxBytes;

  public final BufferedOutputStream target;
  public long writtenBytes;

  public CountingBufferedOutputStream(OutputStream out, long maxBytes) {
    this.maxBytes = maxBytes;
    // Counting sits beneath the buffer, so writtenBytes grows only when buffered data reaches the
    // wrapped stream.
    this.target = new BufferedOutputStream(new ByteCountingOutputStream(out));
  }

  @Override
  public void close() throws IOException {
    // An explicit flush pushes the buffered bytes through the counting write, so a write failure
    // surfaces as an IOException from close.
    target.flush();
    CommonUtil.closeQuietly(target);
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
      // count is added only after the inner write returns, so a write that throws leaves the tally
      // unchanged.
      writtenBytes += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
      stream.write(oneByte);
    }
  }
}
