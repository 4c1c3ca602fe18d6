/*
 * Declares an empty class with no fields or methods.
 */
package com.draratro.singstar;

public class DiscoveryLayout {
}
