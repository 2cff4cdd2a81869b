/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves.
 * It plays the given data as a MIDI sequence through the Java Sound synthesizer when the host
 * has one; without one it stays silent. Only the members that GameScreen calls.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class Sound {
    private final byte[] data;
    private Sequencer sequencer;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        stop();
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(new ByteArrayInputStream(data));
            sequencer.setLoopCount(loop <= 0 ? Sequencer.LOOP_CONTINUOUSLY : loop - 1);
            sequencer.start();
        } catch (Exception e) {
            sequencer = null;
        }
    }

    public void stop() {
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
    }
}
