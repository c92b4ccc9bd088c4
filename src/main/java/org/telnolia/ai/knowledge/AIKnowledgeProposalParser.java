/*
 * Turns a free-form model reply into an AIKnowledgeProposal. parse rewrites loosely written
 * headings into canonical markers, reads each header field as the text between its marker and the
 * next marker, then cuts chunks at CHUNK: markers, falling back to TITLE: blocks and finally to
 * JSON keys and flat objects in the raw reply. Every marker search ignores case. A proposal
 * lacking a non-blank name or any chunk with content raises an exception whose Spanish message
 * says which is missing.
 */
package org.telnolia.ai.knowledge;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIKnowledgeProposalParser {

	/** Flexible section marker including text, bullet, Markdown and bold variants. */
	private static final Pattern FLEXIBLE_SECTION = Pattern.compile(
			"(?im)^[\\t ]*(?:[-+*>]\\s*)?(?:#{1,6}\\s*)?(?:\\*\\*|__)?"
					+ "(KNOWLEDGE[ _-]NAME|KNOWLEDGE[ _-]VALUE|DESCRIPTION|HELP|"
					+ "KNOWLEDGE[ _-]TYPE|FUNCTIONAL[ _-]AREA|TECHNICAL[ _-]AREA|"
					+ "CHUNK(?:\\s*(?:[#_-]|N[°º]?)?\\s*\\d+)?|TITLE|CONTENT)"
					+ "(?:\\*\\*|__)?[\\t ]*(?::|=|[-–—])?[\\t ]*");

	/** Flexible JSON string extraction used as a fallback. */
	private static final Pattern JSON_STRING = Pattern.compile(
			"(?is)\\\"%s\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"");

	/** Flexible JSON chunk objects used as a fallback. */
	private static final Pattern JSON_OBJECT = Pattern.compile("(?s)\\{([^{}]*)\\}");

	/**
	 * The colon is part of each canonical marker, so a bare word such as "content" without one is
	 * not taken for a marker.
	 */
	private static final String KNOWLEDGE_NAME = "KNOWLEDGE_NAME:";
	private static final String KNOWLEDGE_VALUE = "KNOWLEDGE_VALUE:";
	private static final String DESCRIPTION = "DESCRIPTION:";
	private static final String HELP = "HELP:";
	private static final String KNOWLEDGE_TYPE = "KNOWLEDGE_TYPE:";
	private static final String FUNCTIONAL_AREA = "FUNCTIONAL_AREA:";
	private static final String TECHNICAL_AREA = "TECHNICAL_AREA:";
	private static final String CHUNK = "CHUNK:";
	private static final String TITLE = "TITLE:";
	private static final String CONTENT = "CONTENT:";

	/**
	 * Parses an AI response.
	 *
	 * @param response Response text.
	 * @return Parsed proposal.
	 * @throws Exception If the expected format is missing.
	 */
	public AIKnowledgeProposal parse(String response)
			throws Exception {
		if (response == null
				|| response.trim().length() == 0) {
			throw new Exception(
					"La respuesta de IA está vacía.");
		}

		final String normalizedResponse = normalizeSections(response);
		final AIKnowledgeProposal proposal = new AIKnowledgeProposal();
		// The raw reply is kept unchanged, and the JSON fallback below reads it rather than the
		// normalized text.
		proposal.setRawResponse(response);
		// Each header field comes from the first occurrence of its marker anywhere, so a field
		// that appears only inside a chunk block is read from there; an absent marker gives null.
		proposal.setKnowledgeName(readSection(normalizedResponse, KNOWLEDGE_NAME));
		proposal.setKnowledgeValue(readSection(normalizedResponse, KNOWLEDGE_VALUE));
		proposal.setDescription(
				readSection(normalizedResponse, DESCRIPTION));
		proposal.setHelp(readSection(normalizedResponse, HELP));
		proposal.setKnowledgeType(
				readSection(normalizedResponse, KNOWLEDGE_TYPE));
		proposal.setFunctionalArea(
				readSection(normalizedResponse, FUNCTIONAL_AREA));
		proposal.setTechnicalArea(
				readSection(normalizedResponse, TECHNICAL_AREA));

		// TITLE: blocks are tried only when CHUNK: blocks gave no chunk, and the JSON fallback
		// adds chunks only when both gave none.
		parseChunks(normalizedResponse, proposal);
		if (proposal.getChunks().size() == 0) {
			parseTitleContentChunks(normalizedResponse, proposal);
		}
		applyJsonFallback(response, proposal);

		if (!proposal.isValid()) {
			throw new Exception(buildValidationMessage(proposal));
		}

		return proposal;
	}

	/**
	 * Converts recognizable textual, Markdown or bold section names at line
	 * start to the canonical markers.
	 */
	private String normalizeSections(String response) {
		// Fences are stripped first so ``` lines do not end up in values. Each heading, with its
		// separator and trailing blanks, becomes the canonical marker plus a newline, e.g.
		// "**Knowledge Name**: Billing" becomes "KNOWLEDGE_NAME:" with "Billing" on the next line.
		final String text = response.replace("```text", "").replace("```", "");
		final Matcher matcher = FLEXIBLE_SECTION.matcher(text);
		final StringBuffer normalized = new StringBuffer();
		while (matcher.find()) {
			final String marker = canonicalMarker(matcher.group(1));
			matcher.appendReplacement(normalized, Matcher.quoteReplacement(marker + "\n"));
		}
		matcher.appendTail(normalized);
		return normalized.toString();
	}

	private String canonicalMarker(String marker) {
		// Blanks, underscores and dashes collapse to one underscore, so "Functional-Area" becomes
		// FUNCTIONAL_AREA; every numbered CHUNK form maps to CHUNK:, and since the pattern
		// captures only the listed names, the final return is reached only for HELP.
		final String key = marker.toUpperCase(Locale.ENGLISH).replaceAll("[ _-]+", "_");
		if (key.startsWith("CHUNK")) {
			return CHUNK;
		}
		if (key.startsWith("KNOWLEDGE_NAME")) {
			return KNOWLEDGE_NAME;
		}
		if (key.startsWith("KNOWLEDGE_VALUE")) {
			return KNOWLEDGE_VALUE;
		}
		if (key.startsWith("KNOWLEDGE_TYPE")) {
			return KNOWLEDGE_TYPE;
		}
		if (key.startsWith("FUNCTIONAL_AREA")) {
			return FUNCTIONAL_AREA;
		}
		if (key.startsWith("TECHNICAL_AREA")) {
			return TECHNICAL_AREA;
		}
		if (key.startsWith("DESCRIPTION")) {
			return DESCRIPTION;
		}
		if (key.startsWith("CONTENT")) {
			return CONTENT;
		}
		if (key.startsWith("TITLE")) {
			return TITLE;
		}
		return HELP;
	}

	private void parseChunks(String response, AIKnowledgeProposal proposal) {
		int index = 0;

		do {
			// Each block runs from one CHUNK: to the next, or to the end for the last, and TITLE,
			// CONTENT and the three labels are read inside it; text before the first CHUNK:
			// belongs to no chunk.
			final int chunkIndex = indexOfIgnoreCase(response, CHUNK, index);
			if (chunkIndex < 0) {
				break;
			}
			final int nextChunkIndex = indexOfIgnoreCase(
					response, CHUNK, chunkIndex + CHUNK.length());
			final String chunkBlock;
			if (nextChunkIndex > chunkIndex) {
				chunkBlock = response.substring(chunkIndex, nextChunkIndex);
				index = nextChunkIndex;
			} else {
				chunkBlock = response.substring(chunkIndex);
				index = response.length();
			}

			final String title = readSection(chunkBlock, TITLE);
			final String content = readSection(chunkBlock, CONTENT);
			final AIKnowledgeChunkProposal chunk =
					new AIKnowledgeChunkProposal();
			chunk.setTitle(title);
			chunk.setContent(content);
			chunk.setKnowledgeType(readSection(chunkBlock, KNOWLEDGE_TYPE));
			chunk.setFunctionalArea(readSection(chunkBlock, FUNCTIONAL_AREA));
			chunk.setTechnicalArea(readSection(chunkBlock, TECHNICAL_AREA));
			proposal.addChunk(chunk);
		} while (index < response.length());
	}

	/**
	 * Recovers chunks from TITLE/CONTENT blocks when no CHUNK: marker
	 * produced any chunk.
	 */
	private void parseTitleContentChunks(String response, AIKnowledgeProposal proposal) {
		// Same slicing on TITLE:, so a CONTENT: with no TITLE: before it yields no chunk.
		int index = 0;
		while (true) {
			final int titleIndex = indexOfIgnoreCase(response, TITLE, index);
			if (titleIndex < 0) {
				break;
			}
			final int nextTitle = indexOfIgnoreCase(response, TITLE, titleIndex + TITLE.length());
			final String block = nextTitle > titleIndex ? response.substring(titleIndex, nextTitle) : response.substring(titleIndex);
			final AIKnowledgeChunkProposal chunk = new AIKnowledgeChunkProposal();
			chunk.setTitle(readSection(block, TITLE));
			chunk.setContent(readSection(block, CONTENT));
			chunk.setKnowledgeType(readSection(block, KNOWLEDGE_TYPE));
			chunk.setFunctionalArea(readSection(block, FUNCTIONAL_AREA));
			chunk.setTechnicalArea(readSection(block, TECHNICAL_AREA));
			proposal.addChunk(chunk);
			if (nextTitle < 0) {
				break;
			}
			index = nextTitle;
		}
	}

	/** Fills missing fields and chunks from JSON names as a final fallback. */
	private void applyJsonFallback(String response, AIKnowledgeProposal proposal) {
		// Only fields still null are filled: a marker present with nothing after it gives an empty
		// string, which keeps the JSON value out. Key lookup ignores case and takes the first
		// match in the whole reply.
		if (proposal.getKnowledgeName() == null) {
			proposal.setKnowledgeName(readJsonString(response, "knowledge_name"));
		}
		if (proposal.getKnowledgeValue() == null) {
			proposal.setKnowledgeValue(readJsonString(response, "knowledge_value"));
		}
		if (proposal.getDescription() == null) {
			proposal.setDescription(readJsonString(response, "description"));
		}
		if (proposal.getHelp() == null) {
			proposal.setHelp(readJsonString(response, "help"));
		}
		if (proposal.getKnowledgeType() == null) {
			proposal.setKnowledgeType(readJsonString(response, "knowledge_type"));
		}
		if (proposal.getFunctionalArea() == null) {
			proposal.setFunctionalArea(readJsonString(response, "functional_area"));
		}
		if (proposal.getTechnicalArea() == null) {
			proposal.setTechnicalArea(readJsonString(response, "technical_area"));
		}
		if (proposal.getChunks().size() > 0) {
			return;
		}
		// Each flat object with a non-blank "content" string becomes a chunk, built with the
		// constructor that keeps title and content untrimmed.
		final Matcher objects = JSON_OBJECT.matcher(response);
		while (objects.find()) {
			final String object = objects.group(1);
			final String content = readJsonString(object, "content");
			if (content == null || content.trim().length() == 0) {
				continue;
			}
			final AIKnowledgeChunkProposal chunk = new AIKnowledgeChunkProposal(
					readJsonString(object, "title"), content);
			chunk.setKnowledgeType(readJsonString(object, "knowledge_type"));
			chunk.setFunctionalArea(readJsonString(object, "functional_area"));
			chunk.setTechnicalArea(readJsonString(object, "technical_area"));
			proposal.addChunk(chunk);
		}
	}

	private String readJsonString(String text, String key) {
		final Pattern pattern = Pattern.compile(String.format(JSON_STRING.pattern(), Pattern.quote(key)));
		final Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) {
			return null;
		}
		// Decodes only the \n, \r, \t, \" and \\ escapes; any other escape stays as written.
		return matcher.group(1)
				.replace("\\n", "\n")
				.replace("\\r", "\r")
				.replace("\\t", "\t")
				.replace("\\\"", "\"")
				.replace("\\\\", "\\");
	}

	private String readSection(String text, String sectionName) {
		final int start = indexOfIgnoreCase(
				text, sectionName, 0);
		if (start < 0) {
			return null;
		}
		// The value runs to the nearest later marker of any kind, or to the end; e.g.
		// "TITLE:\nLogin\nCONTENT:\nUse SSO" gives "Login" for TITLE:.
		final int valueStart = start + sectionName.length();
		final int end = findNextSection(text, valueStart);
		final String value;
		if (end > valueStart) {
			value = text.substring(valueStart, end);
		} else {
			value = text.substring(valueStart);
		}
		return cleanValue(value);
	}

	private int findNextSection(String text, int start) {
		final String[] markers = {
				KNOWLEDGE_NAME,
				KNOWLEDGE_VALUE,
				DESCRIPTION,
				HELP,
				KNOWLEDGE_TYPE,
				FUNCTIONAL_AREA,
				TECHNICAL_AREA,
				CHUNK,
				TITLE,
				CONTENT
		};
		// Keeps the smallest position among all ten markers at or after start, or -1 when none
		// follows.
		int nearest = -1;
		for (int i = 0; i < markers.length; i++) {
			int pos = indexOfIgnoreCase(text, markers[i], start);
			if (pos >= 0 && (nearest < 0 || pos < nearest)) {
				nearest = pos;
			}
		}
		return nearest;
	}

	private int indexOfIgnoreCase(String text, String marker, int start) {
		if (text == null || marker == null) {
			return -1;
		}
		// A negative start is clamped to 0, and a marker longer than the text gives -1 because the
		// loop never runs.
		final int maxStart = text.length() - marker.length();
		for (int i = Math.max(0, start); i <= maxStart; i++) {
			if (text.regionMatches(
					true,
					i,
					marker,
					0,
					marker.length())) {
				return i;
			}
		}
		return -1;
	}

	private String buildValidationMessage(
			AIKnowledgeProposal proposal) {
		// Only reached for an invalid proposal, so at least one check holds and the last message
		// covers the case where only chunks are missing.
		final boolean missingName =
				proposal.getKnowledgeName() == null
						|| proposal.getKnowledgeName()
								.trim()
								.length() == 0;
		final boolean missingChunks =
				proposal.getChunks() == null
						|| proposal.getChunks().size() == 0;

		if (missingName
				&& missingChunks) {
			return "La propuesta generada por IA no contiene KNOWLEDGE_NAME ni fragmentos CHUNK con CONTENT válidos.";
		}

		if (missingName) {
			return "La propuesta generada por IA no contiene un KNOWLEDGE_NAME válido.";
		}

		return "La propuesta generada por IA no contiene fragmentos CHUNK con CONTENT válidos.";
	}

	private String cleanValue(String value) {
		if (value == null) {
			return null;
		}
		String normalized = value.trim();
		// Strips any number of leading dashes left from bullet lists, e.g. "- - item" becomes
		// "item"; inner and trailing dashes stay.
		while (normalized.startsWith("-")) {
			normalized = normalized.substring(1).trim();
		}
		return normalized;
	}
}
