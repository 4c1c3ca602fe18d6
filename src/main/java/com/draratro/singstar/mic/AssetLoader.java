/*
 * Decodes an image from the app's assets, either as a Drawable or as a raw Bitmap, using purgeable
 * decode options. Both methods open the asset by path, decode the stream and close it. On an
 * IOException they print the stack trace and return null.
 */
package com.draratro.singstar.mic;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader{

public static Drawable getDrawable(String filePath, AssetManager mgr)
    {
        Drawable drawable = null;
        InputStream ims;
        try
        {
            ims = mgr.open (filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bmap = BitmapFactory.decodeStream (ims, null, options);
			ims.close();
            // The decoded bitmap is wrapped without a Resources object.
            drawable = new BitmapDrawable(bmap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return drawable;
    }
    public static Bitmap getBitmap(String filePath, AssetManager mgr) {
    	Bitmap bitmap = null;
    	InputStream ims;
    	try {
			ims = mgr.open(filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream (ims, null, options);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
    }

}
