// Stand-in for the SVC reference encoder that made the original jsvm-data/: encodes a few seconds
// of a moving test picture with Debian's libopenh264 into a two-layer H.264 SVC Annex B stream
// (base layer 240x160, top layer 480x320, 30 fps, an IDR every 15 frames, prefix NAL units,
// constant SPS/PPS ids).
// Build: g++ -O2 -o jsvm-bin/svc_encoder stubs/svc_encoder.cpp -lopenh264
// Usage: svc_encoder <out.264>
#include <wels/codec_api.h>
#include <cstdio>
#include <cstring>
#include <vector>

int main(int argc, char** argv) {
	if( argc != 2 ) {
		fprintf(stderr, "usage: %s <out.264>\n", argv[0]);
		return 1;
	}
	const int width = 480, height = 320, frames = 90;
	ISVCEncoder* encoder = NULL;
	if( WelsCreateSVCEncoder(&encoder) != 0 ) return 1;
	int quiet = WELS_LOG_QUIET;
	encoder->SetOption(ENCODER_OPTION_TRACE_LEVEL, &quiet);

	SEncParamExt param;
	encoder->GetDefaultParams(&param);
	param.iUsageType = CAMERA_VIDEO_REAL_TIME;
	param.iPicWidth = width;
	param.iPicHeight = height;
	param.iRCMode = RC_BITRATE_MODE;
	param.iTargetBitrate = 600000;
	param.fMaxFrameRate = 30;
	param.iTemporalLayerNum = 1;
	param.iSpatialLayerNum = 2;
	param.uiIntraPeriod = 15;
	param.eSpsPpsIdStrategy = CONSTANT_ID;
	param.bPrefixNalAddingCtrl = true;
	param.bSimulcastAVC = false;
	param.bEnableFrameSkip = false;
	for( int i = 0; i < 2; i++ ) {
		SSpatialLayerConfig& layer = param.sSpatialLayers[i];
		layer.iVideoWidth = width >> (1-i);
		layer.iVideoHeight = height >> (1-i);
		layer.fFrameRate = 30;
		layer.iSpatialBitrate = i == 0 ? 150000 : 450000;
		layer.iMaxSpatialBitrate = UNSPECIFIED_BIT_RATE;
		layer.sSliceArgument.uiSliceMode = SM_SINGLE_SLICE;
	}
	if( encoder->InitializeExt(&param) != 0 ) {
		fprintf(stderr, "encoder setup failed\n");
		return 1;
	}

	FILE* out = fopen(argv[1], "wb");
	if( !out ) return 1;
	std::vector<unsigned char> yuv(width*height*3/2);
	SSourcePicture pic;
	memset(&pic, 0, sizeof(pic));
	pic.iColorFormat = videoFormatI420;
	pic.iPicWidth = width;
	pic.iPicHeight = height;
	pic.iStride[0] = width;
	pic.iStride[1] = pic.iStride[2] = width/2;
	pic.pData[0] = &yuv[0];
	pic.pData[1] = pic.pData[0] + width*height;
	pic.pData[2] = pic.pData[1] + width*height/4;
	// the colour planes stay the same in every frame
	for( int y = 0; y < height/2; y++ ) {
		for( int x = 0; x < width/2; x++ ) {
			pic.pData[1][y*width/2+x] = (unsigned char)(128 + (x-width/4)/4);
			pic.pData[2][y*width/2+x] = (unsigned char)(128 + (y-height/4)/2);
		}
	}
	for( int f = 0; f < frames; f++ ) {
		// a diagonal gradient drifting right, with a bright square crossing the picture
		int sx = f*(width-64)/frames, sy = height/2-32 + (f%30 < 15 ? f%15 : 15-f%15)*4;
		for( int y = 0; y < height; y++ ) {
			for( int x = 0; x < width; x++ ) {
				bool square = x >= sx && x < sx+64 && y >= sy && y < sy+64;
				yuv[y*width+x] = square ? 235 : (unsigned char)(16 + ((x+y+4*f) % 200));
			}
		}
		pic.uiTimeStamp = f*1000/30;
		SFrameBSInfo info;
		memset(&info, 0, sizeof(info));
		if( encoder->EncodeFrame(&pic, &info) != cmResultSuccess ) {
			fprintf(stderr, "encoding frame %d failed\n", f);
			return 1;
		}
		for( int l = 0; l < info.iLayerNum; l++ ) {
			SLayerBSInfo& layer = info.sLayerInfo[l];
			int size = 0;
			for( int n = 0; n < layer.iNalCount; n++ ) size += layer.pNalLengthInByte[n];
			fwrite(layer.pBsBuf, 1, size, out);
		}
	}
	fclose(out);
	encoder->Uninitialize();
	WelsDestroySVCEncoder(encoder);
	return 0;
}
