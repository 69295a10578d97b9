// Stand-in for Play Core Task: an already completed task, successful with a result or failed with an
// exception. Listeners are posted on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public boolean isComplete() { return true; }

    public boolean isSuccessful() { return exception == null; }

    /**
     * On failure the real Play Core Task throws RuntimeExecutionException instead.
     */
    public T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        post(() -> l.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (exception == null) post(() -> l.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (exception != null) post(() -> l.onFailure(exception));
        return this;
    }
}
