/*
 * Replays an SVC stream at a fixed frame rate by sleeping before each packet with NAL type 14. It
 * inserts an extra packet before each such IDR packet and a final packet when the input ends.
 */
package ch.uzh.csg.liveshift.svc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SVCStreamRater {
	public static void stream_rate(InputStream in, OutputStream out, double fps) throws IOException, InterruptedException {
		assert( fps > 0 );
		assert( fps < 1000 );
		// For 30 fps, 1000 / 30.0 truncates to 33 ms.
		final long interval = (long)(1000 / fps);
		long oldtime = System.currentTimeMillis();
		long wait = 0;
		SVCStreamReader ssr = new SVCStreamReader(in);
		
		SVCPacket endPacket = new SVCPacket();
		endPacket.setSequenceEnd();
		while( !ssr.isFinished ) {
			SVCPacket packet = ssr.readPacket();
			if( packet.nal_type == 14 ) { // base layer starts
				if( packet.idr_flag ) {
					// The packet built by setSequenceEnd is sent before each base-layer IDR
					// packet; SVCStreamPlayer uses end packets like this to split tasks.
					out.write(endPacket.raw);
				}
				long time = System.currentTimeMillis();
				long diff = time-oldtime;
				// carry over any lag from the previous frame
				wait = interval - diff + ((wait < 0)?wait:0);
				if( wait > 0 ) Thread.sleep(wait);
				oldtime = System.currentTimeMillis(); 
			}
			out.write(packet.raw);
		}
		// The same packet object is changed and sent once more to mark the end of the stream.
		endPacket.setStreamEnd();
		out.write(endPacket.raw);
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("Setting up");
		
		DatagramSocket socket = new DatagramSocket();
		InetSocketAddress address = new InetSocketAddress("localhost", 15350);
		DatagramOutputStream dos = new DatagramOutputStream(socket, address);
		System.out.println("Streaming at 30 fps");
		// Loops over the same file forever, so each pass ends with its own stream-end packet.
		while( true ) {
			FileInputStream fis = new FileInputStream("jsvm-data/L2_stream.svc");
			stream_rate(fis, dos, 30.0);
			fis.close();
		}
	}
}
