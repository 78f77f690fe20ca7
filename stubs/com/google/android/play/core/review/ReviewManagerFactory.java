// Stand-in for the Play In-App Review API of Play Core (served by no registry reached here): no review is shown.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
