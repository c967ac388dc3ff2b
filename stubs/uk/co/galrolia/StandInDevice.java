package uk.co.galrolia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A stand-in for a counting device, not a device. It listens on the loopback address, accepts
 * connections one after another and answers the requests the library sends from the state it
 * holds: flash entries, the settings file, the current counts, the count log and the status log,
 * seeded from a plain text data file (stubs/device.txt) and kept across connections. It frames,
 * encodes and checks its packets with the library's own classes.
 * <p>
 * Start it with: StandInDevice &lt;port&gt; &lt;data file&gt;
 */
public class StandInDevice {

	// Seconds from 1970-01-01 to 2000-01-01 UTC, the device's time origin
	private static final long ORIGIN = 946684800L;
	// A reply with more data than this goes out as a multi-packet series
	private static final int PIECE_SIZE = 256;

	private final short randomId = (short) (1 + new Random().nextInt(0x7ffe));
	private final long startTime = System.currentTimeMillis();
	private long clockOffset = 0; // device time less the machine's clock, in seconds
	private int[] version = new int[5]; // device type, major, minor, revision, board
	private final Map<Short, byte[]> flash = new LinkedHashMap<Short, byte[]>();
	private byte[] settings;
	private final List<Long> counts = new ArrayList<Long>();
	private final List<long[]> countLog = new ArrayList<long[]>(); // time, then a count a line
	private long countFirstId = 0;
	private final List<byte[]> statusLog = new ArrayList<byte[]>(); // records as they are sent
	private long statusFirstId = 0;
	private final List<Short> activeEntries = new ArrayList<Short>();
	private SocketReader connection = null;

	public StandInDevice(String dataFile) throws IOException {
		StringBuilder settingsText = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] item = line.trim().split("\\s+", 2);
				String[] args = item.length > 1 ? item[1].split("\\s+") : new String[0];
				switch (item[0]) {
				case "version":
					for (int i = 0; i < version.length; i++)
						version[i] = Integer.parseInt(args[i]);
					break;
				case "flash":
					String[] entry = item[1].split("\\s+", 3);
					flash.put(Integer.decode(entry[0]).shortValue(), value(entry[1], entry[2]));
					break;
				case "setting":
					settingsText.append(item[1]).append('\n');
					break;
				case "count":
					counts.add(Long.parseLong(args[0]));
					break;
				case "log":
					long[] record = new long[args.length];
					record[0] = time(args[0]);
					for (int i = 1; i < args.length; i++)
						record[i] = Long.parseLong(args[i]);
					countLog.add(record);
					break;
				case "status":
					statusLog.add(statusRecord(time(args[0]), Integer.parseInt(args[1], 16), args.length > 2 ? hex(args[2]) : new byte[0]));
					break;
				}
			}
		}
		settings = settingsText.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		StandInDevice device = new StandInDevice(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in device listening on " + server.getLocalSocketAddress());
		device.serve(server);
	}

	/** Accepts connections until the server socket closes; a new connection ends the one before. */
	public void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			socket.setTcpNoDelay(true); // the pieces of a series go out at once
			SocketReader reader = new SocketReader() {
				void onError(String message, IBlackfinCommsErrorHandler.CommsErrorType errorType) {
					shutdown();
				}

				protected void onPacket(Packet packet) {
					answer(this, packet);
				}
			};
			synchronized (this) {
				if (connection != null) {
					connection.shutdown();
					connection.getSocket().close();
				}
				connection = reader;
			}
			reader.attach(socket);
		}
	}

	private static long time(String utc) {
		return Instant.parse(utc).getEpochSecond() - ORIGIN;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static byte[] value(String type, String text) throws IOException {
		PacketBuffer data = new PacketBuffer();
		switch (type) {
		case "u32":
			data.writeInt(Long.parseLong(text));
			return data.getBytes();
		case "u16":
			data.writeShort(Integer.parseInt(text));
			return data.getBytes();
		case "hex":
			return hex(text);
		default:
			return text.getBytes(StandardCharsets.UTF_8);
		}
	}

	// [8 + payload][code, 3 bytes big-endian][time u32 big-endian][payload]
	private static byte[] statusRecord(long time, int code, byte[] payload) {
		byte[] record = new byte[8 + payload.length];
		record[0] = (byte) record.length;
		for (int i = 0; i < 3; i++)
			record[1 + i] = (byte) (code >> (16 - 8 * i));
		for (int i = 0; i < 4; i++)
			record[4 + i] = (byte) (time >> (24 - 8 * i));
		System.arraycopy(payload, 0, record, 8, payload.length);
		return record;
	}

	private byte address() {
		return flash.get((short) 1)[0];
	}

	private long now() {
		return System.currentTimeMillis() / 1000 - ORIGIN + clockOffset;
	}

	// Data bytes left in a request, not counting its checksum byte
	private static long remaining(Packet request) {
		return request.getSize() - request.getPosition() - 1;
	}

	private static void writeLogIndex(PacketBuffer reply, long count, long lastId, long firstId) throws IOException {
		reply.writeInt(count);
		reply.writeInt(lastId);
		reply.writeInt(firstId);
	}

	private synchronized void answer(SocketReader link, Packet request) {
		try {
			if (!request.verifyChecksum())
				return;
			request.encode(false);
			PacketHeader header = request.readHeader();
			int command = header.getLength();
			PacketBuffer reply = new PacketBuffer();
			int sub;
			long from, to;
			switch (command) {
			case 0: // discovery
				reply.writeShort(randomId);
				reply.writeByte((short) version[0]);
				break;
			case 5: // debug: 2 asks for the version
				if (request.readByte() == 2) {
					reply.writeByte((short) 2);
					reply.writeShort(version[0]);
					reply.writeByte((short) version[1]);
					reply.writeShort(version[2]);
					reply.writeShort(version[3]);
					reply.writeByte((short) version[4]);
				}
				break;
			case 7: // stream request, answered by one reply of the stream's type
				request.readInt();
				int format = request.readByte();
				request.readByte();
				int type = (request.readByte() >> 2) & 0x3f;
				if (type == 48) {
					reply.writeByte((short) 0);
					for (long count : counts)
						reply.writeInt(count);
				} else if (type == 16 && format == 35) {
					reply.writeByte((short) 35);
					reply.writeByte((short) activeEntries.size());
					for (short id : activeEntries) {
						reply.writeShort(id);
						if (id == 2) {
							reply.writeShort(8);
							reply.writeByte((short) 0);
							long upTime = (System.currentTimeMillis() - startTime) / 1000;
							reply.writeInt(upTime);
							reply.writeInt(upTime >> 32);
						} else {
							reply.writeShort(0);
						}
					}
				}
				command = type;
				break;
			case 10: // date and time: access 1 sets the clock
				sub = request.readByte();
				long time = request.readInt();
				if (sub == 1)
					clockOffset += time - now();
				reply.writeByte((short) sub);
				reply.writeInt(now());
				break;
			case 16: // diagnostics
				sub = request.readByte();
				reply.writeByte((short) sub);
				if (sub == 33) {
					activeEntries.clear();
					for (int n = request.readByte(); n > 0; n--) {
						activeEntries.add(request.readShort());
						request.readByte();
					}
				} else if (sub == 18) {
					writeLogIndex(reply, statusLog.size(), statusFirstId + statusLog.size(), statusFirstId);
				} else if (sub == 16) {
					from = request.readInt();
					to = request.readInt();
					reply.writeInt(from);
					for (long id = Math.max(from, statusFirstId); id <= to && id < statusFirstId + statusLog.size(); id++)
						for (byte b : statusLog.get((int) (id - statusFirstId)))
							reply.writeByte(b);
				} else if (sub == 20) {
					statusFirstId += statusLog.size();
					statusLog.clear();
				}
				break;
			case 27: // flash table
				if (request.readShort() != randomId)
					return;
				sub = request.readByte();
				reply.writeShort(randomId);
				reply.writeByte((short) sub);
				if (sub == 0) {
					reply.writeShort(flash.size());
					for (short key : flash.keySet())
						reply.writeShort(key);
				} else if (sub == 1) {
					while (remaining(request) >= 2) {
						short key = request.readShort();
						byte[] data = flash.get(key);
						if (data != null) {
							reply.writeShort(key);
							reply.writeShort(data.length);
							for (byte b : data)
								reply.writeByte(b);
						}
					}
				} else if (sub == 2) {
					for (short key = request.readShort(); key != -1; key = request.readShort()) {
						byte[] data = new byte[request.readShort()];
						for (int i = 0; i < data.length; i++)
							data[i] = (byte) request.readByte();
						flash.put(key, data);
					}
					reply.writeByte(address());
					reply.writeByte((short) 0);
				}
				break;
			case 28: // settings file: 4 reads it, 5 writes it
				sub = request.readByte();
				reply.writeByte((short) sub);
				if (sub == 4) {
					for (byte b : settings)
						reply.writeByte(b);
				} else if (sub == 5) {
					settings = new byte[(int) remaining(request)];
					for (int i = 0; i < settings.length; i++)
						settings[i] = (byte) request.readByte();
					reply.writeShort(1);
				}
				break;
			case 36: // count log
				sub = request.readByte();
				reply.writeByte((short) sub);
				if (sub == 1) {
					writeLogIndex(reply, countLog.size(), countFirstId + countLog.size(), countFirstId);
				} else if (sub == 3) {
					from = request.readInt();
					to = request.readInt();
					long first = countFirstId, last = countFirstId;
					for (long[] record : countLog) {
						first += record[0] < from ? 1 : 0;
						last += record[0] <= to ? 1 : 0;
					}
					last = Math.max(first, last);
					writeLogIndex(reply, last - first, last, first);
				} else if (sub == 0) {
					from = request.readInt();
					to = request.readInt();
					reply.writeInt(from);
					for (long id = Math.max(from, countFirstId); id <= to && id < countFirstId + countLog.size(); id++) {
						long[] record = countLog.get((int) (id - countFirstId));
						reply.writeByte((short) (6 + 4 * (record.length - 1)));
						reply.writeByte((short) (record.length - 1));
						reply.writeInt(record[0]);
						for (int i = 1; i < record.length; i++)
							reply.writeInt(record[i]);
					}
				} else if (sub == 2) {
					countFirstId += countLog.size();
					countLog.clear();
				}
				break;
			case 48: // people counter: 1 sets the current counts to zero
				sub = request.readByte();
				if (sub == 1) {
					for (int i = 0; i < counts.size(); i++)
						counts.set(i, 0L);
					reply.writeByte((short) sub);
				}
				break;
			}
			if (reply.getSize() > 0)
				send(link, header, command, reply.getBytes());
		} catch (IOException e) {
			System.err.println("Stand-in device: " + e);
		}
	}

	private void send(SocketReader link, PacketHeader request, int command, byte[] data) throws IOException {
		if (data.length <= PIECE_SIZE) {
			link.send(frame(request, command, 0, data, 0, data.length));
			return;
		}
		// A series: the first piece has type 1, middle ones 2, the last 3; the data ends in its CRC8
		Crc8 crc = new Crc8();
		for (byte b : data)
			crc.update(b);
		byte[] whole = Arrays.copyOf(data, data.length + 1);
		whole[data.length] = crc.takeChecksum();
		for (int from = 0; from < whole.length; from += PIECE_SIZE) {
			int to = Math.min(whole.length, from + PIECE_SIZE);
			link.send(frame(request, command, from == 0 ? 1 : to == whole.length ? 3 : 2, whole, from, to));
		}
	}

	private Packet frame(PacketHeader request, int command, int type, byte[] data, int from, int to) throws IOException {
		PacketHeader header = new PacketHeader();
		header.setLength((byte) command);
		header.setSeq(address());
		header.setChannel(request.getSeq());
		header.setFlag(request.getFlag());
		header.setType((byte) type);
		Packet packet = new Packet(header);
		for (int i = from; i < to; i++)
			packet.writeByte(data[i]);
		packet.finish();
		return packet;
	}
}
