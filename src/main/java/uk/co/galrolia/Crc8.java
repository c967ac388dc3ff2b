/*
 * Table-driven 8-bit checksum. The static table holds each byte value after eight shift-and-XOR
 * steps with POLYNOMIAL, and update folds bytes into a running value.
 */
package uk.co.galrolia;

class Crc8 {
	static short POLYNOMIAL = 0x8d;
	static byte[] TABLE = new byte[256];

	static {
		for (int j = 0; j < 256; j++) {
			byte crc = 0;
			byte data = (byte)j;
			crc ^= data;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x80) == 0x80)
					crc = (byte)((crc << 1) ^ POLYNOMIAL);
				else
					crc = (byte)(crc << 1);
			}
			TABLE[j] = crc;
		}
	}

	byte checksum = 0;

	public void update(byte data) {
		// Shifting a byte left by 8 and narrowing it leaves zero, so the new checksum is just
		// TABLE[data XOR previous checksum].
		checksum = (byte)((checksum << 8) ^ TABLE[(data ^ checksum) & 0xff]);
	}

	public byte takeChecksum() {
		// Resets to zero on read, so the next run starts fresh.
		byte tmp = checksum;
		checksum = 0;
		return tmp;
	}
}
