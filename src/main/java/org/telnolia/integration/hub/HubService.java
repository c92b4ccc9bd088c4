/*
 * Persists integration hub connections in AJ_HubConnection, each tied to one hub credential row in
 * AJ_APIAuthentication, with child rows in AJ_HubOperation and AJ_HubPermission and an event trail
 * in AJ_HubAudit. Public reads go through AssistantSecurity.readAuthorized into private methods
 * that check role, table and column access via HubPolicy before running SQL built from the shared
 * SELECT. Writes (save, deactivate, test recording, stock leases) each open their own named Trx,
 * guard the row with Revision, IsActive and RunLease conditions, add an audit row in the same
 * transaction, then commit or roll back. The injected connector lookup is only used when testing a
 * connection.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Hub connection persistence and operations.
 */
public final class HubService {

	/**
	 * Maps a provider code to its HubConnector. Only test uses this function; save calls
	 * HubConnectors.get directly, so a replacement function has no effect on validation.
	 */
	private final Function<String, HubConnector> connectors;

	public HubService() {
		// Production lookup resolves connectors through HubConnectors.get.
		this(HubConnectors::get);
	}

	/**
	 * Package-private so code in this package can supply a different provider-to-connector lookup.
	 */
	HubService(final Function<String, HubConnector> connectors) {
		this.connectors = connectors;
	}

	public List<HubTypes.Connection> list(final Properties ctx, final String search, final String provider,
			final String category, final String environment, final String status, final String roleType, int offset) {
		// The role-scoped query runs inside AssistantSecurity.readAuthorized, so any checks that
		// wrapper applies happen before listAuthorized.
		return AssistantSecurity.readAuthorized(ctx, () -> listAuthorized(ctx, search, provider, category, environment, status, roleType, offset));
	}

	/**
	 * Each text filter is optional: a null or blank value is cleaned to "" and bound to both the
	 * "?=''" test and the comparison, so the "''=''" branch makes the clause true. For example,
	 * provider null binds "" twice and ProviderCode is not compared, while search " abc " binds
	 * "abc" and "%abc%".
	 */
	private List<HubTypes.Connection> listAuthorized(final Properties ctx, final String search, final String provider,
			final String category, final String environment, final String status, final String roleType, int offset) {
		final MRole role = HubPolicy.require(ctx, false);
		HubPolicy.columns(ctx, "AJ_HubConnection", false, READ);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", false, AUTH_READ);
		HubPolicy.columns(ctx, "AJ_HubPermission", false, "RoleType", "IsTestAllowed", "AJ_HubConnection_ID");
		// Administrators skip the permission join below; everyone else needs an active
		// AJ_HubPermission row for their own role type.
		final boolean admin = HubPolicy.administrator(ctx);
		final String current = HubPolicy.roleType(ctx);
		// Placeholder order is fixed: client, search test, search pattern, then a test/value pair
		// for provider, category, environment, status and roleType. The bind code below follows
		// exactly this order.
		String sql = SELECT + "WHERE AJ_HubConnection.AD_Client_ID=? AND (?='' OR AJ_HubConnection.Name ILIKE ?) AND (?='' OR ProviderCode=?) "
				+ "AND (?='' OR Category=?) AND (?='' OR AJ_HubConnection.Environment=?) AND (?='' OR LastStatus=?) ";
		// The roleType filter keeps connections that have an active permission row for that role
		// type in the same client.
		sql += "AND (?='' OR EXISTS(SELECT 1 FROM adempiere.AJ_HubPermission p WHERE p.AJ_HubConnection_ID=AJ_HubConnection.AJ_HubConnection_ID "
				+ "AND p.AD_Client_ID=AJ_HubConnection.AD_Client_ID AND p.IsActive='Y' AND p.RoleType=?)) ";
		if (!admin) {
			// The grant subquery is passed through HubPolicy.access for AJ_HubPermission before it
			// is embedded as a correlated EXISTS on the outer connection.
			final String grantSql = HubPolicy.access(role,
					"SELECT 1 FROM adempiere.AJ_HubPermission WHERE AJ_HubPermission.AJ_HubConnection_ID=AJ_HubConnection.AJ_HubConnection_ID "
							+ "AND AJ_HubPermission.AD_Client_ID=AJ_HubConnection.AD_Client_ID AND AJ_HubPermission.IsActive='Y' "
							+ "AND AJ_HubPermission.RoleType=?",
					"AJ_HubPermission");
			sql += "AND EXISTS(" + grantSql + ") ";
		}
		// The access rule is applied before ORDER BY, LIMIT and OFFSET are appended, so those
		// clauses stay at the end of the statement. A page holds at most 26 rows.
		sql = HubPolicy.access(role, sql, "AJ_HubConnection") + " ORDER BY AJ_HubConnection.Name,AJ_HubConnection.AJ_HubConnection_ID LIMIT 26 OFFSET ?";
		final var rows = new ArrayList<HubTypes.Connection>();
		try (var p = DB.prepareStatement(sql, null)) {
			int i = 1;
			p.setInt(i++, Env.getAD_Client_ID(ctx));
			p.setString(i++, clean(search));
			p.setString(i++, "%" + clean(search) + "%");
			// Each filter is bound twice: once for the emptiness test and once for the value.
			for (final String value : new String[] { provider, category, environment, status, roleType }) {
				p.setString(i++, clean(value));
				p.setString(i++, clean(value));
			}
			// Bound only when the grant clause was appended. Skipping the condition would shift
			// the OFFSET placeholder.
			if (!admin)
				p.setString(i++, current);
			// A negative offset is clamped to 0.
			p.setInt(i++, Math.max(0, offset));
			// Rows are also filtered in Java by organization access and read access to the linked
			// credential, so a page can return fewer than 26 rows even when more match.
			final int authTable = HubPolicy.table("AJ_APIAuthentication");
			try (var r = p.executeQuery()) {
				while (r.next()) {
					final HubTypes.Connection row = decode(r);
					if (role.isOrgAccess(row.orgId, false) && role.isRecordAccess(authTable, row.credentialId, true))
						rows.add(row);
				}
			}
		} catch (final SQLException e) {
			// JDBC failures surface as IllegalStateException carrying a user-facing Spanish
			// message.
			throw new IllegalStateException("No se pudieron cargar las conexiones.", e);
		}
		return rows;
	}

	public HubTypes.Connection get(final Properties ctx, int id, boolean operational) {
		// The operational flag is passed to HubPolicy.connection and decides which per-connection
		// check applies.
		return AssistantSecurity.readAuthorized(ctx, () -> getAuthorized(ctx, id, operational));
	}

	/**
	 * Loads one connection, applies the connection and credential checks, then fills its
	 * operations and permissions. Each extra table gets its own column check and access filter.
	 */
	private HubTypes.Connection getAuthorized(final Properties ctx, int id, boolean operational) {
		HubPolicy.columns(ctx, "AJ_HubConnection", false, READ);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", false, AUTH_READ);
		// load throws IllegalArgumentException when the id is missing, belongs to another client,
		// or is filtered out by the role.
		final HubTypes.Connection row = load(ctx, id, null);
		HubPolicy.connection(ctx, row, operational);
		final MRole role = HubPolicy.require(ctx, false);
		if (!role.isRecordAccess(HubPolicy.table("AJ_APIAuthentication"), row.credentialId, true))
			throw new SecurityException("No tienes acceso a la credencial de esta conexión.");
		// Only active operations are read, in id order, capped at 30.
		HubPolicy.columns(ctx, "AJ_HubOperation", false, "Name", "HTTPMethod", "Endpoint", "IsTest", "AJ_HubConnection_ID");
		final String opsSql = HubPolicy.access(role,
				"SELECT Name,HTTPMethod,Endpoint,IsTest FROM adempiere.AJ_HubOperation WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND IsActive='Y'",
				"AJ_HubOperation") + " ORDER BY AJ_HubOperation_ID LIMIT 30";
		try (var p = DB.prepareStatement(opsSql, null)) {
			p.setInt(1, id);
			// row.clientId equals the context client here, because load filters on it.
			p.setInt(2, row.clientId);
			try (var r = p.executeQuery()) {
				while (r.next())
					row.operations.add(new HubTypes.Operation(r.getString(1), r.getString(2), r.getString(3), "Y".equals(r.getString(4))));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron cargar las operaciones.", e);
		}
		HubPolicy.columns(ctx, "AJ_HubPermission", false, "RoleType", "IsTestAllowed", "AJ_HubConnection_ID");
		// Permissions become a map from RoleType to whether tests are allowed, with 'Y' meaning
		// true and anything else false.
		final String permissionsSql = HubPolicy.access(role,
				"SELECT RoleType,IsTestAllowed FROM adempiere.AJ_HubPermission WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND IsActive='Y'",
				"AJ_HubPermission") + " ORDER BY RoleType";
		try (var p = DB.prepareStatement(permissionsSql, null)) {
			p.setInt(1, id);
			p.setInt(2, row.clientId);
			try (var r = p.executeQuery()) {
				while (r.next())
					row.permissions.put(r.getString(1), "Y".equals(r.getString(2)));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron cargar los permisos.", e);
		}
		return row;
	}

	/**
	 * Package-visible so save can read inside its own transaction by passing tx. Access rules come
	 * from the role returned by HubPolicy.require with read intent.
	 */
	static HubTypes.Connection load(final Properties ctx, int id, final String tx) {
		final String sql = HubPolicy.access(HubPolicy.require(ctx, false),
				SELECT + "WHERE AJ_HubConnection.AJ_HubConnection_ID=? AND AJ_HubConnection.AD_Client_ID=?", "AJ_HubConnection");
		try (var p = DB.prepareStatement(sql, tx)) {
			p.setInt(1, id);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			try (var r = p.executeQuery()) {
				// Also reached when the inner join in SELECT drops the row, for example when the
				// linked credential is not flagged IsHubCredential.
				if (!r.next())
					throw new IllegalArgumentException("La conexión no existe o no está disponible para tu rol.");
				return decode(r);
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudo cargar la conexión.", e);
		}
	}

	/**
	 * Maps one row of the SELECT projection by column alias, so new columns must be added to both
	 * places.
	 */
	private static HubTypes.Connection decode(final ResultSet r) throws SQLException {
		final HubTypes.Connection row = new HubTypes.Connection();
		row.id = r.getInt("AJ_HubConnection_ID");
		row.clientId = r.getInt("AD_Client_ID");
		row.orgId = r.getInt("AD_Org_ID");
		row.credentialId = r.getInt("AJ_APIAuthentication_ID");
		row.name = r.getString("Name");
		row.provider = r.getString("ProviderCode");
		row.category = r.getString("Category");
		row.environment = r.getString("Environment");
		row.baseUrl = r.getString("BaseURL");
		row.country = r.getString("CountryCode");
		// callbackUrl, lastMessage, username and apiKeyName become "" instead of null. save calls
		// equals on old.callbackUrl and old.username, which depends on this.
		row.callbackUrl = clean(r.getString("CallbackURL"));
		row.revision = r.getInt("Revision");
		row.active = "Y".equals(r.getString("IsActive"));
		row.status = r.getString("LastStatus");
		row.lastMessage = clean(r.getString("LastMessage"));
		row.lastTest = r.getTimestamp("LastTestAt");
		// getLong returns 0 when DurationMs is SQL NULL.
		row.durationMs = r.getLong("DurationMs");
		row.authType = r.getString("AuthType");
		row.username = clean(r.getString("UserName"));
		row.apiKeyName = clean(r.getString("APIKeyName"));
		row.timeout = r.getInt("Timeout");
		row.settings = r.getString("SettingsJSON");
		// HubRunning is the CASE alias in SELECT, 'Y' while RunLease is set.
		row.running = "Y".equals(r.getString("HubRunning"));
		row.draft = "Y".equals(r.getString("IsDraft"));
		return row;
	}

	/**
	 * Administrator-only create or update. It validates input, then in one transaction writes the
	 * credential, inserts or updates the connection, replaces operations and permissions, and
	 * audits. Returns the connection id. input.id 0 means create.
	 */
	public int save(final Properties ctx, final HubTypes.Connection input, final HubTypes.Secrets secrets) {
		HubPolicy.requireAdministrator(ctx);
		HubPolicy.columns(ctx, "AJ_HubConnection", true, READ);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", true,
				"AuthType", "BaseURL", "Environment", "UserName", "APIKeyName", "Timeout", "Password", "APIKey",
				"AccessToken", "UserKey", "ValidTo", "IsHubCredential", "AJ_APIProvider_ID", "ConnectionType", "ContentType", "APIKeyLocation");
		// Emptiness is tested on the trimmed name but length on the raw one. The stored name is
		// trimmed.
		if (input.name == null || input.name.trim().isEmpty() || input.name.length() > 120)
			throw new IllegalArgumentException("Escribe un nombre de hasta 120 caracteres.");
		// Null secrets are allowed and mean "keep stored value". A non-null secret must be at most
		// 4096 characters with no CR or LF.
		for (final String value : new String[] { secrets.password, secrets.apiKey, secrets.accessToken }) {
			if (value != null && (value.length() > 4096 || value.contains("\r") || value.contains("\n")))
				throw new IllegalArgumentException("Las credenciales no pueden superar 4.096 caracteres ni contener saltos de línea.");
		}
		// username, apiKeyName, callbackUrl and baseUrl must be non-null on entry. A null here
		// raises NullPointerException.
		if (input.username.length() > 255 || input.apiKeyName.length() > 80 || input.callbackUrl.length() > 500 || input.baseUrl.length() > 500)
			throw new IllegalArgumentException("La configuración supera la longitud permitida.");
		// Normalizing before validation and storage makes later comparisons with the stored
		// BaseURL use the same form.
		input.baseUrl = MAJAPIProvider.normalizeBaseURL(input.baseUrl);
		HubConnectors.get(input.provider).validate(input);
		// Only Shopify and the data-webhook provider keep their SettingsJSON. Every other provider
		// has it reset to "{}".
		if ("SHOPIFY".equals(input.provider))
			HubShopify.validateProfile(ctx, input, false);
		else if (!HubDataWebhook.PROVIDER.equals(input.provider))
			input.settings = "{}";

		final Map<String, String> roles = HubPolicy.types(ctx);
		// Every requested role type must be among the current types. An empty permission map
		// passes.
		if (!roles.keySet().containsAll(input.permissions.keySet()))
			throw new IllegalArgumentException("Los permisos contienen un tipo de rol no vigente.");
		HubPolicy.columns(ctx, "AJ_HubOperation", true, "Name", "HTTPMethod", "Endpoint", "IsTest", "IsActive");
		HubPolicy.columns(ctx, "AJ_HubPermission", true, "RoleType", "IsTestAllowed", "IsActive");

		// Every database step from here uses tx, so any failure rolls back the credential and
		// connection together.
		final String tx = Trx.createTrxName("IntegrationHubSave");
		final var trx = Trx.get(tx, true);
		try {
			final int client = Env.getAD_Client_ID(ctx);
			final int actor = Env.getAD_User_ID(ctx);
			final boolean create = input.id == 0;
			final HubTypes.Connection old = create ? null : load(ctx, input.id, tx);
			boolean oauthCleanupPending = false;
			if (old != null) {
				// Runs before any row lock is taken, so an update needs the connection idle per
				// HubShopify.
				HubShopify.requireIdle(old.id, tx);
				HubPolicy.record(ctx, old, true);
				if (!old.active)
					throw new IllegalArgumentException("La conexión está desactivada.");
				// FOR UPDATE locks the connection row for the rest of the transaction. The
				// revision the client edited must equal the stored one. The later UPDATE repeats
				// this check.
				final int revision = DB.getSQLValueEx(tx,
						"SELECT Revision FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? FOR UPDATE",
						old.id);
				if (revision != input.revision)
					throw new IllegalArgumentException("La conexión cambió. Actualiza antes de guardar.");
				// An OAuth lease younger than five minutes blocks editing. An older lease does not
				// block, but marks oauthCleanupPending: tokens are cleared below and the UPDATE
				// nulls the lease.
				if (DB.getSQLValueEx(tx,
						"SELECT COUNT(*) FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? "
								+ "AND OAuthLease IS NOT NULL AND OAuthLeaseAt>now()-interval '5 minutes'",
						old.id) > 0)
					throw new IllegalArgumentException("Hay una autorización en curso. Espera su resultado antes de editar.");
				oauthCleanupPending = DB.getSQLValueEx(tx,
						"SELECT COUNT(*) FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? AND OAuthLease IS NOT NULL",
						old.id) > 0;
			}
			// A new connection takes the session organization. An existing one keeps its own.
			final int orgId = create ? Env.getAD_Org_ID(ctx) : old.orgId;
			// A bare Connection carrying only client, org and id lets HubPolicy.record check write
			// access even on create, when there is no stored row.
			final HubTypes.Connection scope = new HubTypes.Connection();
			scope.clientId = client;
			scope.orgId = orgId;
			scope.id = input.id;
			HubPolicy.record(ctx, scope, true);

			// On create the credential model starts empty. Otherwise it is the connection's
			// existing credential, write-checked on the next line.
			final var auth = create ? new MAJAPIAuthentication(ctx, 0, tx) : new MAJAPIAuthentication(ctx, old.credentialId, tx);
			if (!create)
				requireCredential(ctx, old, true);
			// Providers are looked up by value "HUB_" plus the code, for example "HUB_WOO".
			final MAJAPIProvider provider = MAJAPIProvider.getByValue(ctx, "HUB_" + input.provider, tx);
			if (provider == null)
				throw new IllegalArgumentException("El proveedor del hub no está instalado.");
			if (!create && !old.provider.equals(input.provider))
				throw new IllegalArgumentException("Crea una nueva conexión para cambiar de proveedor.");
			auth.set_ValueOfColumn("AD_Client_ID", client);
			auth.setAJ_APIProvider_ID(provider.get_ID());
			// The flag is set and read back. A model that does not know the column fails here,
			// before anything is saved.
			if (!auth.set_ValueOfColumnReturningBoolean("IsHubCredential", true)
					|| !Boolean.TRUE.equals(auth.get_Value("IsHubCredential")))
				throw new IllegalStateException(
						"El modelo no reconoce la columna IsHubCredential. Reinicia Eureka después de instalar el diccionario.");
			// Shopify secrets are wiped when the base URL or auth type changes. With OAuth they
			// are also wiped when the stored user name is not the central client id, or when a
			// stale lease is pending. && binds tighter than ||, so the OAUTH test groups with its
			// parenthesis.
			if (!create
					&& "SHOPIFY".equals(input.provider)
					&& (!old.baseUrl.equals(input.baseUrl)
							|| !old.authType.equals(input.authType)
							|| "OAUTH".equals(input.authType)
									&& (!old.username.equals(HubShopifyOAuth.clientId()) || oauthCleanupPending))) {
				auth.setAccessToken(null);
				auth.setUserKey(null);
				auth.setValidTo(null);
				auth.setPassword(null);
				auth.setAPIKey(null);
			}
			// Shopify OAuth accepts no typed secret. The user name is forced to the central OAuth
			// client id.
			if ("SHOPIFY".equals(input.provider) && "OAUTH".equals(input.authType)) {
				if (!HubService.clean(secrets.password).isEmpty()
						|| !HubService.clean(secrets.apiKey).isEmpty()
						|| !HubService.clean(secrets.accessToken).isEmpty())
					throw new IllegalArgumentException(
							"La aplicación central se autoriza con Shopify, sin copiar secretos al cliente.");
				input.username = HubShopifyOAuth.clientId();
			}
			auth.setEnvironment(input.environment);
			auth.setConnectionType("REST");
			auth.setAuthType(input.authType);
			auth.setBaseURL(input.baseUrl);
			// WooCommerce always stores the fixed user name "HUB_WOO" and ignores input.username.
			auth.setUserName("WOO".equals(input.provider) ? "HUB_WOO" : input.username);
			auth.setAPIKeyName(input.apiKeyName);
			auth.setAPIKeyLocation("H");
			auth.setContentType("application/json");
			auth.setTimeout(input.timeout);
			// A blank secret keeps whatever the credential already holds. A non-blank one is
			// stored as given, untrimmed.
			if (!HubService.clean(secrets.password).isEmpty())
				auth.setPassword(secrets.password);
			if (!HubService.clean(secrets.apiKey).isEmpty())
				auth.setAPIKey(secrets.apiKey);
			if (!HubService.clean(secrets.accessToken).isEmpty())
				auth.setAccessToken(secrets.accessToken);
			// Checked after merging, so a key already stored satisfies the requirement on update.
			if ("WOO".equals(input.provider) && (auth.getAPIKey() == null || auth.getAPIKey().isBlank()))
				throw new IllegalArgumentException("El Consumer Key de WooCommerce es obligatorio.");
			// BASIC needs both user name and password, and BEARER needs a token. Stored values
			// count, as above.
			if ("SHOPIFY".equals(input.provider)) {
				if ("BASIC".equals(input.authType) && (auth.getUserName() == null || auth.getUserName().isBlank()
						|| auth.getPassword() == null || auth.getPassword().isBlank()))
					throw new IllegalArgumentException(
							"Ingresa Client ID y Client Secret de la aplicación de esta tienda.");
				if ("BEARER".equals(input.authType) && (auth.getAccessToken() == null
						|| auth.getAccessToken().isBlank()))
					throw new IllegalArgumentException("Ingresa el token de acceso de esta tienda.");
			}
			if ("SHOPIFY".equals(input.provider))
				HubShopifyWebhook.configure(ctx, input, old, auth);
			if (HubDataWebhook.PROVIDER.equals(input.provider))
				HubDataWebhook.configure(ctx, input, old);
			// Mercado Libre tokens, user key and expiry are dropped on update when a stale lease
			// is pending, a new password or key is given, or callback URL, country or environment
			// changed. For example, environment test→prod sets clearMeli.
			final boolean clearMeli = !create && "MELI".equals(input.provider)
					&& (oauthCleanupPending
							|| !HubService.clean(secrets.password).isEmpty()
							|| !HubService.clean(secrets.apiKey).isEmpty()
							|| !old.callbackUrl.equals(input.callbackUrl)
							|| !old.country.equals(input.country)
							|| !old.environment.equals(input.environment));
			if (clearMeli) {
				auth.setAccessToken(null);
				auth.setUserKey(null);
				auth.setValidTo(null);
			}
			auth.saveEx();
			// Re-reads the saved credential in tx. Exactly one row with IsHubCredential='Y' must
			// exist, or the whole save rolls back.
			if (DB.getSQLValueEx(tx,
					"SELECT count(*) FROM adempiere.AJ_APIAuthentication WHERE AJ_APIAuthentication_ID=? "
							+ "AND IsHubCredential='Y'",
					auth.get_ID()) != 1)
				throw new IllegalStateException("El guardado de la credencial no conservó la marca del hub.");

			// New connections take their id from DB.getNextID. Updates reuse the stored id.
			final int id = create ? DB.getNextID(client, "AJ_HubConnection", tx) : old.id;
			if (create)
				DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubConnection(AJ_HubConnection_ID,AD_Client_ID,AD_Org_ID,"
						+ "CreatedBy,UpdatedBy,Name,ProviderCode,Category,Environment,BaseURL,AJ_APIAuthentication_ID,"
						+ "CountryCode,CallbackURL,SettingsJSON) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { id, client, orgId, actor, actor, input.name.trim(), input.provider, input.category,
								input.environment, input.baseUrl, auth.get_ID(), input.country, input.callbackUrl, input.settings },
						tx);
			else {
				// ProviderCode and the credential link are never updated. Each edit bumps
				// Revision, clears the OAuth lease and resets the test state to UNTESTED. The
				// WHERE clause requires the same revision, an active row and no RunLease. Any
				// other outcome is reported as a concurrent change.
				final int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET Name=?,Category=?,Environment=?,"
								+ "BaseURL=?,CountryCode=?,CallbackURL=?,SettingsJSON=?,OAuthLease=NULL,OAuthLeaseAt=NULL,Revision=Revision+1,LastStatus='UNTESTED',"
								+ "LastMessage=NULL,LastTestAt=NULL,DurationMs=0,Updated=now(),UpdatedBy=? "
								+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
						new Object[] { input.name.trim(), input.category, input.environment, input.baseUrl, input.country,
								input.callbackUrl, input.settings, actor, id, client, input.revision },
						tx);
				if (changed != 1)
					throw new IllegalArgumentException("La conexión cambió. Actualiza antes de guardar.");
			}
			// Every existing child row must be writable for this role before the bulk deletes
			// below. One protected row aborts the save.
			authorizeChildren(ctx, "AJ_HubOperation", id, tx);
			authorizeChildren(ctx, "AJ_HubPermission", id, tx);
			// Operations and permissions are fully replaced: deleted, then reinserted from input
			// with fresh ids and the connection's organization.
			DB.executeUpdateEx("DELETE FROM adempiere.AJ_HubOperation WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
					new Object[] { id, client }, tx);
			DB.executeUpdateEx("DELETE FROM adempiere.AJ_HubPermission WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
					new Object[] { id, client }, tx);
			for (final HubTypes.Operation op : input.operations)
				DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubOperation(AJ_HubOperation_ID,AD_Client_ID,AD_Org_ID,"
						+ "CreatedBy,UpdatedBy,AJ_HubConnection_ID,Name,HTTPMethod,Endpoint,IsTest) VALUES(?,?,?,?,?,?,?,?,?,?)",
						new Object[] { DB.getNextID(client, "AJ_HubOperation", tx), client, orgId, actor, actor, id,
								op.name.trim(), op.method, op.path, op.test ? "Y" : "N" },
						tx);
			for (final var grant : input.permissions.entrySet())
				DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubPermission(AJ_HubPermission_ID,AD_Client_ID,AD_Org_ID,"
						+ "CreatedBy,UpdatedBy,AJ_HubConnection_ID,RoleType,IsTestAllowed) VALUES(?,?,?,?,?,?,?,?)",
						new Object[] { DB.getNextID(client, "AJ_HubPermission", tx), client, orgId, actor, actor, id,
								grant.getKey(), grant.getValue() ? "Y" : "N" },
						tx);
			// The audit row is written in tx, so it commits or rolls back with the save.
			audit(ctx, id, create ? "CREATE" : "UPDATE", "OK", 0, tx);
			trx.commit(true);
			return id;
		} catch (final Exception e) {
			trx.rollback();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No se pudo guardar la conexión.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Selects child rows by connection id alone and checks each with false as the read-only flag,
	 * that is, write access. Returns normally when there are no rows.
	 */
	private static void authorizeChildren(final Properties ctx, final String table, final int id, final String tx) throws SQLException {
		final MRole role = HubPolicy.require(ctx, true);
		final int tid = HubPolicy.table(table);
		try (var p = DB.prepareStatement("SELECT " + table + "_ID FROM adempiere." + table + " WHERE AJ_HubConnection_ID=?", tx)) {
			p.setInt(1, id);
			try (var r = p.executeQuery()) {
				while (r.next()) {
					if (!role.isRecordAccess(tid, r.getInt(1), false))
						throw new SecurityException("No puedes reemplazar operaciones o permisos protegidos.");
				}
			}
		}
	}

	/**
	 * Returns the credential model only after layered checks: table and record access with
	 * read-only set to !write, an exact-one-row database check that it is an active hub credential
	 * of the row's client, the same checks on the loaded model, then matching provider,
	 * environment and base URL.
	 */
	static MAJAPIAuthentication requireCredential(final Properties ctx, final HubTypes.Connection row, boolean write) {
		final MRole role = HubPolicy.require(ctx, write);
		final int tid = HubPolicy.table("AJ_APIAuthentication");
		if (!role.isTableAccess(tid, !write) || !role.isRecordAccess(tid, row.credentialId, !write))
			throw new SecurityException("No tienes acceso a esta credencial.");
		if (DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AJ_APIAuthentication WHERE AJ_APIAuthentication_ID=? AND AD_Client_ID=? "
						+ "AND IsHubCredential='Y' AND IsActive='Y'",
				row.credentialId, row.clientId) != 1)
			throw new SecurityException("La credencial no pertenece a esta conexión activa.");
		final var auth = new MAJAPIAuthentication(ctx, row.credentialId, null);
		if (auth.getAD_Client_ID() != row.clientId || !auth.isActive() || !Boolean.TRUE.equals(auth.get_Value("IsHubCredential")))
			throw new SecurityException("La credencial no pertenece a esta conexión.");
		final MAJAPIProvider provider = MAJAPIProvider.getByValue(ctx, "HUB_" + row.provider, null);
		// Base URL equality holds only because save normalizes the URL and stores the same value
		// on the credential and the connection.
		if (provider == null || auth.getAJ_APIProvider_ID() != provider.get_ID()
				|| !row.environment.equals(auth.getEnvironment())
				|| !row.baseUrl.equals(auth.getBaseURL()))
			throw new SecurityException("La credencial no coincide con el proveedor, ambiente o destino guardado.");
		// Column access is checked only for the secret columns this provider and auth type use.
		// WooCommerce always uses APIKey and Password. An unknown auth type yields none, and the
		// column check is skipped.
		final String[] editable;
		if ("WOO".equals(row.provider))
			editable = new String[] { "APIKey", "Password" };
		else
			editable = switch (auth.getAuthType()) {
				case "BASIC" -> new String[] { "UserName", "Password" };
				case "BEARER" -> new String[] { "AccessToken" };
				case "APIKEY" -> new String[] { "APIKey" };
				case "OAUTH" -> "SHOPIFY".equals(row.provider)
						? new String[] { "UserName", "AccessToken", "UserKey", "ValidTo" }
						: new String[] { "APIKey", "Password", "AccessToken", "UserKey", "ValidTo" };
				default -> new String[0];
			};
		if (editable.length > 0)
			HubPolicy.columns(ctx, "AJ_APIAuthentication", write, editable);
		return auth;
	}

	public boolean credentialsConfigured(final Properties ctx, int id) {
		// Convenience wrapper returning only the configured flag of credentialState.
		return credentialState(ctx, id).configured;
	}

	/** Determines required secrets without returning, caching, or exposing them. */
	public HubTypes.CredentialState credentialState(final Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> credentialPresence(ctx, id));
	}

	/**
	 * Administrator-only. Reports which required secret columns hold a non-blank value without
	 * returning the values.
	 */
	private HubTypes.CredentialState credentialPresence(final Properties ctx, int id) {
		HubPolicy.requireAdministrator(ctx);
		HubPolicy.columns(ctx, "AJ_HubConnection", false, READ);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", false, AUTH_READ);
		final HubTypes.Connection row = load(ctx, id, null);
		HubPolicy.connection(ctx, row, false);
		final var auth = requireCredential(ctx, row, false);
		// This required set differs from requireCredential's editable set. Shopify OAuth needs
		// AccessToken, UserKey and ValidTo, while other OAuth providers need APIKey and Password.
		final String[] required = "WOO".equals(row.provider)
				? new String[] { "APIKey", "Password" }
				: switch (row.authType) {
				case "BASIC" -> new String[] { "UserName", "Password" };
				case "BEARER" -> new String[] { "AccessToken" };
				case "APIKEY" -> new String[] { "APIKey" };
				case "OAUTH" -> "SHOPIFY".equals(row.provider)
						? new String[] { "AccessToken", "UserKey", "ValidTo" }
						: new String[] { "APIKey", "Password" };
				default -> new String[0];
				};
		// With nothing required, every flag is false, including configured.
		if (required.length == 0)
			return new HubTypes.CredentialState(false, false, false, false);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", false, required);
		boolean complete = true;
		boolean password = false;
		boolean consumerKey = false;
		boolean accessToken = false;
		// complete stays true only if every required column is present. For example, WooCommerce
		// with APIKey set and Password blank gives complete=false, consumerKey=true,
		// password=false.
		for (final String column : required) {
			final Object value = auth.get_Value(column);
			final boolean present = value != null && !value.toString().isBlank();
			complete &= present;
			if ("Password".equals(column))
				password = present;
			else if ("APIKey".equals(column))
				consumerKey = present;
			else if ("AccessToken".equals(column))
				accessToken = present;
		}
		// Shopify BEARER does not require Password, but its presence is still reported after a
		// separate column check.
		if ("SHOPIFY".equals(row.provider) && "BEARER".equals(row.authType)) {
			HubPolicy.columns(ctx, "AJ_APIAuthentication", false, "Password");
			password = auth.getPassword() != null && !auth.getPassword().isBlank();
		}
		return new HubTypes.CredentialState(complete, password, consumerKey, accessToken);
	}

	/**
	 * Administrator-only soft delete. The caller's revision must match, and the row must be active
	 * with no RunLease.
	 */
	public void deactivate(final Properties ctx, int id, int revision) {
		HubPolicy.requireAdministrator(ctx);
		// get applies the read-side checks. HubPolicy.record then checks write access on the same
		// row.
		final HubTypes.Connection row = get(ctx, id, false);
		HubPolicy.record(ctx, row, true);
		HubShopify.requireIdle(id, null);
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "IsActive", "Revision");
		final String tx = Trx.createTrxName("IntegrationHubDisable");
		final var trx = Trx.get(tx, true);
		try {
			final int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET IsActive='N',Revision=Revision+1,"
					+ "Updated=now(),UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? "
					+ "AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { Env.getAD_User_ID(ctx), id, row.clientId, revision }, tx);
			// Zero updated rows means a concurrent edit, an already inactive row, or a held
			// RunLease.
			if (changed != 1)
				throw new IllegalArgumentException("La conexión cambió o ya está desactivada.");
			audit(ctx, id, "DEACTIVATE", "OK", 0, tx);
			trx.commit(true);
		} catch (final Exception e) {
			// Unlike save, every failure here, including the message above, is wrapped in one
			// IllegalStateException.
			trx.rollback();
			throw new IllegalStateException("No se pudo desactivar la conexión.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Runs a live check through the provider's connector and records the outcome only if the
	 * connection is unchanged meanwhile. Network and authorization failures become result
	 * statuses, while other exceptions propagate with nothing recorded.
	 */
	public HubTypes.TestResult test(final Properties ctx, int id) {
		final HubTypes.Connection row = get(ctx, id, true);
		if (!row.active)
			throw new IllegalArgumentException("La conexión está desactivada.");
		final long start = System.currentTimeMillis();
		MAJAPIAuthentication auth = requireCredential(ctx, row, false);
		HubTypes.TestResult result;
		try {
			// Mercado Libre and Shopify OAuth replace the credential with a refreshed one before
			// use.
			if ("MELI".equals(row.provider))
				auth = HubOAuth.refresh(ctx, row);
			if ("SHOPIFY".equals(row.provider) && "OAUTH".equals(row.authType))
				auth = HubShopifyOAuth.refresh(ctx, row);
			auth.validateForUse();
			result = connectors.apply(row.provider).test(row, auth);
		} catch (final SocketTimeoutException e) {
			result = new HubTypes.TestResult("TIMEOUT", "La plataforma no respondió dentro del tiempo configurado.", start);
		} catch (final IOException e) {
			result = new HubTypes.TestResult("ERROR", "No se pudo completar la conexión HTTPS con la plataforma.", start);
		} catch (final IllegalStateException e) {
			// IllegalStateException from refresh, validation or the connector is reported as
			// UNAUTHORIZED.
			result = new HubTypes.TestResult("UNAUTHORIZED", "La credencial está vencida o requiere autorización.", start);
		}
		// Re-reads the connection after the network call. A deactivation or new revision during
		// the test discards the result.
		final var current = get(ctx, id, true);
		if (!current.active || current.revision != row.revision)
			throw new IllegalArgumentException("La configuración cambió durante la prueba. Actualiza y vuelve a probar.");
		final String tx = Trx.createTrxName("IntegrationHubTest");
		final var trx = Trx.get(tx, true);
		try {
			// The conditional update repeats the revision, active and RunLease checks, so an edit
			// between the re-read and this statement is also caught.
			if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET LastStatus=?,LastMessage=?,LastTestAt=?,"
					+ "DurationMs=?,Updated=now(),UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
					+ "AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { result.status, result.message, result.at, BigDecimal.valueOf(result.durationMs),
							Env.getAD_User_ID(ctx), id, row.clientId, row.revision },
					tx) != 1)
				throw new IllegalArgumentException("La conexión cambió durante la prueba.");
			audit(ctx, id, "TEST", result.status, result.durationMs, tx);
			trx.commit(true);
			return result;
		} catch (final Exception e) {
			trx.rollback();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No se pudo registrar la prueba.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Lists system-level API operations (AD_Client_ID=0) whose name contains search, capped at 50.
	 * A blank search binds "%%", matching every non-null name.
	 */
	public List<HubTypes.Published> published(final Properties ctx, final String search) {
		HubPolicy.require(ctx, false);
		final int tid = HubPolicy.table("AJ_APIOperation");
		AssistantSecurity.requireTableRead(ctx, tid);
		HubPolicy.columns(ctx, "AJ_APIOperation", false, "Name", "HTTPMethod", "Endpoint", "Value");
		final MRole role = HubPolicy.require(ctx, false);
		final String sql = HubPolicy.access(role,
				"SELECT AJ_APIOperation_ID,Name,HTTPMethod,Endpoint FROM adempiere.AJ_APIOperation "
						+ "WHERE AD_Client_ID=0 AND IsActive='Y' AND Name ILIKE ?",
				"AJ_APIOperation") + " ORDER BY Name,AJ_APIOperation_ID LIMIT 50";
		final var rows = new ArrayList<HubTypes.Published>();
		try (var p = DB.prepareStatement(sql, null)) {
			p.setString(1, "%" + clean(search) + "%");
			try (var r = p.executeQuery()) {
				while (r.next())
					rows.add(new HubTypes.Published(r.getInt(1), r.getString(2), r.getString(3), r.getString(4)));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudo cargar el catálogo de APIs.", e);
		}
		return rows;
	}

	/**
	 * Audit lines run inside AssistantSecurity.readAuthorized like the other reads.
	 */
	public List<String> auditRows(final Properties ctx, int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> auditRowsAuthorized(ctx, id));
	}

	private List<String> auditRowsAuthorized(final Properties ctx, int id) {
		// get performs the connection read checks first, so audit entries only show for
		// connections the role may read.
		final HubTypes.Connection row = get(ctx, id, false);
		HubPolicy.columns(ctx, "AJ_HubAudit", false, "AJ_HubAudit_ID", "Action", "Result", "DurationMs", "Created", "AJ_HubConnection_ID");
		final int table = HubPolicy.table("AJ_HubAudit");
		final MRole role = HubPolicy.require(ctx, false);
		if (!role.isTableAccess(table, true))
			throw new SecurityException("No tienes acceso a la bitácora de esta conexión.");
		final String sql = HubPolicy.access(role,
				"SELECT AJ_HubAudit_ID,Created,Action,Result,DurationMs FROM adempiere.AJ_HubAudit "
						+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
				"AJ_HubAudit") + " ORDER BY Created DESC,AJ_HubAudit_ID DESC LIMIT 20";
		final var rows = new ArrayList<String>();
		try (var p = DB.prepareStatement(sql, null)) {
			p.setInt(1, id);
			p.setInt(2, row.clientId);
			try (var r = p.executeQuery()) {
				while (r.next())
					if (role.isRecordAccess(table, r.getInt(1), true))
						rows.add(r.getTimestamp(2) + " · " + r.getString(3) + " · " + r.getString(4) + " · " + r.getLong(5) + " ms");
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudo consultar la bitácora.", e);
		}
		return rows;
	}

	/**
	 * Inserts through INSERT…SELECT, copying client and organization from the connection. If the
	 * connection is not in the session client, no row is inserted and no error is raised. An id is
	 * consumed either way.
	 */
	static void audit(final Properties ctx, int id, final String action, final String result, long ms, final String tx) {
		final int client = Env.getAD_Client_ID(ctx);
		final int actor = Env.getAD_User_ID(ctx);
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubAudit(AJ_HubAudit_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
				+ "AJ_HubConnection_ID,Action,Result,DurationMs) SELECT ?,AD_Client_ID,AD_Org_ID,?,?,AJ_HubConnection_ID,"
				+ "?,?,? FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
				new Object[] { DB.getNextID(client, "AJ_HubAudit", tx), actor, actor, action, result, BigDecimal.valueOf(ms),
						id, client },
				tx);
	}

	/**
	 * Stock publications share the connection's RunLease with imports. start=true claims it for the
	 * current revision of an active, idle connection and audits STARTED; start=false clears it when
	 * it still holds this lease and audits the result. Each step commits on its own.
	 */
	static void stockLease(final Properties ctx, final HubTypes.Connection row, final String lease, boolean start,
			final String result, long ms) {
		// Write access to the connection and the needed columns is checked before the transaction
		// opens.
		HubPolicy.record(ctx, row, true);
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		final String tx = Trx.createTrxName(start ? "HubStockClaim" : "HubStockRelease");
		final var trx = Trx.get(tx, true);
		try {
			if (start) {
				// The claim only succeeds if no run holds the connection and revision and activity
				// still match. Otherwise nothing is audited.
				if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
						new Object[] { lease, row.id, row.clientId, row.revision }, tx) != 1)
					throw new IllegalArgumentException("La conexión cambió o tiene una ejecución en curso.");
			} else
				DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND RunLease=?", new Object[] { row.id, row.clientId, lease }, tx);
			audit(ctx, row.id, "STOCK", result, ms, tx);
			trx.commit(true);
		} catch (final Exception e) {
			trx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new IllegalStateException("No se pudo registrar la publicación de stock.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Connection columns checked for read before any connection SELECT.
	 */
	private static final String[] READ = { "Name", "ProviderCode", "Category", "Environment", "BaseURL",
			"AD_Client_ID", "AD_Org_ID", "IsActive", "Revision", "AJ_APIAuthentication_ID", "CountryCode",
			"CallbackURL", "LastStatus", "LastMessage", "LastTestAt", "DurationMs", "SettingsJSON", "RunLease" };
	/**
	 * Credential columns read through the join in SELECT. Secret columns are not listed.
	 */
	private static final String[] AUTH_READ = { "AuthType", "UserName", "APIKeyName", "Timeout",
			"AD_Client_ID", "IsActive", "IsHubCredential" };
	/**
	 * Shared projection joined to the credential of the same client, limited to hub credentials.
	 * It ends with a space so callers can append WHERE directly.
	 */
	private static final String SELECT = "SELECT AJ_HubConnection.AJ_HubConnection_ID,AJ_HubConnection.AD_Client_ID,AJ_HubConnection.AD_Org_ID,"
			+ "AJ_HubConnection.IsActive,AJ_HubConnection.Name,ProviderCode,Category,AJ_HubConnection.Environment,"
			+ "AJ_HubConnection.BaseURL,AJ_HubConnection.AJ_APIAuthentication_ID,CountryCode,CallbackURL,Revision,LastStatus,"
			+ "LastMessage,LastTestAt,DurationMs,a.AuthType,a.UserName,a.APIKeyName,a.Timeout,"
			+ "AJ_HubConnection.SettingsJSON,AJ_HubConnection.IsDraft,CASE WHEN AJ_HubConnection.RunLease IS NULL THEN 'N' ELSE 'Y' END AS HubRunning "
			+ "FROM adempiere.AJ_HubConnection AJ_HubConnection INNER JOIN adempiere.AJ_APIAuthentication a "
			+ "ON (a.AJ_APIAuthentication_ID=AJ_HubConnection.AJ_APIAuthentication_ID AND a.AD_Client_ID=AJ_HubConnection.AD_Client_ID "
			+ "AND a.IsHubCredential='Y') ";

	/**
	 * Null becomes "", and other values are trimmed. Used for filters, blank-secret tests and
	 * nullable decoded text.
	 */
	private static String clean(final String value) {
		return value == null ? "" : value.trim();
	}
}
