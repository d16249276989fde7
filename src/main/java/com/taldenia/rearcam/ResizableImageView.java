/*
 * Sizes an ImageView to the full width its parent offers and to a height that keeps the drawable's
 * aspect ratio, rounded up.
 */
package com.taldenia.rearcam;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = this.getDrawable();

        if (d != null) {
            // The height spec is ignored. For example, width 1080 with a 640x480 drawable gives
            // ceil(1080*480/640) = 810.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math
                    .ceil((float) width * (float) d.getIntrinsicHeight()
                            / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            // With no drawable, measuring falls back to the default ImageView rules.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
