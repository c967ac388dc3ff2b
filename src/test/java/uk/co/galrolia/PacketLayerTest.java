/*
 * Tests the packet layer below the engine: frames are built with Packet and PacketHeader, written
 * into one end of a loopback connection and read by a SocketReader or a BlackfinNetwork on the
 * other, and multi-packet series are put together by a Reassembler. Every frame carries the same
 * DATA under a header with fixed fields, so one flipped bit is the only difference between a good
 * frame and a bad one.
 */
package uk.co.galrolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PacketLayerTest {

	// Under header(27, 0) the first byte encodes to 0xAA, so the frame is escaped too
	private static final byte[] DATA = { (byte) 0xEF, (byte) 0xAA, 2, 3, 4, 5, 6, 7, 8, (byte) 0xAA, (byte) 0xAA, 9 };

	private static PacketHeader header(int command, int type) {
		PacketHeader header = new PacketHeader(0); // node 0, so that every frame comes out the same
		// The command number travels in the length field; the reassembled packet in the last test
		// reads it back through getLength.
		header.setLength((byte) command);
		header.setSeq((byte) 5);
		header.setChannel((byte) 126);
		header.setType((byte) type);
		return header;
	}

	private static byte[] frame(PacketHeader header) throws IOException {
		// Every DATA byte goes in through writeByte, and finish closes the frame before getBytes
		// is taken.
		Packet packet = new Packet(header);
		for (byte b : DATA)
			packet.writeByte((short) b);
		packet.finish();
		return packet.getBytes();
	}

	// The same frame with one data byte changed after framing
	private static byte[] corrupt(byte[] wire) {
		byte[] corrupt = wire.clone();
		// Flipping the lowest bit leaves the frame readable but its checksum wrong, as the next
		// two tests expect.
		corrupt[8] ^= 0x01;
		return corrupt;
	}

	/** Attaches the reader to one end of a loopback connection and writes the bytes into the other. */
	private static Socket feed(SocketReader reader, byte[] wire) throws IOException {
		// A backlog of 1 is enough for the single client; try-with-resources closes only the
		// listening socket, leaving both connected ends open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			// The reader is attached before anything is written, so it sees the stream from its
			// first byte.
			reader.attach(server.accept());
			client.getOutputStream().write(wire);
			return client;
		}
	}

	@Test
	public void frameRoundTripsThroughReaderAndDecoding() throws Exception {
		PacketHeader sent = header(27, 0);
		byte[] wire = frame(sent);
		// Two frames in one write check that the reader finds the start of the second after the
		// first rather than needing one frame per read.
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(wire);
		both.write(corrupt(wire));

		final LinkedBlockingQueue<Packet> parsed = new LinkedBlockingQueue<Packet>();
		// onPacket queues every parsed frame, checked or not; onError ignores errors here.
		SocketReader reader = new SocketReader() {
			void onError(String message, IBlackfinCommsErrorHandler.CommsErrorType errorType) {
			}

			protected void onPacket(Packet packet) {
				parsed.add(packet);
			}
		};
		try (Socket client = feed(reader, both.toByteArray())) {
			Packet good = parsed.poll(5, TimeUnit.SECONDS);
			assertTrue(good.verifyChecksum());
			// encode(false) is called after the checksum check, as readHeader and the data
			// comparison need it; the data then sits between 4 header bytes and a final checksum
			// byte.
			good.encode(false);
			assertEquals(sent.getValue(), good.readHeader().getValue());
			byte[] decoded = good.getBytes();
			assertArrayEquals(DATA, Arrays.copyOfRange(decoded, 4, decoded.length - 1));

			// The corrupted frame still arrives as a packet; only verifyChecksum rejects it.
			assertFalse(parsed.poll(5, TimeUnit.SECONDS).verifyChecksum());
		} finally {
			reader.shutdown();
		}
	}

	@Test
	public void badChecksumReachesTheHandlerAsWarning() throws Exception {
		final LinkedBlockingQueue<IBlackfinCommsErrorHandler.CommsErrorType> errors = new LinkedBlockingQueue<IBlackfinCommsErrorHandler.CommsErrorType>();
		BlackfinNetwork network = new BlackfinNetwork();
		// errorHandler is set directly on the field; a frame with a bad checksum has to be
		// reported as WARNING, not as FATAL.
		network.errorHandler = new IBlackfinCommsErrorHandler() {
			public void CommsError(Blackfin counter, String errorMessage, CommsErrorType type) {
				errors.add(type);
			}
		};
		try (Socket client = feed(network, corrupt(frame(header(10, 0))))) {
			assertEquals(IBlackfinCommsErrorHandler.CommsErrorType.WARNING, errors.poll(5, TimeUnit.SECONDS));
		} finally {
			network.shutdown();
		}
	}

	private static Packet piece(int type, byte[] data) throws IOException {
		// Built in decoded form with writeWithSof(…, false) and writeRaw, unlike frame, since the
		// reassembler takes packets as they are after decoding.
		Packet packet = new Packet();
		packet.writeWithSof(header(36, type), false);
		for (byte b : data)
			packet.writeRaw((short) b);
		packet.writeRaw((short) 0x5A); // the frame's own checksum byte, as a decoded packet keeps it
		return packet;
	}

	private static Packet[] series(byte[] data, boolean goodCrc) throws IOException {
		// One CRC8 covers the data of the whole series and is appended after the last piece's
		// data; with goodCrc false it is raised by one so the check has to fail.
		Crc8 crc = new Crc8();
		for (byte b : data)
			crc.update(b);
		byte check = crc.takeChecksum();
		if (!goodCrc)
			check++;
		// With the 12 DATA bytes third is 4: the pieces hold bytes 0 to 3 and 4 to 7, and the last
		// holds 8 to 11 plus the CRC, 5 bytes; types 1, 2 and 3 mark first, middle and last.
		int third = data.length / 3;
		byte[] last = Arrays.copyOf(Arrays.copyOfRange(data, 2 * third, data.length), data.length - 2 * third + 1);
		last[last.length - 1] = check;
		return new Packet[] { piece(1, Arrays.copyOfRange(data, 0, third)),
				piece(2, Arrays.copyOfRange(data, third, 2 * third)), piece(3, last) };
	}

	private static Packet reassemble(Reassembler reassembler, Packet[] pieces) throws IOException {
		// The first two pieces have to give null; only the last may yield the whole packet.
		assertNull(reassembler.process(pieces[0]));
		assertNull(reassembler.process(pieces[1]));
		return reassembler.process(pieces[2]);
	}

	@Test
	public void piecesReassembleOnlyWithTheirChecksum() throws IOException {
		Reassembler reassembler = new Reassembler();
		// Two runs in a row show the reassembler starts afresh after each complete series.
		for (int run = 0; run < 2; run++) {
			Packet whole = reassemble(reassembler, series(DATA, true));
			assertNotNull(whole);
			PacketHeader header = whole.readHeader();
			// The whole packet keeps the pieces' command, 36, under type 0, and its data, without
			// the CRC, lies between the 4 header bytes and the final checksum byte.
			assertEquals(36, header.getLength());
			assertEquals(0, header.getType());
			byte[] bytes = whole.getBytes();
			assertArrayEquals(DATA, Arrays.copyOfRange(bytes, 4, bytes.length - 1));
		}
		// A series whose CRC is off by one gives null from its last piece instead of a packet.
		assertNull(reassemble(reassembler, series(DATA, false)));
	}
}
