/*
 * Sends each array write to one fixed remote address as a single UDP datagram, reusing one
 * DatagramPacket and the caller's socket. Single-byte writes are rejected, and closing the stream
 * closes the shared socket.
 */
package ch.uzh.csg.liveshift.svc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public class DatagramOutputStream extends OutputStream {
	DatagramPacket packet;
	DatagramSocket socket;
	
	public DatagramOutputStream(DatagramSocket localSocket, SocketAddress remoteAddress) {
		// The one-byte buffer is only a placeholder; every write swaps in the caller's data, and
		// only the remote address stays between calls.
		packet = new DatagramPacket(new byte[1], 1);
		packet.setSocketAddress(remoteAddress);
		socket = localSocket;
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException("This method is not supported");
	}
	
	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		if( socket.isClosed() ) {
			throw new IOException("Socket is closed, cannot write anything to it");
		}
		// Each call becomes exactly one datagram, so packet boundaries follow the caller's write
		// boundaries.
		packet.setData(buf, offset, length);
		socket.send(packet);
	}
	
	@Override
	public void close() {
		socket.close();
	}
}
