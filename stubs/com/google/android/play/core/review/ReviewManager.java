// Stand-in for Play Core ReviewManager: requestReviewFlow succeeds; launchReviewFlow completes successfully.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() { return Task.forResult(new ReviewInfo()); }

    /**
     * No review dialog is shown, unlike Play Core.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) { return Task.forResult(null); }
}
