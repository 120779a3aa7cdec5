/*
 * Checks three command-line tools on small NAL units: the printer on a sample file, the extractor
 * on headers and layer ranges, and the rater on the packets it writes, the end marks it adds and
 * the time it takes.
 */
package ch.uzh.csg.liveshift.svc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SVCStreamToolsTest {
	/**
	 * Parsed by SVCPacket: SPS 7, PPS 8, PREFIX_IDR type 14 with idr_flag, IDR 5, EXT_IDR type 20
	 * with idr_flag and dependency_id 1, PREFIX and EXT the same without idr_flag, SLICE 1,
	 * SEQ_END 10, STREAM_END 11.
	 */
	static final byte[] SPS = { 0, 0, 0, 1, 0x67, 0x42 };
	static final byte[] PPS = { 0, 0, 0, 1, 0x68, 0x43 };
	static final byte[] PREFIX_IDR = { 0, 0, 0, 1, 0x6E, (byte)0xC0, 0x00, 0x07 };
	static final byte[] IDR = { 0, 0, 0, 1, 0x65, (byte)0x88, 0x11 };
	static final byte[] EXT_IDR = { 0, 0, 0, 1, 0x74, (byte)0xC0, 0x10, 0x07, 0x22 };
	static final byte[] PREFIX = { 0, 0, 0, 1, 0x6E, (byte)0x80, 0x00, 0x07 };
	static final byte[] SLICE = { 0, 0, 0, 1, 0x41, (byte)0x9A, 0x33 };
	static final byte[] EXT = { 0, 0, 0, 1, 0x74, (byte)0x80, 0x10, 0x07, 0x44 };
	static final byte[] SEQ_END = { 0, 0, 0, 1, 0x0A };
	static final byte[] STREAM_END = { 0, 0, 0, 1, 0x0B };

	@Test
	public void printerListsEveryPacketAndCountsBaseLayerFrames() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The printer writes to System.out, so it is captured here and restored in finally even if
		// main throws; the sample path is relative to the working directory.
		System.setOut(new PrintStream(printed, true));
		try {
			SVCStreamPrinter.main(new String[] { "jsvm-data/L2_stream.svc" });
		} finally {
			System.setOut(stdout);
		}
		String[] lines = printed.toString().split("\n");
		assertTrue(lines[0].contains("nal_type"));
		assertEquals(90*3 + 3, lines.length); // titles, 90 frames of three packets, blank, count
		assertEquals("90 frames detected in base layer.", lines[lines.length-1]);
	}

	@Test
	public void extractorCopiesHeadersOrALayerRange() throws Exception {
		byte[] stream = SVCStreamReaderTest.concat(SPS, PPS, PREFIX_IDR, IDR, EXT_IDR, SPS, PREFIX, SLICE, EXT);
		File in = File.createTempFile("extract", ".svc");
		File out = File.createTempFile("extract", ".svc");
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), stream);

		SVCStreamExtractor.main(new String[] { in.getPath(), out.getPath() });
		// With no layer arguments only the leading SPS and PPS are expected, not the later SPS.
		assertArrayEquals(SVCStreamReaderTest.concat(SPS, PPS), Files.readAllBytes(out.toPath()));
		SVCStreamExtractor.main(new String[] { in.getPath(), out.getPath(), "1", "1" });
		assertArrayEquals(SVCStreamReaderTest.concat(EXT_IDR, EXT), Files.readAllBytes(out.toPath()));
		SVCStreamExtractor.main(new String[] { in.getPath(), out.getPath(), "0", "0" });
		// IDR and SLICE have no extension, so their dependency_id is 0 and they fall in layer 0
		// with the type 14 units.
		assertArrayEquals(SVCStreamReaderTest.concat(PREFIX_IDR, IDR, PREFIX, SLICE), Files.readAllBytes(out.toPath()));
		SVCStreamExtractor.main(new String[] { in.getPath(), out.getPath(), "0" });
		// A single layer argument is expected to leave the output empty.
		assertEquals(0, out.length());
	}

	@Test
	public void raterWritesEachPacketWithEndMarksAtItsPace() throws Exception {
		byte[] stream = SVCStreamReaderTest.concat(PREFIX_IDR, IDR, PREFIX, SLICE, PREFIX, SLICE, PREFIX_IDR, IDR);
		final List<byte[]> writes = new ArrayList<byte[]>();
		OutputStream out = new OutputStream() {
			// Failing on single bytes requires each packet to arrive in one array write.
			public void write(int b) { fail("single bytes written"); }
			public void write(byte[] b, int off, int len) { writes.add(Arrays.copyOfRange(b, off, off+len)); }
		};
		long start = System.currentTimeMillis();
		SVCStreamRater.stream_rate(new ByteArrayInputStream(stream), out, 20.0);
		long elapsed = System.currentTimeMillis() - start;
		// A sequence end is expected before each PREFIX_IDR and a stream end after the last
		// packet.
		byte[][] expected = { SEQ_END, PREFIX_IDR, IDR, PREFIX, SLICE, PREFIX, SLICE, SEQ_END, PREFIX_IDR, IDR, STREAM_END };
		assertEquals(expected.length, writes.size());
		for( int i = 0; i < expected.length; i++ ) assertArrayEquals("write "+i, expected[i], writes.get(i));
		// At 20 fps frames are 50 ms apart, so four frames need three gaps, at least 150 ms less
		// 10 ms slack; under a second rules out a stall.
		assertTrue("4 frames at 20 fps took "+elapsed+" ms", elapsed >= 3*50 - 10 && elapsed < 1000);
	}
}
