package com.gardario.Music70s.radio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached
 * from the window, so the list items can be freed.
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(@NonNull Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current views, so nothing keeps the adapter's
        // items alive. The adapter stays null after re-attaching until it is set again.
        swapAdapter(null, true);
    }
}
