package outcome;

import kotlin.Result;

/**
 * Java's form of Kotlin's Result.exceptionOrNull for the boxed outcomes the project keeps: a
 * value, or a Result.Failure from ResultKt.createFailure.
 */
public final class Outcomes {

    private Outcomes() {
    }

    public static Throwable errorOf(Object r) {
        if (r instanceof Result.Failure) {
            return ((Result.Failure) r).exception;
        }
        return null;
    }
}
