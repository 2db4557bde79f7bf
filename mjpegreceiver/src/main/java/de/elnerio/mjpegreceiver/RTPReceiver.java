/*
 * Receives UDP datagrams, optionally from a multicast group, and passes RTP payloads to a Listener
 * on a second thread. A fixed pool of direct buffers moves between two bounded queues. The network
 * thread fills an empty buffer with one datagram and queues it as ready. The parser thread checks
 * the header, tracks sequence gaps, calls the listener and hands the buffer back. start launches
 * both threads, and stop interrupts and joins them before closing the channel.
 */
package de.elnerio.mjpegreceiver;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple RTP receiver for MJPEG streams.
 */
public class RTPReceiver
{
	public static final int PORT = 5040;

	/** Size of each pre-allocated receive buffer */
	private static final int MAX_PACKET_SIZE = 1536;

	/**
	 * Number of empty packets pre-allocated.
	 */
	private static final int QUEUE_SIZE = 128;


	private final DatagramChannel channel;
	private final ArrayBlockingQueue<ByteBuffer> emptyPacketsQueue;
	private final ArrayBlockingQueue<ByteBuffer> readyPacketsQueue;

	private final Thread netThread;
	private final Thread rtpThread;
	private final AtomicInteger packetsLost;

	/**
	 * When non-null, packets are copied here from the one carrying the third marker bit onward,
	 * and written out once the array is full.
	 */
	private ByteBuffer[] udpBuffersForFile;
	private int curBufferIdx;
	private int numMpackets;
	/**
	 * -1 means no packet has been seen yet, so the first packet is never counted as lost.
	 */
	private int expectedSeqNr;
	private Listener listener;

	public
	RTPReceiver(int port, InetAddress multicastAddr, NetworkInterface netif) throws IOException
	{
		channel = DatagramChannel.open();
		DatagramSocket socket = channel.socket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		// The OS may grant a different size, which is why the effective value is printed below.
		socket.setReceiveBufferSize(1024*1024);

		if (multicastAddr != null)
		{
			if (netif != null)
			{
				channel.join(multicastAddr, netif);
			}
			else
			{
				// try to join multicast on any IF
				Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
				// Joins on each up, non-loopback, multicast-capable interface; a failed join is
				// reported and the loop continues.
				while (e.hasMoreElements())
				{
					netif = e.nextElement();
					if (!netif.isLoopback() && netif.isUp() && netif.supportsMulticast())
					{
						try
						{
							channel.join(multicastAddr, netif);

							System.out.println("Joined multicast on IF " + netif.getDisplayName());
						}
						catch (IOException ex)
						{
							System.out.println("Failed to join multicast on IF " + netif.getDisplayName());
						}
					}
				}
			}
		}
		System.out.println("SO_RCVBUF = " + socket.getReceiveBufferSize());

		emptyPacketsQueue = new ArrayBlockingQueue<ByteBuffer>(QUEUE_SIZE);
		readyPacketsQueue = new ArrayBlockingQueue<ByteBuffer>(QUEUE_SIZE);
		while (emptyPacketsQueue.remainingCapacity() > 0)
		{
			if (!emptyPacketsQueue.offer(ByteBuffer.allocateDirect(MAX_PACKET_SIZE)))
			{
				getLogger().warning("Failed to add empty packet to queue");
				break;
			}
		}

		packetsLost = new AtomicInteger();
		expectedSeqNr = -1;

		netThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				netMain();
			}
		}, "UDP Receiver");
		netThread.setPriority(Thread.MAX_PRIORITY);

		rtpThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				rtpMain();
			}
		}, "RTP Parser");
	}

	public synchronized void
	start(Listener listener)
	{
		if (listener == null) throw new NullPointerException("listener");

		this.listener = listener;

		rtpThread.start();
		netThread.start();
	}

	public void
	stop()
	{
		Utils.joinThread(rtpThread);
		Utils.joinThread(netThread);

		Utils.close(channel);
	}

	public int
	getPacketsLost()
	{
		return packetsLost.get();
	}


	void
	netMain()
	{
		// Interrupting this thread ends the loop quietly: in take or put it raises
		// InterruptedException, and in receive it closes the channel and raises
		// ClosedByInterruptException.
		try
		{
			for (;;)
			{
				ByteBuffer packet = emptyPacketsQueue.take();
				packet.clear();
				// A datagram longer than MAX_PACKET_SIZE is cut to the buffer size. While the pool
				// is empty this thread waits in take, and datagrams collect in the socket buffer.
				channel.receive(packet);
				packet.flip();
				readyPacketsQueue.put(packet);
			}
		}
		catch (InterruptedException ex)
		{
		}
		catch (ClosedByInterruptException ex)
		{
		}
		catch (Exception ex)
		{
			getLogger().log(Level.SEVERE, "Exception in netMain", ex);
		}
	}

	void
	rtpMain()
	{
		try
		{
			for (;;)
			{
				ByteBuffer packet = readyPacketsQueue.take();
				try
				{
					parsePacket(packet);
				}
				finally
				{
					// The buffer goes back to the pool even if parsing throws, so the listener
					// must not keep it after handlePacket returns.
					emptyPacketsQueue.put(packet);
				}
			}
		}
		catch (InterruptedException ex)
		{
		}
		catch (Exception ex)
		{
			getLogger().log(Level.SEVERE, "Exception in rtpMain", ex);
		}
	}

	private void
	parsePacket(ByteBuffer packet)
	{
		int pktLen = packet.limit();

		// A first byte of exactly 0x80 means RTP version 2 with no padding, no extension and no
		// CSRCs, so the header is exactly 12 bytes.
		if (pktLen <= 12 || getU8(packet, 0) != 0x80) return;

		boolean lost = false;
		boolean m = test(packet, 1, 0x80, 0x80);
		int tp = packet.get(1) & 0x7f;
		int seqNumber = getU16(packet, 2);

		// A gap of any size adds one: expecting 10 and receiving 13 counts one loss, and the next
		// expected number wraps from 65535 to 0.
		if (expectedSeqNr >= 0 && expectedSeqNr != seqNumber)
		{
			 packetsLost.incrementAndGet();
			 lost = true;
		}

		expectedSeqNr = (seqNumber+1)&0xffff;

		if (m) numMpackets++;

		if (udpBuffersForFile != null && numMpackets > 2)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(pktLen);
			bb.put(packet);
			bb.clear();
			udpBuffersForFile[curBufferIdx++] = bb;
			if (curBufferIdx == udpBuffersForFile.length)
			{
				writePacketsToFile();
				udpBuffersForFile = null;
			}
		}

		if (listener != null)
		{
			packet.position(12);

			listener.handlePacket(packet, m, tp, lost);
		}
	}

	private void
	writePacketsToFile()
	{
		for (int i = 0; i < udpBuffersForFile.length; i++)
		{
			Utils.writeToFile(String.format("rtp_packets/%04d.bin", i), udpBuffersForFile[i]);
		}
	}


	private static int
	getU8(ByteBuffer packet, int idx)
	{
		return packet.get(idx) & 0xff;
	}

	private static int
	getU16(ByteBuffer packet, int idx)
	{
		// Reads big-endian, the buffer default and RTP's byte order, giving 0..65535.
		return packet.getChar(idx);
	}

	private static boolean
	test(ByteBuffer packet, int idx, int mask, int exp)
	{
		return (packet.get(idx) & mask) == exp;
	}

	private static Logger
	getLogger()
	{
		return Logger.getLogger(RTPReceiver.class.getName());
	}

	public interface Listener
	{
		/** @param packet RTP packet with position set to the end of the fixed RTP header */
		void
		handlePacket(ByteBuffer packet, boolean marker, int payloadType, boolean lost);
	}
}
