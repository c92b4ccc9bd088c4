/*
 * Stand-in for Google's OAuth 2.0 endpoints (token, revoke, userinfo) and the Gmail REST API
 * (users/me: profile, messages list/get/send/insert, history) the help desk calls. It keeps every
 * mailbox in memory, so a sync reads what a send wrote; the grants it issues (access and refresh
 * tokens) it also keeps in target/standin-state/<database>/gmail-grants.properties (cleared with the
 * database by stubs/adempiere-db/load.sh), so a mailbox connected in one run of the start stays
 * connected in the next. Signing in is the browser's part: the
 * authorization code the help desk exchanges is taken as the address of the Google account that
 * signed in. The code reaches it through its own transport seam: the shared HTTP client of
 * EurekaTasksGoogleOAuthService, replaced by one that sends Google's hosts to this server.
 */
package standin.gmail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.compiere.util.CacheMgt;

public final class Google {
	private static final String GMAIL = "/gmail/v1/users/me";
	private static final String SCOPES = "https://www.googleapis.com/auth/gmail.readonly "
			+ "https://www.googleapis.com/auth/gmail.send https://www.googleapis.com/auth/userinfo.email";
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 12);
	private static final Map<String, String> ACCESS = new ConcurrentHashMap<>();
	private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
	/** Each grant issued or revoked, one line a change (the last line of a token wins; a revoked one has no address). */
	private static final Path GRANTS = Path.of("target", "standin-state",
			System.getenv().getOrDefault("ADEMPIERE_DB_NAME", "adempiere_test"), "gmail-grants.properties").toAbsolutePath();
	private static final Map<String, Mailbox> MAILBOXES = new ConcurrentHashMap<>();
	private static HttpServer server;

	private Google() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			if (Files.exists(GRANTS)) {
				Properties grants = new Properties();
				try (InputStream in = Files.newInputStream(GRANTS)) {
					grants.load(in);
				}
				grants.forEach((key, address) -> {
					String[] grant = key.toString().split("\\.", 2);
					if (!address.toString().isEmpty())
						("refresh".equals(grant[0]) ? REFRESH : ACCESS).put(grant[1], address.toString());
				});
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Google::handle);
			server.start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Class<?> oauth = Class.forName("org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService");
			Field field = oauth.getDeclaredField("httpClient");
			field.setAccessible(true);
			field.set(null, new RedirectingHttpClient(URI.create(base)));
			CacheMgt.get().reset();
		} catch (Exception e) {
			throw new IllegalStateException("Google stand-in did not start", e);
		}
	}

	/** A mail from outside arriving in the INBOX of the mailbox; returns its Gmail id. */
	public static String deliver(String to, String from, String subject, String text) {
		return mailbox(to).add(List.of("INBOX", "UNREAD"), null, from, to, "", subject, text, "text/plain");
	}

	/** The messages of a mailbox with the label (INBOX, SENT), oldest first. */
	public static List<Mail> messages(String address, String label) {
		List<Mail> list = new ArrayList<>();
		for (Mail mail : mailbox(address).messages.values())
			if (mail.labels.contains(label))
				list.add(mail);
		return list;
	}

	private static Mailbox mailbox(String address) {
		return MAILBOXES.computeIfAbsent(address.trim().toLowerCase(Locale.ROOT), Mailbox::new);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			if ("POST".equals(method) && path.endsWith("/token"))
				token(exchange, form(body(exchange)));
			else if ("POST".equals(method) && path.endsWith("/revoke"))
				revoke(exchange, form(body(exchange)));
			else if (path.equals("/oauth2/v2/userinfo"))
				json(exchange, 200, obj("email", account(exchange).address, "verified_email", "true"));
			else if (path.startsWith(GMAIL))
				gmail(exchange, account(exchange), path.substring(GMAIL.length()), method, query);
			else
				json(exchange, 404, error(404, "Not found: " + path));
		} catch (StatusException e) {
			json(exchange, e.status, error(e.status, e.getMessage()));
		} catch (Exception e) {
			json(exchange, 400, error(400, String.valueOf(e.getMessage())));
		}
	}

	private static void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		String account;
		if ("authorization_code".equals(form.get("grant_type"))) {
			// The authorization code is taken as the account's address and can be exchanged any
			// number of times; Google issues opaque codes that work only once.
			account = form.get("code");
			if (account == null || !account.contains("@"))
				throw new StatusException(400, "invalid_grant");
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			account = REFRESH.get(String.valueOf(form.get("refresh_token")));
			if (account == null)
				throw new StatusException(400, "invalid_grant");
		} else
			throw new StatusException(400, "unsupported_grant_type");
		// Any non-blank client id and secret pass here; Google checks them against the registered
		// client.
		if (blank(form.get("client_id")) || blank(form.get("client_secret")))
			throw new StatusException(401, "invalid_client");
		String access = "ya29." + UUID.randomUUID();
		ACCESS.put(access, mailbox(account).address);
		keep("access", access, mailbox(account).address);
		// The scope is always these three, whatever was asked for; Google answers with the scopes
		// actually granted.
		JsonObject answer = obj("access_token", access, "token_type", "Bearer", "scope", SCOPES);
		// expires_in is reported, but the tokens issued here never expire; Google access tokens
		// stop working about an hour after issue.
		answer.addProperty("expires_in", 3599);
		if ("authorization_code".equals(form.get("grant_type"))) {
			String refresh = "1//" + UUID.randomUUID();
			REFRESH.put(refresh, mailbox(account).address);
			keep("refresh", refresh, mailbox(account).address);
			answer.addProperty("refresh_token", refresh);
		}
		json(exchange, 200, answer);
	}

	private static void revoke(HttpExchange exchange, Map<String, String> form) throws IOException {
		String token = String.valueOf(form.get("token"));
		// Revoking a refresh token here leaves the access tokens issued from it valid; Google
		// revokes the whole grant.
		if (REFRESH.remove(token) != null)
			keep("refresh", token, "");
		else if (ACCESS.remove(token) != null)
			keep("access", token, "");
		else
			throw new StatusException(400, "invalid_token");
		json(exchange, 200, new JsonObject());
	}

	private static synchronized void keep(String kind, String token, String address) throws IOException {
		Files.createDirectories(GRANTS.getParent());
		Files.writeString(GRANTS, kind + "." + token + "=" + address + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static Mailbox account(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String address = header == null || !header.startsWith("Bearer ") ? null : ACCESS.get(header.substring(7));
		if (address == null)
			throw new StatusException(401, "Invalid Credentials");
		return mailbox(address);
	}

	private static void gmail(HttpExchange exchange, Mailbox box, String path, String method,
			Map<String, String> query) throws Exception {
		if (path.equals("/profile")) {
			JsonObject profile = obj("emailAddress", box.address, "historyId", Long.toString(box.historyId));
			profile.addProperty("messagesTotal", box.messages.size());
			json(exchange, 200, profile);
		} else if (path.equals("/messages/send") && "POST".equals(method)) {
			json(exchange, 200, send(box, JsonParser.parseString(body(exchange)).getAsJsonObject()));
		} else if (path.equals("/messages") && "POST".equals(method)) {
			JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
			MimeMessage mime = mime(request.get("raw").getAsString());
			// Any labelIds in the request body are ignored and the message always gets INBOX and
			// UNREAD; Gmail's insert applies the labels given.
			String id = box.add(List.of("INBOX", "UNREAD"), null, header(mime, "From"), header(mime, "To"),
					header(mime, "Cc"), mime.getSubject(), text(mime), "text/plain");
			json(exchange, 200, box.messages.get(id).resource("minimal"));
		} else if (path.equals("/messages")) {
			json(exchange, 200, list(box, query));
		} else if (path.startsWith("/messages/")) {
			Mail mail = box.messages.get(path.substring("/messages/".length()));
			if (mail == null)
				throw new StatusException(404, "Requested entity was not found.");
			json(exchange, 200, mail.resource(query.getOrDefault("format", "full")));
		} else if (path.equals("/history")) {
			// Only messagesAdded records are returned, with no label changes or deletions, and a
			// start older than any kept change is never refused; Gmail answers 404 for a start
			// that is too old.
			long start = Long.parseLong(query.get("startHistoryId"));
			if (start > box.historyId)
				throw new StatusException(404, "Requested entity was not found.");
			JsonArray history = new JsonArray();
			for (Mail mail : box.messages.values())
				if (mail.historyId > start) {
					JsonObject added = new JsonObject();
					added.add("message", obj("id", mail.id, "threadId", mail.threadId));
					JsonArray addedList = new JsonArray();
					addedList.add(added);
					JsonObject entry = obj("id", Long.toString(mail.historyId));
					entry.add("messagesAdded", addedList);
					history.add(entry);
				}
			JsonObject answer = obj("historyId", Long.toString(box.historyId));
			answer.add("history", history);
			json(exchange, 200, answer);
		} else
			throw new StatusException(404, "Not found: " + path);
	}

	/**
	 * Understands "in:inbox" / "label:x" and "-from:(a OR b)" exclusions of the query; newest first,
	 * paged by maxResults.
	 */
	private static JsonObject list(Mailbox box, Map<String, String> query) {
		String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		// Only in:inbox and a -from:(…) exclusion are read from q, and any other non-empty q lists
		// every label, unlike Gmail's full search syntax; the page token is a plain offset rather
		// than Gmail's opaque token.
		String label = q.contains("in:inbox") || q.isEmpty() ? "INBOX" : null;
		List<String> excluded = new ArrayList<>();
		int from = q.indexOf("-from:(");
		if (from >= 0)
			for (String part : q.substring(from + 7, q.indexOf(')', from)).split(" or "))
				excluded.add(part.trim());
		List<Mail> matches = new ArrayList<>();
		for (Mail mail : box.messages.values()) {
			if (label != null && !mail.labels.contains(label))
				continue;
			String sender = mail.from.toLowerCase(Locale.ROOT);
			if (excluded.stream().anyMatch(sender::contains))
				continue;
			matches.add(mail);
		}
		Collections.reverse(matches);
		int offset = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int size = Math.max(1, Math.min(500, Integer.parseInt(query.getOrDefault("maxResults", "100"))));
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(matches.size(), offset + size); i++)
			page.add(obj("id", matches.get(i).id, "threadId", matches.get(i).threadId));
		JsonObject answer = new JsonObject();
		if (page.size() > 0)
			answer.add("messages", page);
		if (offset + size < matches.size())
			answer.addProperty("nextPageToken", Integer.toString(offset + size));
		answer.addProperty("resultSizeEstimate", matches.size());
		return answer;
	}

	/** Stores the mail as SENT in the sender's mailbox and in the INBOX of every recipient. */
	private static JsonObject send(Mailbox box, JsonObject request) throws Exception {
		MimeMessage mime = mime(request.get("raw").getAsString());
		List<String> recipients = new ArrayList<>();
		for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO,
				Message.RecipientType.CC, Message.RecipientType.BCC })
			for (Address address : mime.getRecipients(type) == null ? new Address[0] : mime.getRecipients(type))
				recipients.add(((InternetAddress) address).getAddress());
		if (recipients.isEmpty())
			throw new StatusException(400, "Recipient address required");
		String html = html(mime);
		String body = html != null ? html : text(mime);
		String type = html != null ? "text/html" : "text/plain";
		String threadId = request.has("threadId") ? request.get("threadId").getAsString() : null;
		String id = box.add(List.of("SENT"), threadId, header(mime, "From"), header(mime, "To"), header(mime, "Cc"),
				mime.getSubject(), body, type);
		Mail sent = box.messages.get(id);
		sent.messageIdHeader = header(mime, "Message-ID");
		sent.attachments = attachments(mime);
		for (String recipient : recipients) {
			Mailbox target = mailbox(recipient);
			String copy = target.add(List.of("INBOX", "UNREAD"), null, sent.from, sent.to, sent.cc, sent.subject,
					body, type);
			target.messages.get(copy).attachments = sent.attachments;
		}
		JsonObject answer = obj("id", id, "threadId", sent.threadId);
		JsonArray labels = new JsonArray();
		labels.add("SENT");
		answer.add("labelIds", labels);
		return answer;
	}

	private static MimeMessage mime(String raw) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw)));
	}

	private static String header(MimeMessage mime, String name) throws Exception {
		String value = mime.getHeader(name, ", ");
		return value == null ? "" : value;
	}

	private static String text(Part part) throws Exception {
		String found = find(part, "text/plain");
		if (found == null)
			found = find(part, "text/html");
		return found == null ? "" : found;
	}

	private static String html(Part part) throws Exception {
		return find(part, "text/html");
	}

	private static String find(Part part, String type) throws Exception {
		if (part.isMimeType(type) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
			return String.valueOf(part.getContent());
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String found = find(multipart.getBodyPart(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<String> attachments(Part part) throws Exception {
		List<String> names = new ArrayList<>();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart child = multipart.getBodyPart(i);
				if (Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition()))
					names.add(child.getFileName());
				else
					names.addAll(attachments(child));
			}
		}
		return names;
	}

	private static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return values;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject error(int status, String message) {
		JsonObject error = obj("message", message, "status", status >= 500 ? "INTERNAL" : "INVALID_ARGUMENT");
		error.addProperty("code", status);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		answer.addProperty("error_description", message);
		return answer;
	}

	private static JsonObject obj(String... namesAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
		return object;
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static final class StatusException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		StatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Mailbox {
		final String address;
		final Map<String, Mail> messages = Collections.synchronizedMap(new LinkedHashMap<>());
		long historyId = 1000;

		Mailbox(String address) {
			this.address = address;
		}

		synchronized String add(List<String> labels, String threadId, String from, String to, String cc,
				String subject, String body, String type) {
			String id = Long.toHexString(IDS.incrementAndGet());
			Mail mail = new Mail(id, threadId == null ? id : threadId, labels, from, to, cc, subject, body, type);
			mail.historyId = ++historyId;
			messages.put(id, mail);
			return id;
		}
	}

	/** A stored message, as the tests read it back. */
	public static final class Mail {
		public final String id;
		public final String threadId;
		public final List<String> labels;
		public final String from;
		public final String to;
		public final String cc;
		public final String subject;
		public final String body;
		public List<String> attachments = List.of();
		final String type;
		final long internalDate = System.currentTimeMillis();
		String messageIdHeader;
		long historyId;

		Mail(String id, String threadId, List<String> labels, String from, String to, String cc, String subject,
				String body, String type) {
			this.id = id;
			this.threadId = threadId;
			this.labels = labels;
			this.from = from == null ? "" : from;
			this.to = to == null ? "" : to;
			this.cc = cc == null ? "" : cc;
			this.subject = subject == null ? "" : subject;
			this.body = body == null ? "" : body;
			this.type = type;
			this.messageIdHeader = "<" + id + "@mail.gmail.com>";
		}

		/**
		 * A full resource has a single body, with no part tree and no attachments. Any format
		 * other than minimal and full, raw included, gets headers only; Gmail returns the encoded
		 * message for raw.
		 */
		JsonObject resource(String format) {
			JsonObject resource = obj("id", id, "threadId", threadId, "internalDate", Long.toString(internalDate),
					"historyId", Long.toString(historyId), "snippet", body.length() > 100 ? body.substring(0, 100) : body);
			JsonArray labelIds = new JsonArray();
			labels.forEach(labelIds::add);
			resource.add("labelIds", labelIds);
			if ("minimal".equals(format))
				return resource;
			JsonArray headers = new JsonArray();
			for (String[] h : new String[][] { { "From", from }, { "To", to }, { "Cc", cc }, { "Subject", subject },
					{ "Message-ID", messageIdHeader } })
				if (!h[1].isEmpty())
					headers.add(obj("name", h[0], "value", h[1]));
			JsonObject payload = obj("mimeType", type);
			payload.add("headers", headers);
			if ("full".equals(format)) {
				JsonObject data = obj("data", Base64.getUrlEncoder().withoutPadding()
						.encodeToString(body.getBytes(StandardCharsets.UTF_8)));
				data.addProperty("size", body.length());
				payload.add("body", data);
			}
			resource.add("payload", payload);
			return resource;
		}

		@Override
		public String toString() {
			return "Mail[" + from + " -> " + to + ": " + subject + "]";
		}
	}
}
