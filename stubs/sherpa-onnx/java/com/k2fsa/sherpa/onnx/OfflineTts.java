// Stand-in for sherpa-onnx's Java API (com.k2fsa.sherpa.onnx), which no Maven registry serves
// (nor its native library or the VITS voice model): only the members
// org.telnolia.ilwavoice.EmbeddedVoice calls. The samples come from Debian's espeak-ng
// (22050 Hz, 16-bit mono WAV on stdout) in place of the VITS model.
package com.k2fsa.sherpa.onnx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Offline text-to-speech engine over the configured model. */
public class OfflineTts {
    private static final int SAMPLE_RATE = 22050;
    /** The voice model has two speakers: 0 male, 1 female. */
    private static final List<String> VOICES = List.of("es", "es+f3");
    private static final int CHUNK = 4096;

    private OfflineTtsConfig config;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        for (String file : new String[] {vits.model, vits.tokens}) {
            if (!Files.isRegularFile(Path.of(file))) {
                throw new IllegalArgumentException("Model file not found: " + file);
            }
        }
        this.config = config;
    }

    public int getNumSpeakers() {
        return VOICES.size();
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    /**
     * Synthesizes the text with speaker sid at the given speed, handing the samples to the
     * callback in chunks; a callback result of 0 stops the generation.
     */
    public GeneratedAudio generateWithCallback(String text, int sid, float speed, Function<float[], Integer> callback) {
        if (config == null) {
            throw new IllegalStateException("OfflineTts released");
        }
        float[] all = espeak(text, VOICES.get(Math.floorMod(sid, VOICES.size())), speed);
        int produced = 0;
        for (int from = 0; from < all.length; from += CHUNK) {
            float[] chunk = Arrays.copyOfRange(all, from, Math.min(all.length, from + CHUNK));
            produced = from + chunk.length;
            Integer more = callback.apply(chunk);
            if (more == null || more == 0) {
                break;
            }
        }
        return new GeneratedAudio(Arrays.copyOf(all, produced), SAMPLE_RATE);
    }

    public void release() {
        config = null;
    }

    private static float[] espeak(String text, String voice, float speed) {
        ProcessBuilder builder = new ProcessBuilder("espeak-ng", "-v", voice,
                "-s", Integer.toString(Math.round(175 * speed)), "--stdout", text);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        try {
            Process process = builder.start();
            byte[] wav;
            try (InputStream output = process.getInputStream()) {
                wav = output.readAllBytes();
            }
            if (process.waitFor() != 0) {
                throw new IllegalStateException("espeak-ng failed with exit code " + process.exitValue());
            }
            return samples(wav);
        } catch (IOException e) {
            throw new IllegalStateException("espeak-ng is not available", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new float[0];
        }
    }

    /** The 16-bit PCM samples of the WAV's data chunk as floats. */
    private static float[] samples(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int position = 12;
        while (position + 8 <= wav.length) {
            String id = new String(wav, position, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = in.getInt(position + 4);
            position += 8;
            if ("data".equals(id)) {
                // espeak-ng writing to a pipe leaves the data size unset; the data runs to the end.
                int length = size <= 0 || position + size > wav.length ? wav.length - position : size;
                float[] out = new float[length / 2];
                for (int i = 0; i < out.length; i++) {
                    out[i] = in.getShort(position + 2 * i) / 32768f;
                }
                return out;
            }
            position += size;
        }
        throw new IllegalStateException("espeak-ng returned no audio");
    }
}
