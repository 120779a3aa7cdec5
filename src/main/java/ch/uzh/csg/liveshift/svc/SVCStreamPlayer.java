/*
 * Decodes an SVC packet stream in parallel and writes the decoded YUV output in stream order. An
 * input thread cuts the stream into tasks at end packets and writes each task to a temporary SVC
 * file that starts with the header bytes. One decoder thread per processor runs an external
 * decoder on each file. A single output thread copies the resulting YUV files to the output stream
 * in task-id order. When input ends, shutdown markers are sent first to the decoders and then to
 * the output thread.
 */
package ch.uzh.csg.liveshift.svc;

import ch.uzh.csg.liveshift.svc.ext.DatagramInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SVCStreamPlayer {
	
	/**
	 * Ids come from the shared gid counter, and Tasks are only constructed on the input thread, so
	 * PlayerTask ids run 1, 2, 3… in stream order.
	 */
	private class Task implements Comparable<Task> {
		long id;
		public Task() {
			id = ++gid;
		}
		// tasks with negative ids (shutdown markers) are ordered after all regular tasks
		public int compareTo(Task o) {
			if( id > 0 && o.id > 0 || id < 0 && o.id < 0) {
				// Between regular tasks, the lower id comes first: for ids 2 and 4 the result is
				// -2, so 2 is taken first; for 7 against -1 the code returns -1, so 7 comes first.
				return (int)(this.id - o.id);
			} else {
				if( id < 0 ) {
					return 1;
				} else {
					return -1;
				}
			}
		}
	}
	
	private static Logger logger = LoggerFactory.getLogger(SVCStreamPlayer.class);

	private class PlayerTask extends Task {
		FileOutputStream tmpOut = null;
		File fileSVC;
		File fileYUV;
		/**
		 * An empty envp array starts the decoder with no environment variables, whereas null would
		 * inherit this process's environment.
		 */
		String[] envp = new String[0];
		/**
		 * The decoder is run as "decoder inputSVC outputYUV".
		 */
		String[] cmdarray = new String[3];
		
		PlayerTask() throws IOException {
			super();
			logger.debug("Initialising DecoderTask {} on Thread {}", id, Thread.currentThread().getId());
			fileSVC = File.createTempFile("liveshift_svc_", ".svc");
			fileYUV = File.createTempFile("liveshift_svc_", ".yuv");
			// deleteOnExit is only a fallback; output() deletes both files once their data has
			// been copied.
			fileSVC.deleteOnExit();
			fileYUV.deleteOnExit();
			logger.debug("DecoderTask {} created {} as temporary SVC file", id, fileSVC.getAbsolutePath() );
			logger.debug("DecoderTask {} created {} as temporary YUV file", id, fileYUV.getAbsolutePath() );

			// The stream is opened here, then filled and closed by getPlayerTask before the task
			// is queued.
			tmpOut = new FileOutputStream(fileSVC);

			cmdarray[0] =  decoderPath.getAbsolutePath();
			cmdarray[1] = fileSVC.getAbsolutePath();
			cmdarray[2] = fileYUV.getAbsolutePath();
		}
	}
	
	private class SVCPacketReader {
		SVCStreamReader ssr;
		/**
		 * Lookahead packet kept between calls; after a task is built it holds the end packet that
		 * stopped the task.
		 */
		SVCPacket packet;
		SVCPacketReader(SVCStreamReader ssr) {
			this.ssr = ssr;
		}
		PlayerTask getPlayerTask() throws IOException {
			// A stream-end packet left over from the previous task ends the input, but only when
			// allowStreamEnds is set.
			if( packet != null && packet.isStreamEnd() && allowStreamEnds ) {
				logger.debug("stream ended, returning");
				return null;
			}
			if( packet == null ) {
				packet = ssr.readPacket();
			}
			if( packet != null ) {
				PlayerTask task = new PlayerTask();
				logger.debug("writing header to file "+task.fileSVC.getAbsolutePath());
				task.tmpOut.write(headerBytes);
				// Skips the end packet(s) that closed the previous task.
				while( packet != null && packet.isEnd() ) {
					packet = ssr.readPacket();
				}
				assert( !packet.isHeader() );
				assert( packet.idr_flag );
				// Collects everything up to the next end packet. Leading non-IDR packets are
				// dropped, and after that IDR runs and non-IDR runs are written in their original
				// order.
				while( packet != null && !packet.isEnd() ) {
					// Only has effect on the first pass; later passes always begin at an IDR
					// packet, because the non-IDR loop below stops on one.
					while( packet != null && !packet.idr_flag ) {
						logger.trace("dropping non IDR packet; type="+packet.nal_type+" length="+packet.raw.length);
						packet = ssr.readPacket();
					}
					while( packet != null && packet.idr_flag ) {
						logger.trace("writing IDR packet; length="+packet.raw.length);
						task.tmpOut.write(packet.raw);
						packet = ssr.readPacket();
					}
					while( packet != null && !packet.idr_flag && !packet.isEnd() ) {
						logger.trace("writing non IDR packet; type="+packet.nal_type+" length="+packet.raw.length);
						task.tmpOut.write(packet.raw);
						packet = ssr.readPacket();
					}
					if( packet != null && packet.isEnd() ) {
						logger.trace("end packet found; type="+packet.nal_type);
					}
				}
				// Closing here flushes the SVC file before a decoder thread can read it.
				task.tmpOut.close();
				logger.debug("returning task "+task.id);
				return task;
			}
			// A null result, from the end of the stream or a stream-end packet, makes the input
			// thread stop.
			return null;
		}
	}
	
	private class InputRunnable implements Runnable {
		public void run() {
			try {
				boolean run = true;
				while (run) {
					PlayerTask task = spr.getPlayerTask();
					if( task == null ) {
						logger.debug("task == null, returning");
						return;
					}
					// Decoder threads take the lowest id first, which keeps decoding roughly in
					// stream order.
					decodeQueue.add(task);
				}
			} catch (IOException ex) {
				logger.debug("Stopping input", ex);
			} finally {
				// Runs after normal end or an IOException, so the decoders and the output thread
				// are always told to stop.
				shutdown();
			}
		}
	}

	private class DecoderRunnable implements Runnable {
		public void run() {
			final long id = Thread.currentThread().getId();
			logger.info("DT"+id+" decoder thread started, accepting tasks");
			
			try {
				boolean run = true;
				while (run) {
					Task task = decodeQueue.take();
					if (task instanceof PlayerTask) {
						PlayerTask pTask = (PlayerTask) task;
						logger.debug("DT"+id+" starting to decode task " + task.id);
						try
						{
							// Any Throwable is caught so that one bad task does not end this
							// decoder thread.
							decode(pTask);
						}
						catch (Throwable e)
						{
							logger.warn("DT"+id+" encountered a fatal error while decoding: "+e.toString());
						}
						// The task is forwarded even if decoding failed; otherwise the output
						// thread would wait forever for its id.
						outputQueue.add(task);
					} else if (task.id == -1) {
						logger.debug("DT"+id+" shutdown task received");
						run = false;
					}
				}
			} catch (InterruptedException e) {
				logger.warn("DT"+id+" encountered a fatal error: "+e.toString());
			}
			logger.debug("DT"+id+" decoder thread shutting down");
		}
	}
	
	private class OutputRunnable implements Runnable {
		public void run() {
			logger.info("output thread started");
			int expected_id = 1;
			try {
				boolean run = true;
				while (run) {
					Task task = outputQueue.take();
					if (task instanceof PlayerTask) {
						// The queue returns the lowest id, so an out-of-order task means the
						// expected one is still decoding. It is put back and taken again until
						// that id arrives.
						if( expected_id != task.id ) {
							logger.trace("Task readded "+task.id+" != "+expected_id);
							outputQueue.add(task);
						} else {
							PlayerTask pTask = (PlayerTask) task;
							logger.debug("Filling outputstream with output of task " + task.id);
							try
							{
								output(pTask);
							}
							catch (Throwable e)
							{
								logger.warn("encountered a fatal error while filling: "+e.toString());
							}
							// The counter advances even after a failed copy, so later tasks are
							// not blocked.
							expected_id++;
							logger.trace("Next expected task id is "+expected_id);
						}
	
					} else if (task.id == -1) {
						logger.trace("shutdown task received");
						run = false;
					}
				}
			} catch (InterruptedException e) {
				logger.error("output thread encountered a fatal error: "+e.toString());
			}
			logger.debug("output thread shutting down");
		}
	}

	void decode(PlayerTask task) {
		logger.debug(task.id + " executing decoding method on Thread " + Thread.currentThread().getId());
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(task.cmdarray, task.envp, null);
		}
		catch (IOException ex)
		{
			logger.error(task.id+" can't start decoder process: "+ex.toString());
			return;
		}
		logger.debug(task.id+" flushing inputstream of decoder process");
		try {
		// Reading the decoder's output to the end lets the process finish without stalling on a
		// full pipe; each line is only logged.
		BufferedReader bprocreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = " Inputstream content of decoder process follows...";
        while (line != null )
        {
        	logger.trace(task.id+" "+line);
            line = bprocreader.readLine();
        }
        bprocreader.close();
		} catch (IOException e) {
			logger.warn(task.id+" an error occured while reading the inputstream of the decoder process");
		}
		logger.trace(task.id+" waiting for decoder process to end");
		// Stays -1 if waitFor is interrupted, which is why -1 is reported as "maybe didn't
		// return".
		int exitValue = -1;
		try {
			exitValue = process.waitFor();
		} catch (InterruptedException e) {
			logger.warn(task.id+" the wait for decoder process exit got unexpecticly interrupted "+e.toString());
		}
		if( exitValue == 0 ) {
			logger.trace(task.id+" decoder process exited ok");
		} else if( exitValue == -1 ) {
			logger.warn(task.id+" decoder maybe didn't return, exit value of -1");
		} else {
			logger.warn(task.id+" decoder exited with an exit value of "+exitValue);
		}	
	}
	
	void output(PlayerTask task) {
		logger.debug(task.id+" reading and giving data back to OutputStream");
	  	try (FileInputStream tmpIn = new FileInputStream( task.fileYUV )) {
	  		// The YUV file is copied in 80 KiB chunks: for example, 200 KiB is written as 80 + 80
	  		// + 40.
	  		final byte[] buffer = new byte[80*1024];
	  		while( true ) {
	  			int count = tmpIn.read(buffer);
	  			if( count == -1 ) break;
	  			logger.trace(task.id+" Writing "+count+" bytes");
	  			outputStream.write(buffer, 0, count);
	  		}
	  	} catch (IOException ex) {
	  		logger.warn(task.id+" unexpected error while reading and giving back data to outputstream encountered: "+ex.toString());
	  	}
	  	// Both temp files are removed even when the copy failed.
	  	task.fileSVC.delete();
	  	task.fileYUV.delete();
	}

	/**
	 * Only the input thread increments this counter, so no synchronisation is used.
	 */
	private long gid = 0;
	private PriorityBlockingQueue<Task> decodeQueue;
	private PriorityBlockingQueue<Task> outputQueue;
	private Thread inputThread;
	private ArrayList<Thread> decoderThreads;
	private Thread outputThread;
	InputStream in;
	OutputStream outputStream;
	File headerPath;
	File decoderPath;
	/**
	 * When true, a stream-end packet in the input finishes playback instead of being skipped like
	 * another end packet.
	 */
	boolean allowStreamEnds;
	private byte[] headerBytes;
	private SVCStreamReader ssr;
	private SVCPacketReader spr;

	public SVCStreamPlayer(InputStream in, OutputStream outputStream, File decoderPath, File headerPath, boolean allowStreamEnds) throws IOException {
		// One decoder thread per available processor; with 4 processors, 4 decoders share the
		// queue.
		final int concurrent_count = Runtime.getRuntime().availableProcessors();
		this.in = in;
		this.outputStream = outputStream;
		this.headerPath = headerPath;
		this.decoderPath = decoderPath;
		this.allowStreamEnds = allowStreamEnds;
		logger.debug("setting up threads");
		// PriorityBlockingQueue is unbounded; the value only sets its initial capacity.
		decodeQueue = new PriorityBlockingQueue<Task>(concurrent_count*2);
		outputQueue = new PriorityBlockingQueue<Task>(concurrent_count*2);
		inputThread = new Thread(new InputRunnable());
		inputThread.setName("Input-"+inputThread.getId());
		decoderThreads = new ArrayList<Thread>();
		for( int i = 0; i < concurrent_count; i++ ) {
			Thread decoderThread = new Thread(new DecoderRunnable());
			decoderThread.setName("Decoder"+i+"-"+decoderThread.getId());
			decoderThreads.add(decoderThread);
		}
		outputThread = new Thread(new OutputRunnable());
		outputThread.setName("Output-"+outputThread.getId());

		// The whole header file is read in one read call and reused for every task.
		headerBytes = new byte[(int)headerPath.length()];
		FileInputStream headerStream = new FileInputStream(headerPath);
		int read = headerStream.read(headerBytes);
		headerStream.close();
		assert( read == headerBytes.length );
		
		ssr = new SVCStreamReader(in);
		spr = new SVCPacketReader(ssr);
	}
	
	/**
	 * Consumers start before the producer, so queued tasks always have a taker.
	 */
	public void start() {
		logger.debug("starting up threads");
		outputThread.start();
		for( Thread decoderThread : decoderThreads ) {
			decoderThread.start();
		}
		inputThread.start();
		logger.debug("finished setting up threads");
	}
	
	/**
	 * Only closes the source. An IOException that this causes in the input thread's read is caught
	 * there and leads to shutdown().
	 */
	public void stop() {
		try {
			in.close();
		} catch( IOException e ) {}
	}
	
	/**
	 * Waits only for the output thread, which is the last thread to finish during shutdown.
	 */
	public void join() {
		try {
			outputThread.join();
		} catch (InterruptedException e) {
			logger.warn("Interrupt while waiting for stream player to end", e);
		}
	}

	/**
	 * Runs on the input thread. One shared marker goes to each decoder, because each decoder exits
	 * after taking one.
	 */
	private void shutdown() {
		logger.debug("shutting down");
		Task shutdownTask = new Task();
		shutdownTask.id = -1;
		for( int i = 0; i < decoderThreads.size(); i++ ) {
			decodeQueue.add(shutdownTask);
		}
		for( Thread decoderThread : decoderThreads ) {
			try {
				logger.debug("waiting for {}", decoderThread.getName());
				decoderThread.join();
			} catch (InterruptedException e) {
				logger.warn("Interrupt while waiting for decoder thread "+decoderThread.getId()+" , should not have happend, trying to go on");
			}
		}
		// The output marker is sent only after every decoder has been joined, so all decoded tasks
		// are already queued ahead of it.
		outputQueue.add(shutdownTask);
		try {
			outputThread.join();
		} catch (InterruptedException e) {
			logger.warn("Interrupt while waiting for output thread "+outputThread.getId()+" , should not have happend, trying to go on");
		}
		logger.debug("shutdown finished");
	}

	public static void main(String[] args) throws Exception {
		logger.info("Setting up");
		File headerFile = new File("jsvm-data/L2_header.svc");
		File decoderFile = new File("jsvm-bin/H264AVCDecoderLibTestStatic");
		final String[] envp = { "MPLAYER_VERBOSE=-6", "DISPLAY="+System.getenv("DISPLAY")};
		final String[] cmdarray = {"/usr/bin/mplayer", "-quiet", "-really-quiet", "-fps", "30", "-rawvideo", "w=480:h=320", "-demuxer", "rawvideo", "-"};
		// Receives on the same UDP port that SVCStreamRater.main sends to.
		DatagramSocket socket = new DatagramSocket(15350);
		DatagramInputStream dis = new DatagramInputStream(socket);
		logger.info("Starting mplayer");
		Process process = Runtime.getRuntime().exec(cmdarray, envp, null);
		// Decoded YUV is written to the player process's standard input, where it is shown as
		// 480x320 raw video at 30 fps.
		SVCStreamPlayer player = new SVCStreamPlayer(dis, process.getOutputStream(), decoderFile, headerFile, true);
		player.start();
		logger.info("streamplayer started");
		logger.info("waiting for streamplayer to end");
		player.join();
		logger.info("streamplayer ended");
		process.destroy();
	}
}
