package org.telnolia.email;

public final class EurekaMailResult {
	/**
	 * UNCERTAIN marks a network-style failure where the message may still have been delivered.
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

	public boolean isSent() {
		return status == Status.SENT;
	}
}
