/*
 * Opens a TCP socket to the host and port given as the two arguments, starts an engine and
 * registers one counter end point on it with a handler that prints communication errors to
 * standard error. It then prints the device name, the serial number raw and converted, the unit
 * clock and each count line, and removes the end point; the finally block closes the socket and
 * shuts the engine down even when a read throws.
 */
package uk.co.galrolia.example;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import uk.co.galrolia.Blackfin;
import uk.co.galrolia.BlackfinEngine;
import uk.co.galrolia.IBlackfinCommsErrorHandler;
import uk.co.galrolia.SerialNumberConverter;

/**
 * Connects to one counter and prints its name, serial number, time and current count lines.
 * Usage: CounterExample &lt;host&gt; &lt;port&gt;
 */
public class CounterExample {

	public static void main(String[] args) throws Exception {
		// A missing argument throws ArrayIndexOutOfBoundsException and a port that is not a number
		// NumberFormatException, before any engine exists.
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		BlackfinEngine engine = new BlackfinEngine();
		engine.StartEngine();
		Blackfin counter = new Blackfin();
		try {
			engine.AddNewCounterEndPoint(counter, socket, new IBlackfinCommsErrorHandler() {
				public void CommsError(Blackfin bf, String errorMessage, CommsErrorType type) {
					System.err.println("Comms error (" + type + "): " + errorMessage);
				}
			});

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
			// Without this the formatter would use the default zone while still printing the
			// literal UTC suffix.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			int serial = counter.GetSerialNumber();
			System.out.println("Name:          " + counter.GetDeviceName());
			System.out.println("Serial number: " + serial + " (" + SerialNumberConverter.ConvertSerialNumber(serial) + ")");
			System.out.println("Unit time:     " + format.format(counter.GetUnitTime().getTime()));
			Blackfin.Count count = counter.GetCurrentCount();
			for (int line = 0; line < count.countLines.size(); line++)
				System.out.println("Count line " + line + ":  " + count.countLines.get(line));

			engine.RemoveCounterEndPoint(counter);
		} finally {
			socket.close();
			engine.ShutdownEngine();
		}
	}
}
