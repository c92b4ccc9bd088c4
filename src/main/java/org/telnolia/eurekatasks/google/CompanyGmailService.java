/*
 * Manages one corporate Gmail sending mailbox per company: it authorizes it through Google OAuth,
 * stores the refresh token, reports status, disconnects it and mints short-lived access tokens for
 * sending. Every public entry point splits on company 0 (System), which it hands to
 * EurekaTasksGoogleOAuthService; positive companies use their own AJ_APIAuthentication row tied to
 * the PROVIDER record. The stored row holds the OAuth client id in APIKey, the client secret in
 * Password, the refresh token in AccessToken and the mailbox address in UserName. Writes run in
 * their own transaction that first locks the AD_Client row and checks manager rights before and
 * after each change. Per-company delivery settings in EKT_MailConfiguration fall back to the
 * System row.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.domains.models.MAJAPIProvider;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Corporate Gmail mailbox per company; the System company uses the global Google connection. */
public final class CompanyGmailService {

	/**
	 * Provider key that every lookup matches against AJ_APIProvider.Value. The provider must
	 * belong to client 0 and org 0.
	 */
	private static final String PROVIDER = "GOOGLE_GMAIL_COMPANY";
	private static final String AUTHORIZE = "https://accounts.google.com/o/oauth2/v2/auth";
	private static final String TOKEN = "https://oauth2.googleapis.com/token";
	private static final String REVOKE = "https://oauth2.googleapis.com/revoke";
	private static final String USER_INFO = "https://www.googleapis.com/oauth2/v2/userinfo";
	private static final String GMAIL_SEND = "https://www.googleapis.com/auth/gmail.send";
	private static final String USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	/**
	 * Both scopes are requested together. completeAuthorization rejects a grant that lacks either
	 * one.
	 */
	private static final String SCOPE = GMAIL_SEND + " " + USERINFO_EMAIL;
	/**
	 * Applied to every Google request: token exchange, user info and revoke.
	 */
	private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(45);
	/**
	 * Stricter than validEmail because it also needs a dot after the '@'. It is used only for test
	 * recipients, so "ana@mail" is rejected here but passes validEmail.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");

	/** Allows company administrators and validated System users with configuration rights. */
	public boolean canManage(final Properties context) {
		// A missing context denies access and never throws, so callers can use this as a plain
		// check.
		if (context == null)
			return false;
		final var clientId = Env.getAD_Client_ID(context);
		final var orgId = Env.getAD_Org_ID(context);
		// Company 0 is managed only by a System principal that can configure. Any resolution
		// failure is treated as denial instead of being passed up.
		if (clientId == 0) {
			try {
				final var principal = EurekaTasksSecurity.resolvePrincipal(context);
				return principal != null && principal.systemUser && principal.canConfigure();
			} catch (final RuntimeException denied) {
				return false;
			}
		}
		// For a positive company, access comes from ApiAccessPolicy for the session's company and
		// org. A negative id or org is refused first.
		return clientId > 0 && orgId >= 0 && ApiAccessPolicy.canManage(context, clientId, orgId);
	}

	/**
	 * Gate at the start of every public operation except the connection queries, which take a bare
	 * clientId, and overview, which demands a System principal directly.
	 */
	public void requireManager(final Properties context) {
		if (!canManage(context))
			throw new SecurityException("Sólo un administrador autorizado de la compañía puede configurar Gmail");
	}

	/**
	 * Reports the mailbox state for the session's company. ready means only that the central
	 * Google application credentials can be read.
	 */
	public Status status(final Properties context) {
		requireManager(context);
		final var clientId = Env.getAD_Client_ID(context);
		if (clientId == 0) {
			final var principal = requireSystemPrincipal(context);
			final var global = new EurekaTasksGoogleOAuthService().status(principal);
			// The global connection counts as configured when it has an authentication id and its
			// status is not NOT_CONFIGURED. Connected additionally needs the CONNECTED status.
			final var configured = global.authenticationId > 0
					&& !"NOT_CONFIGURED".equals(global.connectionStatus);
			final var status = new Status(configured,
					"CONNECTED".equals(global.connectionStatus),
					validEmail(global.connectedEmail) ? global.connectedEmail.trim() : null,
					applicationCredentials(false) != null, "System");
			// Rights are checked again after the remote status call, so a session that lost its
			// rights in the meantime gets no result.
			requireSystemPrincipal(context);
			return status;
		}
		final var environment = authenticationEnvironment();
		// Inactive rows are included (activeOnly false), so a disabled connection still reports
		// configured=true but connected=false.
		final var authentication = authentication(context, clientId, environment, null, false, false, false);
		final var configured = authentication != null;
		final var connected = configured && authentication.isActive()
				&& authentication(context, clientId, environment, null, false, true, false) != null
				&& !blank(authentication.getAccessToken())
				&& validEmail(authentication.getUserName());
		final var email = configured && validEmail(authentication.getUserName())
				? authentication.getUserName().trim() : null;
		// The company must still be active. An inactive or missing company fails instead of
		// showing a blank name.
		final var companyName = DB.getSQLValueStringEx(null,
				"SELECT Name FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
		if (blank(companyName))
			throw new SecurityException("La compañía activa ya no está disponible");
		final var status = new Status(configured, connected, email, applicationCredentials(false) != null, companyName);
		// Rechecks the session after the lookups and before returning.
		requireSameManager(context, clientId);
		return status;
	}

	/**
	 * Builds Google's consent URL for a positive company. For System it delegates to the global
	 * service.
	 */
	public String authorizationUrl(final Properties context, final String redirectUri, final String state) {
		requireManager(context);
		if (Env.getAD_Client_ID(context) == 0)
			return new EurekaTasksGoogleOAuthService().authorizationUrl(
					requireSystemPrincipal(context), redirectUri, state);
		requireText(redirectUri, "La URL de retorno OAuth es obligatoria");
		requireText(state, "El estado OAuth es obligatorio");
		final var application = applicationCredentials(true);
		// access_type=offline together with prompt consent asks Google to return a refresh token.
		// select_account lets the admin pick which mailbox to connect.
		return AUTHORIZE + "?client_id=" + GmailNativeClient.enc(application[0])
				+ "&redirect_uri=" + GmailNativeClient.enc(redirectUri.trim()) + "&response_type=code"
				+ "&scope=" + GmailNativeClient.enc(SCOPE) + "&access_type=offline"
				+ "&prompt=" + GmailNativeClient.enc("select_account consent")
				+ "&state=" + GmailNativeClient.enc(state.trim());
	}

	/**
	 * Exchanges the authorization code, checks the granted scopes and the identity, then stores
	 * the result. redirectUri must match the one used in authorizationUrl.
	 */
	public void completeAuthorization(final Properties context, final String redirectUri,
			final String code) {
		requireManager(context);
		final var clientId = Env.getAD_Client_ID(context);
		if (clientId == 0) {
			new EurekaTasksGoogleOAuthService().completeAuthorization(requireSystemPrincipal(context),
					redirectUri, code);
			return;
		}
		requireText(redirectUri, "La URL de retorno OAuth es obligatoria");
		requireText(code, "Google no entregó el código de autorización");
		final var application = applicationCredentials(true);
		final var token = postForm(TOKEN, GmailNativeClient.params("client_id", application[0],
				"client_secret", application[1], "code", code.trim(),
				"grant_type", "authorization_code", "redirect_uri", redirectUri.trim()),
				"autorizar Gmail");
		final var access = requiredText(token, "access_token",
				"Google no entregó el token temporal de acceso");
		// The refresh token may be absent when Google reuses an earlier grant.
		// persistAuthorization then decides whether the stored token can be kept.
		final var refresh = optionalText(token, "refresh_token");
		final var grantedScopes = requiredText(token, "scope",
				"Google no informó los permisos concedidos");
		// Scopes are matched as exact whitespace-separated tokens. If either is missing, the new
		// refresh token is revoked before the exception is thrown, so no half-granted access is
		// left at Google.
		if (!hasScope(grantedScopes, GMAIL_SEND) || !hasScope(grantedScopes, USERINFO_EMAIL)) {
			final var denied = new SecurityException(
					"Google no autorizó los permisos requeridos para enviar correo e identificar la cuenta");
			revokeAfterFailure(refresh, denied);
			throw denied;
		}
		final String email;
		try {
			final var identity = getUserInfo(access);
			email = requiredText(identity, "email",
					"Google no entregó el correo de la cuenta autorizada").trim();
			if (!validEmail(email))
				throw new SecurityException("Google entregó una identidad de correo inválida");
			// A missing or JSON-null verified_email is accepted. Only an explicit false rejects
			// the account.
			final var verified = identity.get("verified_email");
			if (verified != null && !verified.isJsonNull() && !verified.getAsBoolean())
				throw new SecurityException("Google no confirmó el correo de la cuenta autorizada");
		} catch (final RuntimeException failure) {
			revokeAfterFailure(refresh, failure);
			throw failure;
		}
		persistAuthorization(context, clientId, application, email, refresh);
	}

	/**
	 * Revokes the stored refresh token at Google, then clears the token and mailbox in the
	 * database. Having no row at all is a silent no-op.
	 */
	public void disconnect(final Properties context) {
		requireManager(context);
		final var clientId = Env.getAD_Client_ID(context);
		if (clientId == 0) {
			new EurekaTasksGoogleOAuthService().disconnect(requireSystemPrincipal(context));
			return;
		}
		final var environment = authenticationEnvironment();
		final var current = authentication(context, clientId, environment, null, false, false, false);
		if (current == null)
			return;
		final var authenticationId = current.getAJ_APIAuthentication_ID();
		// AccessToken holds the refresh token, which is what Google's revoke endpoint is given.
		final var refresh = current.getAccessToken();
		// Revocation happens before the transaction opens. A remote failure throws here and leaves
		// the database row unchanged.
		if (!blank(refresh))
			revoke(refresh);
		requireSameManager(context, clientId);
		final var trxName = Trx.createTrxName("CompanyGmailDisconnect");
		final var trx = Trx.get(trxName, true);
		try {
			lockCompany(clientId, trxName);
			requireSameManager(context, clientId);
			// The row is read again by its id and locked. If it was deleted or moved to another
			// company or environment in the meantime, the disconnect aborts.
			final var locked = authenticationById(context, authenticationId, clientId, environment, trxName, true);
			if (locked == null)
				throw new SecurityException(
						"La conexión Gmail de la compañía cambió durante la desconexión");
			// If someone stored a different token after the revoke above, the disconnect aborts
			// instead of wiping the newer connection.
			if (!sameSecret(refresh, locked.getAccessToken()))
				throw new IllegalStateException(
						"La conexión Gmail cambió; actualice el estado antes de desconectar");
			// Only the token and the email are cleared. The row, client id and secret stay, so the
			// company still reports configured=true afterwards.
			locked.setAccessToken(null);
			locked.setUserName(null);
			locked.saveEx();
			requireSameManager(context, clientId);
			if (!trx.commit(true))
				throw new AdempiereException("No fue posible confirmar la desconexión Gmail");
		} catch (final Exception failure) {
			trx.rollback();
			// Runtime failures keep their type and message. Checked exceptions are wrapped in
			// AdempiereException.
			if (failure instanceof RuntimeException runtime)
				throw runtime;
			throw new AdempiereException("No fue posible desconectar Gmail corporativo", failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * Answers for a bare company id without a session check. It is true only for an active row and
	 * provider with a refresh token, client id, secret and a plausible mailbox.
	 */
	public boolean hasConnection(final int clientId) {
		if (clientId == 0)
			return new EurekaTasksGoogleOAuthService().hasSendingConnection();
		// Negative company ids never have a connection.
		if (clientId < 0)
			return false;
		final var authentication = authentication(Env.getCtx(), clientId,
				authenticationEnvironment(), null, false, true, false);
		return authentication != null && !blank(authentication.getAccessToken())
				&& !blank(authentication.getAPIKey()) && !blank(authentication.getPassword())
				&& validEmail(authentication.getUserName());
	}

	/**
	 * True as soon as any row exists, even an inactive one. Company 0 asks the global service for
	 * a connected mailbox.
	 */
	public boolean hasConfiguration(final int clientId) {
		if (clientId == 0)
			return new EurekaTasksGoogleOAuthService().connectedMailbox() != null;
		if (clientId < 0)
			return false;
		return authentication(Env.getCtx(), clientId,
				authenticationEnvironment(), null, false, false, false) != null;
	}

	/**
	 * Returns the mailbox address with a freshly refreshed access token, making one token request
	 * per call. userId 0 skips the membership check.
	 */
	public EurekaTasksGoogleOAuthService.SendingCredential sendingCredential(
			final int clientId, final int userId) {
		if (clientId == 0)
			return new EurekaTasksGoogleOAuthService().sendingCredential(userId);
		if (clientId < 0)
			throw new IllegalArgumentException("La compañía del correo es obligatoria");
		if (userId < 0)
			throw new IllegalArgumentException("El usuario del correo no es válido");
		// The user must be active and either belong to the company or hold an active role in an
		// active role of that company. COUNT must be exactly 1.
		if (userId > 0 && DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User u WHERE u.AD_User_ID=? AND u.IsActive='Y' "
						+ "AND (u.AD_Client_ID=? OR EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur "
						+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
						+ "WHERE ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' AND r.AD_Client_ID=?))",
				userId, clientId, clientId) != 1)
			throw new SecurityException("El usuario del correo no pertenece a la compañía indicada");
		// required=true throws when no active row exists, so authentication is never null below.
		final var authentication = authentication(Env.getCtx(), clientId,
				authenticationEnvironment(), null, true, true, false);
		if (blank(authentication.getAccessToken()) || !validEmail(authentication.getUserName()))
			throw new IllegalStateException("Gmail corporativo no está conectado para esta compañía");
		if (blank(authentication.getAPIKey()) || blank(authentication.getPassword()))
			throw new IllegalStateException("La aplicación OAuth de Gmail corporativo está incompleta");
		// Refresh-token grant, using the client id and secret stored on the row rather than the
		// current central ones.
		final var token = postForm(TOKEN, GmailNativeClient.params("client_id", authentication.getAPIKey(),
				"client_secret", authentication.getPassword(),
				"refresh_token", authentication.getAccessToken(),
				"grant_type", "refresh_token"), "renovar Gmail");
		final var access = requiredText(token, "access_token",
				"Google no entregó el token temporal de acceso");
		return new EurekaTasksGoogleOAuthService.SendingCredential(
				authentication.getUserName().trim(), access);
	}

	/**
	 * Picks the company's own active row first and falls back to the System row (client 0). For
	 * example, company 5 with only a System row gets inherited=true; with its own row it gets
	 * inherited=false.
	 */
	public DeliverySettings deliverySettings(final Properties context) {
		requireManager(context);
		final var clientId = Env.getAD_Client_ID(context);
		final var sql = "SELECT IsLiveDeliveryEnabled,OverrideRecipients,AD_Client_ID "
				+ "FROM adempiere.EKT_MailConfiguration WHERE AD_Client_ID IN (0,?) AND IsActive='Y' "
				+ "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
		try (final var statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, clientId);
			statement.setInt(2, clientId);
			try (final var rows = statement.executeQuery()) {
				final var settings = rows.next()
						? new DeliverySettings("Y".equals(rows.getString(1)), rows.getString(2),
						clientId > 0 && rows.getInt(3) == 0)
						: new DeliverySettings(false, null, false);
				requireSameManager(context, clientId);
				return settings;
			}
		} catch (final SQLException failure) {
			throw new IllegalStateException(
					"No fue posible cargar la configuración de entrega de correo", failure);
		}
	}

	/**
	 * Upserts the company's delivery row. When live delivery is off, at least one valid test
	 * address is required.
	 */
	public void saveDeliverySettings(final Properties context, final boolean liveDelivery,
			final String testEmail) {
		requireManager(context);
		final var clientId = Env.getAD_Client_ID(context);
		// Invalid addresses throw before any transaction opens.
		final var normalized = normalizeEmails(testEmail);
		if (!liveDelivery && blank(normalized))
			throw new IllegalArgumentException(
					"Ingrese al menos un correo de pruebas cuando la entrega real está desactivada");
		final var trxName = Trx.createTrxName("CompanyGmailDelivery");
		final var trx = Trx.get(trxName, true);
		try {
			lockCompany(clientId, trxName);
			requireSameManager(context, clientId);
			// Inserts a new row seeded with Description and IsAutomaticEmailEnabled from the
			// active System row, or null and 'N' when there is none. On conflict an active row
			// keeps its own values and an inactive one takes the seeded ones. "WHERE true" stops
			// PostgreSQL from reading ON CONFLICT as part of the join's ON clause.
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_MailConfiguration(EKT_MailConfiguration_ID,"
							+ "AD_Client_ID,AD_Org_ID,IsLiveDeliveryEnabled,OverrideRecipients,Description,"
							+ "IsAutomaticEmailEnabled,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
							+ "SELECT nextval('adempiere.ekt_mailconfiguration_seq'),?,0,?,?,"
							+ "defaults.Description,COALESCE(defaults.IsAutomaticEmailEnabled,'N'),'Y',"
							+ "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,? "
							+ "FROM (SELECT 1) seed LEFT JOIN adempiere.EKT_MailConfiguration defaults "
							+ "ON defaults.AD_Client_ID=0 AND defaults.IsActive='Y' WHERE true "
							+ "ON CONFLICT(AD_Client_ID) DO UPDATE SET IsLiveDeliveryEnabled=EXCLUDED.IsLiveDeliveryEnabled,"
							+ "Description=CASE WHEN EKT_MailConfiguration.IsActive='Y' THEN EKT_MailConfiguration.Description "
							+ "ELSE EXCLUDED.Description END,"
							+ "IsAutomaticEmailEnabled=CASE WHEN EKT_MailConfiguration.IsActive='Y' "
							+ "THEN EKT_MailConfiguration.IsAutomaticEmailEnabled ELSE EXCLUDED.IsAutomaticEmailEnabled END,"
							+ "OverrideRecipients=EXCLUDED.OverrideRecipients,"
							+ "IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[]{clientId, liveDelivery ? "Y" : "N", normalized,
							Env.getAD_User_ID(context), Env.getAD_User_ID(context)}, trxName);
			requireSameManager(context, clientId);
			if (!trx.commit(true))
				throw new AdempiereException("No fue posible confirmar la configuración de entrega");
		} catch (final Exception failure) {
			trx.rollback();
			if (failure instanceof RuntimeException runtime)
				throw runtime;
			throw new AdempiereException("No fue posible guardar la configuración de entrega", failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * Lists every active company, System first, then by lower-cased name in "C" collation, then by
	 * id. It is restricted to System principals.
	 */
	public List<ConnectionSummary> overview(final Properties context) {
		final var principal = requireSystemPrincipal(context);
		final var global = new EurekaTasksGoogleOAuthService().status(principal);
		final var environment = authenticationEnvironment();
		// Connected requires an active row and an active provider, a refresh token present and a
		// non-blank UserName. inherited is 'Y' only for a positive company with no own active
		// config while a System config exists.
		final var sql = "SELECT c.AD_Client_ID,c.Name,a.UserName,"
				+ "CASE WHEN a.AJ_APIAuthentication_ID IS NOT NULL THEN 'Y' ELSE 'N' END,"
				+ "CASE WHEN a.AJ_APIAuthentication_ID IS NOT NULL AND a.IsActive='Y' AND "
				+ "a.ProviderActive='Y' AND a.HasRefresh='Y' AND NULLIF(btrim(a.UserName),'') IS NOT NULL "
				+ "THEN 'Y' ELSE 'N' END AS Connected,"
				+ "COALESCE(own.IsLiveDeliveryEnabled,system.IsLiveDeliveryEnabled,'N'),"
				+ "CASE WHEN own.EKT_MailConfiguration_ID IS NOT NULL THEN own.OverrideRecipients "
				+ "ELSE system.OverrideRecipients END,"
				+ "CASE WHEN c.AD_Client_ID>0 AND own.EKT_MailConfiguration_ID IS NULL AND "
				+ "system.EKT_MailConfiguration_ID IS NOT NULL THEN 'Y' ELSE 'N' END "
				+ "FROM adempiere.AD_Client c LEFT JOIN (SELECT DISTINCT ON (auth.AD_Client_ID) auth.AJ_APIAuthentication_ID,"
				+ "auth.AD_Client_ID,auth.UserName,auth.IsActive,p.IsActive AS ProviderActive,"
				+ "CASE WHEN auth.AccessToken IS NOT NULL THEN 'Y' ELSE 'N' END AS HasRefresh "
				+ "FROM adempiere.AJ_APIAuthentication auth JOIN adempiere.AJ_APIProvider p "
				+ "ON p.AJ_APIProvider_ID=auth.AJ_APIProvider_ID AND p.AD_Client_ID=0 AND p.AD_Org_ID=0 "
				+ "AND p.Value=? WHERE auth.AD_Client_ID>0 AND auth.AD_Org_ID=0 AND auth.Environment=? "
				+ "AND auth.IsHubCredential='N' ORDER BY auth.AD_Client_ID,auth.AJ_APIAuthentication_ID) a "
				+ "ON a.AD_Client_ID=c.AD_Client_ID "
				+ "LEFT JOIN adempiere.EKT_MailConfiguration own ON own.AD_Client_ID=c.AD_Client_ID AND own.IsActive='Y' "
				+ "LEFT JOIN adempiere.EKT_MailConfiguration system ON system.AD_Client_ID=0 AND system.IsActive='Y' "
				+ "WHERE c.IsActive='Y' ORDER BY CASE WHEN c.AD_Client_ID=0 THEN 0 ELSE 1 END,"
				+ "lower(c.Name) COLLATE \"C\",c.AD_Client_ID";
		final var result = new ArrayList<ConnectionSummary>();
		try (final var statement = DB.prepareStatement(sql, null)) {
			statement.setString(1, PROVIDER);
			statement.setString(2, environment);
			try (final var rows = statement.executeQuery()) {
				while (rows.next()) {
					final var clientId = rows.getInt(1);
					// For the System row the database connection columns are ignored. Configured,
					// connected and email come from the global service status, and only the
					// delivery columns come from the query.
					if (clientId == 0) {
						final var configured = global.authenticationId > 0
								&& !"NOT_CONFIGURED".equals(global.connectionStatus);
						result.add(new ConnectionSummary(0, "System",
								validEmail(global.connectedEmail) ? global.connectedEmail.trim() : null,
								configured, configured && "CONNECTED".equals(global.connectionStatus),
								"Y".equals(rows.getString(6)), rows.getString(7), false));
						continue;
					}
					final var email = rows.getString(3);
					result.add(new ConnectionSummary(clientId, rows.getString(2),
							validEmail(email) ? email.trim() : null,
							"Y".equals(rows.getString(4)), "Y".equals(rows.getString(5)),
							"Y".equals(rows.getString(6)), rows.getString(7),
							"Y".equals(rows.getString(8))));
				}
			}
		} catch (final SQLException failure) {
			throw new IllegalStateException("No fue posible revisar las conexiones Gmail por compañía",
					failure);
		}
		// The System principal is required again after the query, before the list is returned
		// read-only.
		requireSystemPrincipal(context);
		return Collections.unmodifiableList(result);
	}

	/**
	 * Stores a completed authorization for a positive company inside a locked transaction, reusing
	 * the company's first existing row or creating one owned by that company at org 0.
	 */
	private static void persistAuthorization(final Properties context, final int clientId,
			final String[] application, final String email, final String refresh) {
		requireSameManager(context, clientId);
		final var environment = authenticationEnvironment();
		final var trxName = Trx.createTrxName("CompanyGmailAuthorization");
		final var trx = Trx.get(trxName, true);
		try {
			lockCompany(clientId, trxName);
			requireSameManager(context, clientId);
			final var provider = MAJAPIProvider.getByValue(context, PROVIDER, trxName);
			if (provider == null || provider.getAD_Client_ID() != 0 || provider.getAD_Org_ID() != 0)
				throw new IllegalStateException(
						"No está instalado el proveedor Google Gmail corporativo");
			// forUpdate locks the existing row, so concurrent authorizations for the same company
			// serialize on it as well as on the company lock.
			var authentication = authentication(context, clientId, environment, trxName, false, false, true);
			if (authentication == null) {
				authentication = new EurekaTasksAPIAuthentication(context, 0, trxName);
				authentication.setOwnerClientId(clientId);
				authentication.setAD_Org_ID(0);
			}
			authentication.setIsActive(true);
			final var savedRefresh = authentication.getAccessToken();
			final var savedEmail = authentication.getUserName();
			final var savedClientId = authentication.getAPIKey();
			var effectiveRefresh = refresh;
			// When Google sends no new refresh token, the stored one is kept only if it belongs to
			// the same mailbox (case-insensitive) and the same OAuth client id. Otherwise the
			// admin must disconnect and re-consent.
			if (blank(effectiveRefresh)) {
				if (blank(savedRefresh) || !email.equalsIgnoreCase(savedEmail)
						|| !application[0].equals(savedClientId))
					throw new IllegalStateException(
							"Google no entregó un refresh token para esta cuenta; desconecte el acceso "
									+ "anterior e intente nuevamente");
				effectiveRefresh = savedRefresh;
			}
			// Provider defaults are applied before the explicit setters, so the values below take
			// precedence.
			authentication.applyProviderDefaults(provider, true);
			authentication.setEnvironment(environment);
			authentication.setConnectionType("OAUTH");
			authentication.setAuthType("OAUTH");
			authentication.setBaseURL("https://gmail.googleapis.com/gmail/v1/users/me");
			authentication.setAPIKey(application[0]);
			authentication.setPassword(application[1]);
			authentication.setAccessToken(effectiveRefresh);
			authentication.setUserName(email);
			// IsHubCredential must be 'N', because every lookup in this class filters on it. A
			// model that cannot set the column aborts the save.
			if (!authentication.set_ValueOfColumnReturningBoolean("IsHubCredential", false))
				throw new IllegalStateException(
						"El modelo no reconoce la clasificación de credenciales externas");
			authentication.saveEx();
			requireSameManager(context, clientId);
			if (!trx.commit(true))
				throw new AdempiereException("No fue posible confirmar la conexión Gmail");
		} catch (final Exception failure) {
			trx.rollback();
			if (failure instanceof RuntimeException runtime)
				throw runtime;
			throw new AdempiereException("No fue posible guardar Gmail corporativo", failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * Locks the active company row for the transaction, which serializes writers for one company.
	 * A missing or inactive company gives a value other than clientId and fails.
	 */
	private static void lockCompany(final int clientId, final String trxName) {
		final var locked = DB.getSQLValueEx(trxName,
				"SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y' FOR UPDATE",
				clientId);
		if (locked != clientId)
			throw new SecurityException("La compañía activa ya no está disponible");
	}

	/** Rechecks that the session still authorizes managing Gmail for this company. */
	private static void requireSameManager(final Properties context, final int clientId) {
		// The session must still point at the same company with a non-negative org. A change of
		// company in the session between steps fails here.
		if (context == null || clientId < 0 || Env.getAD_Client_ID(context) != clientId
				|| Env.getAD_Org_ID(context) < 0)
			throw new SecurityException("La sesión ya no autoriza administrar Gmail para esta compañía");
		if (clientId == 0)
			requireSystemPrincipal(context);
		else if (!ApiAccessPolicy.canManage(context, clientId, Env.getAD_Org_ID(context)))
			throw new SecurityException("La sesión ya no autoriza administrar Gmail para esta compañía");
	}

	/** Requires a validated System user with configuration access. */
	private static EurekaTasksDtos.Principal requireSystemPrincipal(final Properties context) {
		final var principal = EurekaTasksSecurity.resolvePrincipal(context);
		if (principal == null || !principal.systemUser || !principal.canConfigure())
			throw new SecurityException("Sólo un usuario System validado puede administrar la conexión global");
		// Beyond the principal flags, configuration access is also enforced by the security
		// component itself.
		EurekaTasksSecurity.requireConfigurationAccess(principal);
		return principal;
	}

	private static String normalizeEmails(final String value) {
		if (blank(value))
			return null;
		final Set<String> emails = new LinkedHashSet<>();
		for (final var candidate : value.trim().split("[,;\\s]+")) {
			if (blank(candidate))
				continue;
			final var email = candidate.trim().toLowerCase(Locale.ROOT);
			if (!EMAIL.matcher(email).matches())
				throw new IllegalArgumentException("Revise el correo de pruebas ingresado");
			emails.add(email);
		}
		return emails.isEmpty() ? null : String.join(";", emails);
	}

	/**
	 * Maps the Google environment key to PROD when it starts with "PROD_". Every other key maps to
	 * TEST.
	 */
	private static String authenticationEnvironment() {
		return EurekaTasksGoogleEnvironment.environmentKey().startsWith("PROD_") ? "PROD" : "TEST";
	}

	/**
	 * Finds the company's row for PROVIDER, the environment and non-hub credentials at org 0,
	 * taking the lowest id if there are several. activeOnly also requires the row and provider to
	 * be active, and forUpdate locks the row within trxName.
	 */
	private static EurekaTasksAPIAuthentication authentication(final Properties context, final int clientId,
			final String environment, final String trxName, final boolean required,
			final boolean activeOnly, final boolean forUpdate) {
		final var sql = "SELECT a.AJ_APIAuthentication_ID FROM adempiere.AJ_APIAuthentication a "
				+ "JOIN adempiere.AJ_APIProvider p ON p.AJ_APIProvider_ID=a.AJ_APIProvider_ID AND p.AD_Client_ID=0 "
				+ "AND p.AD_Org_ID=0 AND p.Value=? "
				+ (activeOnly ? "AND p.IsActive='Y' " : "")
				+ "WHERE a.AD_Client_ID=? AND a.AD_Org_ID=0 AND a.Environment=? AND a.IsHubCredential='N' "
				+ (activeOnly ? "AND a.IsActive='Y' " : "")
				+ "ORDER BY a.AJ_APIAuthentication_ID LIMIT 1" + (forUpdate ? " FOR UPDATE" : "");
		final var id = DB.getSQLValueEx(trxName, sql, PROVIDER, clientId, environment);
		// No match returns null, unless required is set, in which case it throws.
		if (id <= 0) {
			if (required)
				throw new IllegalStateException("Gmail corporativo no está conectado para esta compañía");
			return null;
		}
		return new EurekaTasksAPIAuthentication(context, id, trxName);
	}

	/**
	 * Re-reads a known row by id and checks that it still matches the same company, environment
	 * and provider. The provider's active flag is not checked here.
	 */
	private static EurekaTasksAPIAuthentication authenticationById(final Properties context,
			final int authenticationId, final int clientId, final String environment,
			final String trxName, final boolean forUpdate) {
		final var sql = "SELECT a.AJ_APIAuthentication_ID FROM adempiere.AJ_APIAuthentication a "
				+ "JOIN adempiere.AJ_APIProvider p ON p.AJ_APIProvider_ID=a.AJ_APIProvider_ID AND p.AD_Client_ID=0 "
				+ "AND p.AD_Org_ID=0 AND p.Value=? WHERE a.AJ_APIAuthentication_ID=? AND a.AD_Client_ID=? "
				+ "AND a.AD_Org_ID=0 AND a.Environment=? AND a.IsHubCredential='N'"
				+ (forUpdate ? " FOR UPDATE" : "");
		final var id = DB.getSQLValueEx(trxName, sql, PROVIDER, authenticationId, clientId, environment);
		return id > 0 ? new EurekaTasksAPIAuthentication(context, id, trxName) : null;
	}

	/**
	 * Trims the central Google client id and secret. With required=false every failure, including
	 * an exception, yields null. Otherwise it throws one uniform message.
	 */
	private static String[] applicationCredentials(final boolean required) {
		try {
			final var credentials = EurekaTasksGoogleOAuthService.applicationCredentials();
			if (credentials != null && credentials.length >= 2
					&& !blank(credentials[0]) && !blank(credentials[1]))
				return new String[]{credentials[0].trim(), credentials[1].trim()};
		} catch (final RuntimeException unavailable) {
			if (required)
				throw new IllegalStateException("La aplicación Google central no está configurada");
		}
		if (required)
			throw new IllegalStateException("La aplicación Google central no está configurada");
		return null;
	}

	/**
	 * Form-encodes values in map iteration order and posts them. The reply must be a 2xx JSON
	 * object.
	 */
	private static JsonObject postForm(final String endpoint, final Map<String, String> values,
			final String operation) {
		final var body = new StringBuilder();
		for (final var entry : values.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(GmailNativeClient.enc(entry.getKey())).append('=')
					.append(GmailNativeClient.enc(entry.getValue()));
		}
		final var request = HttpRequest.newBuilder(URI.create(endpoint)).timeout(HTTP_TIMEOUT)
				.header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
		return sendJson(request, operation);
	}

	private static JsonObject getUserInfo(final String accessToken) {
		final var request = HttpRequest.newBuilder(URI.create(USER_INFO)).timeout(HTTP_TIMEOUT)
				.header("Accept", "application/json").header("Authorization", "Bearer " + accessToken)
				.GET().build();
		return sendJson(request, "consultar la identidad Google");
	}

	/**
	 * Failures become IllegalStateException: non-2xx status, non-object JSON, I/O errors and other
	 * runtime errors such as parse failures. The interrupt flag is restored before rethrowing.
	 */
	private static JsonObject sendJson(final HttpRequest request, final String operation) {
		try {
			final var response = EurekaTasksGoogleOAuthService.httpClient().send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() < 200 || response.statusCode() >= 300)
				throw new IllegalStateException(
						"Google no pudo " + operation + " (HTTP " + response.statusCode() + ")");
			final var parsed = new JsonParser().parse(response.body());
			if (!parsed.isJsonObject())
				throw new IllegalStateException("Google entregó una respuesta inválida al " + operation);
			return parsed.getAsJsonObject();
		} catch (final InterruptedException failure) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("La comunicación con Google fue interrumpida", failure);
		} catch (final IOException failure) {
			throw new IllegalStateException("No fue posible conectar con Google para " + operation,
					failure);
		} catch (final RuntimeException failure) {
			if (failure instanceof IllegalStateException)
				throw failure;
			throw new IllegalStateException("Google entregó una respuesta inválida al " + operation,
					failure);
		}
	}

	/**
	 * Posts the token to Google's revoke endpoint. HTTP 400 is tolerated along with 2xx, so
	 * disconnect goes on for that status.
	 */
	private static void revoke(final String token) {
		if (blank(token))
			return;
		final var request = HttpRequest.newBuilder(URI.create(REVOKE)).timeout(HTTP_TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("token=" + GmailNativeClient.enc(token),
						StandardCharsets.UTF_8))
				.build();
		try {
			final var response = EurekaTasksGoogleOAuthService.httpClient().send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if ((response.statusCode() < 200 || response.statusCode() >= 300)
					&& response.statusCode() != 400)
				throw new IllegalStateException(
						"Google no pudo revocar Gmail (HTTP " + response.statusCode() + ")");
		} catch (final InterruptedException failure) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("La revocación Google fue interrumpida", failure);
		} catch (final IOException failure) {
			throw new IllegalStateException("No fue posible revocar la conexión en Google", failure);
		}
	}

	/**
	 * Best-effort cleanup that never replaces the original exception. Revocation errors are only
	 * added to it as suppressed.
	 */
	private static void revokeAfterFailure(final String token, final RuntimeException original) {
		if (!blank(token))
			try {
				revoke(token);
			} catch (final RuntimeException cleanupFailure) {
				original.addSuppressed(cleanupFailure);
			}
	}

	private static String requiredText(final JsonObject object, final String field, final String message) {
		final var value = optionalText(object, field);
		if (blank(value))
			throw new IllegalStateException(message);
		return value;
	}

	/**
	 * Returns null for a null object, a missing or JSON-null field, or a blank value. Non-blank
	 * values are returned untrimmed.
	 */
	private static String optionalText(final JsonObject object, final String field) {
		if (object == null || !object.has(field) || object.get(field).isJsonNull())
			return null;
		final var value = object.get(field).getAsString();
		return blank(value) ? null : value;
	}

	private static boolean hasScope(final String grantedScopes, final String requiredScope) {
		if (blank(grantedScopes))
			return false;
		for (final var scope : grantedScopes.trim().split("\\s+"))
			if (requiredScope.equals(scope))
				return true;
		return false;
	}

	private static void requireText(final String value, final String message) {
		if (blank(value))
			throw new IllegalArgumentException(message);
	}

	/**
	 * Null-safe exact comparison. Two nulls count as the same.
	 */
	private static boolean sameSecret(final String left, final String right) {
		return left == null ? right == null : left.equals(right);
	}

	private static boolean validEmail(final String value) {
		if (blank(value))
			return false;
		final var email = value.trim();
		final var at = email.indexOf('@');
		return at > 0 && at == email.lastIndexOf('@') && at < email.length() - 1 && email.indexOf(' ') < 0;
	}

	private static boolean blank(final String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Delivery settings for one company. testEmail is the ';'-joined override recipient list, and
	 * inherited means the values came from the System row.
	 */
	public static final class DeliverySettings {
		public final boolean liveDelivery;
		public final String testEmail;
		public final boolean inherited;

		private DeliverySettings(final boolean liveDelivery, final String testEmail, final boolean inherited) {
			this.liveDelivery = liveDelivery;
			this.testEmail = testEmail;
			this.inherited = inherited;
		}
	}


	/**
	 * One row of overview. Email is null when the stored address fails validEmail, and configured
	 * means an authentication row exists even if it is inactive.
	 */
	public static final class ConnectionSummary {
		public final int clientId;
		public final String companyName;
		public final String email;
		public final boolean configured;
		public final boolean connected;
		public final boolean liveDelivery;
		public final String testEmail;
		public final boolean inherited;

		private ConnectionSummary(final int clientId, final String companyName, final String email,
				final boolean configured, final boolean connected,
				final boolean liveDelivery, final String testEmail, final boolean inherited) {
			this.clientId = clientId;
			this.companyName = companyName;
			this.email = email;
			this.configured = configured;
			this.connected = connected;
			this.liveDelivery = liveDelivery;
			this.testEmail = testEmail;
			this.inherited = inherited;
		}
	}

	/**
	 * Result of status. ready means only that the central Google application credentials are
	 * available, independent of this company's connection.
	 */
	public static final class Status {
		public final boolean configured;
		public final boolean connected;
		public final String email;
		public final boolean ready;
		public final String companyName;

		private Status(
				boolean configured,
				boolean connected,
				String email,
				boolean ready,
				String companyName) {
			this.configured = configured;
			this.connected = connected;
			this.email = email;
			this.ready = ready;
			this.companyName = companyName;
		}
	}
}
