package listener;

/**
 * Takes VideoFrames and AudioFrames from a source; tag names the source.
 */
public interface MediaFrameListener {
  void onMediaFrame(Object mediaFrame, String tag);
}
