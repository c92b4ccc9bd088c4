/*
 * Holds a loaded training guide draft as plain read-only values: the guide header, its ordered
 * chapters and each chapter's scenes. Every field is final, and the chapter and scene lists are
 * copied into unmodifiable lists, so an object cannot change after its constructor runs.
 */
package org.telnolia.ai.training;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable model of a training guide draft with its chapters and scenes. */
public final class TrainingDraft {
    public final int guideId, catalogNodeId, versionNo, windowId, formId;
    public final String name, status, introduction;
    public final Timestamp updated;
    public final List<Chapter> chapters;

    public TrainingDraft(int guideId, int catalogNodeId, int versionNo, int windowId, int formId,
            String name, String status, String introduction, Timestamp updated,
            List<Chapter> chapters) {
        this.guideId = guideId; this.catalogNodeId = catalogNodeId;
        this.versionNo = versionNo; this.windowId = windowId; this.formId = formId;
        this.name = name; this.status = status; this.introduction = introduction;
        this.updated = updated;
        // Copying detaches the draft from the caller's list, so later edits to that list do not
        // show here; a null list throws NullPointerException.
        this.chapters = Collections.unmodifiableList(new ArrayList<>(chapters));
    }

    /**
     * One chapter of the guide; its scenes are copied the same way.
     */
    public static final class Chapter {
        public final int id, seqNo;
        public final String value, name, objective, preparationType;
        public final List<Scene> scenes;

        public Chapter(int id, String value, String name, String objective, int seqNo,
                String preparationType, List<Scene> scenes) {
            this.id = id; this.value = value; this.name = name; this.objective = objective;
            this.seqNo = seqNo; this.preparationType = preparationType;
            this.scenes = Collections.unmodifiableList(new ArrayList<>(scenes));
        }
    }

    /**
     * One scene: its instruction text, the target to act on, condition and enforcement settings,
     * and how it advances.
     */
    public static final class Scene {
        public final int id, seqNo, tabId;
        public final String value, instruction, piaQuery, suggestionSql, aiInstruction;
        public final String pose, sceneType, conditionType, conditionExpression;
        public final String title, advanceMode;
        public final String enforcement;
        public final String targetKind, targetKey, targetName;

        public Scene(int id, int seqNo, String value, String instruction, String piaQuery,
                String suggestionSql, String aiInstruction, String pose, String sceneType,
                String conditionType, String conditionExpression, String enforcement,
                String targetKind, String targetKey, String targetName, int tabId) {
            // This shorter signature has no title or advance mode: title stays null and
            // advanceMode becomes "AUTO".
            this(id, seqNo, value, instruction, piaQuery, suggestionSql, aiInstruction,
                    pose, sceneType, conditionType, conditionExpression, enforcement,
                    targetKind, targetKey, targetName, tabId, null, "AUTO");
        }
        public Scene(int id, int seqNo, String value, String instruction, String piaQuery,
                String suggestionSql, String aiInstruction, String pose, String sceneType,
                String conditionType, String conditionExpression, String enforcement,
                String targetKind, String targetKey, String targetName, int tabId,
                String title, String advanceMode) {
            // A null advanceMode also becomes "AUTO", so that field is never null, while title may
            // be.
            this.title = title; this.advanceMode = advanceMode != null ? advanceMode : "AUTO";
            this.id = id; this.seqNo = seqNo; this.value = value;
            this.instruction = instruction; this.piaQuery = piaQuery;
            this.suggestionSql = suggestionSql;
            this.aiInstruction = aiInstruction;
            this.pose = pose; this.sceneType = sceneType;
            this.conditionType = conditionType;
            this.conditionExpression = conditionExpression;
            this.enforcement = enforcement; this.targetKind = targetKind;
            this.targetKey = targetKey; this.targetName = targetName;
            this.tabId = tabId;
        }
    }
}
