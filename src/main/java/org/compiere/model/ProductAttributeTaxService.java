/*
 * Finds the sales tax tied to a product's luxury list attribute value. It returns 0 when the tax
 * column is absent, when the session role cannot read a required table or column, or when nothing
 * matches. The query joins the product's attribute values, through the attribute uses of its
 * attribute set, to the chosen option and its tax, with each table wrapped in the role's access
 * filter, and keeps the first result by attribute sequence.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductAttributeTaxService
{
    private static final String TAX_COLUMN = "AJ_SalesTax_ID";
    /**
     * Set once the column is confirmed and never reset, so later calls skip the schema checks;
     * volatile makes the flag visible across threads.
     */
    private static volatile boolean salesTaxColumnReady;

    private ProductAttributeTaxService() {}

    public static int resolveLuxuryTax(Properties ctx, int productId,
            String trxName)
    {
        // A non-positive product id returns 0 without any database access.
        if (productId <= 0 || !salesTaxColumnReady(trxName)) return 0;
        int clientId = Env.getAD_Client_ID(ctx);
        MRole role = MRole.getDefault(ctx, false);
        int productTableId = MTable.getTable_ID("M_Product");
        int productValueTableId = MTable.getTable_ID(
                "AJ_ProductAttributeValue");
        int attributeTableId = MTable.getTable_ID("M_Attribute");
        int attributeUseTableId = MTable.getTable_ID("M_AttributeUse");
        int optionTableId = MTable.getTable_ID("M_AttributeValue");
        int taxTableId = MTable.getTable_ID("C_Tax");
        // Every table and column the query touches must be readable by the role; one unresolved
        // table id or missing permission yields 0, not an error.
        if (role == null || productTableId <= 0 || productValueTableId <= 0
                || attributeTableId <= 0 || attributeUseTableId <= 0
                || optionTableId <= 0 || taxTableId <= 0
                || !readable(role, "M_Product", productTableId,
                        "M_Product_ID", "AD_Client_ID",
                        "M_AttributeSet_ID", "IsActive")
                || !readable(role,
                        "AJ_ProductAttributeValue",
                        productValueTableId,
                        "M_Product_ID", "M_Attribute_ID",
                        "M_AttributeValue_ID", "AD_Client_ID", "AD_Org_ID",
                        "IsActive")
                || !readable(role, "M_Attribute", attributeTableId,
                        "M_Attribute_ID", "AD_Client_ID", "AD_Org_ID",
                        "IsActive", "IsInstanceAttribute",
                        "AttributeValueType", "Name")
                || !readable(role, "M_AttributeUse", attributeUseTableId,
                        "M_Attribute_ID", "M_AttributeSet_ID",
                        "AD_Client_ID", "AD_Org_ID", "IsActive", "SeqNo")
                || !readable(role, "M_AttributeValue", optionTableId,
                        "M_AttributeValue_ID", "AD_Client_ID", "IsActive",
                        TAX_COLUMN)
                || !readable(role, "C_Tax", taxTableId, "C_Tax_ID",
                        "AD_Client_ID", "IsActive")) return 0;
        // The attribute must be a non-instance list attribute whose name contains lujo in any case
        // and that the product's attribute set uses. Ordering by SeqNo, attribute id and row id
        // makes the single returned row deterministic.
        String sql = "SELECT av." + TAX_COLUMN
                + " FROM "
                + visible(role, "AJ_ProductAttributeValue")
                + " pav JOIN " + visible(role, "M_Product")
                + " p ON p.M_Product_ID=pav.M_Product_ID "
                + "JOIN " + visible(role, "M_Attribute")
                + " a ON a.M_Attribute_ID=pav.M_Attribute_ID "
                + "JOIN " + visible(role, "M_AttributeUse")
                + " u ON u.M_Attribute_ID=pav.M_Attribute_ID "
                + "AND u.M_AttributeSet_ID=p.M_AttributeSet_ID "
                + "JOIN " + visible(role, "M_AttributeValue")
                + " av ON av.M_AttributeValue_ID=pav.M_AttributeValue_ID "
                + "AND av.M_Attribute_ID=a.M_Attribute_ID "
                + "JOIN " + visible(role, "C_Tax")
                + " tax ON tax.C_Tax_ID=av." + TAX_COLUMN
                + " WHERE pav.M_Product_ID=? AND pav.AD_Client_ID=? "
                + "AND pav.IsActive='Y' AND p.AD_Client_ID=? AND p.IsActive='Y' "
                + "AND a.IsActive='Y' AND a.IsInstanceAttribute='N' "
                + "AND a.AttributeValueType='L' AND LOWER(a.Name) LIKE '%lujo%' "
                + "AND u.IsActive='Y' AND av.IsActive='Y' "
                + "AND tax.IsActive='Y' AND COALESCE(av." + TAX_COLUMN
                + ",0)>0 "
                + "ORDER BY u.SeqNo,a.M_Attribute_ID,"
                + "pav.AJ_ProductAttributeValue_ID LIMIT 1";
        // The client id is bound twice, once for the attribute value row and once for the product
        // row.
        int taxId = DB.getSQLValueEx(trxName, sql, productId, clientId,
                clientId);
        // A query with no row gives a non-positive value, which is normalized to 0.
        return taxId > 0 ? taxId : 0;
    }

    private static String visible(MRole role, String tableName)
    {
        // Wraps the role-filtered select in parentheses so it can act as a derived table under the
        // alias that follows it in the join.
        return "(" + role.addAccessSQL("SELECT * FROM " + tableName,
                tableName, true, false) + ")";
    }

    private static boolean salesTaxColumnReady(String trxName)
    {
        if (salesTaxColumnReady) return true;
        // Requires the fixed-attribute feature to be installed, the column to be in the
        // dictionary, and the physical column to exist in the adempiere schema. The lowercase name
        // matches how PostgreSQL stores unquoted identifiers.
        if (!ProductFixedAttributeService.isInstalled(trxName)
                || MColumn.getColumn_ID("M_AttributeValue", TAX_COLUMN) <= 0)
            return false;
        boolean ready = DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM information_schema.columns "
                + "WHERE table_schema='adempiere' "
                + "AND table_name='m_attributevalue' AND column_name=?",
                TAX_COLUMN.toLowerCase()) == 1;
        // Only a positive result is remembered, so a missing column is checked again on every call
        // until it appears.
        if (ready) salesTaxColumnReady = true;
        return ready;
    }

    private static boolean readable(MRole role, String tableName,
            int tableId, String... columnNames)
    {
        // Table access and every listed column must pass, and a column that does not resolve to an
        // id counts as unreadable.
        if (!role.isTableAccess(tableId, true)) return false;
        for (String column : columnNames)
        {
            int columnId = MColumn.getColumn_ID(tableName, column);
            if (columnId <= 0
                    || !role.isColumnAccess(tableId, columnId, true))
                return false;
        }
        return true;
    }
}
