/*
 * Builds and parses little-endian byte packets held in memory. Writes append to a
 * ByteArrayOutputStream, and after every byte the reader is rebuilt over a fresh snapshot, so any
 * write sends reading back to the start. escape doubles escape bytes, appendChecksum adds a CRC of
 * the bytes from index 2 on, and verifyChecksum compares the last byte with a CRC of all the bytes
 * before it. Both checksum methods feed the same Crc8 instance.
 */
package uk.co.galrolia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PacketBuffer {
    public static final short ESCAPE_BYTE     = 0xAA;
    public static final short MARKER_BYTE_BB  = 0xBB;
    public static final short MARKER_BYTE_CC  = 0xCC;

    private ByteArrayInputStream  rawIn;
    private ByteArrayOutputStream buffer;
    private DataInputStream       reader;
    private DataOutputStream      writer;
    private Crc8                  crc           = new Crc8();

    public static PacketBuffer create() {
        return new PacketBuffer();
    }

    public PacketBuffer() {
        buffer = new ByteArrayOutputStream();
        rawIn  = new ByteArrayInputStream(buffer.toByteArray());
        reader = new DataInputStream(rawIn);
        writer = new DataOutputStream(buffer);
    }

    /**
     * The new reader starts at position zero over a copy of the current bytes, so any read
     * progress is lost.
     */
    private void resyncReader() {
        rawIn  = new ByteArrayInputStream(buffer.toByteArray());
        reader = new DataInputStream(rawIn);
    }
   
    /**
     * DataOutputStream.writeByte keeps only the low 8 bits, so 0x1FF is stored as 0xFF.
     */
    public void writeRaw(short value) throws IOException {
        writer.writeByte(value);
        resyncReader();
    }
    public void writeByte(short value) throws IOException {
        writeRaw(value);
    }

    /**
     * Low byte first: 0x1234 writes 0x34, then 0x12.
     */
    public void writeShort(int value) throws IOException {
        short byte1 = (short) ((value     ) & 0x000000FF);
        short byte2 = (short) ((value >> 8) & 0x000000FF);

        writeByte(byte1);
        writeByte(byte2);
    }

    /**
     * Same low-first order over four bytes; bits above 31 are dropped.
     */
    public void writeInt(long value) throws IOException {
        short byte1 = (short) ((value      ) & 0x000000FF);
        short byte2 = (short) ((value >>  8) & 0x000000FF);
        short byte3 = (short) ((value >> 16) & 0x000000FF);
        short byte4 = (short) ((value >> 24) & 0x000000FF);

        writeByte(byte1);
        writeByte(byte2);
        writeByte(byte3);
        writeByte(byte4);
    }

    public int readByte() throws IOException {
        return reader.readUnsignedByte();
    }
   
    /**
     * Reverses writeShort, but the result is signed: the bytes FF FF give -1.
     */
    public short readShort() throws IOException {
        int byte1 = readByte();
        int byte2 = readByte();
        
        short output = 0;
        output |= (short) byte1;
        output |= (short) byte2 << 8;

        return output;
    }

    /**
     * The value is assembled in a long, so it stays unsigned, from 0 to 4294967295.
     */
    public long readInt() throws IOException {
        int byte1 = readByte();
        int byte2 = readByte();
        int byte3 = readByte();
        int byte4 = readByte();

        long output = 0;
        output |= (long) byte1;
        output |= (long) byte2 << 8;
        output |= (long) byte3 << 16;
        output |= (long) byte4 << 24;

        return output;
    }

    /**
     * Builds the same unsigned integer as readInt and converts it numerically to float, so the
     * bytes 01 00 00 00 give 1.0.
     */
    public float readFloat() throws IOException {
        int byte1 = readByte();
        int byte2 = readByte();
        int byte3 = readByte();
        int byte4 = readByte();

        long output = 0;
        output |= (long) byte1;
        output |= (long) byte2 << 8;
        output |= (long) byte3 << 16;
        output |= (long) byte4 << 24;

        return output;
    }
   
    public void writePacket(int[] packetData) throws IOException {
        // Clears earlier contents; each int then contributes only its low byte.
        this.reset();
       
        for (int i = 0; i < packetData.length; i++) {
            writeByte((short)packetData[i]);
        }
    }

    // Doubles every escape byte after the first byte of the buffer
    public void escape() throws IOException {
        // Reads buffer.size() bytes through the reader, so the reader must be at the start, as it
        // is after a write or rewind.
        short[] unescaped_data = new short[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            unescaped_data[i] = (short) reader.readUnsignedByte();
        }

        // The writer still wraps this buffer, so later writes refill it. For example, AA AA 05
        // becomes AA AA AA 05, because the leading byte is never doubled.
        buffer.reset();
        writeByte(unescaped_data[0]);

        for (int i = 1; i < unescaped_data.length; i++) {
            short s = unescaped_data[i];

            writeByte(s);
            if (ESCAPE_BYTE == s) {
                writeByte(s);
            }
        }
    }

    public byte[] getBytes() {
        return buffer.toByteArray();
    }

    public long getSize() {
        return buffer.size();
    }

    public long getPosition() {
        // Counts the bytes the reader has consumed from its current snapshot.
        return buffer.size() - rawIn.available();
    }

    public boolean verifyChecksum() {
        byte[] packet = buffer.toByteArray();
        byte check = 0;
        byte actualCrc = 0;

        // All bytes except the last one
        for (int i = 0; i < packet.length - 1; i++) {
            crc.update(packet[i]);
        }

        // The last byte is the checksum
        check = packet[packet.length - 1];
        // An empty buffer makes the index -1 and throws before this line.
        actualCrc = crc.takeChecksum();

        this.rewind();

        return actualCrc == check;
    }

    public void rewind() { 
        try {
            // A ByteArrayInputStream with no mark resets to offset 0, which puts the next read
            // back at the first byte.
            reader.reset();  
            rawIn.reset();
        } catch (IOException ex) {
            // Should never get here
        }
    }

    public void reset() {
        // The writer is replaced as well, so it targets the new, empty buffer.
        buffer = new ByteArrayOutputStream();
        rawIn  = new ByteArrayInputStream(buffer.toByteArray());
        reader = new DataInputStream(rawIn);
        writer = new DataOutputStream(buffer);
    }

    public void appendChecksum() throws IOException {
        byte[] packet = buffer.toByteArray();

        // Skip the first two bytes
        for (int i = 2; i < packet.length; i++) {
            crc.update(packet[i]);
        }

        byte checksum = crc.takeChecksum();
        // The byte sign-extends to a short, but only its low 8 bits are written.
        writeByte(checksum);
    }
}
