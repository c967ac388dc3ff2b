package uk.co.galrolia;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * An engine for working with many Blackfin devices.
 * 
 * 
 *
 */
public class BlackfinEngine
{
	/**
	 * Gets the API Version
	 *
	 * @return Returns the API version number as a string
	 */
	public static String GetAPIVersion()
	{
		// This is a fixed string. It says nothing about the firmware version of any connected
		// device.
		return "3.0.50107.01";
	}
	
	/**
	 * Creates a new instance of the BlackfinEngine
	 */
	public BlackfinEngine()
	{
	}
	
	/** 
	 * The worker thread
	 */
	private Thread worker = new Thread(new Runnable()
	{
		// Every millisecond while running, updateNetwork() is called on each counter under the lock.
		// After running goes false, each counter gets closeAndWait() and the list is emptied.
		public void run()
		{
			stopped = false;
			while (running)
			{
				// The list is locked so that AddNewCounterEndPoint and RemoveCounterEndPoint
				// cannot change it during iteration.
				synchronized (lock)
				{
					for (Blackfin counter : counters)
						counter.updateNetwork();	
				}
				
				try
				{
					Thread.sleep(1);	
				}	
				catch (InterruptedException e)
				{
				}
			}
			
			// Counters are only cleared after each closeAndWait() returns.
			synchronized (lock)
			{
				for (Blackfin counter : counters)
					counter.closeAndWait();
					
				counters.clear();	
			}
			
			// ShutdownEngine polls this flag, so it must be set last.
			stopped = true;
		}
	});
	
	/** 
	 * Is the engine running?
	 */
	private volatile boolean running = false;
	
	/**
	 * Is the engine stopped?
	 */
	private volatile boolean stopped = false;
	
	/**
	 * Lock for all devices
	 */
	private final Object lock = new Object();
	
	/**
	 * The counters
	 */
	private List<Blackfin> counters = new ArrayList<Blackfin>();
	
	/**
	 * Starts the engine
	 */
	public void StartEngine()
	{
		// A Thread can only be started once, so a second call throws IllegalThreadStateException.
		// running is set here, so a ShutdownEngine right after this is not undone by the worker.
		running = true;
		worker.start();
	}
	
	/**
	 * Stops the engine
	 */
	public void ShutdownEngine()
	{
		// This blocks the caller until the worker has closed and cleared every counter; an engine
		// that was never started has no worker to wait for.
		boolean interrupted = false;
		running = false;
		while (!stopped && worker.isAlive())
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				// Keep waiting, and hand the interrupt back once the worker has stopped.
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
	
	/**
	 * Adds a new counter end point
	 */
	public void AddNewCounterEndPoint(Blackfin counter, Socket socket, final IBlackfinCommsErrorHandler commsErrorHandler) throws IOException
	{
		// This needs StartEngine first. After the worker exits, it throws again.
		if (!worker.isAlive())
		{
			throw new IllegalStateException("BlackfinEngine has not been started");
		}
		
		final Blackfin fcounter = counter;
		
		if (socket == null)
			throw new IllegalArgumentException("Socket can not be null");
		
		if (counter == null)
			throw new IllegalArgumentException("Counter can not be null");
		
		if (!socket.isConnected())
			throw new IllegalArgumentException("Socket must be connected");
		
		// The wrapper passes the caller's counter to the handler in place of the Blackfin the
		// network layer supplies.
		final BlackfinNetwork blackfinEndPoint = new BlackfinNetwork();
		blackfinEndPoint.listener = null;
		blackfinEndPoint.errorHandler = new IBlackfinCommsErrorHandler() {
			public void CommsError(Blackfin bf, String error, CommsErrorType type) {
				commsErrorHandler.CommsError(fcounter, error, type);
			}};
		
		// Add the connection
		counter.setConnection(blackfinEndPoint);
		blackfinEndPoint.attach(socket);

		// Lock 
		synchronized (lock)
		{
			// The counter is in the list before discovery, so it stays registered even if the wait
			// below times out.
			counters.add(counter);
		}
		
		// Make sure that we are discovered
		blackfinEndPoint.sendDiscovery(true);
		
		// This allows up to 10000 ms for the connection and a master device, polling every 1 ms.
		long startTime = System.currentTimeMillis();
		
		// Linger until we either connect or we gotoa timeout
		while ((!blackfinEndPoint.isConnected() || blackfinEndPoint.getMasterDevice() == null) &&
				(System.currentTimeMillis() - startTime < 10000))
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		// The response handler is only attached once a master device exists.
		if (blackfinEndPoint.isConnected() && blackfinEndPoint.getMasterDevice() != null)
		{
			// We are connected and the device is valid!
			// Make sure that we are notified of events
			blackfinEndPoint.getMasterDevice().setListener(new ValueHandler() {
				public void handle(IdList data) {
					fcounter.setResponseData(data);
				} });
		}
		else
		{
			// We did not connect!
			throw new IOException("Connection attempt timed out");
		}
	}
	
	/**
	 * Removes a counter endpoint and returns the socket back to the caller
	 * 
	 * @param counter THe counter to remove
	 * @return The socket if the counter was found
	 */
	public Socket RemoveCounterEndPoint(Blackfin counter)
	{
		synchronized (lock)
		{
			if (counters.contains(counter))
			{
				// The lock is held while closing, so the worker cannot touch this counter at the
				// same time.
				counter.closeAndWait();
				
				counters.remove(counter);
				
				// The socket is handed back, not closed. A counter not in the list gives null.
				return counter.getConnection().getSocket();	
			}
		}

		// This covers an unknown counter or a counter already removed.
		return null;
	}
}
