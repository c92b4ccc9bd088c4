/*
 * Answers product lookups for one organization of the session's client: a paged catalog search,
 * on-hand stock, completed sales invoice lines and physical inventory transactions. Every query
 * first passes requireScope and the canRead/requireColumns checks against the session's default
 * role. Lot and serial columns or joins are added only where the role may read them. Rows are
 * narrowed by role access SQL and by ids() subqueries on each joined table. Results are returned
 * 40 at a time as Row objects, and each query fills only the fields it selects.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Centralizes product search and traceability queries. */
public final class ProductTraceService {
    /**
     * Fixed page length bound to the FETCH NEXT placeholder; offset counts rows, so the second
     * page starts at offset 40.
     */
    public static final int PAGE_SIZE = 40;

    /**
     * Shared result holder for all four queries; fields a query does not select stay null (or 0
     * for productId).
     */
    public static final class Row {
        public int productId;
        public String code, product, identity, partner, warehouse, kind, document;
        public Timestamp date;
        public BigDecimal quantity, amount;
    }

    private ProductTraceService() {
    }

    /**
     * Lists products of the client whose organization is the requested one or 0. Each search term
     * must appear in the code, the name or, when the role may read it, the description.
     */
    public static List<Row> catalog(Properties ctx, int orgId, String query, int offset) {
        MRole role = requireScope(ctx, orgId);
        requireColumns(role, "M_Product", "Value", "Name");
        // Unlike the other queries, products of organization 0 are included alongside the
        // requested organization.
        String sql = "SELECT p.M_Product_ID,p.Value,p.Name FROM M_Product p WHERE p.AD_Client_ID=? AND p.AD_Org_ID IN (0,?)";
        List<Object> params = new ArrayList<>();
        params.add(Env.getAD_Client_ID(ctx));
        params.add(orgId);
        String search = "p.Value,p.Name";
        if (canRead(role, "M_Product", "Description"))
            search += ",p.Description";
        sql += searchFilter(search, query, params);
        sql = role.addAccessSQL(sql, "p", true, false)
                + " ORDER BY p.Name,p.Value,p.M_Product_ID OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        // Offset and page size are added last because the OFFSET and FETCH placeholders close the
        // statement; a negative offset becomes 0.
        params.add(Math.max(0, offset));
        params.add(PAGE_SIZE);
        List<Row> result = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            DB.setParameters(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Row row = new Row();
                    row.productId = rs.getInt(1);
                    row.code = rs.getString(2);
                    row.product = rs.getString(3);
                    result.add(row);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible consultar el cat\u00e1logo.", ex);
        }
    }

    /**
     * Lists non-zero storage rows of exactly the requested organization with product, warehouse
     * and lot or serial label. Every joined table must also appear in its own ids() subquery.
     */
    public static List<Row> stock(Properties ctx, int orgId, String query, int offset) {
        MRole role = requireScope(ctx, orgId);
        requireColumns(role, "M_Product", "Value", "Name");
        requireColumns(role, "M_Storage", "QtyOnHand");
        requireColumns(role, "M_Locator", "M_Warehouse_ID");
        requireColumns(role, "M_Warehouse", "Name");
        // Lot and serial need the storage's attribute instance column too; if neither is readable,
        // the asi join and asi search columns are left out entirely.
        boolean asiBase = canRead(role, "M_Storage", "M_AttributeSetInstance_ID");
        boolean lot = asiBase && canRead(role, "M_AttributeSetInstance", "Lot");
        boolean serial = asiBase && canRead(role, "M_AttributeSetInstance", "SerNo");
        boolean asi = lot || serial;
        String sql = "SELECT s.M_Product_ID,p.Value,p.Name," + serialLabel(lot, serial) + ",w.Name,s.QtyOnHand"
                + " FROM M_Storage s JOIN M_Product p ON p.M_Product_ID=s.M_Product_ID AND p.AD_Client_ID=s.AD_Client_ID"
                + " JOIN M_Locator l ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID"
                + " JOIN M_Warehouse w ON w.M_Warehouse_ID=l.M_Warehouse_ID AND w.AD_Client_ID=s.AD_Client_ID"
                + (asi ? asiJoin("s") : "")
                + " WHERE s.AD_Client_ID=? AND s.AD_Org_ID=? AND s.QtyOnHand<>0"
                + " AND p.M_Product_ID IN (" + ids(ctx, "M_Product") + ")"
                + " AND l.M_Locator_ID IN (" + ids(ctx, "M_Locator") + ")"
                + " AND w.M_Warehouse_ID IN (" + ids(ctx, "M_Warehouse") + ")"
                + (asi ? asiAccess(ctx, "s") : "");
        // The search columns must mirror the join: asi.Lot or asi.SerNo are referenced only when
        // the asi alias exists.
        String search = "p.Value,p.Name";
        if (canRead(role, "M_Product", "Description"))
            search += ",p.Description";
        if (lot)
            search += ",asi.Lot";
        if (serial)
            search += ",asi.SerNo";
        // Client and organization come first to match the two WHERE placeholders; search terms
        // follow.
        List<Object> params = new ArrayList<>(List.of(Env.getAD_Client_ID(ctx), orgId));
        sql = role.addAccessSQL(sql + searchFilter(search, query, params), "s", true, false)
                + " ORDER BY p.Name,p.Value,s.M_Locator_ID,s.M_AttributeSetInstance_ID,s.M_Storage_ID"
                + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        params.add(Math.max(0, offset));
        params.add(PAGE_SIZE);
        List<Row> result = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            DB.setParameters(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Row row = new Row();
                    row.productId = rs.getInt(1);
                    row.code = rs.getString(2);
                    row.product = rs.getString(3);
                    row.identity = rs.getString(4);
                    row.warehouse = rs.getString(5);
                    row.quantity = rs.getBigDecimal(6);
                    result.add(row);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible consultar las existencias.", ex);
        }
    }

    /**
     * Returns paged lines of completed or closed customer invoices for one product, newest first,
     * optionally narrowed by invoice date range and customer name. The role must have a sales
     * window on C_Invoice.
     */
    public static List<Row> sales(Properties ctx, int orgId, int productId, Timestamp from, Timestamp to, String customer, int offset) {
        MRole role = requireScope(ctx, orgId);
        // The "C_Invoice:Y" key comes from documentWindows, built as TableName plus ':' plus the
        // window's IsSOTrx.
        if (!documentWindows(role, true).contains("C_Invoice:Y"))
            throw new AdempiereException("Su rol no tiene acceso a la ventana de facturas de venta.");
        requireColumns(role, "C_Invoice", "DocumentNo", "DateInvoiced", "C_BPartner_ID");
        requireColumns(role, "C_InvoiceLine", "QtyInvoiced", "LineNetAmt");
        requireColumns(role, "C_BPartner", "Name");
        requireColumns(role, "M_Product", "Value");
        boolean lot = canRead(role, "M_AttributeSetInstance", "Lot");
        boolean serial = canRead(role, "M_AttributeSetInstance", "SerNo");
        // The lot/serial label is emitted only if the invoice line's instance column is readable
        // as well; otherwise it is the constant ''.
        boolean asi = (lot || serial) && canRead(role, "C_InvoiceLine", "M_AttributeSetInstance_ID");
        String sql = "SELECT i.DocumentNo,i.DateInvoiced,b.Name," + serialLabel(asi && lot, asi && serial)
                + ",il.QtyInvoiced,il.LineNetAmt FROM C_Invoice i"
                + " JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID AND il.AD_Client_ID=i.AD_Client_ID"
                + " JOIN C_BPartner b ON b.C_BPartner_ID=i.C_BPartner_ID AND b.AD_Client_ID=i.AD_Client_ID"
                + (asi ? asiJoin("il") : "")
                + " WHERE i.AD_Client_ID=? AND i.AD_Org_ID=? AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL')"
                + " AND il.M_Product_ID=? AND il.M_Product_ID IN (" + ids(ctx, "M_Product") + ")"
                + " AND il.C_InvoiceLine_ID IN (" + ids(ctx, "C_InvoiceLine") + ")"
                + " AND b.C_BPartner_ID IN (" + ids(ctx, "C_BPartner") + ")"
                + (asi ? asiAccess(ctx, "il") : "");
        // Parameter order follows the placeholders: client, organization, product, then dates and
        // customer pattern, then offset and size.
        List<Object> params = new ArrayList<>(List.of(Env.getAD_Client_ID(ctx), orgId, productId));
        sql += dateFilter("i.DateInvoiced", from, to, params);
        sql += customerFilter("b.Name", customer, params);
        sql = role.addAccessSQL(sql, "i", true, false)
                + " ORDER BY i.DateInvoiced DESC,i.C_Invoice_ID DESC,il.Line,il.C_InvoiceLine_ID"
                + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        params.add(Math.max(0, offset));
        params.add(PAGE_SIZE);
        List<Row> result = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            DB.setParameters(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Row row = new Row();
                    row.document = rs.getString(1);
                    row.date = rs.getTimestamp(2);
                    row.partner = rs.getString(3);
                    row.identity = rs.getString(4);
                    row.quantity = rs.getBigDecimal(5);
                    row.amount = rs.getBigDecimal(6);
                    result.add(row);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible consultar el historial de ventas.", ex);
        }
    }

    /**
     * Returns paged inventory transactions of one product, labelled with the number of whichever
     * source document the role may see, falling back to the movement type. Optionally filters by
     * date and by the shipment's business partner name.
     */
    public static List<Row> movements(Properties ctx, int orgId, int productId, Timestamp from, Timestamp to, String partner, int offset) {
        MRole role = requireScope(ctx, orgId);
        requireColumns(role, "M_Transaction", "MovementDate", "MovementQty", "MovementType");
        requireColumns(role, "M_Product", "Value");
        boolean lot = canRead(role, "M_AttributeSetInstance", "Lot");
        boolean serial = canRead(role, "M_AttributeSetInstance", "SerNo");
        boolean asi = (lot || serial) && canRead(role, "M_Transaction", "M_AttributeSetInstance_ID");
        boolean canPartner = canRead(role, "C_BPartner", "Name");
        StringBuilder sql = new StringBuilder();
        // The COALESCE list is filled by addSource in the order shipments, inventories,
        // productions, movements, so the first visible document number wins.
        sql.append("SELECT COALESCE(");
        StringBuilder joins = new StringBuilder();
        StringBuilder where = new StringBuilder();
        List<String> docs = new ArrayList<>();
        List<String> partnerIds = new ArrayList<>();
        // Window keys like "M_InOut:N" decide which document sources can be joined.
        Set<String> windows = documentWindows(role, false);
        addSource(ctx, role, windows, "M_InOut", "io", joins, where, docs, partnerIds);
        addSource(ctx, role, windows, "M_Inventory", "inv", joins, where, docs, partnerIds);
        addSource(ctx, role, windows, "M_Production", "prod", joins, where, docs, partnerIds);
        addSource(ctx, role, windows, "M_Movement", "mov", joins, where, docs, partnerIds);
        docs.add("t.MovementType");
        if (asi) {
            joins.append(asiJoin("t"));
            where.append(asiAccess(ctx, "t"));
        }
        // Partner columns exist only when the shipment source was joined and its partner column is
        // readable, so partnerIds has at most one entry.
        if (canPartner && !partnerIds.isEmpty()) {
            String id = String.join(",", partnerIds);
            joins.append(" LEFT JOIN C_BPartner bp ON bp.C_BPartner_ID=").append(id).append(" AND bp.AD_Client_ID=t.AD_Client_ID");
            where.append(" AND (").append(id).append(" IS NULL OR bp.C_BPartner_ID IN (").append(ids(ctx, "C_BPartner")).append("))");
        }
        // When no partner join exists the column is the literal '' so the result still has six
        // columns.
        sql.append(String.join(",", docs)).append("),t.MovementDate,")
                .append(canPartner && !partnerIds.isEmpty() ? "COALESCE(bp.Name,'')" : "''").append(',')
                .append(serialLabel(asi && lot, asi && serial)).append(",t.MovementQty,t.MovementType FROM M_Transaction t ")
                .append(joins).append(" WHERE t.AD_Client_ID=? AND t.AD_Org_ID=? AND t.M_Product_ID=?")
                .append(" AND t.M_Product_ID IN (").append(ids(ctx, "M_Product")).append(")").append(where);
        List<Object> params = new ArrayList<>(List.of(Env.getAD_Client_ID(ctx), orgId, productId));
        sql.append(dateFilter("t.MovementDate", from, to, params));
        // Passing a null column makes customerFilter throw if partner text was given, and return
        // nothing otherwise.
        sql.append(customerFilter(canPartner && !partnerIds.isEmpty() ? "bp.Name" : null, partner, params));
        String statement = role.addAccessSQL(sql.toString(), "t", true, false)
                + " ORDER BY t.MovementDate DESC,t.M_Transaction_ID DESC"
                + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        params.add(Math.max(0, offset));
        params.add(PAGE_SIZE);
        List<Row> result = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(statement, null)) {
            DB.setParameters(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Row row = new Row();
                    row.document = rs.getString(1);
                    row.date = rs.getTimestamp(2);
                    row.partner = rs.getString(3);
                    row.identity = rs.getString(4);
                    row.quantity = rs.getBigDecimal(5);
                    row.kind = rs.getString(6);
                    result.add(row);
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible consultar los movimientos f\u00edsicos.", ex);
        }
    }

    /** Joins a document source to the transactions and keeps only lines whose document is accessible. */
    private static void addSource(Properties ctx, MRole role, Set<String> windows, String parent, String alias,
                                  StringBuilder joins, StringBuilder where, List<String> docs, List<String> partners) {
        // For parent M_Inventory with alias inv, line is M_InventoryLine, lineKey
        // M_InventoryLine_ID and the line alias invl.
        String line = parent + "Line", lineKey = line + "_ID", parentKey = parent + "_ID", detail = alias + "l";
        where.append(" AND (COALESCE(t.").append(lineKey).append(",0)=0");
        // The WHERE group keeps a transaction if it has no line of this source; the OR below,
        // added only when the source is joined, also keeps it if its document was found. If the
        // source is not joinable, every transaction pointing at one of its lines is dropped.
        boolean sales = windows.contains(parent + ":Y"), purchase = windows.contains(parent + ":N");
        // Joining requires a window on the table and read access to the document number, the
        // line's parent key and the transaction's line key.
        if ((sales || purchase) && canRead(role, parent, "DocumentNo") && canRead(role, line, parentKey)
                && canRead(role, "M_Transaction", lineKey)) {
            // Both joins are LEFT JOINs restricted by ids(), so an inaccessible line or document
            // yields a null parent key instead of removing the row here; the WHERE group then
            // decides.
            joins.append(" LEFT JOIN ").append(line).append(' ').append(detail).append(" ON ").append(detail)
                    .append('.').append(lineKey).append("=t.").append(lineKey).append(" AND ").append(detail)
                    .append(".AD_Client_ID=t.AD_Client_ID").append(" AND ").append(detail).append('.').append(lineKey)
                    .append(" IN (").append(ids(ctx, line)).append(')')
                    .append(" LEFT JOIN ").append(parent).append(' ').append(alias).append(" ON ").append(alias)
                    .append('.').append(parentKey).append('=').append(detail).append('.').append(parentKey)
                    .append(" AND ").append(alias).append(".AD_Client_ID=t.AD_Client_ID")
                    .append(" AND ").append(alias).append('.').append(parentKey)
                    .append(" IN (").append(ids(ctx, parent)).append(')');
            // With only one kind of shipment window, shipments of the other kind are not joined;
            // with both kinds, IsSOTrx is not restricted.
            if ("M_InOut".equals(parent) && sales != purchase)
                joins.append(" AND ").append(alias).append(".IsSOTrx='").append(sales ? 'Y' : 'N').append('\'');
            where.append(" OR ").append(alias).append('.').append(parentKey).append(" IS NOT NULL");
            docs.add(alias + ".DocumentNo");
            // NULLIF turns a partner ID of 0 into null so it counts as no partner.
            if ("M_InOut".equals(parent) && canRead(role, parent, "C_BPartner_ID"))
                partners.add("NULLIF(" + alias + ".C_BPartner_ID,0)");
        }
        where.append(')');
    }

    /**
     * Collects "TableName:IsSOTrx" keys for active windows whose level-0 tab is on one of the
     * document tables and that the role can open. For example, a role with only the sales shipment
     * window yields {"M_InOut:Y"}.
     */
    private static Set<String> documentWindows(MRole role, boolean sales) {
        String tables = sales ? "'C_Invoice'" : "'M_InOut','M_Inventory','M_Production','M_Movement'";
        String sql = "SELECT DISTINCT t.TableName,w.IsSOTrx,w.AD_Window_ID FROM adempiere.AD_Window w"
                + " JOIN adempiere.AD_Tab a ON a.AD_Window_ID=w.AD_Window_ID JOIN adempiere.AD_Table t ON t.AD_Table_ID=a.AD_Table_ID"
                + " WHERE w.IsActive='Y' AND a.IsActive='Y' AND a.TabLevel=0"
                + " AND w.AD_Client_ID IN (0,?) AND t.TableName IN (" + tables + ')';
        Set<String> result = new HashSet<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            // Windows of the system client 0 and of the role's client are both considered.
            ps.setInt(1, role.getAD_Client_ID());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (role.getWindowAccess(rs.getInt(3)) != null)
                        result.add(rs.getString(1) + ':' + rs.getString(2));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible comprobar el acceso a las ventanas de documentos.", ex);
        }
    }

    /**
     * Throws unless the table and every listed column are readable by the role.
     */
    private static void requireColumns(MRole role, String table, String... columns) {
        if (!canRead(role, table, columns))
            throw new AdempiereException("El rol no tiene permiso para consultar todos los campos requeridos de " + table + '.');
    }

    /**
     * A table or column name that resolves to no ID counts as unreadable; with no columns given,
     * only table access is checked.
     */
    private static boolean canRead(MRole role, String table, String... columns) {
        int tableId = MTable.getTable_ID(table);
        if (tableId <= 0 || !role.isTableAccess(tableId, true))
            return false;
        for (String column : columns) {
            int columnId = MColumn.getColumn_ID(table, column);
            if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true))
                return false;
        }
        return true;
    }

    /**
     * Builds a label expression preferring the serial number over the lot, with empty strings
     * treated as missing. With both flags it gives
     * COALESCE(NULLIF(asi.SerNo,''),NULLIF(asi.Lot,''),''); with neither, the literal ''.
     */
    private static String serialLabel(boolean lot, boolean serial) {
        List<String> parts = new ArrayList<>();
        if (serial)
            parts.add("NULLIF(asi.SerNo,'')");
        if (lot)
            parts.add("NULLIF(asi.Lot,'')");
        if (parts.isEmpty())
            return "''";
        parts.add("''");
        return "COALESCE(" + String.join(",", parts) + ")";
    }

    /**
     * Left join, so rows without an attribute instance are kept with null lot and serial.
     */
    private static String asiJoin(String movementAlias) {
        return " LEFT JOIN M_AttributeSetInstance asi ON asi.M_AttributeSetInstance_ID=" + movementAlias + ".M_AttributeSetInstance_ID"
                + " AND asi.AD_Client_ID=" + movementAlias + ".AD_Client_ID";
    }

    /**
     * Rows with no instance (null or 0) pass; otherwise the instance must be in the role's
     * accessible set.
     */
    private static String asiAccess(Properties ctx, String movementAlias) {
        String column = movementAlias + ".M_AttributeSetInstance_ID";
        return " AND (COALESCE(" + column + ",0)=0 OR " + column + " IN (" + ids(ctx, "M_AttributeSetInstance") + "))";
    }

    /**
     * Adds one case-insensitive ILIKE per whitespace-separated term, so every term must match
     * somewhere in the joined columns. For "bolt 10mm" it adds two clauses and the parameters
     * "%bolt%" and "%10mm%"; null or blank input adds nothing.
     */
    private static String searchFilter(String columns, String query, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (String term : (query == null ? "" : query.trim()).split("\\s+")) {
            if (term.isEmpty())
                continue;
            sql.append(" AND concat_ws(' ',").append(columns).append(") ILIKE ? ESCAPE '~'");
            params.add("%" + escape(term) + "%");
        }
        return sql.toString();
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive; a null bound is simply omitted.
     */
    private static String dateFilter(String column, Timestamp from, Timestamp to, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (from != null) {
            sql.append(" AND ").append(column).append(">=?");
            params.add(from);
        }
        if (to != null) {
            sql.append(" AND ").append(column).append("<?");
            params.add(to);
        }
        return sql.toString();
    }

    /**
     * Matches the trimmed text anywhere in the partner name, ignoring case; blank text adds no
     * clause.
     */
    private static String customerFilter(String column, String query, List<Object> params) {
        if (query == null || query.trim().isEmpty())
            return "";
        if (column == null)
            throw new AdempiereException("El rol no tiene permiso para filtrar los movimientos por socio de negocio.");
        params.add("%" + escape(query.trim()) + "%");
        return " AND " + column + " ILIKE ? ESCAPE '~'";
    }

    /**
     * Returns a subquery of the table's IDs in the session client, restricted by the default
     * role's access SQL, for use inside IN (...). The client ID is written into the SQL, not
     * bound.
     */
    private static String ids(Properties ctx, String table) {
        MRole defaultRole = MRole.getDefault(ctx, false);
        return defaultRole.addAccessSQL("SELECT " + table + '.' + table + "_ID FROM " + table
                        + " WHERE " + table + ".AD_Client_ID=" + Env.getAD_Client_ID(ctx),
                table, true, false);
    }

    /**
     * Organization IDs of 0 or below are rejected, so organization 0 cannot be queried even though
     * catalog also includes its products.
     */
    private static MRole requireScope(Properties ctx, int orgId) {
        MRole defaultRole = MRole.getDefault(ctx, false);
        if (orgId <= 0 || defaultRole == null || !defaultRole.isOrgAccess(orgId, false))
            throw new AdempiereException("La organizaci\u00f3n no est\u00e1 disponible para esta sesi\u00f3n.");
        return defaultRole;
    }

    /**
     * Escapes LIKE wildcards with the '~' character used in the ESCAPE clauses; '~' itself is
     * doubled first so it is not read as an escape. For example "5%_a" becomes "5~%~_a".
     */
    private static String escape(String value) {
        return value.replace("~", "~~").replace("%", "~%").replace("_", "~_");
    }
}
