package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

/** Stand-in for Play Core's Task (play-core is not served): a task already completed with its result. */
public class Task<ResultT> {
    private final ResultT result;

    Task(ResultT result) {
        this.result = result;
    }

    public static <ResultT> Task<ResultT> completed(ResultT result) {
        return new Task<>(result);
    }

    public Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }
}
