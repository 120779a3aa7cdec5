/*
 * Reads an SVC stream, prints one row per packet under a header row, then prints how many packets
 * had NAL type 14.
 */
package ch.uzh.csg.liveshift.svc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVCStreamPrinter {
	public static void print_stream(InputStream in) throws IOException {
		SVCStreamReader ssr = new SVCStreamReader(in);
		
		SVCPacket.print_header();
		int frames = 0;
		// Every packet is printed, header packets included, unlike the extractor.
		while( !ssr.isFinished ) {
			SVCPacket packet = ssr.readPacket();
			packet.print();
			if( packet.nal_type == 14 ) { // base layer starts
				frames++;
			}
		}
		System.out.println();
		System.out.println( frames+" frames detected in base layer."); 
	}
	
	public static void main(String[] args) throws Exception {
		FileInputStream fis = new FileInputStream(args[0]);
		print_stream(fis);
	}
}
