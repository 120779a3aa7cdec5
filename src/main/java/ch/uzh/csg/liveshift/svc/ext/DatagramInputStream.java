package ch.uzh.csg.liveshift.svc.ext;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * The receiving twin of DatagramOutputStream: the bytes of each datagram the socket receives, in
 * turn. Waits for the next datagram only when the current one is used up.
 */
public class DatagramInputStream extends InputStream {
	DatagramSocket socket;
	DatagramPacket packet;
	byte[] buffer = new byte[64*1024];
	int pos = 0;
	int length = 0;

	public DatagramInputStream(DatagramSocket socket) {
		this.socket = socket;
		packet = new DatagramPacket(buffer, buffer.length);
	}

	private void fill() throws IOException {
		while( pos >= length ) {
			packet.setLength(buffer.length);
			socket.receive(packet);
			pos = 0;
			length = packet.getLength();
		}
	}

	@Override
	public int read() throws IOException {
		fill();
		return buffer[pos++] & 0xff;
	}

	@Override
	public int read(byte[] buf, int offset, int len) throws IOException {
		if( len == 0 ) return 0;
		fill();
		int count = Math.min(len, length - pos);
		System.arraycopy(buffer, pos, buf, offset, count);
		pos += count;
		return count;
	}

	@Override
	public void close() {
		socket.close();
	}
}
