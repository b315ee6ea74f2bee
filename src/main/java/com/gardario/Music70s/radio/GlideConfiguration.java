package com.gardario.Music70s.radio;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers the ARGB_8888 decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(f_2 config)
    {
        // ARGB_8888 uses 4 bytes per pixel, double RGB_565, in exchange for alpha and full color
        // depth.
        config.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
