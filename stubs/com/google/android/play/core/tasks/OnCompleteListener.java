// Stand-in for the Play In-App Review API of Play Core (served by no registry reached here): no review is shown.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
