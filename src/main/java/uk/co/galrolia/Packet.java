/*
 * Builds and reads framed packets on PacketBuffer. writeWithSof writes an optional
 * escape/start-marker pair and the header; finish then scrambles, checksums and escapes the packet
 * and adds the end marker. encode XORs the bytes after the header with a 64-bit key made from the
 * header by two linear congruential steps: first in 8-byte little-endian blocks, then byte by byte
 * for a tail under 8. headerValue caches the header and seeds the key, and sofWritten tells
 * readHeader whether to skip the marker pair.
 */
package uk.co.galrolia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

class Packet extends PacketBuffer {
	long headerValue = 0;
	byte[] buffer = new byte[8];
	
	/**
	 * Set only by writeWithSof with writeSOF true.
	 */
	boolean sofWritten = false;
	
    // Write packet data     
	public Packet() {
    }

	public Packet(PacketHeader header) throws IOException
	{
		write(header);
	}
	
	
    public final void write(PacketHeader header) throws IOException
    {
    	writeWithSof(header, true);
    }
    
    public void writeWithSof(PacketHeader header, boolean writeSOF) throws IOException
    {
    	
    	if (writeSOF)
    	{
    		// Write the SOF chars first
    		writeRaw(ESCAPE_BYTE);
    		writeRaw(MARKER_BYTE_BB);
    		sofWritten = true;
    	}
    	// Write the packet header
    	writeInt(header.getValue());
       	
    }
    
	/**
	 * encode runs before appendChecksum, and escape follows. The end-marker pair is written last,
	 * so escape never processes it.
	 */
	public void finish() throws IOException
	{
		encode(true);
		appendChecksum();
		escape();
		
		writeRaw(ESCAPE_BYTE);
		writeRaw(MARKER_BYTE_CC);
	}
    
	// Read packet data
	public PacketHeader readHeader() throws IOException
	{
		// Rewinding first means the header is read from the start, whatever was read before it.
		rewind();
    	if (sofWritten)
    	{
			 readByte();
			 readByte();		
    	}
		
		headerValue = readInt();
		return new PacketHeader(headerValue);
	}
	
	
	/**
	 * encode(true) expects the marker pair and header first and no checksum yet, so it scrambles
	 * from offset 6 to the end. encode(false) expects the header at offset 0 and one trailing
	 * checksum byte, as SocketReader delivers, so it runs from offset 4 up to the last byte.
	 */
	public void encode(boolean encrypt) throws IOException
	{		
		int pos = 0;			
		long lastSeed = 0; 
		
		long[] randTable = new long[2];
		long seed = 0; 
		
		byte[] byteData = this.getBytes();
		int[] data = new int[byteData.length];

		ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
		DataInputStream dis = new DataInputStream(bais);
		
		for (int i=0; i<byteData.length; i++)
		{
			// Read as unsigned values from 0 to 255, so the packing and XOR never see
			// sign-extended negatives.
			data[i] = (int) dis.readUnsignedByte();
		}
		
		int size = 0; 
		
		if(encrypt)
		{
			pos = 6;
			size = data.length - pos;
			
			// With nothing after the header there is nothing to scramble; a non-zero length field
			// is written back as a single byte.
			if (0 == size)
			{
				// Need to set length to 0x08
				PacketHeader header = this.readHeader();
				if (header.getLength() != 0)
				{
					this.writeByte((short) header.getLength());// write back the packet length
					header.setLength((byte) 8); 
				}
			}	
			
			// Zero means readHeader has not run yet, so the header is read here, past the marker
			// pair.
			if (0 == headerValue)
			{
				rewind();
				readByte(); // 0xAA
				readByte(); // 0xBB
				headerValue = readInt();
				rewind();
			}
		}
		else // decrypt
		{
			pos = 4; // skip header
			size = data.length - 5; // adjust size to skip checksum
		
			if (0 == headerValue)
			{
				this.readHeader();
			}
		}
		
		seed = headerValue;	
		// Channel, seq, flag, length, node and subtype stay in the seed, so headers that differ
		// only in type share a key.
		seed &= 0x1FFE7FFFL;     // mask out the type bits and the top bits
		
		// lastSeed is a fresh local zero, so a key is made for any non-zero seed. A zero seed
		// leaves randTable at zero, which gives a zero key and leaves the data unchanged.
		if (seed != lastSeed)
		{
			long randNum = seed; 
			for (int i = 0; i < 2; i++)  // two 32 bit random numbers make up the 64 bit key
			{
				
				// Only the low 32 bits are used later, and those equal a 32-bit generator's
				// output. Example: seed 1 gives 1015568748 (0x3C88596C).
				randNum = 1664525 * randNum + 1013904223; 
				randTable[i] = randNum;
			}
			lastSeed = seed;
		}
				
		// The low 32 bits come from randTable[0] and the high 32 bits from randTable[1].
		BigInteger pKey = keyFromSeeds(randTable);
		
		// apply the key to each block of data in the packet
		while (size >= 8)
		{	
			// XOR with the same key at the same positions undoes itself.
			BigInteger pData = packBlock(data, pos);
			pData = pData.xor(pKey);
			
			// change the data back into bytes
			int[] codedData = unpackBlock(pData);
			
			// place 8 bytes of data
			for (short i = 0; i < 8; i++)
			{
				data[pos+i] = codedData[i];
			}
			
			size = size - 8;
			pos = pos + 8;
		}

		// prepare the key bytes for any remaining data
		short[] tmpBytes1 = splitToShorts(randTable[0]);
		short[] tmpBytes2 = splitToShorts(randTable[1]);
		short[] pKeyBytes = new short[8];
		for (int i = 0; i < 4; i++) 
		{
			pKeyBytes[i] = tmpBytes1[i];
		}
		for (int i = 0; i < 4; i++) 
		{
			pKeyBytes[4+i] = tmpBytes2[i];
		}

		// apply last remaining bytes (up to 7) to remaining packet data
		int i = pos;	
		for (int j = 0; j < size; j++)
		{
			data[i] = data[i] ^ pKeyBytes[j];
			i = i + 1;
		}

		// Write data
		writePacket(data);
	}
	
	 private BigInteger keyFromSeeds(long[] dataIn) throws IOException
        {
		 // combine the two 32 bit values into one 64 bit key
		 BigInteger valueOut = BigInteger.valueOf(0);
		 // Shifting left and then unsigned-right by 32 leaves the low 32 bits as a non-negative
		 // long.
		 BigInteger low =  BigInteger.valueOf(  (	(dataIn[0] << 32) >>> 32  )); // Keep the low 32 bits only, unsigned
		 BigInteger high =  BigInteger.valueOf( (  (dataIn[1] << 32) >>> 32   )); // Keep the low 32 bits only, unsigned
		 valueOut = valueOut.or(low);
		 valueOut = valueOut.or(high.shiftLeft(32));
		 
         return valueOut;
        }
        /**
         * dataIn[pos] becomes the lowest byte and dataIn[pos + 7] the highest; each input must be
         * 0 to 255.
         */
        private BigInteger packBlock(int[] dataIn, int pos) throws IOException
        {
        	
        	BigInteger byte0 = BigInteger.valueOf(dataIn[pos++]);
        	BigInteger byte1 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(8);
        	BigInteger byte2 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(16);
        	BigInteger byte3 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(24);
        	BigInteger byte4 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(32);
        	BigInteger byte5 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(40);
        	BigInteger byte6 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(48);
        	BigInteger byte7 = BigInteger.valueOf(dataIn[pos++]).shiftLeft(56);
        	
        	BigInteger outValue = BigInteger.valueOf(0);
        	outValue = outValue.or(byte0);
        	outValue = outValue.or(byte1);
        	outValue = outValue.or(byte2);
        	outValue =outValue.or(byte3);
        	outValue =outValue.or(byte4);
        	outValue =outValue.or(byte5);
        	outValue =outValue.or(byte6);
        	outValue =outValue.or(byte7);
        	return outValue;
        }
        
        /**
         * Inverse of packBlock: the 8 bytes come out least significant first, and missing high
         * bytes are zero.
         */
        public int[] unpackBlock(BigInteger dataIn) throws IOException
        {
        	int[] dataOut = new int[8];
        	
        	byte[] tmpData = null;
        	int[] tmpDataInt = null;
        	int j=0;
    		int i=0;
    		int stop=0;
    		int bitLength=0;
    		
    		for (i = 0; i < 8; i++)
    		{
    			dataOut[i] = 0;
    		}
    		
    		// Variable length input (BigInteger)
    		tmpData = dataIn.toByteArray();
    		
    		ByteArrayInputStream bais = new ByteArrayInputStream(tmpData);
    		DataInputStream dis = new DataInputStream(bais);
    		
    		tmpDataInt = new int[tmpData.length];
    		for (i=0; i<tmpData.length; i++)
    		{
    			tmpDataInt[i] = (int) dis.readUnsignedByte();
    		}
    		
    		
    		i=0;
    		bitLength = dataIn.bitLength();
    			
    		// toByteArray is big-endian and minimal, and j indexes its least significant byte.
    		// Example: bitLength 64 gives 9 bytes (a leading sign zero), j 8, stop 0, and copies
    		// indexes 8 down to 1; bitLength 56 gives j 7 and stop 1, leaving dataOut[7] zero.
    		j = bitLength / 8;
    		if ((bitLength % 8) == 0)
    		{
    			stop = (8 - j);
    		}
    		else 
    		{
    			stop = (8 - (j + 1));
    		}
    			
    		for (i = 0; i < (8-stop); i++)
    		{
    			dataOut[i] = tmpDataInt[j--];
    		}       
    		
    		
    		return dataOut;
        }
        
		/**
		 * Returns the low four bytes, least significant first, each from 0 to 255.
		 */
		private short[] splitToShorts(long dataIn) throws IOException
        {
			short[] bytesOut = new short[4];
			bytesOut[0] = (short) (dataIn & 0xFF);
			bytesOut[1] = (short) ((dataIn >> 8) & 0xFF);
			bytesOut[2] = (short) ((dataIn >> 16) & 0xFF);
			bytesOut[3] = (short) ((dataIn >> 24) & 0xFF);
			
			return bytesOut;
        }
	
}
