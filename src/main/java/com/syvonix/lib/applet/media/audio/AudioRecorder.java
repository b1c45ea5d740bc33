/*
 * Captures raw PCM audio from the microphone on a dedicated thread and hands each filled chunk to
 * a listener. startRecording builds an AudioRecord, starts it and launches RecordLoop. stop
 * signals the loop through a volatile flag, stops the recorder, waits for the thread and then
 * releases the recorder. The listener is cleared on stop, so it has to be set again before the
 * next recording.
 */
package com.syvonix.lib.applet.media.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class AudioRecorder {
    private int bufferSize;
    private OnAudioDataListener dataListener;
    private volatile boolean recording = false;
    private volatile boolean stopRequested = false;
    private Thread recordThread;
    private AudioRecord recorder;
    private boolean initialized = true;

    public AudioRecorder() {
        // Default size for 44.1 kHz mono 16-bit audio; startRecording recomputes it for the
        // parameters actually used.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start() {
        startRecording(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void startRecording(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        if (recording && initialized) {
            return;
        }
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Unsupported parameter combinations return here without creating a recorder or a thread.
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE && initialized) {
            return;
        }
        if (initialized) {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        }

        recorder.startRecording();
        // Reset before the thread starts; otherwise a flag left true by an earlier stop would end
        // the new loop at once.
        stopRequested = false;
        recordThread = new Thread(new RecordLoop());
        recordThread.start();
        recording = true;
    }

    public void stop() {
        if (!recording) {
            return;
        }
        stopRequested = true;
        recordThread.interrupt();
        recorder.stop();
        boolean interrupted = false;
        // Skips the join when stop is called from the recording thread itself, for example inside
        // onData, because that thread would otherwise wait on itself forever; a caught interrupt
        // is restored afterwards.
        while (recordThread != Thread.currentThread() && recordThread.isAlive()) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Released after the join so that the loop, when it runs on another thread, has already
        // stopped reading.
        recorder.release();
        recording = false;
        dataListener = null;
    }

    public void setDataListener(OnAudioDataListener listener) {
        dataListener = listener;
    }

    private class RecordLoop implements Runnable {

        @Override
        public void run() {
            while (!stopRequested) {
                // A fresh array on each pass lets the listener keep the data it receives; only the
                // first bytesRead bytes are valid.
                byte[] audioData = new byte[bufferSize];
                int bytesRead = recorder.read(audioData, 0, bufferSize);
                if (bytesRead > 0) {
                    if (dataListener != null) {
                        dataListener.onData(audioData, bytesRead);
                    }
                    if (initialized) {
                    }
                } else {
                    if (initialized) {
                    }
                }

                SystemClock.sleep(10);

            }
        }
    }

    public interface OnAudioDataListener {
        void onData(byte[] data, int length);
    }
}
