/*
 * Stand-in for Google Play services' Task, written for this project: Google Sign-In is a sign-in
 * service that can't be had here. Only the member that MainActivity calls is present.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Gives the result, or throws the failure when it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) return result;
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        // Play services throws RuntimeExecutionException for a failure of another type; this stub
        // throws IllegalStateException.
        throw new IllegalStateException(exception);
    }
}
