// Stand-in for the Nokia UI API's Sound, which no registry serves. It stands for the phone's
// speaker: a tone or a WAV is taken and nothing is heard.
package com.nokia.mid.sound;

public class Sound
{

    public Sound(int freq, long duration)
    {
    }

    public Sound(byte data[], int type)
    {
    }

    /**
     * Nothing plays here, unlike the Nokia Sound, which plays on the speaker.
     */
    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
