/*
 * One keyed configuration value holding raw bytes, a key size and a lock flag.
 */
package uk.co.galrolia;

class ConfigEntry {
	short key = 0;
	short keySize = 0;
	byte[] data = null;
	public boolean locked = false;
	public short getKey() { return key; }
	public void setKey(short value) { key = value; }
	public short getKeySize() { return keySize; }
	public void setKeySize(short value) { keySize = value; }
	public byte[] getData() { return data; }
	public void setData(byte[] value) { data = value; }

	/**
	 * Null data on either side is a mismatch, and only the first keySize bytes are compared.
	 */
	public boolean matches(short key, short keySize, byte[] data) {
		if (key!=this.key) return false;
		if (keySize!=this.keySize) return false;
		
		if (data==null || this.data==null) {
			return false;
		}
		
		for (short i=0;i<keySize;i++) {
			if (data[i]!=this.data[i]) return false;
		}
		return true;
	}
	
}
