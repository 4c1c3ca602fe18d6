/*
 * Declares the WifiReceiver type only; the class has no members.
 */
package com.ralverio.companionutil;

public class WifiReceiver {

}
