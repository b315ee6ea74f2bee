package com.gardario.Music70s.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This layout looks just like LinearLayout, but it allows setting a scrim drawable
 * that will be drawn on top of the system inset areas (the area of the screen covered by things like
 * the navigation bar or the status bar).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    // Callback that can be registered for insets.
    public interface OnInsetsCallback {
    }

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect lastInsets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable. The scrim is its first attribute. Drawing stays
     * off until fitSystemWindows finds a scrim.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        // Drawn after super.draw, so the scrim covers the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (lastInsets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Cancels the scroll offset, so the strips stay on the view's edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, lastInsets.top);
            // Example: a 1080x1920 view with insets top 63 and bottom 126 gives a top strip over y
            // 0 to 63 and a bottom strip over y 1794 to 1920.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left.
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side strips run only between the top and bottom insets, so the corners are not
            // painted twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right.
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Stores the insets so the scrim can be drawn over them, and consumes them.
     *
     * @param insets The system window insets.
     * @return Always true.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Kept as a copy, so later changes to the passed Rect do not move the scrim.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable invalidate this view. It is cleared on detach so the
        // drawable stops referring to the view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
