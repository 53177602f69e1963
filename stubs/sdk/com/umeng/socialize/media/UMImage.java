/*
 * Stand-in for the Umeng social sign-in and share SDK: an image to share.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    /**
     * The bitmap is dropped here; Umeng's UMImage keeps it for the share.
     */
    public UMImage(Context context, Bitmap bitmap) {
    }
}
