// Stand-in for the Google Mobile Ads SDK (not served here): an empty frame for a native ad's
// media that only remembers its image scale type.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType imageScaleType;

    public MediaView(Context context) { super(context); }
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Stored, never applied to an image.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) { imageScaleType = scaleType; }
}
