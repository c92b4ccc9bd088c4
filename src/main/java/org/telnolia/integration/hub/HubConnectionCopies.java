/*
 * Copies a hub connection and its operations into the caller's current company, role and
 * organization or into another one the caller can reach, and gives the copy a fresh authentication
 * record with every secret field empty. destinations builds the list to pick from: the current
 * destination first, then, for SystemOrigin users only, other client, role and org combinations
 * that pass each role's window and org access checks. copy parses a key from that list through
 * selectedDestination and builds a target context with context. It then checks column access and
 * inserts everything in one transaction, under an advisory lock on the destination client.
 * copyName and copyDefinition find free names by adding " copia", " copia 2" and so on, and VENDOR
 * copies across companies also duplicate their data definition.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Copies connection configuration without exporting credentials. */
public final class HubConnectionCopies {
	private HubConnectionCopies() { }

	/**
	 * Target of a copy, identified by client, role and org IDs; key() produces the
	 * "client:role:org" text that selectedDestination parses back.
	 */
	public static final class Destination {
		public final int client, role, org;
		public final String label;
		private Destination(final int client, final int role, final int org, final String label) {
			this.client = client; this.role = role; this.org = org; this.label = label;
		}
		public String key() { return client + ":" + role + ":" + org; }
	}

	/**
	 * Requires administrator rights in the caller's own context before returning its IDs, so every
	 * caller of destinations or copy passes this check first.
	 */
	public static Destination current(final Properties ctx) {
		HubPolicy.requireAdministrator(ctx);
		return new Destination(Env.getAD_Client_ID(ctx), Env.getAD_Role_ID(ctx), Env.getAD_Org_ID(ctx),
			"Compañía y organización actuales");
	}

	public static List<Destination> destinations(final Properties ctx) {
		return destinations(ctx, "");
	}

	/** Lists current and SystemOrigin company/org combinations matching {@code q}. */
	public static List<Destination> destinations(final Properties ctx, final String q) {
		final Destination current = current(ctx);
		final List<Destination> out = new ArrayList<>();
		out.add(current);
		// Users who are not SystemOrigin get only the current destination, and q is ignored for
		// them.
		if (!AssistantSecurity.isSystemOriginUser(ctx)) return out;
		final String term = q == null ? "" : q.trim();
		if (term.length() > 120) throw new IllegalArgumentException("La búsqueda admite hasta 120 caracteres.");
		final Map<String,List<Destination>> cells = new LinkedHashMap<>();
		// Returns one row per active org of each client where the user holds an active role;
		// client 0 is excluded and the client name is matched as a substring. Fetching 201 rows
		// lets the loop detect more than 200 without reading the full set.
		final String sql = "SELECT c.AD_Client_ID,r.AD_Role_ID,o.AD_Org_ID,c.Name,r.Name,o.Name "
			+ "FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
			+ "JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.AD_Client_ID "
			+ "JOIN adempiere.AD_Org o ON o.AD_Client_ID=c.AD_Client_ID "
			+ "WHERE ur.AD_User_ID=? AND ur.IsActive='Y' AND r.IsActive='Y' AND c.IsActive='Y' AND o.IsActive='Y' "
			+ "AND c.AD_Client_ID>0 AND c.Name ILIKE ? ORDER BY c.Name,r.Name,o.Name FETCH FIRST 201 ROWS ONLY";
		try (PreparedStatement p = DB.prepareStatement(sql,null)) {
			p.setInt(1,Env.getAD_User_ID(ctx));
			p.setString(2,"%"+term+"%");
			try (ResultSet rs = p.executeQuery()) {
				int count = 0;
				while (rs.next()) {
					// If the query returns 201 rows, count reaches 201 and the call fails rather
					// than returning a truncated list.
					if (++count > 200) throw new IllegalArgumentException("Hay demasiados destinos. Escribe un nombre de compañía más específico.");
					final Destination d = new Destination(rs.getInt(1), rs.getInt(2), rs.getInt(3),
						rs.getString(4)+" · "+rs.getString(6)+" · "+rs.getString(5));
					// Rows equal to the current destination are dropped. The rest are grouped by
					// client:role, so each role's access is checked once for all of its orgs.
					// Labels read client · org · role.
					if (!d.key().equals(current.key())) cells.computeIfAbsent(d.client+":"+d.role,k->new ArrayList<>()).add(d);
				}
			}
		} catch (final SQLException e) { throw new IllegalStateException("No se pudieron comprobar los destinos de copia.",e); }
		// The window is looked up once; if the result is zero or less, no role passes the window
		// check and only the current destination is returned.
		final int window = DB.getSQLValueEx(null,"SELECT AD_Window_ID FROM adempiere.AD_Tab WHERE AD_Tab_ID=118 AND AD_Table_ID=114");
		for (final List<Destination> cell : cells.values()) {
			final Destination d = cell.get(0);
			// Evaluates the role in its own client with org 0, using the first row of the group
			// only for its client and role.
			final Properties roleContext = context(ctx,new Destination(d.client,d.role,0,""));
			try {
				// Any SecurityException drops the whole client:role group, and the remaining
				// groups are still checked.
				out.addAll(AssistantSecurity.readAuthorized(roleContext,() -> {
					final MRole role = HubPolicy.require(roleContext,true);
					final List<Destination> allowed = new ArrayList<>();
					if (window > 0 && Boolean.TRUE.equals(role.getWindowAccess(window))) for (final Destination candidate : cell)
						if (role.isOrgAccess(candidate.org,true)) allowed.add(candidate);
					return allowed;
				}));
			} catch (final SecurityException skippedRole) { /* roles that fail authorization are skipped */ }
		}
		// Repeats the administrator check against the caller's original context before the list is
		// returned.
		HubPolicy.requireAdministrator(ctx);
		return out;
	}

	private static Destination selectedDestination(final Properties ctx, final String key) {
		// Accepts only three groups of 1 to 10 digits. A group above Integer.MAX_VALUE passes the
		// pattern but fails parseInt, and it gets the same rejection through the
		// NumberFormatException handler.
		if (key == null || !key.matches("[0-9]{1,10}:[0-9]{1,10}:[0-9]{1,10}"))
			throw new SecurityException("Destino de copia no autorizado.");
		try {
			final String[] parts = key.split(":");
			final Destination d = new Destination(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2]),"");
			// Any client or role other than the caller's current one requires a system user.
			if (d.client != Env.getAD_Client_ID(ctx) || d.role != Env.getAD_Role_ID(ctx)) HubPolicy.requireSystemUser(ctx);
			if (DB.getSQLValueEx(null,"SELECT count(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",d.client) != 1)
				throw new SecurityException("Compañía destino no disponible.");
			// The caller must also be an administrator when acting as the destination client, role
			// and org.
			HubPolicy.requireAdministrator(context(ctx,d));
			return d;
		} catch (final NumberFormatException invalid) {
			throw new SecurityException("Destino de copia no autorizado.");
		}
	}

	public static int copy(final Properties ctx,final int sourceId,final String destination) {
		HubPolicy.requireAdministrator(ctx);
		// The source is read here and again before commit; comparing the two revisions detects an
		// edit made during the copy.
		final HubTypes.Connection source = new HubService().get(ctx,sourceId,false);
		final Destination dest = selectedDestination(ctx,destination);
		final Properties target = context(ctx,dest);
		HubPolicy.requireAdministrator(target);
		// A BCN copy must name an organization greater than zero.
		if ("BCN".equals(source.provider) && dest.org <= 0)
			throw new IllegalArgumentException("Selecciona una organización emisora para la copia BCN; "
				+ "no puede quedar en organización *.");
		// Copying across companies requires a system user in the caller's context, and VENDOR
		// copies require one in the target context as well.
		if (source.clientId != dest.client) HubPolicy.requireSystemUser(ctx);
		if ("VENDOR".equals(source.provider)) HubPolicy.requireSystemUser(target);
		// Checks the target context's access to every column written below, before any transaction
		// is opened.
		HubPolicy.columns(target,"AJ_HubConnection",true,"Name","ProviderCode","Category","Environment","BaseURL","AD_Client_ID",
			"AD_Org_ID","AJ_APIAuthentication_ID","CountryCode","CallbackURL","SettingsJSON","IsActive","IsDraft","DraftAuthType");
		HubPolicy.columns(target,"AJ_APIAuthentication",true,"AJ_APIProvider_ID","IsHubCredential","AuthType","BaseURL",
			"Environment","UserName","Password","APIKey","AccessToken","UserKey","ValidTo","APIKeyName","APIKeyLocation",
			"Timeout","ConnectionType","ContentType");
		HubPolicy.columns(target,"AJ_HubOperation",true,"Name","HTTPMethod","Endpoint","IsTest");
		final String tx = Trx.createTrxName("HubConnectionCopy");
		final Trx trx = Trx.get(tx,true);
		try {
			// Transaction-scoped advisory lock keyed on the destination client. Copies into the
			// same company run one at a time, so copyName's free-name check cannot race another
			// copy; the lock is released on commit or rollback.
			DB.getSQLValueEx(tx,"SELECT 1 FROM (SELECT pg_advisory_xact_lock(73429015,?)) held",dest.client);
			final String name = copyName(dest.client,source.name,tx);
			// Across companies only the generic settings keys survive; see settings.
			final JSONObject settings = settings(source,source.clientId == dest.client);
			if ("VENDOR".equals(source.provider)) {
				// optInt yields 0 when DefinitionID is missing. Across companies the definition is
				// duplicated into the target and the new ID is used, and the copied connection is
				// always stored with Enabled false.
				int def = new JSONObject(source.settings).optInt("DefinitionID");
				if (source.clientId != dest.client) def = copyDefinition(ctx,target,def,tx);
				HubDataDefinitions.lockAvailable(dest.client,def,tx);
				settings.put("DefinitionID",def).put("Enabled",false);
			}
			final MAJAPIProvider provider = MAJAPIProvider.getByValue(target,"HUB_"+source.provider,tx);
			if (provider == null || !provider.isActive()) throw new IllegalArgumentException("El proveedor no está instalado o está desactivado.");
			// New authentication record with AuthType NONE and every secret field set to null;
			// only the provider, environment, URL, timeout and API key name come from the source.
			final MAJAPIAuthentication auth = new MAJAPIAuthentication(target,0,tx);
			auth.set_ValueOfColumn("AD_Client_ID",dest.client);
			auth.setAJ_APIProvider_ID(provider.get_ID());
			auth.set_ValueOfColumn("IsHubCredential",true);
			auth.setAuthType("NONE");
			auth.setEnvironment(source.environment);
			auth.setBaseURL(source.baseUrl);
			auth.setConnectionType("REST");
			auth.setContentType("application/json");
			auth.setTimeout(source.timeout);
			auth.setAPIKeyName(source.apiKeyName);
			auth.setAPIKeyLocation("H");
			auth.setUserName(null);
			auth.setPassword(null);
			auth.setAPIKey(null);
			auth.setAccessToken(null);
			auth.setUserKey(null);
			auth.setValidTo(null);
			auth.saveEx();
			// If IsHubCredential does not read back as true after the save, the copy aborts and
			// the transaction is rolled back.
			if (!Boolean.TRUE.equals(auth.get_Value("IsHubCredential")))
				throw new IllegalStateException("Falta actualizar el diccionario del hub.");
			final int id = DB.getNextID(dest.client,"AJ_HubConnection",tx);
			final int actor = Env.getAD_User_ID(ctx);
			// The connection is inserted inactive and as a draft, with an empty CallbackURL, and
			// the source authType is kept as DraftAuthType.
			DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubConnection(AJ_HubConnection_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
				+ "UpdatedBy,Name,ProviderCode,Category,Environment,BaseURL,AJ_APIAuthentication_ID,CountryCode,CallbackURL,"
				+ "SettingsJSON,IsActive,IsDraft,DraftAuthType) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'N','Y',?)",
				new Object[]{id,dest.client,dest.org,actor,actor,name,source.provider,source.category,source.environment,
					source.baseUrl,auth.get_ID(),source.country,"",settings.toString(),source.authType},tx);
			for (final HubTypes.Operation op : source.operations) {
				// Drops any query string, so "/orders?status=new" is stored as "/orders".
				final String path = op.path.split("\\?",2)[0];
				DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubOperation(AJ_HubOperation_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
					+ "UpdatedBy,AJ_HubConnection_ID,Name,HTTPMethod,Endpoint,IsTest) VALUES(?,?,?,?,?,?,?,?,?,?)",
					new Object[]{DB.getNextID(dest.client,"AJ_HubOperation",tx),dest.client,dest.org,actor,actor,id,op.name,
						op.method,path,op.test ? "Y" : "N"},tx);
			}
			// Rechecks rights in the target, then reloads the source so that a changed revision
			// aborts the copy before commit.
			HubPolicy.requireAdministrator(target);
			final HubTypes.Connection current = new HubService().get(ctx,sourceId,false);
			if (current.revision != source.revision) throw new IllegalArgumentException("La conexión de origen cambió; vuelve a clonar.");
			HubService.audit(target,id,"CREATE","OK",0L,tx);
			trx.commit(true);
			return id;
		} catch (final Exception failure) {
			// Every failure rolls back. A connection name constraint violation becomes a retry
			// message, and checked exceptions are wrapped.
			trx.rollback();
			if (nameConflict(failure)) throw new IllegalArgumentException("El nombre de la copia fue ocupado por otra conexión. Vuelve a clonar.");
			throw failure instanceof RuntimeException ? (RuntimeException)failure
				: new IllegalStateException("No se pudo clonar la conexión.",failure);
		} finally { trx.close(); }
	}

	/**
	 * Copies all properties and then overrides only the client, role and org, leaving the source
	 * context unchanged.
	 */
	private static Properties context(final Properties source,final Destination d) {
		final Properties ctx = new Properties(); ctx.putAll(source);
		Env.setContext(ctx,"#AD_Client_ID",d.client); Env.setContext(ctx,"#AD_Role_ID",d.role); Env.setContext(ctx,"#AD_Org_ID",d.org);
		return ctx;
	}

	/**
	 * For "Tienda" it tries "Tienda copia", then "Tienda copia 2", trimming the base so each
	 * candidate stays within 120 characters. Matching ignores case, surrounding spaces and deleted
	 * rows, and runs in tx so it sees rows written earlier in the same transaction.
	 */
	static String copyName(final int client,final String original,final String tx) {
		final String base = original.trim();
		for (int n = 1; n <= 10000; n++) {
			final String suffix = " copia" + (n == 1 ? "" : " " + n);
			final String candidate = base.substring(0,Math.min(base.length(),120-suffix.length())) + suffix;
			if (DB.getSQLValueEx(tx,"SELECT count(*) FROM adempiere.AJ_HubConnection WHERE IsDeleted='N' AND AD_Client_ID=? "
				+ "AND lower(btrim(Name))=lower(?)",client,candidate) == 0) return candidate;
		}
		throw new IllegalArgumentException("No se pudo asignar un nombre único a la copia.");
	}

	/**
	 * Builds the settings from an allow-list, so any key not listed is dropped from the copy.
	 */
	static JSONObject settings(final HubTypes.Connection source,final boolean sameCompany) {
		final JSONObject in = new JSONObject(source.settings), out = new JSONObject();
		final java.util.Set<String> allowed = new java.util.HashSet<>(java.util.Set.of("ApiVersion","IntegrationType",
			"ImportMode","QuantityName","IsComplete","AutoAddToPriceList","PreviewMethod","Encoding"));
		// Only within the same company are provider-specific fields and seller or location
		// identifiers kept.
		if (sameCompany) {
			allowed.addAll(HubSalesProfile.fields().keySet()); allowed.addAll(HubLokal.fields().keySet());
			allowed.addAll(HubParis.fields().keySet()); allowed.addAll(HubWalmart.fields().keySet());
			allowed.addAll(HubFalabella.fields().keySet());
			allowed.addAll(java.util.Set.of("SellerId","SellerID","SellerCode","MakerID","LocationId","SelectedSkus","Domain","PdfHosts"));
		}
		if ("VENDOR".equals(source.provider)) allowed.add("Endpoint");
		// Keys missing from the source are skipped, and values are copied unchanged.
		for (final String key : allowed) if (in.has(key)) out.put(key,in.get(key));
		return out;
	}

	/**
	 * Duplicates a data definition into the target company and returns the new ID; it runs inside
	 * the copy transaction tx.
	 */
	private static int copyDefinition(final Properties source,final Properties target,final int id,final String tx) {
		final HubDataDefinitions.Definition d = HubDataDefinitions.get(source,id);
		HubPolicy.requireSystemUser(target);
		HubPolicy.columns(target,"AJ_DataDefinition",true,"Value","Name","DefinitionJSON","ObservedTables","IsActive","IsAPIEnabled",
			"APIRole_ID","IsCreate","IsUpdate","IsDelete","IsRefresh","IntervalMinutes","DefaultPageSize");
		// The definition is inserted at org 0, so the target role must have access to org 0.
		if (!HubPolicy.require(target,true).isOrgAccess(0,true))
			throw new SecurityException("No puedes crear definiciones compartidas de esta compañía.");
		// Stops once the target company has 100 definitions that are not deleted.
		if (DB.getSQLValueEx(tx,"SELECT count(*) FROM adempiere.AJ_DataDefinition WHERE IsDeleted='N' AND AD_Client_ID=?",
			Env.getAD_Client_ID(target)) >= 100)
			throw new IllegalArgumentException("La empresa destino alcanzó el límite de definiciones.");
		// ID and creator filters are removed before the sources are validated against the target,
		// because they refer to records in the source company.
		final JSONObject json = new JSONObject(d.json); clearCompanyFilters(json.getJSONObject("root"));
		final HubDataSchema schema = new HubDataSchema(json.toString()); HubDataDefinitions.validateSources(target,schema);
		final int client = Env.getAD_Client_ID(target), actor = Env.getAD_User_ID(target), newId = DB.getNextID(client,"AJ_DataDefinition",tx);
		String code = null, label = null;
		// For n=0 it tries the original code and "Name copia", for n=1 "code-copia" and "Name
		// copia", and for n=2 "code-copia-2" and "Name copia 2". Codes are capped at 60 characters
		// and names at 120, and the loop stops at the first pair that neither matches.
		for (int n = 0; n <= 10000; n++) {
			final String suffix = n == 0 ? "" : "-copia" + (n == 1 ? "" : "-" + n);
			code = d.code.substring(0,Math.min(d.code.length(),60-suffix.length())) + suffix;
			final String copySuffix = " copia"+(n <= 1 ? "" : " "+n);
			label = d.name.substring(0,Math.min(d.name.length(),120-copySuffix.length())) + copySuffix;
			if (DB.getSQLValueEx(tx,"SELECT count(*) FROM adempiere.AJ_DataDefinition WHERE IsDeleted='N' AND AD_Client_ID=? "
				+ "AND (Value=? OR lower(btrim(Name))=lower(?))",client,code,label) == 0) break;
			if (n == 10000) throw new IllegalArgumentException("No se pudo asignar un código único a la definición copiada.");
		}
		// The new definition is inserted inactive with its API disabled. Its observed tables come
		// from the re-parsed schema, not from the source row.
		final JSONArray observed = new JSONArray(); schema.observed.forEach(observed::put);
		// No API role is carried over to the target company.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_DataDefinition(AJ_DataDefinition_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
			+ "Value,Name,DefinitionJSON,ObservedTables,IsActive,IsAPIEnabled,IsCreate,IsUpdate,IsDelete,IsRefresh,DefaultPageSize)"
			+ " VALUES(?,?,0,?,?,?,?,?,?,'N','N',?,?,?,?,?)",new Object[]{newId,client,actor,actor,code,label,schema.json.toString(),
				observed.toString(),d.create?"Y":"N",d.update?"Y":"N",d.delete?"Y":"N",d.refresh?"Y":"N",d.pageSize},tx);
		return newId;
	}

	/**
	 * Recursively removes filter keys ending in "_ID", plus CreatedBy and UpdatedBy, through every
	 * children level. The key set is copied first because entries are removed while it is being
	 * iterated.
	 */
	private static void clearCompanyFilters(final JSONObject node) {
		final JSONObject filters = node.optJSONObject("filters"); if (filters != null)
			for (final String key : new ArrayList<>(filters.keySet()))
				if (key.endsWith("_ID") || java.util.Set.of("CreatedBy","UpdatedBy").contains(key)) filters.remove(key);
		final JSONArray children = node.optJSONArray("children"); if (children != null)
			for (int i = 0; i < children.length(); i++) clearCompanyFilters(children.getJSONObject(i));
	}

	/** Recognizes only a unique violation of the per-company connection name constraint. */
	static boolean nameConflict(final Throwable failure) {
		// Walks the cause chain and matches only SQLState 23505 (unique violation) together with
		// the connection name constraint in the message.
		for (Throwable t = failure; t != null; t = t.getCause()) if (t instanceof SQLException
			&& "23505".equals(((SQLException)t).getSQLState())
			&& t.getMessage().contains("aj_hubconnection_company_name_uq")) return true;
		return false;
	}
}
