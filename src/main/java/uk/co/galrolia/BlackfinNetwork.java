/*
 * Runs discovery and addressing for a network of VirtualBlackfin peers over the socket reader, and
 * routes each incoming packet. onPacket drops packets that fail their checksum, hands multi-part
 * packets to the sending device for reassembly, and passes whole packets to dispatchCommand.
 * dispatchCommand handles ping, discovery, existence reports and world info here and offers every
 * other command to the devices. updateNetwork must be polled: once discovery has started and three
 * quiet seconds have passed, it picks a free local address, announces it and marks the network
 * connected; after that it polls device streams and pings towards a master. Access to the devices
 * list here synchronizes on lock, and per-command counters let sendAndWait block until a reply has
 * been handled.
 */
package uk.co.galrolia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import uk.co.galrolia.BlackfinPacketDefines.Commands;
import uk.co.galrolia.BlackfinPacketDefines.MultiPacketStatus;
import uk.co.galrolia.BlackfinPacketDefines.ReportExistenceSubCommands;

final class BlackfinNetwork extends SocketReader {
	public static final byte PROTOCOL_ID = 0x15;
	
	/**
	 * Our own network address; 0 means none has been assigned yet, and sendIdentity, sendForward
	 * and handlePing's reply stay silent until it is positive.
	 */
	private byte localId = 0;
	/**
	 * Sent with our identity and compared against a peer's value when a tool claims our address
	 * (see handleControl).
	 */
	private short randomId = 0x1234;
	private VirtualBlackfin connectedDevice = null;
	/**
	 * Stays 0 until discovery starts; updateNetwork measures its 3 s settle window and its 1 s
	 * ping interval from this value.
	 */
	private long lastRequestTime = 0;
	private boolean connected = false;
	/**
	 * Number of handled replies per command code, incremented by handlePing and handleConfig;
	 * waitForResponse watches these counters.
	 */
	private int[] commandCounts = new int[256];
	private int[] sentCounts = new int[256]; // the counts when the last request was sent
	private List<VirtualBlackfin> devices = new ArrayList<VirtualBlackfin>();
	private final Object lock = new Object();

	public Callback listener = null;
	public IBlackfinCommsErrorHandler errorHandler = null;
	
	private int timeout = 5000;		// five seconds
	/**
	 * Also pushed to each device already in the list.
	 */
	public void setTimeout(int val) {
		timeout = val;
		synchronized (lock) {
			for (VirtualBlackfin vbf : devices) {
				vbf.setTimeout(val);
			}	
		}
		
	}
	public int getTimeout() {
		return timeout;
	}
	
	public boolean isConnected() {
		return connected;
	}
	public List<VirtualBlackfin> getDevices() { return devices; }
	public void setDevices(List<VirtualBlackfin> value) {  devices = value; }
		
	public VirtualBlackfin getConnectedDevice() {
		return connectedDevice;
	}
	
	private VirtualBlackfin masterDevice = null;
	public VirtualBlackfin getMasterDevice() {
		return masterDevice;
	}
	
	/**
	 * Returns a device only when exactly one device's world info flags it as master; with none, or
	 * with two or more flagged, it returns null.
	 */
	public VirtualBlackfin findMaster() {
		int masterCount = 0;
		VirtualBlackfin master = null;
		synchronized (lock) {
			for (VirtualBlackfin vbf : devices) {
				if (vbf.getWorldInfo().getMaster()) {
					master = vbf;
					masterCount += 1;
				}
			}
		}
		if (masterCount==1) {
			return master;
		}
		return null;
	}
	
	
	/**
	 * nextInt(0x7fff) yields 0..32766, so the cast to short is always non-negative.
	 */
	public BlackfinNetwork() {
		super();
		localId = 0;
		Random generator = new Random();
		randomId = (short)generator.nextInt(0x7fff);
	}

	@Override
	public void onError(String error, IBlackfinCommsErrorHandler.CommsErrorType type) {
		if (null != errorHandler) {
			errorHandler.CommsError(null, error, type);
		}
	}
	
	
	/**
	 * Matches both address and random id, so two devices that reuse one address are told apart.
	 */
	public VirtualBlackfin findDevice(byte id, short randomId) {
		synchronized (lock) {
			for (VirtualBlackfin vbf : devices) {
				if (vbf.getAddress() == id && vbf.getRandomId()==randomId) { 
					return vbf;
				}
			}	
		}		
		
		return null;
	}
		
	/**
	 * Returns the first device in list order that has this address, ignoring random id.
	 */
	public VirtualBlackfin findDeviceById(byte id) {
		synchronized (lock) {
			for (VirtualBlackfin vbf : devices) {
				if (vbf.getAddress() == id) { 
					return vbf;
				}
			}	
		}
		return null;
	}
	
	/**
	 * Called repeatedly. The first branch runs only while not connected and after discovery has
	 * set lastRequestTime; every other call, including any before discovery started, takes the
	 * polling branch.
	 */
	public void updateNetwork() {
		if (!connected && lastRequestTime > 0) {
			
			// if the connection is active then don't reset it!
			if (System.currentTimeMillis() - lastRequestTime > 3000) {
				synchronized (lock) {
					// Keeps the current address unless it is 0 or a device already uses it;
					// otherwise counts down from 126 past taken addresses, rescanning until a full
					// pass finds none. For example, with devices at 126 then 125, the first pass
					// moves to 125 and then 124, the second pass finds nothing, and localId
					// becomes 124.
					boolean bKeepID = (localId!=0);
					byte highestID = 126;
					boolean bFoundHighest = false;
					while (!bFoundHighest) {
						bFoundHighest = true;
						for (VirtualBlackfin vbf : devices) {
							if (vbf.getAddress() == localId) {
								bKeepID = false;
							}
							
							if (vbf.getAddress() == highestID) {
								highestID = (byte) (highestID - 1);
								bFoundHighest = false;
							}
						}
						// When the ID is kept, one pass is enough and highestID goes unused.
						if (bKeepID) {
							bFoundHighest = true;
						}
					}
					// assign new ID to all devices
					if (!bKeepID) {
						// Every device sends from our new address from now on.
						localId = highestID;
						for (VirtualBlackfin vbf : devices) {
							vbf.setFromAddress(localId);
						}
					}
				}
				try {
					sendIdentity();
				} catch (IOException e) {
				}
				
				// Set even if sendIdentity failed, so this branch runs once per reset.
				connected = true;
				
				synchronized (lock) {
					// Sorts by ascending address; byte addresses subtract as ints without
					// overflow.
					Collections.sort(devices, new Comparator<VirtualBlackfin>(){
					     public int compare(VirtualBlackfin o1, VirtualBlackfin o2){
					         return o1.getAddress() - o2.getAddress();
					     }
					});
				}
				
				if (connectedDevice!=null) {
					// A non-tool peer that answered our ping becomes the master at once. A tool is
					// only pinged, and the polling branch keeps pinging it until a FROM_LOCAL
					// report in handleControl names a master.
					if (connectedDevice.getDeviceType() != VirtualBlackfin.DEVICE_TYPE_TOOL) {
						// no special connectivity needed with blackfin-device
						masterDevice = connectedDevice;
						if (listener!=null) {
							listener.onEvent();
						}
					} else {
						// look for device we are connected to
						if (connectedDevice != null) {
							try {
								sendPingTo(connectedDevice.getAddress());
								// Restarts the 1 s interval used by the polling branch.
								lastRequestTime  = System.currentTimeMillis();
							} catch (IOException e) {
							}
						}						
					}
					
				}
				
			}
		} else {
			synchronized (lock) {
				
				for (VirtualBlackfin vbf : devices) {
					vbf.pollStreams();
				}
				
				if (connectedDevice!=null && masterDevice==null) {
					// we have a device connected but not the setup-master so try to get to it
					
					// ask for an update every second
					if (System.currentTimeMillis() - lastRequestTime > 1000) {
						lastRequestTime  = System.currentTimeMillis();
						try {
							sendPingTo(connectedDevice.getAddress());
						} catch (IOException e) {
						}
					}
				}				
			}
		}
		
	}
	
	/**
	 * Acts only when connected. It drops every device and the master, restarts the 3 s window from
	 * now and broadcasts discovery without waiting, so updateNetwork runs address selection again.
	 */
	protected void reset() {
		if (connected) {
			masterDevice = null;
			connectedDevice = null;
			synchronized (lock) {
				devices.clear();	
			}
			lastRequestTime = System.currentTimeMillis() ;
			connected = false;
			try {
				sendDiscovery(false);
			} catch (Exception e) {
				
			}
		}
	}
	
	
	@Override
	protected void onPacket(Packet packet) {
		try {
			if (packet.verifyChecksum()) {
				PacketHeader header = packet.readHeader();
				// The header's seq field carries the sender's address.
				VirtualBlackfin vbf = findDeviceById(header.getSeq());	
				packet.encode(false);
				// Single packets and packets from unknown senders skip reassembly; for multi-part
				// packets, reassemble returns null until the last part arrives.
				if (header.getType() == MultiPacketStatus.SINGLE || vbf == null) {
					// virtual blackfin commands					
					dispatchCommand(packet);
				} else {
					// normal commands
					Packet reConPacket = vbf.reassemble(packet, header);
					if (reConPacket != null) {
						dispatchCommand(reConPacket);
					}
				}
			} else if (errorHandler!=null){
				errorHandler.CommsError(null, "CRC fail", IBlackfinCommsErrorHandler.CommsErrorType.WARNING);
			}
		} catch (IOException e) {
			if (errorHandler!=null)
				errorHandler.CommsError(null, e.getMessage(), IBlackfinCommsErrorHandler.CommsErrorType.WARNING);
		}
	}
	
	
	/**
	 * The command code travels in the header's length field.
	 */
	protected void dispatchCommand(Packet packet) {
		boolean handled = true;
		try {
			PacketHeader h = packet.readHeader();
			
			byte command = h.getLength();
			if (Commands.NESTED_COMMAND == command) {
				// a length flag of 0x08 means the actual command is in the first data byte
				command = (byte)packet.readByte();
			}
			switch (command) {
				case Commands.PING:
					handlePing(packet);
					break;
				case Commands.DISCOVERY_REQUEST:
					handleAddressing(packet);
					break;
				case Commands.REPORT_EXISTENCE:
					handleControl(packet);
					break;
					
			case Commands.WORLD_INFO:
				handleConfig(packet, h);
				break;						
			default:
				handled = false;
				break;						
			}
			
			// Unclaimed commands are offered to every device. After each device that accepts, the
			// packet is rewound and its header re-read so the next device starts at the payload
			// again.
			if (!handled) {
				boolean success = false;
				synchronized (lock) {
					for (VirtualBlackfin vbf : devices) {
						success = vbf.dispatchPacket(h, packet);
						if (success) {
							packet.rewind();
							packet.readHeader();
						}
					}						
				}
				
			}
			
		} catch (IOException e) {
		}
	}
		
	/**
	 * A packet of exactly 5 bytes is treated as a discovery ping to answer; any other size is
	 * treated as a reply carrying the peer's random id and type.
	 */
	protected void handlePing(Packet packet) {
		if (packet.getSize() == 5) {
			// just a discovery/ID packet
			if (localId>0) {
				try {
					PacketHeader respHeader = new PacketHeader();
					// The reply goes back to the pinger (channel set to its seq) and carries our
					// random id and a zero type byte.
					respHeader.setLength(Commands.PING);
					respHeader.setChannel( packet.readHeader().getSeq() );
					respHeader.setSeq(localId);
					respHeader.setFlag((byte)1);
					respHeader.setSubtype((byte)1);
					Packet pktOut = new Packet(respHeader);
					pktOut.writeShort(randomId);
					pktOut.writeByte((short) 0);
					pktOut.finish();
					send(pktOut);
					
					if (packet.readHeader().getChannel() == 0 && packet.readHeader().getSeq()==0) {
						// broadcast a ping, then announce our identity
					    sendPingAll();
					    
					    sendIdentity();	    
					}

				} catch (IOException e2) {
				}
			}
			return;
		} else {
			Descriptor pingData = new Descriptor();
			try {
			    pingData.randomId = packet.readShort();
			    pingData.type = (byte)packet.readByte();
			    
				Marker reData = new Marker();
				reData.address = packet.readHeader().getSeq();
				reData.randomId = pingData.randomId;
				// The replying peer becomes connectedDevice. getOrCreateDevice returns null, after
				// a reset, if we are already connected and the peer is unknown.
				connectedDevice = getOrCreateDevice(reData, false);
			} catch (IOException e1) {
				return;
			}
		}
		// Only ping replies are counted, so sendDiscovery(true) waits for an answer rather than
		// for other pings.
		commandCounts[Commands.PING]++;
	}

	
	/**
	 * A non-zero channel gets an ack plus a forward with interface 16. Channel 0 with flag 1 is a
	 * forwarded request whose payload is random id, original sender and interface, and it is
	 * echoed back to the original sender. Any other channel-0 request gets our identity.
	 */
	protected void handleAddressing(Packet packet) {
		try {
			if (packet.readHeader().getChannel() != 0) {
				byte sender = packet.readHeader().getSeq();
				sendAck(sender);
				sendForward(sender, localId,(byte)16);
			} else {
				if (packet.readHeader().getFlag() == 0x01) {				
					// a forwarded identity request
					packet.readShort(); // skip the random ID
					byte original_sender = (byte)packet.readByte();
					byte sender_interface = (byte)packet.readByte();
					sendForward(original_sender,packet.readHeader().getSeq(),sender_interface); // send it back ...
				} else {	
					// a straightforward identity request
					sendIdentity();
				}
			}
		} catch (IOException e) {
		}
	}
	
	protected void handleControl(Packet packet) {
		Marker reData = new Marker();
		try {
			byte subCommand = (byte)packet.readByte();
			if (ReportExistenceSubCommands.FROM_REQUEST == subCommand || ReportExistenceSubCommands.FROM_TOOL == subCommand) {
				reData.randomId = packet.readShort(); 
				reData.address = packet.readHeader().getSeq();
				
				// Masked to 0..65535 so a peer id with the top bit set compares as large. For
				// example, with ours at 0x1234 (4660), a peer's 0x0100 (256) is lower, so we
				// re-announce; 0x9000 (36864) is higher, so we reset if connected.
				int randomID = 0xffff & reData.randomId;
				
				boolean bFromTool = (ReportExistenceSubCommands.FROM_TOOL == subCommand);
				// Covers a tool claiming our address with a different random id. If we are not
				// connected and its id is higher, it is recorded below, and updateNetwork's next
				// address pick then finds a device at localId and moves us.
				if (bFromTool && reData.address == localId && randomID != randomId) { 
					if (bFromTool && randomID < randomId) { 
						sendIdentity();
						return;
					} else if (bFromTool && randomID == randomId) {
						// ensure we're using a unique randomID here
						Random generator = new Random();
						randomId = (short)generator.nextInt(0x7fff);
						reset();
						return;
						
					} else if (connected) {
						reset();
						return;
					} 
				}
				getOrCreateDevice(reData, bFromTool);
			} else if (ReportExistenceSubCommands.FROM_POWERUP == subCommand) {
				// reset does nothing unless we are connected.
				reset();
			} else if (ReportExistenceSubCommands.FROM_LOCAL == subCommand && connected && masterDevice==null) {
				VirtualBlackfin vbf = findDeviceById(packet.readHeader().getSeq());
				if (vbf != null && vbf.getDeviceType() != VirtualBlackfin.DEVICE_TYPE_TOOL) {
					// the sender is not a tool, so use it as the master device
					masterDevice = vbf;
					if (listener!=null) {
						listener.onEvent();
					}
				}
			}
			
		} catch (IOException e) {
		}
	}

	/**
	 * Sub-command 0 finds the device by address alone, and 2 by address plus a leading random id;
	 * other sub-commands only bump the counter. The payload is a flags byte (bit 0 = master), then
	 * world X, world Y, maximum coverage and typical coverage as shorts.
	 */
	public void handleConfig(Packet packet, PacketHeader header) {
		short randomID = 0;
		boolean master = true;
		short worldX = 0;
		short worldY = 0;
		short maxCoverage = 0;
		short typicalCoverage = 0;
		VirtualBlackfin vbf = null;
		
		try {
			byte subCommand = (byte)packet.readByte();
			switch(subCommand) {
			case 0:
				// config data without random ID
				master = (packet.readByte()&1) == 1;
				worldX = packet.readShort(); 
				worldY = packet.readShort(); 
				maxCoverage = packet.readShort(); 
				typicalCoverage = packet.readShort();
				vbf = findDeviceById(header.getSeq());	
				
				if (vbf!=null) {
					// config-data has nothing to do with random-ID (only real packet header) so only use that!
					vbf.getWorldInfo().setMaster(master);
					vbf.getWorldInfo().setWorldX(worldX);
					// Y is stored negated.
					vbf.getWorldInfo().setWorldY((short) (worldY*-1));
					vbf.getWorldInfo().setMaxCoverage(maxCoverage);
					vbf.getWorldInfo().setTypicalCoverage(typicalCoverage);
					
					// any extra data from config update will go to here for processing ...
					vbf.getDataList().clear();
					try {
						// Copies every remaining byte except the final two.
						while (packet.getSize()-packet.getPosition() > 2) {
							vbf.getDataList().add((byte)packet.readByte());
						}
					} catch (Exception e) {
					}            		            						
					
					// Every device, not only the sender, is offered the packet as an
					// acknowledgement.
					synchronized (lock) {
						for (VirtualBlackfin vbf2 : devices) {
						    vbf2.handleAck(packet);
						}							
					}						
				}
				
				break;
			case 2:
				// config data with random ID
				randomID = packet.readShort();
				master = (packet.readByte()&1) == 1;
				worldX = packet.readShort(); 
				worldY = packet.readShort(); 
				maxCoverage = packet.readShort(); 
				typicalCoverage = packet.readShort();
				vbf = findDevice(header.getSeq(), randomID);	
				
				if (vbf!=null) {
					vbf.getWorldInfo().setMaster(master);
					vbf.getWorldInfo().setWorldX(worldX);
					vbf.getWorldInfo().setWorldY((short) (worldY*-1));
					vbf.getWorldInfo().setMaxCoverage(maxCoverage);
					vbf.getWorldInfo().setTypicalCoverage(typicalCoverage);
					
					// any extra data from config update will go to here for processing ...
					vbf.getDataList().clear();
					try {
						while (packet.getSize()-packet.getPosition() > 2) {
							vbf.getDataList().add((byte)packet.readByte());
						}
					} catch (Exception e) {
					}            		            						
					
					synchronized (lock) {
						for (VirtualBlackfin vbf2 : devices) {
						    vbf2.handleAck(packet);
						}							
					}						
				}
				
				break;
				
			}
		} catch (Exception e) {
		}
		
		// Counted after the catch, so any WORLD_INFO packet ends a pending requestConfig or
		// requestStatus wait, even a malformed one or one from an unknown device.
		commandCounts[Commands.WORLD_INFO]++;
	}	
	
	/**
	 * Looks a device up by address and random id. An unknown device while connected triggers a
	 * reset and returns null, so the network is rediscovered. A new device gets our localId as its
	 * from-address, and non-tools are asked for a time sync first.
	 */
	VirtualBlackfin getOrCreateDevice(Marker reData, boolean bIsTool) {
		VirtualBlackfin vbf = findDevice(reData.address, reData.randomId);
		if (vbf == null) {
			if (connected) {
				reset();
				return null;
			}
			
			Short deviceType = bIsTool ? VirtualBlackfin.DEVICE_TYPE_TOOL : VirtualBlackfin.DEVICE_TYPE_NONE;
			vbf = new VirtualBlackfin(this, reData.address, localId, reData.randomId, deviceType);
			
			synchronized (lock) {
				devices.add(vbf);	
			}			

			if (!bIsTool) {
				// first thing we want to know about is the timestamp of the device
				try {

					vbf.requestTimeSync(false);
				} catch (Exception e) {
				}
			}
		} else {
			// A device is only upgraded to tool, never changed back.
			if (bIsTool && vbf.getDeviceType() != VirtualBlackfin.DEVICE_TYPE_TOOL) {
				vbf.setDeviceType(VirtualBlackfin.DEVICE_TYPE_TOOL);
			}
		}
		return vbf;
	}

	// Packet builders
	
	public boolean sendDiscovery(boolean bWaitForResponse) throws IOException {
		
		// Broadcasts a header-only ping with seq and channel 0. lastRequestTime is set only the
		// first time, which starts updateNetwork's settle window. With bWaitForResponse it blocks
		// up to timeout ms for a counted ping reply.
		PacketHeader header = new PacketHeader();
		header.setLength(Commands.PING);
		header.setSeq((byte)0);			
		header.setChannel((byte)0);
		header.setFlag((byte)1);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte)1);
		Packet packet =  new Packet(header);
		packet.finish();
		if (lastRequestTime==0) {
			lastRequestTime = System.currentTimeMillis();
		}
		if (bWaitForResponse) {
			return sendAndWait(packet, timeout);
		}
		send(packet);
		return true;
	}

	/**
	 * Broadcasts a FROM_TOOL existence report with our random id; peers' handleControl uses it to
	 * register us and to detect address clashes.
	 */
	protected void sendIdentity() throws IOException {
		if (localId<=0) return;
		PacketHeader header = new PacketHeader();
		header.setLength(Commands.REPORT_EXISTENCE);
		header.setChannel((byte)0);
		header.setSeq(localId);      // local id
		
		Packet packet =  new Packet(header);
		packet.writeByte(ReportExistenceSubCommands.FROM_TOOL); 
		packet.writeShort(randomId); 
		packet.finish();
		send(packet);
	}
	
	/**
	 * Sent to original_sender as a FROM_LOCAL report carrying our random id, the relaying sender
	 * and its interface.
	 */
	protected void sendForward(byte original_sender,byte sender,byte sender_interface) throws IOException {
		if (localId<=0) return;
		PacketHeader hdr = new PacketHeader();
		hdr.setLength(Commands.REPORT_EXISTENCE);
		hdr.setChannel(original_sender);
		hdr.setSeq(localId);      // local id
		
		Packet pkt =  new Packet(hdr);
		pkt.writeByte(ReportExistenceSubCommands.FROM_LOCAL);
		pkt.writeShort(randomId); 
		pkt.writeByte(sender); 
		pkt.writeByte(sender_interface); 
		pkt.writeByte(sender_interface); 

		pkt.finish();
		send(pkt);
	
	}
	

	protected void sendPingAll() throws IOException {
		sendPingTo((byte)0);	// broadcast ping to all devices
	}
	
	/**
	 * Addressed pings carry no payload; the broadcast form (recipient 0) adds our random id.
	 */
	protected void sendPingTo(byte recipient) throws IOException 
	{
		PacketHeader header = new PacketHeader();	   
		header.setChannel(recipient);
		header.setSeq(localId);      // local id
		header.setLength(Commands.DISCOVERY_REQUEST);						
		
		Packet packet =  new Packet(header);
		if (recipient==0) {
			packet.writeShort(randomId);
		} 
		packet.finish();
		
		send(packet);
	}	

	protected void sendAck(byte original_sender) throws IOException
	{
		// Uses channel 0 with flag 1, the layout handleAddressing parses as a forwarded request:
		// random id, then the acknowledged sender, then an interface byte of 1.
		PacketHeader header = new PacketHeader();	   
		header.setChannel((byte)0);
		header.setSeq(localId);      // local id
		header.setLength(Commands.DISCOVERY_REQUEST);						
		header.setSubtype((byte)1);
		header.setFlag((byte)1);
		Packet packet =  new Packet(header);
		packet.writeShort(randomId); 
		packet.writeByte(original_sender); // the sender being acknowledged
		packet.writeByte((short) 1);
		packet.finish();
		send(packet);
	}	
	

	
	/**
	 * Sends sub-command 0, which asks for world info by address; requestStatus sends 2. These
	 * match handleConfig's two cases, and both return true once any WORLD_INFO is handled within
	 * timeout.
	 */
	public boolean requestConfig() throws IOException {
		PacketHeader header = new PacketHeader();	   
		header.setChannel((byte)0);
		header.setSeq(localId);      // local id
		header.setFlag((byte)0);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte)1);
		header.setLength(Commands.WORLD_INFO);
		
		Packet packet =  new Packet(header);
		
		packet.writeByte((short) 0); 
		packet.finish();
		return sendAndWait(packet, timeout);
	}	
	
	public boolean requestStatus() throws IOException {
		PacketHeader header = new PacketHeader();	   
		header.setChannel((byte)0);
		header.setSeq(localId);      // local id
		header.setFlag((byte)0);
		header.setType(MultiPacketStatus.SINGLE);
		header.setSubtype((byte)1);
		header.setLength(Commands.WORLD_INFO);
		
		Packet packet =  new Packet(header);
		
		packet.writeByte((short) 2); 
		packet.finish();
		return sendAndWait(packet, timeout);
	}	
	
	/**
	 * The command awaited is the one in the outgoing header's length field.
	 */
	private boolean sendAndWait(Packet pkt, int timeout) throws IOException {
		sentCounts = commandCounts.clone();
		send(pkt);
		byte cmd = pkt.readHeader().getLength();
		return waitForResponse(cmd, timeout);
	}
	
	private boolean waitForResponse(byte packetType, int timeout) {
		boolean result = false;
		// The count is the one taken before send, so a reply counted before this line is not
		// missed. packetType is a byte and must be 0..127 here.
		int cmd = sentCounts[packetType];
		
		long startTime = System.currentTimeMillis();
		// Checked once before timing starts, so a timeout of 0 still returns true if the reply was
		// already counted.
		if (commandCounts[packetType] != cmd) {
			result = true;
		} else {
			// Busy-polls with 1 ms sleeps until the counter changes or the timeout passes; returns
			// false on timeout or interrupt.
			while ((System.currentTimeMillis()-startTime) < timeout) {
				if (commandCounts[packetType] != cmd) {
					result = true;
					break;	
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return result;
	}

}
