/*
 * Reassembles RTP JPEG packets (payload type 26) into frames and hands them to a pool of decoder
 * threads, then gives the decoded images back in arrival order. handlePacket fills pooled
 * FrameBuffers and moves complete ones from emptyBuffers to readyBuffers. Decoder threads take
 * them with getReadyBuf, which stamps a sequence number on the DecodedJPEG they got from getImage.
 * takeReadyImage releases images only in sequence order, and returnImage recycles them. Calls go
 * construct, start, take/return, then stop.
 */
package de.elnerio.mjpegreceiver;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class MJPEGReceiver implements RTPReceiver.Listener {
		
	/**
	 * Capacity of both frame queues, so 20 frames of 1 MiB each are preallocated.
	 */
	private static final int QUEUE_SIZE = 20;
	
	private static final int NUM_IMAGES = 16;
	
	private final DecoderFactory<?> factory;
	
	private final ArrayBlockingQueue<FrameBuffer> emptyBuffers;
	private final ArrayBlockingQueue<FrameBuffer> readyBuffers;
	
	private final AtomicInteger imagesLost;
	private final AtomicInteger partialImages;
	
	private final Object readyLock = new Object();
	private FrameBuffer curRcvBuffer;
	private int nextEmptyImageSeqNr;
	/**
	 * Sequence number that takeReadyImage must see next, so images are never handed out of order.
	 */
	private int nextReadyImageSeqNr;
	/**
	 * Set once a fragment of the current frame is missing; the frame is then discarded at its
	 * marker packet.
	 */
	private boolean packetLost;
	
	// JPEG buffers not in use
	private final ArrayBlockingQueue<DecodedJPEG> emptyImages;
	
	// JPEG decoder threads
	private final AbstractDecoder[] decoders;
	
	private final Thread[] threads;
	
	public MJPEGReceiver(DecoderFactory<?> factory) {
		this.factory = factory;
		
		emptyBuffers = new ArrayBlockingQueue<>(QUEUE_SIZE);
		readyBuffers = new ArrayBlockingQueue<>(QUEUE_SIZE);
		
		// stats
		imagesLost = new AtomicInteger();
		partialImages = new AtomicInteger();
		
		// fill empty queue
		int frameSize = 1048576;
		
		while(emptyBuffers.remainingCapacity() > 0) {
			if(!emptyBuffers.offer(new FrameBuffer(frameSize))) {
				getLogger().warning("Failed to add empty packet to queue");
				break;
			}
		}

		// create decoders and their threads
		factory.prepare();
		
		int numDecoders = factory.getNumDecoders();
		decoders = new AbstractDecoder[numDecoders];
		threads = new Thread[numDecoders];
		
		for(int i = 0; i < numDecoders; i++) {
			decoders[i] = factory.createDecoder(this);
			threads[i] = new Thread(decoders[i], "Decoder " + i);
		}		
		
		// create full queue
		emptyImages = new ArrayBlockingQueue<>(NUM_IMAGES);
		// The loop ends only when the pool holds NUM_IMAGES images; an image that could not be
		// queued is released instead of mapped.
		while(emptyImages.remainingCapacity() > 0) {
			DecodedJPEG img = factory.createDecodedJPEG();
			if(!emptyImages.offer(img)) {
				img.release();
				continue;
			} else {
				// only map queued images
				img.map();
			}
		}
	}
	
	public void start() {
		for(Thread t : threads) {
			t.start();
		}
	}
	
	/**
	 * Threads are interrupted and joined before any image is released, so no decoder still writes
	 * into them. Images held by the caller are not released here.
	 */
	public void stop() {
		int numThreads = threads.length;
		for(int i = 0; i < numThreads; i++) {
			threads[i].interrupt();
		}
		
		// should be awaken sometimes now
		for(int i = 0; i < threads.length; i++) {
			Utils.joinThread(threads[i]);
			threads[i] = null;
		}
		
		releaseImages(emptyImages);
		
		int numDecoders = decoders.length;
		for(int i = 0; i < numDecoders; i++) {
			releaseImages(decoders[i].readyImages);
			decoders[i].release();
			decoders[i] = null;
		}
		
		factory.release();
	}
	
	private static void releaseImages(Queue<DecodedJPEG> queue) {		
		DecodedJPEG img;
		while((img = queue.poll()) != null) {
			img.release();
		}
	}
	
	public int getImagesLost() {
		return imagesLost.get();
	}
	
	public int getPartialImages() {
		return partialImages.get();
	}
	
	@Override
	public void handlePacket(ByteBuffer data, boolean marker, int payloadType, boolean lost) {
		// check for MJPEG packet
		if(data.remaining() <= 8 || data.limit() < 20 || payloadType != 26) {
			// not for us
			return;
		}
		
		// get jpeg offset
		final int offset = (data.get(13) & 0xff) << 16
				| (data.get(14) & 0xff) << 8
				| (data.get(15) & 0xff);

		// skip JPEG header
		data.position(20);
		
		if(curRcvBuffer != null && lost) {
			if(!packetLost) {
				partialImages.incrementAndGet();
			}
			packetLost = true;
		}
		
		if(curRcvBuffer != null && !packetLost) {
			// The fragment offset must equal the bytes stored so far: after a first packet of 1400
			// bytes, the next must carry offset 1400.
			if(offset != curRcvBuffer.offset) {
				// lost fragment. Skip
				partialImages.incrementAndGet();
				packetLost = true;
			} else {
				// store data, but only if we have had no fragment loss
				curRcvBuffer.put(data);
			}
		}
		
		// The marker ends a frame. Until the first marker there is no buffer, so packets of that
		// frame are dropped. A frame with no free buffer is dropped whole and counted as lost.
		if(marker) {
			if(packetLost) {
				// just stop writing to that buffer. Wait for next image
				packetLost = false;
				curRcvBuffer.clear();
			} else if(curRcvBuffer != null && curRcvBuffer.offset > 0) {
				// The header fields are taken from the last packet of the frame.
				curRcvBuffer.evenField = data.get(12) == 0x02;
				curRcvBuffer.q = data.get(17) & 0xff;
				curRcvBuffer.widthDCT = data.get(18) & 0xff;
				curRcvBuffer.heightDCT = data.get(19) & 0xff;

				readyBuffers.add(curRcvBuffer);
				
				curRcvBuffer = null;
			}
			
			// get new buffer
			if(curRcvBuffer == null) {
				curRcvBuffer = emptyBuffers.poll();
				
				if(curRcvBuffer != null) {
					curRcvBuffer.clear();
				} else {
					imagesLost.incrementAndGet();
				}
			}
		}
	}
	
	FrameBuffer getReadyBuf(DecodedJPEG jpeg) throws InterruptedException {
		FrameBuffer buf;
		
		// handle sequence numbers
		synchronized(readyLock) {
			// Taking the frame and numbering the image under one lock keeps sequence numbers in
			// frame order across decoder threads.
			buf = readyBuffers.take();
			jpeg.setSeqNr(nextEmptyImageSeqNr++);
		}
		
		return buf;
	}
	
	void putEmptyBuf(FrameBuffer buf) throws InterruptedException {
		emptyBuffers.put(buf);
	}
	
	DecodedJPEG getImage() throws InterruptedException {
		
		DecodedJPEG img;
		
		img = emptyImages.take();
		// Waits until the image's mapping is done before a decoder writes into it.
		img.waitForMap();
		
		return img;
	}
	
	public DecodedJPEG takeReadyImage() {
		for(AbstractDecoder decoder : decoders) {
			decoder.poll();
		}
		
		// If the next number is at no queue head or is not yet complete, the result is null even
		// when later images are done. Example: the next number is 4 and it is still decoding while
		// 5 is ready, so the result is null.
		for(AbstractDecoder decoder : decoders) {
			ArrayBlockingQueue<DecodedJPEG> readyImages = decoder.readyImages;
			DecodedJPEG img = readyImages.peek();
			if(img != null
			&& img.getSeqNr() == nextReadyImageSeqNr
			&& img.isComplete()) {
				readyImages.remove();
				nextReadyImageSeqNr++;
				return img;
			}
		}
		
		return null;
	}
	
	public void returnImage(DecodedJPEG img) {
		emptyImages.add(img);
	}

	/**
	 * offset is both the write position and the byte count that incoming fragment offsets are
	 * checked against.
	 */
	static final class FrameBuffer {
		
		final byte[] buffer;
		
		// output write position
		int offset;
		
		int q;
		int widthDCT;
		int heightDCT;
		
		boolean evenField;
		
		FrameBuffer(int size) {
			this.buffer = new byte[size];
		}
		
		public FrameBuffer clear() {
			offset = 0;
			return this;
		}
		
		public boolean hasRemaining() {
			return offset < buffer.length;
		}
		
		public int remaining() {
			return buffer.length - offset;
		}
		
		public FrameBuffer put(ByteBuffer src) {
			// Bytes beyond the buffer's capacity are left unread in src and dropped silently.
			int amount = Math.min(src.remaining(), remaining());
			src.get(buffer, offset, amount);
			offset += amount;
			
			return this;
		}
	}
	
	static Logger getLogger() {
		return Logger.getLogger(MJPEGReceiver.class.getName());
	}
}
