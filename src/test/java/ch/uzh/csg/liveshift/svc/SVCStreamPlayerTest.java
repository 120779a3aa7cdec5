/*
 * Runs SVCStreamPlayer over segments separated by end markers, with /bin/cp or /bin/false as
 * decoder, and checks its output, that segment files get closed, and that stop ends a player
 * blocked on a socket.
 */
package ch.uzh.csg.liveshift.svc;

import static ch.uzh.csg.liveshift.svc.SVCStreamToolsTest.*;
import static ch.uzh.csg.liveshift.svc.SVCStreamReaderTest.concat;
import static org.junit.Assert.*;

import ch.uzh.csg.liveshift.svc.ext.DatagramInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SVCStreamPlayerTest {
	static final byte[] HEADER = concat(SPS, PPS);
	static final byte[] SEG1 = concat(PREFIX_IDR, IDR, EXT_IDR, PREFIX, SLICE, EXT);
	static final byte[] SEG2 = concat(PREFIX_IDR, IDR, EXT_IDR);
	static final byte[] SEG3 = concat(PREFIX_IDR, IDR, PREFIX, SLICE);
	/**
	 * The SEG1 after STREAM_END is expected in the output only when stream ends are not allowed.
	 */
	static final byte[] STREAM = concat(SEQ_END, SEG1, SEQ_END, SEG2, SEQ_END, SEG3, STREAM_END, SEQ_END, SEG1);
	static File header;

	@BeforeClass
	public static void writeHeader() throws Exception {
		header = File.createTempFile("header", ".svc");
		header.deleteOnExit();
		Files.write(header.toPath(), HEADER);
	}

	/**
	 * Joining the player thread means the returned bytes are all it wrote before ending.
	 */
	static byte[] play(InputStream in, String decoder, boolean allowStreamEnds) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SVCStreamPlayer player = new SVCStreamPlayer(in, out, new File(decoder), header, allowStreamEnds);
		player.start();
		player.join();
		return out.toByteArray();
	}

	static long openSegmentFiles() throws Exception {
		// Linux only: counts open descriptors whose link target contains liveshift_svc_; a
		// descriptor that closes between listing and reading its link counts as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().contains("liveshift_svc_");
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test(timeout = 20000)
	public void decodesSegmentsAfterTheHeaderInOrder() throws Exception {
		long open = openSegmentFiles();
		// Each segment is expected after a copy of the header, with no end markers.
		assertArrayEquals(concat(HEADER, SEG1, HEADER, SEG2, HEADER, SEG3),
				play(new ByteArrayInputStream(STREAM), "/bin/cp", true));
		// without allowStreamEnds a stream end only ends a segment
		assertArrayEquals(concat(HEADER, SEG1, HEADER, SEG2, HEADER, SEG3, HEADER, SEG1),
				play(new ByteArrayInputStream(STREAM), "/bin/cp", false));
		// every segment's temporary files are closed once they are played
		assertTrue(openSegmentFiles() <= open);
	}

	@Test(timeout = 20000)
	public void failingDecoderStillLetsThePlayerEnd() throws Exception {
		// /bin/false writes nothing; join must still return within the timeout.
		assertEquals(0, play(new ByteArrayInputStream(STREAM), "/bin/false", true).length);
	}

	@Test(timeout = 20000)
	public void stopEndsThePlayerWhileItWaitsForInput() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// No start code follows the PREFIX_IDR, so the player stays blocked in receive until stop.
		byte[] first = concat(SEQ_END, PREFIX_IDR);
		new DatagramSocket().send(new DatagramPacket(first, first.length, socket.getLocalSocketAddress()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SVCStreamPlayer player = new SVCStreamPlayer(new DatagramInputStream(socket), out, new File("/bin/cp"), header, true);
		player.start();
		Thread.sleep(300);
		player.stop();
		player.join();
		// stop is expected to close the socket; no segment was finished, so nothing was written.
		assertTrue(socket.isClosed());
		assertEquals(0, out.size());
	}
}
