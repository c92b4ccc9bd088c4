/*
 * Turns PIA replies into answers that may reach a requester. reliableAnswerInstruction asks the
 * model to reply either with exactly NO_SE or with CONFIANZA and RESPUESTA lines.
 * acceptReliableAnswer parses such a reply and returns the answer text only when the stated
 * confidence is between MINIMUM_CONFIDENCE and 100; otherwise it returns an empty string.
 */
package org.telnolia.eurekatasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Transport-free rules used when PIA answers can be exposed to a requester. */
final class EurekaTasksPiaPolicy {
    /**
     * The prompt wording and the acceptance check share this threshold, so changing it changes
     * both.
     */
    static final int MINIMUM_CONFIDENCE = 95;
    /**
     * Case-insensitive and dot-matches-all: up to three digits with an optional %, then one or
     * more line breaks, then RESPUESTA and the answer text, which may span several lines.
     */
    private static final Pattern RELIABLE_ANSWER = Pattern.compile(
            "(?is)^\\s*CONFIANZA\\s*:\\s*(\\d{1,3})\\s*(?:%\\s*)?\\R+RESPUESTA\\s*:\\s*(.+?)\\s*$");

    private EurekaTasksPiaPolicy() {}

    static String reliableAnswerInstruction() {
        return "Responde solo cuando la información entregada permite una certeza de al menos "
                + MINIMUM_CONFIDENCE
                + "%. Si falta información, hay contradicciones o tendrías que inferir una pantalla, campo, ruta o procedimiento, devuelve exactamente NO_SE. "
                + "No inventes nombres de secciones, campos, botones, pasos ni resultados. Si puedes responder con esa certeza, usa exactamente este formato:\n"
                + "CONFIANZA: <número entre " + MINIMUM_CONFIDENCE + " y 100>\n"
                + "RESPUESTA: <texto breve para el cliente>\n";
    }

    static String verifiedProductFacts() {
        return "En la ventana Usuario, los campos Email y Teléfono están en la sección Información Personal.\n";
    }

    /**
     * The empty string stands for "no usable answer". For example, "CONFIANZA: 97%\nRESPUESTA:
     * Está en Información Personal" returns the text after RESPUESTA, while confidence 90 or 150,
     * NO_SE, null or any other layout returns "".
     */
    static String acceptReliableAnswer(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if ("NO_SE".equalsIgnoreCase(value)) return "";
        Matcher matcher = RELIABLE_ANSWER.matcher(value);
        if (!matcher.matches()) return "";
        int confidence;
        try { confidence = Integer.parseInt(matcher.group(1)); } catch (NumberFormatException ignored) { return ""; }
        return confidence >= MINIMUM_CONFIDENCE && confidence <= 100 ? matcher.group(2).trim() : "";
    }
}
