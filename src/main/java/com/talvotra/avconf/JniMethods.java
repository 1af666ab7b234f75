/*
 * Bridges Java to native codec and echo-cancellation libraries: a static initializer loads three
 * shared libraries, and each public Jni_ method forwards its arguments unchanged to a native
 * method and returns the int, byte[] or String result as is. There are two separate echo paths,
 * one through initEchoCancel and the processEchoCancel methods and one through the WebRTC methods,
 * each with its own init and destroy call. No state is kept in Java, so it is up to the caller to
 * run init before process and to stop after destroy.
 */
package com.talvotra.avconf;

public class JniMethods {

	/**
	 * Loads the native echo cancellation and audio preprocessing libraries.
	 */
	static {
		// All three loads share one try, so the first failure skips the loads after it; they run
		// once, when the class is initialized and before any of its methods can be called.
		try {
			System.loadLibrary("webrtc_ec");
			System.loadLibrary("webrtc_audio_preprocessing");
			System.loadLibrary("echocancel");	
		} catch (UnsatisfiedLinkError ule) {
			// The error is only printed, so the class still initializes, and a later call to a
			// native method whose library did not load throws UnsatisfiedLinkError.
			System.err.println("Native code library failed to load.\n" + ule);

		}
	}

	/**
	 * Returns the native status unchanged; no Java-side check runs before or after the call.
	 */
	public int Jni_initCodec() {
		return initCodec();
	}

	/**
	 * Passes back whatever string the native side returns, with no null check here.
	 */
	public String Jni_invokeNativeFunction() {
		return invokeNativeFunction();
	}

	/**
	 * Reads the width the native side reports at the time of the call; height comes from a
	 * separate native call.
	 */
	public int Jni_getVideoWidth() {
		return getVideoWidth();
	}

	public int Jni_getVideoHeight() {
		return getVideoHeight();
	}

	/**
	 * The class keeps no open or closed flag, so nothing here stops getFrame or getLastFrame from
	 * being called after closeCodec.
	 */
	public int Jni_closeCodec() {
		return closeCodec();
	}

	/**
	 * Arguments go through in order to the native getFrame, whose parameters are named data,
	 * dataLen, pic and scale.
	 */
	public int Jni_getFrame(byte[] myFrame, int An_TYPE, byte[] fullPic,
			int size) {
		return getFrame(myFrame, An_TYPE, fullPic, size);
	}

	/**
	 * The caller allocates the int array that receives the frame's pixels; its length is not
	 * checked on the Java side.
	 */
	public int Jni_getLastFrame(int[] pic) {
		return getLastFrame(pic);
	}

	/**
	 * The same native method is also public as DecodeAudio, so both names reach one
	 * implementation.
	 */
	public byte[] Jni_DecodeAudio(byte[] myFrame, int An_TYPE) {
		return DecodeAudio(myFrame, An_TYPE);
	}

	/**
	 * Starts the first echo path; the WebRTC path takes the same three sizing arguments but goes
	 * through separate native calls.
	 */
	public int Jni_initEchoCancel(int sampleRate, int blockSize, int tailSize) {
		return initEchoCancel(sampleRate, blockSize, tailSize);
	}

	/**
	 * Takes the echo and capture buffers in one call along with the caller-supplied result buffer;
	 * the next two methods take the echo buffer and the capture/result pair in separate calls
	 * instead.
	 */
	public int Jni_processEchoCancel(byte[] echo, byte[] capture, byte[] result) {
		return processEchoCancel(echo, capture, result);
	}

	public int Jni_processEchoCancel_PlayBuffer(byte[] echo) {
		return processEchoCancelPlayBuffer(echo);
	}

	public int Jni_processEchoCancel_CaptureBuffer(byte[] capture, byte[] result) {
		return processEchoCancelCaptureBuffer(capture, result);
	}

	/**
	 * Ends the first echo path only; the WebRTC path has its own destroyWebRTC.
	 */
	public int Jni_destroyEchoCancel() {
		return destroyEchoCancel();
	}

	/**
	 * Second echo path: feedFarEndBufferWebRTC takes the echo buffer and processBufferWebRTC the
	 * capture and result buffers, each in its own call.
	 */
	public int Jni_initWebRTC(int sampleRate, int blockSize, int tailSize) {
		return initWebRTC(sampleRate, blockSize, tailSize);
	}

	public int Jni_feedFarEndBufferWebRTC(byte[] echo) {
		return feedFarEndBufferWebRTC(echo);
	}

	public int Jni_processBufferWebRTC(byte[] capture, byte[] result) {
		return processBufferWebRTC(capture, result);
	}

	/**
	 * No flag records destruction, so nothing here blocks further WebRTC calls after this returns.
	 */
	public int Jni_destroyWebRTC() {
		return destroyWebRTC();
	}

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: initCodec */
	/*                                                                        */
	/*                                                                        */
	/* RETURN VALUES: OK - if successful */
	/* ERROR_NUM- if an error occured */
	/*                                                                        */
	/***************************************************************************************/
	private native int initCodec();

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: closeCodec */
	/*                                                                        */
	/*                                                                        */
	/* RETURN VALUES: OK - if successful */
	/* ERROR_NUM- if an error occured */
	/*                                                                        */
	/***************************************************************************************/
	private native int closeCodec();

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: getFrame */
	/*                                                                        */
	/* DESCRIPTION: Decode a frame from the specified frame buffer */
	/*                                                                        */
	/* RETURN VALUES: OK - if successful */
	/* ERROR_NUM- if an error occured */
	/*                                                                        */
	/***************************************************************************************/
	public native int getFrame(byte[] data, int dataLen, byte[] pic, int scale);

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: getVideoWidth */
	/*                                                                        */
	/* RETURN VALUES: width - The current width of the video */
	/*                                                                        */
	/***************************************************************************************/
	private native int getVideoWidth();

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: getVideoHeight */
	/*                                                                        */
	/* RETURN VALUES: height - The current height of the video */
	/*                                                                        */
	/***************************************************************************************/
	private native int getVideoHeight();

	/**
	 * Public native, so callers can reach it directly as well as through Jni_DecodeAudio.
	 */
	public native byte[] DecodeAudio(byte[] myFrame, int An_TYPE);

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: invokeNativeFunction */
	/*                                                                        */
	/* RETURN VALUES: string - A string from the native library. */
	/*                                                                        */
	/***************************************************************************************/
	private native String invokeNativeFunction();

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: getLastFrame */
	/*                                                                        */
	/* DESCRIPTION: Get the last image frame */
	/*                                                                        */
	/*                                                                        */
	/* PARAMETERS: pixel (int *) - pixels for the frame */
	/*                                                                        */
	/***************************************************************************************/
	public native int getLastFrame(int[] pixel);

	/***************************************************************************************/
	/*                                                                        */
	/* NAME: initEchoCancel */
	/*                                                                        */
	/* DESCRIPTION: Initialize software echo cancellation */
	/*                                                                        */
	/***************************************************************************************/
	private native int initEchoCancel(int sampleRate, int blockSize,
			int tailSize);

	/**
	 * Native half of Jni_processEchoCancel; all three buffers come from the caller.
	 */
	private native int processEchoCancel(byte[] echo, byte[] capture,
			byte[] result);

	private native int processEchoCancelPlayBuffer(byte[] echo);

	private native int processEchoCancelCaptureBuffer(byte[] capture,
			byte[] result);

	private native int destroyEchoCancel();

	/**
	 * These WebRTC natives are private, so code outside this class reaches them only through the
	 * Jni_ wrappers above.
	 */
	private native int initWebRTC(int sampleRate, int blockSize, int tailSize);

	private native int feedFarEndBufferWebRTC(byte[] echo);

	private native int processBufferWebRTC(byte[] capture, byte[] result);

	private native int destroyWebRTC();

}
