package com.draratro.singstar.network;

/**
 * Layout after the type 266 header: four string fields in a fixed order. Each field is an int
 * byte-length prefix followed by the bytes, truncated to 128, 128, 128 and 64 bytes.
 */
public class TelemetryPacket extends Packet {

	private int manufacturerMaxLength;
	private int devicePlatformMaxLength;
	private int OSVersionMaxLength;
	private int formFactorMaxLength;
	
	private String toString;
	
	public TelemetryPacket(String manufacturer, String devicePlatform, String OSVersion, String formFactor){
		
		super(true);
		manufacturerMaxLength = 128;
		devicePlatformMaxLength = 128;
		OSVersionMaxLength = 128;
		formFactorMaxLength = 64;
		
		toString = new String();
		
		int packetSize = 0;
		
		// Each field adds its truncated byte length plus the SizeOf of an int, which matches the
		// putInt prefix written in setPacketData.
		packetSize += calculatePacketSegmentSize(manufacturer, manufacturerMaxLength);
		packetSize += Packet.SizeOf(manufacturerMaxLength);
		
		packetSize += calculatePacketSegmentSize(devicePlatform, devicePlatformMaxLength);
		packetSize += Packet.SizeOf(devicePlatformMaxLength);
		
		packetSize += calculatePacketSegmentSize(OSVersion, OSVersionMaxLength);
		packetSize += Packet.SizeOf(OSVersionMaxLength);
		
		packetSize += calculatePacketSegmentSize(formFactor, formFactorMaxLength);
		packetSize += Packet.SizeOf(formFactorMaxLength);
		
		// The buffer can only be allocated once the total size is known. The header goes in before
		// any field, so the fields follow it.
		this.mData = Packet.Allocate(packetSize);
		this.mData = Packet.SetHeader(Packet.PACKET_TELEMETRY, packetSize, this.mData);
		
		// The call order fixes the field order in the packet, so it must match the size sums above
		// and the reader.
		putString(manufacturer, manufacturerMaxLength);
		putString(devicePlatform, devicePlatformMaxLength);
		putString(OSVersion, OSVersionMaxLength);
		putString(formFactor, formFactorMaxLength);
		
	}
	
	/**
	 * A helper function to calculate the size a string argument takes in the main packet
	 *
	 * @param parameter
	 *            In this case, any of the string parameters used in the main constructor
	 * @param maxLength
	 *            The maximum length for the corresponding parameter in the main constructor
	 */
	private int calculatePacketSegmentSize(String parameter, int maxLength){
		// Null counts as zero bytes. getBytes() is also used in putString, so the computed size and
		// the written bytes agree.
		int length = 0;
		byte[] byteAllocation;
		
		if(parameter != null){
			byteAllocation = parameter.getBytes();
			length = byteAllocation.length;
		}
		
		if(length <= maxLength){
			return length;
		}else{
			return maxLength;
		}
		
	}
	
	/**
	 * A helper function to generate packets from string arguments and insert them into the main packet
	 *
	 * @param parameter
	 * @param maxLength
	 */
	private void putString(String parameter, int maxLength){
		
		byte[] byteAllocation;
		int length = 0;

		if(parameter != null)
		{
			byteAllocation = parameter.getBytes();
			length = byteAllocation.length;

		} else {
			byteAllocation = new byte[0];
		}

		// Truncation counts bytes, not characters, so a multi-byte character can be cut at the
		// limit.
		if(length > maxLength)
		{
			byte[] byteAllocationResize = new byte[maxLength];

			for(int i = 0; i < maxLength; i++){
				byteAllocationResize[i] = byteAllocation[i];
			}
			setPacketData(maxLength, byteAllocationResize);
		}else{
			setPacketData(length, byteAllocation);
		}
	}
		
	/**
	 * A helper function for iterating over the byte array and storing the main packet
	 *
	 * @param length
	 * 			The length of the array
	 * @param byteAllocation
	 * 			The actual byte array being put into the main packet
	 */
	private void setPacketData(int length, byte[] byteAllocation){
		// In both callers, length equals byteAllocation.length, so the prefix always matches the
		// bytes that follow it.
		mData.putInt(length);
		for(int i = 0; i < byteAllocation.length; i++){
			mData.put(byteAllocation[i]);
		}
		// Each field appends a space and its text, so the result begins with a space.
		toString += " " + new String(byteAllocation);
	}
	
    @Override
    public String toString()
    {
    	return toString;
    }
}
