package com.google.android.play.core.review;

/** Stand-in for Play Core's ReviewInfo (play-core is not served). */
public class ReviewInfo {
    ReviewInfo() {
    }
}
