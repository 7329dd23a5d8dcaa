/*
 * Performs a single SNTP exchange. requestTime writes a client request stamped with the local
 * wall-clock time, sends it, and receives the reply into the same buffer. It then checks the reply
 * and computes the clock offset from the four timestamps. Time elapsed during the exchange is
 * measured with System.nanoTime. A successful call stores the network time with its matching
 * monotonic reading. The getters return 0 before the first success, and a failed call keeps the
 * previous values.
 */
package com.pridalin.zdllq.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request over UDP port 123, then the network time is
 * available through {@link #getNtpTime()} together with the local clock reading
 * {@link #getNtpTimeReference()} taken when the answer arrived.
 * <p>
 * The reference is in the units of {@code System.nanoTime() / 1000}, the clock NetTimeHelper
 * measures the time since the answer with.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;

	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int NTP_LEAP_NOSYNC = 3;
	private static final int NTP_STRATUM_MAX = 15;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/** Seconds from 1900-01-01 (the NTP epoch) to 1970-01-01: 70 years with 17 leap days. */
	private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

	/** Network time in milliseconds since 1970, at the moment the answer arrived. */
	private long ntpTime;

	/** System.nanoTime() / 1000 at the moment the answer arrived. */
	private long ntpTimeReference;

	/**
	 * Asks the server for the time and waits at most timeout milliseconds for the answer.
	 *
	 * @return true when a valid answer arrived; the getters then hold its result
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);

			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// The first byte packs the mode into the low three bits and the version into the next
			// three, the same bits the reply check reads back.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = System.nanoTime() / 1000;
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			// A copy of the transmit timestamp is kept because the reply overwrites the buffer and
			// must echo exactly these eight bytes.
			byte[] sentTimeStamp = new byte[8];
			System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sentTimeStamp, 0, 8);

			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = System.nanoTime() / 1000;
			// The arrival time is the send time plus the monotonic elapsed time, converted from
			// microseconds to milliseconds.
			long responseTime = requestTime + (responseTicks - requestTicks) / 1000;

			if (response.getLength() < NTP_PACKET_SIZE) {
				return false;
			}
			int leap = (buffer[0] >> 6) & 0x3;
			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			// The reply is rejected when the server says it is unsynchronized, is in neither
			// server nor broadcast mode, or reports stratum 0 or above NTP_STRATUM_MAX.
			if (leap == NTP_LEAP_NOSYNC || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
					|| stratum == 0 || stratum > NTP_STRATUM_MAX) {
				return false;
			}
			// The server echoes our transmit time as its originate time.
			for (int i = 0; i < 8; i++) {
				if (buffer[ORIGINATE_TIME_OFFSET + i] != sentTimeStamp[i]) {
					return false;
				}
			}
			// A zero transmit timestamp carries no time and is rejected.
			if (isZero(buffer, TRANSMIT_TIME_OFFSET)) {
				return false;
			}

			long originateTime = requestTime;
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			// offset = ((T2 - T1) + (T3 - T4)) / 2
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			// Example: a request at 1000 ms, with server receive 1510, server transmit 1512 and
			// arrival 1020, gives offset (510 + 492) / 2 = 501 and ntpTime 1521.
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// The socket is closed on every path, including the early false returns and a receive
			// timeout, which throws and is caught.
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** Network time in milliseconds since 1970, as it was when the answer arrived. */
	public long getNtpTime() {
		return ntpTime;
	}

	/** {@code System.nanoTime() / 1000} taken when the answer arrived. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static boolean isZero(byte[] buffer, int offset) {
		for (int i = 0; i < 8; i++) {
			if (buffer[offset + i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static long read32(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
				| ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
	}

	private static void write32(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >> 16);
		buffer[offset + 2] = (byte) (value >> 8);
		buffer[offset + 3] = (byte) value;
	}

	/** Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as ms since 1970. */
	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// With the top bit clear the 32-bit seconds have wrapped (era 1, from 2036 on).
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		// The fraction counts units of 2^-32 seconds, so multiplying by 1000 and shifting right by
		// 32 gives milliseconds, e.g. 0x80000000 gives 500.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + ((fraction * 1000L) >>> 32);
	}

	/** Writes ms since 1970 as an NTP timestamp. */
	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		// (ms << 32) / 1000 is the inverse of the read, e.g. 500 ms gives 2^31; write32 stores
		// only the low 32 bits of the seconds.
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		write32(buffer, offset, seconds + OFFSET_1900_TO_1970);
		write32(buffer, offset + 4, (milliseconds << 32) / 1000L);
	}
}
