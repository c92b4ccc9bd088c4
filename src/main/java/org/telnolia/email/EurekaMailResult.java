/*
 * Holds the immutable outcome of one send: SENT, FAILED or UNCERTAIN, with the mailbox used, the
 * message id, a detail text and the attempt count.
 */
package org.telnolia.email;

public final class EurekaMailResult {
	/**
	 * UNCERTAIN is chosen for transport-level errors, where it is unknown whether the mail went
	 * out.
	 */
	public enum Status { SENT, FAILED, UNCERTAIN }

	public final Status status;
	public final String sender;
	public final String messageId;
	public final String detail;
	public final int attempts;

	EurekaMailResult(Status status, String sender, String messageId, String detail, int attempts) {
		this.status = status;
		this.sender = sender;
		this.messageId = messageId;
		this.detail = detail;
		this.attempts = attempts;
	}

	/**
	 * A delivery the audit log already records as SENT.
	 */
	public static EurekaMailResult confirmed(String sender, String messageId, String detail, int attempts) {
		return new EurekaMailResult(Status.SENT, sender, messageId, detail, attempts);
	}

	public boolean isSent() {
		return status == Status.SENT;
	}
}
