/*
 * Converts millisecond durations to whole minutes and seconds, converts between a length and a
 * photo count at 1.25 length units per photo, and builds a preset AAC audio recorder.
 */
package com.selvivia.android.utils;

import android.media.MediaRecorder;

public class AudioUtils {
	public static long getMinutes(long millis) {
		return (getTotalSeconds(millis) / 60);
	}
	
	/**
	 * Integer division drops fractions: 125999 ms gives 125 s, so 2 minutes and 5 seconds.
	 */
	public static long getRemainingSeconds(long millis) {
		return (getTotalSeconds(millis) % 60);
	}
	
	public static long getTotalSeconds(long millis) {
		return millis / 1000;
	}

	public static int getNumberOfPhotosForLength(long length) {
		return (int) (length / 1.25f);
	}

	/**
	 * Both directions truncate, so this is not an exact inverse: length 3 gives 2 photos, and 2
	 * photos give back length 2.
	 */
	public static int getLengthForNumberOfPhhotos(int numberOfPhotos) {
		return (int) (numberOfPhotos * 1.25f);
	}

	public static MediaRecorder createAudioRecorder() {
		// MediaRecorder requires this order: source, then output format, then encoder. The caller
		// still sets an output file and calls prepare before start.
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioEncodingBitRate(96000);
		recorder.setAudioSamplingRate(44100);
		
		return recorder;
	}
}
