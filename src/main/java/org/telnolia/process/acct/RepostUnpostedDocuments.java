/*
 * Reposts the accounting for processed documents whose Posted flag is still 'N' or 'E'. It covers
 * a fixed list of document tables and only documents whose date falls in a window. prepare reads
 * the date window and the client and org filters, falling back to the last three days. doIt then
 * runs through each active client that has accounting schemas, and through each table config for
 * that client. For each pair it queries the matching record IDs and posts every record through
 * Doc.postImmediate in its own transaction. Three counters shared by these methods collect the
 * totals reported in the result string.
 */
package org.telnolia.process.acct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public class RepostUnpostedDocuments extends SvrProcess {

	/**
	 * Bounds of the date window, applied in getRecordIdsToProcess by calendar day rather than by
	 * exact time.
	 */
	private Timestamp p_DateFrom;
	private Timestamp p_DateTo;
	private int p_AD_Client_ID = 0;
	private int p_AD_Org_ID = 0;

	/**
	 * Running totals for the whole run across every client and table; nothing resets them between
	 * clients.
	 */
	private int totalFound = 0;
	private int totalPosted = 0;
	private int totalError = 0;

	@Override
	protected void prepare() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		p_DateTo = now;
		// The default window starts 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms before now.
		p_DateFrom = new Timestamp(now.getTime() - 3L * 24L * 60L * 60L * 1000L);

		boolean hasDateParam = false;

		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter param : para) {
			String name = param.getParameterName();
			// Either parameter name fills both bounds, and either bound may arrive null.
			if ("DateAcct".equalsIgnoreCase(name) || "DateTrx".equalsIgnoreCase(name)) {
				hasDateParam = true;
				p_DateFrom = (Timestamp) param.getParameter();
				p_DateTo = (Timestamp) param.getParameter_To();
			} else if ("AD_Client_ID".equalsIgnoreCase(name)) {
				if (param.getParameter() != null)
					p_AD_Client_ID = param.getParameterAsInt();
			} else if ("AD_Org_ID".equalsIgnoreCase(name)) {
				if (param.getParameter() != null)
					p_AD_Org_ID = param.getParameterAsInt();
			} else {
				log.log(Level.WARNING, "Parámetro no reconocido: {0}", name);
			}
		}

		// Si el parámetro de fecha no vino o vino sin ambas fechas, se usan los
		// últimos 3 días.
		if (!hasDateParam || (p_DateFrom == null && p_DateTo == null)) {
			// The default applies only when the date parameter is absent or both bounds are null;
			// with exactly one bound null, doIt rejects the run.
			p_DateTo = now;
			p_DateFrom = new Timestamp(now.getTime() - 3L * 24L * 60L * 60L * 1000L);
		}
	}

	@Override
	protected String doIt() throws Exception {
		// Reached when only one bound was supplied, which stops the process before any client is
		// touched.
		if (p_DateFrom == null || p_DateTo == null)
			throw new IllegalArgumentException("El rango de fechas es obligatorio");

		// Each config names the table, its key column, the date column used for the window and a
		// filter; M_MatchInv is filtered without a DocStatus condition.
		List<DocumentConfig> docs = new ArrayList<>();
		docs.add(new DocumentConfig("C_Invoice", "C_Invoice_ID", "DateAcct",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("C_Payment", "C_Payment_ID", "DateAcct",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("C_AllocationHdr", "C_AllocationHdr_ID", "DateAcct",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("C_Cash", "C_Cash_ID", "StatementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("C_BankStatement", "C_BankStatement_ID", "StatementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("GL_Journal", "GL_Journal_ID", "DateAcct",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("M_InOut", "M_InOut_ID", "MovementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("M_Inventory", "M_Inventory_ID", "MovementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("M_Movement", "M_Movement_ID", "MovementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("M_Production", "M_Production_ID", "MovementDate",
				"Processed='Y' AND DocStatus IN ('CO','CL') AND Posted IN ('N','E')"));
		docs.add(new DocumentConfig("M_MatchInv", "M_MatchInv_ID", "DateAcct",
				"Processed='Y' AND Posted IN ('N','E')"));

		List<Integer> clients = getClientsToProcess();
		for (Integer adClientId : clients) {
			// The same schema array is passed to every post for this client; a client with none is
			// logged and skipped.
			MAcctSchema[] acctSchemas = MAcctSchema.getClientAcctSchema(getCtx(), adClientId.intValue());
			if (acctSchemas == null || acctSchemas.length == 0) {
				addLog("Cliente " + adClientId + " sin esquemas contables. Se omite.");
				continue;
			}

			for (DocumentConfig doc : docs) {
				repostDocuments(adClientId, acctSchemas, doc);
			}
		}

		return new StringBuilder().append("Filtro fechas: Desde=").append(p_DateFrom)
				.append(" Hasta=").append(p_DateTo)
				.append(" - Documentos encontrados: ").append(totalFound)
				.append(" - Contabilizados OK: ").append(totalPosted)
				.append(" - Con error: ").append(totalError)
				.toString();
	}

	private List<Integer> getClientsToProcess() {
		List<Integer> clients = new ArrayList<Integer>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT AD_Client_ID ")
					.append("FROM AD_Client ")
					.append("WHERE IsActive='Y' ");

			// A client filter of zero or less selects all active clients.
			if (p_AD_Client_ID > 0)
				sql.append("AND AD_Client_ID=? ");

			sql.append("ORDER BY AD_Client_ID");

			pstmt = DB.prepareStatement(sql.toString(), get_TrxName());
			if (p_AD_Client_ID > 0)
				pstmt.setInt(1, p_AD_Client_ID);
			rs = pstmt.executeQuery();

			while (rs.next())
				clients.add(Integer.valueOf(rs.getInt(1)));

		} catch (Exception e) {
			// Wrapping the failure in an unchecked exception aborts the whole run rather than
			// skipping the client.
			throw new RuntimeException("Error obteniendo compañías a procesar: " + e.getMessage(), e);
		} finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}

		return clients;
	}

	private void repostDocuments(int adClientId, MAcctSchema[] acctSchemas, DocumentConfig config) {
		// An unknown table name is logged and skipped, and its records are not counted in
		// totalFound.
		int adTableId = MTable.getTable_ID(config.tableName);
		if (adTableId <= 0) {
			addLog("Tabla no encontrada en AD_Table: " + config.tableName);
			return;
		}

		List<Integer> recordIds = getRecordIdsToProcess(adClientId, config);
		// Counts every matched record, whether or not its posting later succeeds.
		totalFound += recordIds.size();

		for (Integer recordId : recordIds) {
			processOneDocument(adClientId, acctSchemas, config, adTableId, recordId.intValue());
		}
	}

	private List<Integer> getRecordIdsToProcess(int adClientId, DocumentConfig config) {
		List<Integer> recordIds = new ArrayList<Integer>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		StringBuilder sql = new StringBuilder();
		// Table and column names are concatenated into the SQL from the fixed configs in doIt;
		// only values are bound as parameters.
		sql.append("SELECT ").append(config.idColumn).append(" FROM ").append(config.tableName)
				.append(" WHERE AD_Client_ID=? ")
				.append(" AND ").append(config.whereClause);

		// Rango sobre la columna sin funciones: >= desde y < hasta + 1 día.
		if (p_DateFrom != null)
			sql.append(" AND ").append(config.dateColumn).append(" >= ?::DATE");
		// The PostgreSQL cast drops the time of day, and adding one day makes the bound exclusive.
		// For example, a to-value at 15:30 on some day admits rows up to, but not including,
		// midnight of the next day.
		if (p_DateTo != null)
			sql.append(" AND ").append(config.dateColumn).append(" < ?::DATE + 1");
		if (p_AD_Org_ID > 0)
			sql.append(" AND AD_Org_ID=?");

		// Sorting by org, date and ID makes documents post in date order within each organization.
		sql.append(" ORDER BY AD_Org_ID, ").append(config.dateColumn).append(", ").append(config.idColumn);

		try {
			pstmt = DB.prepareStatement(sql.toString(), get_TrxName());
			// Parameters are bound in the same conditional order as the clauses appended above, so
			// both must change together.
			int index = 1;
			pstmt.setInt(index++, adClientId);
			if (p_DateFrom != null)
				pstmt.setTimestamp(index++, p_DateFrom);
			if (p_DateTo != null)
				pstmt.setTimestamp(index++, p_DateTo);
			if (p_AD_Org_ID > 0)
				pstmt.setInt(index++, p_AD_Org_ID);

			rs = pstmt.executeQuery();
			while (rs.next())
				recordIds.add(Integer.valueOf(rs.getInt(1)));
		} catch (Exception e) {
			throw new RuntimeException("Error consultando cliente " + adClientId
					+ " tabla " + config.tableName + ": " + e.getMessage(), e);
		} finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}

		return recordIds;
	}

	private void processOneDocument(int adClientId, MAcctSchema[] acctSchemas, DocumentConfig config,
			int adTableId, int recordId) {
		// A unique name gives each document a separate transaction, so one failed post cannot roll
		// back documents already committed.
		String trxName = Trx.createTrxName("RepostDoc");
		Trx trx = null;
		try {
			// The true flag creates the transaction; its name is passed to postImmediate so the
			// posting writes join it.
			trx = Trx.get(trxName, true);

			// Cada documento se contabiliza en su propia transacción.
			String postError = Doc.postImmediate(acctSchemas, adTableId, recordId, true, trxName);

			// A null result from postImmediate means success; any other string is the error text
			// logged below.
			if (postError == null) {
				// Sin error: se confirma la transacción.
				trx.commit();
				totalPosted++;
			} else {
				// Con error: se revierte la transacción.
				trx.rollback();
				totalError++;
				addLog("ERROR - Cliente=" + adClientId + " Tabla=" + config.tableName
						+ " ID=" + recordId + " no pudo contabilizarse. Error => " + postError);
			}
		} catch (Exception e) {
			// trx is still null only when Trx.get itself threw.
			if (trx != null)
				trx.rollback();
			totalError++;
			addLog("ERROR - Cliente=" + adClientId + " Tabla=" + config.tableName
					+ " ID=" + recordId + " -> " + e.getMessage());
			log.log(Level.SEVERE, "Error contabilizando Cliente=" + adClientId
					+ " Tabla=" + config.tableName + " ID=" + recordId, e);
		} finally {
			// Closing in finally releases the transaction after commit, rollback or exception
			// alike.
			if (trx != null)
				trx.close();
		}
	}

	/**
	 * Immutable description of one document table to repost, built only in doIt.
	 */
	private static class DocumentConfig {
		private final String tableName;
		private final String idColumn;
		private final String dateColumn;
		private final String whereClause;

		private DocumentConfig(String tableName, String idColumn, String dateColumn, String whereClause) {
			this.tableName = tableName;
			this.idColumn = idColumn;
			this.dateColumn = dateColumn;
			this.whereClause = whereClause;
		}
	}
}
