/*
 * Scores how closely an operator comment repeats a step instruction, as a Dice coefficient over
 * sets of words. Both texts get the same normalization (accents stripped, lowercased, punctuation
 * turned into spaces) and lose their stop words. score compares the two sets, and repeats turns
 * that score into a yes or no at 0.80.
 */
package org.telnolia.ai.training;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Deterministic similarity between a step instruction and an operator comment.
 */
public final class TrainingCommentSimilarity {
    private TrainingCommentSimilarity() {}

    /**
     * Entries carry no accents because normalize strips accent marks first, so "está" and "tú"
     * also match here.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "el", "la", "los", "las", "un", "una", "de", "del", "en", "al",
            "y", "o", "que", "para", "por", "con", "es", "se", "si", "tu",
            "tus", "este", "esta", "paso", "puedes", "debes", "hola"));

    /** @return Dice coefficient between zero and one over meaningful words. */
    public static double score(String instruction, String comment) {
        String left = normalize(instruction);
        String right = normalize(comment);
        if (left.isEmpty() || right.isEmpty()) return 0;
        if (left.equals(right)) return 1;
        Set<String> leftWords = words(left);
        Set<String> rightWords = words(right);
        // Texts made only of stop words score zero instead of dividing by zero.
        if (leftWords.isEmpty() || rightWords.isEmpty()) return 0;
        Set<String> shared = new HashSet<>(leftWords);
        shared.retainAll(rightWords);
        // Example: "Crea una factura" gives {crea, factura} and "crea la factura nueva" gives
        // {crea, factura, nueva}; 2·2/(2+3) = 0.80, so repeats returns true.
        return (2.0 * shared.size()) / (leftWords.size() + rightWords.size());
    }

    public static boolean repeats(String instruction, String comment) {
        return score(instruction, comment) >= 0.80;
    }

    private static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    private static Set<String> words(String text) {
        Set<String> result = new HashSet<>(Arrays.asList(text.split(" +")));
        result.removeAll(STOP);
        return result;
    }
}
