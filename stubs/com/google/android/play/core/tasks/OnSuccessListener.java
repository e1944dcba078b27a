package com.google.android.play.core.tasks;

/** Stand-in for Play Core's OnSuccessListener (play-core is not served). */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
