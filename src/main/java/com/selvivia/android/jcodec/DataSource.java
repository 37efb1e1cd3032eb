package com.selvivia.android.jcodec;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * A seekable byte source with an explicit position, used like a file channel.
 */
public interface DataSource extends Closeable {

  /**
   * Returns current position of a data source
   */
  long position() throws IOException;

  /**
   * Changes current position of the data source
   * 
   * @param pos
   */
  public void position(long pos) throws IOException;

  /**
   * Returns total size of data source
   */
  public long size() throws IOException;

  /**
   * Copies at most count bytes starting at the given position into the given target channel.
   * 
   * @param position
   * @param count
   * @param target
   */
  public long transferTo(long position, long count, WritableByteChannel target) throws IOException;

  /**
   * Reads ByteBuffer.remaining() bytes from data source starting at it's current position, advances current
   * position by number of bytes read
   * 
   * @param dst
   */
  int read(ByteBuffer dst) throws IOException;

  /**
   * Maps portion of the data source into ByteBuffer starting at position and having given length
   * This is similar to a java.nio.FileChannel.map method 
   * 
   * @param position
   * @param len
   */
  public ByteBuffer map(long position, long len) throws IOException;
  
  /**
   * Redeclared from Closeable so implementations share the IOException contract.
   */
  void close() throws IOException;
}
