// Stand-in for the call screen's native echo-cancel libraries (libwebrtc_ec, libwebrtc_audio_preprocessing and
// libechocancel, Android builds behind com.talvotra.avconf.JniMethods), which are not to be had. It exports the
// JNI functions the app calls and hands the echo cancelling on to Debian's webrtc-audio-processing. The build
// makes it as libechocancel.so, with the two other names the app loads linked to it.
#include <jni.h>

#include <cstring>
#include <mutex>

#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioFrame;
using webrtc::AudioProcessing;

static std::mutex lock;
static AudioProcessing *apm = nullptr;
static int frameSamples = 80;	// 10 ms, the frame WebRTC works on
static int delayMs = 0;

// Runs each 10 ms frame of the 16-bit PCM in data through step; with write, data takes the frames step returns.
template <typename Step>
static int eachFrame(JNIEnv *env, jbyteArray data, bool write, Step step) {
	jsize bytes = env->GetArrayLength(data);
	jbyte *pcm = env->GetByteArrayElements(data, nullptr);
	AudioFrame frame;
	frame.sample_rate_hz_ = frameSamples * 100;
	frame.num_channels_ = 1;
	frame.samples_per_channel_ = frameSamples;
	int result = 0;
	for (jsize at = 0; result == 0 && at + frameSamples * 2 <= bytes; at += frameSamples * 2) {
		memcpy(frame.data_, pcm + at, frameSamples * 2);
		result = step(&frame);
		memcpy(pcm + at, frame.data_, frameSamples * 2);
	}
	env->ReleaseByteArrayElements(data, pcm, write ? 0 : JNI_ABORT);
	return result;
}

extern "C" {

JNIEXPORT jint JNICALL Java_com_talvotra_avconf_JniMethods_initWebRTC(JNIEnv *, jobject, jint sampleRate,
		jint, jint tailSize) {
	std::lock_guard<std::mutex> hold(lock);
	delete apm;
	webrtc::Config config;
	config.Set<webrtc::ExtendedFilter>(new webrtc::ExtendedFilter(true));
	config.Set<webrtc::DelayAgnostic>(new webrtc::DelayAgnostic(true));
	apm = AudioProcessing::Create(config);
	frameSamples = sampleRate / 100;
	delayMs = tailSize;
	int result = apm->Initialize(sampleRate, sampleRate, sampleRate, AudioProcessing::kMono, AudioProcessing::kMono,
			AudioProcessing::kMono);
	if (result == 0)
		result = apm->echo_cancellation()->enable_drift_compensation(false);
	if (result == 0)
		result = apm->echo_cancellation()->Enable(true);
	return result;
}

JNIEXPORT jint JNICALL Java_com_talvotra_avconf_JniMethods_feedFarEndBufferWebRTC(JNIEnv *env, jobject,
		jbyteArray echo) {
	std::lock_guard<std::mutex> hold(lock);
	if (apm == nullptr)
		return -1;
	return eachFrame(env, echo, false, [](AudioFrame *frame) { return apm->AnalyzeReverseStream(frame); });
}

JNIEXPORT jint JNICALL Java_com_talvotra_avconf_JniMethods_processBufferWebRTC(JNIEnv *env, jobject,
		jbyteArray capture, jbyteArray result) {
	std::lock_guard<std::mutex> hold(lock);
	jsize bytes = env->GetArrayLength(capture);
	if (env->GetArrayLength(result) < bytes)
		return -1;
	jbyte *in = env->GetByteArrayElements(capture, nullptr);
	env->SetByteArrayRegion(result, 0, bytes, in);
	env->ReleaseByteArrayElements(capture, in, JNI_ABORT);
	if (apm == nullptr)
		return -1;
	return eachFrame(env, result, true, [](AudioFrame *frame) {
		apm->set_stream_delay_ms(delayMs);
		return apm->ProcessStream(frame);
	});
}

JNIEXPORT jint JNICALL Java_com_talvotra_avconf_JniMethods_destroyWebRTC(JNIEnv *, jobject) {
	std::lock_guard<std::mutex> hold(lock);
	delete apm;
	apm = nullptr;
	return 0;
}

}
