/*
 * Loads, in one query per invoice, each distinct line product's partner-specific code and
 * description, optionally the vendor product number and name, and a unit symbol that prefers the
 * es_CL translation. forLine resolves a line's code and name by falling back from supplier values
 * to partner values to the product's own Value and Name. Legacy mode, used when supplier fields
 * are not loaded or after usingPreviousValues, skips the supplier tier.
 */
package org.telnolia.process;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.util.DB;

/** Batches the product values required to map one invoice's lines in a single database query. */
final class GDExpressInvoiceProductData {
  /**
   * Only lines with M_Product_ID above 0 count, and each product appears once. Product and UOM
   * rows may belong to client 0 or the invoice's client, and LEFT JOINs keep a product even when
   * its partner, UOM or translation row is missing.
   */
  private static final String INVOICE_PRODUCTS =
      "FROM (SELECT DISTINCT M_Product_ID, AD_Client_ID FROM adempiere.C_InvoiceLine       "
          + "WHERE C_Invoice_ID=? AND AD_Client_ID=? AND M_Product_ID>0) p "
          + "LEFT JOIN adempiere.M_Product product ON product.M_Product_ID=p.M_Product_ID "
          + " AND product.AD_Client_ID IN (0,p.AD_Client_ID) "
          + "LEFT JOIN adempiere.C_UOM uom ON uom.C_UOM_ID=product.C_UOM_ID "
          + " AND uom.AD_Client_ID IN (0,p.AD_Client_ID) "
          + "LEFT JOIN adempiere.C_UOM_Trl unitTrl ON unitTrl.C_UOM_ID=uom.C_UOM_ID "
          + " AND unitTrl.AD_Client_ID=uom.AD_Client_ID AND unitTrl.AD_Language='es_CL' AND unitTrl.IsActive='Y' "
          + "LEFT JOIN adempiere.C_BPartner_Product bp ON bp.M_Product_ID=p.M_Product_ID "
          + " AND bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y'";
  /**
   * Vendor rows match the invoice's partner and client, in organization 0 or the invoice's
   * organization.
   */
  private static final String SUPPLIER_PRODUCTS =
      " LEFT JOIN adempiere.M_Product_PO vp ON vp.M_Product_ID=p.M_Product_ID "
          + " AND vp.C_BPartner_ID=? AND vp.AD_Client_ID=? AND vp.AD_Org_ID IN (0,?) AND vp.IsActive='Y'";

  record Item(String code, String name) {}

  private record ProductMapping(Item supplier, Item previous, String unitSymbol) {}

  private final Map<Integer, ProductMapping> products;
  private final boolean legacy;

  private GDExpressInvoiceProductData(Map<Integer, ProductMapping> products, boolean legacy) {
    this.products = products;
    this.legacy = legacy;
  }

  static GDExpressInvoiceProductData load(MInvoice invoice, boolean includeSupplierFields) {
    var products = new HashMap<Integer, ProductMapping>();
    var clientId = invoice.getAD_Client_ID();
    var organizationId = invoice.getAD_Org_ID();
    var partnerId = invoice.getC_BPartner_ID();
    // When supplier fields are off, columns 2 and 3 are NULL literals, so column positions stay
    // the same in both shapes.
    @SuppressWarnings("java:S2077")
    var sql =
        "SELECT p.M_Product_ID, "
            + (includeSupplierFields ? "vp.VendorProductNo, vp.Name" : "NULL, NULL")
            + ", bp.VendorProductNo, bp.Description, "
            + "COALESCE(NULLIF(btrim(unitTrl.UOMSymbol),''),uom.UOMSymbol,'') "
            + INVOICE_PRODUCTS
            + (includeSupplierFields ? SUPPLIER_PRODUCTS : "");
    try (var ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
      // Values follow placeholder order: invoice and client for the lines, partner and client for
      // the partner product, then partner, client and organization for the vendor join.
      DB.setParameters(
          ps,
          includeSupplierFields
              ? new Object[] {
                invoice.getC_Invoice_ID(),
                clientId,
                partnerId,
                clientId,
                partnerId,
                clientId,
                organizationId
              }
              : new Object[] {invoice.getC_Invoice_ID(), clientId, partnerId, clientId});
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          // Supplier values that are blank become null and the rest are stripped; partner values
          // become null only when exactly "-". Each row replaces any earlier mapping for the same
          // product id.
          var supplier = new Item(supplierValue(rs.getString(2)), supplierValue(rs.getString(3)));
          var previous = new Item(previousValue(rs.getString(4)), previousValue(rs.getString(5)));
          products.put(rs.getInt(1), new ProductMapping(supplier, previous, rs.getString(6)));
        }
      }
    } catch (SQLException ex) {
      throw new AdempiereException("No se pudieron consultar los datos de los productos del DTE.", ex);
    }
    // Loading without supplier fields yields legacy mode, so supplier values are never used.
    return new GDExpressInvoiceProductData(products, !includeSupplierFields);
  }

  /**
   * Shares the loaded map and only switches to legacy mode.
   */
  GDExpressInvoiceProductData usingPreviousValues() {
    return new GDExpressInvoiceProductData(products, true);
  }

  /**
   * False in legacy mode; otherwise true when any product has a supplier code or name.
   */
  boolean hasSupplierValues() {
    return !legacy
        && products.values().stream()
        .anyMatch(mapping -> mapping.supplier().code() != null
            || mapping.supplier().name() != null);
  }

  /**
   * Code and name resolve separately: with no supplier code, a partner code "X" and no name at
   * either tier, the result is "X" with the product's own Name. Products absent from the map use
   * the product's Value and Name directly.
   */
  Item forLine(MInvoiceLine line) {
    var mapping = products.get(line.getM_Product_ID());
    String code = null;
    String name = null;
    if (mapping != null) {
      if (!legacy) {
        code = mapping.supplier().code();
        name = mapping.supplier().name();
      }
      if (code == null) {
        code = mapping.previous().code();
      }
      if (name == null) {
        name = mapping.previous().name();
      }
    }
    return new Item(
        code == null ? line.getM_Product().getValue() : code,
        name == null ? line.getM_Product().getName() : name);
  }

  /**
   * Returns an empty string for products absent from the map; the query's COALESCE also turns a
   * missing symbol into an empty string.
   */
  String unitSymbol(MInvoiceLine line) {
    var mapping = products.get(line.getM_Product_ID());
    return mapping == null ? "" : mapping.unitSymbol();
  }

  private static String supplierValue(String value) {
    return value == null || value.isBlank() ? null : value.strip();
  }

  private static String previousValue(String value) {
    return "-".equals(value) ? null : value;
  }
}
