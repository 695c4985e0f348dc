package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's device sound API, which no registry serves. It plays nothing: it keeps
 * the state that SoundPlayer reads, playing from play() until stop(); a gain changes nothing.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void setGain(int gain)
    {
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
