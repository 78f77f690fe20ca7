// Stand-in for the Play In-App Review API of Play Core (served by no registry reached here): no review is shown.
// requestReviewFlow answers a successful Task with a ReviewInfo; launchReviewFlow logs (tag "review") and succeeds.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("review", "launchReviewFlow");
        return new Task<>(null);
    }
}
