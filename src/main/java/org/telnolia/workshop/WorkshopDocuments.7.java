package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MRequisition;
import org.compiere.model.MRequisitionLine;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Static helpers for workshop orders, all working inside the caller's transaction name tx. They
 * resolve document types, lock and validate materials, locators, stock and attribute instances,
 * total warehouse stock and pending purchase supply, and check whether an order is ready to
 * invoice.
 */
public final class WorkshopDocuments {

	/**
	 * A configured ConsumptionDocType_ID takes priority and the query below is only a fallback.
	 * Whichever ID is chosen is then re-checked, so an unsuitable configured ID raises an error;
	 * it is never silently replaced by the fallback.
	 */
	private static int consumptionDocumentType(Properties ctx,int organization,String tx) {
		int id=configuredDocumentType(ctx,organization,"ConsumptionDocType_ID",tx);
		WorkshopPolicy.columns(ctx,"C_DocType",false,"DocBaseType","Description","IsActive");
		// The fallback takes an active MMI type whose description contains "Consumo" in any case.
		// AD_Org_ID DESC ranks the organization's own types before organization 0, then default
		// types, then the lowest ID.
		if(id <= 0)id=DB.getSQLValueEx(tx,"SELECT C_DocType_ID FROM adempiere.C_DocType WHERE "+"AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y' AND "+"DocBaseType='MMI' AND Description ILIKE '%Consumo%' ORDER BY "+"AD_Org_ID DESC,IsDefault DESC,C_DocType_ID LIMIT 1",Env.getAD_Client_ID(ctx),organization);
		// A result of zero or below means neither the configuration nor the fallback found a type.
		if(id <= 0)throw new AdempiereException("Configura el tipo de consumo en los predeterminados del taller.");
		PO type=authorizedChild(ctx,"C_DocType",id,tx);
		// This rejects the type if it is inactive, is not MMI, lacks "consumo" in its lowercased
		// description, or belongs to an organization other than 0 or the given one.
		if(!type.isActive() || !"MMI".equals(type.get_ValueAsString("DocBaseType")) || !type.get_ValueAsString("Description").toLowerCase(Locale.ROOT).contains("consumo") || (type.getAD_Org_ID() != 0 && type.getAD_Org_ID() != organization))throw new AdempiereException("Selecciona un tipo de consumo interno activo de la organización.");
		return id;
	}

	/**
	 * Returns the last positive value of field across the applicable active workshop
	 * configurations, or 0 when none has one.
	 */
	private static int configuredDocumentType(Properties ctx,int organization,
			String field,String tx) {
		// Only the two document-type columns are accepted. Any other name fails with
		// IllegalArgumentException before any query runs.
		if(!Arrays.asList("C_DocType_ID","ConsumptionDocType_ID").contains(field))
			throw new IllegalArgumentException("Predeterminado no disponible.");
		WorkshopPolicy.columns(ctx,"AJ_WorkshopConfig",false,field,"IsActive",
				"AD_Org_ID","WorkshopOrg_ID");
		int configured=0;
		// Organization-0 rows qualify only when WorkshopOrg_ID is null or equals the organization.
		// Because of ORDER BY AD_Org_ID, organization-0 rows are read first, so an
		// organization-specific value replaces them. Example: an org-0 row holding 100 and an
		// org-5 row holding 200 give 200. If the org-5 value is 0, the result stays 100.
		try(PreparedStatement p=DB.prepareStatement(
				"SELECT AJ_WorkshopConfig_ID FROM adempiere.AJ_WorkshopConfig WHERE "+
						"AD_Client_ID=? AND AD_Org_ID IN (0,?) AND (AD_Org_ID<>0 OR "+
						"WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?) AND IsActive='Y' "+
						"ORDER BY AD_Org_ID,AJ_WorkshopConfig_ID",tx)){
			p.setInt(1,Env.getAD_Client_ID(ctx));
			p.setInt(2,organization);p.setInt(3,organization);
			try(ResultSet rows=p.executeQuery()){
				while(rows.next()){
					PO config=MTable.get(ctx,"AJ_WorkshopConfig").
							getPO(rows.getInt(1),tx);
					// Each configuration row goes through WorkshopPolicy.record before its value
					// is read.
					WorkshopPolicy.record(ctx,config,false);
					// later rows (organization-specific) override earlier ones
					if(config.get_ValueAsInt(field) > 0)
						configured=config.get_ValueAsInt(field);
				}
			}
		}catch(SQLException ex){
			// The checked SQLException is wrapped, so callers only deal with AdempiereException.
			throw new AdempiereException(
					"No se pudieron consultar los tipos de documento del taller.",
					ex);
		}
		return configured;
	}

	/**
	 * Confirms that the material belongs to an active activity of this order, in the order's
	 * client and organization. FOR UPDATE OF m then keeps the material row, not the activity row,
	 * locked until the transaction ends.
	 */
	private static PO lockedMaterial(Properties ctx,PO order,int materialId,
			String tx) {
		final String sql="SELECT m.AJ_WorkshopMaterial_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"m.AJ_WorkshopMaterial_ID=? AND a.AJ_WorkshopOrder_ID=? AND "+
				"m.AD_Client_ID=? AND m.AD_Org_ID=? AND "+
				"a.AD_Client_ID=m.AD_Client_ID AND a.AD_Org_ID=m.AD_Org_ID AND "+
				"m.IsActive='Y' AND a.IsActive='Y' FOR UPDATE OF m";
		// With no matching row the query does not return materialId, so a material that was moved,
		// deactivated or belongs to another order is rejected here.
		if(DB.getSQLValueEx(tx,sql,materialId,order.get_ID(),order.getAD_Client_ID(),
				order.getAD_Org_ID()) != materialId)
			throw new AdempiereException("El material ya no pertenece a la OT.");
		PO material=MTable.get(ctx,"AJ_WorkshopMaterial").getPO(materialId,tx);
		WorkshopPolicy.record(ctx,material,true);
		return material;
	}

	/**
	 * Checks run in a fixed order: required IDs, then a stocked item product, then the locator
	 * inside the warehouse, then attribute-instance consistency. Only after all of these are the
	 * storage rows locked.
	 */
	private static void requireStockOrigin(Properties ctx,PO order,int productId,
			int warehouseId,int locatorId,int asiId,String tx) {
		if(productId <= 0 || warehouseId <= 0 || locatorId <= 0)
			throw new AdempiereException(
					"Producto, almacén y ubicación son obligatorios para consumir.");
		MProduct product=stockedProduct(ctx,order,productId,tx);
		WorkshopPolicy.columns(ctx,"M_Locator",false,"M_Warehouse_ID","IsActive");
		// The warehouse must belong to the order's client and to organization 0 or the order's
		// organization. The locator must be active and sit in that warehouse.
		if(DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_Locator l JOIN "+
				"adempiere.M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID WHERE "+
				"l.M_Locator_ID=? AND l.M_Warehouse_ID=? AND l.IsActive='Y' AND "+
				"w.AD_Client_ID=? AND w.AD_Org_ID IN (0,?)",locatorId,warehouseId,
				order.getAD_Client_ID(),order.getAD_Org_ID()) != 1)
			throw new AdempiereException(
					"La ubicación no pertenece al almacén de la OT.");
		authorizedChild(ctx,"M_Locator",locatorId,tx);
		// Counts whether the product's attribute set uses instance attributes. A product without
		// an attribute set joins no row and counts 0.
		int requiresAsi=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_Product p JOIN "+
				"adempiere.M_AttributeSet a ON a.M_AttributeSet_ID=p.M_AttributeSet_ID "+
				"WHERE p.M_Product_ID=? AND a.IsInstanceAttribute='Y'",productId);
		// These two checks make the ASI mandatory exactly when the attribute set requires it, and
		// forbidden otherwise.
		if(requiresAsi > 0 && asiId <= 0)
			throw new AdempiereException("Seleccione los atributos del producto.");
		if(requiresAsi == 0 && asiId > 0)
			throw new AdempiereException(
					"El producto no admite atributos de instancia.");
		if(asiId > 0){
			WorkshopPolicy.columns(ctx,"M_AttributeSetInstance",false,
					"M_AttributeSet_ID","Description");
			// The instance must belong to the product's attribute set and to client 0 or the
			// order's client, and to organization 0 or the order's organization.
			int validAsi=DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
					"adempiere.M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=? "+
					"AND M_AttributeSet_ID=? AND AD_Client_ID IN (0,?) AND "+
					"AD_Org_ID IN (0,?)",asiId,
					product.getM_AttributeSet_ID(),order.getAD_Client_ID(),
					order.getAD_Org_ID());
			if(validAsi != 1)throw new AdempiereException(
					"Los atributos no corresponden al producto y organización.");
			authorizedChild(ctx,"M_AttributeSetInstance",asiId,tx);
		}
		// locks the matching storage rows for the rest of the transaction
		String stock="SELECT 1 FROM adempiere.M_Storage s WHERE s.M_Locator_ID=? AND "+
				"s.M_Product_ID=? AND COALESCE(s.M_AttributeSetInstance_ID,0)=? "+
				"FOR UPDATE";
		// The rows are read only to take the locks. When no storage row exists, nothing is locked
		// and no error is raised.
		try(PreparedStatement statement=DB.prepareStatement(stock,tx)){
			statement.setInt(1,locatorId);statement.setInt(2,productId);
			// Math.max maps a missing ASI to 0, matching the COALESCE. A product without instance
			// attributes therefore matches storage rows whose instance is null or 0.
			statement.setInt(3,Math.max(0,asiId));
			try(ResultSet rows=statement.executeQuery()){while(rows.next()){}}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar la existencia del producto.",
							failure);
		}
	}

	/**
	 * Chooses an active locator in the warehouse, preferring one where on-hand minus reserved
	 * quantity for the product is above zero, then the lowest ID. The LEFT JOIN keeps locators
	 * that have no storage; they count as 0 and rank after stocked ones.
	 */
	private static int defaultLocator(PO order,int productId,int warehouseId,
			String tx) {
		int id=DB.getSQLValueEx(tx,"SELECT l.M_Locator_ID FROM "+
				"adempiere.M_Locator l LEFT JOIN "+
				"adempiere.M_Storage s ON s.M_Locator_ID=l.M_Locator_ID AND "+
				"s.M_Product_ID=? WHERE l.M_Warehouse_ID=? AND l.AD_Client_ID=? "+
				"AND l.AD_Org_ID IN (0,?) AND l.IsActive='Y' ORDER BY CASE WHEN "+
				"COALESCE(s.QtyOnHand,0)-COALESCE(s.QtyReserved,0)>0 THEN 0 ELSE 1 "+
				"END,l.M_Locator_ID LIMIT 1",productId,warehouseId,
				order.getAD_Client_ID(),order.getAD_Org_ID());
		// A negative result from the query is normalized to 0, which callers receive as "no
		// locator".
		return id > 0 ? id : 0;
	}

	private static MProduct activeProduct(Properties ctx,PO order,int productId,
			String tx) {
		// WorkshopPolicy.nativeDocument runs before the product is loaded, so its outcome comes
		// before any product checks.
		WorkshopPolicy.nativeDocument(ctx,"M_Product",productId,false,null,tx);
		MProduct product=new MProduct(ctx,productId,tx);
		// An ID of zero or below after loading means the product does not exist. A product from
		// another client or an inactive one is treated the same way.
		if(product.getM_Product_ID() <= 0 ||
				product.getAD_Client_ID() != order.getAD_Client_ID() ||
				!product.isActive())
			throw new AdempiereException("El producto ya no está disponible.");
		return product;
	}

	private static MProduct stockedProduct(Properties ctx,PO order,int productId,
			String tx) {
		MProduct product=activeProduct(ctx,order,productId,tx);
		// Both conditions must hold, so a stocked service or an unstocked item is rejected.
		if(product.isStocked() && MProduct.PRODUCTTYPE_Item
				.equals(product.getProductType()))return product;
		throw new AdempiereException(
				"El material debe ser un producto de inventario con stock.");
	}

	private static MProduct serviceProduct(Properties ctx,PO order,int productId,
			String tx) {
		MProduct product=activeProduct(ctx,order,productId,tx);
		// This is the reverse of stockedProduct: the product must be unstocked and of service
		// type.
		if(!product.isStocked() && MProduct.PRODUCTTYPE_Service
				.equals(product.getProductType()))return product;
		throw new AdempiereException(
				"La actividad debe usar un producto de tipo servicio sin stock.");
	}

	/**
	 * Loads and locks every active material of the order that uses the given product, and returns
	 * an empty list when there are none.
	 */
	private static List<PO> sameProductMaterials(Properties ctx,PO order,
			int productId,String tx) {
		List<PO> result=new ArrayList<>();
		// Taking the row locks in material-ID order means concurrent callers acquire them in the
		// same sequence.
		final String sql="SELECT m.AJ_WorkshopMaterial_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND m.M_Product_ID=? AND "+
				"a.AD_Client_ID=? AND a.AD_Org_ID=? AND "+
				"m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "+
				"a.IsActive='Y' AND m.IsActive='Y' ORDER BY "+
				"m.AJ_WorkshopMaterial_ID FOR UPDATE OF m";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,order.get_ID());statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next()){
					PO row=MTable.get(ctx,"AJ_WorkshopMaterial").
							getPO(rows.getInt(1),tx);
					WorkshopPolicy.record(ctx,row,true);
					result.add(row);
				}
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular la demanda del material.",
							failure);
		}
		return result;
	}

	/**
	 * Sums on-hand minus reserved quantity over the product's storage rows in the warehouse's
	 * active locators, locking those rows. Rows with a negative balance reduce the total. Example:
	 * rows of 10-2 and -3 give 5. The result can itself be negative.
	 */
	private static BigDecimal warehouseStock(PO order,int productId,
			int warehouseId,String tx) {
		BigDecimal result=Env.ZERO;
		final String sql="SELECT s.QtyOnHand-COALESCE(s.QtyReserved,0) FROM "+
				"adempiere.M_Storage s JOIN "+
				"adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID WHERE "+
				"l.M_Warehouse_ID=? AND s.M_Product_ID=? AND l.AD_Client_ID=? "+
				"AND l.AD_Org_ID IN (0,?) AND l.IsActive='Y' FOR UPDATE OF s";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,warehouseId);statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next())result=result.add(rows.getBigDecimal(1));
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular el stock del almacén.",
							failure);
		}
		return result;
	}

	/**
	 * Totals the quantity still expected from requisition lines linked to this order's active
	 * materials for the product. It skips inactive lines and requisitions that are voided,
	 * reversed or in another organization.
	 */
	private static BigDecimal pendingSupply(PO order,int productId,String tx) {
		// A line not yet on a purchase order counts its full Qty. An ordered line counts min(Qty,
		// max(ordered minus delivered, 0)), or 0 when its purchase order is voided or reversed.
		// Example: Qty 10, ordered 8, delivered 3 gives min(10, 5) = 5. DISTINCT stops a line
		// shared by several materials from being counted twice.
		final String sql="SELECT COALESCE(SUM(x.pending),0) FROM "+
				"(SELECT rl.M_RequisitionLine_ID,CASE WHEN rl.C_OrderLine_ID IS "+
				"NULL THEN rl.Qty WHEN po.DocStatus NOT IN ('VO','RE') THEN "+
				"LEAST(rl.Qty,GREATEST(ol.QtyOrdered-COALESCE(ol.QtyDelivered,0),"+
				"0)) ELSE 0 END pending FROM "+
				"adempiere.M_RequisitionLine rl JOIN "+
				"adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "+
				"LEFT JOIN "+
				"adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=rl.C_OrderLine_ID "+
				"LEFT JOIN "+
				"adempiere.C_Order po ON po.C_Order_ID=ol.C_Order_ID WHERE "+
				"rl.M_RequisitionLine_ID IN (SELECT DISTINCT "+
				"m.M_RequisitionLine_ID FROM "+
				"adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND m.M_Product_ID=? AND "+
				"a.AD_Client_ID=? AND a.AD_Org_ID=? AND m.IsActive='Y' AND "+
				"a.IsActive='Y' AND m.M_RequisitionLine_ID IS NOT NULL) AND "+
				"rl.AD_Client_ID=? AND r.AD_Client_ID=? AND r.AD_Org_ID=? AND "+
				"rl.IsActive='Y' AND r.DocStatus NOT IN ('VO','RE')) x";
		try(PreparedStatement statement=DB.prepareStatement(sql,tx)){
			statement.setInt(1,order.get_ID());statement.setInt(2,productId);
			statement.setInt(3,order.getAD_Client_ID());
			statement.setInt(4,order.getAD_Org_ID());
			// Parameters 5 to 7 restrict the requisition line's client and the requisition's
			// client and organization. Parameters 1 to 4 apply to the material subquery.
			statement.setInt(5,order.getAD_Client_ID());
			statement.setInt(6,order.getAD_Client_ID());
			statement.setInt(7,order.getAD_Org_ID());
			try(ResultSet row=statement.executeQuery()){
				BigDecimal value=row.next() ? row.getBigDecimal(1) : Env.ZERO;
				// A null sum or a negative sum is reported as zero.
				return value == null ? Env.ZERO : value.max(Env.ZERO);
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible calcular las compras pendientes.",
							failure);
		}
	}

	/**
	 * True only for an active line whose requisition is still a draft in the order's organization
	 * and which is not yet tied to a purchase order line, so it can still be edited.
	 */
	private static boolean isReusableDraftLine(PO order,int lineId,String tx) {
		return DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM "+
				"adempiere.M_RequisitionLine rl JOIN "+
				"adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "+
				"WHERE rl.M_RequisitionLine_ID=? AND rl.AD_Client_ID=? AND "+
				"r.AD_Org_ID=? AND r.DocStatus='DR' AND rl.C_OrderLine_ID IS "+
				"NULL AND rl.IsActive='Y'",lineId,order.getAD_Client_ID(),
				order.getAD_Org_ID())==1;
	}

	/**
	 * Materials that already point to a requisition line keep it. The others get lineId and are
	 * saved one by one, so a failed save leaves the earlier rows already updated in tx.
	 */
	private static void linkUnlinkedMaterials(List<PO> materials,int lineId) {
		for(PO row : materials){
			if(row.get_ValueAsInt("M_RequisitionLine_ID") > 0)continue;
			row.set_ValueOfColumn("M_RequisitionLine_ID",lineId);row.saveEx();
		}
	}

	/**
	 * Mismatches return false instead of throwing. This covers a line that is missing, inactive,
	 * in another client or for a different product, and a requisition that is voided, reversed or
	 * in another organization. Draft and completed requisitions are accepted.
	 */
	private static boolean activeRequisitionLine(Properties ctx,PO order,
			PO material,int lineId,String tx) {
		MRequisitionLine line=new MRequisitionLine(ctx,lineId,tx);
		if(line.getM_RequisitionLine_ID()<=0||!line.isActive()||
				line.getAD_Client_ID()!=order.getAD_Client_ID()||
				line.getM_Product_ID()!=material.get_ValueAsInt("M_Product_ID"))
			return false;
		MRequisition requisition=line.getParent();
		if(requisition.getAD_Org_ID()!=order.getAD_Org_ID()||
				MRequisition.DOCSTATUS_Voided.equals(requisition.getDocStatus())||
				MRequisition.DOCSTATUS_Reversed.equals(requisition.getDocStatus()))
			return false;
		// WorkshopPolicy.nativeDocument is reached only after every check has passed, so it runs
		// only for a requisition that can still be used.
		WorkshopPolicy.nativeDocument(ctx,"M_Requisition",
				requisition.getM_Requisition_ID(),false,null,tx);
		return true;
	}

	/**
	 * Locks all active activities of the order in ID order and requires at least one with IsDone
	 * set. It then locks every active material of the order. Each activity and material row goes
	 * through authorizedChild, whether done or not.
	 */
	private static void validateInvoiceReadiness(Properties ctx,PO order,
			String tx) {
		WorkshopPolicy.columns(ctx,"AJ_WorkshopActivity",false,
				"AJ_WorkshopOrder_ID","IsDone");
		WorkshopPolicy.columns(ctx,"AJ_WorkshopMaterial",false,
				"AJ_WorkshopActivity_ID","IsConsumed");
		int activities=0;
		final String activitySql="SELECT AJ_WorkshopActivity_ID,IsDone FROM "+
				"adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND "+
				"AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' ORDER BY "+
				"AJ_WorkshopActivity_ID FOR UPDATE";
		try(PreparedStatement statement=DB.prepareStatement(activitySql,tx)){
			statement.setInt(1,order.get_ID());
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next()){
					authorizedChild(ctx,"AJ_WorkshopActivity",rows.getInt(1),tx);
					if("Y".equals(rows.getString(2)))activities++;
				}
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar las actividades de la OT.",
							failure);
		}
		// The order is rejected when it has no activities, or when none of its activities is done.
		if(activities==0)throw new AdempiereException(
				"La OT debe tener al menos una actividad terminada para facturar.");
		final String materialSql="SELECT m.AJ_WorkshopMaterial_ID,m.IsConsumed "+
				"FROM adempiere.AJ_WorkshopMaterial m JOIN "+
				"adempiere.AJ_WorkshopActivity a ON "+
				"a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE "+
				"a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND "+
				"a.AD_Org_ID=? AND a.IsActive='Y' AND "+
				"m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "+
				"m.IsActive='Y' ORDER BY m.AJ_WorkshopMaterial_ID FOR UPDATE OF m";
		// Materials are locked only after the activity check has passed, so an order with nothing
		// done fails before any material row is locked.
		try(PreparedStatement statement=DB.prepareStatement(materialSql,tx)){
			statement.setInt(1,order.get_ID());
			statement.setInt(2,order.getAD_Client_ID());
			statement.setInt(3,order.getAD_Org_ID());
			try(ResultSet rows=statement.executeQuery()){
				while(rows.next())authorizedChild(ctx,"AJ_WorkshopMaterial",
						rows.getInt(1),tx);
			}
		}catch(Exception failure){
			throw failure instanceof RuntimeException
					? (RuntimeException)failure
					: new AdempiereException(
							"No fue posible validar los materiales de la OT.",
							failure);
		}
	}
}
