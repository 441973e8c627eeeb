/*
 * Keeps one process-wide map, in registration order, from a key for each registered resource to a
 * weak reference to it. register and unregister are synchronized on that single instance.
 */
package monitor;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks the SDK's live resources, so that dispose can log those never released.
 */
public final class ResourceMonitor {
  private static final ResourceMonitor INSTANCE = new ResourceMonitor();

  public final Map<String, WeakReference<Object>> resources = new LinkedHashMap<>();

  public static ResourceMonitor getInstance() {
    return INSTANCE;
  }

  private static String key(Object resource) {
    // The key is the class's simple name, "@", and the identity hash in hex, so unregister must be
    // given the same object to remove its entry.
    return resource.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(resource));
  }

  public synchronized void register(Object resource) {
    resources.put(key(resource), new WeakReference<>(resource));
  }

  public synchronized void unregister(Object resource) {
    resources.remove(key(resource));
  }
}
