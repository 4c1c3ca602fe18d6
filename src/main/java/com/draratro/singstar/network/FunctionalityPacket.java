package com.draratro.singstar.network;

public class FunctionalityPacket extends Packet
{
	// Turn on and off a function of a
	// device by using bit flags
	public enum FunctionalityType
	{
		MIC,
		VFX,
		PLAYLIST
	};
	
	/**
	 * functionality is a bit mask of MenuItemCodes flags; for example, mic plus VFX is 3.
	 */
	public FunctionalityPacket(boolean isRUDP, int functionality)
	{
		super(isRUDP);
		
		int size = SizeOf(functionality);
		
		mData = Allocate(size);
		mData = SetHeader(PACKET_ID_STATE_SELECTION, size, mData);
		mData.putInt(functionality);
	}
}
