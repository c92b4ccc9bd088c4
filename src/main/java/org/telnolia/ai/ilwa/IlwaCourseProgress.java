/*
 * Decides whether one training step is met by turning an Ilwa condition into a synthetic
 * TrainingGuide.Step and Snapshot and handing both to TrainingEngine.satisfied.
 */
package org.telnolia.ai.ilwa;

import java.util.Map;

import org.telnolia.ai.training.TrainingEngine;
import org.telnolia.ai.training.TrainingGuide;

/** Evaluates step completion through the training engine's comparison logic. */
public final class IlwaCourseProgress {
    private IlwaCourseProgress() {
    }

    public static boolean satisfied(String target, String condition, String expression,
            Map<String, Object> values, boolean isNew, boolean saved, boolean completed) {
        // For example, "COND_SAVE" becomes "SAVE" and then "HEADER_SAVED", and a null or "COND_"
        // condition ends up as "VALUE".
        String type = condition == null ? "VALUE" : condition.replaceFirst("^COND_", "");
        if ("SAVE".equals(type))
            type = "HEADER_SAVED";
        if (type.isBlank())
            type = "VALUE";
        // A plain value check on DocAction is treated as a completion check on the document.
        if ("DocAction".equals(target) && "VALUE".equals(type))
            type = "DOCUMENT_COMPLETED";
        TrainingEngine.Snapshot snapshot = new TrainingEngine.Snapshot();
        snapshot.header.putAll(values);
        snapshot.started = isNew;
        snapshot.headerSaved = saved;
        // One saved flag stands for both header and line saves.
        snapshot.lineSaved = saved;
        snapshot.completed = completed;
        // target must not be null here. Targets starting with "@" are treated as toolbar buttons,
        // others as fields.
        TrainingGuide.Step step = new TrainingGuide.Step(0, 0, "ILWA_CURRENT", "", "", 0,
                target, type, "pointing_right", "REQUIRED", "REQUIRE",
                target.startsWith("@") ? "TOOLBAR" : "FIELD", expression);
        return TrainingEngine.satisfied(step, snapshot);
    }
}
