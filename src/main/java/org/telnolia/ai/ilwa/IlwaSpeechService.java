/*
 * Turns a phrase into WAV audio through IlwaVoiceSupervisor, checking the role's capability both
 * before and after the call, the text before it and the returned bytes after it.
 */
package org.telnolia.ai.ilwa;

import java.util.Properties;

import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;

/** Síntesis de voz de Ilwa con validación del texto y del audio devuelto. */
public final class IlwaSpeechService {

    /**
     * Upper limit of 4,194,304 bytes.
     */
    private static final int MAX_AUDIO = 4 * 1024 * 1024;

    private IlwaSpeechService() {}

    public static byte[] synthesize(Properties ctx, String text) throws Exception {
        authorize(ctx);
        validateText(text);
        byte[] audio = IlwaVoiceSupervisor.synthesize(ctx, text);
        validateWave(audio);
        authorize(ctx);
        return audio;
    }

    static void validateText(String text) {
        // indexOf(0) finds a NUL character; texts of up to 500 characters pass.
        if (text == null || text.isBlank() || text.length() > 500 || text.indexOf(0) >= 0)
            throw new IllegalArgumentException("La frase de voz no es válida.");
    }

    static void validateWave(byte[] audio) {
        // 44 bytes is the size of a basic WAV header; only the RIFF and WAVE tags are checked, not
        // the size field at bytes 4 to 7.
        if (audio == null || audio.length < 44 || audio.length > MAX_AUDIO
                || audio[0] != 'R' || audio[1] != 'I' || audio[2] != 'F' || audio[3] != 'F'
                || audio[8] != 'W' || audio[9] != 'A' || audio[10] != 'V' || audio[11] != 'E')
            throw new IllegalArgumentException("El servicio no devolvió un WAV válido.");
    }

    private static void authorize(Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        if (!AssistantCapabilities.ilwaAdvise(ctx))
            throw new SecurityException("La voz de Ilwa no está habilitada para este rol.");
    }
}
