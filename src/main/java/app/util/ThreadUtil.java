package app.util;

/**
 * Sleep helper that restores the interrupt flag and returns -1 when interrupted.
 */
public class ThreadUtil {
    public static int sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        return 0;
    }
}
