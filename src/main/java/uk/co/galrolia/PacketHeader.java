/*
 * Packs header fields into the low 32 bits of a long. Each getter shifts and masks, and each
 * setter clears its field before OR-ing in the masked value. Layout: subtype bits 27-28, node
 * 23-26, length 17-22, type 15-16, flag 14, seq 7-13, channel 0-6; no setter writes bits 29-31.
 * The blank masks are int literals that sign-extend when widened to long, so bits above 31
 * survive.
 */
package uk.co.galrolia;

import java.util.Random;

class PacketHeader {
	
	public static final byte 
		DEFAULT_VERSION = 1,
		DEFAULT_FLAGS = 1;

	private static final byte
		SUBTYPE_MASK = 3;
	
	private static final int
		SUBTYPE_SHIFT = 27;
	
	private static final byte
		NODE_MASK = 15;
	
	private static final int
		NODE_SHIFT = 23;
	
	private static final byte
		LENGTH_MASK = 63;

	private static final int
		LENGTH_SHIFT = 17;
	
	private static final byte
		TYPE_MASK = 3;

	private static final int
		TYPE_SHIFT = 15;
	
	private static final byte
		FLAG_MASK = 1;

	private static final int 
		FLAG_SHIFT = 14;
	
	private static final byte 
		SEQ_MASK = 127;

	private static final int 
		SEQ_SHIFT = 7;

	private static final byte 
		CHANNEL_MASK = 127;

	private static final int 
		CHANNEL_SHIFT = 0;
	
	/**
	 * Example: subtype 1, node 5 and length 8 give 0x0A900000.
	 */
	private long value = 0;
	Random random = new Random();
	
	public PacketHeader()
	{
		reset();
	}

	/**
	 * Keeps the raw value as given, including any bits outside the fields.
	 */
	public PacketHeader(long commsid) {
		value = commsid;
	}

	public void reset()
	{
		value = 0;
		// nextInt(NODE_MASK) returns 0 to 14, so a reset node is never 15.
		setNode((byte) random.nextInt(NODE_MASK));
		setSubtype((byte)1);
	}
	
	public long getValue() {
		return value;
	}

	public byte getSubtype() {
		return (byte)((value >> SUBTYPE_SHIFT) & SUBTYPE_MASK);
	}
	
	public void setSubtype(byte subtype) {
		long blankmask = 0xE7FFFFFF;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(subtype & SUBTYPE_MASK) << SUBTYPE_SHIFT;
		value = (value | shiftedVal);
	}
	
	public byte getNode() {
		return (byte)((value >> NODE_SHIFT) & NODE_MASK);
	}

	public void setNode(byte node) {
		long blankmask = 0xF87FFFFF;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(node & NODE_MASK) << NODE_SHIFT;
		value = (value | shiftedVal);
	}

	public byte getLength() {
		return (byte)((value >> LENGTH_SHIFT) & LENGTH_MASK);
	}
	
	public void setLength(byte length) {
		long blankmask = 0xFF81FFFF;
		value = (value & blankmask); //zero out the space
		// Out-of-range input is truncated, not rejected: setLength(70) stores 70 & 63 = 6.
		long shiftedVal = (long)(length & LENGTH_MASK) << LENGTH_SHIFT;
		value = (value | shiftedVal);
	}
	
	public byte getType() {
		return (byte)((value >> TYPE_SHIFT) & TYPE_MASK);
	}
	
	public void setType(byte type) {
		long blankmask = 0xFFFE7FFF;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(type & TYPE_MASK) << TYPE_SHIFT;
		value = (value | shiftedVal);
	}

	public byte getFlag() {
		return (byte)((value >> FLAG_SHIFT) & FLAG_MASK);
	}
	
	public void setFlag(byte flag) {
		long blankmask = 0xFFFFBFFF;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(flag & FLAG_MASK) << FLAG_SHIFT;
		value = (value | shiftedVal);
	}
	
	public byte getSeq() {
		return (byte)((value >> SEQ_SHIFT) & SEQ_MASK);
	}
	
	public void setSeq(byte seq) {
		long blankmask = 0xFFFFC07F;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(seq & SEQ_MASK) << SEQ_SHIFT;
		value = (value | shiftedVal);
	}
	
	public byte getChannel() {
		return (byte)((value >> CHANNEL_SHIFT) & CHANNEL_MASK);
	}
	
	public void setChannel(byte channel) {
		long blankmask = 0xFFFFFF80;
		value = (value & blankmask); //zero out the space
		long shiftedVal = (long)(channel & CHANNEL_MASK) << CHANNEL_SHIFT;
		value = (value | shiftedVal);
	}
	
}
