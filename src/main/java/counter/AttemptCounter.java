package counter;

/**
 * Reconnect attempt counter. count is read and written under lock; count + 1 is the number of the
 * attempt in progress.
 */
public final class AttemptCounter {
    public final Object lock = new Object();
    public int count;

    public AttemptCounter(int maxAttempts, boolean flag) {
    }
}
