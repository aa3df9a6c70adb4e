// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a result that arrives once,
// handed to the listeners on the main thread, also to listeners added after it arrived.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Completes the task with a result (success) or, when exception is not null, with a failure. */
    protected void complete(TResult result, Exception exception) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) return;
            complete = true;
            this.result = result;
            this.exception = exception;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toRun) MAIN.post(r);
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        MAIN.post(r);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenDone(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenDone(new Runnable() {
            public void run() {
                if (isSuccessful()) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenDone(new Runnable() {
            public void run() {
                if (!isSuccessful()) listener.onFailure(exception);
            }
        });
        return this;
    }
}
