// Stand-in for sherpa-onnx's Java API (com.k2fsa.sherpa.onnx), which no Maven registry serves:
// only the members org.telnolia.ilwavoice.EmbeddedVoice calls. Synthesis hands on to espeak-ng.
package com.k2fsa.sherpa.onnx;

/** VITS model files: model, tokens and the espeak-ng data folder. */
public class OfflineTtsVitsModelConfig {
    final String model;
    final String tokens;
    final String dataDir;

    private OfflineTtsVitsModelConfig(Builder builder) {
        this.model = builder.model;
        this.tokens = builder.tokens;
        this.dataDir = builder.dataDir;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String model = "";
        private String tokens = "";
        private String dataDir = "";

        public Builder setModel(String model) { this.model = model; return this; }
        public Builder setTokens(String tokens) { this.tokens = tokens; return this; }
        public Builder setDataDir(String dataDir) { this.dataDir = dataDir; return this; }
        public OfflineTtsVitsModelConfig build() { return new OfflineTtsVitsModelConfig(this); }
    }
}
