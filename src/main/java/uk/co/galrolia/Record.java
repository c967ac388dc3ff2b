package uk.co.galrolia;

class Record {

	public long id;
	public long time;
	public long length;
	public byte[] payload;
	public String name;
	
}
