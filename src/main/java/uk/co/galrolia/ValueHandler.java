/*
 * Callback taking an IdList; what handle does is up to implementers.
 */
package uk.co.galrolia;

interface ValueHandler {
	public void handle(IdList values);
}
