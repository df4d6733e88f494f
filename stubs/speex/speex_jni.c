/*
 * Stand-in for the native library "speex" that cn.velvevik.remote.Speex loads
 * (System.loadLibrary("speex")): a JNI shim over Debian's libspeex (libspeex-dev).
 * Built as OUTDIR/libspeex.so by build.sh; that directory goes on java.library.path.
 *
 * open(mode): mode & 0x0F is the Speex quality (0..10), (mode >> 4) the band:
 *   0 narrowband 8 kHz, 1 wideband 16 kHz, 2 ultra-wideband 32 kHz (SPEEX_MODEID_*).
 *   Speex.initEncoder() calls open(5), i.e. narrowband quality 5. For the 16/32 kHz voice
 *   modes RemoteConnection opens again with open(target << 4 | 5), so the band follows the
 *   voice mode without a change to Speex.java. Opening again drops the previous encoder.
 * getFrameSize(): samples per 20 ms frame of the open band (160, 320 or 640).
 * encode(lin, offset, encoded): encodes one frame, lin[offset .. offset+frameSize), into
 *   encoded and returns the number of bytes written (the last byte is zero-padded, so a
 *   decoder of several frames sent back to back realigns to a byte after each frame).
 * One encoder per process; -1 when none is open.
 */
#include <jni.h>
#include <speex/speex.h>

static void *enc_state = NULL;
static SpeexBits bits;
static int frame_size = 0;

JNIEXPORT jint JNICALL Java_cn_velvevik_remote_Speex_open(JNIEnv *env, jobject obj, jint mode)
{
	int quality = mode & 0x0F;
	int band = (mode >> 4) & 0x03;

	if (enc_state != NULL) {
		speex_encoder_destroy(enc_state);
		speex_bits_destroy(&bits);
		enc_state = NULL;
	}
	if (band > SPEEX_MODEID_UWB)
		band = SPEEX_MODEID_UWB;
	enc_state = speex_encoder_init(speex_lib_get_mode(band));
	if (enc_state == NULL)
		return -1;
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
	speex_bits_init(&bits);
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_remote_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	if (enc_state == NULL)
		return -1;
	return frame_size;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_remote_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded)
{
	spx_int16_t buffer[640];
	char out[1024];
	jsize max;
	int n;

	if (enc_state == NULL)
		return -1;
	(*env)->GetShortArrayRegion(env, lin, offset, frame_size, buffer);
	if ((*env)->ExceptionCheck(env))
		return -1;
	speex_bits_reset(&bits);
	speex_encode_int(enc_state, buffer, &bits);
	max = (*env)->GetArrayLength(env, encoded);
	if (max > (jsize) sizeof(out))
		max = sizeof(out);
	n = speex_bits_write(&bits, out, max);
	(*env)->SetByteArrayRegion(env, encoded, 0, n, (jbyte *) out);
	return n;
}
