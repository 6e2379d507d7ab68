/*
 * Runs a queued item on the caller's thread when it is a Runnable, and silently ignores anything
 * else, null included.
 */
package unnamed;

/**
 * Runs work queued for the GL thread: the video view handles one pending item per drawn frame,
 * while its GL context is current.
 */
public class PendingItemHandler {
    public static void handle(Object item) {
        if (item instanceof Runnable) {
            ((Runnable) item).run();
        }
    }
}
