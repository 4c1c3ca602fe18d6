package com.draratro.singstar.network;

import java.io.Serializable;

/**
 * Class holds the data of the discovered server
 * The getSelected specifies if the server is the selected one (only used in server selection menu)
 * The getEmpty indicates that this object is empty
 * The getValue is only used if the getEmpty = True, and then still the function must be called to retrieve the new value.
 *
 */
public class DiscoveryServerData implements Serializable
{
	private String ipAddress;
	private String name;
	private int port;
	private String type;
	private int status;
	private String guid;
	/**
	 * Set only by the int constructor. Such objects carry only value, and every other field stays
	 * null or zero.
	 */
	private boolean empty;
	private boolean selected;
	/**
	 * Meaningful only for empty objects; a server built from a reply keeps 0 here.
	 */
	private int value;
	/**
	 * Both error fields stay 0 until set, and nothing in this class reads them.
	 */
	private int error;
	private int detailError;	

	/**
	 * Creates the object with the given data and sets getEmpty to False and getSelected to False
	 * @param iAddress
	 * @param iName
	 * @param iPort
	 * @param iType
	 * @param iStatus
	 * @param iGuid
	 */
	public DiscoveryServerData(String iAddress, String iName,int iPort, String iType, int iStatus, String iGuid){
		this.ipAddress = iAddress;
		this.name = iName;
		this.port= iPort;
		this.type =iType;
		this.status = iStatus;
		this.guid = iGuid;
		this.empty = false;
		this.selected = false;
	}
	
	/**
	 * Returns true if this object is selected
	 * @return true is selected false otherwise
	 */
	public boolean getSelected(){return selected;}

	/**
	 * Set the selected field of this object
	 * @param selected is the new state of the selected field
	 */
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	/**
	 * Returns the value valid only if getEmpty = true
	 * @return value if getEmpty true otherwise 0
	 */
	public int getValue(){
		return value;
	}
	
	/**
	 * Creates this object as an empty object and the empty field is set to true
	 */
	public DiscoveryServerData(int value){
		// Placeholder entry. ipAddress and name stay null, so toString returns null for it.
		this.empty = true;
		this.value = value;
	}
	
	/**
	 * Getter for the ip address field
	 * @return ipaddress of this server
	 */
	public String getIpAddress(){
		return ipAddress;
	}

	/**
	 * Getter for the name field
	 * @return name of this server
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Returns whether this object is empty or not
	 * @return true if it is empty else false
	 */
	public boolean getEmpty(){
		return empty;
	}
	
	/**
	 * Getter for the port field
	 * @return port of this server
	 */
	public int getPort(){
		return port;
	}

	/**
	 * Getter for the type field
	 * @return type of this server
	 */
	public String getType(){
		return type;
	}

	/**
	 * Getter for the status field
	 * @return status of this server
	 */
	public int getStatus(){
		return status;
	}

	/**
	 * Getter for the guid field
	 * @return guid of this server
	 */
	public String getGuid(){
		return guid;
	}

	public int getError(){
		return error;
	}

	public int getDetailError(){
		return detailError;
	}

	public void setError(int error){
		this.error = error;
	}

	public void setDetailError(int error){
		this.detailError = error;
	}
		
	/**
	 * Returns the ipaddress in the string format
	 * @return ip address
	 */
	@Override
	public String toString(){
		return ipAddress;
	}
	
	/**
	 * Checks if this object is equal to other
	 * @return if equal true is returned else false
	 */
	@Override()
	public boolean equals(Object other) 
	{
		// Needs an exact class match, so instances of subclasses never compare equal. Identity is
		// IP address plus name; port, type, status and guid are ignored.
		if (other.getClass().equals(DiscoveryServerData.class)){
			
			DiscoveryServerData n = (DiscoveryServerData)other;
			if (ipAddress.equals(n.getIpAddress())&& name.equals(n.getName()))
			{
				return true;
			}
		}
		return false;
    }
}
