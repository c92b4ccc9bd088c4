/*
 * Turns finished workshop-order work into sales invoice lines and keeps any source row from being
 * billed twice. The activity and material queries share one NOT EXISTS fragment. It hides rows
 * that an active, non-voided, non-reversed sales invoice line already traces, whether that invoice
 * belongs to the same order or is the order's current invoice. Every line created here stores the
 * activity or material id that this fragment later looks for. Both line builders read rows for the
 * order's client and organization, skip zero quantities and pass each row to one line factory,
 * which settles the charge, unit, quantity precision, price and tax before saving. A trace check
 * counts invoice lines without a valid origin, and a helper picks a vendor's preferred active
 * address.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPricing;
import org.compiere.model.MUOM;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopDocuments {

	/**
	 * SQL condition that is true when the source row is not yet billed on an active sales invoice of the
	 * same order. The trace column is checked against a fixed list because it is concatenated into the SQL.
	 * The returned fragment expects one parameter: the order's current invoice id.
	 */
	private static String unbilledSource(String source, String trace, String owner) {
		if (!Arrays.asList("AJ_WorkshopActivity_ID", "AJ_WorkshopMaterial_ID").contains(trace))
			throw new IllegalArgumentException("Origen de factura no válido.");
		// The owner alias must expose AD_Client_ID, AD_Org_ID and AJ_WorkshopOrder_ID. A line
		// counts as billing the source only when both the line and its invoice match that row's
		// client and organization.
		return "NOT EXISTS(SELECT 1 FROM adempiere.C_InvoiceLine billed"
				+ " JOIN adempiere.C_Invoice bill ON bill.C_Invoice_ID=billed.C_Invoice_ID"
				+ " WHERE billed." + trace + "=" + source + " AND billed.IsActive='Y'"
				+ " AND billed.AD_Client_ID=" + owner + ".AD_Client_ID"
				+ " AND billed.AD_Org_ID=" + owner + ".AD_Org_ID AND bill.AD_Client_ID=" + owner + ".AD_Client_ID"
				+ " AND bill.AD_Org_ID=" + owner + ".AD_Org_ID AND bill.IsActive='Y' AND bill.IsSOTrx='Y'"
				+ " AND bill.DocStatus NOT IN('VO','RE')"
				+ " AND (bill.AJ_WorkshopOrder_ID=" + owner + ".AJ_WorkshopOrder_ID OR bill.C_Invoice_ID=?))";
	}

	/**
	 * Counts activities with positive StandardHours and materials with positive QtyPlanned, both
	 * under done, active activities of the order, that no sales invoice bills yet. UNION ALL keeps
	 * an activity and a material that share an id value from collapsing into one counted row.
	 */
	private static int countUnbilledSources(PO order, String tx) {
		final String sql = "SELECT COUNT(*) FROM ("
				+ "SELECT a.AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity a"
				+ " WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=? AND a.IsActive='Y'"
				+ " AND a.IsDone='Y' AND a.StandardHours>0 AND "
				+ unbilledSource("a.AJ_WorkshopActivity_ID", "AJ_WorkshopActivity_ID", "a")
				+ " UNION ALL"
				+ " SELECT m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? AND a.AD_Org_ID=?"
				+ " AND a.IsActive='Y' AND a.IsDone='Y' AND m.AD_Client_ID=a.AD_Client_ID"
				+ " AND m.AD_Org_ID=a.AD_Org_ID AND m.IsActive='Y' AND m.QtyPlanned>0 AND "
				+ unbilledSource("m.AJ_WorkshopMaterial_ID", "AJ_WorkshopMaterial_ID", "a")
				+ ") due";
		// Values follow placeholder order: order id, client, org, then the current invoice id for
		// the unbilled fragment, repeated once for each UNION branch. When the order has no
		// invoice, 0 is passed, so only the AJ_WorkshopOrder_ID test can match.
		return DB.getSQLValueEx(tx, sql, order.get_ID(), order.getAD_Client_ID(), order.getAD_Org_ID(),
				order.get_ValueAsInt("C_Invoice_ID"), order.get_ID(), order.getAD_Client_ID(),
				order.getAD_Org_ID(), order.get_ValueAsInt("C_Invoice_ID"));
	}

	/**
	 * Refuses to go on when any active line of the order's live sales invoices belongs to another
	 * client or organization, has neither trace id, or points to an activity or material outside
	 * this order.
	 */
	private static void validateInvoiceTraces(Properties ctx, PO order, String tx) {
		final String sql = "SELECT COUNT(*) FROM adempiere.C_InvoiceLine l"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID"
				+ " WHERE i.AD_Client_ID=? AND i.AD_Org_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y'"
				+ " AND i.DocStatus NOT IN('VO','RE') AND (i.C_Invoice_ID=? OR i.AJ_WorkshopOrder_ID=?)"
				+ " AND l.IsActive='Y' AND (l.AD_Client_ID<>i.AD_Client_ID OR l.AD_Org_ID<>i.AD_Org_ID"
				+ " OR (l.AJ_WorkshopActivity_ID IS NULL AND l.AJ_WorkshopMaterial_ID IS NULL)"
				+ " OR (l.AJ_WorkshopActivity_ID IS NOT NULL AND NOT EXISTS(SELECT 1"
				+ " FROM adempiere.AJ_WorkshopActivity a WHERE a.AJ_WorkshopActivity_ID=l.AJ_WorkshopActivity_ID"
				+ " AND a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=i.AD_Client_ID AND a.AD_Org_ID=i.AD_Org_ID))"
				+ " OR (l.AJ_WorkshopMaterial_ID IS NOT NULL AND NOT EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " WHERE m.AJ_WorkshopMaterial_ID=l.AJ_WorkshopMaterial_ID AND a.AJ_WorkshopOrder_ID=?"
				+ " AND a.AD_Client_ID=i.AD_Client_ID AND a.AD_Org_ID=i.AD_Org_ID"
				+ " AND m.AD_Client_ID=i.AD_Client_ID AND m.AD_Org_ID=i.AD_Org_ID)))";
		// The six values fill client, org, current invoice id and the order id for the invoice
		// match, then the order id again for each of the two trace subqueries.
		if (DB.getSQLValueEx(tx, sql, order.getAD_Client_ID(), order.getAD_Org_ID(),
				order.get_ValueAsInt("C_Invoice_ID"), order.get_ID(),
				order.get_ID(), order.get_ID()) > 0) {
			throw new AdempiereException("La factura existente contiene líneas sin trazabilidad de taller o de otro origen."
					+ " Revisa y vincula sus líneas antes de agregar trabajos; no se cobrarán de nuevo por su descripción.");
		}
	}

	/**
	 * Creates one invoice line for each done, active, unbilled activity of the order and returns
	 * how many it created. Activities whose hours are null or zero are skipped and not counted.
	 */
	private static int addActivityLines(Properties ctx, PO order, MInvoice invoice, String tx) {
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
				"AJ_WorkshopOrder_ID", "Name", "SubArea", "SubActivity", "Area", "StandardHours", "M_Product_ID", "PriceActual", "IsDone");
		// FOR UPDATE locks the selected activity rows in tx, so a second billing run on the same
		// activities waits until this transaction ends.
		final String sql = "SELECT Name,SubArea,SubActivity,Area,StandardHours,M_Product_ID,PriceActual,"
				+ "AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity"
				+ " WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=?"
				+ " AND IsActive='Y' AND IsDone='Y' AND " + unbilledSource(
						"AJ_WorkshopActivity.AJ_WorkshopActivity_ID", "AJ_WorkshopActivity_ID", "AJ_WorkshopActivity")
				+ " ORDER BY AJ_WorkshopActivity_ID FOR UPDATE";
		int created = 0;
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			statement.setInt(1, order.get_ID());
			statement.setInt(2, order.getAD_Client_ID());
			statement.setInt(3, order.getAD_Org_ID());
			// The fourth placeholder belongs to the unbilled fragment and receives the order's
			// current invoice id.
			statement.setInt(4, order.get_ValueAsInt("C_Invoice_ID"));
			try (ResultSet rows = statement.executeQuery()) {
				// Looked up on the first activity without a product and reused for later rows in
				// the same call.
				Integer defaultLaborProduct = null;
				while (rows.next()) {
					int productId = rows.getInt(6);
					BigDecimal quantity = rows.getBigDecimal(5);
					if (quantity == null)
						quantity = Env.ZERO;
					if (quantity.signum() < 0)
						throw new AdempiereException("Las horas de la actividad no pueden ser negativas.");
					if (quantity.signum() == 0)
						continue;
					if (productId <= 0) {
						if (defaultLaborProduct == null)
							defaultLaborProduct = WorkshopService.defaultLaborProduct(ctx, order);
						productId = defaultLaborProduct;
					}
					// A null PriceActual makes createInvoiceLine fall back to list pricing for the
					// product.
					BigDecimal price = rows.getBigDecimal(7);
					createInvoiceLine(ctx, order, invoice, productId, quantity, price,
							text(rows.getString(1), "Servicio") + optional(" · ", rows.getString(2))
							+ optional(" · ", rows.getString(3)) + optional(" · ", rows.getString(4))
							+ " · OT " + text(order.get_Value("DocumentNo"), String.valueOf(order.get_ID())),
							true, rows.getInt("AJ_WorkshopActivity_ID"), 0, tx);
					created++;
				}
			}
		} catch (Exception e) {
			// Validation errors pass through with their own message; only checked exceptions, such
			// as SQLException, are wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new AdempiereException("No fue posible facturar las actividades.", e);
		}
		return created;
	}

	/**
	 * Creates one line for each active, unbilled material of the order's done activities. Unlike
	 * activities, a null or negative quantity or a missing product stops the whole run instead of
	 * being skipped.
	 */
	private static int addMaterialLines(Properties ctx, PO order, MInvoice invoice, String tx) {
		WorkshopPolicy.columns(ctx, "M_Product", false, "Value", "Name", "C_UOM_ID");
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false,
				"AJ_WorkshopActivity_ID", "M_Product_ID", "Description", "QtyPlanned",
				"M_InventoryLine_ID", "M_Locator_ID", "M_AttributeSetInstance_ID");
		WorkshopPolicy.columns(ctx, "M_InventoryLine", false,
				"M_InventoryLine_ID", "M_Inventory_ID", "M_Product_ID", "M_Locator_ID",
				"M_AttributeSetInstance_ID", "QtyInternalUse", "C_UOM_ID");
		WorkshopPolicy.columns(ctx, "M_Inventory", false, "DocStatus", "M_Warehouse_ID");

		// A linked inventory line only counts when it matches the material's product, locator, ASI, base unit and the order's warehouse
		final String sql = "SELECT m.M_Product_ID,m.Description,m.QtyPlanned,a.Name,a.SubActivity,"
				+ "p.Value,p.Name,m.M_InventoryLine_ID,il.M_InventoryLine_ID,i.M_Inventory_ID,"
				+ "m.AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial m"
				+ " JOIN adempiere.AJ_WorkshopActivity a"
				+ " ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID"
				+ " LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=m.M_Product_ID"
				+ " LEFT JOIN adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID"
				+ " AND il.AD_Client_ID=m.AD_Client_ID AND il.AD_Org_ID=m.AD_Org_ID"
				+ " AND il.M_Product_ID=m.M_Product_ID AND il.M_Locator_ID=m.M_Locator_ID"
				+ " AND COALESCE(il.M_AttributeSetInstance_ID,0)=COALESCE(m.M_AttributeSetInstance_ID,0)"
				+ " AND (COALESCE(il.C_UOM_ID,0)=0 OR il.C_UOM_ID=p.C_UOM_ID)"
				+ " LEFT JOIN adempiere.M_Inventory i ON i.M_Inventory_ID=il.M_Inventory_ID"
				+ " AND i.AD_Client_ID=m.AD_Client_ID AND i.AD_Org_ID=m.AD_Org_ID"
				+ " AND i.M_Warehouse_ID=? WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=?"
				+ " AND a.IsActive='Y' AND a.IsDone='Y' AND m.IsActive='Y' AND a.AD_Org_ID=?"
				+ " AND m.AD_Client_ID=a.AD_Client_ID AND m.AD_Org_ID=a.AD_Org_ID AND "
				+ unbilledSource("m.AJ_WorkshopMaterial_ID", "AJ_WorkshopMaterial_ID", "a")
				+ " ORDER BY m.AJ_WorkshopMaterial_ID";
		int created = 0;
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			// The warehouse is bound first because its placeholder sits in the M_Inventory join,
			// ahead of the WHERE placeholders.
			statement.setInt(1, order.get_ValueAsInt("M_Warehouse_ID"));
			statement.setInt(2, order.get_ID());
			statement.setInt(3, order.getAD_Client_ID());
			statement.setInt(4, order.getAD_Org_ID());
			statement.setInt(5, order.get_ValueAsInt("C_Invoice_ID"));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					BigDecimal quantity = rows.getBigDecimal(3);
					// Column 8 is the material's own inventory-line link, while columns 9 and 10
					// come from the filtered joins. For example, a material linked to an inventory
					// line in another locator has a positive column 8 but a null column 9, read as
					// 0, so the run fails.
					if (rows.getInt(8) > 0 && (rows.getInt(9) <= 0 || rows.getInt(10) <= 0))
						throw new AdempiereException("El consumo vinculado al material no "
								+ "corresponde a esta OT y su unidad base.");
					if (quantity == null || quantity.signum() < 0)
						throw new AdempiereException("Revisa la cantidad registrada del material antes de facturar.");
					if (quantity.signum() == 0)
						continue;
					if (rows.getInt(1) <= 0)
						throw new AdempiereException("Asocia un producto real al material antes de facturar.");
					// Materials pass no explicit price, so their price comes from product pricing.
					createInvoiceLine(ctx, order, invoice, rows.getInt(1), quantity, null,
							text(rows.getString(6), "Material") + optional(" · ", rows.getString(7))
							+ optional(" · ", rows.getString(2)) + optional(" · Actividad ", rows.getString(4))
							+ optional(" · ", rows.getString(5)) + " · OT "
							+ text(order.get_Value("DocumentNo"), String.valueOf(order.get_ID())),
							false, 0, rows.getInt(11), tx);
					created++;
				}
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new AdempiereException("No fue posible facturar los materiales.", e);
		}
		return created;
	}

	/**
	 * Builds and saves one invoice line: it settles product and charge, checks the quantity
	 * against the unit, sets the trace ids, then sets price, description and tax.
	 */
	private static void createInvoiceLine(Properties ctx, PO order, MInvoice invoice,
			int productId, BigDecimal quantity, BigDecimal explicitPrice, String description,
			boolean service, int activityId, int materialId, String tx) {
		MProduct product = productId > 0
				? (service ? serviceProduct(ctx, order, productId, tx) : stockedProduct(ctx, order, productId, tx)) : null;
		// SalesCharge_ID wins; C_Charge_ID is used only when it is 0 or unset. The charge must be
		// active, belong to the order's client and sit in organization 0 or the order's
		// organization, with exactly one match.
		int chargeId = order.get_ValueAsInt("SalesCharge_ID");
		if (chargeId <= 0)
			chargeId = order.get_ValueAsInt("C_Charge_ID");
		if (chargeId <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.C_Charge WHERE C_Charge_ID=? "
				+ "AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
				chargeId, order.getAD_Client_ID(), order.getAD_Org_ID()) != 1)
			throw new AdempiereException("Configura el cargo de trabajos de taller antes de facturar.");
		authorizedChild(ctx, "C_Charge", chargeId, tx);
		// With a product, its UOM precision is checked as well; without one, only positivity is
		// checked here.
		if (product != null)
			validateQuantity(product, quantity);
		else if (quantity == null || quantity.signum() <= 0)
			throw new AdempiereException("La cantidad debe ser mayor que cero.");
		MInvoiceLine line = new MInvoiceLine(invoice);
		// These trace ids are what unbilledSource searches for, so once the line is saved its
		// activity or material is hidden from later runs. An id of 0 is stored as null.
		line.set_ValueOfColumn("AJ_WorkshopActivity_ID", activityId > 0 ? Integer.valueOf(activityId) : null);
		line.set_ValueOfColumn("AJ_WorkshopMaterial_ID", materialId > 0 ? Integer.valueOf(materialId) : null);
		line.setC_Charge_ID(chargeId);
		// Without a product, the unit comes from the order's C_UOM_ID.
		int uom = product != null ? product.getC_UOM_ID() : order.get_ValueAsInt("C_UOM_ID");
		if (uom <= 0)
			throw new AdempiereException("Configura la unidad de mano de obra en los predeterminados del taller.");
		WorkshopService.requireLaborUnit(ctx, uom);
		MUOM unit = MUOM.get(ctx, uom);
		try {
			// Example: 1.25 hours with a unit precision of 1 cannot be rescaled without rounding,
			// so an ArithmeticException is raised and reported; 1.50 passes as 1.5.
			quantity.setScale(unit.getStdPrecision(), RoundingMode.UNNECESSARY);
		} catch (ArithmeticException e) {
			throw new AdempiereException("La unidad de mano de obra no admite las fracciones de hora indicadas.");
		}
		line.setC_UOM_ID(uom);
		line.setQty(quantity);
		// setQty may round to the unit precision; refuse the line when the stored quantity differs
		if (line.getQtyInvoiced().compareTo(quantity) != 0
				|| line.getQtyEntered().compareTo(quantity) != 0)
			throw new AdempiereException("La unidad del producto no permite la cantidad indicada.");
		// Price precedence: the explicit activity price comes first, then the product's standard
		// price for the invoice's partner, price list and date, then the charge's ChargeAmt. A
		// zero explicit price is accepted.
		if (explicitPrice != null) {
			if (explicitPrice.signum() < 0)
				throw new AdempiereException("El precio no puede ser negativo: " + description + ".");
			line.setPrice(explicitPrice);
		} else if (product != null) {
			MProductPricing pricing = new MProductPricing(productId,
					invoice.getC_BPartner_ID(), quantity, true, tx);
			pricing.setM_PriceList_ID(invoice.getM_PriceList_ID());
			pricing.setPriceDate(invoice.getDateInvoiced());
			if (!pricing.calculatePrice() || pricing.getPriceStd() == null)
				throw new AdempiereException("No existe un precio de venta vigente para " + description
						+ " en la lista de precios de la OT.");
			line.setPrice(pricing.getPriceStd());
		} else {
			WorkshopPolicy.columns(ctx, "C_Charge", false, "ChargeAmt");
			PO charge = authorizedChild(ctx, "C_Charge", chargeId, tx);
			line.setPrice(decimal(charge, "ChargeAmt"));
		}
		// Rejects a missing or negative price from any of the three paths.
		if (line.getPriceActual() == null || line.getPriceActual().signum() < 0)
			throw new AdempiereException("No existe un precio de venta vigente para " + description + ".");
		line.setDescription(description);
		// Tax is set after the price and description. A false result stops the line from being
		// saved.
		if (!line.setTax())
			throw new AdempiereException("No fue posible determinar el impuesto de " + description + ".");
		WorkshopPolicy.record(ctx, line, true);
		line.saveEx();
	}

	/**
	 * Requires a positive quantity with no more decimals than the product's UOM precision. With
	 * precision 0, 2.0 passes and 2.5 fails.
	 */
	private static void validateQuantity(MProduct product, BigDecimal quantity) {
		if (quantity == null || quantity.signum() <= 0)
			throw new AdempiereException("La cantidad debe ser mayor que cero.");
		try {
			quantity.setScale(product.getUOMPrecision(), RoundingMode.UNNECESSARY);
		} catch (ArithmeticException e) {
			throw new AdempiereException("La unidad del producto permite hasta "
					+ product.getUOMPrecision() + " decimales. Para facturar horas parciales, configura "
					+ "una unidad que admita esa precisión.");
		}
	}

	/**
	 * Returns the vendor's first active location, preferring remit-to, then ship-to, then the
	 * lowest id. The partner must be an active vendor of the order's client.
	 */
	private static int vendorLocation(Properties ctx, PO order, int vendorId, String tx) {
		WorkshopPolicy.nativeDocument(ctx, "C_BPartner", vendorId, false, null, tx);
		WorkshopPolicy.columns(ctx, "C_BPartner_Location", false,
				"C_BPartner_ID", "IsRemitTo", "IsShipTo");
		int location = DB.getSQLValueEx(tx, "SELECT l.C_BPartner_Location_ID"
				+ " FROM adempiere.C_BPartner bp"
				+ " JOIN adempiere.C_BPartner_Location l ON l.C_BPartner_ID=bp.C_BPartner_ID"
				+ " WHERE bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y'"
				+ " AND bp.IsVendor='Y' AND l.IsActive='Y'"
				+ " ORDER BY l.IsRemitTo DESC,l.IsShipTo DESC,l.C_BPartner_Location_ID",
				vendorId, order.getAD_Client_ID());
		// When no row matches, a non-positive value comes back and is reported as a missing
		// address.
		if (location <= 0)
			throw new AdempiereException("El proveedor sugerido no tiene una dirección activa.");
		authorizedChild(ctx, "C_BPartner_Location", location, tx);
		return location;
	}

}
