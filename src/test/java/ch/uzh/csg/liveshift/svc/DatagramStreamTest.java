/*
 * Sends three writes over loopback UDP and checks that each arrives as one datagram, that a bulk
 * read stops at the datagram's end, that SVCStreamReader rebuilds whole packets from later
 * datagrams, and that close ends a blocked read.
 */
package ch.uzh.csg.liveshift.svc;

import static org.junit.Assert.*;

import ch.uzh.csg.liveshift.svc.ext.DatagramInputStream;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class DatagramStreamTest {
	@Test(timeout = 10000)
	public void eachWriteArrivesAsOneDatagramAndPacketsComeBackWhole() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramInputStream in = new DatagramInputStream(receiver);
		DatagramOutputStream out = new DatagramOutputStream(new DatagramSocket(),
				new InetSocketAddress(InetAddress.getLoopbackAddress(), receiver.getLocalPort()));
		// Filling with 7 keeps any start code out of the body, and 60000 bytes fit the 64 KiB
		// receive buffer, so it comes back as one packet.
		byte[] big = new byte[60000];
		Arrays.fill(big, (byte)7);
		big[0] = big[1] = big[2] = 0;
		big[3] = 1;
		big[4] = 0x41;
		out.write(SVCStreamToolsTest.PREFIX_IDR);
		out.write(big);
		out.write(SVCStreamToolsTest.SEQ_END);

		byte[] buf = new byte[100];
		// read copies at most the rest of the current datagram, so 8 of the 100 bytes asked for
		// arrive.
		assertEquals(SVCStreamToolsTest.PREFIX_IDR.length, in.read(buf, 0, buf.length));
		assertArrayEquals(SVCStreamToolsTest.PREFIX_IDR, Arrays.copyOf(buf, SVCStreamToolsTest.PREFIX_IDR.length));

		SVCStreamReader ssr = new SVCStreamReader(in);
		assertArrayEquals(big, ssr.readPacket().raw);
		// The sequence end is only known to be over once the next start code is read, so without
		// this datagram the next readPacket would block.
		out.write(SVCStreamToolsTest.STREAM_END);
		assertArrayEquals(SVCStreamToolsTest.SEQ_END, ssr.readPacket().raw);

		assertEquals(0x0B, in.read()); // the rest of the stream end after its start code
		// close() ends a read that waits for the next datagram
		new Thread(() -> { sleep(200); in.close(); }).start();
		try {
			in.read();
			fail("read went on after close");
		} catch( IOException expected ) {}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch( InterruptedException e ) {}
	}
}
