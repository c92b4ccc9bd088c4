/*
 * Decides which step of a TrainingGuide a session still has to do, from a mutable Snapshot of what
 * the operator has done. next and nextVisible walk the steps in order and return the first pending
 * index. Both rely on satisfied, which checks advance mode, tab and package validations, then
 * tests the step's condition against the values for that step's tab. The record helpers at the end
 * tell callers when the tracked record changed and which id to track.
 */
package org.telnolia.ai.training;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Workflow engine that decides which guide step is pending for a snapshot. */
public final class TrainingEngine {
    private TrainingEngine() {}

    /** Mutable interaction state of one training session. */
    public static final class Snapshot {
        public boolean started, headerSaved, lineSaved, completed, salesPriceList;
        public final Map<String, Object> header = new HashMap<>();
        public final Map<String, Object> line = new HashMap<>();
        public final java.util.Map<Integer, Map<String, Object>> tabs = new HashMap<>();
        public final java.util.Set<Integer> startedTabs = new HashSet<>(), savedTabs = new HashSet<>();
        public final Set<String> confirmedSteps = new HashSet<>(), clickedSteps = new HashSet<>(),
                completedActions = new HashSet<>(), passedSteps = new HashSet<>();
    }

    /** @return the next incomplete scene, or the step count when complete. */
    public static int next(TrainingGuide guide, Snapshot state) {
        return next(guide, state, 0);
    }

    public static int next(TrainingGuide guide, Snapshot state, int from) {
        return next(guide, state, from, guide.steps.size());
    }

    /** Evaluates only one chapter slice while keeping absolute step indexes. */
    public static int next(TrainingGuide guide, Snapshot state, int from, int to) {
        // Both bounds are clamped to the step list: with 10 steps, from 3 and to 20 scan indexes 3
        // to 9, and from 12 returns 10 at once.
        int count = Math.max(0, Math.min(to, guide.steps.size()));
        int index = Math.max(0, Math.min(from, count));
        for (; index < count; index++) {
            TrainingGuide.Step step = guide.steps.get(index);
            // Optional steps and advice-only conditional steps in AUTO mode never block, even when
            // unsatisfied.
            boolean reviewOnly = "AUTO".equals(step.advanceMode)
                    && ("OPTIONAL".equals(step.sceneType)
                    || "CONDITIONAL".equals(step.sceneType) && "ADVICE".equals(step.enforcement));
            if (!reviewOnly && !satisfied(step, state)) return index;
        }
        return count;
    }

    /**
     * @return the next pending step, stopping at any step of another tab that
     *         has not been passed yet.
     */
    public static int nextVisible(TrainingGuide guide, Snapshot state, int from, int to, int visibleTab) {
        // Unlike next, to is used as given, so callers keep it within the step list; a from above
        // to is returned unchanged.
        int index = Math.max(0, from);
        for (; index < to; index++) {
            TrainingGuide.Step step = guide.steps.get(index);
            boolean advisory = "OPTIONAL".equals(step.sceneType)
                    || "CONDITIONAL".equals(step.sceneType) && "ADVICE".equals(step.enforcement);
            boolean confirmed = state.confirmedSteps.contains(step.code);
            // An advisory step counts as done once confirmed or, for a field target, once its
            // value is present.
            boolean optionalFieldDone = advisory && "FIELD".equals(step.targetKind)
                    && present(values(step, state).get(step.target));
            boolean pending = advisory ? !confirmed && !optionalFieldDone : !satisfied(step, state);
            // A step on another tab that has not been passed stops the scan even if it is
            // satisfied.
            if (step.tabId > 0 && step.tabId != visibleTab && !state.passedSteps.contains(step.code)) return index;
            if (pending) return index;
        }
        return index;
    }

    public static boolean satisfied(TrainingGuide.Step s, Snapshot state) {
        // CONFIRM and CLICK modes decide alone; VALUE_CONFIRM needs a confirmation and then also
        // passes the checks below.
        if ("CONFIRM".equals(s.advanceMode)) return state.confirmedSteps.contains(s.code);
        if ("CLICK".equals(s.advanceMode)) return state.clickedSteps.contains(s.code);
        if ("VALUE_CONFIRM".equals(s.advanceMode)
                && !state.confirmedSteps.contains(s.code)) return false;
        // When tab values are tracked but this step's tab is absent, the step fails.
        if (s.tabId > 0 && !state.tabs.isEmpty() && !state.tabs.containsKey(s.tabId)) return false;
        // Any REQUIRE-phase failure text blocks the step before its condition is checked.
        if (!validationFailures(s, state, "REQUIRE").isEmpty()) return false;
        if (s.target.startsWith("@Menu:")) return Boolean.TRUE.equals(state.header.get(s.target));
        if ("ACTION".equals(s.targetKind)) return state.completedActions.contains(s.code);
        Object value = values(s, state).get(s.target);
        switch (s.condition) {
            case "NEW": return state.tabs.containsKey(s.tabId)
                    ? state.startedTabs.contains(s.tabId) : state.started;
            // VALUE and DEFINED differ on zero: a value of 0 is not present, yet it is defined.
            case "VALUE": return present(value);
            case "DEFINED": return value != null && !value.toString().trim().isEmpty();
            case "POSITIVE": return value instanceof Number && new BigDecimal(value.toString()).signum() > 0;
            case "NEGATIVE": return value instanceof Number && new BigDecimal(value.toString()).signum() < 0;
            case "BALANCED": return balanced(values(s, state), "TotalDr", "TotalCr");
            case "SALES_PRICELIST": return state.salesPriceList;
            case "HEADER_SAVED": return state.tabs.containsKey(s.tabId)
                    ? state.savedTabs.contains(s.tabId) : state.headerSaved;
            case "LINE_SAVED": return state.lineSaved;
            // COMPLETE also needs a saved line, while DOCUMENT_COMPLETED checks completion alone.
            case "COMPLETE": return state.completed && state.lineSaved;
            case "DOCUMENT_COMPLETED": return state.completed;
            default: throw new IllegalArgumentException("Condición de entrenamiento no soportada: " + s.condition);
        }
    }

    /** @return failed rules for one package-defined step. */
    public static String validationFailures(TrainingGuide.Step step, Snapshot state, String phase) {
        TrainingValidations rules = TrainingValidations.decode(step.conditionExpression);
        // Returns the failure text; satisfied treats an empty string as passing.
        return rules.failures(values(step, state), phase);
    }

    private static Map<String, Object> values(TrainingGuide.Step s, Snapshot state) {
        Map<String, Object> tab = state.tabs.get(s.tabId);
        if (tab != null) return tab;
        // A tab step whose tab is missing reads an empty map, so every lookup gives null.
        if (s.tabId > 0 && !state.tabs.isEmpty()) return Collections.emptyMap();
        // Without per-tab values, tab 187 reads the line map and every other step reads the header
        // map.
        return s.tabId == 187 ? state.line : state.header;
    }

    private static boolean balanced(Map<String, Object> values, String drKey, String crKey) {
        Object debit = values.get(drKey), credit = values.get(crKey);
        if (!(debit instanceof Number) || !(credit instanceof Number)) return false;
        BigDecimal dr = new BigDecimal(debit.toString());
        BigDecimal cr = new BigDecimal(credit.toString());
        // Both totals must be positive and equal by compareTo, which ignores scale: 100.00 and 100
        // balance, but 0 and 0 do not.
        return dr.signum() > 0 && cr.signum() > 0 && dr.compareTo(cr) == 0;
    }

    public static boolean present(Object value) {
        if (value == null) return false;
        // A number counts only when positive, so 0 or a negative amount is not present; text must
        // be non-blank.
        if (value instanceof Number) return new BigDecimal(value.toString()).signum() > 0;
        return !value.toString().trim().isEmpty();
    }

    /** @return whether a tracked record was left for a new one or for a different record. */
    public static boolean changedRecord(int before, int after, boolean newRecord) {
        return changedRecord(before, after, newRecord, false);
    }

    public static boolean changedRecord(int before, int after, boolean newRecord, boolean actionTransition) {
        // Example: before 5 and after 7 is a change unless actionTransition is true; after 0 is
        // not; before 0 never is; newRecord with before 5 always is.
        return before > 0 && (newRecord || (after > 0 && after != before && !actionTransition));
    }

    /** @return the record to track; zero while a new record is being created. */
    public static int trackedRecord(int before, int after, boolean newRecord) {
        // Example: before 5 and after 0 keeps tracking 5, while after 7 switches to 7.
        return newRecord ? 0 : after > 0 ? after : before;
    }

    public static int openingMenuIndex(TrainingGuide guide, int from, int end) {
        int to = Math.max(0, Math.min(end, guide.steps.size()));
        int index = Math.max(0, Math.min(from, to));
        while (index < to && guide.steps.get(index).target.startsWith("@Info:")) index++;
        // Leading @Info: steps are skipped; the result is the index of a @Menu: step right after
        // them, or -1.
        return index < to && guide.steps.get(index).target.startsWith("@Menu:") ? index : -1;
    }
}
