/*
 * Callbacks a host activity implements to receive cardboard clicks, taps and errors.
 */
package com.alriza.viewport;

import android.view.MotionEvent;

public interface ViewerListener {
    void onCardboardClick();
    boolean onSingleTapUp(MotionEvent e);
    void onError(Throwable error);
}
