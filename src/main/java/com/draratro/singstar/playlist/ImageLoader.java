/*
 * Loads cover images for list rows from a disk cache or by download, and shows each one only if
 * the row still displays the item it was requested for. displayImage shows a cached bitmap at
 * once, or shows a placeholder and pushes a request onto a shared stack. A single background
 * PhotosLoader thread pops requests, gets the bitmaps and posts them to the UI thread through the
 * Activity. The imageViews and positions maps, shared by both threads, link each view to its
 * latest URL and each URL to the row that asked for it. stop ends the loader thread and drops the
 * maps.
 */
package com.draratro.singstar.playlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

// Class for downloading images from a webserver
public class ImageLoader {
	
	/**
	 * Used only to post results to the UI thread; while it is null, downloaded bitmaps are never
	 * shown.
	 */
	private Activity activity;
	private ValidImageCallback validImageCallback;
    private MemoryCache memoryCache;
    private FileCache fileCache;
    /**
     * Holds the latest URL asked for by each view, so a finished download whose URL no longer
     * matches is discarded; the weak keys let recycled views be collected, and the map is
     * synchronized because the UI and loader threads both use it.
     */
    private Map<ImageView, String> imageViews = 
    Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Keyed by URL, so two views asking for the same URL share one entry and the later request
     * overwrites the earlier row data.
     */
    private Map<String, ViewOverall> positions = 
    		    Collections.synchronizedMap(new WeakHashMap<String, ViewOverall>());
    private PhotosQueue photosQueue = new PhotosQueue();
    private boolean photosToLoad;
    /**
     * Placeholder shown while a download is pending; it also becomes the first layer of the
     * crossfade when the bitmap arrives.
     */
    private Drawable imageStub;
    private Context context;
    
    private boolean firstPhotoLoad;
    
    /**
     * Created here but not started; queuePhotoForDisplay replaces it with a fresh thread on the
     * first request, while this one is still in state NEW.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    /**
     * Set by stop so the loader thread no longer posts results to views after shutdown.
     */
    private boolean stopped;
    
    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
        memoryCache = new MemoryCache();
    	firstPhotoLoad = true;
        // Runs below normal priority so decoding and downloading compete less with the UI thread.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        imageStub = AssetLoader.getDrawable("s2s_avatar.png", context.getAssets());
        this.context = context;
        stopped = false;
    }
    
    public void setActivity(Activity activity) {
    	this.activity = activity;
    }
    
    /**
     * Must be set before a cached bitmap is displayed, because displayImage calls it without a
     * null check; listPosition must also be non-null there, since it is unboxed.
     */
    public void setValidImageCallback(ValidImageCallback validImageCallback) {
    	this.validImageCallback = validImageCallback;
    }
    
    /**
     * Deletes every cached file, so later requests go back to the network.
     */
    public void clearPhotoCache(){
    	fileCache.clear();
    	firstPhotoLoad = true;
    }
    
    // Displays an image to the Image View
    public void displayImage(String url, Activity activity, ImageView imageView, View view, Integer listPosition, String songId) {

    	// A non-null result means the file for this URL is already on disk, so no download is
    	// queued.
    	Bitmap bmp = getBitmapFromFileCache(url);
        if(bmp == null)
        {
            // Recording the view's latest URL lets the loader drop stale results when a recycled
            // row is reused for another song.
            imageViews.put(imageView, url);
            positions.put(url, new ViewOverall(view, listPosition, songId));
        	imageView.setImageDrawable(imageStub);
            queuePhotoForDisplay(url, activity, imageView, listPosition);
        }
        else
        {
        	// The bitmap is set only if the row's image view still carries a Tag with this list
        	// position and URL, and the callback confirms the song is still valid there.
        	ImageView singstarImageView = (ImageView) view.findViewById(R.id.singstarImage);
            if (singstarImageView != null 
            		&& singstarImageView.getTag() != null 
            		&& ((Tag)singstarImageView.getTag()).position == listPosition.intValue()
            		&& ((Tag)singstarImageView.getTag()).imageUrl.equals(url) 
            		&& validImageCallback.isImageViewValid(listPosition, songId)) {
            	imageView.setImageBitmap(bmp);
            }
            // Any older request still queued for this view is dropped so it cannot later overwrite
            // the cached image.
            photosQueue.Clean(imageView);
        }
    }
    
    /**
     * Returns null for a null URL, a missing file or a file that cannot be decoded.
     */
    private Bitmap getBitmapFromFileCache(String url) {
    	File f = fileCache.getFile(url);
    	Bitmap b = null;
        if (f != null) {
        	b = decodeFile(f);
        }
        return b;
    }
    
    /**
     * Returns null if the file is missing or unreadable; the stream is always closed in finally.
     */
    private Bitmap decodeFile(File f){
        FileInputStream fs  = null;
        try
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass only reads the image size into o and allocates no pixels.
            o.inJustDecodeBounds = true;

            fs  = new FileInputStream(f);
            BitmapFactory.decodeFileDescriptor(fs.getFD(),null,o);

            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;

            // The sample size stays 1, so the image is decoded at its full resolution.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;
            o2.inScaled = true;
            return BitmapFactory.decodeFileDescriptor(fs.getFD(),null,o2);
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {}
        finally
        {
            try {
	            if (fs != null)
	            {
	            	fs.close();
	            }
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Runs on the caller's thread; the loader thread does the slow work.
     */
    private void queuePhotoForDisplay(String url, Activity a, ImageView imageView, int position) {
    	// Removing earlier requests for the same view leaves at most one queued request per view,
    	// the latest.
    	photosQueue.Clean(imageView);
    	PhotoToLoad p = new PhotoToLoad(url, imageView, position);
        // The stack is the lock shared with Clean and the loader, so pushes and pops never
        // interleave.
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.push(p);
            photosToLoad = true;
            if (firstPhotoLoad) {
            	firstPhotoLoad = false;
            }
            // Wakes the loader if it is waiting on an empty stack.
            photosQueue.photosToLoad.notifyAll();
        }
        //start thread if it's not started yet
        if (photoLoaderThread == null || photoLoaderThread.getState() == Thread.State.NEW || photoLoaderThread.getState() == Thread.State.TERMINATED) {
        	// Once a new thread is stored here, any older loader sees it is no longer the current
        	// one and exits.
        	photoLoaderThread = new PhotosLoader();
            photoLoaderThread.start();
        }
    }
    
    /**
     * Runs on the loader thread: the disk cache first, then the network, with the download saved
     * to the cache file before it is decoded.
     */
    private Bitmap getBitmap(String url) 
    {
    	File f = fileCache.getFile(url);
    	
        // First get the image from the file cache
    	Bitmap b;
        // A null URL gives no cache file and so no bitmap.
        if (f == null) {
        	b = null;
        }
        else
        {
            b = decodeFile(f);
            if(b != null) {
            	return b;
            }
            else {
                // Connect and read timeouts of 30000 ms each bound how long one request can block
                // the queue; any failure ends in a null bitmap.
                try {
                    b = null;
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)
                    imageUrl.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(f);
                    Utils.CopyStream(is, os);
                    os.close();
                    b = decodeFile(f);
                }
                catch (java.net.ConnectException e) 
                {
                }
                catch (Exception ex) 
                {
                }
            }
        }
        return b;
    }
    
    //Task for the queue
    private class PhotoToLoad {
        /**
         * The view and URL of one queued request; the view is compared by identity when requests
         * are cleaned.
         */
        public String url;
        public ImageView imageView;
        public int position;

        public PhotoToLoad(String url, ImageView imageView, int position) {
            this.url = url;
            this.imageView = imageView;
            this.position = position;
        }
    }
    
    /**
     * Loops until interrupted or replaced, taking the most recently queued request first, since
     * the queue is a stack.
     */
    class PhotosLoader extends Thread {
        public void run() {
            try {
            	Thread thisThread = Thread.currentThread();
                while(true) {
                	// Only the thread held in photoLoaderThread keeps running, so a replaced or
                	// stopped loader ends here.
                	if (thisThread != photoLoaderThread) {
                		return;
                	}
                    //thread waits until there are images in the queue to be loaded
                    // The check is made under the lock that queuePhotoForDisplay pushes and
                    // notifies under, so a request cannot arrive unseen before the wait.
                    synchronized(photosQueue.photosToLoad) {
                        if(photosQueue.photosToLoad.size() == 0) {
                            // An interrupt during this wait throws InterruptedException, which
                            // ends the thread.
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    if(photosQueue.photosToLoad.size() != 0) {
                    	final PhotoToLoad photoToLoad;
                        final String tag;
                        final ViewOverall posStored;
                        final Integer posTag;
                        Bitmap bmp;
                        synchronized(photosQueue.photosToLoad){
                            // Clean may have emptied the stack since the check above.
                            if(photosQueue.photosToLoad.size() == 0) {
                                continue;
                            }
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                        // Done outside the lock so a slow download does not block callers queueing
                        // new requests.
                        bmp = getBitmap(photoToLoad.url);
                        if (bmp != null && !stopped && photoToLoad.imageView != null && imageViews != null) {
	                        // The view's current URL; if it differs from the request's URL, the
	                        // view has been reused and the bitmap is not shown.
	                        tag = imageViews.get(photoToLoad.imageView);
	                        final Tag imageTag = (Tag)photoToLoad.imageView.getTag();
	                        
	                        if (imageTag != null) {
	                        	posTag = imageTag.position;
	                        	
	                        	if( posTag != null && tag != null)  {
	                			posStored = positions.get(tag);
	
		                        if((tag != null && tag.equals(photoToLoad.url) 
		                        		&& posStored != null && posTag.equals(posStored))
		                        		|| (tag != null && tag.equals(photoToLoad.url))) {
		                        	final Bitmap img = bmp;
		                        	if (activity != null) {
		                        		// Views may only be changed on the UI thread, so the check
		                        		// and update are posted there.
		                        		activity.runOnUiThread(new Runnable(){    
		                        			public void run(){   
		                        				if(imageViews != null && photoToLoad != null && photoToLoad.imageView != null){
			                                		// Read again on the UI thread because the view may
			                                		// have been reassigned during the download.
			                                		String tag = imageViews.get(photoToLoad.imageView);
		                        					if (posStored != null) {
				                                		// The row view saved at request time is searched
				                                		// again to confirm its image view still has the same
				                                		// position and URL.
				                                		ImageView singstarImageView = (ImageView) posStored.overallView.findViewById(R.id.singstarImage);
				                                        if (singstarImageView != null 
				                                        		&& singstarImageView.getTag() != null 
				                                        		&& ((Tag)singstarImageView.getTag()).position == posTag.intValue()
				                                        		&& ((Tag)singstarImageView.getTag()).imageUrl.equals(imageTag.imageUrl) 
				                                        		&& tag != null && validImageCallback != null
				                                        		&& validImageCallback.isImageViewValid(posStored.position, posStored.songId)) {
				                                        	// Crossfades from the current drawable, normally the
				                                        	// placeholder, to the new bitmap.
				                                        	TransitionDrawable td =
					                                        	    new TransitionDrawable(new Drawable[]{
					                                        	    		photoToLoad.imageView.getDrawable(),
					                                        	    		new BitmapDrawable(img)
					                                        	    });
		                                        	photoToLoad.imageView.setImageDrawable(td);
		                                        	td.startTransition(TransitionSpeed.fastTransition);
				                                        }
				                                        
				                                        // Entries are removed once handled, whether or not
				                                        // the bitmap was shown, unless the view has since
				                                        // asked for another URL, whose download needs them.
				                                        if (photoToLoad.url.equals(tag)) {
				                                        	imageViews.remove(photoToLoad.imageView);
				                                        	positions.remove(tag);
				                                        }
		                        					}
		                                		}
		                        			}
		                        		});
		                        	}
		                        }
	                        }
	                        }
                        }
                    }
                    // Checks for an interrupt that arrived while no wait was in progress, and
                    // clears the flag.
                    if(Thread.interrupted()){
                        break;
                    }
                }
            } catch (InterruptedException e) {}
        }
    }
    
    /**
     * Pending requests, guarded by the stack's own monitor.
     */
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        public void Clean(ImageView image ) {
            // The index advances only when nothing is removed, because removal shifts later items
            // down; [A, A, B] with A removed leaves [B]. The loader pops under the same lock.
            synchronized(photosToLoad){
                for(int j = 0 ;j < photosToLoad.size();){
                    if(photosToLoad.get(j).imageView == image)
                        photosToLoad.remove(j);
                    else ++j;
                }
            }
        }
        
        /**
         * Tells whether any queued request still targets this view, compared by identity.
         */
        public boolean viewExists(ImageView image) {
        	synchronized(photosToLoad) {
        		for(int j = 0; j < photosToLoad.size(); j++) {
        			if(photosToLoad.get(j).imageView == image) {
        				return true;
        			}
        		}
        	}
        	return false;
        }
    }
    
    /**
     * Row data captured at request time, used to find the row's image view again and to ask the
     * validity callback.
     */
    private class ViewOverall {
    	public View overallView;
    	public int position;
    	public String songId;
    	
    	public ViewOverall(View v, int position, String songId) {
    		this.overallView = v;
    		this.position = position;
    		this.songId = songId;
    	}
    }
    
    /**
     * After this the instance has no file cache or maps, and any running loader exits at its next
     * loop check.
     */
    public void stop() {
    	photoLoaderThread.interrupt();
		photoLoaderThread = null;
        fileCache = null;
        for(Map.Entry<ImageView, String> entry : imageViews.entrySet()){
            ImageView key = entry.getKey();
            String value = entry.getValue();
        }
        imageViews = null;
        for(Map.Entry<String, ViewOverall> entry : positions.entrySet()){
            String key = entry.getKey();
            ViewOverall value = entry.getValue();
        }
        positions = null;
        stopped = true;
    }
}
