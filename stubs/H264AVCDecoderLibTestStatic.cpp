// Stand-in for the external SVC reference decoder that SVCStreamPlayer runs: decodes an H.264 SVC
// Annex B file to its top layer with Debian's libopenh264 and writes the frames as planar YUV 4:2:0.
// Build: g++ -O2 -o jsvm-bin/H264AVCDecoderLibTestStatic stubs/H264AVCDecoderLibTestStatic.cpp -lopenh264
// Usage: H264AVCDecoderLibTestStatic <in.svc> <out.yuv>
#include <wels/codec_api.h>
#include <cstdio>
#include <cstring>
#include <vector>

static void writeFrame(FILE* out, unsigned char** dst, const SBufferInfo& info) {
	const SSysMEMBuffer& buf = info.UsrData.sSystemBuffer;
	for( int y = 0; y < buf.iHeight; y++ ) fwrite(dst[0] + y*buf.iStride[0], 1, buf.iWidth, out);
	for( int p = 1; p < 3; p++ ) {
		for( int y = 0; y < buf.iHeight/2; y++ ) fwrite(dst[p] + y*buf.iStride[1], 1, buf.iWidth/2, out);
	}
}

// first_mb_in_slice == 0: its ue(v) code is a single 1 bit, the first bit after the NAL header
static bool firstSliceOfPicture(const std::vector<unsigned char>& data, size_t header) {
	return header+1 < data.size() && (data[header+1] & 0x80);
}

int main(int argc, char** argv) {
	if( argc != 3 ) {
		fprintf(stderr, "usage: %s <in.svc> <out.yuv>\n", argv[0]);
		return 1;
	}
	FILE* in = fopen(argv[1], "rb");
	FILE* out = fopen(argv[2], "wb");
	if( !in || !out ) {
		fprintf(stderr, "cannot open %s or %s\n", argv[1], argv[2]);
		return 1;
	}
	std::vector<unsigned char> data;
	unsigned char chunk[65536];
	for( size_t n; (n = fread(chunk, 1, sizeof(chunk), in)) > 0; ) data.insert(data.end(), chunk, chunk+n);
	fclose(in);

	// start of each NAL unit (its start code, four bytes where there are) and of its header byte
	std::vector<size_t> starts, headers;
	for( size_t i = 2; i < data.size(); i++ ) {
		if( data[i] == 1 && data[i-1] == 0 && data[i-2] == 0 ) {
			starts.push_back(i >= 3 && data[i-3] == 0 ? i-3 : i-2);
			headers.push_back(i+1);
		}
	}
	starts.push_back(data.size());

	ISVCDecoder* decoder = NULL;
	if( WelsCreateDecoder(&decoder) != 0 ) return 1;
	int quiet = WELS_LOG_QUIET;
	decoder->SetOption(DECODER_OPTION_TRACE_LEVEL, &quiet);
	SDecodingParam param;
	memset(&param, 0, sizeof(param));
	param.uiTargetDqLayer = 0xff;
	param.eEcActiveIdc = ERROR_CON_DISABLE;
	param.sVideoProperty.size = sizeof(param.sVideoProperty);
	param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_SVC;
	if( decoder->Initialize(&param) != 0 ) return 1;

	// Access units are fed whole: a new one begins at a parameter set, SEI or delimiter, or at the
	// first base-layer slice of a picture (with its prefix NAL unit), once the current one holds a
	// slice.
	int errors = 0;
	size_t auStart = starts[0];
	bool auHasSlice = false;
	for( size_t k = 0; k <= headers.size(); k++ ) {
		bool last = k == headers.size();
		int type = last ? 0 : data[headers[k]] & 0x1f;
		size_t begin = last ? data.size() : starts[k];
		bool begins = last;
		if( auHasSlice && !last ) {
			if( type == 6 || type == 7 || type == 8 || type == 9 || type == 15 ) begins = true;
			if( (type == 1 || type == 5) && firstSliceOfPicture(data, headers[k]) ) {
				begins = true;
				if( k > 0 && (data[headers[k-1]] & 0x1f) == 14 ) begin = starts[k-1];
			}
		}
		if( begins && begin > auStart ) {
			unsigned char* dst[3] = { NULL, NULL, NULL };
			SBufferInfo info;
			memset(&info, 0, sizeof(info));
			if( decoder->DecodeFrameNoDelay(&data[auStart], (int)(begin-auStart), dst, &info) != 0 ) errors++;
			if( info.iBufferStatus == 1 ) writeFrame(out, dst, info);
			auStart = begin;
			auHasSlice = false;
		}
		if( type == 1 || type == 5 || type == 20 ) auHasSlice = true;
	}
	int end = 1;
	decoder->SetOption(DECODER_OPTION_END_OF_STREAM, &end);
	while( true ) {
		unsigned char* dst[3] = { NULL, NULL, NULL };
		SBufferInfo info;
		memset(&info, 0, sizeof(info));
		decoder->DecodeFrame2(NULL, 0, dst, &info);
		if( info.iBufferStatus != 1 ) break;
		writeFrame(out, dst, info);
	}
	decoder->Uninitialize();
	WelsDestroyDecoder(decoder);
	fclose(out);
	if( errors > 0 ) {
		fprintf(stderr, "%d access units failed to decode\n", errors);
		return 1;
	}
	return 0;
}
