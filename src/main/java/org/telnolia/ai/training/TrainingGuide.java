/*
 * Holds one training guide as an immutable value: its identifier, window and form ids,
 * introduction text and an ordered list of steps. The outer constructor copies the given steps
 * into an unmodifiable list, so later changes to the caller's list do not show here. The nested
 * Step carries each step's data; its shorter constructors fill in defaults and delegate to the
 * full constructor, the only place Step fields are assigned.
 */
package org.telnolia.ai.training;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrainingGuide {
    public final int id;
    public final int windowId;
    public final int formId;
    public final String introduction;
    public final List<Step> steps;

    public TrainingGuide(int id, int windowId, String introduction, List<Step> steps) {
        // Shorter form for guides with no form: formId is set to 0.
        this(id, windowId, 0, introduction, steps);
    }

    public TrainingGuide(int id, int windowId, int formId, String introduction, List<Step> steps) {
        this.id = id;
        this.windowId = windowId;
        this.formId = formId;
        this.introduction = introduction;
        // The list is copied before being wrapped, so the guide's view cannot change through the
        // caller's list; a null steps argument throws NullPointerException from the ArrayList
        // constructor.
        this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
    }

    public static final class Step {
        public final int id;
        public final int chapterId;
        public final String code;
        public final String instruction;
        public final String help;
        public final int tabId;
        public final String target;
        public final String condition;
        public final String pose;
        public final String sceneType;
        public final String enforcement;
        public final String targetKind;
        public final String conditionExpression;
        public final String title;
        public final String advanceMode;
        public final String piaQuery;
        public final String suggestionSql;
        public final String aiInstruction;
        public Step(String code, String instruction, String help, int tabId,
                String target, String condition) {
            // Fills ids with 0, pose "pointing_right", sceneType "REQUIRED", enforcement "REQUIRE"
            // and no condition expression. targetKind is derived from the target: "@save" gives
            // "TOOLBAR", while "DocumentNo" or a null target gives "FIELD".
            this(0, 0, code, instruction, help, tabId, target, condition,
                "pointing_right", "REQUIRED", "REQUIRE", target != null
                    && target.startsWith("@") ? "TOOLBAR" : "FIELD", null);
        }

        public Step(int id, int chapterId, String code, String instruction,
                String help, int tabId, String target, String condition,
                String pose, String sceneType, String enforcement,
                String targetKind, String conditionExpression) {
            // Leaves title, piaQuery, suggestionSql and aiInstruction null and sets advanceMode to
            // "AUTO".
            this(id, chapterId, code, instruction, help, tabId, target, condition,
                pose, sceneType, enforcement, targetKind, conditionExpression,
                null, "AUTO", null, null, null);
        }

        public Step(int id, int chapterId, String code, String instruction,
                String help, int tabId, String target, String condition,
                String pose, String sceneType, String enforcement,
                String targetKind, String conditionExpression, String title,
                String advanceMode, String piaQuery, String suggestionSql,
                String aiInstruction) {
            this.id = id;
            this.chapterId = chapterId;
            this.code = code;
            this.instruction = instruction;
            this.help = help;
            this.tabId = tabId;
            this.target = target;
            this.condition = condition;
            this.pose = pose;
            this.sceneType = sceneType;
            this.enforcement = enforcement;
            this.targetKind = targetKind;
            this.conditionExpression = conditionExpression;
            this.title = title;
            // A null advanceMode falls back to "AUTO", so this field is never null; every other
            // string field may be null.
            this.advanceMode = advanceMode == null ? "AUTO" : advanceMode;
            this.piaQuery = piaQuery;
            this.suggestionSql = suggestionSql;
            this.aiInstruction = aiInstruction;
        }
    }
}
