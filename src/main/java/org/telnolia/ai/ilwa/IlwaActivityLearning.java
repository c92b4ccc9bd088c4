/*
 * Records a saved order, invoice or one of their lines as an Ilwa learning event, at most once per
 * saved revision. The public entry point opens its own transaction and hands it to the
 * package-private overload. That overload checks the context, the capability and read access,
 * keeps only the four document tables, and confirms that the window has a tab on the table. It
 * then loads the header's partner, price list and sales flag through load. Under a per-user
 * advisory lock it records an ACTION_COMPLETED history event. Only when that event is new does it
 * feed IlwaMemory and IlwaKnowledgeNotes.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Records saved orders and invoices observed by Ilwa */
public final class IlwaActivityLearning {
	private IlwaActivityLearning() {
	}

	/** Records one observation in its own transaction, rolled back on failure */
	public static void observeSaved(Properties ctx, int windowId, int tableId, int recordId) {
		// The guard runs before any transaction exists, so a null context, a non-positive id, a
		// client id of zero or below, or a disabled ilwaAdvise capability returns without touching
		// the database.
		if (ctx == null || windowId <= 0 || tableId <= 0 || recordId <= 0
				|| Env.getAD_Client_ID(ctx) <= 0 || !AssistantCapabilities.ilwaAdvise(ctx))
			return;
		String trx = Trx.createTrxName("IlwaObservedActivity");
		Trx transaction = Trx.get(trx, true);
		try {
			observeSaved(ctx, windowId, tableId, recordId, trx);
			// Passing true makes a failed commit raise, so it reaches the rollback branch instead
			// of being lost.
			transaction.commit(true);
		} catch (Exception failure) {
			transaction.rollback();
			// Runtime failures, such as the SecurityException from the access checks, propagate
			// unchanged; checked failures like SQLException are wrapped in AdempiereException.
			throw failure instanceof RuntimeException
					? (RuntimeException) failure
					: new AdempiereException("No se pudo registrar el aprendizaje observado.", failure);
		} finally {
			transaction.close();
		}
	}

	/** Validates the observed window/tab/record and records each saved revision once */
	static void observeSaved(Properties ctx, int windowId, int tableId, int recordId,
			String trxName) throws Exception {
		// The guard is repeated because callers in the package can enter here directly with their
		// own transaction and skip the public wrapper.
		if (ctx == null || windowId <= 0 || tableId <= 0 || recordId <= 0
				|| Env.getAD_Client_ID(ctx) <= 0 || !AssistantCapabilities.ilwaAdvise(ctx))
			return;
		AssistantSecurity.requireWindowRead(ctx, windowId);
		AssistantSecurity.requireTableRead(ctx, tableId);
		AssistantSecurity.requireRecordRead(ctx, tableId, recordId, trxName);
		// The table name comes from AD_Table and is limited below to four fixed values, so it is
		// then safe to concatenate into the SQL in load and revision.
		String table = DB.getSQLValueStringEx(trxName,
				"SELECT TableName FROM adempiere.AD_Table WHERE AD_Table_ID=? AND IsActive='Y'", tableId);
		if (!"C_Order".equals(table) && !"C_OrderLine".equals(table)
				&& !"C_Invoice".equals(table) && !"C_InvoiceLine".equals(table))
			return;
		// The window must own an active tab on the saved table; otherwise the call fails loudly
		// rather than returning quietly.
		if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_Tab"
				+ " WHERE AD_Window_ID=? AND AD_Table_ID=? AND IsActive='Y'", windowId, tableId) < 1)
			throw new SecurityException("La tabla guardada no pertenece a la ventana activa.");
		Document data = load(ctx, windowId, table, tableId, recordId, trxName);
		if (data == null)
			return;
		int sourceTable = data.sourceTable;
		int sourceRecord = data.sourceRecord;
		// False means this exact revision was already recorded, so saving the same Updated stamp
		// again does not count partner, product or price list twice.
		if (!recordOnce(ctx, windowId, sourceTable, sourceRecord, data.revision, trxName))
			return;
		// The partner is counted as CUSTOMER when the header's IsSOTrx is Y and as VENDOR
		// otherwise, always against the header record.
		if (data.partner > 0)
			IlwaMemory.applied(ctx, data.sales ? "CUSTOMER" : "VENDOR", data.partner,
					sourceTable, sourceRecord, trxName);
		// The product is credited to the saved line itself rather than the header; for header
		// saves product stays zero and this is skipped.
		if (data.product > 0)
			IlwaMemory.applied(ctx, "PRODUCT", data.product, tableId, recordId, trxName);
		if (data.priceList > 0)
			IlwaMemory.applied(ctx, "PRICE_LIST", data.priceList, sourceTable, sourceRecord, trxName);
		IlwaKnowledgeNotes.observeProcess(ctx, data.sales ? "SALES" : "PURCHASE", trxName);
	}

	private static Document load(Properties ctx, int windowId, String table, int tableId, int recordId,
			String trxName) throws Exception {
		// The kind of document is derived from the table name: C_InvoiceLine gives line true and
		// order false, so the header is C_Invoice and headerColumn is C_Invoice_ID.
		boolean line = table.endsWith("Line");
		boolean order = table.startsWith("C_Order");
		String header = order ? "C_Order" : "C_Invoice";
		String headerColumn = header + "_ID";
		// The revision is read first; a missing, inactive or other-client row, or a null Updated,
		// aborts with null before any header work.
		String revision = revision(ctx, table, tableId, recordId, trxName);
		if (revision == null)
			return null;
		int headerTable = order ? tableId("C_Order") : tableId("C_Invoice");
		// For a header save the saved record is itself the header, so the line lookup below only
		// overrides this for line tables.
		int headerRecord = recordId;
		int product = 0;
		AssistantSecurity.requireRecordRead(ctx, tableId, recordId, trxName);
		if (line) {
			requireColumns(ctx, tableId, headerColumn, "M_Product_ID", "AD_Client_ID");
			try (PreparedStatement ps = DB.prepareStatement("SELECT " + headerColumn + ","
					+ "COALESCE(M_Product_ID,0),AD_Client_ID FROM adempiere." + table
					+ " WHERE " + table + "_ID=? AND IsActive='Y'", trxName)) {
				ps.setInt(1, recordId);
				try (ResultSet rs = ps.executeQuery()) {
					// A line whose AD_Client_ID differs from the context client is treated as not
					// found.
					if (!rs.next() || rs.getInt(3) != Env.getAD_Client_ID(ctx))
						return null;
					headerRecord = rs.getInt(1);
					product = rs.getInt(2);
				}
			}
			AssistantSecurity.requireRecordRead(ctx, headerTable, headerRecord, trxName);
		}
		IlwaDocumentActions.inspect(ctx, header, headerRecord, windowId);
		requireColumns(ctx, headerTable, "C_BPartner_ID", "M_PriceList_ID", "IsSOTrx", "AD_Client_ID");
		String sql = "SELECT COALESCE(C_BPartner_ID,0),COALESCE(M_PriceList_ID,0),IsSOTrx,AD_Client_ID"
				+ " FROM adempiere." + header + " WHERE " + headerColumn + "=? AND IsActive='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, headerRecord);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || rs.getInt(4) != Env.getAD_Client_ID(ctx))
					return null;
				return new Document(rs.getInt(1), product, rs.getInt(2), "Y".equals(rs.getString(3)),
						headerTable, headerRecord, revision);
			}
		}
	}

	/**
	 * The lookup runs with no transaction name, outside the observation transaction, and a missing
	 * table is reported as a SecurityException.
	 */
	private static int tableId(String tableName) {
		int table = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table"
				+ " WHERE TableName=? AND IsActive='Y'", tableName);
		if (table <= 0)
			throw new SecurityException("La tabla observada no está disponible.");
		return table;
	}

	private static String revision(Properties ctx, String table, int tableId, int recordId,
			String trxName) throws Exception {
		requireColumns(ctx, tableId, "Updated", "AD_Client_ID");
		try (PreparedStatement ps = DB.prepareStatement("SELECT Updated FROM adempiere." + table
				+ " WHERE " + table + "_ID=? AND AD_Client_ID=? AND IsActive='Y'", trxName)) {
			ps.setInt(1, recordId);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || rs.getTimestamp(1) == null)
					return null;
				Timestamp updated = rs.getTimestamp(1);
				// Both parts of the timestamp are kept so saves within one millisecond still
				// differ; for example, table 259, record 1000, getTime 1234 and nanos 234000000
				// give SAVED:259:1000:1234:234000000.
				return "SAVED:" + tableId + ":" + recordId + ":" + updated.getTime() + ":"
						+ updated.getNanos();
			}
		}
	}

	private static boolean recordOnce(Properties ctx, int windowId, int tableId, int recordId,
			String revision, String trxName) throws Exception {
		int clientId = Env.getAD_Client_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		// The key is scoped to client, user and header table and record, so only observations of
		// the same document by the same user wait on each other.
		String serialKey = "ILWA_ACTIVITY:" + clientId + ":" + userId + ":" + tableId + ":" + recordId;
		// The transaction-scoped advisory lock is held until commit or rollback, so the count
		// below and the insert that follows cannot interleave with a concurrent save of the same
		// key.
		try (PreparedStatement lock = DB.prepareStatement(
				"SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			lock.setString(1, serialKey);
			lock.execute();
		}
		// Duplicates are detected by matching the revision string stored in Description.
		int existing = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_AI_IlwaEvent"
				+ " WHERE AD_Client_ID=? AND CreatedBy=? AND AD_Table_ID=? AND Record_ID=?"
				+ " AND EventType='ACTION_COMPLETED' AND Description=? AND IsActive='Y'",
				clientId, userId, tableId, recordId, revision);
		if (existing > 0)
			return false;
		IlwaHistory.record(ctx, windowId, 0, tableId, recordId, "ACTION_COMPLETED", null, 0, revision,
				trxName);
		return true;
	}

	/**
	 * Each name must be an active AD_Column of the table and readable by the role; the first
	 * failure throws, so a partial set never reaches the SQL.
	 */
	private static void requireColumns(Properties ctx, int tableId, String... columns) {
		for (String column : columns) {
			int column_id = DB.getSQLValueEx(null, "SELECT AD_Column_ID FROM adempiere.AD_Column"
					+ " WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'", tableId, column);
			if (column_id <= 0)
				throw new SecurityException("La columna observada no está disponible.");
			AssistantSecurity.requireColumnRead(ctx, tableId, column_id);
		}
	}

	/**
	 * The source table and source record always refer to the order or invoice header; product
	 * alone comes from the line.
	 */
	private static final class Document {
		final int partner;
		final int product;
		final int priceList;
		final int sourceTable;
		final int sourceRecord;
		final boolean sales;
		final String revision;

		Document(int partner, int product, int priceList, boolean sales, int sourceTable,
				int sourceRecord, String revision) {
			this.partner = partner;
			this.product = product;
			this.priceList = priceList;
			this.sales = sales;
			this.sourceTable = sourceTable;
			this.sourceRecord = sourceRecord;
			this.revision = revision;
		}
	}
}
