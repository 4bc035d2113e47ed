/*
 * Sends sound to a streaming AudioTrack. open must come first: it creates and starts the track.
 * write converts samples to 16-bit PCM and queues them, and close stops and releases the track.
 * track is volatile, so a write on another thread sees a close, and writes made before open or
 * after close are dropped.
 */
package app.cards;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams mono 16-bit samples (values from -1 to 1) to an AudioTrack at a fixed sample rate.
 */
public class SoundBuffer
{
    public SoundBuffer(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public boolean open()
    {
        // A negative result is an error code for an unsupported rate or format, so open returns
        // false without creating a track.
        int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0)
            return false;
        AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        // The failed track is released here because it is never stored in track, so close could
        // not release it.
        if (newTrack.getState() != AudioTrack.STATE_INITIALIZED)
        {
            newTrack.release();
            return false;
        }
        newTrack.play();
        track = newTrack;
        return true;
    }

    public void close()
    {
        // track is cleared first so any write that starts after this returns early.
        AudioTrack oldTrack = track;
        track = null;
        if (oldTrack != null)
        {
            oldTrack.stop();
            oldTrack.release();
        }
    }

    /**
     * Blocks until the samples are queued. Does nothing once the buffer is closed.
     */
    public void write(double[] samples)
    {
        AudioTrack current = track;
        if (current == null)
            return;
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++)
        {
            // Scaling example: 0.5 gives 16383. The cast to short does not clamp, so inputs must
            // stay within -1 to 1.
            short value = (short) (samples[i] * Short.MAX_VALUE);
            // The low byte goes first, giving the little-endian order of 16-bit PCM.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        current.write(pcm, 0, pcm.length);
    }

    /**
     * The tone uses its own rate argument, not sampleRate. For example, 441 Hz at 44100 gives
     * exactly one cycle every 100 samples.
     */
    public double[] generateTone(int sampleCount, int rate, double frequency)
    {
        double[] tone = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++)
            tone[i] = Math.sin(2 * Math.PI * i * frequency / rate);
        return tone;
    }

    private final int sampleRate;
    private volatile AudioTrack track;
}
