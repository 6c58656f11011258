package com.google.vr.sdk.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google VR SDK's GvrView, which no registry serves. It is a plain FrameLayout:
 * it keeps its renderer without drawing, a tap on it is the Cardboard trigger, and its "Close"
 * button runs the close-button listener.
 */
public class GvrView extends FrameLayout {

    /**
     * What the view drives: a head pose each frame and the surface size.
     */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onSurfaceChanged(int width, int height);
    }

    private StereoRenderer renderer;
    private Runnable triggerListener;
    private Runnable closeButtonListener;

    public GvrView(Context context) {
        this(context, null);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (triggerListener != null) {
                    triggerListener.run();
                }
            }
        });
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeButtonListener != null) {
                    closeButtonListener.run();
                }
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setOnCardboardTriggerListener(Runnable listener) {
        triggerListener = listener;
    }

    public void setOnCloseButtonListener(Runnable listener) {
        closeButtonListener = listener;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onBackPressed() {
    }

    public void shutdown() {
        renderer = null;
    }
}
