// Stand-in for Play Core review ReviewInfo: the token of a granted review flow (carries nothing).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
