package com.draratro.singstar.mainmenu;

/** Assign a Slot Listings callback to get and set the Mic SlotListings. */
public interface SlotListingsCallback {

	/**
	 * Set the SlotListings
	 * @param listings the slot listings
	 * @return true if successful
	 */
	public boolean setSlotListings(SlotListings listings);
	
	/**
	 * Get the SlotListings
	 * @return the slot listings
	 */
	public SlotListings getSlotListings();
	
}
