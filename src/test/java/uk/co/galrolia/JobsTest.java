/*
 * Exercises the counter API end to end: each test calls the shared counter, whose requests go
 * through the engine and a loopback TCP socket to a StandInDevice served on a daemon thread, and
 * asserts the values seeded from DATA_FILE. connect runs once before all tests and disconnect once
 * after, so the socket, engine, counter and the device's state are shared, and a change one test
 * makes, such as clearing a log or resetting counts, is seen by every test that runs after it.
 * job01 starts its own device and engine, so it can close its socket without breaking the shared
 * connection.
 */
package uk.co.galrolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the public API, run through a BlackfinEngine and a loopback socket to the stand-in
 * device, seeded from stubs/device.txt. The tests share one connection; a test that changes a
 * flash entry sets it back, so that the network checksum stays that of the data file.
 */
public class JobsTest {

	/**
	 * Read twice: StandInDevice seeds its state from it and job13 hashes its flash lines itself,
	 * so the expected checksum follows any edit to the file.
	 */
	private static final String DATA_FILE = "stubs/device.txt";
	private static final IBlackfinCommsErrorHandler IGNORE = new IBlackfinCommsErrorHandler() {
		public void CommsError(Blackfin counter, String errorMessage, CommsErrorType type) {
		}
	};

	/**
	 * Taken just before the shared device is created; job12 uses it as the zero of the expected up
	 * time.
	 */
	private static long standInStart;
	private static BlackfinEngine engine;
	private static Blackfin counter;
	private static Socket socket;

	/** Starts a stand-in device on a free loopback port and connects a socket to it. */
	private static Socket standIn() throws IOException {
		// Port 0 lets the system pick a free port; binding to the loopback address keeps the
		// device off other interfaces.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final StandInDevice device = new StandInDevice(DATA_FILE);
		// serve loops on accept for as long as the server socket is open, so it needs a thread of
		// its own; an IOException ends that thread without a report.
		Thread serving = new Thread(new Runnable() {
			public void run() {
				try {
					device.serve(server);
				} catch (IOException e) {
				}
			}
		});
		// As a daemon the serving thread does not keep the JVM running after the tests finish.
		serving.setDaemon(true);
		serving.start();
		// The connect completes into the listen backlog even if the serving thread has not reached
		// accept yet, so no wait is needed before returning.
		return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
	}

	@BeforeClass
	public static void connect() throws IOException {
		standInStart = System.currentTimeMillis();
		socket = standIn();
		engine = new BlackfinEngine();
		engine.StartEngine();
		counter = new Blackfin();
		// The engine has to be started before an end point is added; mistakesAreRefused shows an
		// unstarted engine refusing one with IllegalStateException.
		engine.AddNewCounterEndPoint(counter, socket, IGNORE);
	}

	@AfterClass
	public static void disconnect() throws IOException {
		engine.RemoveCounterEndPoint(counter);
		socket.close();
		engine.ShutdownEngine();
	}

	/**
	 * Turns an ISO-8601 instant ending in Z into a Calendar in the UTC zone, the form the API
	 * takes for times.
	 */
	private static Calendar utc(String time) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(Instant.parse(time).toEpochMilli());
		return calendar;
	}

	/**
	 * Instant.toString always prints the seconds and adds a fraction only when it is not zero, so
	 * the expected strings match only whole-second times.
	 */
	private static String utc(Calendar time) {
		return time.getTime().toInstant().toString();
	}

	/**
	 * Config.parse takes boxed bytes, so the UTF-8 encoding of the text is copied element by
	 * element into a Byte array.
	 */
	private static Byte[] boxed(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		Byte[] boxed = new Byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			boxed[i] = bytes[i];
		return boxed;
	}

	/**
	 * Each count becomes its UTC time, a space and the list's own toString, such as a time
	 * followed by [40, 47], so one string per record can be compared.
	 */
	private static List<String> lines(List<Blackfin.Count> counts) {
		List<String> lines = new ArrayList<String>();
		for (Blackfin.Count count : counts)
			lines.add(utc(count.countTime) + " " + count.countLines);
		return lines;
	}

	private static List<String> entries(List<Blackfin.DeviceLogEntry> entries) {
		List<String> lines = new ArrayList<String>();
		for (Blackfin.DeviceLogEntry entry : entries)
			lines.add(utc(entry.timestamp) + " " + entry.errorDescription);
		return lines;
	}

	/**
	 * The timeout covers the poll for the error report and both shutdowns, so a hang fails this
	 * test instead of blocking the run.
	 */
	@Test(timeout = 30000)
	public void job01ConnectReportSocketErrorAndDisconnect() throws Exception {
		final LinkedBlockingQueue<Object[]> errors = new LinkedBlockingQueue<Object[]>();
		// A device seeded afresh from the same file, with its own engine and counter, so closing
		// this socket leaves the shared connection working.
		Socket own = standIn();
		BlackfinEngine ownEngine = new BlackfinEngine();
		ownEngine.StartEngine();
		Blackfin ownCounter = new Blackfin();
		ownEngine.AddNewCounterEndPoint(ownCounter, own, new IBlackfinCommsErrorHandler() {
			public void CommsError(Blackfin bf, String errorMessage, CommsErrorType type) {
				errors.add(new Object[] { bf, type });
			}
		});
		// The version comes from a static call with no counter; the name read then proves the new
		// end point answers.
		assertEquals("3.0.50107.01", BlackfinEngine.GetAPIVersion());
		assertEquals("Front entrance", ownCounter.GetDeviceName());

		// Closing the socket under a registered end point has to reach the handler within five
		// seconds as FATAL and naming that counter; on timeout poll returns null and indexing
		// error fails the test.
		own.close();
		Object[] error = errors.poll(5, TimeUnit.SECONDS);
		assertSame(ownCounter, error[0]);
		assertEquals(IBlackfinCommsErrorHandler.CommsErrorType.FATAL, error[1]);

		// Removing the end point hands back the very socket it was registered with.
		assertSame(own, ownEngine.RemoveCounterEndPoint(ownCounter));
		ownEngine.ShutdownEngine();

		// Shutting down at once after the start, or without a start, returns too
		BlackfinEngine quick = new BlackfinEngine();
		// Shutdown has to return both straight after StartEngine and on an engine that was never
		// started; the test timeout catches a hang.
		quick.StartEngine();
		quick.ShutdownEngine();
		new BlackfinEngine().ShutdownEngine();
	}

	@Test
	public void job02CurrentCountReadAndReset() throws IOException {
		// The unit clock is read first so the count time is compared with the device's clock, not
		// the local one, which job05 may have moved.
		Calendar unitTime = counter.GetUnitTime();
		long start = System.currentTimeMillis();
		Blackfin.Count count = counter.GetCurrentCount();
		// The counts arrive at once, so the call does not wait out the packet timeout
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertEquals(Arrays.asList(1520L, 1498L), count.countLines);
		// The count time has to lie within two seconds of the unit time read just before it.
		assertTrue(Math.abs(count.countTime.getTimeInMillis() - unitTime.getTimeInMillis()) <= 2000);

		counter.ResetCurrentCount();
		// After ResetCurrentCount each line reads zero and there are still two lines; the counts
		// stay zero for the rest of the run.
		assertEquals(Arrays.asList(0L, 0L), counter.GetCurrentCount().countLines);
	}

	@Test
	public void job03CountLogReadClearAndPace() throws IOException {
		// GetLastNCounts gives the newest N records, oldest first.
		assertEquals(Arrays.asList("2026-12-01T18:00:00Z [40, 47]", "2026-12-01T19:00:00Z [15, 23]"),
				lines(counter.GetLastNCounts(2)));
		List<String> all = lines(counter.GetLastNCounts(100)); // more than the log holds
		// Asking for more than the log holds returns all twelve records, the oldest first.
		assertEquals(12, all.size());
		assertEquals("2026-12-01T08:00:00Z [12, 10]", all.get(0));
		// Both ends of the range are included; a range between two records holds none
		assertEquals(Arrays.asList("2026-12-01T10:00:00Z [58, 49]", "2026-12-01T11:00:00Z [74, 70]"),
				lines(counter.GetCounts(utc("2026-12-01T10:00:00Z"), utc("2026-12-01T11:00:00Z"))));
		assertTrue(counter.GetCounts(utc("2026-12-01T10:10:00Z"), utc("2026-12-01T10:50:00Z")).isEmpty());

		// The seeded period is 900 seconds; Period and Interval reach the same setting, so a value
		// set through one reads back through the other, in both directions, and 900 is set back.
		assertEquals(900, counter.GetCountLogPeriod());
		counter.SetCountLogPeriod(600);
		assertEquals(600, counter.GetCountLogInterval());
		counter.SetCountLogInterval(900);
		assertEquals(900, counter.GetCountLogPeriod());

		// After ResetCountLogs both the last-N read and a range spanning a whole day come back
		// empty, and later tests see the emptied log.
		counter.ResetCountLogs();
		assertTrue(counter.GetLastNCounts(5).isEmpty());
		assertTrue(counter.GetCounts(utc("2026-12-01T00:00:00Z"), utc("2026-12-02T00:00:00Z")).isEmpty());
	}

	@Test
	public void job04DeviceStatusReadAndReset() throws IOException {
		// The status log is split by severity into three lists; each entry's time and description
		// are compared in log order.
		Blackfin.DeviceStatus status = counter.GetDeviceStatus();
		assertEquals(Arrays.asList("2026-12-01T09:30:00Z Fatal Error Code [0x800001]"), entries(status.m_errorList));
		assertEquals(Arrays.asList("2026-12-01T10:15:00Z Set: Too many overlapping units",
				"2026-12-01T10:45:00Z Still at: Warning level [7]",
				"2026-12-01T11:05:00Z Clear: Too many overlapping units"), entries(status.m_warnList));
		assertEquals(Arrays.asList("2026-12-01T07:00:00Z Unit reset", "2026-12-01T12:00:00Z Unit reset"),
				entries(status.m_infoList));

		// The reset empties all three lists at once, for the rest of the run.
		counter.ResetDeviceStatus();
		status = counter.GetDeviceStatus();
		assertEquals(0, status.m_errorList.size() + status.m_warnList.size() + status.m_infoList.size());
	}

	@Test
	public void job05UnitClockReadAndSet() throws IOException {
		// The device's clock starts level with the local one, so under two seconds of skew allows
		// for request time and whole-second rounding.
		long skew = counter.GetUnitTime().getTimeInMillis() - System.currentTimeMillis();
		assertTrue(Math.abs(skew) < 2000);

		// The read-back may only be later than the time set, by less than two seconds and in whole
		// seconds: one second passing between set and get gives got = 1000, while 500 would fail.
		// The clock is left at the set time afterwards.
		counter.SetUnitTime(utc("2026-06-01T08:30:00Z"));
		long got = counter.GetUnitTime().getTimeInMillis() - utc("2026-06-01T08:30:00Z").getTimeInMillis();
		assertTrue("unit time off by " + got + " ms", got >= 0 && got < 2000 && got % 1000 == 0);
	}

	@Test
	public void job06TimeZones() throws IOException {
		// Kept so the original zone, with its DST flag, can be set back at the end.
		GalroliaTimeZone zone = counter.GetUnitTimeZone();
		assertEquals("GMT Standard Time", zone.getTimeZoneID());
		assertTrue(zone.getApplyDST());

		// Zones are picked by index into the table getAllTimeZones returns; 3600000 ms is one hour
		// and -16200000 ms minus four and a half hours, so offsets are in milliseconds and can
		// hold half hours.
		GalroliaTimeZoneInfo[] zones = GalroliaTimeZoneInfo.getAllTimeZones();
		assertEquals("Central Europe Standard Time", zones[35].getTimeZoneID());
		assertEquals(3600000L, zones[35].getBaseUTCOffset().getTime());
		assertEquals("Venezuela Standard Time", zones[18].getTimeZoneID());
		assertEquals(-16200000L, zones[18].getBaseUTCOffset().getTime());
		GalroliaTimeZone cet = new GalroliaTimeZone(zones[35]);
		// DST is turned off before SetUnitTimeZone so the read-back shows the flag travels with
		// the zone.
		cet.setApplyDST(false);
		counter.SetUnitTimeZone(cet);
		assertEquals("Central Europe Standard Time", counter.GetUnitTimeZone().getTimeZoneID());
		assertFalse(counter.GetUnitTimeZone().getApplyDST());

		counter.SetUnitTimeZone(zone);
		assertTrue(counter.GetUnitTimeZone().getApplyDST());
	}

	@Test
	public void job07NamesOfUnitAndSite() throws IOException {
		assertEquals("Front entrance", counter.GetDeviceName());
		assertEquals("DEV-ID-1", counter.GetDeviceID());
		assertEquals("High Street", counter.GetSiteName());
		assertEquals("SITE-0042", counter.GetSiteID());
		assertEquals("en-GB", counter.GetUnitLocale());
		assertEquals("Counter above the main door", counter.GetUserString());

		// Non-ASCII characters check that multi-byte text survives the round trip to the unit and
		// back.
		counter.SetDeviceName("Porte d'entrée");
		counter.SetDeviceID("DEV-ID-2");
		counter.SetSiteName("Grand-Place");
		counter.SetSiteID("SITE-7");
		counter.SetUnitLocale("fr-BE");
		counter.SetUserString("Über der Tür");
		assertEquals("Porte d'entrée", counter.GetDeviceName());
		assertEquals("DEV-ID-2", counter.GetDeviceID());
		assertEquals("Grand-Place", counter.GetSiteName());
		assertEquals("SITE-7", counter.GetSiteID());
		// GetLocaleString reads what SetUnitLocale wrote, and SetLocaleString puts the seeded
		// value back, so both pairs reach the same setting.
		assertEquals("fr-BE", counter.GetLocaleString());
		assertEquals("Über der Tür", counter.GetUserString());

		counter.SetDeviceName("Front entrance");
		counter.SetDeviceID("DEV-ID-1");
		counter.SetSiteName("High Street");
		counter.SetSiteID("SITE-0042");
		counter.SetLocaleString("en-GB");
		counter.SetUserString("Counter above the main door");
	}

	@Test
	public void job08SerialNumber() throws IOException {
		// Both the raw number and the string ConvertSerialNumber makes from it are pinned.
		assertEquals(5230123, counter.GetSerialNumber());
		assertEquals("E230123", SerialNumberConverter.ConvertSerialNumber(counter.GetSerialNumber()));
	}

	@Test
	public void job09RegisterLabels() throws IOException {
		assertEquals(Arrays.asList("In", "Out"), counter.GetRegisterLabels());
	}

	@Test
	public void job10NetworkSettings() throws IOException {
		// Read-only checks against the seeded network settings; job11 sets the DNS servers back so
		// these hold in whichever order the tests run.
		assertEquals("192.0.2.10", counter.GetIPAddress().getHostAddress());
		assertEquals("255.255.255.0", counter.GetSubnetMask().getHostAddress());
		assertEquals("192.0.2.1", counter.GetGateway().getHostAddress());
		assertFalse(counter.GetDHCPEnabled());
		assertEquals("02-1A-2B-3C-4D-5E", counter.GetMACAddress());
		assertEquals("198.51.100.1", counter.GetDNS1().getHostAddress());
		assertEquals("198.51.100.2", counter.GetDNS2().getHostAddress());
		assertEquals("198.51.100.3", counter.GetDNS3().getHostAddress());
		assertEquals("3.2.1", counter.GetIPFirmwareVersion());
	}

	@Test
	public void job11WhereTheUnitSendsItsData() throws IOException {
		assertEquals("198.51.100.20", counter.GetClientConfigIP().getHostAddress());
		assertEquals("counts.example.com", counter.GetClientConfigHostname());
		assertEquals(8080, counter.GetClientConfigPort());
		assertEquals(30, counter.GetClientConfigTimeout());
		assertTrue(counter.GetClientConfigEnable());

		// Every value is inside its range; 10000 and 172800 are the largest port and timeout
		// accepted, since mistakesAreRefused sees 10001 and 172801 refused.
		counter.SetClientConfigIP((Inet4Address) InetAddress.getByName("198.51.100.99"));
		counter.SetClientConfigHostname("data-in.example.org");
		counter.SetClientConfigPort((short) 10000);
		counter.SetClientConfigTimeout(172800);
		counter.SetClientConfigEnable(false);
		counter.SetDNS1((Inet4Address) InetAddress.getByName("198.51.100.7"));
		counter.SetDNS2((Inet4Address) InetAddress.getByName("198.51.100.8"));
		counter.SetDNS3((Inet4Address) InetAddress.getByName("198.51.100.9"));
		assertEquals("198.51.100.99", counter.GetClientConfigIP().getHostAddress());
		assertEquals("data-in.example.org", counter.GetClientConfigHostname());
		assertEquals(10000, counter.GetClientConfigPort());
		assertEquals(172800, counter.GetClientConfigTimeout());
		assertFalse(counter.GetClientConfigEnable());
		assertEquals("198.51.100.7", counter.GetDNS1().getHostAddress());
		assertEquals("198.51.100.8", counter.GetDNS2().getHostAddress());
		assertEquals("198.51.100.9", counter.GetDNS3().getHostAddress());

		// Back to the data file's, which job 10 reads
		counter.SetDNS1((Inet4Address) InetAddress.getByName("198.51.100.1"));
		counter.SetDNS2((Inet4Address) InetAddress.getByName("198.51.100.2"));
		counter.SetDNS3((Inet4Address) InetAddress.getByName("198.51.100.3"));

		// A port the unit holds above 32767 comes back with the port in its 16 bits
		Config config = new Config();
		// Parsed from settings text alone, with no device involved: (short) 40000 is -25536, and
		// masking with 0xFFFF gives 40000 back.
		config.parse(boxed("CPort: 40000\n"));
		assertEquals(40000, config.getPort() & 0xFFFF);
	}

	@Test
	public void job12FirmwareAndUpTime() throws IOException {
		assertEquals("42.2.14.3", counter.GetMonitorFirmwareVersion());
		// Expected up time in whole seconds since standInStart; the one-second margin covers the
		// device being created just after it and the request's own time.
		long before = (System.currentTimeMillis() - standInStart) / 1000;
		BigInteger upTime = counter.GetUpTime();
		assertTrue(upTime.longValue() >= before - 1 && upTime.longValue() <= before + 1);
		// Read later, the other spelling may not give a smaller up time than the first read.
		assertTrue(counter.GetUptime().compareTo(upTime) >= 0);
	}

	@Test
	public void job13NetworkChecksumOverTheFlashTable() throws Exception {
		// Rebuilds the expected checksum: MD5 over each flash line of the file in file order, its
		// key as two bytes, low byte first, followed by its value bytes.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			// The limit of 4 keeps spaces inside a str value in item[3]; other kinds of line,
			// blank ones included, are skipped by the check below.
			String[] item = line.split("\\s+", 4);
			if (!item[0].equals("flash"))
				continue;
			int key = Integer.decode(item[1]);
			md5.update(new byte[] { (byte) key, (byte) (key >> 8) });
			if (item[2].equals("str")) {
				md5.update(item[3].getBytes(StandardCharsets.UTF_8));
			} else if (item[2].equals("hex")) {
				// The 01 prefix keeps leading zero bytes that BigInteger would drop: hex 00ff
				// becomes 0100ff, toByteArray gives 01 00 ff, and hashing two bytes from offset 1
				// feeds 00 ff.
				md5.update(new BigInteger("01" + item[3], 16).toByteArray(), 1, item[3].length() / 2);
			} else {
				// Numbers go in low byte first, four bytes for u32 and two for any other type, so
				// a value of 258 as u16 is fed as 02 01.
				long value = Long.parseLong(item[3]);
				for (int i = 0; i < (item[2].equals("u32") ? 4 : 2); i++)
					md5.update((byte) (value >> (8 * i)));
			}
		}
		// %032x pads with zeros, so a digest whose first byte is below 0x10 still gives 32 hex
		// digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5.digest())), counter.GetNetworkChecksum());
		// A shorter entry read after a longer one keeps none of the longer one's bytes
		assertEquals("DEV-ID-1", counter.GetDeviceID());
	}

	@Test
	public void job14CommsTimeout() throws IOException {
		// SetCommsTimeout reports success and sets the value PacketTimeout reads; the serial
		// number read afterwards shows requests still complete under the new timeout.
		assertTrue(counter.SetCommsTimeout(2000));
		assertEquals(2000, counter.PacketTimeout());
		counter.SetPacketTimeout(5000);
		assertEquals(5000, counter.PacketTimeout());
		assertEquals(5230123, counter.GetSerialNumber());
	}

	@Test
	public void mistakesAreRefused() throws IOException {
		// A counter never added to an engine, so the refusals below are shown to happen without
		// any connection.
		Blackfin unconnected = new Blackfin();
		// 32 copies of é make 64 UTF-8 bytes, which SetDeviceName refuses.
		char[] chars = new char[32];
		Arrays.fill(chars, '\u00e9'); // two bytes each in UTF-8
		String bytes64 = new String(chars);
		try {
			unconnected.SetDeviceName(bytes64);
			fail("a name of 64 bytes");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// 64 + 64 + 32 bytes, the last part being the final 16 characters, make 160 bytes for
			// the device ID.
			unconnected.SetDeviceID(bytes64 + bytes64 + bytes64.substring(16));
			fail("a device ID of 160 bytes");
		} catch (IllegalArgumentException expected) {
		}
		// Values one past each end of a range: periods 59 and 3601, ports 0 and 10001, timeouts 0
		// and 172801.
		for (int period : new int[] { 59, 3601 }) {
			try {
				unconnected.SetCountLogPeriod(period);
				fail("a count log period of " + period);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (short port : new short[] { 0, 10001 }) {
			try {
				unconnected.SetClientConfigPort(port);
				fail("port " + port);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (int timeout : new int[] { 0, 172801 }) {
			try {
				unconnected.SetClientConfigTimeout(timeout);
				fail("timeout " + timeout);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			unconnected.SetClientConfigHostname("counts example.com");
			fail("a hostname with a space");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Index 0 of the zone table is expected to be UTC, on which turning DST on throws
			// IllegalStateException.
			new GalroliaTimeZone(GalroliaTimeZoneInfo.getAllTimeZones()[0]).setApplyDST(true);
			fail("DST on UTC");
		} catch (IllegalStateException expected) {
		}
		BlackfinEngine stopped = new BlackfinEngine();
		try {
			// An engine never started refuses an end point with IllegalStateException, even with
			// the connected shared socket; a null socket on the running engine gives
			// IllegalArgumentException instead.
			stopped.AddNewCounterEndPoint(unconnected, socket, IGNORE);
			fail("an end point before StartEngine");
		} catch (IllegalStateException expected) {
		}
		try {
			engine.AddNewCounterEndPoint(unconnected, null, IGNORE);
			fail("a null socket");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void settingsFileKeepsDnsLines() {
		Config config = new Config();
		// Parsing the text and writing it out again has to give back the same bytes, so the DNS
		// line with its index and separator is both kept as written and read by getDnsServer2.
		String file = "IPaddr: 192.0.2.10\nDNSSer: 2 - 198.51.100.2\n";
		config.parse(boxed(file));
		assertEquals("198.51.100.2", config.getDnsServer2());
		assertArrayEquals(file.getBytes(StandardCharsets.UTF_8), config.toBytes());
	}
}
