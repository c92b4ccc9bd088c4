package org.telnolia.email;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable send request; EurekaMailService.send normalizes the recipient lists in place and, when
 * live delivery is off, replaces them and rewrites htmlBody.
 */
public final class EurekaMailRequest {
	public int adClientId;
	public int adOrgId;
	public int adUserId;
	public String origin = "MANUAL";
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
