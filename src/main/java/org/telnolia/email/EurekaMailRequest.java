package org.telnolia.email;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable send request; EurekaMailService.send normalizes the recipient lists in place and, when
 * live delivery is off, replaces them and rewrites htmlBody.
 */
public final class EurekaMailRequest {
	public int adClientId;
	public int adOrgId;
	public int adUserId;
	public String origin = "MANUAL";
	/**
	 * Identity of the EKT_MailDelivery row; when blank the service makes a random one. Callers
	 * that reconcile a send later pass their own claim token here.
	 */
	public String deliveryUuid;
	/**
	 * Set by scheduled senders; a failed scheduled send may alert the company administrators.
	 */
	public boolean scheduled;
	public String senderDisplayName;
	/**
	 * Display names by normalized address, used in the MIME headers.
	 */
	public final Map<String, String> recipientDisplayNames = new LinkedHashMap<>();
	/**
	 * The caller's own test mode: when on, every recipient is replaced by policyTestRecipient.
	 */
	public boolean policyTestMode;
	public String policyTestRecipient;
	public final List<String> to = new ArrayList<>();
	public final List<String> cc = new ArrayList<>();
	public final List<String> bcc = new ArrayList<>();
	public String subject;
	public String htmlBody;
	public final List<Attachment> attachments = new ArrayList<>();
	public String gmailThreadId;
	public String replyMessageId;
	/**
	 * The original addresses and the redirected flag are set only by redirection and are then
	 * written to the delivery history.
	 */
	public String originalToAddress;
	public String originalCcAddress;
	public String originalBccAddress;
	public boolean redirected;

	public static final class Attachment {
		public final File file;
		public final String displayName;
		public final String contentType;
		/**
		 * When true, the file and its "job-" folder are deleted after a successful send.
		 */
		public final boolean temporary;

		public Attachment(File file, String displayName, String contentType, boolean temporary) {
			this.file = file;
			this.displayName = displayName;
			this.contentType = contentType;
			this.temporary = temporary;
		}
	}
}
