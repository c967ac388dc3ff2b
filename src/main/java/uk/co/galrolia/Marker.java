package uk.co.galrolia;

class Marker {
	public byte tag;
	public short offset;
}
