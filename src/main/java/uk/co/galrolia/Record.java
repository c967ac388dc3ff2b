/*
 * Plain holder for a timestamp, type, length, payload bytes and name.
 */
package uk.co.galrolia;

class Record {

	public long timestamp;
	public long type;
	public long length;
	public byte[] payload;
	public String name;
	
}
