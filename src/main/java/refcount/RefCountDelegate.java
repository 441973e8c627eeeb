package refcount;

/**
 * Takes over the release of a RefCount whose last reference is dropped.
 */
public interface RefCountDelegate {
}
