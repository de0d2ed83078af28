/*
 * Creates a new MediaRecorder on each start and writes AMR-NB audio in a 3GPP container to name
 * appended to the external storage directory. stop must follow a start, and it releases that
 * recorder.
 */
package lotus.studio.recording;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

/** Records a call's audio to the given path under external storage. */
public class CallRecorder {

    private final String name;
    private MediaRecorder recorder;

    public CallRecorder(String name) {
        this.name = name;
    }

    public void start() throws IOException {
        // MediaRecorder needs this order: audio source, output format, encoder and output file,
        // then prepare, then start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" + name);
        recorder.prepare();
        recorder.start();
    }

    public void stop() throws IOException {
        recorder.stop();
        recorder.release();
    }
}
