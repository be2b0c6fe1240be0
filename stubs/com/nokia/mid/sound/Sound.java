/*
 * Stand-in for the phone's Nokia sound API, which no package serves: it keeps the tone data, the
 * gain and the state (0 playing from play until stop, 1 stopped), and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain;
    private int state = 1;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        state = 1;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loops)
    {
        state = 0;
    }

    public void stop()
    {
        state = 1;
    }

    public int getState()
    {
        return state;
    }
}
