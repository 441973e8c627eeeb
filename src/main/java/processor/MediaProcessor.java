package processor;

import com.calvelin.xheycamerasdk.utils.Releasable;

/**
 * A processor that MediaKit runs in one of its groups, by its native handle.
 */
public interface MediaProcessor extends Releasable {
  long getNativeProcessor();
}
