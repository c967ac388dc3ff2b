/*
 * Mutable record with a ten-byte data buffer, length, valid flag and id.
 */
package uk.co.galrolia;

class Entry {
	public byte[] data = new byte[10];
	public int length = 0;
	public boolean valid = false;
	public int id = 0;
	
	public Entry() {
	}
}
