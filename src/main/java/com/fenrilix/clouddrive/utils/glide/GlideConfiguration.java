package com.fenrilix.clouddrive.utils.glide;

import android.content.Context;

import app.module.a_2;

import w1.e_2;
import w1.f_2;

/**
 * General Configurations for Glide
 */

public final class GlideConfiguration implements a_2 {
    @Override
    public void a(Context context, f_2 builder) {
        // Glide is told to prefer ARGB_8888 when it decodes bitmaps.
        builder.g = a2.a_2.PREFER_ARGB_8888;
    }

    @Override
    public void b(Context context, e_2 glide) {
        // No custom components are registered.
    }
}
