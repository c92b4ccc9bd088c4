// Stand-in for sherpa-onnx's Java API (com.k2fsa.sherpa.onnx), which no Maven registry serves:
// only the members org.telnolia.ilwavoice.EmbeddedVoice calls. Synthesis hands on to espeak-ng.
package com.k2fsa.sherpa.onnx;

/** Samples in [-1, 1] at the engine's sample rate. */
public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
