/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap and image view helpers.
 */
public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * A JPEG copy of the bitmap whose encoded size is at most {@code maxKb} kilobytes (e.g. 32 for a
	 * share thumbnail). Quality is lowered first, then the picture is halved until it fits.
	 */
	public static Bitmap compressImage(Bitmap src, int maxKb) {
		if (src == null) {
			return null;
		}
		Bitmap bmp = src;
		while (true) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int quality = 90;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			while (out.size() / 1024 > maxKb && quality > 10) {
				out.reset();
				quality -= 10;
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			if (out.size() / 1024 <= maxKb || bmp.getWidth() <= 1 || bmp.getHeight() <= 1) {
				byte[] data = out.toByteArray();
				Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp != src) {
					bmp.recycle();
				}
				return result;
			}
			Bitmap smaller = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 2),
					Math.max(1, bmp.getHeight() / 2), true);
			if (bmp != src) {
				bmp.recycle();
			}
			bmp = smaller;
		}
	}

	/** Sets the view's width and height, both given in dp. */
	public static void setLayoutParams(ImageView view, int widthDp, int heightDp) {
		int w = ScreenUtil.dip2px(view.getContext(), widthDp);
		int h = ScreenUtil.dip2px(view.getContext(), heightDp);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(w, h);
		} else {
			lp.width = w;
			lp.height = h;
		}
		view.setLayoutParams(lp);
	}
}
