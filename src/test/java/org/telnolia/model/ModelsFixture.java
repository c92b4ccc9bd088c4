/*
 * Creates and looks up the master data shared by the document tests: a tax category with two
 * taxes, a payment term, a product category, five document types, two products, a charge, and a
 * price list version with prices. load() inserts these rows only when the 'Fixture IVA' tax
 * category is absent. It then re-reads every id by name or value, so reruns against the same
 * database find the existing rows. The static fields are shared mutable state: partner()
 * overwrites partner and location, and order(), invoiceOf() and invoice() use whichever partner
 * was created last.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.DB;

import standin.Host;

/** Master data the document tests of this area share, created once per database. */
public final class ModelsFixture {

	/**
	 * Set by load(), except partner and location, which only partner() sets.
	 */
	public static int taxCategory, tax, exemptTax, term, product, flaggedProduct, partner, location;
	public static int docARI, docARC, docSOO, docMMS, docMMR;

	private ModelsFixture() {
	}

	/**
	 * Synchronized so two callers cannot insert at the same time. A positive docARI means this JVM
	 * has already loaded and returns at once.
	 */
	public static synchronized void load() {
		Host.start();
		if (docARI > 0)
			return;
		// The tax category decides whether the whole set must be inserted.
		taxCategory = id("SELECT C_TaxCategory_ID FROM C_TaxCategory WHERE Name='Fixture IVA'");
		if (taxCategory <= 0) {
			taxCategory = insert("C_TaxCategory", "Name,IsDefault", "Fixture IVA", "N");
			// IVA at 19 and an exempt tax at 0 go into the same category, so either can serve on a
			// line of these products.
			tax = insert("C_Tax", "Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,IsDefault,IsTaxExempt,IsSummary,IsDocumentLevel,IsSalesTax,RequiresTaxCertificate",
					"IVA", taxCategory, new BigDecimal("19"), Timestamp.valueOf("2000-01-01 00:00:00"), "B", "N", "N", "N", "N", "N", "N");
			exemptTax = insert("C_Tax", "Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,IsDefault,IsTaxExempt,IsSummary,IsDocumentLevel,IsSalesTax,RequiresTaxCertificate",
					"Exento", taxCategory, BigDecimal.ZERO, Timestamp.valueOf("2000-01-01 00:00:00"), "B", "N", "Y", "N", "N", "N", "N");
			term = insert("C_PaymentTerm", "Value,Name,NetDays,IsValid,IsDefault,IsDueFixed,IsNextBusinessDay,AfterDelivery,GraceDays,DiscountDays,DiscountDays2,Discount,Discount2",
					"30", "30 dias", 30, "Y", "N", "N", "N", "N", 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
			int category = insert("M_Product_Category", "Value,Name,IsDefault,PlannedMargin,MMPolicy,IsSelfService", "Std", "Standard", "N", BigDecimal.ZERO, "F", "N");
			docSOO = docType("Nota de Venta", "SOO", "Y", "SO");
			docMMS = docType("Entrega", "MMS", "Y", null);
			docMMR = docType("Devolucion Cliente", "MMR", "Y", null);
			docARI = docType("Factura", "ARI", "Y", null);
			docARC = docType("Nota de Credito", "ARC", "Y", null);
			// The sales order type is linked to its shipment and invoice types.
			DB.executeUpdateEx("UPDATE C_DocType SET C_DocTypeShipment_ID=?, C_DocTypeInvoice_ID=? WHERE C_DocType_ID=?",
					new Object[] { docMMS, docARI, docSOO }, null);
			// The credit memo type is linked to the customer return type and marked with
			// EK_ReturnMaterial.
			DB.executeUpdateEx("UPDATE C_DocType SET C_DocTypeShipment_ID=?, EK_ReturnMaterial='Y' WHERE C_DocType_ID=?",
					new Object[] { docMMR, docARC }, null);
			product = product("P1", "Producto", category, 0);
			// Only the flagged product carries a document type, the invoice type. Its description
			// matches the charge created below.
			flaggedProduct = product("P2", "Producto con documento propio", category, docARI);
			DB.executeUpdateEx("UPDATE M_Product SET Description='Garantia extendida' WHERE M_Product_ID=?", new Object[] { flaggedProduct }, null);
			insert("C_Charge", "Name,Description,C_TaxCategory_ID,ChargeAmt,IsSameTax,IsSameCurrency,IsTaxIncluded",
					"Garantia", "Garantia extendida", taxCategory, BigDecimal.ZERO, "N", "N", "N");
			// A version on price list 100 named 'Ventas' prices both products at 1000.
			int version = insert("M_PriceList_Version", "M_PriceList_ID,Name,ValidFrom", 100, "Ventas", Timestamp.valueOf("2000-01-01 00:00:00"));
			for (int p : new int[] { product, flaggedProduct })
				DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
						+ " VALUES (ad_next_id('M_ProductPrice'),11,0,?,?,1000,1000,0)", new Object[] { version, p }, null);
		}
		// The ids are read again here so that both the insert path and the existing-data path end
		// with the same values.
		taxCategory = id("SELECT C_TaxCategory_ID FROM C_TaxCategory WHERE Name='Fixture IVA'");
		tax = id("SELECT C_Tax_ID FROM C_Tax WHERE Name='IVA'");
		exemptTax = id("SELECT C_Tax_ID FROM C_Tax WHERE Name='Exento'");
		term = id("SELECT C_PaymentTerm_ID FROM C_PaymentTerm WHERE Value='30'");
		product = id("SELECT M_Product_ID FROM M_Product WHERE Value='P1'");
		flaggedProduct = id("SELECT M_Product_ID FROM M_Product WHERE Value='P2'");
		docSOO = id("SELECT C_DocType_ID FROM C_DocType WHERE Name=? AND AD_Client_ID=11", "Nota de Venta");
		docMMS = id("SELECT C_DocType_ID FROM C_DocType WHERE Name=? AND AD_Client_ID=11", "Entrega");
		docMMR = id("SELECT C_DocType_ID FROM C_DocType WHERE Name=? AND AD_Client_ID=11", "Devolucion Cliente");
		docARC = id("SELECT C_DocType_ID FROM C_DocType WHERE Name=? AND AD_Client_ID=11", "Nota de Credito");
		docARI = id("SELECT C_DocType_ID FROM C_DocType WHERE Name=? AND AD_Client_ID=11", "Factura");
	}

	/** A new customer with one location (each test its own partner). */
	public static int partner(String value) {
		// Loading first makes sure term is set before the partner uses it.
		load();
		PO bp = Host.save("C_BPartner", 0, Map.of("Value", value, "Name", "Cliente " + value, "IsCustomer", true,
				"C_PaymentTerm_ID", term, "M_PriceList_ID", 100));
		location = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", bp.get_ID(), "C_Location_ID", 100,
				"Name", "Casa Matriz", "IsBillTo", true, "IsShipTo", true)).get_ID();
		// The new id is stored as the shared partner and also returned.
		return partner = bp.get_ID();
	}

	/** A drafted sales order of the partner with one line a product; returns the order id. */
	public static int order(BigDecimal qty, BigDecimal price, int... productIds) {
		// Map.ofEntries is needed because the header has 12 fields, beyond the 10 pairs Map.of
		// accepts.
		int id = Host.save("C_Order", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", docSOO), Map.entry("C_DocType_ID", docSOO),
				Map.entry("IsSOTrx", true), Map.entry("C_BPartner_ID", partner), Map.entry("C_BPartner_Location_ID", location),
				Map.entry("M_PriceList_ID", 100), Map.entry("C_Currency_ID", 228), Map.entry("C_PaymentTerm_ID", term),
				Map.entry("M_Warehouse_ID", 100), Map.entry("PaymentRule", "P"), Map.entry("DateOrdered", LocalDate.now()),
				Map.entry("DatePromised", LocalDate.now()))).get_ID();
		// One line per product id, all with the same quantity and price. With no ids the order has
		// no lines.
		for (int productId : productIds)
			Host.save("C_OrderLine", 0, Map.of("C_Order_ID", id, "M_Product_ID", productId, "QtyEntered", qty,
					"QtyOrdered", qty, "PriceEntered", price, "PriceActual", price, "PriceList", price, "C_Tax_ID", tax,
					"C_UOM_ID", 100, "M_Warehouse_ID", 100));
		return id;
	}

	/** A drafted sales invoice of the order with its lines (invoiced as ordered); returns the invoice id. */
	static int invoiceOf(int orderId, int docTypeId, Map<String, Object> extra) {
		Map<String, Object> head = new HashMap<>(Map.of("C_DocTypeTarget_ID", docTypeId, "C_DocType_ID", docTypeId,
				"IsSOTrx", true, "C_BPartner_ID", partner, "C_BPartner_Location_ID", location, "M_PriceList_ID", 100,
				"C_Currency_ID", 228, "C_PaymentTerm_ID", term, "PaymentRule", "P", "C_Order_ID", orderId));
		head.putAll(extra);
		int id = Host.save("C_Invoice", 0, head).get_ID();
		// Each order line becomes an invoice line with the ordered quantity and actual price, read
		// back from the order line.
		for (int[] line : lines("SELECT C_OrderLine_ID, M_Product_ID FROM C_OrderLine WHERE C_Order_ID=? ORDER BY Line", orderId)) {
			BigDecimal qty = DB.getSQLValueBD(null, "SELECT QtyOrdered FROM C_OrderLine WHERE C_OrderLine_ID=?", line[0]);
			BigDecimal price = DB.getSQLValueBD(null, "SELECT PriceActual FROM C_OrderLine WHERE C_OrderLine_ID=?", line[0]);
			Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", id, "C_OrderLine_ID", line[0], "M_Product_ID", line[1],
					"QtyEntered", qty, "QtyInvoiced", qty, "PriceEntered", price, "PriceActual", price, "PriceList", price,
					"C_Tax_ID", tax, "C_UOM_ID", 100));
		}
		return id;
	}

	/**
	 * Binds id to the only parameter and returns the first two columns of each row as ints. JDBC
	 * getInt gives 0 for SQL NULL, an empty result gives an empty list, and an SQLException is
	 * rethrown unchecked.
	 */
	static java.util.List<int[]> lines(String sql, int id) {
		java.util.List<int[]> rows = new java.util.ArrayList<>();
		try (java.sql.PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, id);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					rows.add(new int[] { rs.getInt(1), rs.getInt(2) });
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** A drafted sales invoice of the partner with one line. */
	public static int invoice(int docTypeId, int productId, BigDecimal qty, BigDecimal price, Map<String, Object> extra) {
		Map<String, Object> head = new HashMap<>(Map.of("C_DocTypeTarget_ID", docTypeId, "C_DocType_ID", docTypeId,
				"IsSOTrx", true, "C_BPartner_ID", partner, "C_BPartner_Location_ID", location, "M_PriceList_ID", 100,
				"C_Currency_ID", 228, "C_PaymentTerm_ID", term, "PaymentRule", "P"));
		head.putAll(extra);
		int id = Host.save("C_Invoice", 0, head).get_ID();
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", id, "M_Product_ID", productId, "QtyEntered", qty,
				"QtyInvoiced", qty, "PriceEntered", price, "PriceActual", price, "PriceList", price, "C_Tax_ID", tax,
				"C_UOM_ID", 100));
		return id;
	}

	/**
	 * Single int lookup. load() treats a non-positive result as no row found.
	 */
	static int id(String sql, Object... params) {
		return DB.getSQLValueEx(null, sql, params);
	}

	private static int docType(String name, String baseType, String so, String subType) {
		// A sales document type with no document number control and one copy. The subtype is set
		// only for the sales order.
		int id = insert("C_DocType", "Name,PrintName,DocBaseType,IsSOTrx,DocSubTypeSO,GL_Category_ID,IsDocNoControlled,IsDefault,HasCharges,IsPickQAConfirm,IsShipConfirm,IsSplitWhenDifference,IsCreateCounter,IsIndexed,IsInTransit,IsOverwriteDateOnComplete,IsOverwriteSeqOnComplete,DocumentCopies",
				name, name, baseType, so, subType, 0, "N", "N", "N", "N", "N", "N", "N", "N", "N", "N", "N", 1);
		return id;
	}

	private static int product(String value, String name, int category, int docTypeId) {
		// The document type column is null when docTypeId is 0.
		return insert("M_Product", "Value,Name,M_Product_Category_ID,C_TaxCategory_ID,C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased,IsBOM,IsActive,C_DocType_ID",
				value, name, category, taxCategory, 100, "I", "Y", "Y", "Y", "N", "Y", docTypeId > 0 ? docTypeId : null);
	}

	/**
	 * Takes the id from ad_next_id for the table, names the key column table + "_ID" and fixes
	 * client 11 and org 0. It adds one placeholder per value, so columns and values must match in
	 * count. For example, insert("C_TaxCategory", "Name,IsDefault", a, b) runs INSERT INTO
	 * C_TaxCategory (C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES (?,11,0,?,?).
	 */
	private static int insert(String table, String columns, Object... values) {
		int id = DB.getSQLValueEx(null, "SELECT ad_next_id(?)", table);
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			marks.append(",?");
		Object[] params = new Object[values.length + 1];
		params[0] = id;
		System.arraycopy(values, 0, params, 1, values.length);
		DB.executeUpdateEx("INSERT INTO " + table + " (" + table + "_ID,AD_Client_ID,AD_Org_ID," + columns + ") VALUES (?,11,0"
				+ marks + ")", params, null);
		return id;
	}
}
