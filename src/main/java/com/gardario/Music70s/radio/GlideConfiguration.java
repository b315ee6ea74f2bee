/*
 * Glide module that makes Glide prefer ARGB_8888 decoding, a full 32 bits per pixel, and registers
 * no extra components.
 */
package com.gardario.Music70s.radio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers the ARGB_8888 decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder config)
    {
        config.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
