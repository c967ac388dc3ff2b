package uk.co.galrolia;

class Reconstruction {

	// Holds the longest reply asked for: Blackfin.readCounts requests up to MAX_REQ_SIZE bytes of records.
	public PacketHeader header = new PacketHeader();
	public byte[] buffer = new byte[8192];
	public int count = 0;
	public boolean inUse = false;
	
	/**
	 * The buffer is kept; bytes beyond count stay stale and are not cleared.
	 */
	public void reset() {
		count = 0;
		inUse = false;
	}
}
