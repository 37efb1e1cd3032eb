package com.selvivia.android.jcodec;

import org.jcodec.common.DemuxerTrack;

/**
 * A demuxer track that can also reposition by time or by frame index.
 */
public interface SeekableDemuxerTrack extends DemuxerTrack {

  /**
   * Seeks to nearest key frame, up to specified second ( sec )
   * 
   * @param second
   */
  public void seek(double second);

  /**
   * Tries to seek to frame frameNumber and returns true if succeeds, otherwise returns false and does not seek
   * 
   * @param frameNumber
   */
  public boolean gotoFrame(long frameNumber);

  /**
   * Tries to seek to frame frameNumber and returns true if succeeds, otherwise returns false and does not seek,
   * exactly as gotoFrame ( frameNumber ) but doesn't allow to seek on non-key frames
   * 
   * @param frameNumber
   */
  public boolean gotoSyncFrame(long frameNumber);

  /**
   * Returns current frame number
   */
  public long getCurFrame();
}
