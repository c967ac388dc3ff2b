/*
 * Models one remote module on a shared network as a local object that sends requests and decodes
 * the replies. Request methods build a packet addressed to the module, pass it to the parent
 * network object and usually block until a matching reply has been handled. Incoming packets enter
 * through dispatchPacket, which filters them by address, finds the command code and hands the
 * payload to a private handler. The handlers decode into shared fields such as the flash table,
 * the two logs, the config block, times and version, then raise a per-command counter. sendPacket
 * snapshots those counters and waitForReply polls until the awaited counter moves, so replies must
 * be dispatched on another thread while a request thread waits.
 */
package uk.co.galrolia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galrolia.BlackfinPacketDefines.ColdfireSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.Commands;
import uk.co.galrolia.BlackfinPacketDefines.CountsSubCommand;
import uk.co.galrolia.BlackfinPacketDefines.DebugSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.DiagnosticTableSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.FlashTableSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.MultiPacketStatus;
import uk.co.galrolia.BlackfinPacketDefines.PeopleCounterSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.ProductionDataSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.StreamSubCommands;

/**
 * Holds the module's address, the local source address and the random id that stamp outgoing
 * packets and filter incoming ones, plus everything decoded from replies.
 */
final class VirtualBlackfin {

	public enum WarmupState {
		NOT_PRESENT, WARMED_UP, WARMING_UP;
	}

	/**
	 * Device type codes; deviceType starts as DEVICE_TYPE_NONE and is overwritten by the first
	 * field of each build-version reply.
	 */
	public final static Short DEVICE_TYPE_NONE = 0;
	public final static Short DEVICE_TYPE_TOOL = 2;
	public final static Short DEVICE_TYPE_C = 42;
	public final static Short DEVICE_TYPE_D = 47;
	/**
	 * Cleared by requestEntryList and set by the GETTABLE branch of handleFlashReply; volatile
	 * because the requesting thread spins on it while another thread handles the reply.
	 */
	public volatile boolean entriesDone = false;

	// Flash entries known for the module.
	ConfigStore flashTable = new ConfigStore();
	/**
	 * Used only by reassemble, which passes each packet straight to it.
	 */
	Reassembler reassembler = new Reassembler();
	// Stream requests, resent periodically by pollStreams() while enabled.
	List<Command> streams = new ArrayList<Command>();
	/**
	 * Round-robin position in streams for pollStreams; resetState sets it back to zero.
	 */
	int streamIndex = 0;
	ValueHolder worldInfo = new ValueHolder();
	private int timeoutMs = 5000; // time to wait for a reply, milliseconds.
	/**
	 * Indexed by command code. Most handlers raise their slot after the try block, so even a
	 * truncated reply ends a wait; handleStatus and handleFlashReply raise it only when decoding
	 * succeeds (and, for flash, when the random id matches).
	 */
	private int[] commandCounts = new int[256]; // used to keep track of number of packets
											    // from the module
	private int[] sentCounts = new int[256]; // the counts when the last request was sent
	/**
	 * Incoming packets must carry this value in the seq field; outgoing headers put it in the
	 * channel field.
	 */
	byte address = 0; // address of the virtual device
	/**
	 * Written into the seq field of outgoing packets; incoming packets must have channel 0 or this
	 * value.
	 */
	byte fromAddress = 0;
	/**
	 * Written at the front of every flash-table request and compared with the first short of each
	 * flash reply; replies with another id are dropped.
	 */
	short randomId = 0;
	/**
	 * Indexed by the status kind; only kinds 1 to 126 are recorded, because kind 0 carries no
	 * fields and 127 fails the length check.
	 */
	boolean[] resultReceived = new boolean[127]; // marks command replies
													// reported in status packets
	IdList countsResult = new IdList();
	short[] keyBuffer = new short[256];

	/**
	 * In milliseconds; applies to every later sendAndWait and waitForReply call, including the
	 * key-list spin in requestEntryList.
	 */
	public void setTimeout(int _timeout) {
		this.timeoutMs = _timeout;
	}

	/**
	 * When set, handleCounts calls it with each decoded list on the thread that runs
	 * dispatchPacket.
	 */
	ValueHandler listener = null;

	public void setListener(ValueHandler _listener) {
		this.listener = _listener;
	}

	List<Byte> dataList;

	public List<Byte> getDataList() {
		return dataList;
	}

	public void setDataList(List<Byte> value) {
		this.dataList = value;
	}

	public ConfigStore getFlashTable() {
		return flashTable;
	}

	/**
	 * Filled by COUNTS log replies, keyed by record index; resetState replaces it with an empty
	 * index.
	 */
	private RecordIndex eventLog;

	public RecordIndex getEventLog() {
		return eventLog;
	}

	public void setEventLog(RecordIndex datum) {
		this.eventLog = datum;
	}

	/**
	 * Filled by DIAGNOSTICS log replies; requestLogReset and the LOG_GETINDEXRANGE reply both
	 * clear its records.
	 */
	private RecordIndex logEntries;

	public RecordIndex getLogEntries() {
		return logEntries;
	}

	public void setLogEntries(RecordIndex value) {
		this.logEntries = value;
	}

	/**
	 * Parsed from a GET_NET_CONFIG_FILE reply and serialised by requestDataWrite; its modified and
	 * loaded flags report the outcome of the last read and write.
	 */
	private Config configBlock = new Config();

	public Config getConfigBlock() {
		return configBlock;
	}

	/**
	 * Set only by a DATETIME reply whose access byte is 0.
	 */
	private long galroliaTime;

	public long getGalroliaTime() {
		return this.galroliaTime;
	}

	public void setGalroliaTime(int value) {
		this.galroliaTime = value;
	}

	/**
	 * Set from the four-byte value at the end of a PRODUCTION_DATA GET reply.
	 */
	private long deviceTime = 0;

	public long getDeviceTime() {
		return deviceTime;
	}

	/**
	 * Built by handleVersionReply as device type, major, minor and revision joined by dots.
	 */
	private String firmwareVersion;

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	private String boardName;

	public String getBoardName() {
		return boardName;
	}

	private Short deviceType = DEVICE_TYPE_NONE;

	public Short getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Short _deviceType) {
		this.deviceType = _deviceType;
	}

	public ValueHolder getWorldInfo() {
		return this.worldInfo;
	}

	public short getRandomId() {
		return randomId;
	}

	public List<Command> getStreams() {
		return streams;
	}

	public IdList getCountsResult() {
		return countsResult;
	}

	public byte getAddress() {
		return this.address;
	}

	/*
	 * Reads the first eight bytes of entry 2 as an unsigned little-endian
	 * value. Returns zero if the entry is missing, incomplete or unreadable.
	 */
	public BigInteger getUpTime() {
		// Entry 2 is assembled by TABLE_STREAM chunks in handleLogData, and valid is set only when
		// the final chunk has arrived, so a partly received entry reads as zero.
		Entry entry = entryTable.findEntry(2);
		if (entry != null && entry.valid && entry.data != null) {
			ByteArrayInputStream memStream = new ByteArrayInputStream(entry.data);
			DataInputStream binReader = new DataInputStream(memStream);
			try {
				// If the entry holds fewer than eight bytes, readUnsignedByte throws an
				// EOFException, which the catch below turns into zero.
				int[] tempData = new int[8];
				for (int i = 0; i < 8; i++) {
					tempData[i] = binReader.readUnsignedByte();
				}
				// Little-endian assembly: bytes 01 02 00 00 00 00 00 00 give 1 | (2 << 8) = 513.
				// BigInteger keeps the result positive when the top byte is 0x80 or more, where a
				// long would go negative.
				BigInteger byte0 = BigInteger.valueOf(tempData[0]);
				BigInteger byte1 = BigInteger.valueOf(tempData[1]).shiftLeft(8);
				BigInteger byte2 = BigInteger.valueOf(tempData[2]).shiftLeft(16);
				BigInteger byte3 = BigInteger.valueOf(tempData[3]).shiftLeft(24);
				BigInteger byte4 = BigInteger.valueOf(tempData[4]).shiftLeft(32);
				BigInteger byte5 = BigInteger.valueOf(tempData[5]).shiftLeft(40);
				BigInteger byte6 = BigInteger.valueOf(tempData[6]).shiftLeft(48);
				BigInteger byte7 = BigInteger.valueOf(tempData[7]).shiftLeft(56);
				BigInteger outValue = BigInteger.valueOf(0L);
				outValue = outValue.or(byte0);
				outValue = outValue.or(byte1);
				outValue = outValue.or(byte2);
				outValue = outValue.or(byte3);
				outValue = outValue.or(byte4);
				outValue = outValue.or(byte5);
				outValue = outValue.or(byte6);
				outValue = outValue.or(byte7);
				return outValue;
			} catch (Exception e) {
				return BigInteger.ZERO;
			}
		}

		return BigInteger.ZERO;
	}

	public VirtualBlackfin(BlackfinNetwork parent) {
		this.dataList = new ArrayList<>();
		this.entryTable = new EntryList();
		resetState();

		connection = parent;
	}

	/**
	 * resetState clears address, fromAddress and deviceType, so the arguments must be assigned
	 * after it; swapping the order would lose them.
	 */
	public VirtualBlackfin(BlackfinNetwork parent, byte _address, byte _from, short _rndid, Short _deviceType) {
		this.dataList = new ArrayList<>();
		this.entryTable = new EntryList();
		resetState();
		this.address = _address;
		this.fromAddress = _from;
		this.randomId = _rndid;
		this.deviceType = _deviceType;

		connection = parent;
	}

	/**
	 * Diagnostics-table entries keyed by id, assembled chunk by chunk from TABLE_STREAM replies.
	 */
	EntryList entryTable;

	/**
	 * While this is null, sendPacket sends nothing, so every waiting request times out.
	 */
	BlackfinNetwork connection = null;

	/**
	 * The header argument is not used; reassembly depends only on the packet and the reassembler's
	 * own state.
	 */
	public Packet reassemble(Packet packet, PacketHeader header) throws IOException {
		return reassembler.process(packet);
	}

	public void setFromAddress(byte _from_address) {
		fromAddress = _from_address;
	}

	/**
	 * Only the records are cleared; count, firstId and lastId keep their last values.
	 */
	public void clearEventLog() {
		this.eventLog.getRecords().clear();
	}

	/**
	 * randomId, the flash table, entryTable, configBlock and the reply counters are left
	 * untouched, so replies still match the same random id afterwards.
	 */
	public void resetState() {
		address = 0;
		fromAddress = 0;
		deviceType = DEVICE_TYPE_NONE;
		eventLog = new RecordIndex();
		logEntries = new RecordIndex();
		streamIndex = 0;
		streams.clear();
	}

	/**
	 * Each call looks at one stream only, so with three streams each is considered every third
	 * call. A stream is resent when it is enabled and more than 500 ms have passed since
	 * lastRunTime. A failed send is ignored and leaves lastRunTime unchanged, so the stream is
	 * tried again on its next turn.
	 */
	public void pollStreams() {
		if (streams.size() > 0) {
			Command data = streams.get(streamIndex);
			if (data.stream) {
				if (System.currentTimeMillis() - data.lastRunTime > 500) {
					try {
						this.sendStreamRequest(data);
					} catch (IOException e) {
					}
				}
			}

			streamIndex++;
			if (streamIndex >= streams.size()) {
				streamIndex = 0;
			}
		}
	}

	/**
	 * Changes only the flag, on every stream with that code, and sends nothing; pollStreams acts
	 * on it on later calls.
	 */
	public void setStreamEnabled(byte type, boolean _enable) {
		for (int i = 0; i < streams.size(); i++) {
			Command data = streams.get(i);
			if (data.commandCode == type) {
				data.stream = _enable;
			}
		}
	}

	/**
	 * The snapshot is taken before sending, so a reply handled right after the send is measured
	 * against the pre-send count and cannot be missed.
	 */
	private void sendPacket(Packet packet) throws IOException {
		if (connection != null) {
			sentCounts = commandCounts.clone();
			connection.send(packet);
		}
	}

	/**
	 * Outgoing headers mirror the filter in dispatchPacket: our fromAddress goes in seq and the
	 * module address in channel. Length is a placeholder that createHeader replaces with the
	 * command code.
	 */
	PacketHeader createBaseHeader() {
		PacketHeader header = new PacketHeader();
		header.setLength((byte) 0);
		header.setSeq(fromAddress);
		header.setChannel(address);
		header.setFlag((byte) 0);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte) 1);
		return header;
	}

	PacketHeader createHeader(byte command) {
		PacketHeader header = createBaseHeader();
		header.setLength(command);
		return header;
	}

	/**
	 * Returns false when the packet is not for this module or a read in this method throws.
	 * Unrecognised commands or subcommands still return true but raise no counter, so a wait on
	 * them times out.
	 */
	public boolean dispatchPacket(PacketHeader header, Packet packet) {
		try {
			byte value = 0;
			/*
			 * If the command is not from this Blackfin, or not addressed to
			 * everyone or to us, then drop out of here because we're not
			 * interested in it.
			 */
			if ((header.getSeq() != this.address) || ((header.getChannel() != 0) && (header.getChannel() != this.fromAddress))) {
				return false;
			}
			/*
			 * If the command is a REPLY, then the command value to be processed
			 * is carried in the first byte of the data. For other packets, the
			 * command value is included in the packet header.
			 */
			byte cmd = 0;
			if (Commands.NESTED_COMMAND == header.getLength()) {
				packet.readHeader();
				cmd = (byte) packet.readByte();
			} else {
				cmd = header.getLength();
			}
			/* Process the command appropriately... */
			switch (cmd) {
			case Commands.LIST_DEVICES:
				this.handleStatus(packet);
				break;
			// TEXT replies raise no counter, so only a BUILDVERSION reply ends a DEBUG wait.
			case Commands.DEBUG:
				value = (byte) packet.readByte();
				switch (value) {
				case DebugSubCommands.TEXT:
					this.handleStringReply(packet);
					break;
				case DebugSubCommands.BUILDVERSION:
					this.handleVersionReply(packet);
					break;
				}
				break;
			case Commands.STREAM_REQUEST:
				// Stream-request replies carry nothing this class decodes; counting them is their
				// only effect.
				commandCounts[Commands.STREAM_REQUEST]++;
				break;
			case Commands.DATETIME:
				this.handleTimeReply(packet);
				break;
			case Commands.DIAGNOSTICS:
				this.handleLogData(packet);
				break;
			case Commands.FLASH_TABLE:
				this.handleFlashReply(packet);
				break;
			// Both subcommands raise the same COLDFIRE counter, so requestDataRead and
			// requestDataWrite can each be ended by the other's reply.
			case Commands.COLDFIRE:
				value = (byte) packet.readByte();
				switch (value) {
				case ColdfireSubCommands.GET_NET_CONFIG_FILE:
					this.handleDataRead(packet);
					break;
				case ColdfireSubCommands.SET_NET_CONFIG_FILE:
					this.handleDataWriteAck(packet);
					break;
				}
				break;
			case Commands.PRODUCTION_DATA:
				this.handleDeviceTime(packet);
				break;
			// All four log subcommands share one handler, which branches on the subcommand and
			// raises the COUNTS counter for each.
			case Commands.COUNTS:
				value = (byte) packet.readByte();
				switch (value) {
				case CountsSubCommand.LOG_GETBYINDEX:
				case CountsSubCommand.LOG_GETINDEXRANGE:
				case CountsSubCommand.LOG_RESET:
				case CountsSubCommand.LOG_GETBYTIME:
					this.handleLogReply(packet, value);
					break;
				}
				break;
			case Commands.PEOPLE_COUNTER:
				value = (byte) packet.readByte();
				switch (value) {
				case PeopleCounterSubCommands.COUNTS:
					this.handleCounts(packet, value);
					break;
				case PeopleCounterSubCommands.RESET_COUNTS:
					// The reset acknowledgement is only counted, which ends the wait in
					// requestReset.
					commandCounts[Commands.PEOPLE_COUNTER]++;
					break;
				}
				break;
			}

		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Request Functions returns a boolean value indicating the success of the
	 * command. If waitForReply is true, then the function will wait for the
	 * timeout period, returning false if the reply is not seen within the
	 * timeout. If waitForReply is set to false, the function returns
	 * immediately with a true value.
	 */
	public boolean requestStatus() throws IOException {
		PacketHeader header = this.createHeader(Commands.LIST_DEVICES);
		Packet packet = new Packet(header);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The reply is decoded by handleDeviceTime into deviceTime.
	 */
	public boolean requestDeviceTime() throws IOException {
		PacketHeader header = this.createHeader(Commands.PRODUCTION_DATA);
		Packet packet = new Packet(header);
		packet.writeByte(ProductionDataSubCommands.GET);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Two phases: GETTABLE fetches the list of keys into flashTable, then a single GETENTRY asks
	 * for the data of every key. Returns false if the first reply, the key list or the entry data
	 * does not arrive within the timeout.
	 */
	public boolean requestEntryList() throws IOException {
		this.entriesDone = false;
		boolean handled = true;
		PacketHeader header = createHeader(Commands.FLASH_TABLE);
		Packet packet = new Packet(header);
		packet.writeShort(randomId);
		packet.writeByte(FlashTableSubCommands.GETTABLE);
		packet.finish();
		this.sendPacket(packet);
		if (this.waitForReply(Commands.FLASH_TABLE, timeoutMs)) {
			// Another flash reply may have ended the wait, so the key list gets the timeout too.
			long startTime = System.currentTimeMillis();
			while (!entriesDone && System.currentTimeMillis() - startTime < timeoutMs) {
			}
			// With an empty key list, a GETENTRY request that carries no keys is still sent and
			// awaited.
			handled = entriesDone && requestFlashEntries(flashTable.getEntries());
		} else {
			handled = false;
		}
		return handled;
	}

	public boolean requestEntry(short key, boolean waitForReply) throws IOException {
		List<Short> keys = new ArrayList<Short>();
		keys.add(key);
		return this.requestEntries(keys, waitForReply);
	}

	/**
	 * Layout: random id, GETENTRY, then each key as a 16-bit value; the reply handler stores each
	 * returned entry in flashTable.
	 */
	public boolean requestEntries(List<Short> keys, boolean waitForReply) throws IOException {
		PacketHeader header = this.createHeader(Commands.FLASH_TABLE);
		Packet packet = new Packet(header);
		packet.writeShort(randomId);
		packet.writeByte(FlashTableSubCommands.GETENTRY);
		for (short key : keys) {
			packet.writeShort(key);
		}
		packet.finish();
		if (waitForReply) {
			return (sendAndWait(packet, timeoutMs));
		} else {
			return true;
		}
	}

	public boolean requestFlashEntries(List<ConfigEntry> flashEntries) throws IOException {
		List<Short> keys = new ArrayList<Short>();
		for (ConfigEntry entry : flashEntries) {
			keys.add(entry.getKey());
		}
		return this.requestEntries(keys, true);
	}

	public boolean writeFlashEntry(ConfigEntry flashEntry) throws IOException {
		List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
		entries.add(flashEntry);
		return this.writeFlashEntries(entries);
	}

	/**
	 * (short) 65535 is -1, the key value writeFlashEntries uses as its end marker, so such ids are
	 * skipped, as are ids that flashTable does not hold; the rest are written with their current
	 * local data.
	 */
	public boolean writeFlashKeys(List<Short> ids) throws IOException {
		List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
		for (Short id : ids) {
			if (id != (short) 65535) {
				ConfigEntry flashEntry = flashTable.findEntry(id);
				if (flashEntry != null) {
					entries.add(flashEntry);
				}
			}
		}
		return this.writeFlashEntries(entries);
	}

	/**
	 * Layout: random id, SETENTRY, then key, size and size data bytes for each entry, ended by key
	 * -1 with size 0. An empty list sends only the end marker.
	 */
	public boolean writeFlashEntries(List<ConfigEntry> entries) throws IOException {
		PacketHeader header = this.createHeader(Commands.FLASH_TABLE);
		Packet packet = new Packet(header);
		packet.writeShort(randomId);
		packet.writeByte(FlashTableSubCommands.SETENTRY);
		for (ConfigEntry entry : entries) {
			if (entry.getKey() != (short) 65535) {
				packet.writeShort(entry.getKey());
				packet.writeShort(entry.getKeySize());
				// Reads getKeySize bytes from getData, so the entry's data must be at least that
				// long.
				for (int i = 0; i < entry.getKeySize(); i++) {
					packet.writeByte(entry.getData()[i]);
				}
			}
		}
		// end-of-list marker
		packet.writeShort(-1);
		packet.writeShort(0);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Sends WRITETABLE; handleFlashReply has no branch for that subcommand, but a matching reply
	 * is still counted and ends the wait.
	 */
	public boolean requestFlashCheck() throws IOException {
		PacketHeader header = this.createHeader(Commands.FLASH_TABLE);
		Packet packet = new Packet(header);
		packet.writeShort(randomId);
		packet.writeByte(FlashTableSubCommands.WRITETABLE);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The RESET reply may carry a different address, which handleFlashReply then adopts.
	 */
	public boolean requestFlashReset() throws IOException {
		PacketHeader header = this.createHeader(Commands.FLASH_TABLE);
		Packet packet = new Packet(header);
		packet.writeShort(randomId);
		packet.writeByte(FlashTableSubCommands.RESET);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The header is built by hand with channel 0 instead of the module address. The payload byte
	 * is 0 here and 2 in requestSyncStop. The only place that increments the WORLD_INFO counter is
	 * handleAck, so this wait ends only if handleAck is called.
	 */
	public boolean requestSyncStart() throws IOException {
		PacketHeader header = new PacketHeader();
		header.setChannel((byte) 0);
		header.setSeq(fromAddress);
		header.setFlag((byte) 0);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte) 1);
		header.setLength(Commands.WORLD_INFO);
		Packet packet = new Packet(header);
		packet.writeByte((short) 0);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	public boolean requestSyncStop() throws IOException {
		PacketHeader header = new PacketHeader();
		header.setChannel((byte) 0);
		header.setSeq(fromAddress);
		header.setFlag((byte) 0);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte) 1);
		header.setLength(Commands.WORLD_INFO);
		Packet packet = new Packet(header);
		packet.writeByte((short) 2);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The RESET_COUNTS reply is counted under PEOPLE_COUNTER.
	 */
	public boolean requestReset() throws IOException {
		PacketHeader header = this.createHeader(Commands.PEOPLE_COUNTER);
		Packet packet = new Packet(header);
		packet.writeByte(PeopleCounterSubCommands.RESET_COUNTS);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));

	}

	/**
	 * Layout: period, timeout, subcommand, trigger, packed type and priority byte, then POLL.
	 * Nothing is awaited; the reply is only counted under STREAM_REQUEST.
	 */
	public void sendStreamRequest(Command data) throws IOException {
		PacketHeader header = this.createHeader(Commands.STREAM_REQUEST);
		Packet packet = new Packet(header);
		packet.writeShort(data.period);
		packet.writeShort(data.timeout);
		packet.writeByte(data.subcommand);
		packet.writeByte(data.trigger);
		// stream type in the upper six bits, priority in the lower two
		byte temp = (byte) (data.commandCode & 0x3f);
		// Example: code 5 and priority 2 give (5 & 0x3f) << 2 = 20, then 20 | 2 = 22. Codes above
		// 63 lose their upper bits.
		temp = (byte) (temp << 2);
		temp = (byte) (temp | (data.priority & 3));
		packet.writeByte(temp);
		packet.writeByte(StreamSubCommands.POLL);
		packet.finish();
		sendPacket(packet);
		// Set only after sendPacket returns, so pollStreams spaces successful sends by at least
		// 500 ms.
		data.lastRunTime = System.currentTimeMillis();
	}

	/**
	 * Layout: TABLE_SETACTIVE, one count byte, then a 16-bit id and a zero byte for each id.
	 */
	public boolean requestEntryClear(ArrayList<Integer> entryIds) throws IOException {
		PacketHeader header = this.createHeader(Commands.DIAGNOSTICS);
		Packet packet = new Packet(header);
		byte subcommand = DiagnosticTableSubCommands.TABLE_SETACTIVE;
		packet.writeByte(subcommand);
		packet.writeByte((byte) entryIds.size());
		for (Integer id : entryIds) {
			packet.writeShort(id);
			packet.writeByte((byte) 0);
		}
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Sends a stream start request and waits for a reply of the stream's type.
	 */
	public boolean startStream(Command streamRequest) throws IOException {
		PacketHeader header = this.createHeader(Commands.STREAM_REQUEST);
		Packet packet = new Packet(header);
		// Period, timeout and trigger are sent as zero, and SINGLESHOT replaces POLL, so the
		// module answers once and no repeat is scheduled.
		packet.writeShort(0);
		packet.writeShort(0);
		packet.writeByte(streamRequest.subcommand);

		packet.writeByte((short) 0);

		byte temp = (byte) (streamRequest.commandCode & 0x3f);
		temp = (byte) (temp << 2);
		temp = (byte) (temp | (streamRequest.priority & 3));

		packet.writeByte(temp);

		packet.writeByte(StreamSubCommands.SINGLESHOT);
		packet.finish();
		sendPacket(packet);

		return this.waitForReply(streamRequest.commandCode, timeoutMs);

	}

	/**
	 * start and end are log indexes; handleLogReply stores the returned records in eventLog from
	 * the first index in the reply.
	 */
	public boolean requestLogRange(long start, long end) throws IOException {
		PacketHeader header = this.createHeader(Commands.COUNTS);
		Packet packet = new Packet(header);
		byte subcommand = CountsSubCommand.LOG_GETBYINDEX;
		packet.writeByte(subcommand);
		packet.writeInt(start);
		packet.writeInt(end);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));

	}

	/**
	 * The LOG_GETBYTIME reply is decoded like an index-range reply: count, lastId and firstId
	 * only.
	 */
	public boolean requestLogTimeRange(long start, long end) throws IOException {
		PacketHeader header = this.createHeader(Commands.COUNTS);
		Packet packet = new Packet(header);
		byte subcommand = CountsSubCommand.LOG_GETBYTIME;
		packet.writeByte(subcommand);
		packet.writeInt(start);
		packet.writeInt(end);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The reply fills eventLog.count, lastId and firstId in that order.
	 */
	public boolean requestLogCount() throws IOException {

		PacketHeader header = this.createHeader(Commands.COUNTS);
		Packet packet = new Packet(header);
		byte subcommand = CountsSubCommand.LOG_GETINDEXRANGE;
		packet.writeByte(subcommand);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * handleLogReply has no branch for LOG_RESET; its reply is only counted, and eventLog is not
	 * cleared here.
	 */
	public boolean requestLogClear() throws IOException {
		PacketHeader header = this.createHeader(Commands.COUNTS);
		Packet packet = new Packet(header);
		byte subcommand = CountsSubCommand.LOG_RESET;
		packet.writeByte(subcommand);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * The returned records go into logEntries, keyed by consecutive indexes.
	 */
	public boolean requestLogEntries(long low, long high) throws IOException {
		PacketHeader header = this.createHeader(Commands.DIAGNOSTICS);
		Packet packet = new Packet(header);
		packet.writeByte(DiagnosticTableSubCommands.LOG_GETBYINDEX);
		packet.writeInt(low);
		packet.writeInt(high);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	public boolean requestLogStatus() throws IOException {
		PacketHeader header = this.createHeader(Commands.DIAGNOSTICS);
		Packet packet = new Packet(header);
		packet.writeByte(DiagnosticTableSubCommands.LOG_GETMSGCOUNTS);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Clears the local diagnostics log before asking for the index range; the reply clears the
	 * records again and refills count, lastId and firstId.
	 */
	public boolean requestLogReset() throws IOException {
		PacketHeader header = this.createHeader(Commands.DIAGNOSTICS);
		Packet packet = new Packet(header);
		logEntries.getRecords().clear();
		logEntries.lastId = 0;
		logEntries.firstId = 0;
		logEntries.count = 0;
		packet.writeByte(DiagnosticTableSubCommands.LOG_GETINDEXRANGE);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Sends LOG_RESET, which handleLogData does not decode; its reply only raises the DIAGNOSTICS
	 * counter.
	 */
	public boolean requestLogSync() throws IOException {
		PacketHeader header = this.createHeader(Commands.DIAGNOSTICS);
		Packet packet = new Packet(header);
		packet.writeByte(DiagnosticTableSubCommands.LOG_RESET);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
	}

	/**
	 * Sends BUILDVERSION; the reply updates deviceType, firmwareVersion and boardName. With
	 * bWaitForResponse false, the method returns true as soon as the packet is sent.
	 */
	public boolean requestTimeSync(boolean bWaitForResponse) throws IOException {

		PacketHeader header = this.createHeader(Commands.DEBUG);
		Packet packet = new Packet(header);
		packet.writeByte(DebugSubCommands.BUILDVERSION);
		packet.finish();
		this.sendPacket(packet);
		if (bWaitForResponse) {
			return waitForReply(Commands.DEBUG, timeoutMs);
		} else {
			return true;
		}
	}

	/**
	 * The first byte is 1 when enable is true and 0 otherwise, followed by the time as four bytes.
	 * The parameter hides the field, and the field changes only if a reply with access byte 0
	 * comes back.
	 */
	public boolean writeGalroliaTime(boolean enable, long galroliaTime) throws IOException {
		PacketHeader header = this.createHeader(Commands.DATETIME);
		Packet packet = new Packet(header);
		if (enable) {
			packet.writeByte((short) 1);
		} else {
			packet.writeByte((short) 0);
		}
		packet.writeInt(galroliaTime);
		packet.finish();
		return (sendAndWait(packet, timeoutMs));
		
	}

	/**
	 * A DEBUG packet with subcommand byte 1, the random id and two four-byte values; nothing is
	 * awaited.
	 */
	public void sendHandshakeA() throws IOException {
		PacketHeader header = this.createHeader(Commands.DEBUG);
		Packet packet = new Packet(header);
		packet.writeByte((short) 1);
		packet.writeShort(randomId);
		packet.writeInt(80L);
		packet.writeInt(80L);
		packet.finish();
		this.sendPacket(packet);
	}

	/**
	 * Same layout as sendHandshakeA with different values; nothing is awaited.
	 */
	public void sendHandshakeB() throws IOException {
		PacketHeader header = this.createHeader(Commands.DEBUG);
		Packet packet = new Packet(header);
		packet.writeByte((short) 1);
		packet.writeShort(randomId);
		packet.writeInt(84049921L);
		packet.writeInt(84049921L);
		packet.finish();
		this.sendPacket(packet);
	}

	/**
	 * An empty RESET_UNIT packet sent without waiting; dispatchPacket has no case for its reply.
	 */
	public void sendKeepAlive() throws IOException {
		PacketHeader header = this.createHeader(Commands.RESET_UNIT);
		Packet packet = new Packet(header);
		packet.finish();
		this.sendPacket(packet);
	}

	/**
	 * modified is cleared before sending, so after the wait it is true only if a reply was parsed
	 * without a read failure.
	 */
	public boolean requestDataRead() throws IOException {
		PacketHeader header = this.createHeader(Commands.COLDFIRE);
		Packet packet = new Packet(header);
		packet.writeByte(ColdfireSubCommands.GET_NET_CONFIG_FILE);
		packet.finish();
		configBlock.setModified(false);
		this.sendPacket(packet);
		return waitForReply(Commands.COLDFIRE, timeoutMs);
	}

	/**
	 * loaded is cleared before sending, so it becomes true only when the acknowledgement's mask is
	 * nonzero.
	 */
	public boolean requestDataWrite() throws IOException {
		PacketHeader header = this.createHeader(Commands.COLDFIRE);
		Packet packet = new Packet(header);
		packet.writeByte(ColdfireSubCommands.SET_NET_CONFIG_FILE);
		byte[] data = configBlock.toBytes();
		for (int i = 0; i < data.length; i++) {
			packet.writeByte(data[i]);
		}
		packet.finish();
		configBlock.setLoaded(false);
		this.sendPacket(packet);
		return waitForReply(Commands.COLDFIRE, timeoutMs);
	}

	/**
	 * The command code awaited is read back from the packet's own header, so the wait always
	 * matches the code that was sent.
	 */
	private boolean sendAndWait(Packet pkt, int timeout) throws IOException {
		sendPacket(pkt);
		byte subcommand = pkt.readHeader().getLength();
		return waitForReply(subcommand, timeout);
	}

	// Waits until the reply counter for the packet type differs from its count when the
	// request was sent, or the timeout expires or the thread is interrupted.
	private boolean waitForReply(byte packetType, int timeout) {
		// Example: sentCounts holds 3 for the command; when a handler raises commandCounts to 4,
		// the next check returns true.
		int cmd = sentCounts[packetType];
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeout) {
			if (commandCounts[packetType] != cmd) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so that callers can still see it after false is
				// returned.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * A kind of 0 carries no further fields but is still counted; a read failure skips the count,
	 * so the wait times out.
	 */
	private void handleStatus(Packet packet) {
		Slot resultData = new Slot();
		try {
			resultData.kind = (byte) packet.readByte();
			if (resultData.kind > 0) {
				resultData.flags = (byte) packet.readByte();
				resultData.start = packet.readInt();
				resultData.end = packet.readShort();
				if (resultData.kind < resultReceived.length) {
					resultReceived[resultData.kind] = true;
				}
			}
			commandCounts[Commands.LIST_DEVICES]++;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads one byte per character until a zero byte or a read failure. No counter is raised, so
	 * TEXT replies never end a wait.
	 */
	private void handleStringReply(Packet packet) {
		String finalString = "";
		try {
			char b = 'f';
			while (b != 0) {
				b = (char) packet.readByte();
				if (b != 0) {
					finalString = finalString + b;
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The only place that increments the WORLD_INFO counter, which requestSyncStart and
	 * requestSyncStop wait on.
	 */
	public void handleAck(Packet packet) {
		commandCounts[Commands.WORLD_INFO]++;
	}

	/**
	 * Reads four-byte values while at least four bytes remain, so with 10 bytes left it reads two
	 * and ignores the last 2. The listener runs before the counter is raised, so a waiting request
	 * sees it already notified.
	 */
	private IdList handleCounts(Packet packet, byte subCommand) {
		try {
			IdList resultData = new IdList();
			while (packet.getSize() - packet.getPosition() >= 4) {
				resultData.getIds().add(packet.readInt());
			}
			countsResult = resultData;
			if (listener != null) {
				listener.handle(resultData);
			}
		} catch (IOException e) {

		}
		commandCounts[Commands.PEOPLE_COUNTER]++;
		return countsResult;
	}

	/**
	 * A reply whose random id differs from ours is ignored entirely and not counted.
	 */
	private void handleFlashReply(Packet packet) {
		int numEntries = 0;
		short randomID;
		short key;
		short entries;
		// Reused for every entry and grown when an entry is larger; each stored entry gets its own
		// copy of exactly size bytes.
		byte[] fData = new byte[512];
		short size;
		int i;
		byte entryID;
		byte subcmd;
		try {
			randomID = packet.readShort();
			if (randomId == randomID) {
				subcmd = (byte) packet.readByte();
				switch (subcmd) // read a byte as the command
				{
				case FlashTableSubCommands.GETENTRY: // entry data
					// Stops at the key -1 end marker, at a negative size (a size above 32767 read
					// as a short), or when two or fewer bytes remain.
					while ((packet.getSize() - packet.getPosition()) > 2) {
						key = packet.readShort();
						numEntries++;
						if (key != (short) 65535) {
							size = packet.readShort();
							if (size < 0) {
								break;
							}
							if (size > fData.length) {
								fData = new byte[size];
							}
							for (i = 0; i < size; i++) {
								fData[i] = (byte) packet.readByte();
							}
							flashTable.setEntry(key, size, Arrays.copyOf(fData, size));
						} else {
							break;
						}
					}
					break;

				case FlashTableSubCommands.GETTABLE: // list of entry keys
					// The old table is cleared first, so keys not in this reply disappear;
					// entriesDone then releases the spin in requestEntryList.
					flashTable.clear();
					entries = packet.readShort();
					for (i = 0; i < entries; i++) {
						key = packet.readShort();
						flashTable.createEntry(key);
					}
					this.entriesDone = true;
					break;

				case FlashTableSubCommands.SETENTRY: // Change of address
					// An address byte followed by one unused byte. The random id passed on is the
					// one just matched, so in effect only the address changes.
					entryID = (byte) packet.readByte();
					packet.readByte();
					if (entryID != this.address) {
						this.setAddressAndId(entryID, randomID);
					}
					break;

				case FlashTableSubCommands.RESET:
					entryID = (byte) packet.readByte();
					if (entryID != this.address) {
						this.setAddressAndId(entryID, randomID);
					}
					break;
				}
				commandCounts[Commands.FLASH_TABLE]++;
			}
		} catch (IOException e) {
		}
	}

	private void handleLogReply(Packet packet, byte subCommand) {
		long idx;
		long packetSize;
		long readPosition;
		int size;
		int type;
		long ts;
		switch (subCommand) {
		// Layout: a four-byte first index, then records each made of a length byte that includes
		// its 6-byte header, a type byte, a four-byte timestamp and the payload. A length of 10
		// gives 4 payload bytes; records are stored at consecutive indexes.
		case CountsSubCommand.LOG_GETBYINDEX:
			try {
				idx = packet.readInt();
				packetSize = packet.getSize();
				readPosition = packet.getPosition();
				while ((packetSize - readPosition) >= 6) {
					// A length below 6 cannot cover its own header, so parsing stops there.
					size = packet.readByte() - 6;
					if (size < 0) {
						break;
					}
					type = packet.readByte();
					ts = packet.readInt();
					Record countEntry = new Record();
					countEntry.timestamp = ts;
					countEntry.type = type;
					countEntry.length = size;
					countEntry.payload = new byte[size];
					for (int i = 0; i < size; i++) {
						countEntry.payload[i] = (byte) packet.readByte();
					}
					eventLog.getRecords().put(idx, countEntry);
					idx++;
					readPosition = packet.getPosition();
				}
			} catch (IOException e) {
			}
			break;

		case CountsSubCommand.LOG_GETINDEXRANGE:
			try {
				eventLog.count = packet.readInt();
				eventLog.lastId = packet.readInt();
				eventLog.firstId = packet.readInt();
			} catch (IOException e) {
			}
			break;

		case CountsSubCommand.LOG_GETBYTIME:

			try {
				eventLog.count = packet.readInt();
				eventLog.lastId = packet.readInt();
				eventLog.firstId = packet.readInt();
			} catch (IOException e) {
			}
			break;

		default:
			break;
		}
		commandCounts[Commands.COUNTS]++;
	}

	private void handleLogData(Packet packet) {
		byte i;
		long idx;
		byte subCommand = 0;
		try {
			// If this read fails, subCommand stays 0 and the packet is still counted.
			subCommand = (byte) packet.readByte();
		} catch (IOException e1) {
		}
		switch (subCommand) {
		case DiagnosticTableSubCommands.TABLE_STREAM:

			try {
				byte tmpidx;
				// Layout: an item count, then for each item an id, the total size, a chunk index
				// and up to 256 data bytes.
				byte num = (byte) packet.readByte();
				for (i = 0; i < num; i++) {
					short id = packet.readShort();
					short size = packet.readShort();
					// Items with id -1 or size 0 carry no chunk index or data bytes.
					if ((id != (short) 65535) && (size != 0)) {
						tmpidx = (byte) packet.readByte();
						if (tmpidx < 0) {
							break;
						}
						// entries arrive in chunks of up to 256 bytes
						int chunkSize = 256;
						// Example: size 600 with chunk index 2 gives remainder 600 - 512 = 88, so
						// 88 bytes are read and the entry becomes ready. Chunk index 0 gives
						// remainder 600, so 256 bytes are read and the entry is not yet ready.
						int remainder = size - (tmpidx * 256);
						boolean ready = false;
						if (remainder < chunkSize) {
							chunkSize = remainder;
						}
						if (remainder <= 256) {
							ready = true;
						}
						Entry entry = entryTable.findEntry(id);
						if (entry == null) {
							entry = new Entry();
							entryTable.addEntry(entry);
						}
						short j = 0;
						entry.id = id;
						// When the entry grows, its buffer is replaced and zeroed, so any bytes
						// from earlier chunks are lost.
						if (size > entry.data.length) {
							entry.data = new byte[size];
							for (j = 0; j < size; j++) {
								entry.data[j] = 0;
							}
						}
						for (j = 0; j < chunkSize; j++) {
							entry.data[tmpidx * 256 + j] = (byte) packet.readByte();
						}
						// Only the final chunk marks the entry valid, so an earlier chunk arriving
						// after it makes the entry invalid again.
						if (ready) {
							entry.valid = true;
						} else {
							entry.valid = false;
						}
					}
				}
			} catch (IOException e) {
			}
			break;

		case DiagnosticTableSubCommands.LOG_GETBYINDEX:

			long ts;
			Record logEntry;
			long type;
			short entrysize;
			try {
				idx = packet.readInt();
				while ((packet.getSize() - packet.getPosition()) >= 6) {
					int[] hdr = new int[8];
					// Eight-byte header: byte 0 is the total length including the header, bytes 1
					// to 3 the type big-endian and bytes 4 to 7 the timestamp big-endian. Type
					// bytes 0, 1, 2 give 258; a length of 12 gives 4 payload bytes.
					for (i = 0; i < 8; i++) {
						hdr[i] = packet.readByte();
					}
					ts = (hdr[4] << 24) | (hdr[5] << 16) | (hdr[6] << 8) | hdr[7];
					type = (hdr[1] << 16) | (hdr[2] << 8) | hdr[3];
					entrysize = (short) (hdr[0] - 8);
					if (entrysize < 0) {
						break;
					}
					logEntry = new Record();
					logEntry.timestamp = ts;
					logEntry.type = type;
					logEntry.payload = new byte[entrysize];
					for (short pos = 0; pos < entrysize; pos++) {
						logEntry.payload[pos] = (byte) packet.readByte();
					}
					logEntries.getRecords().put(idx, logEntry);
					idx++;
				}
			} catch (IOException e) {
			}
			break;

		case DiagnosticTableSubCommands.LOG_GETINDEXRANGE:
			try {
				// Clears the records and takes count, lastId and firstId in the same order as the
				// counts log.
				logEntries.getRecords().clear();
				logEntries.count = packet.readInt();
				logEntries.lastId = packet.readInt();
				logEntries.firstId = packet.readInt();
			} catch (IOException e) {
			}
			break;

		default:
			break;
		}
		commandCounts[Commands.DIAGNOSTICS]++;
	}

	private void handleTimeReply(Packet packet) {
		byte access = 0;
		long time = 0;
		try {
			access = (byte) packet.readByte();
			time = packet.readInt();
			// Only access 0 stores the time; every reply is counted whatever its access byte.
			switch (access) {
			case 0:
				galroliaTime = time;
				break;
			case 1:
				break;
			default:
				break;
			}
		} catch (IOException e1) {
		}
		commandCounts[Commands.DATETIME]++;
	}

	private void handleVersionReply(Packet packet) {
		Byte major;
		Short minor;
		Short revision;
		byte board;
		try {
			deviceType = packet.readShort();
			major = (byte) packet.readByte();
			minor = packet.readShort();
			revision = packet.readShort();
			firmwareVersion = deviceType.toString() + "." + major.toString() + "." + minor.toString() + "."
					+ revision.toString();
			board = (byte) packet.readByte();
			// Board codes other than 3, 4, 5 and 7 are reported as "Unknown".
			if (board == 3) {
				boardName = "CAN Node";
			} else if (board == 5) {
				boardName = "IP";
			} else if (board == 4) {
				boardName = "Relay";
			} else if (board == 7) {
				boardName = "CAN Master";
			} else {
				boardName = "Unknown";
			}
		} catch (IOException e) {
		}

		commandCounts[Commands.DEBUG]++;
	}

	private void handleDeviceTime(Packet packet) {
		byte subCommand;
		try {
			subCommand = (byte) packet.readByte();
			switch (subCommand) {
			case ProductionDataSubCommands.GET:
				// Two 16-bit fields come before the time and are skipped; other subcommands are
				// only counted.
				packet.readShort();
				packet.readShort();
				deviceTime = packet.readInt();
				break;
			}
		} catch (IOException e) {
		}
		commandCounts[Commands.PRODUCTION_DATA]++;
	}

	private void handleDataRead(Packet packet) {
		List<Byte> dataIn = new ArrayList<>();
		try {
			// Every remaining byte is copied and parsed; modified is true only when the copy and
			// parse finish without a read failure.
			while (packet.getPosition() < packet.getSize()) {
				dataIn.add((byte) packet.readByte());
			}
			configBlock.parse(dataIn.toArray(new Byte[] {}));
			configBlock.setModified(true);
		} catch (IOException e) {
			configBlock.setModified(false);
		}

		commandCounts[Commands.COLDFIRE]++;
	}

	private void handleDataWriteAck(Packet packet) {
		short mask;
		try {
			mask = packet.readShort();
			// A nonzero mask marks the config as loaded, and zero marks it not loaded; a missing
			// mask leaves the flag as requestDataWrite set it.
			if (mask != 0) {
				configBlock.setLoaded(true);
			} else {
				configBlock.setLoaded(false);
			}
		} catch (IOException e1) {
		}
		commandCounts[Commands.COLDFIRE]++;
	}

	public void setRandomId(short _rndid) {
		this.randomId = _rndid;
	}

	/**
	 * Called from flash SETENTRY and RESET replies when they report a different address.
	 */
	private void setAddressAndId(byte commsID, short rnd_id) {
		this.address = commsID;
		this.randomId = rnd_id;
	}

}
