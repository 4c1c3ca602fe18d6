/*
 * Extends ArrayAdapter with two flags that start true and are set independently.
 * isEnabled(position) ignores the position and returns the same value for every row, and
 * areAllItemsEnabled returns the other flag.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draratro.singstar.network.DiscoveryServerData;

import java.util.List;

/**
 * Array adapter whose items can be enabled or disabled
 *
 */
public class DisableAdapter extends ArrayAdapter<DiscoveryServerData> {

    private boolean allItemsEnabled = true;
    private boolean isEnabled = true;

    public DisableAdapter(Context context, int textViewResourceId, List<DiscoveryServerData> discoveredServers) {
        super(context, textViewResourceId, discoveredServers);
    }
    /**
     * set whether the items are enabled
     */
    public void setIsEnabled(boolean isEnabled){
    	this.isEnabled = isEnabled;
    }
    /**
     * set all items enabled
     */
    public void setAllItemsEnabled(boolean allItemsEnabled){
    	this.allItemsEnabled = allItemsEnabled;
    }
    
    @Override
    public boolean areAllItemsEnabled() 
    { 
    	return allItemsEnabled; 
    }

    @Override
    public boolean isEnabled(int position) 
    { 
    	// setIsEnabled(false) disables every row at once, whatever areAllItemsEnabled reports.
    	return isEnabled; 
    }
}
