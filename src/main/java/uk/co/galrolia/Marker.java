/*
 * Plain holder pairing a one-byte address with a short randomId.
 */
package uk.co.galrolia;

class Marker {
	public byte address;
	public short randomId;
}
