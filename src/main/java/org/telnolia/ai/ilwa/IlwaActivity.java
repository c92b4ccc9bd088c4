package org.telnolia.ai.ilwa;

/** Deterministic idle notice and full-close scheduler for one Ilwa chat */
public final class IlwaActivity {
	public static final long NOTICE_IDLE_MILLIS = 300_000L;
	public static final long CLOSE_AFTER_NOTICE_MILLIS = 120_000L;
	/**
	 * 300000 + 120000 = 420000 ms, seven minutes from the last touch to close.
	 */
	public static final long CLOSE_AFTER_MS = NOTICE_IDLE_MILLIS + CLOSE_AFTER_NOTICE_MILLIS;

	/** One poll result */
	public enum Event {NONE, NOTICE, CLOSE}

	private boolean active;
	private boolean noticeIssued;
	private long noticeAt;
	private long closeAt;
	private long sequence;
	private long revision;

	/** Starts one chat lifetime */
	public void begin(long now) {
		active = true;
		noticeIssued = false;
		// Sequence changes only per lifetime, while revision also changes on every touch, notice
		// and close.
		sequence++;
		revision++;
		arm(now);
	}

	/** Records client activity and starts all deadlines over */
	public void touch(long now) {
		// Activity after finish or close is ignored and does not restart the chat.
		if (!active)
			return;
		noticeIssued = false;
		revision++;
		arm(now);
	}

	/** Ends scheduler work */
	public void finish() {
		if (!active)
			return;
		active = false;
		noticeIssued = false;
		revision++;
	}

	/** Whether the chat expects future activity checks */
	public boolean active() {
		return active;
	}

	/** The next deadline, or zero when no poll is needed */
	public long nextDeadline() {
		if (!active)
			return 0;
		return noticeIssued ? closeAt : noticeAt;
	}

	/** Claims one due notice or close, exactly once per deadline */
	public Event poll(long now) {
		if (!active)
			return Event.NONE;
		// Close is checked before notice, so a poll late enough for both returns CLOSE without a
		// prior NOTICE.
		if (now >= closeAt) {
			active = false;
			noticeIssued = false;
			revision++;
			return Event.CLOSE;
		}
		// noticeIssued keeps the notice from repeating until touch or begin re-arms it.
		if (!noticeIssued && now >= noticeAt) {
			noticeIssued = true;
			revision++;
			return Event.NOTICE;
		}
		return Event.NONE;
	}

	/** Monotonic identity for one lifetime */
	public long sequence() {
		return sequence;
	}

	/** Monotonic revision across deadline changes inside all lifetimes */
	public long revision() {
		return revision;
	}

	private void arm(long now) {
		noticeAt = deadline(now, NOTICE_IDLE_MILLIS);
		// Close is measured from the notice deadline, not from now.
		closeAt = deadline(noticeAt, CLOSE_AFTER_NOTICE_MILLIS);
	}

	private static long deadline(long start, long delay) {
		// Saturates at Long.MAX_VALUE instead of wrapping negative, which would make a deadline
		// already due.
		return start > Long.MAX_VALUE - delay ? Long.MAX_VALUE : start + delay;
	}
}
