/*
 * Plain holder pairing a parameter id and data-type code with its dotted name.
 */
package uk.co.galrolia;

class ParamDef {
	public short id;
	public short dataType;
	public String name;
	
	public ParamDef(short id, short dataType, String name) {
		this.id = id;
		this.dataType = dataType;
		this.name = name;
	}
}
