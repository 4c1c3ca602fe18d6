package com.draratro.singstar.playlist;

import android.content.Context;
import android.os.Environment;

import java.io.File;

// File Cache for caching the cover art JPG files
public class FileCache {
 	
    private File cacheDir;
    private Context context;

    // File Cache Constructor
    public FileCache(Context context){
        this.context = context;
       	createFileDirectory();
    }

    // Creates the file directory for storing the images
    public void createFileDirectory() {
    	 //Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
        	// Uses the external cache when storage is mounted, otherwise the app's internal cache.
        	cacheDir = context.getExternalCacheDir();
        	System.out.println("External cache");
        }
        else {
        	cacheDir = context.getCacheDir();
        	System.out.println("other cache");
        }
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    // Gets a file based on the URL of the file
    public File getFile(String url) {
    	// Images are identified by the hash code of their URL
    	if(!cacheDir.exists())
        	createFileDirectory();
    	// The directory is recreated if it was deleted after construction. A null url returns a
    	// null File.
    	File f = null;
    	if(url != null) {
    		// The file name is the decimal hashCode of the URL and may be negative, so URLs with
    		// equal hashes share one file.
    		String filename = String.valueOf(url.hashCode());
    		f=new File(cacheDir, filename);
    	}
        return f;
    }
    
    // Clears all the files in the cache
    public void clear() {
        // listFiles returns null if the directory is missing or unreadable. Only top-level files
        // are deleted.
        File[] files=cacheDir.listFiles();
        if(files != null) {
        	for(File f:files) {
        		if (f != null) {
        			f.delete();
        		}
        	}
        }
    }

	
	
}
