/*
 * Handles self-service password recovery in two steps. request looks up a username and, only when
 * exactly one recipient with a non-blank email matches, runs its send action, which stores a
 * 30-minute token and mails a link carrying the raw token. reset later checks that token and sets
 * the new password. The public constructor builds the lookup from active login users in MUser,
 * while the package-private one accepts any lookup. Only the SHA-256 hex of the token is stored,
 * so both steps pass the raw value through the same hash.
 */
package org.telnolia.email;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.compiere.model.MUser;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.spin.model.MADToken;

public final class PasswordRecoveryService {
	public enum Status {
		SENT, UNCERTAIN, EMPTY_USERNAME, USER_NOT_FOUND, AMBIGUOUS_USERNAME, NO_EMAIL, FAILED
	}

	/**
	 * The email is a masked, comma-joined address list for SENT and an empty string for every
	 * other status.
	 */
	public record Result(Status status, String email) {
		public Status getStatus() {
			return status;
		}

		public String getEmail() {
			return email;
		}
	}

	private static final CLogger LOG = CLogger.getCLogger(PasswordRecoveryService.class);
	private final Function<String, List<Recipient>> lookup;

	@FunctionalInterface
	interface SendAction {
		Result send() throws Exception;
	}

	/**
	 * The send action is deferred, so no token is created until request has checked the match
	 * count and the email.
	 */
	record Recipient(String email, SendAction action) {
	}

	public PasswordRecoveryService(Properties context, String loginUrl) {
		this(name -> MUser.getUsers(context, name).stream()
				.filter(user -> user.isActive() && user.isLoginUser())
				.map(user -> new Recipient(user.getEMail(), () -> sendRecovery(context, user, loginUrl)))
				.toList());
	}

	PasswordRecoveryService(Function<String, List<Recipient>> lookup) {
		this.lookup = lookup;
	}

	/**
	 * Every outcome is reported as a Status. Any exception from the lookup or the send action is
	 * logged and becomes FAILED, and the trimmed username is what gets looked up.
	 */
	public Result request(String username) {
		if (username == null || username.trim().isEmpty())
			return result(Status.EMPTY_USERNAME);
		try {
			List<Recipient> recipients = lookup.apply(username.trim());
			if (recipients.isEmpty())
				return result(Status.USER_NOT_FOUND);
			if (recipients.size() != 1)
				return result(Status.AMBIGUOUS_USERNAME);
			Recipient recipient = recipients.get(0);
			if (recipient.email() == null || recipient.email().trim().isEmpty())
				return result(Status.NO_EMAIL);
			return recipient.action().send();
		} catch (Exception failure) {
			LOG.log(Level.WARNING, "Password recovery request failed", failure);
			return result(Status.FAILED);
		}
	}

	private static Result result(Status status) {
		return new Result(status, "");
	}

	/**
	 * The caller's context is copied before client, org and user are set, so the caller's own
	 * Properties stay unchanged.
	 */
	private static Result sendRecovery(Properties context, MUser user, String loginUrl) throws Exception {
		Properties userContext = new Properties();
		userContext.putAll(context);
		Env.setContext(userContext, "#AD_Client_ID", user.getAD_Client_ID());
		Env.setContext(userContext, "#AD_Org_ID", user.getAD_Org_ID());
		Env.setContext(userContext, "#AD_User_ID", 0);
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		String raw = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		// Only the SHA-256 hash of the token is stored; the raw value travels in the link
		MADToken token = new MADToken(userContext, 0, null);
		token.setAD_Org_ID(user.getAD_Org_ID());
		token.setTokenType("URL");
		token.setAD_User_ID(user.getAD_User_ID());
		token.setTokenValue(hash(raw));
		token.setExpireDate(new Timestamp(System.currentTimeMillis() + 30L * 60L * 1000L));
		token.saveEx();
		String link = loginUrl + "?token=" + raw + "&userId=" + user.getAD_User_ID();
		// The language comes from the caller's context, not the user's: any code starting with
		// "es" gets Spanish, and all others get English.
		boolean spanish = Env.getAD_Language(context).startsWith("es");
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = user.getAD_Client_ID();
		request.adOrgId = user.getAD_Org_ID();
		request.adUserId = 0;
		request.origin = "PASSWORD_RECOVERY";
		request.to.add(user.getEMail());
		request.subject = spanish ? "Recuperar contraseña de Eureka" : "Recover your Eureka password";
		request.htmlBody = spanish
				? "<p>Se solicitó recuperar tu acceso a Eureka.</p><p><a href=\"" + escape(link)
						+ "\">Crear una nueva contraseña</a></p><p>El enlace vence en 30 minutos y se puede usar una sola vez. Si no lo solicitaste, puedes ignorar este correo.</p>"
				: "<p>A password recovery was requested for your Eureka account.</p><p><a href=\"" + escape(link)
						+ "\">Create a new password</a></p><p>The link expires in 30 minutes and can be used once. If you did not request this, you can ignore this email.</p>";
		try {
			EurekaMailResult sent = new EurekaMailService().send(request);
			if (sent.isSent())
				return new Result(Status.SENT,
						request.to.stream()
								.map(PasswordRecoveryService::maskEmail)
								.collect(Collectors.joining(", ")));
			// An uncertain delivery keeps the token active because the mail may still arrive,
			// while a definite failure deactivates it so the link cannot be used.
			if (sent.status == EurekaMailResult.Status.UNCERTAIN)
				return result(Status.UNCERTAIN);
			token.setIsActive(false);
			token.saveEx();
			return result(Status.FAILED);
		} catch (Exception failure) {
			// Only an exception whose message starts with this audit text counts as uncertain. Any
			// other exception deactivates the token and is rethrown, and request then turns it
			// into FAILED.
			if (failure.getMessage() != null
					&& failure.getMessage().startsWith("No fue posible finalizar la auditoría")) {
				LOG.log(Level.WARNING, "Recovery mail delivery could not be confirmed", failure);
				return result(Status.UNCERTAIN);
			}
			token.setIsActive(false);
			token.saveEx();
			throw failure;
		}
	}

	/**
	 * Malformed input returns false before any database work, and passwords must have at least 8
	 * characters. A missing or unusable token also gives false, while a database error rolls back
	 * and is rethrown as IllegalStateException.
	 */
	public static boolean reset(Properties context, int userId, String raw, String password) {
		// A valid token is 32 random bytes in unpadded base64url, i.e. 43 characters
		if (userId <= 0 || raw == null || !raw.matches("[A-Za-z0-9_-]{43}") || password == null || password.length() < 8)
			return false;
		String name = Trx.createTrxName("EurekaPasswordReset");
		Trx trx = Trx.get(name, true);
		try {
			if (!resetInTransaction(context, userId, raw, password, name)) {
				trx.rollback();
				return false;
			}
			// The commit happens only after both the password change and the token deactivation
			// were saved.
			trx.commit(true);
			return true;
		} catch (Exception failure) {
			trx.rollback();
			throw new IllegalStateException("Password reset failed", failure);
		} finally {
			trx.close();
		}
	}

	static boolean resetInTransaction(Properties context, int userId, String raw, String password,
			String trxName) {
		// The token must be active and unexpired, its definition must be an active URL type of the
		// system client or the user's client, and the user and client must be active. FOR UPDATE
		// OF t holds the row lock until the transaction ends, so a concurrent reset with the same
		// token waits. When no row matches, the id is non-positive.
		int id = DB.getSQLValueEx(trxName,
				"SELECT t.AD_Token_ID FROM adempiere.AD_Token t"
						+ " JOIN adempiere.AD_TokenDefinition d ON d.AD_TokenDefinition_ID=t.AD_TokenDefinition_ID"
						+ " JOIN adempiere.AD_User u ON u.AD_User_ID=t.AD_User_ID AND u.AD_Client_ID=t.AD_Client_ID"
						+ " WHERE t.AD_User_ID=? AND t.TokenValue=? AND t.IsActive='Y' AND t.ExpireDate>CURRENT_TIMESTAMP"
						+ " AND d.TokenType='URL' AND d.IsActive='Y'"
						+ " AND u.IsActive='Y' AND u.IsLoginUser='Y'"
						+ " AND EXISTS (SELECT 1 FROM adempiere.AD_Client c WHERE c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y')"
						+ " AND d.AD_Client_ID IN (0,u.AD_Client_ID) FOR UPDATE OF t",
				userId, hash(raw));
		if (id <= 0)
			return false;
		MADToken token = new MADToken(context, id, trxName);
		MUser user = new MUser(context, userId, trxName);
		user.setPassword(password);
		user.saveEx();
		token.setIsActive(false);
		token.saveEx();
		return true;
	}

	/**
	 * Returns 64 lowercase hex characters of the SHA-256 digest of the UTF-8 bytes, the same form
	 * stored as TokenValue.
	 */
	private static String hash(String raw) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(raw.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped twice.
	 */
	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String maskEmail(String email) {
		String trimmed = email.trim();
		int at = trimmed.indexOf('@');
		return at > 0 ? trimmed.substring(0, 1) + "***" + trimmed.substring(at) : "***";
	}
}
