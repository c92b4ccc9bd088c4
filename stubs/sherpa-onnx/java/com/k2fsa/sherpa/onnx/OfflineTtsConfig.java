// Stand-in for sherpa-onnx's Java API (com.k2fsa.sherpa.onnx), which no Maven registry serves:
// only the members org.telnolia.ilwavoice.EmbeddedVoice calls. Synthesis hands on to espeak-ng.
package com.k2fsa.sherpa.onnx;

/** Offline TTS configuration. */
public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;
    final int maxNumSentences;

    private OfflineTtsConfig(Builder builder) {
        this.model = builder.model;
        this.maxNumSentences = builder.maxNumSentences;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private OfflineTtsModelConfig model = OfflineTtsModelConfig.builder().build();
        private int maxNumSentences = 1;

        public Builder setModel(OfflineTtsModelConfig model) { this.model = model; return this; }
        public Builder setMaxNumSentences(int maxNumSentences) { this.maxNumSentences = maxNumSentences; return this; }
        public OfflineTtsConfig build() { return new OfflineTtsConfig(this); }
    }
}
