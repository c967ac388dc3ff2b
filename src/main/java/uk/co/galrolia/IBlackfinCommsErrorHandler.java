package uk.co.galrolia;

/**
 * When communicating with a blackfin device there may be a commication error - implement this inteface to be informed of these errors 
 * 
 *
 */
public interface IBlackfinCommsErrorHandler 
{
	/**
	 * FATAL and WARNING are the only severities passed to CommsError.
	 */
	public enum CommsErrorType 
	{
		FATAL,
		WARNING
	}

	/**
	 * @brief This function is called when a comms error occours
	 */
	void CommsError(Blackfin counter, String errorMessage, CommsErrorType type);
}
