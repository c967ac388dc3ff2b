package uk.co.galrolia;

class Descriptor {

	public short port;
	public byte type;
	
}
