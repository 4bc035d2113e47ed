/*
 * Plays a repeating beep through a SoundBuffer on a background thread, with the silence between
 * beeps set by a level value. setLevel and setEnabled store their input and call updatePlayback.
 * updatePlayback starts the loop thread when playback is enabled and level is at most levelLimit,
 * and otherwise stops playback and releases the buffer. Each normal pass of playLoop writes
 * silence followed by one chunk of the up tone. A pending change instead makes one pass end with
 * the down tone, after which the loop stops.
 */
package app.cards;

public class TonePlayer
{
    public TonePlayer()
    {
        acquireBuffer();
    }

    private void updatePlayback()
    {
        if(enabled && level <= levelLimit)
        {
            if (!playing)
            {
                playing = true;
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        playLoop();
                    }
                }.start();
            }
        }
        else
        {
            // A pending change is left to play its closing tone. The loop then ends itself through
            // finishCycle, which does not release the buffer.
            if(playing && !pendingChange)
                stopPlayback();
        }
    }

    private void acquireBuffer()
    {
        // Locking on the buffer keeps opening and closing from interleaving between the loop
        // thread and callers. The initialized flag makes repeated calls harmless.
        synchronized (buffer)
        {
            if (!initialized)
            {
                if (buffer.open())
                    initialized = true;
            }
        }
    }

    private void releaseBuffer()
    {
        synchronized (buffer)
        {
            if (initialized)
            {
                buffer.close();
                initialized = false;
            }
        }
    }

    private void playLoop()
    {
        acquireBuffer();

        do
        {
            if (pendingChange)
            {
                pendingChange = false;

                // Two chunks: 1000 samples of silence, then 1000 samples of the down tone.
                int n = chunkSize * 2;
                double[] data = new double[n];
                int halfIndex = n - chunkSize;
                // Filling stops early once playback stops. The check before the write then skips
                // the part-filled array.
                for (int i = 0; i < n && playing && initialized; i++)
                {
                    if (i < halfIndex)
                    {
                        data[i] = silenceValue;
                    }
                    else
                    {
                        data[i] = downTone[i - halfIndex];
                    }
                }

                if (playing && initialized && n > 0)
                    buffer.write(data);

                finishCycle();
            }
            else
            {
                int s = chunkSize;
                // Silence grows with level: n = (8000 - 1000) * level / 20 + 1000. Level 0 gives n
                // = 1000, so only the tone plays. Level 10 gives 4500 samples, of which 3500 are
                // silence before the 1000-sample tone.
                int n = ((int) ((double) (sampleRate - s) * ((double) level / fadeSteps))) + s;
                double[] data = new double[n];
                int halfIndex = n - s;
                for (int i = 0; i < n && playing && initialized; i++)
                {
                    if (i < halfIndex)
                    {
                        data[i] = silenceValue;
                    }
                    else
                    {
                        data[i] = upTone[i - halfIndex];
                    }
                }

                if (playing && initialized && n > 0)
                    buffer.write(data);
            }
        } while (playing);
    }

    private void stopPlayback()
    {
        playing = false;
        pendingChange = false;
        releaseBuffer();
    }

    private void finishCycle()
    {
        playing = false;
        pendingChange = false;
    }

    public void setEnabled(boolean state)
    {
        enabled = state;
        updatePlayback();
    }

    public void setLevel(int n, final int maxLevel)
    {
        level = n;
        // Only a level at or below maxLevel marks a change. That makes the loop play the closing
        // down tone once and stop, or start a thread that does only that.
        if(n <= maxLevel)
            pendingChange = true;
        updatePlayback();
    }

    private volatile boolean playing = false;
    private volatile boolean initialized = false;
    private boolean enabled  = false;

    private int sampleRate = 8000;
    private int chunkSize = 1000;
    private int fadeSteps = 20;
    private int levelLimit = 100;

    private final SoundBuffer buffer = new SoundBuffer(sampleRate);
    /**
     * Both tones are chunkSize samples at sampleRate and differ only in the frequency passed.
     */
    private double[] upTone = buffer.generateTone(chunkSize, sampleRate, 523.25);
    private double[] downTone = buffer.generateTone(chunkSize, sampleRate, 987.77);
    private double silenceValue = 0.0;

    /**
     * Starts above levelLimit, so nothing plays until a level at or below it is set.
     */
    private int level = levelLimit + 1;
    private volatile boolean pendingChange = false;
}
