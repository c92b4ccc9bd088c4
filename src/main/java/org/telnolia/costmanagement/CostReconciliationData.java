/*
 * Reads the figures that reconcile ledger cost-of-sales postings against invoiced line cost and
 * inventory transaction cost, for one organization of the logged-in client. Every read of figures
 * first calls requireAccess, which throws SecurityException at the first organization, form,
 * report, table, window, column or record-level gap it finds. The query itself then runs inside
 * AssistantSecurity.readAuthorized. months gives totals per month, and differences and
 * deliveryProduct share readDifferences to compare accounting and transaction cost per shipment
 * and product. SQL errors are rethrown as AdempiereException through failure.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Consultas de la cuadratura financiera/logística. */
public final class CostReconciliationData
{
	/** Condición SQL que limita las cuentas a la clasificación "Costo de Venta" del estado de resultados. */
	static final String COST_ACCOUNT = """
			EXISTS (SELECT 1 FROM adempiere.ad_ref_list rl
			    JOIN adempiere.ad_ref_list_trl rlt ON rlt.ad_ref_list_id=rl.ad_ref_list_id
			        AND rlt.ad_language='es_CL'
			    WHERE rl.ad_reference_id=2000016 AND rl.value=ev.ek_incomestatement
			        AND rlt.name='Costo de Venta')
			""";

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private CostReconciliationData() {}

	/** Verifica organización y tres niveles de acceso para lectura o escritura. */
	public static void requireAccess(Properties ctx, int orgId, boolean write)
	{
		// A missing context, a client id of zero or less, or an organization id of zero or less is
		// rejected before any query runs.
		if (ctx == null || Env.getAD_Client_ID(ctx) <= 0 || orgId <= 0)
			throw new SecurityException("Contexto de compañía inválido.");
		MRole role = AssistantSecurity.requireRole(ctx);
		// Role access alone is not enough: the organization must also be active and belong to the
		// context client, so the count must be exactly 1.
		if (!role.isOrgAccess(orgId, false)
			|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					orgId, Env.getAD_Client_ID(ctx)) != 1)
			throw new SecurityException("El rol no tiene acceso a la organización seleccionada.");
		// The form is located by its class name among system-level active forms; if it is not
		// found, the id is zero or less and access is refused below.
		int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND AD_Client_ID=0 AND IsActive='Y'",
			"org.telnolia.apps.form.WCostManagement");
		// Writing requires getFormAccess to return TRUE. Reading accepts any non-null value, so a
		// role whose form access is FALSE may still read.
		if (formId <= 0 || (write ? !Boolean.TRUE.equals(role.getFormAccess(formId)) : role.getFormAccess(formId) == null))
			throw new SecurityException("El rol no tiene acceso al formulario Gestión de Costos.");
		// Access to the report process is required for both reading and writing.
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value='rja_fincostreconciliation' AND IsActive='Y'");
		if (processId <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(processId)))
			throw new SecurityException("El rol no tiene acceso al reporte de cuadratura financiera contable.");
		// Source checks run last, after the cheaper organization, form and process checks have
		// passed.
		requireSourceAccess(role);
	}

	/** Verifica tablas, campos, ventanas y restricciones de documentos consultados por la cuadratura. */
	private static void requireSourceAccess(MRole role)
	{
		// Each row names a table followed by the columns the reconciliation reads from it. The
		// first entry is the table, and every later entry is a column that must be accessible.
		String[][] sources = {
			{"Fact_Acct", "DateAcct", "AmtAcctDr", "AmtAcctCr", "Line_ID", "Record_ID", "Account_ID"},
			{"M_InOut", "DateAcct", "MovementDate", "DocumentNo", "MovementType"},
			{"M_InOutLine", "M_Product_ID"}, {"M_Product", "Name", "Value"},
			{"C_Invoice", "DateAcct", "IsSOTrx"}, {"C_InvoiceLine", "M_Product_ID"},
			{"RJC_InvoiceDetail", "LineCost", "DateAcct"},
			{"rjl_transaction", "product_total_cost", "MovementDate", "MovementType"}};
		for (String[] source : sources)
		{
			// An unknown table name yields an id of zero or less and is treated as denied.
			int tableId = MTable.getTable_ID(source[0]);
			if (tableId <= 0 || !role.isTableAccess(tableId, true))
				throw new SecurityException("El rol no tiene acceso a las fuentes de la cuadratura.");
			// RJC_InvoiceDetail and rjl_transaction are exempt from the window check; every other
			// source must have a window the role can open.
			if (!source[0].equals("RJC_InvoiceDetail") && !source[0].equals("rjl_transaction"))
			{
				int windowId = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?", tableId);
				if (windowId <= 0 || role.getWindowAccess(windowId) == null)
					throw new SecurityException("El rol no tiene acceso a las ventanas de origen de la cuadratura.");
			}
			// The column names are lower-cased so they match the lower(ColumnName) returned below,
			// whatever case AD_Column stores.
			Set<String> requiredColumns = new HashSet<>();
			for (int i = 1; i < source.length; i++)
				requiredColumns.add(source[i].toLowerCase(Locale.ROOT));
			// Inactive and encrypted columns are left out of the result, so a required column in
			// either state stays in the set and causes a refusal.
			String sql = """
						SELECT AD_Column_ID,lower(ColumnName) FROM adempiere.AD_Column
						WHERE AD_Table_ID=? AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N'
						""";
			try (PreparedStatement ps = DB.prepareStatement(sql, null))
			{
				ps.setInt(1, tableId);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						String column = rs.getString(2);
						// A column is crossed off only if it is required and the role has column
						// access to it.
						if (requiredColumns.contains(column)
							&& role.isColumnAccess(tableId, rs.getInt(1), true))
							requiredColumns.remove(column);
					}
				}
			}
			catch (SQLException ex)
			{
				throw failure("No fue posible comprobar los campos de la cuadratura.", ex);
			}
			// Anything left in the set is a column that is missing, inactive, encrypted or denied.
			if (!requiredColumns.isEmpty())
				throw new SecurityException("El rol no tiene acceso a los montos o dimensiones de la cuadratura.");
		}
		// The recursive CTE collects the role and every role it includes, at any depth. UNION
		// drops duplicate ids, so a cycle of included roles still ends. Any active record-access
		// rule that applies to dependent entities, or that targets one of the listed tables, makes
		// the count nonzero.
		String sql = """
				WITH RECURSIVE roles(id) AS (
				    SELECT CAST(? AS numeric)
				    UNION SELECT i.Included_Role_ID FROM adempiere.AD_Role_Included i
				    JOIN roles r ON r.id=i.AD_Role_ID WHERE i.IsActive='Y'
				)
				SELECT COUNT(*) FROM adempiere.AD_Record_Access a
				JOIN roles r ON r.id=a.AD_Role_ID JOIN adempiere.AD_Table t ON t.AD_Table_ID=a.AD_Table_ID
				WHERE a.IsActive='Y' AND (a.IsDependentEntities='Y' OR lower(t.TableName) IN
				    ('fact_acct','m_inout','m_inoutline','m_product','c_invoice','c_invoiceline',
				     'rjc_invoicedetail','rjl_transaction','m_transaction','m_costdetail','c_elementvalue'))
				""";
		// Any nonzero count refuses access, because per-document restrictions would make the
		// totals incomplete.
		if (DB.getSQLValueEx(null, sql, role.getAD_Role_ID()) != 0)
			throw new SecurityException("La cuadratura completa requiere un rol sin restricciones por documento en las fuentes.");
	}

	/**
	 * One month's totals: accounting is the credit-minus-debit sum on cost-of-sales accounts,
	 * billing is the invoiced line cost, and transactions is the transaction cost.
	 */
	public record Month(int month, BigDecimal accounting, BigDecimal billing, BigDecimal transactions) {}
	/** Comprobante contable asociado a una línea de la cuadratura. */
	public record PostingSource(int tableId, int documentId) {}
	/**
	 * One shipment and product line of the comparison, with the accounting and cost amounts and
	 * the document type, source record and posting vouchers that belong to it.
	 */
	public record Difference(LocalDate date, int deliveryId, String document, int productId, String product,
		BigDecimal accounting, BigDecimal cost, int documentTypeId, String documentType,
		int sourceTableId, int sourceId, int organizationId, String productCode, List<PostingSource> postingSources)
	{
		/**
		 * Chains to the canonical constructor with an empty list of posting sources.
		 */
		public Difference(LocalDate date, int deliveryId, String document, int productId, String product,
			BigDecimal accounting, BigDecimal cost, int documentTypeId, String documentType,
			int sourceTableId, int sourceId, int organizationId, String productCode)
		{
			this(date, deliveryId, document, productId, product, accounting, cost, documentTypeId,
				documentType, sourceTableId, sourceId, organizationId, productCode, List.of());
		}

		/**
		 * Chains with a null product code.
		 */
		public Difference(LocalDate date, int deliveryId, String document, int productId, String product,
			BigDecimal accounting, BigDecimal cost, int documentTypeId, String documentType,
			int sourceTableId, int sourceId, int organizationId)
		{
			this(date, deliveryId, document, productId, product, accounting, cost, documentTypeId,
				documentType, sourceTableId, sourceId, organizationId, null);
		}

		/**
		 * Chains with the shipment as the source record: the table is MInOut.Table_ID, the id is
		 * deliveryId, and the organization is 0.
		 */
		public Difference(LocalDate date, int deliveryId, String document, int productId, String product,
			BigDecimal accounting, BigDecimal cost, int documentTypeId, String documentType)
		{
			this(date, deliveryId, document, productId, product, accounting, cost, documentTypeId,
				documentType, MInOut.Table_ID, deliveryId, 0);
		}
		/**
		 * Accounting minus cost; for example, accounting 100.00 and cost 90.00 give 10.00, and a
		 * negative result means the transaction cost is higher.
		 */
		public BigDecimal difference() {return accounting.subtract(cost);}
	}

	/** Totales mensuales de costo contable, costo facturado y costo de transacciones. */
	public static List<Month> months(Properties ctx, int orgId, int year, Integer month, String trxName)
	{
		// Access is checked before the period is validated, so an unauthorized caller gets
		// SecurityException even when the period is invalid.
		requireAccess(ctx, orgId, false);
		// A null month means the whole year; otherwise the month must be from 1 to 12, and the
		// year from 2000 to 2200.
		if (year < 2000 || year > 2200 || (month != null && (month < 1 || month > 12)))
			throw new IllegalArgumentException("Período inválido.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
		List<Month> result = new ArrayList<>();
		// generate_series yields months 1 to 12, so months with no data still come back with zeros
		// through COALESCE. COST_ACCOUNT refers to the alias ev, which is why c_elementvalue is
		// joined as ev. The trailing WHERE clause is added only when a single month is requested.
		String sql = """
				WITH months AS (SELECT generate_series(1,12) AS month_no), accounting AS (
				  SELECT EXTRACT(MONTH FROM f.dateacct)::int month_no, sum(f.amtacctcr-f.amtacctdr) amount
				  FROM adempiere.fact_acct f
				  JOIN adempiere.c_elementvalue ev ON ev.c_elementvalue_id=f.account_id
				      AND %s
				  WHERE f.ad_client_id=? AND f.ad_org_id=? AND f.postingtype='A'
				    AND f.dateacct>=? AND f.dateacct<? GROUP BY 1), billing AS (
				  SELECT EXTRACT(MONTH FROM r.dateacct)::int month_no,sum(r.linecost) amount
				  FROM adempiere.rjc_invoicedetail r
				  WHERE r.ad_client_id=? AND r.ad_org_id=? AND r.issotrx='Y'
				    AND r.dateacct>=? AND r.dateacct<? GROUP BY 1), transactions AS (
				  SELECT EXTRACT(MONTH FROM t.movementdate)::int month_no,sum(t.product_total_cost) amount
				  FROM adempiere.rjl_transaction t
				  WHERE t.ad_client_id=? AND t.ad_org_id=?
				    AND t.movementtype IN ('C-','C+') AND t.doc_void_y_n='N'
				    AND t.movementdate>=? AND t.movementdate<? GROUP BY 1)
				SELECT m.month_no,COALESCE(a.amount,0),COALESCE(b.amount,0),COALESCE(t.amount,0)
				FROM months m LEFT JOIN accounting a USING(month_no)
				LEFT JOIN billing b USING(month_no) LEFT JOIN transactions t USING(month_no)
				%s ORDER BY m.month_no""".formatted(COST_ACCOUNT,month == null ? "" : "WHERE m.month_no=? ");
		// The range is half-open. For year 2024 with month 3 it runs from 2024-03-01 up to, but
		// not including, 2024-04-01; with no month it runs from 2024-01-01 to 2025-01-01.
		LocalDate from = month == null ? LocalDate.of(year,1,1) : LocalDate.of(year,month,1);
		LocalDate to = month == null ? from.plusYears(1) : from.plusMonths(1);
		try (PreparedStatement p = DB.prepareStatement(sql, trxName))
		{
			// Each query may run for up to 120 seconds.
			p.setQueryTimeout(120);
			int n = 1;
			// The three CTEs take their parameters in the same order (client, organization, from,
			// to), so the loop binds 12 parameters in total.
			for (int source = 0;source < 3;source++)
			{
				p.setInt(n++,Env.getAD_Client_ID(ctx));p.setInt(n++,orgId);
				p.setDate(n++,Date.valueOf(from));p.setDate(n++,Date.valueOf(to));
			}
			// The month placeholder comes after all 12 CTE parameters, so it is bound only when
			// the WHERE clause was added.
			if (month != null) p.setInt(n,month);
			try (ResultSet r = p.executeQuery())
			{
				while (r.next()) result.add(new Month(r.getInt(1),r.getBigDecimal(2),r.getBigDecimal(3),r.getBigDecimal(4)));
			}
		}
		catch (SQLException e) {throw failure("No fue posible leer la cuadratura mensual.",e);}
		// The result has 12 rows for a whole year or one row for a single month.
		return result;});
	}

	public static List<Difference> differences(Properties ctx, int orgId, int year, int month,
		Integer deliveryId, String trxName)
	{
		// Passes a null product, so only lines whose accounting and cost differ are returned.
		return readDifferences(ctx, orgId, year, month, deliveryId, null, trxName);
	}

	/** Reconstruye la línea de una entrega y producto. */
	static List<Difference> deliveryProduct(Properties ctx,int orgId,int year,int month,
		int deliveryId,int productId)
	{
		// The product id must be at least 1.
		if (productId < 1) throw new IllegalArgumentException("Producto inválido.");
		// Because a product is given, the line is returned even when accounting equals cost.
		return readDifferences(ctx,orgId,year,month,deliveryId,productId,null);
	}

	private static List<Difference> readDifferences(Properties ctx, int orgId, int year, int month,
		Integer deliveryId, Integer productId, String trxName)
	{
		// deliveryId may be null to read every shipment in the month; otherwise it must be at
		// least 1.
		requireAccess(ctx, orgId, false);
		if (year < 2000 || year > 2200 || month < 1 || month > 12 || (deliveryId != null && deliveryId < 1))
			throw new IllegalArgumentException("Período o documento inválido.");
		return AssistantSecurity.readAuthorized(ctx, () -> {
		// The role also needs access to the C_DocType_ID field of M_InOut, because the document
		// type is read from it.
		AssistantSecurity.requireFields(ctx,MTable.getTable_ID("M_InOut"),"C_DocType_ID");
		List<Difference> result = new ArrayList<>();
		// The range is the requested month, half-open.
		LocalDate from = LocalDate.of(year, month, 1), to = from.plusMonths(1);
		// Each %s filter is inserted into both CTEs. Transaction cost is tied to a shipment by
		// client, organization, document number, movement date and movement type, and the subquery
		// keeps a transaction only if exactly one shipment shares its document number and date.
		// The FULL JOIN keeps lines found on only one side, with the missing side set to 0.
		String sourceDelivery = deliveryId == null ? "" : " AND io.m_inout_id=? ",sql = """
				WITH accounting AS (
				  SELECT io.dateacct::date dt,io.m_inout_id,io.documentno,
				         l.m_product_id,sum(f.amtacctcr-f.amtacctdr) amount
				  FROM adempiere.fact_acct f JOIN adempiere.m_inoutline l ON l.m_inoutline_id=f.line_id
				  AND l.ad_client_id=f.ad_client_id JOIN adempiere.m_inout io
				  ON io.m_inout_id=l.m_inout_id AND io.ad_client_id=l.ad_client_id
				  JOIN adempiere.c_elementvalue ev ON ev.c_elementvalue_id=f.account_id
				      AND %s
				  WHERE f.ad_client_id=? AND f.ad_org_id=? AND f.ad_table_id=319
				    AND f.record_id=io.m_inout_id AND f.postingtype='A' AND io.issotrx='Y'
				    AND f.dateacct>=? AND f.dateacct<?%s%s GROUP BY 1,2,3,4), costs AS (
				  SELECT io.dateacct::date dt,io.m_inout_id,io.documentno,t.m_product_id,
				         sum(t.product_total_cost) amount
				  FROM adempiere.rjl_transaction t JOIN adempiere.m_inout io
				  ON io.ad_client_id=t.ad_client_id AND io.ad_org_id=t.ad_org_id
				  AND io.documentno=t.documentno AND io.movementdate::date=t.movementdate::date
				  AND io.issotrx='Y' AND io.movementtype=t.movementtype
				  AND (SELECT count(*) FROM adempiere.m_inout io2
				       WHERE io2.ad_client_id=t.ad_client_id AND io2.ad_org_id=t.ad_org_id
				       AND io2.documentno=t.documentno AND io2.movementdate::date=t.movementdate::date)=1
				  WHERE t.ad_client_id=? AND t.ad_org_id=?
				    AND t.movementtype IN ('C-','C+') AND t.doc_void_y_n='N'
				    AND t.movementdate>=? AND t.movementdate<?%s%s GROUP BY 1,2,3,4),
				combined AS (SELECT COALESCE(a.dt,c.dt) dt,COALESCE(a.m_inout_id,c.m_inout_id) delivery_id,
				  COALESCE(a.documentno,c.documentno) document_no,COALESCE(a.m_product_id,c.m_product_id) product_id,
				  COALESCE(a.amount,0) accounting,COALESCE(c.amount,0) cost
				  FROM accounting a FULL JOIN costs c ON c.m_inout_id=a.m_inout_id AND c.m_product_id=a.m_product_id)
				SELECT x.dt,x.delivery_id,x.document_no,x.product_id,p.name,x.accounting,x.cost,
				       COALESCE(d.c_doctype_id,0),COALESCE(NULLIF(tr.name,''),NULLIF(d.name,''),'Sin tipo de documento'),
				       p.value
				FROM combined x JOIN adempiere.m_product p ON p.m_product_id=x.product_id AND p.ad_client_id=?
				JOIN adempiere.m_inout io ON io.m_inout_id=x.delivery_id AND io.ad_client_id=p.ad_client_id
				LEFT JOIN adempiere.c_doctype d ON d.c_doctype_id=io.c_doctype_id AND d.ad_client_id IN (0,io.ad_client_id)
				LEFT JOIN adempiere.c_doctype_trl tr ON tr.c_doctype_id=d.c_doctype_id
				    AND tr.ad_language=? AND tr.isactive='Y'
				%s""".formatted(COST_ACCOUNT,sourceDelivery,
					productId == null ? "" : " AND l.m_product_id=?",sourceDelivery,
					productId == null ? "" : " AND t.m_product_id=?",
					productId == null ? "WHERE x.accounting<>x.cost " : "") + "ORDER BY x.dt,x.document_no,p.value";
		// Parameter order follows the text: the accounting CTE's client, organization and dates,
		// then its optional delivery and product; the same again for the costs CTE; then the
		// product client and the language.
		try (PreparedStatement p = DB.prepareStatement(sql, trxName))
		{
			p.setQueryTimeout(120); int n = 1;
			p.setInt(n++,Env.getAD_Client_ID(ctx));p.setInt(n++,orgId);
			p.setDate(n++,Date.valueOf(from));p.setDate(n++,Date.valueOf(to));
			if (deliveryId != null) p.setInt(n++,deliveryId);
			if (productId != null) p.setInt(n++,productId);
			p.setInt(n++,Env.getAD_Client_ID(ctx));p.setInt(n++,orgId);
			p.setDate(n++,Date.valueOf(from));p.setDate(n++,Date.valueOf(to));
			if (deliveryId != null) p.setInt(n++,deliveryId);
			if (productId != null) p.setInt(n++,productId);
			// The language selects the translated document type name. If it is missing or empty,
			// the base name is used, and if that is empty too the fixed fallback label.
			p.setInt(n++,Env.getAD_Client_ID(ctx));p.setString(n,Env.getAD_Language(ctx));
			try (ResultSet r = p.executeQuery())
			{
				// Every row uses the shipment as its source record, with organization 0 and the
				// product value as its product code.
				while (r.next()) result.add(new Difference(r.getDate(1).toLocalDate(),r.getInt(2),r.getString(3),
					r.getInt(4),r.getString(5),r.getBigDecimal(6),r.getBigDecimal(7),r.getInt(8),
					r.getString(9),MInOut.Table_ID,r.getInt(2),0,r.getString(10)));
			}
		}
		catch (SQLException e) {throw failure("No fue posible leer el detalle de diferencias.",e);}
		// The rows are ordered by date, document number and product value.
		return result;});
	}

	/**
	 * Lee las organizaciones activas del cliente conectado a las que el rol tiene acceso.
	 * @param ctx contexto autenticado
	 */
	public static Map<Integer, String> organizations(Properties ctx)
	{
		// The whole read, including the form check, runs inside readAuthorized.
		return AssistantSecurity.readAuthorized(ctx, () -> {
		MRole role = AssistantSecurity.requireRole(ctx);
		// This uses the same form lookup as requireAccess; here requireFormRead checks the form,
		// since no organization has been chosen yet.
		int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND AD_Client_ID=0 AND IsActive='Y'",
			"org.telnolia.apps.form.WCostManagement");
		AssistantSecurity.requireFormRead(ctx, formId);
		Map<Integer, String> result = new LinkedHashMap<>();
		// Organization 0 is excluded, and names are ordered with the id as a tiebreak, so names
		// that repeat keep a stable order.
		String sql = """
				SELECT o.AD_Org_ID,o.Name FROM adempiere.AD_Org o
				WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND o.AD_Org_ID>0 ORDER BY o.Name,o.AD_Org_ID
				""";
		try (PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					int organizationId = rs.getInt(1);
					// Organizations the role cannot access are skipped, so the map may be empty.
					if (!role.isOrgAccess(organizationId, false)) continue;
					// The LinkedHashMap keeps the SQL ordering for display.
					result.put(organizationId, rs.getString(2));
				}
			}
		}
		catch (SQLException failure)
		{
			throw failure("No fue posible leer las organizaciones.", failure);
		}
		return result;
		});
	}
	/**
	 * Keeps the SQL exception as the cause, so the message shown to the user stays in Spanish
	 * while the database detail is preserved.
	 */
	private static AdempiereException failure(String message, SQLException e) {return new AdempiereException(message,e);}
}
