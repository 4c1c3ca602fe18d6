package com.draratro.singstar.anim;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box filter run along the rows and then along the columns.
 */
public class Blur {

	/**
	 * @return a new blurred bitmap of the same size; source is left as it is
	 */
	public static Bitmap fastblur(Context context, Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		int[] transposed = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		blurRows(pixels, transposed, width, height, radius);
		blurRows(transposed, pixels, height, width, radius);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Averages each pixel with the radius pixels on either side of it in its row, repeating the
	 * edge pixels past the ends, and writes row y of in to column y of out.
	 */
	private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
		int window = 2 * radius + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xFF;
				g += (p >> 8) & 0xFF;
				b += p & 0xFF;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int added = in[row + Math.min(x + radius + 1, width - 1)];
				int removed = in[row + Math.max(x - radius, 0)];
				a += (added >>> 24) - (removed >>> 24);
				r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
				g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
				b += (added & 0xFF) - (removed & 0xFF);
			}
		}
	}
}
