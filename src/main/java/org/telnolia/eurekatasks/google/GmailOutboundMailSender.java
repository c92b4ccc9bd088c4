/*
 * Builds a MIME email from an EurekaMailRequest and sends it through the Gmail API using
 * GmailNativeClient with the given token. When a reply message id is set, that message's headers
 * are fetched first so the new mail carries In-Reply-To and References and joins its conversation.
 * The finished message is serialized, base64url-encoded and posted as the raw field. The thread id
 * Gmail returns is written back onto the request, so later sends with the same request object
 * target that thread.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.telnolia.email.EurekaMailRequest;

/**
 * Construye nativamente mensajes RFC 2822 y publica cadenas de respuesta
 * existentes.
 */
public final class GmailOutboundMailSender {

	/**
	 * Returns the Gmail id of the sent message and, as a side effect, may overwrite
	 * request.gmailThreadId.
	 */
	public String send(EurekaMailRequest request, String mailboxAddress,
			String token) {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			message.setFrom(request.senderDisplayName == null ? new InternetAddress(mailboxAddress)
					: new InternetAddress(mailboxAddress, request.senderDisplayName, StandardCharsets.UTF_8.name()));
			GmailNativeClient client = new GmailNativeClient(token);
			if (request.replyMessageId != null && !request.replyMessageId.isEmpty()) {
				// The id is concatenated straight into the request path, so only letters, digits,
				// underscore and hyphen are accepted.
				if (!request.replyMessageId.matches("[A-Za-z0-9_-]+")) {
					throw new IllegalArgumentException("Identificador Gmail inválido");
				}
				JsonObject source = client.get("/messages/" + request.replyMessageId,
						Collections.singletonMap("format", "metadata"));
				String source_id = null;
				// Starts empty so a message without References yields just the source id after
				// trim; with References "<a>" and Message-ID "<b>" the result is "<a> <b>".
				String references = "";
				for (JsonElement item : source.getAsJsonObject("payload")
						.getAsJsonArray("headers")) {
					JsonObject header = item.getAsJsonObject();
					String name = header.get("name").getAsString();
					String value = header.get("value").getAsString();
					if ("Message-ID".equalsIgnoreCase(name)) {
						source_id = value;
					}
					if ("References".equalsIgnoreCase(name)) {
						references = value;
					}
				}
				// Without the original Message-ID there is nothing to reference, so the reply
				// fails rather than going out unthreaded.
				if (source_id == null) {
					throw new IllegalStateException("El mensaje original no contiene "
							+ "Message-ID para responder en el hilo");
				}
				message.setHeader("In-Reply-To", source_id);
				message.setHeader("References", (references + " " + source_id).trim());
			}
			addRecipients(message, Message.RecipientType.TO, request.to, request);
			addRecipients(message, Message.RecipientType.CC, request.cc, request);
			addRecipients(message, Message.RecipientType.BCC, request.bcc, request);
			message.setSubject(request.subject, StandardCharsets.UTF_8.name());
			message.setSentDate(new java.util.Date());
			MimeMultipart mixed = new MimeMultipart("mixed");
			MimeBodyPart html = new MimeBodyPart();
			html.setContent(request.htmlBody, "text/html; charset=UTF-8");
			mixed.addBodyPart(html);
			for (EurekaMailRequest.Attachment attachment : request.attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(attachment.file)));
				// Encodes the display name so non-ASCII file names survive in the header.
				part.setFileName(MimeUtility.encodeText(attachment.displayName,
						StandardCharsets.UTF_8.name(), null));
				part.setDisposition("attachment");
				mixed.addBodyPart(part);
			}
			message.setContent(mixed);
			// Must run before writeTo so the content-type and related headers reflect the
			// multipart just set.
			message.saveChanges();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			message.writeTo(bytes);
			JsonObject body = new JsonObject();
			// URL-safe alphabet without padding, as the raw field is sent as a plain JSON string.
			body.addProperty("raw", Base64.getUrlEncoder().withoutPadding()
					.encodeToString(bytes.toByteArray()));
			if (request.gmailThreadId != null && !request.gmailThreadId.isEmpty()) {
				body.addProperty("threadId", request.gmailThreadId);
			}
			JsonObject response = client.post("/messages/send", body);
			if (!response.has("id") || response.get("id").isJsonNull()) {
				throw new IllegalStateException("Gmail no devolvió el identificador del mensaje");
			}
			if (response.has("threadId") && !response.get("threadId").isJsonNull()) {
				request.gmailThreadId = response.get("threadId").getAsString();
			}
			return response.get("id").getAsString();
		} catch (RuntimeException error) {
			throw error;
		} catch (Exception error) {
			throw new IllegalStateException("No fue posible construir el correo para Gmail", error);
		}
	}

	private static void addRecipients(MimeMessage message,
			Message.RecipientType type, List<String> recipients, EurekaMailRequest request) throws Exception {
		for (String recipient : recipients) {
			// Display names are looked up by the exact address string; no entry means the bare
			// address is used.
			String name = request.recipientDisplayNames.get(recipient);
			message.addRecipient(type, name == null ? new InternetAddress(recipient)
					: new InternetAddress(recipient, name, StandardCharsets.UTF_8.name()));
		}
	}
}
