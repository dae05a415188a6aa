package cn.com.ixvivo.campus.util;

import android.media.MediaRecorder;

import cn.com.ixvivo.campus.BaseApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into fileRootPath/voice/<name>.amr.
 */
public class AudioRecorder {
	private MediaRecorder recorder = new MediaRecorder();
	private String path;
	private volatile boolean recording;

	public AudioRecorder(String name) {
		path = BaseApplication.fileRootPath + File.separator + "voice" + File.separator + name + ".amr";
	}

	public void start() throws IOException {
		File dir = new File(path).getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		try {
			recorder.start();
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
		recording = true;
	}

	/**
	 * MediaRecorder.stop throws when nothing was recorded (a very short press or a failed start);
	 * that comes out as IOException.
	 */
	public void stop() throws IOException {
		recording = false;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			recorder.release();
		}
	}

	/**
	 * The loudest level since the last call, 0 when not recording.
	 */
	public double getAmplitude() {
		return recording ? recorder.getMaxAmplitude() : 0;
	}
}
