/*
 * Static helpers: stopping a thread by repeated interrupt and join, closing a resource without
 * losing the caller's interrupt status, finding a local MAC and IPv4 address, mapping an IPv4
 * multicast group to its Ethernet MAC, hex formatting, printing char tables as Java or C source,
 * and writing a buffer to a file.
 */
package de.elnerio.mjpegreceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils
{

	private Utils()
	{
	}

	public static boolean
	joinThread(Thread t)
	{
		if (t == Thread.currentThread()) throw new IllegalArgumentException("Can't stop current thread");

		// Clears the caller's interrupt flag so join is not aborted at once; the finally block
		// restores it.
		boolean interrupted = Thread.interrupted();

		try
		{
			// Ten rounds of interrupt plus a 100 ms join, so the method gives up after about one
			// second and returns false.
			for (int i = 0; i < 10; i++)
			{
				t.interrupt();
				try
				{
					t.join(100);
					// join(100) also returns when it times out, so a thread still alive is tried
					// again.
					if (!t.isAlive()) return true;
				}
				catch (InterruptedException ex)
				{
					interrupted = true;
					Logger.getLogger(Utils.class.getName())
						.log(Level.WARNING, "Interrupted while trying to join thread", ex);
				}
			}
			Logger.getLogger(Utils.class.getName()).log(Level.WARNING, "Unable to join thread: {0}", t);
		}
		finally
		{
			if (interrupted) Thread.currentThread().interrupt();
		}
		return false;
	}

	public static boolean
	close(Closeable c)
	{
		if (c != null)
		{
			// The interrupt flag is cleared during close and restored afterwards; a null argument
			// counts as success.
			boolean interrupted = Thread.interrupted();
			try
			{
				c.close();
			}
			catch (IOException ex)
			{
				Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, "Could not close " + c, ex);
				return false;
			}
			finally
			{
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	public static class MAC_IP
	{
		public final byte[] mac;
		public final byte[] ip;

		public
		MAC_IP(byte[] mac, byte[] ip)
		{
			this.mac = mac;
			this.ip = ip;
		}

	}

	/**
	 * Returns the interface MAC paired with localAddress. Without an exact match, it returns the
	 * last non-loopback, non-wildcard IPv4 address seen on an interface with a 6-byte MAC, or null
	 * if there is none. Enumeration errors are printed, and the fallback found so far is returned.
	 */
	public static MAC_IP
	getLocalMACAddress(InetAddress localAddress)
	{
		MAC_IP fallback = null;
		try
		{
			System.out.println("Search MAC for local IP: " + localAddress);
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
			{
				final NetworkInterface ni = e.nextElement();
				final byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length == 6)
				{
					for (Enumeration<InetAddress> e2 = ni.getInetAddresses(); e2.hasMoreElements();)
					{
						final InetAddress ip = e2.nextElement();
						System.out.println(formatMAC(new StringBuilder(), mac).append(" = ").append(ip));

						if (localAddress.equals(ip))
						{
							System.out.println("  found");
							return new MAC_IP(mac, ip.getAddress());
						}
						else if (!ip.isLoopbackAddress() && !ip.isAnyLocalAddress() && ip instanceof Inet4Address)
						{
							fallback = new MAC_IP(mac, ip.getAddress());
						}
					}
				}
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		if (fallback != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("No MAC Address found - using MAC ");
			formatMAC(sb, fallback.mac);
			sb.append(" IP ");
			sb.append(Arrays.toString(fallback.ip));

			System.out.println(sb.toString());
		}
		else
		{
			System.out.println("No MAC Address found - no fallback found");
		}

		return fallback;
	}

	public static MAC_IP
	getMulticastMACAddress(InetAddress multicastIP)
	{
		final byte[] ip = multicastIP.getAddress();
		// Only IPv4 maps; an IPv6 group yields null.
		if (ip == null || ip.length != 4) return null;

		final byte[] mac = new byte[6];
		mac[0] = 0x01;
		mac[1] = 0x00;
		mac[2] = 0x5e;

		// zeros out the high bit of the 2nd octet and copies the 3rd and 4th octets
		mac[3] = (byte)(ip[1] & 0x7f);
		mac[4] = ip[2];
		mac[5] = ip[3];

		return new MAC_IP(mac, ip);
	}

	public static String
	formatMAC(byte[] mac)
	{
		return formatMAC(new StringBuilder(), mac).toString();
	}

	public static StringBuilder
	formatMAC(StringBuilder sb, byte[] mac)
	{
		return formatHex(sb, mac, ":");
	}

	/**
	 * Writes each byte as two lowercase hex digits joined by sep; for example {0x0a, (byte)0xff}
	 * with ":" gives "0a:ff".
	 */
	public static StringBuilder
	formatHex(StringBuilder sb, byte[] bytes, String sep)
	{
		if (bytes == null)
		{
			sb.append("null");
		}
		else if (bytes.length == 0)
		{
			sb.append("[]");
		}
		else
		{
			appendHex(sb, bytes[0]);
			for (int i = 1; i < bytes.length; i++)
			{
				appendHex(sb.append(sep), bytes[i]);
			}
		}
		return sb;
	}

	private static void
	appendHex(StringBuilder sb, byte b)
	{
		// Masking after the shift drops the sign extension, so byte -1 prints as ff.
		sb.append(Character.forDigit((b >> 4) & 0xf, 16));
		sb.append(Character.forDigit(b & 0xf, 16));
	}

	public static void
	printJavaArray(String name, char[] data)
	{
		System.out.printf("    private static final char[] %s = \"", name);
		for (int i = 0; i < data.length; i++)
		{
			int v = data[i];
			// Prints each char as three octal digits, which Java allows only up to 255; larger
			// values use a Unicode escape.
			if (v > 255) System.out.printf("\\u%04x", v);
			else System.out.printf("\\%d%d%d", (v >> 6) & 7, (v >> 3) & 7, v & 7);
		}
		System.out.println("\".toCharArray();");
	}

	public static void
	printCArray(String name, char[] data)
	{
		// The element type is uint8_t unless some value exceeds 255.
		int maxValue = 0;
		for (int i = 0; i < data.length; i++)
		{
			int v = data[i];
			if (maxValue < v) maxValue = v;
		}

		System.out.printf("static const %s %s[] = {%d", maxValue > 255 ? "uint16_t" : "uint8_t", name, (int)data[0]);
		for (int i = 1; i < data.length; i++)
		{
			System.out.printf(", %d", (int)data[i]);
		}
		System.out.println("};");
	}

	public static void
	printCArrayHex(String name, char[] data)
	{
		String fmt = "0x%02X%s";
		String type = "uint8_t";

		for (int i = 0; i < data.length; i++)
		{
			int v = data[i];
			if (v > 255)
			{
				fmt = "0x%04X%s";
				type = "uint16_t";
				break;
			}
		}

		System.out.printf("static const %s %s[%d] = {\n   ", type, name, data.length);

		final int n = data.length;
		for (int i = 0; i < n; i++)
		{
			// Sixteen values go on each line; a newline follows indices 15, 31 and so on, and the
			// last value closes the array.
			System.out.printf(fmt, (int)data[i], i == n-1 ? "};\n" : (i & 15) == 15 ? ",\n   " : ", ");
		}
	}

	public static void
	writeToFile(String name, ByteBuffer bb)
	{
		// The position is restored in the finally block, so the caller's buffer reads the same
		// afterwards whether or not the write succeeded.
		int pos = bb.position();
		try
		{
			RandomAccessFile raf = new RandomAccessFile(name, "rw");
			try
			{
				FileChannel fc = raf.getChannel();
				try
				{
					int size = bb.remaining();
					fc.write(bb);
					// "rw" mode keeps existing content, so truncating to the bytes written removes
					// the tail of an older, longer file.
					fc.truncate(size);
				}
				finally
				{
					fc.close();
				}
			}
			finally
			{
				raf.close();
			}
		}
		catch (IOException ex)
		{
			// Failures are logged, not thrown, so callers cannot tell whether the file was
			// written.
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, "Could not write " + name, ex);
		}
		finally
		{
			bb.position(pos);
		}
	}
}
