/*
 * Checks, on PostgreSQL only, whether the physical columns behind a print format's table or report
 * view can feed a native report engine. It returns a map from AD_Column_ID to a readable reason
 * for each problem, and an empty map means nothing was flagged. The entry points get the table,
 * report view, Jasper process and translation flag either from an MPrintFormat or by reading
 * AD_PrintFormat. They then share one query over the dictionary and pg_catalog. Lookup columns
 * found by that query go through a second, batched query that compares their type category with
 * that of the referenced key column.
 */
package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MQuery;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;

/** Detecta contratos heredados que no pueden servir a los motores nativos de reportes. */
public final class PrintFormatColumnCompatibility {

    private PrintFormatColumnCompatibility() {}


    /**
     * Holds one lookup column to check: its AD_Column_ID, its name, its source type category, and
     * the table and key column it references.
     */
    private record LookupKey(int id, String column, String type, String table, String key) {}

    public static Map<Integer, String> find(MPrintFormat format) {
        return find(format, 0);
    }

    /**
     * A positive columnId limits the check to that single column. Zero checks every candidate
     * column of the format.
     */
    static Map<Integer, String> find(MPrintFormat format, int columnId) {
        return find(format.get_ID(), format.getAD_Table_ID(), format.getAD_ReportView_ID(),
                format.getJasperProcess_ID(), format.isTranslationView(), format.get_TrxName(), columnId);
    }

    /**
     * Reads the format row itself when no MPrintFormat is loaded. The translation flag is always
     * passed as false, so missing columns are always reported. An unknown format id gives an empty
     * map.
     */
    static Map<Integer, String> findForColumn(int printFormatId, int columnId, String trxName) {
        if (!DB.isPostgreSQL())
            return Collections.emptyMap();

        String sql = "SELECT AD_Table_ID,AD_ReportView_ID,JasperProcess_ID FROM adempiere.AD_PrintFormat WHERE AD_PrintFormat_ID=?";
        int tableId;
        int reportViewId;
        int jasperProcessId;
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            pstmt.setInt(1, printFormatId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next())
                    return Collections.emptyMap();
                tableId = rs.getInt(1);
                reportViewId = rs.getInt(2);
                jasperProcessId = rs.getInt(3);
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible revisar las columnas del formato de impresión.", ex);
        }
        return find(printFormatId, tableId, reportViewId, jasperProcessId, false, trxName, columnId);
    }

    private static Map<Integer, String> find(int printFormatId, int tableId, int reportViewId,
                                             int jasperProcessId, boolean translationView, String trxName,
                                             int columnId) {
        Map<Integer, String> columns = new HashMap<>();
        // Formats bound to a Jasper process are skipped and return an empty map. Non-PostgreSQL
        // databases are skipped too, because the query reads pg_catalog.
        if (!DB.isPostgreSQL() || jasperProcessId > 0)
            return columns;

        List<LookupKey> lookups = new ArrayList<>();
        // Uses either the one requested column, or the table's own columns plus any column used by
        // an item of this format. The source table is the report view's table when that view
        // exists, and the format's table otherwise. Columns with ColumnSQL are left out. The left
        // join on pg_attribute keeps columns that have no physical counterpart, with a null
        // attnum.
        String sql =
                "SELECT c.AD_Column_ID,c.ColumnName,c.AD_Reference_ID,c.AD_Reference_Value_ID,"
              + "s.TableName,a.attnum,t.typcategory,rt.TableName,k.ColumnName "
              + "FROM adempiere.AD_Table s JOIN adempiere.AD_Column c ON "
              + (columnId > 0
                    ? "c.AD_Column_ID=? "
                    : "(c.AD_Table_ID=s.AD_Table_ID OR EXISTS (SELECT 1 FROM "
                      + "adempiere.AD_PrintFormatItem i WHERE i.AD_PrintFormat_ID=? AND i.AD_Column_ID=c.AD_Column_ID)) ")
              + "JOIN pg_catalog.pg_class rel ON rel.oid=to_regclass('adempiere.' || quote_ident(lower(s.TableName))) "
              + "LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid=rel.oid "
              + "AND a.attname=lower(c.ColumnName) AND a.attnum>0 AND NOT a.attisdropped "
              + "LEFT JOIN pg_catalog.pg_type t ON t.oid=a.atttypid "
              + "LEFT JOIN adempiere.AD_Ref_Table r ON r.AD_Reference_ID=c.AD_Reference_Value_ID "
              + "LEFT JOIN adempiere.AD_Table rt ON rt.AD_Table_ID=r.AD_Table_ID "
              + "LEFT JOIN adempiere.AD_Column k ON k.AD_Column_ID=r.AD_Key "
              + "WHERE s.AD_Table_ID=COALESCE((SELECT rv.AD_Table_ID FROM adempiere.AD_ReportView rv "
              + "WHERE rv.AD_ReportView_ID=?),?) AND NULLIF(trim(c.ColumnSQL),'') IS NULL";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            // Parameters follow the order of the SQL text: the column id or format id, then the
            // report view id, then the table id.
            pstmt.setInt(1, columnId > 0 ? columnId : printFormatId);
            pstmt.setInt(2, reportViewId);
            pstmt.setInt(3, tableId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String column = rs.getString(2);
                    Object attribute = rs.getObject(6);
                    // A null attnum means the table has no physical column with that lowercased
                    // name.
                    if (attribute == null) {
                        // La columna no existe físicamente; en vistas de traducción no se informa.
                        if (!translationView)
                            columns.put(rs.getInt(1),
                                    column + " no existe en " + rs.getString(5));
                        continue;
                    }
                    int referenceId = rs.getInt(3);
                    String sourceType = rs.getString(7);
                    // Because && binds tighter than ||, search is TableDir, or Search with no
                    // AD_Reference_Value_ID. Table is Table, or Search that has a reference value.
                    // For example, Search with reference value 0 makes search true and table
                    // false.
                    boolean search = referenceId == DisplayType.TableDir
                            || referenceId == DisplayType.Search
                            && rs.getInt(4) == 0;
                    boolean table = referenceId == DisplayType.Table
                            || referenceId == DisplayType.Search
                            && !search;
                    // Only lookup columns whose physical type category is string ("S") or numeric
                    // ("N") go on to the key check. Every other column is accepted without further
                    // checks.
                    if (!search && !table
                            || !"S".equals(sourceType) && !"N".equals(sourceType))
                        continue;
                    // For direct lookups, the target table comes from the column name through
                    // MQuery.getZoomTableName and the key is the column itself. For table lookups,
                    // both come from AD_Ref_Table.
                    String referenceTable = search
                            ? MQuery.getZoomTableName(column) : rs.getString(8);
                    String referenceKey = search ? column : rs.getString(9);
                    lookups.add(new LookupKey(rs.getInt(1), column, sourceType,
                            referenceTable, referenceKey));
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible revisar las columnas del formato de impresión.", ex);
        }
        checkLookupKeys(lookups, trxName, columns);
        return columns;
    }

    private static void checkLookupKeys(List<LookupKey> lookups, String trxName,
                                        Map<Integer, String> columns) {
        if (lookups.isEmpty())
            return;

        // La consulta encuentra la tabla sin exponer nombres dinámicos y confirma la clave física.
        String values = String.join(",", Collections.nCopies(lookups.size(),
                "(CAST(? AS int),CAST(? AS text),CAST(? AS text))"));
        String sql =
                "WITH lookup_keys (idx,table_name,key_name) AS (VALUES " + values + ") "
              + "SELECT k.idx,t.typcategory FROM lookup_keys k LEFT JOIN "
              + "pg_catalog.pg_attribute a ON a.attrelid=to_regclass('adempiere.' || "
              + "quote_ident(lower(k.table_name))) AND a.attname=lower(k.key_name) "
              + "AND a.attnum>0 AND NOT a.attisdropped "
              + "LEFT JOIN pg_catalog.pg_type t ON t.oid=a.atttypid";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            for (int i = 0; i < lookups.size(); i++) {
                LookupKey key = lookups.get(i);
                // Each row takes three parameters. Lookup i fills positions 3i+1 to 3i+3, so with
                // two lookups the second one uses positions 4, 5 and 6. The idx column maps each
                // result back to its list entry.
                pstmt.setInt(i * 3 + 1, i);
                pstmt.setString(i * 3 + 2, key.table());
                pstmt.setString(i * 3 + 3, key.key());
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    LookupKey key = lookups.get(rs.getInt(1));
                    String referenceKeyType = rs.getString(2);
                    // A null type category means the referenced table or its key column could not
                    // be resolved. Only a string-versus-numeric mismatch is reported. Matching
                    // categories, and any other category, pass.
                    if (referenceKeyType == null) {
                        columns.put(key.id(),
                                key.column() + " no tiene una clave de referencia disponible");
                    } else if ("S".equals(key.type()) && "N".equals(referenceKeyType)
                            || "N".equals(key.type()) && "S".equals(referenceKeyType)) {
                        columns.put(key.id(), key.column() + " tiene un tipo incompatible con "
                                + key.table() + "." + key.key());
                    }
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible revisar las referencias del formato de impresión.", ex);
        }
    }
}
