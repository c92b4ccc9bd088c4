/*
 * Serves paged, read-only product lookups for one organization: a catalog search, combined own and
 * custody stock, completed sales invoice lines and inventory transactions of a single product.
 * Each public query first calls requireScope and CustodyReadAccess.requireColumns. It then binds
 * client and org as parameters and narrows rows by role access through MRole.addAccessSQL and the
 * ID subqueries from accessibleIds. Optional word or name filters are escaped with '~', and the
 * query ends in a deterministic ORDER BY plus LIMIT/OFFSET of PAGE_SIZE. Results land in the
 * shared Row type, whose fields carry different meanings per query, and JDBC failures are rethrown
 * as AdempiereException.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductTraceService {

	/**
	 * Number of rows in every page; callers step offset by this value, so offset 80 returns rows
	 * 81 to 120.
	 */
	public static final int PAGE_SIZE = 40;

	/**
	 * Flat result holder for all four queries; each query fills only the fields it selects and
	 * leaves the rest at Java defaults (0 or null).
	 */
	public static final class Row {
		public int productId;
		public int asiId;
		public int lotId;
		public int invoiceId;
		public String code;
		public String product;
		public String identity;
		public String author;
		public String owner;
		public String warehouse;
		public String kind;
		public String document;
		public Timestamp date;
		public BigDecimal quantity;
		public BigDecimal amount;
	}

	private ProductTraceService() {
	}

	/**
	 * Returns one page of the client's products owned by the org or by org 0. Every
	 * whitespace-separated word of text must appear, case-insensitively, in Value, Name or
	 * Description, so "red shirt" adds two ANDed conditions. A null or blank text lists
	 * everything.
	 */
	public static List<Row> catalog(Properties ctx, int orgId, String text, int offset) {
		requireScope(ctx, orgId);
		CustodyReadAccess.requireColumns(ctx, "M_Product", "Value", "Name",
			"Description");
		String sql = "SELECT p.M_Product_ID,p.Value,p.Name FROM M_Product p "
			+ "WHERE p.AD_Client_ID=? AND p.AD_Org_ID IN (0,?)";
		List<Object> params = new ArrayList<>();
		params.add(Env.getAD_Client_ID(ctx));
		params.add(orgId);
		// Trimming prevents a leading empty token, and an empty text still yields one empty token,
		// which the check below skips.
		for (String word : (text == null ? "" : text.trim()).split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			sql += " AND concat_ws(' ',p.Value,p.Name,p.Description) "
				+ "ILIKE ? ESCAPE '~'";
			params.add("%" + escape(word) + "%");
		}
		// Role conditions are added while the statement still ends in its WHERE clause; ORDER BY
		// and LIMIT are appended only afterwards.
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, "p", true,
			false);
		sql += " ORDER BY p.Name,p.Value,p.M_Product_ID LIMIT ? "
			+ "OFFSET ?";
		params.add(PAGE_SIZE);
		// A negative offset is clamped to the first page.
		params.add(Math.max(0, offset));
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			DB.setParameters(ps, params.toArray());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Row row = new Row();
					row.productId = rs.getInt(1);
					row.code = rs.getString(2);
					row.product = rs.getString(3);
					// Catalog rows have no stock data, so quantity is zero and the text fields are
					// blank rather than null.
					row.quantity = Env.ZERO;
					row.kind = "";
					row.identity = "";
					row.author = "";
					row.owner = "";
					row.warehouse = "";
					rows.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible consultar el cat\u00e1logo.", ex);
		}
		return rows;
	}

	/**
	 * Returns one page mixing two sources. The first is storage with non-zero on-hand quantity in
	 * the org's non-custody warehouses, as kind 'O' with a blank owner and lot 0. The second is
	 * active custody lots with a positive balance, whose kind comes from AJ_CustodyType and whose
	 * owner is the owning partner. ownership null or empty keeps every kind; otherwise only 'O',
	 * 'C' or 'M' are accepted.
	 */
	public static List<Row> stock(Properties ctx, int orgId, String text,
			String ownership, int offset) {
		requireScope(ctx, orgId);
		CustodyReadAccess.requireColumns(ctx, "M_Product", "Value", "Name",
			"Description");
		CustodyReadAccess.requireColumns(ctx, "C_BPartner", "Name");
		CustodyReadAccess.requireColumns(ctx, "M_Warehouse", "Name");
		CustodyReadAccess.requireColumns(ctx, "M_Storage", "QtyOnHand");
		CustodyReadAccess.requireColumns(ctx, "M_AttributeSetInstance",
			"Description","Lot","SerNo","Author_BPartner_ID");
		CustodyReadAccess.requireColumns(ctx, "AJ_CustodyLot",
			"Owner_BPartner_ID","Author_BPartner_ID","QtyBalance",
			"AJ_CustodyType");
		// These are SQL subquery texts, not bound values, so they are spliced into both branches
		// and add nothing to params.
		String allowedProducts = accessibleIds(ctx, "M_Product");
		String allowedPartners = accessibleIds(ctx, "C_BPartner");
		// The aliases of this first branch name the UNION result columns that the outer WHERE and
		// ORDER BY use; the custody branch must keep the same column order. description and
		// locator_id are selected only for filtering and sorting and are never read into Row.
		String owned = "SELECT s.M_Product_ID,coalesce(s.M_AttributeSetInstance_ID,0) "
			+ "asi_id,0 lot_id,p.Value code,p.Name product,"
			+ "coalesce(asi.Description,asi.Lot,asi.SerNo,'') identity,"
			+ "coalesce(a.Name,'') author,'' owner,w.Name warehouse,'O' "
			+ "kind,s.QtyOnHand quantity,coalesce(p.Description,'') "
			+ "description,s.M_Locator_ID locator_id FROM M_Storage s "
			+ "JOIN M_Product p ON p.M_Product_ID=s.M_Product_ID "
			+ "JOIN M_Locator l ON l.M_Locator_ID=s.M_Locator_ID "
			+ "JOIN M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID "
			+ "LEFT JOIN M_AttributeSetInstance asi ON "
			+ "asi.M_AttributeSetInstance_ID="
			+ "s.M_AttributeSetInstance_ID "
			+ "LEFT JOIN C_BPartner a ON "
			+ "a.C_BPartner_ID=asi.Author_BPartner_ID "
			+ "WHERE s.AD_Client_ID=? AND w.AD_Org_ID=? "
			+ "AND w.AJ_IsCustody='N' AND s.QtyOnHand<>0 "
			+ "AND p.M_Product_ID IN (" + allowedProducts + ") "
			+ "AND (a.C_BPartner_ID IS NULL OR a.C_BPartner_ID IN ("
			+ allowedPartners + "))";
		// Each branch receives its own role restriction under its own alias before the two are
		// combined.
		owned = MRole.getDefault(ctx, false).addAccessSQL(owned, "s",
			true, false);
		String custody = "SELECT c.M_Product_ID,"
			+ "c.M_AttributeSetInstance_ID,c.AJ_CustodyLot_ID,"
			+ "p.Value,p.Name,coalesce(asi.Description,asi.Lot,asi.SerNo,'"
			+ "'),coalesce(a.Name,''),o.Name,w.Name,"
			+ "c.AJ_CustodyType,c.QtyBalance,"
			+ "coalesce(p.Description,''),c.M_Locator_ID FROM AJ_CustodyLot c "
			+ "JOIN M_Product p ON p.M_Product_ID=c.M_Product_ID "
			+ "JOIN M_Locator l ON l.M_Locator_ID=c.M_Locator_ID "
			+ "JOIN M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID "
			+ "JOIN C_BPartner o ON o.C_BPartner_ID=c.Owner_BPartner_ID "
			+ "LEFT JOIN C_BPartner a ON a.C_BPartner_ID=c.Author_BPartner_ID "
			+ "LEFT JOIN M_AttributeSetInstance asi ON "
			+ "asi.M_AttributeSetInstance_ID=c.M_AttributeSetInstance_ID "
			+ "WHERE c.AD_Client_ID=? AND c.AD_Org_ID=? AND "
			+ "c.QtyBalance>0 AND c.IsActive='Y' "
			+ "AND p.M_Product_ID IN (" + allowedProducts + ") "
			+ "AND o.C_BPartner_ID IN (" + allowedPartners + ") "
			+ "AND (a.C_BPartner_ID IS NULL OR a.C_BPartner_ID IN ("
			+ allowedPartners + "))";
		custody = MRole.getDefault(ctx, false).addAccessSQL(
			custody, "c", true, false);
		// Placeholder order is client and org for the owned branch, then client and org for the
		// custody branch, matching the concatenated SQL.
		List<Object> params = new ArrayList<>();
		params.add(Env.getAD_Client_ID(ctx));
		params.add(orgId);
		params.add(Env.getAD_Client_ID(ctx));
		params.add(orgId);
		StringBuilder sql = new StringBuilder("SELECT * FROM ((")
			.append(owned).append(") UNION ALL (").append(custody)
			.append(")) q WHERE 1=1");
		if (ownership != null && !ownership.isEmpty()) {
			if (!"O".equals(ownership) && !"C".equals(ownership)
					&& !"M".equals(ownership)) {
				throw new AdempiereException("Propiedad no v\u00e1lida.");
			}
			sql.append(" AND kind=?");
			params.add(ownership);
		}
		// Words are matched against code, product, description, author and identity; owner and
		// warehouse are not searched.
		for (String word : (text == null ? "" : text.trim()).split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			sql.append(" AND concat_ws(' ',code,product,description,"
				+ "author,identity) ILIKE ? ESCAPE '~'");
			params.add("%" + escape(word) + "%");
		}
		// asi_id, lot_id, warehouse and locator_id break ties between rows of the same product so
		// that pages stay stable across offsets.
		sql.append(" ORDER BY product,code,asi_id,lot_id,warehouse,locator_id "
			+ "LIMIT ? OFFSET ?");
		params.add(PAGE_SIZE);
		params.add(Math.max(0, offset));
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql.toString(),
				null)) {
			DB.setParameters(ps, params.toArray());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Row row = new Row();
					row.productId = rs.getInt(1);
					row.asiId = rs.getInt(2);
					row.lotId = rs.getInt(3);
					row.code = rs.getString(4);
					row.product = rs.getString(5);
					row.identity = rs.getString(6);
					row.author = rs.getString(7);
					row.owner = rs.getString(8);
					row.warehouse = rs.getString(9);
					row.kind = rs.getString(10);
					// QtyOnHand for owned rows, QtyBalance for custody rows.
					row.quantity = rs.getBigDecimal(11);
					rows.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible consultar las existencias.", ex);
		}
		return rows;
	}

	/**
	 * Returns lines of completed or closed sales invoices for one product, newest first. from is
	 * inclusive and until exclusive, so passing the start of a day and the start of the next day
	 * selects exactly that day. Customer and author match by substring. A non-blank author
	 * excludes lines without an author, because ILIKE on a NULL name never matches.
	 */
	public static List<Row> sales(Properties ctx, int orgId, int productId,
			Timestamp from, Timestamp until, String customer,
			String author, int offset) {
		requireScope(ctx, orgId);
		CustodyReadAccess.requireColumns(ctx, "C_Invoice",
			"DocumentNo","DateInvoiced","C_BPartner_ID");
		CustodyReadAccess.requireColumns(ctx, "C_InvoiceLine",
			"QtyInvoiced","LineNetAmt","Author_BPartner_ID",
			"M_AttributeSetInstance_ID","AJ_TaxTreatment");
		CustodyReadAccess.requireColumns(ctx, "C_BPartner", "Name");
		CustodyReadAccess.requireColumns(ctx,"M_AttributeSetInstance",
			"Description","Lot","SerNo");
		String partners = accessibleIds(ctx, "C_BPartner");
		String sql = "SELECT i.C_Invoice_ID,i.DocumentNo,i.DateInvoiced,"
			+ "b.Name,coalesce(a.Name,''),coalesce(asi.Description,asi.Lot,"
			+ "asi.SerNo,''),il.QtyInvoiced,il.LineNetAmt,il.AJ_TaxTreatment "
			+ "FROM C_Invoice i "
			+ "JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID "
			+ "JOIN C_BPartner b ON b.C_BPartner_ID=i.C_BPartner_ID "
			+ "LEFT JOIN C_BPartner a ON a.C_BPartner_ID="
			+ "il.Author_BPartner_ID "
			+ "LEFT JOIN M_AttributeSetInstance asi ON "
			+ "asi.M_AttributeSetInstance_ID=il.M_AttributeSetInstance_ID "
			+ "WHERE i.AD_Client_ID=? AND i.AD_Org_ID=? AND "
			+ "i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') "
			+ "AND il.M_Product_ID=? AND il.M_Product_ID IN ("
			+ accessibleIds(ctx, "M_Product") + ") "
			+ "AND b.C_BPartner_ID IN (" + partners + ") "
			+ "AND (a.C_BPartner_ID IS NULL OR a.C_BPartner_ID IN ("
			+ partners + "))";
		List<Object> params = new ArrayList<>();
		params.add(Env.getAD_Client_ID(ctx));
		params.add(orgId);
		params.add(productId);
		if (from != null) {
			sql += " AND i.DateInvoiced>=?";
			params.add(from);
		}
		if (until != null) {
			sql += " AND i.DateInvoiced<?";
			params.add(until);
		}
		if (customer != null && !customer.trim().isEmpty()) {
			sql += " AND b.Name ILIKE ? ESCAPE '~'";
			params.add("%" + escape(customer.trim()) + "%");
		}
		if (author != null && !author.trim().isEmpty()) {
			sql += " AND a.Name ILIKE ? ESCAPE '~'";
			params.add("%" + escape(author.trim()) + "%");
		}
		// Role restriction is applied on the invoice alias i.
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, "i", true,
			false);
		// Invoice ID and line number break ties on equal dates so pages stay stable across
		// offsets.
		sql += " ORDER BY i.DateInvoiced DESC,i.C_Invoice_ID DESC,"
			+ "il.Line LIMIT ? OFFSET ?";
		params.add(PAGE_SIZE);
		params.add(Math.max(0, offset));
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			DB.setParameters(ps, params.toArray());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Row row = new Row();
					row.invoiceId = rs.getInt(1);
					row.document = rs.getString(2);
					row.date = rs.getTimestamp(3);
					// In this query owner holds the invoiced customer's name and kind holds the
					// line's AJ_TaxTreatment.
					row.owner = rs.getString(4);
					row.author = rs.getString(5);
					row.identity = rs.getString(6);
					row.quantity = rs.getBigDecimal(7);
					row.amount = rs.getBigDecimal(8);
					row.kind = rs.getString(9);
					rows.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible consultar el historial de ventas.", ex);
		}
		return rows;
	}

	/**
	 * Physical inventory history of one product. Product, partner, author
	 * and shipment permissions of the role are applied to each row.
	 */
	public static List<Row> movements(Properties ctx, int orgId,
			int productId, Timestamp from, Timestamp until, String partner,
			String author, int offset) {
		// Transactions are left-joined to shipment lines, so stock moves without a shipment are
		// kept. The partner, author and shipment permission checks therefore each let a NULL pass.
		requireScope(ctx, orgId);
		CustodyReadAccess.requireColumns(ctx, "M_Transaction",
			"MovementDate","MovementQty","MovementType");
		CustodyReadAccess.requireColumns(ctx, "M_InOut","DocumentNo",
			"C_BPartner_ID");
		CustodyReadAccess.requireColumns(ctx, "M_InOutLine",
			"Author_BPartner_ID");
		CustodyReadAccess.requireColumns(ctx, "C_BPartner","Name");
		CustodyReadAccess.requireColumns(ctx, "M_AttributeSetInstance",
			"Description","Lot","SerNo","Author_BPartner_ID");
		String partners = accessibleIds(ctx, "C_BPartner");
		// The document falls back to MovementType when no shipment exists. The author is taken
		// from the shipment line first and otherwise from the attribute set instance.
		String sql = "SELECT t.M_Transaction_ID,COALESCE(io.DocumentNo,"
			+ "t.MovementType),t.MovementDate,COALESCE(bp.Name,''),"
			+ "COALESCE(a.Name,''),COALESCE(asi.Description,"
			+ "asi.Lot,asi.SerNo,''),t.MovementQty,t.MovementType "
			+ "FROM M_Transaction t "
			+ "LEFT JOIN M_InOutLine iol ON iol.M_InOutLine_ID="
			+ "t.M_InOutLine_ID "
			+ "LEFT JOIN M_InOut io ON io.M_InOut_ID=iol.M_InOut_ID "
			+ "LEFT JOIN C_BPartner bp ON "
			+ "bp.C_BPartner_ID=io.C_BPartner_ID "
			+ "LEFT JOIN M_AttributeSetInstance asi ON "
			+ "asi.M_AttributeSetInstance_ID="
			+ "t.M_AttributeSetInstance_ID "
			+ "LEFT JOIN C_BPartner a ON a.C_BPartner_ID="
			+ "COALESCE(iol.Author_BPartner_ID,asi.Author_BPartner_ID) "
			+ "WHERE t.AD_Client_ID=? AND t.AD_Org_ID=? "
			+ "AND t.M_Product_ID=? "
			+ "AND t.M_Product_ID IN ("
			+ accessibleIds(ctx, "M_Product") + ") "
			+ "AND (bp.C_BPartner_ID IS NULL OR "
			+ "bp.C_BPartner_ID IN (" + partners + ")) "
			+ "AND (a.C_BPartner_ID IS NULL OR "
			+ "a.C_BPartner_ID IN (" + partners + ")) "
			+ "AND (io.M_InOut_ID IS NULL OR "
				+ "io.M_InOut_ID IN (" + accessibleIds(ctx, "M_InOut")
				+ "))";
		List<Object> params = new ArrayList<>();
		params.add(Env.getAD_Client_ID(ctx));
		params.add(orgId);
		params.add(productId);
		if (from != null) {
			sql += " AND t.MovementDate>=?";
			params.add(from);
		}
		if (until != null) {
			sql += " AND t.MovementDate<?";
			params.add(until);
		}
		if (partner != null && !partner.trim().isEmpty()) {
			sql += " AND bp.Name ILIKE ? ESCAPE '~'";
			params.add("%" + escape(partner.trim()) + "%");
		}
		if (author != null && !author.trim().isEmpty()) {
			sql += " AND a.Name ILIKE ? ESCAPE '~'";
			params.add("%" + escape(author.trim()) + "%");
		}
		sql = MRole.getDefault(ctx, false).addAccessSQL(
			sql, "t", true, false);
		// Transaction ID breaks ties on equal movement dates to keep pages stable.
		sql += " ORDER BY t.MovementDate DESC,t.M_Transaction_ID DESC "
			+ "LIMIT ? OFFSET ?";
		params.add(PAGE_SIZE);
		params.add(Math.max(0, offset));
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			DB.setParameters(ps, params.toArray());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Row row = new Row();
					// Column 1 is selected for ordering only; owner is the shipment partner and
					// kind the movement type.
					row.document = rs.getString(2);
					row.date = rs.getTimestamp(3);
					row.owner = rs.getString(4);
					row.author = rs.getString(5);
					row.identity = rs.getString(6);
					row.quantity = rs.getBigDecimal(7);
					row.kind = rs.getString(8);
					rows.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible consultar los movimientos físicos.",
				ex);
		}
		return rows;
	}

	/**
	 * Builds a subquery text listing the IDs of table in the session's client that the role may
	 * see; callers splice it into IN (...). The table name must be a fixed identifier, since it is
	 * concatenated into the SQL.
	 */
	private static String accessibleIds(Properties ctx, String table) {
		return MRole.getDefault(ctx, false).addAccessSQL(
			"SELECT " + table + "." + table + "_ID FROM " + table
				+ " WHERE " + table + ".AD_Client_ID="
				+ Env.getAD_Client_ID(ctx), table, true, false);
	}

	/**
	 * Runs before any column check in every query. It rejects orgId zero or negative, a missing
	 * role, or an org the role cannot access, and then requires CustodyGuard.installed.
	 */
	private static void requireScope(Properties ctx, int orgId) {
		MRole role = MRole.getDefault(ctx, false);
		if (orgId <= 0 || role == null
			|| !role.isOrgAccess(orgId, false)) {
			throw new AdempiereException(
				"La organizaci\u00f3n no est\u00e1 disponible para esta "
					+ "sesi\u00f3n.");
		}
		if (!CustodyGuard.installed(null)) {
			throw new AdempiereException(
				"Falta instalar la trazabilidad de bienes de terceros.");
		}
	}

	/**
	 * '~' is doubled first so the escapes added afterwards are not escaped again; for example
	 * 50%_a~b becomes 50~%~_a~~b, matching the ESCAPE '~' clauses.
	 */
	private static String escape(String value) {
		return value.replace("~", "~~").replace("%", "~%")
			.replace("_", "~_");
	}
}
