/*
 * Declares one no-argument, no-result method, onEvent, for implementers to supply.
 */
package uk.co.galrolia;

interface Callback {
	public void onEvent();
}
