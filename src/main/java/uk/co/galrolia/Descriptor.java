/*
 * Plain holder pairing a short randomId with a one-byte type.
 */
package uk.co.galrolia;

class Descriptor {

	public short randomId;
	public byte type;
	
}
