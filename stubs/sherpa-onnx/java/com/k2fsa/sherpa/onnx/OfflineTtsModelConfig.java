// Stand-in for sherpa-onnx's Java API (com.k2fsa.sherpa.onnx), which no Maven registry serves:
// only the members org.telnolia.ilwavoice.EmbeddedVoice calls. Synthesis hands on to espeak-ng.
package com.k2fsa.sherpa.onnx;

/** The TTS model with its run options. */
public class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits;
    final int numThreads;
    final boolean debug;
    final String provider;

    private OfflineTtsModelConfig(Builder builder) {
        this.vits = builder.vits;
        this.numThreads = builder.numThreads;
        this.debug = builder.debug;
        this.provider = builder.provider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private OfflineTtsVitsModelConfig vits = OfflineTtsVitsModelConfig.builder().build();
        private int numThreads = 1;
        private boolean debug;
        private String provider = "cpu";

        public Builder setVits(OfflineTtsVitsModelConfig vits) { this.vits = vits; return this; }
        public Builder setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }
        public Builder setDebug(boolean debug) { this.debug = debug; return this; }
        public Builder setProvider(String provider) { this.provider = provider; return this; }
        public OfflineTtsModelConfig build() { return new OfflineTtsModelConfig(this); }
    }
}
