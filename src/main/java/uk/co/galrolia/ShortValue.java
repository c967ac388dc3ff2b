/*
 * Mutable holder for a single short value, zero by default.
 */
package uk.co.galrolia;

class ShortValue {
	public short value;
	public ShortValue() {
		
	}
}
