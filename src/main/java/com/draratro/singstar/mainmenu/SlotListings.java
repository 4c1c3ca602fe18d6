package com.draratro.singstar.mainmenu;

import java.util.ArrayList;
import java.util.List;

/** This class represents all slots and each slots content and status. */
public class SlotListings {

	/**
	 * Kept in insertion order; getSlotAtIndex indexes into it.
	 */
	private List<SlotType> allSlots;
	private int micSequenceId;
	private int peerIndex;

	public SlotListings() {
		super();
		allSlots = new ArrayList<SlotType>();
		// -1 means no mic sequence id has been set. peerIndex defaults to 0.
		micSequenceId = -1; //Default MicSeq ID
	}

	public void setMicSequenceId(int micSequenceId) {
		this.micSequenceId = micSequenceId;
	}

	public int getMicSequenceId() {
		return this.micSequenceId;
	}

	public void setPeerIndex(int peerIndex) {
		this.peerIndex = peerIndex;
	}

	public int getPeerIndex() {
		return this.peerIndex;
	}

	/**
	 * Gets a slot at the given index. If no accessible slot exists, an element of INVALID type will be returned.
	 * @param index
	 * @return
	 */
	public SlotType getSlotAtIndex(int index) {
		SlotType slot = SlotType.INVALID;
		try {
			// Both negative and past-the-end indices land in the catch below.
			slot = allSlots.get(index);
		} catch (IndexOutOfBoundsException e) {
			//No accessible slot. Default INVALID will be returned.
		}
		return slot;
	}

	public void addSlot(SlotType slot) {
		allSlots.add(slot);
	}

	public enum SlotType {
		INVALID,
		EMPTY,
		MIC,
		VFX,
		PLAYLIST;
	}

	public int getTotalMicSlots() {
		return countSlots(SlotType.MIC);
	}

	public int getTotalVFXSlots() {
		return countSlots(SlotType.VFX);
	}

	public int getTotalPlaylistSlots() {
		return countSlots(SlotType.PLAYLIST);
	}

	public int getTotalSize() {
		return allSlots.size();
	}

	/**
	 * Counts slots equal to slotType. EMPTY and INVALID have no public counter.
	 */
	private int countSlots(SlotType slotType) {
		int size = 0;
		for (SlotType slot : allSlots) {
			if (slot == slotType) {
				size++;
			}
		}
		return size;
	}

	@Override
	public String toString() {
		// Leaves a trailing ", " before the closing bracket, e.g. "[MIC, EMPTY, ]". An empty list
		// gives "[]".
		String value = "[";
		for (SlotType slot : allSlots) {
			value += slot + ", ";
		}
		value += "]";

		return value;
	}

}
