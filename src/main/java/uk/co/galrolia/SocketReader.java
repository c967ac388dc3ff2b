/*
 * Reads a socket on its own thread and splits the bytes into packets. An escape byte followed by
 * MARKER_BYTE_BB opens a packet, and escape plus MARKER_BYTE_CC closes it and hands it to
 * onPacket. A doubled escape stands for one literal escape byte, and any other byte after an
 * escape drops the packet. attach opens the streams and starts the thread, so it must come first;
 * shutdown stops the polling.
 */
package uk.co.galrolia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

abstract class SocketReader extends Thread {

	private enum ParseState {
		LOOKING_FOR_HEADER, DATA_SECTION;
	}

	/**
	 * Hold the parser's position between bytes; only parseByte and shutdown change them.
	 */
	private ParseState state = ParseState.LOOKING_FOR_HEADER;
	private Packet currentPacket = null;
	private boolean sawSync = false;

	private Socket socket = null;
	/**
	 * volatile, so the reader thread sees shutdown's flag and callers see finished.
	 */
	private volatile boolean stopped = false;
	private volatile boolean finished = false;

	private DataInputStream input = null;
	private DataOutputStream output = null;

	/**
	 * Abstract Methods
	 */
	abstract void onError(String message, IBlackfinCommsErrorHandler.CommsErrorType errorType);

	/**
	 * A thread can be started only once, so a second attach throws IllegalThreadStateException.
	 */
	public void attach(Socket socket) throws IOException {

		this.socket = socket;

		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());

		start();

	}

	public Socket getSocket() {
		return socket;
	}

	public SocketReader() {
	}

	@Override
	public void run() {

		while (!stopped && (socket != null)) {
			try {
				// Reading only what available() reports avoids a blocking read, so the loop can
				// notice stopped between passes.
				while (input.available() > 0) {
					parseByte((short) input.readUnsignedByte());
				}
			} catch (IOException e) {
				// Polling goes on after the report, so a failing stream may be reported again and
				// again until shutdown.
				onError(e.getMessage(), IBlackfinCommsErrorHandler.CommsErrorType.FATAL);
			}
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				// ignored, keep polling
			}
		}

		// Set only after run's loop ends, so isFinished tells callers the thread has left run.
		finished = true;

	}

	public void shutdown() {

		state = ParseState.LOOKING_FOR_HEADER;

		if (currentPacket != null)
			currentPacket.reset();

		sawSync = false;

		// run ends after its current pass.
		stopped = true;
	}

	public boolean isFinished() {
		return finished;
	}

	protected abstract void onPacket(Packet packet);

	private void parseByte(short currentByte) throws IOException {

		switch (state) {
		case LOOKING_FOR_HEADER:
			// Looking for either start of a full packet or a resync packet
			if (sawSync && PacketBuffer.MARKER_BYTE_BB == currentByte) {
				// Start of header
				sawSync = false;
				state = ParseState.DATA_SECTION;
				// The marker pair is not written into the packet, so its header sits at offset 0
				// and readHeader skips nothing.
				currentPacket = new Packet();
			} else if (PacketBuffer.ESCAPE_BYTE == currentByte)
				// Possible new packet
				sawSync = true;
			else
				// Ignore byte
				sawSync = false;
			break;

		case DATA_SECTION:
			if (sawSync) {
				// Got a sync 0xAA run
				switch (currentByte) {
				case PacketBuffer.ESCAPE_BYTE:
					// Not a new packet
					sawSync = false;
					currentPacket.writeRaw(currentByte);
					break;
				case PacketBuffer.MARKER_BYTE_BB: // Start of a new packet
					sawSync = false;
					state = ParseState.DATA_SECTION;
					// The unfinished packet is thrown away.
					currentPacket = new Packet();
					break;
				case PacketBuffer.MARKER_BYTE_CC: // End of the packet
					sawSync = false;
					state = ParseState.LOOKING_FOR_HEADER;
					// Runs on the reader thread; the packet holds the header, body and checksum
					// that encode(false) expects.
					onPacket(currentPacket);
					break;
				default:
					// Spurious 0xAA 0x?? - Abort current packet
					sawSync = false;
					state = ParseState.LOOKING_FOR_HEADER;
					break;
				}
			} else if (PacketBuffer.ESCAPE_BYTE == currentByte)
				// Possible packet termination
				sawSync = true;
			else
				// Just append normal data
				currentPacket.writeRaw(currentByte);
			break;
		}
	}
	public void send(Packet packet) throws IOException {
		// Sends nothing, without an error, when not attached, not connected or stopped.
		if (socket != null && socket.isConnected() && !stopped)
			output.write(packet.getBytes(), 0, (int) packet.getSize());
	}
}
