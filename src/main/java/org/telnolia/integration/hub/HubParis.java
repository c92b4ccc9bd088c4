/*
 * Validates and runs an order import for one hub connection of this marketplace. `profile` parses
 * the settings JSON, `validateProfile` checks it against active records of the connection's
 * client, and `execution` adds process, table and column access checks on top. `run` claims the
 * connection by writing a random lease in its own committed transaction, then runs the import
 * process in this thread and re-checks the connection. Its `finally` block always clears that
 * lease and writes a closing audit row. The nested `Connector` checks the connection's shape and
 * fetches one order for today as a connectivity test.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.process.commercial.NewImportParisOrdersPOS;
import org.compiere.model.MPInstance;
import org.compiere.model.MRole;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/// Paris Chile order ledger and low-code connection validation.
public final class HubParis {
	/// Import process class name looked up in AD_Process.
	public static final String PROCESS = "org.telnolia.process.commercial.NewImportParisOrdersPOS";

	/// Fixed Paris API base URL.
	public static final String BASE_URL = "https://api-developers.ecomm.cencosud.com";

	/**
	 * Insertion order matters. `validateProfile` walks these keys in step with its own `tables`
	 * and `keys` arrays, so adding, removing or reordering an entry here must be mirrored there.
	 * The values are labels used in error messages.
	 */
	private static final Map<String, String> FIELDS = new LinkedHashMap<>();
	static {
		FIELDS.put("C_DocTypeTarget_ID", "Documento de venta");
		FIELDS.put("M_PriceList_ID", "Lista de precios CLP con IVA incluido");
		FIELDS.put("M_Warehouse_ID", "Bodega");
		FIELDS.put("SalesRep_ID", "Vendedor con socio asociado");
		FIELDS.put("ShippingProduct_ID", "Producto de flete");
	}

	private HubParis() {}

	/// Fixed low-code parameters required by the Paris profile.
	public static Map<String, String> fields() {
		// Callers get a read-only view over the shared static map.
		return Collections.unmodifiableMap(FIELDS);
	}

	/// Fetches one account-scoped Paris order page for the ledger.
	public static ParisOrders.Page fetchOrders(Properties ctx, HubTypes.Connection row, LocalDate from, LocalDate to,
			int limit, int offset) throws IOException {
		MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, false);
		// `getString` throws when `SellerId` is absent, so a page fetch needs a seller id. The
		// connector test uses `optString` instead, so it can give its own message.
		String seller = profile(row.settings).getString("SellerId");
		// Dates go to the client as ISO strings such as 2024-03-01. `limit` is passed both to the
		// request and to `parse`.
		return ParisOrders.parse(
				new ParisClient().orders(row, auth, seller, from.toString(), to.toString(), limit, offset), limit);
	}

	/// Returns permitted choices for one supported Paris parameter.
	public static Map<Integer, String> choices(Properties ctx, String key, String search, int selected) {
		// Only the five fixed keys are accepted. The lookup is delegated unchanged to the shared
		// Shopify choice method.
		if (!FIELDS.containsKey(key))
			throw new IllegalArgumentException("Parámetro Paris no admitido.");
		return HubShopify.choices(ctx, key, search, selected);
	}

	/// Parses the settings JSON, accepting only non-negative integer fixed
	/// parameters and a UUID sellerId, which is normalized to lower case.
	public static JSONObject profile(String value) {
		try {
			// Null input, or input longer than 2000 characters, is rejected before any parsing.
			if (value == null || value.length() > 2000)
				throw new IllegalArgumentException();
			JSONObject out = new JSONObject(value);
			for (String key : out.keySet()) {
				if (FIELDS.containsKey(key)) {
					Object v = out.get(key);
					// The value must be a JSON number whose double value equals its int value and
					// that is non-negative. For example, 12 passes, while 12.5, -3, the string
					// "12" and 3000000000 fail (the last overflows `getInt`, so the two values
					// differ).
					if (!(v instanceof Number) || out.getDouble(key) != out.getInt(key) || out.getInt(key) < 0)
						throw new IllegalArgumentException();
				} else if ("SellerId".equals(key)) {
					// The `(?i)` flag lets upper-case hex digits match.
					if (!out.getString(key).matches(
							"(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
						throw new IllegalArgumentException();
					// Stored lower-case so the saved settings and every later read use one form.
					out.put(key, out.getString(key).toLowerCase(Locale.ROOT));
				} else {
					// Any other key is refused, so the settings hold only known entries.
					throw new IllegalArgumentException();
				}
			}
			return out;
		} catch (RuntimeException bad) {
			throw new IllegalArgumentException("Revisa el sellerId y los parámetros fijos de Paris.");
		}
	}

	/// Validates fixed parameters and tenant ownership; for execution also the
	/// required parameters, organization, sales document type, price list and sales rep.
	public static void validateProfile(Properties ctx, HubTypes.Connection row, boolean execution) {
		JSONObject out = profile(row.settings);
		String[] tables = { "C_DocType", "M_PriceList", "M_Warehouse", "AD_User", "M_Product" };
		String[] keys = { "C_DocType_ID", "M_PriceList_ID", "M_Warehouse_ID", "AD_User_ID", "M_Product_ID" };
		int i = 0;
		for (String key : FIELDS.keySet()) {
			// `optInt` gives 0 for an absent key, so unset parameters skip the checks below.
			int id = out.optInt(key);
			if (id > 0) {
				// Read permission on the record is checked before its existence is counted.
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table(tables[i]), id);
				// Exactly one active row in the connection's client must match. An id from another
				// client counts 0 and fails.
				if (DB.getSQLValueEx(null,
						"SELECT count(*) FROM adempiere." + tables[i] + " WHERE " + keys[i] + "=? AND AD_Client_ID=? AND IsActive='Y'",
						id, row.clientId) != 1)
					throw new IllegalArgumentException("Un parámetro de Paris está inactivo: " + FIELDS.get(key));
			}
			// `i` advances even for skipped keys, keeping the index aligned with `FIELDS` order.
			// For example, `SalesRep_ID` maps to `AD_User`.
			i++;
		}
		if (execution) {
			// `ShippingProduct_ID` is left optional even for execution.
			for (String key : new String[] { "C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID", "SalesRep_ID" })
				if (out.optInt(key) <= 0)
					throw new IllegalArgumentException("Completa el parámetro de Paris: " + FIELDS.get(key));
			if (out.optString("SellerId").isEmpty())
				throw new IllegalArgumentException("Configura el sellerId de Paris.");
			// The active organization must be the one owning the connection.
			if (row.orgId <= 0 || Env.getAD_Org_ID(ctx) != row.orgId)
				throw new IllegalArgumentException("Cambia a la organización propietaria de la cuenta Paris.");
			// The warehouse must belong to the connection's organization, not merely to its
			// client.
			if (DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=?",
					out.getInt("M_Warehouse_ID"), row.clientId, row.orgId) != 1)
				throw new IllegalArgumentException(
						"La bodega debe pertenecer a la organización de esta conexión Paris.");
			int orderDocType = out.getInt("C_DocTypeTarget_ID");
			// Only an active sales transaction type with base type `SOO` is accepted.
			if (DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=? AND AD_Client_ID=? "
							+ "AND IsSOTrx='Y' AND DocBaseType='SOO' AND IsActive='Y'",
					orderDocType, row.clientId) != 1)
				throw new IllegalArgumentException("Selecciona un tipo de orden de venta activo.");
			int priceList = out.getInt("M_PriceList_ID");
			// The price list must be active, a sales list, tax-included and priced in CLP.
			if (DB.getSQLValueEx(null,
					"SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c "
							+ "ON c.C_Currency_ID=p.C_Currency_ID WHERE p.M_PriceList_ID=? AND p.AD_Client_ID=? "
							+ "AND p.IsActive='Y' AND p.IsSOPriceList='Y' "
							+ "AND p.IsTaxIncluded='Y' AND c.ISO_Code='CLP'",
					priceList, row.clientId) != 1)
				throw new IllegalArgumentException("Paris requiere una lista de venta CLP con IVA incluido.");
			// Column access is checked before the columns are read in the next query.
			HubPolicy.columns(ctx, "AD_User", false, "AD_User_ID", "AD_Client_ID", "C_BPartner_ID", "IsActive");
			// A missing or inactive user, or a user without a linked partner, gives no positive
			// value here.
			int partner = DB.getSQLValueEx(null,
					"SELECT C_BPartner_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					out.getInt("SalesRep_ID"), row.clientId);
			if (partner <= 0)
				throw new IllegalArgumentException("El vendedor debe tener un socio de negocio asociado.");
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner);
		}
		// The caller's row is changed: its settings are replaced by the re-serialized JSON, with
		// the seller id lower-cased.
		row.settings = out.toString();
	}

	/// Returns the active Paris import process if the role may run it.
	public static int process(Properties ctx) {
		MRole role = HubPolicy.require(ctx, true);
		// If several active processes share the class name, the lowest id is used.
		int process = DB.getSQLValueEx(null,
				"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1",
				PROCESS);
		// A null access answer is treated as denied.
		if (process <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(process)))
			throw new SecurityException("Tu rol necesita permiso para ejecutar la importación Paris.");
		return process;
	}

	public static HubTypes.Connection execution(Properties ctx, int id) {
		// Every check runs inside `readAuthorized`. `run` calls this both before claiming and
		// after the import, so a connection that became inactive or lost access during the import
		// is also refused.
		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubTypes.Connection row = new HubService().get(ctx, id, false);
			if (!row.active || !"PARIS".equals(row.provider))
				throw new IllegalArgumentException("Selecciona una conexión Paris activa.");
			process(ctx);
			validateProfile(ctx, row, true);
			// Order headers and lines need create access; the tables in the next loop need only
			// read access.
			for (String table : new String[] { "C_Order", "C_OrderLine" })
				checkTable(ctx, table, true);
			// Tables checked for read access only.
			for (String table : new String[] { "M_Product", "C_BPartner", "C_BPartner_Location", "M_PriceList",
					"M_PriceList_Version", "M_ProductPrice" })
				checkTable(ctx, table, false);
			return row;
		});
	}

	private static void checkTable(Properties ctx, String table, boolean create) {
		int id = HubPolicy.table(table);
		MRole role = HubPolicy.require(ctx, create);
		// The second argument is the read-only flag, so `create` demands read-write access.
		if (!role.isTableAccess(id, !create))
			throw new SecurityException("Falta acceso a datos de la importación Paris.");
		// Access is then required on every active column of the table, not only on the ones the
		// import uses.
		List<String> columns = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					columns.add(rs.getString(1));
			}
		} catch (SQLException error) {
			throw new IllegalStateException("No se pudieron comprobar los campos de la importación Paris.", error);
		}
		// A table with no active columns is refused rather than passing with nothing to check.
		if (columns.isEmpty())
			throw new SecurityException("Faltan campos nativos para la importación Paris.");
		HubPolicy.columns(ctx, table, create, columns.toArray(new String[0]));
	}

	public static HubTypes.TestResult run(Properties ctx, int id, LocalDate from, LocalDate to,
			Consumer<HubTypes.ImportProgress> progressListener) {
		HubTypes.Connection row = execution(ctx, id);
		// From is inclusive and at most 30 days before to, so the range is at most 31 days. For
		// example, Jan 1 to Jan 31 passes, Jan 1 to Feb 1 fails, and from equal to to passes.
		if (from == null || to == null || to.isBefore(from) || to.isAfter(from.plusDays(30)))
			throw new IllegalArgumentException("Selecciona un rango de creación de hasta 31 días.");
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		HubPolicy.columns(ctx, "AD_PInstance", true, "AD_Process_ID", "Record_ID", "AD_User_ID", "IsProcessing");
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
		HubPolicy.record(ctx, row, true);
		// The release at the end clears the lease only while it still holds this token.
		String lease = UUID.randomUUID().toString();
		long started = System.currentTimeMillis();
		String claimTrx = Trx.createTrxName("ParisRunClaim");
		Trx claim = Trx.get(claimTrx, true);
		try {
			// The update succeeds only if the revision seen during validation is unchanged, the
			// row is active and no lease is held. This stops two imports on one connection at
			// once.
			if (DB.executeUpdateEx(
					"UPDATE adempiere.AJ_HubConnection SET RunLease=? "
							+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? "
							+ "AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { lease, id, row.clientId, row.revision }, claimTrx) != 1)
				throw new IllegalArgumentException("La conexión cambió o tiene una importación en curso.");
			// The STARTED audit is written in the claim transaction, so the claim and its audit
			// commit or roll back together.
			HubService.audit(ctx, id, "RUN", "STARTED", 0L, claimTrx);
			claim.commit(true);
		} catch (Exception error) {
			claim.rollback();
			// Checked exceptions are wrapped; runtime exceptions pass through unchanged.
			throw error instanceof RuntimeException ? (RuntimeException) error
					: new IllegalStateException("No se pudo reservar la importación.", error);
		} finally {
			claim.close();
		}
		// Starts as ERROR so the closing audit records ERROR if the import or the re-check throws.
		String result = "ERROR";
		try {
			// The process and the role's permission to run it are resolved again after the claim.
			int process = process(ctx);
			MPInstance instance = new MPInstance(ctx, process, 0);
			instance.saveEx();
			ProcessInfo info = new ProcessInfo("Importación Paris", process);
			info.setAD_PInstance_ID(instance.get_ID());
			info.setAD_Client_ID(row.clientId);
			info.setAD_User_ID(Env.getAD_User_ID(ctx));
			info.setParameter(new ProcessInfoParameter[] {
					new ProcessInfoParameter("AJ_HubConnection_ID", BigDecimal.valueOf(id),
							null, null, null),
					new ProcessInfoParameter("FromDate", from.toString(), null, null, null),
					new ProcessInfoParameter("ToDate", to.toString(), null, null, null) });
			NewImportParisOrdersPOS importer = new NewImportParisOrdersPOS();
			importer.setProgressListener(progressListener);
			importer.startProcess(ctx, info, null);
			// Re-checked after the import; a failure here leaves `result` as ERROR.
			execution(ctx, id);
			// An error flag gives ERROR, any failed order gives PARTIAL, and otherwise the result
			// is OK.
			result = info.isError() ? "ERROR" : importer.getFailedCount() > 0 ? "PARTIAL" : "OK";
			return new HubTypes.TestResult(result,
					info.isError()
							? "La importación Paris terminó con error; revisa las notas creadas antes de reintentar."
							: importer.getSummary(),
					started, importer::getReportHtml);
		} finally {
			// The release uses a new transaction of its own. If it fails, its exception replaces
			// the import's result or exception.
			String releaseTrx = Trx.createTrxName("ParisRunRelease");
			Trx release = Trx.get(releaseTrx, true);
			try {
				DB.executeUpdateEx(
						"UPDATE adempiere.AJ_HubConnection SET RunLease=NULL "
								+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",
						new Object[] { id, row.clientId, lease }, releaseTrx);
				HubService.audit(ctx, id, "RUN", result, System.currentTimeMillis() - started, releaseTrx);
				release.commit(true);
			} catch (Exception error) {
				release.rollback();
				throw new IllegalStateException("No se pudo cerrar la importación Paris; revisa su estado antes de reintentar.", error);
			} finally {
				release.close();
			}
		}
	}

	/// Registered low-code Paris connector. It supports only fixed native
	/// parameters and no custom operations.
	public static final class Connector implements HubConnector {
		private final ParisClient client;

		/// Creates the production connector.
		public Connector() {
			this(new ParisClient());
		}

		/**
		 * Lets code in this package supply another client.
		 */
		Connector(ParisClient client) {
			this.client = client;
		}

		@Override
		public void validate(HubTypes.Connection c) {
			HubHttp.base(c.baseUrl, "PARIS");
			profile(c.settings);
			// The timeout must lie between 1000 and 30000 inclusive, and the connection may define
			// no custom operations.
			if (!"MARKETPLACE".equals(c.category) || !"APIKEY".equals(c.authType) || c.timeout < 1000
					|| c.timeout > 30000 || !c.operations.isEmpty() || !Set.of("TEST", "PROD").contains(c.environment))
				throw new IllegalArgumentException("Paris requiere categoría Marketplace, API Key y timeout de 1 a 30 segundos.");
		}

		@Override
		public HubTypes.TestResult test(HubTypes.Connection c, MAJAPIAuthentication a) throws IOException {
			validate(c);
			long started = System.currentTimeMillis();
			String seller = profile(c.settings).optString("SellerId");
			if (seller.isBlank())
				throw new IllegalArgumentException("Configura el sellerId de Paris.");
			// The test fetches at most one order, created today in UTC, starting at offset 0.
			String today = LocalDate.now(ZoneOffset.UTC).toString();
			try {
				ParisOrders.parse(client.orders(c, a, seller, today, today, 1, 0), 1);
			} catch (IOException e) {
				String message = e.getMessage();
				return new HubTypes.TestResult(
						message != null && (message.contains("HTTP 401") || message.contains("HTTP 403")) ? "UNAUTHORIZED"
								: "ERROR",
						message == null ? "No se pudo probar Paris." : message, started);
			} catch (IllegalArgumentException e) {
				return new HubTypes.TestResult("INVALID_RESPONSE", "Paris devolvió una respuesta inválida.", started);
			}
			return new HubTypes.TestResult("OK", "Autenticación y lectura de subórdenes Paris verificadas.", started);
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
