/*
 * Runs bulk cost-management actions over items picked from reconciliation differences: cost
 * regeneration per product and reposting of accounting documents. The selection helpers turn rows
 * into de-duplicated Target or PostingTarget lists. Each public entry point checks access once,
 * then passes a per-item function to run, which reports progress, counts outcomes and collects
 * messages. Each item works in its own transaction that first tries PostgreSQL transaction-scoped
 * advisory locks, so work for the same client that is already running makes that item fail at once
 * instead of waiting. Permissions are checked again per item while the locks are held.
 */
package org.telnolia.costmanagement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.util.ProcessUtil;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.costreview.CostReviewCorrection;
import org.compiere.acct.Doc;
import org.compiere.acct.DocumentAccountingBatch;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Acciones masivas controladas de gestión de costos.
 */
public final class CostManagementBatch {
	/**
	 * Class name looked up in ad_process; exactly one active row must match for cost generation to
	 * run.
	 */
	private static final String GENERATOR = "org.eevolution.manufacturing.process.GenerateCostDetail";
	/**
	 * Advisory-lock keys, each paired with the client id. A two-key lock taken as (client, key)
	 * differs from one taken as (key, client), so the argument order used below is part of the
	 * lock identity.
	 */
	private static final int COMPANY_ACCOUNTING_LOCK = -53223;
	private static final int COMPANY_COST_LOCK = -1129272148;
	private static final int COST_REVIEW_LOCK = 209237;
	private static final CLogger LOG = CLogger.getCLogger(CostManagementBatch.class);

	private CostManagementBatch() {}

	/**
	 * Shared id/name pair that lets run log and report both kinds of target.
	 */
	private interface BatchTarget {
		int id();

		String name();
	}
	/** Referencia de trabajo. */
	public record Target(int id, String name) implements BatchTarget {}
	/** Referencia de recontabilización. */
	public record PostingTarget(int tableId, int id, String name) implements BatchTarget {}
	/**
	 * Record equality makes the same table and id collide as one map key.
	 */
	private record PostingKey(int tableId, int id) {}

	/** Resultado agregado de una acción masiva. */
	public record Result(int completed, int withNotices, int failed, List<String> messages) {}

	/** Obtiene solo productos con ID válido. */
	public static List<Target> products(List<CostReconciliationData.Difference> selected) {
		return targets(selected, row -> new Target(row.productId(), row.product()));
	}

	/** Obtiene solo entregas con ID válido. */
	public static List<Target> deliveries(List<CostReconciliationData.Difference> selected) {
		return targets(selected, row -> new Target(row.deliveryId(), row.document()));
	}

	/** Indica si la referencia actual puede recontabilizarse. */
	public static boolean canRepost(CostReconciliationData.Difference row) {
		// True for a delivery, a single table/id source, or any listed posting source.
		return row.deliveryId() > 0
				|| (row.sourceTableId() > 0 && row.sourceId() > 0)
				|| !row.postingSources().isEmpty();
	}

	/** Obtiene referencias de recontabilización y evita duplicados entregados por diferentes diferencias. */
	public static List<PostingTarget> postingTargets(
			List<CostReconciliationData.Difference> rows) {
		// Insertion order keeps targets in the order they were first seen.
		Map<PostingKey, PostingTarget> targets = new LinkedHashMap<>();
		for (CostReconciliationData.Difference row : rows) {
			// When a delivery id is present it takes precedence over the row's own source table
			// and id.
			boolean delivery = row.deliveryId() > 0;
			int table = delivery ? MInOut.Table_ID : row.sourceTableId(),
					id = delivery ? row.deliveryId() : row.sourceId();
			// put overwrites an earlier entry. If row 1 lists posting source (MInOut, 7) and row 2
			// has delivery 7, the target keeps row 1's position but gets row 2's name without the
			// " · Origen 7" suffix.
			if (table > 0 && id > 0)
				targets.put(new PostingKey(table, id), new PostingTarget(table, id, row.document()));
			// Posting sources use putIfAbsent, so they never replace a direct reference, and their
			// ids are not checked for being greater than zero.
			for (CostReconciliationData.PostingSource source : row.postingSources())
				targets.putIfAbsent(new PostingKey(source.tableId(), source.documentId()),
						new PostingTarget(source.tableId(), source.documentId(),
								row.document() + " · Origen " + source.documentId()));
		}
		return List.copyOf(targets.values());
	}

	private static List<Target> targets(List<CostReconciliationData.Difference> rows,
			Function<CostReconciliationData.Difference, Target> key) {
		// Keyed by id alone, so the first row's name wins for a repeated id, and ids of zero or
		// less are dropped.
		Map<Integer, Target> targets = new LinkedHashMap<>();
		for (CostReconciliationData.Difference row : rows) {
			Target target = key.apply(row);
			if (target.id() > 0)
				targets.putIfAbsent(target.id(), target);
		}
		return List.copyOf(targets.values());
	}

	/** Regenera costo por un periodo sin modificar manualmente documentos. */
	public static Result generate(Properties ctx, int orgId, List<Target> products, LocalDate from,
			LocalDate through, Consumer<String> progress) {
		// Both generate entry points share generateAuthorized and differ only in which write
		// permission they check for the organization.
		CostReconciliationScope.requireAccess(ctx, orgId, true);
		return generateAuthorized(ctx, products, from, through, progress);
	}

	/**
	 * Regenera costo para compras con el permiso de escritura de conciliación de importaciones.
	 */
	public static Result generatePurchases(Properties ctx, int orgId, List<Target> products,
			LocalDate from, LocalDate through, Consumer<String> progress) {
		CostImportReconciliation.requireWrite(ctx, orgId);
		return generateAuthorized(ctx, products, from, through, progress);
	}

	private static Result generateAuthorized(Properties ctx, List<Target> products, LocalDate from,
			LocalDate through, Consumer<String> progress) {
		// Equal dates are accepted and cover a single day.
		if (from.isAfter(through))
			throw new IllegalArgumentException("La fecha inicial es posterior a la fecha actual.");
		CostReviewCorrection.requireFullCorrectionScope(ctx);
		int client = Env.getAD_Client_ID(ctx);
		// Returns 0 when no active process or more than one matches, so an ambiguous setup is
		// rejected below.
		int process = DB.getSQLValueEx(null, """
				SELECT CASE WHEN count(*)=1 THEN min(ad_process_id) ELSE 0 END
				FROM adempiere.ad_process WHERE classname=? AND isactive='Y' AND ad_client_id IN (0,?)
				""", GENERATOR, client);
		// getProcessAccess yields a Boolean; null counts as denied.
		if (process <= 0 || !Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getProcessAccess(process)))
			throw new SecurityException("El rol no puede ejecutar Generar transacciones de costo.");
		// The stamp is taken once per batch. Any later change makes every remaining item throw,
		// and each is counted as failed.
		String authorization = AssistantSecurity.authorizationStamp(ctx);
		return run(products, "Producto", progress, item -> {
			if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx)))
				throw new SecurityException("Cambió el alcance autorizado para generar costos.");
			// The guard transaction exists only to hold the advisory lock while generateOne runs;
			// the lock ends with the transaction, which is closed in finally.
			Trx guard = Trx.get(Trx.createTrxName("CostManagementCostGuard"), true);
			try {
				// The try variant returns false immediately when the lock is held elsewhere,
				// failing only this product.
				if (DB.getSQLValueEx(guard.getTrxName(),
						"SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
						COST_REVIEW_LOCK, client) != 1)
					throw new IllegalArgumentException(
							"Hay una revisión de costos en curso para la compañía.");
				// generateOne never uses the guard's transaction name; the process runs outside
				// it.
				return generateOne(ctx, process, item.id(), from, through);
			} finally {
				guard.close();
			}
		});
	}

	private static String generateOne(Properties ctx, int process, int product, LocalDate from,
			LocalDate through) {
		// Los permisos se verifican de nuevo con el bloqueo tomado, antes de invocar el proceso.
		AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_Product"), product);
		if (!Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getProcessAccess(process)))
			throw new SecurityException("Cambió el acceso al recosteo.");
		// Both bounds are at midnight, so the upper bound is the start of the through day.
		Timestamp start = Timestamp.valueOf(from.atStartOfDay());
		Timestamp end = Timestamp.valueOf(through.atStartOfDay());
		// The instance's record id is the product id.
		MPInstance instance = new MPInstance(ctx, process, product);
		instance.setAD_User_ID(Env.getAD_User_ID(ctx));
		instance.saveEx();
		MPInstancePara selectedProduct = new MPInstancePara(instance, 10);
		selectedProduct.setParameter("M_Product_ID", product);
		selectedProduct.saveEx();
		// The accounting date range is stored as from/to on a single parameter row.
		MPInstancePara dates = new MPInstancePara(instance, 20);
		dates.setParameter("DateAcct", start);
		dates.setParameter("DateAcct", end, true);
		dates.saveEx();
		MPInstancePara posting = new MPInstancePara(instance, 30);
		posting.setParameter("IsPostImmediate", false);
		posting.saveEx();
		// The same parameters are passed in memory as well as saved on the instance.
		ProcessInfo info = new ProcessInfo("Generar transacciones de costo", process,
				MTable.getTable_ID("M_Product"), product);
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		info.setAD_User_ID(Env.getAD_User_ID(ctx));
		info.setAD_Client_ID(Env.getAD_Client_ID(ctx));
		info.setClassName(GENERATOR);
		info.setParameter(new ProcessInfoParameter[] {
				new ProcessInfoParameter("M_Product_ID", product, null, null, null),
				new ProcessInfoParameter("DateAcct", start, end, null, null),
				new ProcessInfoParameter("IsPostImmediate", "N", null, null, null)
		});
		boolean started = ProcessUtil.startJavaProcess(ctx, info, null, false);
		String summary = info.getSummary();
		// The process summary becomes the failure message when one is present.
		if (!started || info.isError())
			throw new IllegalArgumentException(summary == null || summary.isBlank()
					? "Falló el proceso nativo de costos." : summary);
		// A summary starting with "Costeo finalizado." counts as a clean completion (null). A
		// blank summary becomes a generic notice, and any other text is returned as the notice.
		return summary != null && summary.startsWith("Costeo finalizado.") ? null
				: summary == null || summary.isBlank() ? "Revisa el resultado en el historial del proceso." : summary;
	}

	/**
	 * Recontabiliza documentos de entrega.
	 */
	public static Result repost(Properties ctx, int orgId, List<Target> deliveries,
			Consumer<String> progress) {
		// Each delivery becomes an MInOut posting target and goes through the same checks.
		return repostDocuments(ctx, orgId, deliveries.stream().map(row -> new PostingTarget(
				MInOut.Table_ID, row.id(), row.name())).toList(), progress);
	}

	/** Recontabiliza solo orígenes cuya tabla tiene un contabilizador nativo. */
	public static Result repostDocuments(Properties ctx, int orgId, List<PostingTarget> targets,
			Consumer<String> progress) {
		CostReconciliationScope.requireAccess(ctx, orgId, true);
		AssistantSecurity.requireTableWrite(ctx, MTable.getTable_ID("Fact_Acct"));
		// Tables with a native accounting class, read once per batch.
		Set<Integer> nativeTables = Arrays.stream(Doc.getDocumentsTableID()).boxed().collect(Collectors.toUnmodifiableSet());
		return run(targets, "Documento", progress, target -> {
			// Skipped items return a string, so run counts them as with notices, not as failures.
			if (!nativeTables.contains(target.tableId()))
				return "Omitido: el origen no tiene un contabilizador disponible.";
			return repostOne(ctx, orgId, target, true);
		});
	}

	/**
	 * Recontabiliza facturas de proveedor.
	 */
	public static Result repostPurchaseDocuments(Properties ctx, int orgId,
			List<PostingTarget> targets, Consumer<String> progress) {
		CostImportReconciliation.requireWrite(ctx, orgId);
		AssistantSecurity.requireTableWrite(ctx, MTable.getTable_ID("Fact_Acct"));
		// sales=false makes lockPostingDocument require IsSOTrx='N' and routes through the
		// purchase-invoice permission checks.
		return run(targets, "Documento de compra", progress,
				target -> target.tableId() == MInvoice.Table_ID
						? repostOne(ctx, orgId, target, false)
						: "Omitido: el origen no es una factura de compra.");
	}

	private static String repostOne(Properties ctx, int orgId, PostingTarget target,
			boolean sales) {
		int client = Env.getAD_Client_ID(ctx);
		Trx trx = Trx.get(Trx.createTrxName("CostManagementRepost"), true);
		String tx = trx.getTrxName();
		try {
			// All three locks are tried in one statement; if any one is unavailable the result is
			// 0 and the item fails. Any locks already taken are released by the rollback below.
			if (DB.getSQLValueEx(tx, """
					SELECT CASE WHEN pg_try_advisory_xact_lock(?,?)
					             AND pg_try_advisory_xact_lock(?,?)
					             AND pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END
					""", client, COMPANY_ACCOUNTING_LOCK, client, COMPANY_COST_LOCK,
					COST_REVIEW_LOCK, client) != 1)
				throw new IllegalArgumentException(
						"Hay otro proceso de costos o contabilidad en curso.");
			// The row lock comes after the advisory locks and yields the document's own
			// organization for the access check.
			int docOrg = lockPostingDocument(ctx, target, orgId, sales, tx);
			if (!sales)
				requirePurchaseInvoiceRepostAccess(ctx, target.id(), tx);
			else {
				AssistantSecurity.requireRecordWrite(ctx, target.tableId(), target.id(), tx);
				AssistantSecurity.requireFieldsWrite(ctx, target.tableId(), "Posted", "Processing");
			}
			MRole role = AssistantSecurity.requireRole(ctx);
			// Checks the document's organization, which can differ from orgId when orgId is 0.
			if (!role.isOrgAccess(docOrg, true))
				throw new SecurityException(
						"El rol no puede contabilizar en la organización del documento.");
			MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(ctx, client, tx);
			if (schemas.length == 0)
				throw new IllegalArgumentException(
						"La compañía no tiene un esquema contable activo.");
			// A non-null error string is turned into an exception so the catch below rolls back.
			String error = DocumentAccountingBatch.repostLockedSelection(ctx, schemas, role,
					target.tableId(), target.id(), docOrg, orgId, tx);
			if (error != null)
				throw new IllegalArgumentException(error);
			if (!trx.commit(true))
				throw new AdempiereException("No se pudo confirmar la recontabilización.");
			return null;
		} catch (SQLException failure) {
			trx.rollback();
			throw new AdempiereException("No se pudo confirmar la recontabilización.", failure);
		} catch (RuntimeException failure) {
			trx.rollback();
			throw failure;
		} finally {
			trx.close();
		}
	}

	private static int lockPostingDocument(Properties ctx, PostingTarget target, int orgId,
			boolean sales, String tx) {
		// Missing metadata yields an empty name, which fails the pattern check.
		MTable metadata = MTable.get(ctx, target.tableId());
		String table = metadata == null ? "" : metadata.getTableName();
		String key = table + "_ID";
		// The table name is concatenated into the SQL, so it must be a plain identifier with the
		// listed standard columns and a key column.
		if (!table.matches("[A-Za-z][A-Za-z0-9_]*") || metadata.getColumn(key) == null
				|| !metadata.getColumn(key).isKey() || metadata.getColumn("AD_Client_ID") == null
				|| metadata.getColumn("AD_Org_ID") == null || metadata.getColumn("IsActive") == null
				|| metadata.getColumn("Processed") == null
				|| metadata.getColumn("Processing") == null)
			throw new IllegalArgumentException("El origen no es un documento contabilizable.");
		// When orgId is 0, the (?=0 OR AD_Org_ID=?) clause matches any organization.
		String sql = "SELECT AD_Org_ID FROM adempiere." + table + " WHERE " + key
				+ "=? AND AD_Client_ID=? AND (?=0 OR AD_Org_ID=?)"
				+ " AND IsActive='Y' AND Processed='Y' AND (Processing='N'"
				+ " OR Processing IS NULL)";
		int client = Env.getAD_Client_ID(ctx);
		int docOrg;
		// Invoices and shipments also filter on IsSOTrx; shipments are limited to customer
		// movement types C- and C+.
		if (target.tableId() == MInvoice.Table_ID || target.tableId() == MInOut.Table_ID) {
			if (target.tableId() == MInOut.Table_ID)
				sql += " AND MovementType IN ('C-','C+')";
			// NOWAIT makes a row already locked by another transaction raise an error immediately
			// instead of waiting.
			docOrg = DB.getSQLValueEx(tx, sql + " AND IsSOTrx=? FOR UPDATE NOWAIT", target.id(),
					client, orgId, orgId, sales ? "Y" : "N");
		} else
			docOrg = DB.getSQLValueEx(tx, sql + " FOR UPDATE NOWAIT", target.id(), client, orgId,
					orgId);
		// getSQLValueEx gives a negative value when no row matches, such as when the document is
		// unprocessed, being processed, inactive or in another client.
		if (docOrg < 0)
			throw new IllegalArgumentException(
					"El documento ya no está disponible para recontabilizar.");
		return docOrg;
	}

	/**
	 * Checks table, window, record, organization and column permissions before a supplier invoice
	 * is reposted.
	 */
	public static void requirePurchaseInvoiceRepostAccess(Properties ctx, int recordId,
			String trxName) {
		int tableId = MInvoice.Table_ID;
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableWrite(ctx, MTable.getTable_ID("Fact_Acct"));
		MTable table = MTable.get(ctx, tableId);
		if (table == null || table.getPO_Window_ID() <= 0)
			throw new SecurityException("El documento no tiene una ventana de compras autorizable.");
		AssistantSecurity.requireWindowWrite(ctx, table.getPO_Window_ID());
		AssistantSecurity.requireRecordRead(ctx, tableId, recordId, trxName);
		// Only processed supplier invoices in the listed statuses qualify.
		int invoiceOrgId = DB.getSQLValueEx(trxName, """
				SELECT AD_Org_ID FROM adempiere.C_Invoice
				WHERE C_Invoice_ID=? AND AD_Client_ID=? AND IsSOTrx='N'
				  AND IsActive='Y' AND Processed='Y' AND (Processing='N' OR Processing IS NULL)
				  AND DocStatus IN ('CO','CL','VO','RE')
				""", recordId, Env.getAD_Client_ID(ctx));
		// A value of 0 or less means no matching invoice.
		if (invoiceOrgId <= 0 || !role.isOrgAccess(invoiceOrgId, true)
				|| !role.isTableAccess(tableId, false)
				|| !role.isRecordAccess(tableId, recordId, false))
			throw new SecurityException("El rol no puede recontabilizar esta factura de compra.");
		String sql = """
				SELECT AD_Column_ID FROM adempiere.AD_Column
				WHERE AD_Table_ID=? AND IsActive='Y' AND ColumnName IN ('Posted','Processing')
				""";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, tableId);
			// Counts the active Posted and Processing columns the role may update; both must be
			// allowed, so the count must be exactly 2.
			int allowed = 0;
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (role.isColumnAccess(tableId, rs.getInt(1), false))
						allowed++;
			}
			if (allowed != 2)
				throw new SecurityException(
						"El rol no puede actualizar el estado contable de la factura.");
		} catch (SQLException error) {
			throw new AdempiereException(
					"No fue posible comprobar los permisos de recontabilización.", error);
		}
	}

	/**
	 * Runs execute for each target in order. A null return means completed, a string means a
	 * notice, and a runtime exception means failed. One failure never stops the batch.
	 */
	private static <T extends BatchTarget> Result run(List<T> targets, String noun,
			Consumer<String> progress, Function<T, String> execute) {
		int completed = 0, withNotices = 0, failed = 0;
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < targets.size(); i++) {
			T item = targets.get(i);
			// For example "Producto 2/5 · name" for the second of five items.
			progress.accept(noun + " " + (i + 1) + "/" + targets.size() + " · " + item.name());
			try {
				String notice = execute.apply(item);
				if (notice == null)
					completed++;
				else {
					withNotices++;
					messages.add(item.name() + " · " + notice);
				}
			} catch (RuntimeException failure) {
				failed++;
				LOG.log(Level.WARNING,
						noun + " del lote de Gestión de Costos: " + item.id(),
						failure);
				// Only argument and security messages are shown to the user; other failures show a
				// generic text, with details in the log.
				String message = failure instanceof IllegalArgumentException
						|| failure instanceof SecurityException ? failure.getMessage()
						: "Falló la operación. Revisa el registro técnico.";
				messages.add(item.name() + " · " + message);
			}
		}
		// The message list is copied, so the returned Result cannot change later.
		return new Result(completed, withNotices, failed, List.copyOf(messages));
	}
}
