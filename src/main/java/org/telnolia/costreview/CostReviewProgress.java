/*
 * Carries structured progress updates over a plain Consumer<String>. Only a sink that is also a
 * Listener receives Update objects. Any other sink, and any update with a blank phase, a null
 * message or counts outside 0 ≤ completed ≤ total, is dropped silently.
 */
package org.telnolia.costreview;

import java.util.function.Consumer;

/** Small progress protocol. */
public final class CostReviewProgress {

	private CostReviewProgress() {
	}

	/**
	 * Extending Consumer<String> lets a listener be passed wherever a string sink is expected; the
	 * report methods only call progress, never accept.
	 */
	public interface Listener extends Consumer<String> {
		void progress(Update update);
	}

	public static final class Update {

		public final String phase;

		public final String message;

		public final int completed;

		public final int total;

		public final int issueId;

		public final String analysisStatus;

		/**
		 * An issue ID of 0 and a null status mean no issue is attached.
		 */
		public Update(String phase, int completed, int total, String message) {
			this(phase, completed, total, message, 0, null);
		}

		public Update(String phase, int completed, int total, String message, int issueId, String analysisStatus) {
			this.phase = phase;
			this.message = message;
			this.completed = completed;
			this.total = total;
			this.issueId = issueId;
			this.analysisStatus = analysisStatus;
		}
	}

	/** Reports progress only to a listener, with a non-empty phase, a message and counts within range. */
	public static void report(Consumer<String> sink, String phase, int completed, int total, String message) {
		if (!(sink instanceof Listener) || phase == null || phase.trim().isEmpty() || message == null || completed < 0 || total < 0 || completed > total)
			return;
		((Listener) sink).progress(new Update(phase, completed, total, message));
	}

	/**
	 * Also drops the update unless issueId is positive and the status is PROCESSING, ANALYZED or
	 * FAILED; it never falls back to an update without the issue.
	 */
	public static void reportIssue(Consumer<String> sink, String phase, int completed, int total, String message,
			int issueId, String analysisStatus) {
		if (!(sink instanceof Listener) || issueId <= 0 || (!"PROCESSING".equals(analysisStatus)
				&& !"ANALYZED".equals(analysisStatus) && !"FAILED".equals(analysisStatus)))
			return;
		if (phase == null || phase.trim().isEmpty() || message == null || completed < 0 || total < 0
				|| completed > total)
			return;
		((Listener) sink).progress(new Update(phase, completed, total, message, issueId, analysisStatus));
	}
}
