package uk.co.galrolia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.galrolia.BlackfinPacketDefines.MultiPacketStatus;

/**
 * Joins START_OF_MANY, ONE_OF_MANY and END_OF_MANY packets into one packet. The last joined byte
 * is a CRC-8 checked against all earlier bytes.
 */
class Reassembler {

	boolean inMessage = false;
	boolean aborted = false;

	// Can have multiple recons in progress
	List<Reconstruction> recons = new ArrayList<Reconstruction>();
	Crc8 crc = new Crc8();

	public Reassembler() {
	}

	/**
	 * A slot matches on length, seq, flag, subtype and channel. Node and type are not compared, so
	 * continuations still match a slot whose type was set to SINGLE.
	 */
	Reconstruction findRecon(PacketHeader header) {
		// Find either reassembly in progress that matches header or an empty buffer
		// Find reassembly in progress
		for (Reconstruction rd : recons) {
			PacketHeader rdHeader = rd.header;
			if (rdHeader.getLength() == header.getLength() && rdHeader.getSeq() == header.getSeq()
					&& rdHeader.getFlag() == header.getFlag() && rdHeader.getSubtype() == header.getSubtype()
					&& rdHeader.getChannel() == header.getChannel()) {
				return rd;
			}
		}

		// Free one
		for (Reconstruction rd : recons) {
			if (!rd.inUse) {
				rd.reset();
				return rd;
			}
		}

		// Nothing found
		return null;
	}

	public Packet process(Packet packet) throws IOException {
		PacketHeader header = packet.readHeader();

		Reconstruction currentPacket = findRecon(header);

		switch (header.getType()) {
		case MultiPacketStatus.START_OF_MANY: // start of reassembled packet
			if (currentPacket != null)
				currentPacket.reset();
			else {
				currentPacket = new Reconstruction();
				recons.add(currentPacket);
			}

			currentPacket.inUse = true;
			inMessage = true;
			aborted = false;
			currentPacket.header = header;
			currentPacket.header.setType(MultiPacketStatus.SINGLE);
			appendData(currentPacket, packet);
			break;

		case MultiPacketStatus.ONE_OF_MANY: // continuation of reassembled packet
			if (!inMessage || currentPacket == null) {
				reset();
				break;
			}
			appendData(currentPacket, packet);
			break;
		case MultiPacketStatus.END_OF_MANY: // checksum packet - end of reassembled packet
			if (!inMessage || currentPacket == null) {
				reset();
				break;
			}

			// Append the checksum character
			appendData(currentPacket, packet);

			// reset() sets aborted, so any earlier overflow or out-of-order packet discards the
			// whole message.
			if (aborted || currentPacket.count == 0) {
				reset();
				break;
			}

			byte checksum = currentPacket.buffer[currentPacket.count - 1];

			// Update the crc for the reassembled packet
			for (int i = 0; i < currentPacket.count - 1; i++)
				crc.update(currentPacket.buffer[i]);

			// takeChecksum also zeroes the running CRC for the next message.
			if (crc.takeChecksum() == checksum)
				return buildPacket(currentPacket);
			currentPacket.reset();
		}
		return null;
	}

	private void appendData(Reconstruction recon, Packet packet) throws IOException {

		if (!inMessage || aborted)
			return;

		// The payload excludes the 4-byte header and one trailing byte. readHeader left the read
		// position just past the header.
		long dataSize = packet.getSize() - 5;
		// A payload that would overflow the slot buffer clears the slot and aborts the message.
		if (dataSize > 0 && (recon.count < 0 || recon.count + dataSize > recon.buffer.length)) {
			recon.reset();
			reset();
			return;
		}

		for (long i = 0; i < dataSize; i++)
			recon.buffer[recon.count++] = (byte)packet.readByte();
	}

	public void reset() {
		inMessage = false;
		aborted = true;
	}

	private Packet buildPacket(Reconstruction recon) throws IOException {
		Packet packet = new Packet();

		// The reassembled packet starts directly with the header, and readHeader will not skip any
		// bytes.
		packet.writeWithSof(recon.header, false); //false = Don't write the extra SOF bytes for a reassembled packet.

		for (int i = 0; i < recon.count; i++)
			packet.writeRaw(recon.buffer[i]);

		// Rewound so the caller reads from the header.
		packet.rewind();

		recon.reset();

		return packet;
	}

}
