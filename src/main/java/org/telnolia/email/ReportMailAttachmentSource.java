/*
 * Lets a report build a mail attachment in the formats it supports.
 */
package org.telnolia.email;

public interface ReportMailAttachmentSource {
	boolean supports(String format);

	EurekaMailRequest.Attachment createAttachment(String format) throws Exception;
}
