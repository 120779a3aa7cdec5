/*
 * Checks that SVCStreamReader splits at three- and four-byte start codes, returns every input byte
 * in order across its packets, reports the end and passes input errors on, and that SVCPacket
 * reads type, idr_flag and dependency_id from the NAL header.
 */
package ch.uzh.csg.liveshift.svc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class SVCStreamReaderTest {
	/**
	 * Joins arrays in argument order; the other tests import it to build streams.
	 */
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for( byte[] part : parts ) out.writeBytes(part);
		return out.toByteArray();
	}

	@Test
	public void splitsAtBothStartCodesAndGivesTheInputBack() throws IOException {
		// four zeros then 01: the last three and 01 start the slice, the first zero stays behind
		byte[] sps = { 0, 0, 0, 1, 0x67, 0x42, 0, 0 };
		byte[] slice = { 0, 0, 1, 0x65, (byte)0x88, 0, 0, 3, 1 }; // 00 00 03 is no start code
		byte[] ext = { 0, 0, 0, 1, 0x74, (byte)0xC0, 0x10, 0 };   // type 20, idr, dependency_id 1
		byte[] input = concat(sps, slice, ext);
		SVCStreamReader ssr = new SVCStreamReader(new ByteArrayInputStream(input));
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		int[] types = new int[3], lengths = new int[3];
		for( int i = 0; i < 3; i++ ) {
			assertFalse(ssr.isFinished);
			SVCPacket packet = ssr.readPacket();
			types[i] = packet.nal_type;
			lengths[i] = packet.raw.length;
			copy.writeBytes(packet.raw);
		}
		assertTrue(ssr.isFinished);
		assertNull(ssr.readPacket());
		assertNull(ssr.readPacket());
		assertArrayEquals(new int[] { 7, 5, 20 }, types);
		// sps loses the zero lent to the slice, 8-1 = 7; the slice gains it, 9+1 = 10; ext keeps
		// 8, its trailing zero flushed at end of input.
		assertArrayEquals(new int[] { 7, 10, 8 }, lengths);
		assertArrayEquals(input, copy.toByteArray());

		// With no start code at all, as in empty input or 05 00 00, the reader is finished at once
		// and those bytes are dropped.
		assertTrue(new SVCStreamReader(new ByteArrayInputStream(new byte[0])).isFinished);
		assertTrue(new SVCStreamReader(new ByteArrayInputStream(new byte[] { 5, 0, 0 })).isFinished);
	}

	@Test(expected = IOException.class)
	public void inputErrorsReachTheCaller() throws IOException {
		InputStream failing = new InputStream() {
			int n = 0;
			public int read() throws IOException {
				// A start code and three bytes, then a throw during the first readPacket.
				if( n++ < 6 ) return new byte[] { 0, 0, 1, 0x41, 0x22, 0x33 }[n-1];
				throw new IOException("gone");
			}
		};
		new SVCStreamReader(failing).readPacket();
	}

	@Test
	public void packetFieldsFollowTheNalHeader() {
		// 0x6E & 0x1f = 14; 0xC0 has bit 0x40, so idr; (0x20 >> 4) & 7 = 2.
		SVCPacket prefix = new SVCPacket(new byte[] { 0, 0, 1, 0x6E, (byte)0xC0, 0x20, 0 });
		assertEquals(14, prefix.nal_type);
		assertTrue(prefix.idr_flag);
		assertEquals(2, prefix.dependency_id);
		SVCPacket nonIdr = new SVCPacket(new byte[] { 0, 0, 0, 1, 0x74, (byte)0x80, 0x10, 0 });
		assertFalse(nonIdr.idr_flag);
		assertEquals(1, nonIdr.dependency_id);
		// Type 5 sets idr_flag without reading the extension, so dependency_id stays 0 although
		// 0x70 would give 7.
		SVCPacket idr = new SVCPacket(new byte[] { 0, 0, 1, 0x65, (byte)0xC0, 0x70 });
		assertTrue(idr.idr_flag);
		assertEquals(0, idr.dependency_id);
		SVCPacket slice = new SVCPacket(new byte[] { 0, 0, 1, 0x41, (byte)0xC0, 0x70 });
		assertFalse(slice.idr_flag);

		int[] headers = { 6, 7, 8, 15 };
		for( int type : headers ) assertTrue(new SVCPacket(new byte[] { 0, 0, 1, (byte)type }).isHeader());
		assertFalse(slice.isHeader() || slice.isEnd() || prefix.isHeader());

		SVCPacket end = new SVCPacket();
		end.setSequenceEnd();
		assertTrue(end.isEnd() && !end.isStreamEnd());
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x0A }, end.raw);
		end.setStreamEnd();
		assertTrue(end.isEnd() && end.isStreamEnd());
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x0B }, end.raw);
		// Parsing skips three zeros and the 01, then 0x0B & 0x1f = 11.
		assertEquals(11, new SVCPacket(end.raw).nal_type);
	}
}
