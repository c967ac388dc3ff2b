/*
 * Plain holder for a kind byte, a flags byte and start/end longs.
 */
package uk.co.galrolia;

class Slot {

	public byte kind;
	public byte flags;
	public long start;
	public long end;
	
}
