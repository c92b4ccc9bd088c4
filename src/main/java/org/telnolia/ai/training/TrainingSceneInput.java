/*
 * Holds the editable fields of one training scene, preset to AUTO advance, thinking pose, REQUIRED
 * scene, VALUE condition and REQUIRE enforcement.
 */
package org.telnolia.ai.training;

public final class TrainingSceneInput {
	public String title;
	public String advanceMode = "AUTO";
	public String instruction;
	public String piaQuery;
	public String suggestionSql;
	public String aiInstruction;
	public String pose = "thinking";
	public String sceneType = "REQUIRED";
	public String conditionType = "VALUE";
	public String conditionExpression;
	public String enforcement = "REQUIRE";
	public String targetKind;
	public String targetKey;
	public String targetName;
	public int tabId;
	public int windowId;
	public int formId;
}
