/*
 * Clips the drawing of its children to a rounded rectangle the size of the view. The radius comes
 * from the lobi_cornerRadius attribute or from setCornerRadius. The path is rebuilt on every draw,
 * so it follows size changes, and a radius of zero or less skips clipping.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvodor.nakamap.R;

/** Frame layout that clips its children to rounded corners. */
public class RoundClipFrameLayout extends FrameLayout {

    /**
     * Reused across draws so dispatchDraw allocates nothing.
     */
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private float mCornerRadius;

    public RoundClipFrameLayout(Context context) {
        this(context, null);
    }

    public RoundClipFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes the radius stays 0, so nothing is clipped.
        if (attrs != null) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundClipFrameLayout);
            mCornerRadius = a.getDimension(R.styleable.RoundClipFrameLayout_lobi_cornerRadius, 0);
            a.recycle();
        }
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCornerRadius <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        mClipPath.reset();
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // Restoring to this count keeps the clip from reaching anything the parent draws
        // afterwards.
        final int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
