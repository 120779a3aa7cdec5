package ch.uzh.csg.liveshift.svc;

/**
 * One NAL unit of an H.264 Annex B byte stream, start code included in raw.
 */
public class SVCPacket {
	public byte[] raw;
	public int nal_type;
	public boolean idr_flag;
	public int dependency_id;

	public SVCPacket() {
		raw = new byte[0];
	}

	/**
	 * Parses the NAL header that follows the start code; prefix NAL units (14) and coded slice
	 * extensions (20) carry idr_flag and dependency_id in the 3-byte SVC extension after it.
	 */
	public SVCPacket(byte[] raw) {
		this.raw = raw;
		int h = 0;
		while( h < raw.length && raw[h] == 0 ) h++;
		h++; // the 01 that ends the start code
		if( h >= raw.length ) return;
		nal_type = raw[h] & 0x1f;
		if( nal_type == 5 ) {
			idr_flag = true;
		} else if( (nal_type == 14 || nal_type == 20) && h+2 < raw.length ) {
			idr_flag = (raw[h+1] & 0x40) != 0;
			dependency_id = (raw[h+2] >> 4) & 0x07;
		}
	}

	/** SEI, SPS, PPS and subset SPS. */
	public boolean isHeader() {
		return nal_type == 6 || nal_type == 7 || nal_type == 8 || nal_type == 15;
	}

	/** End of sequence or end of stream. */
	public boolean isEnd() {
		return nal_type == 10 || nal_type == 11;
	}

	public boolean isStreamEnd() {
		return nal_type == 11;
	}

	public void setSequenceEnd() {
		raw = new byte[] { 0, 0, 0, 1, 0x0A };
		nal_type = 10;
	}

	public void setStreamEnd() {
		raw = new byte[] { 0, 0, 0, 1, 0x0B };
		nal_type = 11;
	}

	public static void print_header() {
		System.out.println("nal_type idr_flag dependency_id   length");
	}

	public void print() {
		System.out.printf("%8d %8b %13d %8d%n", nal_type, idr_flag, dependency_id, raw.length);
	}
}
