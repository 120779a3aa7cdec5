/*
 * Command-line tool that copies selected parts of an SVC packet stream from one file to another,
 * printing a row for each copied packet. With two arguments it copies the leading header packets;
 * with four it copies non-header packets whose dependency_id lies in a range.
 */
package ch.uzh.csg.liveshift.svc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SVCStreamExtractor {
	public static void extract_layer(InputStream in, OutputStream out, int from, int to) throws IOException {
		SVCStreamReader ssr = new SVCStreamReader(in);
		SVCPacket.print_header();
		while( !ssr.isFinished ) {
			SVCPacket packet = ssr.readPacket();
			if( packet.isHeader() ) continue;
			// The range is inclusive: from=0, to=1 keeps dependency_id 0 and 1 and skips 2.
			if( packet.dependency_id > to || packet.dependency_id < from ) continue;
			packet.print();
			out.write(packet.raw);
		}
	}
	public static void extract_header(InputStream in, OutputStream out) throws Exception {
		SVCStreamReader ssr = new SVCStreamReader(in);
		
		SVCPacket.print_header();
		while( !ssr.isFinished ) {
			SVCPacket packet = ssr.readPacket();
			// Copying stops at the first non-header packet, so header packets after it are never
			// copied.
			if( !packet.isHeader() ) break;
			packet.print();
			out.write(packet.raw);
		}
	}
	
	public static void main(String[] args) throws Exception {
		FileInputStream fis = new FileInputStream(args[0]);
		FileOutputStream fos = new FileOutputStream(args[1]);
		// Any other argument count opens both files but writes nothing.
		if( args.length == 2 ) {
			extract_header(fis, fos);
		} else if( args.length == 4 ) {
			int from = Integer.valueOf(args[2]);
			int to = Integer.valueOf(args[3]);
			extract_layer(fis, fos, from, to);
		}
	}
}
