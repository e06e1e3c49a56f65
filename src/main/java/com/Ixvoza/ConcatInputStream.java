/*
 * A producer adds streams and finally calls lastInputStreamAdded while a consumer reads. Every
 * method holds the object's lock. wait releases that lock, so a blocked reader still lets
 * addInputStream through.
 */
package com.Ixvoza;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * Reads the streams added to it one after the other, closing each at its end. A reader that runs
 * out of streams waits for the next one until lastInputStreamAdded is called.
 */
class ConcatInputStream extends InputStream {
	private final ArrayList<InputStream> streams = new ArrayList<InputStream>();
	private boolean complete;

	synchronized void addInputStream(InputStream is){
		streams.add(is);
		notifyAll();
	}

	synchronized void lastInputStreamAdded(){
		complete = true;
		notifyAll();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// The single-byte read goes through the array read. The mask yields 0..255, so a 0xFF byte
		// is never mistaken for the end (-1).
		return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		while (true){
			if (!streams.isEmpty()){
				// The lock is held during this read, so adding a stream blocks until the current
				// stream's read returns.
				int n = streams.get(0).read(b, off, len);
				if (n >= 0)
					return n;
				// Only end of stream (-1) moves on to the next stream; the finished one is closed
				// and dropped.
				streams.remove(0).close();
			} else if (complete)
				return -1;
			else try {
				// addInputStream or lastInputStreamAdded wakes the reader, and the loop then
				// checks both conditions again.
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		while (!streams.isEmpty())
			streams.remove(0).close();
	}
}
