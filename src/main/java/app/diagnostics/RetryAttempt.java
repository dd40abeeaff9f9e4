/*
 * Immutable value pairing a retry attempt number with its delay in milliseconds, compared and
 * hashed on both fields.
 */
package app.diagnostics;

public final class RetryAttempt {

    public final int number;

    public final long delayMs;

    /**
     * Takes delayMs first and number second, the reverse of the field order; new RetryAttempt(500,
     * 2) prints as Attempt(number=2, delayMs=500).
     */
    public RetryAttempt(long delayMs, int number) {
        this.number = number;
        this.delayMs = delayMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetryAttempt)) {
            return false;
        }
        RetryAttempt retryAttempt = (RetryAttempt) obj;
        return this.number == retryAttempt.number && this.delayMs == retryAttempt.delayMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.delayMs) + (Integer.hashCode(this.number) * 31);
    }

    @Override
    public final String toString() {
        return "Attempt(number=" + this.number + ", delayMs=" + this.delayMs + ")";
    }
}
