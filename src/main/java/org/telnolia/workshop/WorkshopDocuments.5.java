/*
 * Lists ERP documents tied to workshop orders for one of four document tables, returning one
 * display row per document and work order. documents checks the requested table and sends
 * requisitions and purchase orders to supplyDocuments, and internal-use inventories and sales
 * invoices to linkedDocuments. Both paths call WorkshopPolicy for the tables, columns and document
 * types they read, then run one query scoped to the context client. They skip rows the role cannot
 * reach by org or record, merge line-level rows by document and work order, and filter by status
 * scope, keeping at most 201 rows.
 */
package org.telnolia.workshop;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopDocuments {

	/**
	 * A null table becomes "" and fails the membership test, so every call either throws
	 * IllegalArgumentException or gets a list from one of the two private paths.
	 */
	public static List<WorkshopService.Row> documents(Properties ctx, String search, String status, String table) {
		String requested = table == null ? "" : table.trim();
		// Only these document tables can be listed.
		if (!Arrays.asList(
			"M_Requisition",
			"C_Order",
			"M_Inventory",
			"C_Invoice").contains(requested))
			throw new IllegalArgumentException("Tipo documental no disponible.");
		// Requisitions and purchase orders share one query because a purchase order is reached
		// only through a requisition line's C_OrderLine_ID.
		if ("M_Requisition".equals(requested)
				|| "C_Order".equals(requested))
			return supplyDocuments(ctx, search, status, requested);
		return linkedDocuments(ctx, search, status, requested);
	}

	private static List<WorkshopService.Row> supplyDocuments(Properties ctx, String search, String status,
			String table) {
		// Each call names exactly the tables and columns the SQL below joins or selects, so a new
		// column in the query needs a matching entry here.
		WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "DocumentNo",
				"AD_Org_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID",
				"M_RequisitionLine_ID");
		WorkshopPolicy.columns(ctx, "M_Requisition", false,
				"DocumentNo", "DocStatus", "IsApproved", "Description");
		WorkshopPolicy.columns(ctx, "M_RequisitionLine", false,
				"M_Requisition_ID",
				"C_OrderLine_ID",
				"C_BPartner_ID", "Qty");
		WorkshopPolicy.columns(ctx, "C_Order", false,
				"DocumentNo", "DocStatus", "C_BPartner_ID",
				"Description", "IsSOTrx");
		WorkshopPolicy.columns(ctx, "C_OrderLine", false,
				"C_Order_ID", "QtyOrdered", "QtyDelivered");
		WorkshopPolicy.columns(ctx, "C_BPartner", false,
				"Name");
		WorkshopPolicy.nativeDocument(ctx, "M_Requisition", 0, false, null);
		// Boolean.FALSE goes with the query's po.IsSOTrx='N' filter, which restricts this path to
		// purchase-side orders.
		WorkshopPolicy.nativeDocument(ctx, "C_Order", 0, false, Boolean.FALSE);
		String scope = documentScope(status);
		String term = search == null ? "" : search.trim();
		// The CTE unions requisition lines and purchase order lines reached from workshop
		// materials. Every joined record must share the work order's client and org, and the
		// partner is joined only at org 0 or the order's org. Otherwise partnerorg is 0 and a
		// fallback provider text is used. A requisition line is 'complete' once its order line has
		// delivered at least its Qty. Only a completed, approved requisition line with a partner
		// and no order line yet is eligible.
		String sql = "WITH docs AS ("
			+ "SELECT 'Solicitud de compra' type,'M_Requisition' table_name,r.M_Requisition_ID id,"
			+ "r.DocumentNo,r.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,"
			+ "a.AJ_WorkshopActivity_ID activityid,m.AJ_WorkshopMaterial_ID materialid,"
			+ "rl.M_RequisitionLine_ID childid,rl.C_BPartner_ID partnerid,"
			+ "COALESCE(bp.AD_Org_ID,0) partnerorg,COALESCE(bp.Name,'Sin proveedor sugerido') provider,"
			+ "COALESCE(r.Description,'') description,"
			+ "CASE WHEN rl.C_OrderLine_ID IS NOT NULL AND COALESCE(ol.QtyDelivered,0)>=rl.Qty THEN 'complete' "
			+ "WHEN r.DocStatus='CO' AND r.IsApproved='Y' THEN 'approved' ELSE 'pending' END linescope,"
			+ "CASE WHEN r.DocStatus='CO' AND r.IsApproved='Y' "
			+ "AND rl.C_OrderLine_ID IS NULL AND rl.C_BPartner_ID>0 THEN 'Y' ELSE 'N' END eligible"
			+ " FROM adempiere.AJ_WorkshopOrder o"
			+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID"
			+ " JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID"
			+ " JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID"
			+ " JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID"
			+ " LEFT JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID"
			+ " LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=rl.C_BPartner_ID"
			+ " AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)"
			+ " WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'"
			+ " AND rl.IsActive='Y' AND r.IsActive='Y' AND a.AD_Client_ID=o.AD_Client_ID"
			+ " AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID"
			+ " AND m.AD_Org_ID=o.AD_Org_ID AND rl.AD_Client_ID=o.AD_Client_ID"
			+ " AND rl.AD_Org_ID=o.AD_Org_ID AND r.AD_Client_ID=o.AD_Client_ID"
			+ " AND r.AD_Org_ID=o.AD_Org_ID"
			+ " UNION ALL"
			+ " SELECT 'Orden de compra','C_Order',po.C_Order_ID,po.DocumentNo,po.DocStatus,"
			+ "o.AJ_WorkshopOrder_ID,o.DocumentNo,o.AD_Org_ID,a.AJ_WorkshopActivity_ID,"
			+ "m.AJ_WorkshopMaterial_ID,ol.C_OrderLine_ID,po.C_BPartner_ID,"
			+ "COALESCE(bp.AD_Org_ID,0),COALESCE(bp.Name,'Sin proveedor'),COALESCE(po.Description,''),"
			+ "CASE WHEN po.DocStatus IN ('CO','CL') AND COALESCE(ol.QtyDelivered,0)>=ol.QtyOrdered "
			+ "THEN 'complete' WHEN po.DocStatus IN ('CO','CL') THEN 'approved' ELSE 'pending' END,'N'"
			+ " FROM adempiere.AJ_WorkshopOrder o"
			+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID"
			+ " JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID"
			+ " JOIN adempiere.M_RequisitionLine rl ON rl.M_RequisitionLine_ID=m.M_RequisitionLine_ID"
			+ " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID"
			+ " JOIN adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID"
			+ " LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=po.C_BPartner_ID"
			+ " AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)"
			+ " WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'"
			+ " AND rl.IsActive='Y' AND ol.IsActive='Y' AND po.IsActive='Y'"
			+ " AND po.IsSOTrx='N' AND a.AD_Client_ID=o.AD_Client_ID"
			+ " AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID"
			+ " AND m.AD_Org_ID=o.AD_Org_ID AND rl.AD_Client_ID=o.AD_Client_ID"
			+ " AND rl.AD_Org_ID=o.AD_Org_ID AND ol.AD_Client_ID=o.AD_Client_ID"
			+ " AND ol.AD_Org_ID=o.AD_Org_ID AND po.AD_Client_ID=o.AD_Client_ID"
			+ " AND po.AD_Org_ID=o.AD_Org_ID)"
			+ " SELECT * FROM docs WHERE (?='' OR table_name=?)"
			+ " AND (?='' OR DocumentNo ILIKE ? OR otno ILIKE ?"
			+ " OR provider ILIKE ? OR description ILIKE ?)"
			+ " ORDER BY DocumentNo DESC,id DESC LIMIT 1001";
		// The LinkedHashMap keeps the SQL order, newest DocumentNo first, while merging lines into
		// one row per key.
		Map<String, WorkshopService.Row> authorized = new LinkedHashMap<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		// Table IDs are resolved once, before the loop, for the per-row record access checks.
		int otTableId = MTable.getTable_ID("AJ_WorkshopOrder");
		int activityTableId = MTable.getTable_ID("AJ_WorkshopActivity");
		int materialTableId = MTable.getTable_ID("AJ_WorkshopMaterial");
		int requisitionTableId = MTable.getTable_ID(
				"M_Requisition");
		int requisitionLineTableId = MTable.getTable_ID(
				"M_RequisitionLine");
		int orderTableId = MTable.getTable_ID(
				"C_Order");
		int orderLineTableId = MTable.getTable_ID(
				"C_OrderLine");
		int partnerTableId = MTable.getTable_ID(
				"C_BPartner");
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// Nine placeholders in order: the client twice, once per union half, then the table
			// twice, the raw term once, and the %term% pattern four times.
			int i = 1;
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			// table is always M_Requisition or C_Order here, so the table_name filter keeps just
			// one half of the union.
			ps.setString(i++, table);
			ps.setString(i++, table);
			// The raw term feeds the ?='' test, so an empty search matches every row without using
			// the ILIKE patterns.
			ps.setString(i++, term);
			for (int index = 0; index < 4; index++)
				ps.setString(i++, "%" + term + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt("id");
					int otId = rs.getInt("otid");
					String sourceTable = rs.getString("table_name");
					// Any table_name other than M_Requisition is treated as C_Order, which holds
					// because the union yields only these two values.
					boolean requisition = "M_Requisition".equals(sourceTable);
					int nativeTableId = requisition ? requisitionTableId : orderTableId;
					int childTableId = requisition ? requisitionLineTableId : orderLineTableId;
					int partnerId = rs.getInt("partnerid");
					int partnerOrgId = rs.getInt("partnerorg");
					// A row is dropped unless the role reaches the work order's org, the partner's
					// org and every record on the path from work order to document line. The
					// partner checks run only when a partner is set.
					if (!role.isOrgAccess(rs.getInt("AD_Org_ID"), false)
							|| (partnerId > 0 && !role.isOrgAccess(partnerOrgId, false))
							|| !role.isRecordAccess(otTableId, otId, true)
							|| !role.isRecordAccess(activityTableId, rs.getInt("activityid"), true)
							|| !role.isRecordAccess(materialTableId, rs.getInt("materialid"), true)
							|| !role.isRecordAccess(childTableId, rs.getInt("childid"), true)
							|| !role.isRecordAccess(nativeTableId, id, true)
							|| (partnerId > 0 && !role.isRecordAccess(partnerTableId, partnerId, true)))
						continue;
					// One row per document and work order; further lines only merge scope and eligibility.
					String key = sourceTable + "#" + id + "#" + otId;
					// Example: requisition 1000 with three material lines for work order 55 gives
					// three SQL rows but one entry under "M_Requisition#1000#55". The later rows
					// only update scope and eligible.
					WorkshopService.Row existing = authorized.get(key);
					if (existing == null) {
						existing = new WorkshopService.Row();
						existing.put("type", rs.getString("type"));
						existing.put("table", sourceTable);
						existing.put("id", id);
						existing.put("documentno", rs.getString("DocumentNo"));
						existing.put("docstatus", rs.getString("DocStatus"));
						existing.put("otid", otId);
						existing.put("otno", rs.getString("otno"));
						String provider = rs.getString("provider");
						String description = rs.getString("description");
						existing.put("provider", provider);
						// A blank description falls back to the provider text, so a row always
						// shows at least the partner name or its fallback label.
						existing.put("description", description == null || description.trim().isEmpty()
								? provider
								: description.trim() + optional(" · ", provider));
						existing.put("scope", rs.getString("linescope"));
						existing.put("eligible", rs.getString("eligible"));
						authorized.put(key, existing);
					} else {
						existing.put("scope", mergeScope(existing.text("scope"),
								rs.getString("linescope")));
						// Eligibility is sticky: once any line of the document is eligible, later
						// 'N' lines cannot clear it.
						if ("Y".equals(rs.getString("eligible")))
							existing.put("eligible", "Y");
					}
				}
			}
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones, such as SQL errors, are
			// wrapped with a workshop-specific message.
			throw e instanceof RuntimeException runtime
				? runtime
				: new AdempiereException("No fue posible consultar el abastecimiento del taller.", e);
		}
		// The role is required again after the query; its result is not used here.
		WorkshopPolicy.require(ctx, false);
		List<WorkshopService.Row> rows = new ArrayList<>();
		for (WorkshopService.Row row : authorized.values()) {
			String rowScope = row.text("scope");
			// 'all' keeps every row. 'pending' keeps anything not 'complete', so approved rows are
			// included. Any other scope must equal the row's merged scope exactly.
			boolean matches = "all".equals(scope)
				|| ("pending".equals(scope) && !"complete".equals(rowScope))
				|| scope.equals(rowScope);
			if (matches) rows.add(row);
			// The SQL limit of 1001 counts line rows before merging, while this cap of 201 counts
			// merged, filtered rows.
			if (rows.size() == 201) break;
		}
		return rows;
	}

	/**
	 * Unlike supplyDocuments, rows here are never eligible, and repeated keys keep only the first
	 * SQL row.
	 */
	private static List<WorkshopService.Row> linkedDocuments(Properties ctx, String search, String status,
			String table) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "DocumentNo",
				"AD_Org_ID");
		String scope = documentScope(status);
		String term = search == null ? "" : search.trim();
		// Any table other than M_Inventory falls to the invoice branch; documents only ever passes
		// C_Invoice here.
		boolean inventory = "M_Inventory".equals(table);
		String sql;
		if (inventory) {
			WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
					"AJ_WorkshopOrder_ID");
			WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
					"AJ_WorkshopActivity_ID",
					"M_InventoryLine_ID");
			WorkshopPolicy.columns(ctx, "M_Inventory", false, "DocumentNo", "DocStatus",
					"Description");
			WorkshopPolicy.columns(ctx, "M_InventoryLine", false, "M_Inventory_ID");
			WorkshopPolicy.nativeDocument(ctx, "M_Inventory", 0, false, null);
			// Inventory documents are found through workshop material lines. The scope comes from
			// the header DocStatus alone: VO or RE is 'historical', CO or CL is 'complete', AP is
			// 'approved', and anything else is 'pending'.
			sql = """
				SELECT 'Consumo interno' type,'M_Inventory' table_name,i.M_Inventory_ID id,
				i.DocumentNo,i.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,
				a.AJ_WorkshopActivity_ID activityid,m.AJ_WorkshopMaterial_ID materialid,
				il.M_InventoryLine_ID childid,0 partnerid,0 partnerorg,'' provider,
				COALESCE(i.Description,'') description,
				CASE WHEN i.DocStatus IN ('VO','RE') THEN 'historical'
				WHEN i.DocStatus IN ('CO','CL') THEN 'complete'
				WHEN i.DocStatus='AP' THEN 'approved' ELSE 'pending' END linescope,'N' eligible
				FROM adempiere.AJ_WorkshopOrder o
				JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopOrder_ID=o.AJ_WorkshopOrder_ID
				JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID
				JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID
				JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID
				WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND a.IsActive='Y' AND m.IsActive='Y'
				AND il.IsActive='Y' AND i.IsActive='Y' AND a.AD_Client_ID=o.AD_Client_ID
				AND a.AD_Org_ID=o.AD_Org_ID AND m.AD_Client_ID=o.AD_Client_ID
				AND m.AD_Org_ID=o.AD_Org_ID AND il.AD_Client_ID=o.AD_Client_ID
				AND il.AD_Org_ID=o.AD_Org_ID AND i.AD_Client_ID=o.AD_Client_ID
				AND i.AD_Org_ID=o.AD_Org_ID
				AND (?='' OR i.DocumentNo ILIKE ? OR o.DocumentNo ILIKE ? OR i.Description ILIKE ?)
				ORDER BY i.DocumentNo DESC,i.M_Inventory_ID DESC LIMIT 201""";
		} else {
			WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false,
					"C_Invoice_ID");
			WorkshopPolicy.columns(ctx, "C_Invoice", false, "DocumentNo", "DocStatus",
					"Description", "C_BPartner_ID", "IsSOTrx");
			WorkshopPolicy.columns(ctx, "C_BPartner",
					false, "Name");
			// Boolean.TRUE goes with the query's inv.IsSOTrx='Y', so only sales invoices are
			// listed.
			WorkshopPolicy.nativeDocument(ctx, "C_Invoice", 0, false, Boolean.TRUE);
			// An invoice links directly from the work order's C_Invoice_ID. Activity, material and
			// child ids are therefore returned as 0, which skips their access checks below.
			sql = """
				SELECT 'Factura de venta' type,'C_Invoice' table_name,inv.C_Invoice_ID id,
				inv.DocumentNo,inv.DocStatus,o.AJ_WorkshopOrder_ID otid,o.DocumentNo otno,o.AD_Org_ID,
				0 activityid,0 materialid,0 childid,inv.C_BPartner_ID partnerid,
				COALESCE(bp.AD_Org_ID,0) partnerorg,COALESCE(bp.Name,'') provider,
				COALESCE(inv.Description,'') description,
				CASE WHEN inv.DocStatus IN ('VO','RE') THEN 'historical'
				WHEN inv.DocStatus IN ('CO','CL') THEN 'complete'
				WHEN inv.DocStatus='AP' THEN 'approved' ELSE 'pending' END linescope,'N' eligible
				FROM adempiere.AJ_WorkshopOrder o
				JOIN adempiere.C_Invoice inv ON inv.C_Invoice_ID=o.C_Invoice_ID
				LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=inv.C_BPartner_ID
				AND bp.AD_Client_ID=o.AD_Client_ID AND bp.AD_Org_ID IN (0,o.AD_Org_ID)
				WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND inv.IsActive='Y' AND inv.IsSOTrx='Y'
				AND inv.AD_Client_ID=o.AD_Client_ID AND inv.AD_Org_ID=o.AD_Org_ID
				AND (?='' OR inv.DocumentNo ILIKE ? OR o.DocumentNo ILIKE ?
				OR bp.Name ILIKE ? OR inv.Description ILIKE ?)
				ORDER BY inv.DocumentNo DESC,inv.C_Invoice_ID DESC LIMIT 201""";
		}
		Map<String, WorkshopService.Row> authorized = new LinkedHashMap<>();
		MRole role = WorkshopPolicy.require(ctx, false);
		int otTableId = MTable.getTable_ID("AJ_WorkshopOrder");
		int activityTableId = MTable.getTable_ID("AJ_WorkshopActivity");
		int materialTableId = MTable.getTable_ID("AJ_WorkshopMaterial");
		int nativeTableId = MTable.getTable_ID(table);
		// The invoice path has no child table; its id 0 is never used, because childid is always 0
		// there.
		int childTableId = inventory ? MTable.getTable_ID("M_InventoryLine") : 0;
		int partnerTableId = MTable.getTable_ID(
				"C_BPartner");
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// Inventory binds five placeholders (client, term, three patterns); the invoice path
			// binds six, with one more pattern for the partner name.
			int i = 1;
			ps.setInt(i++, Env.getAD_Client_ID(ctx));
			ps.setString(i++, term);
			ps.setString(i++, "%" + term + "%");
			ps.setString(i++, "%" + term + "%");
			// This extra pattern fills the invoice query's bp.Name test; the final pattern always
			// matches the description.
			if (!inventory)
				ps.setString(i++, "%" + term + "%");
			ps.setString(i++, "%" + term + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt("id");
					int otId = rs.getInt("otid");
					int activityId = rs.getInt("activityid");
					int materialId = rs.getInt("materialid");
					int childId = rs.getInt("childid");
					int partnerId = rs.getInt("partnerid");
					int partnerOrgId = rs.getInt("partnerorg");
					// The activity, material and child checks run only for positive ids. The
					// partner's org and record are checked only when an invoice carries a partner.
					if (!role.isOrgAccess(rs.getInt("AD_Org_ID"), false)
							|| !role.isRecordAccess(otTableId, otId, true)
							|| (activityId > 0
									&& !role.isRecordAccess(activityTableId, activityId, true))
							|| (materialId > 0
									&& !role.isRecordAccess(materialTableId, materialId, true))
							|| (childId > 0 && !role.isRecordAccess(childTableId, childId, true))
							|| !role.isRecordAccess(nativeTableId, id, true)
							|| (partnerId > 0 && (!role.isOrgAccess(partnerOrgId, false)
							|| !role.isRecordAccess(partnerTableId, partnerId, true))))
						continue;
					// Inventory gives one SQL row per line, so a document with several lines for
					// the same work order keeps only its first row.
					String key = table + "#" + id + "#" + otId;
					WorkshopService.Row existing = authorized.get(key);
					if (existing == null) {
						existing = new WorkshopService.Row();
						existing.put("type", rs.getString("type"));
						existing.put("table", table);
						existing.put("id", id);
						existing.put("documentno", rs.getString("DocumentNo"));
						existing.put("docstatus", rs.getString("DocStatus"));
						existing.put("otid", otId);
						existing.put("otno", rs.getString("otno"));
						String provider = rs.getString("provider");
						String description = rs.getString("description");
						existing.put("provider", provider);
						existing.put("description", description == null || description.trim().isEmpty()
								? provider
								: description.trim() + optional(" · ", provider));
						existing.put("scope", rs.getString("linescope"));
						// Neither document type here offers eligibility, so the value is fixed at
						// 'N'.
						existing.put("eligible", "N");
						authorized.put(key, existing);
					}
				}
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException runtime
				? runtime
				: new AdempiereException("No fue posible consultar los documentos ERP del taller.", e);
		}
		WorkshopPolicy.require(ctx, false);
		List<WorkshopService.Row> rows = new ArrayList<>();
		for (WorkshopService.Row row : authorized.values()) {
			String rowScope = row.text("scope");
			// Scopes match exactly here, so 'pending' excludes approved documents, unlike the
			// supply path.
			if ("all".equals(scope) || scope.equals(rowScope)) rows.add(row);
			if (rows.size() == 201) break;
		}
		return rows;
	}

}
