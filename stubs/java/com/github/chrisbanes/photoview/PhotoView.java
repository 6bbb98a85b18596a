// A plain stand-in for PhotoView's zoomable ImageView, which can't be had here. It is a plain
// ImageView: it does not zoom, so setMinimumScale does nothing.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimumScale(float minimumScale) {
        // no zoom here, so there is nothing to limit
    }
}
