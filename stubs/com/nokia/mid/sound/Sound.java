package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API: the speaker is a device, so only the playing state is
 * kept.
 */
public class Sound {

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
