package ch.uzh.csg.liveshift.svc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits an Annex B byte stream at its start codes, 00 00 01 or 00 00 00 01, into packets. Reads
 * one byte at a time, and no further than the start code that ends the current packet, so it can
 * sit on a socket.
 */
public class SVCStreamReader {
	/** True once the packet just returned was the last one, or the input holds none. */
	public boolean isFinished;
	private InputStream in;
	/** The start code of the next packet, already read. */
	private byte[] nextStartCode;

	public SVCStreamReader(InputStream in) throws IOException {
		this.in = in;
		ByteArrayOutputStream skipped = new ByteArrayOutputStream();
		isFinished = !readUntilStartCode(skipped);
	}

	/**
	 * Returns the next packet, or null when none is left.
	 */
	public SVCPacket readPacket() throws IOException {
		if( isFinished ) return null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(nextStartCode);
		isFinished = !readUntilStartCode(buf);
		return new SVCPacket(buf.toByteArray());
	}

	/**
	 * Copies bytes to buf until a start code or the end of input. The start code is left out of
	 * buf and kept in nextStartCode, with one leading zero when it has four bytes. Returns false
	 * at the end of input.
	 */
	private boolean readUntilStartCode(ByteArrayOutputStream buf) throws IOException {
		int zeros = 0;
		while( true ) {
			int b = in.read();
			if( b == -1 ) {
				for( ; zeros > 0; zeros-- ) buf.write(0);
				return false;
			}
			if( b == 1 && zeros >= 2 ) {
				int codeZeros = Math.min(zeros, 3);
				for( zeros -= codeZeros; zeros > 0; zeros-- ) buf.write(0);
				nextStartCode = new byte[codeZeros+1];
				nextStartCode[codeZeros] = 1;
				return true;
			}
			if( b == 0 ) {
				zeros++;
				continue;
			}
			for( ; zeros > 0; zeros-- ) buf.write(0);
			buf.write(b);
		}
	}
}
