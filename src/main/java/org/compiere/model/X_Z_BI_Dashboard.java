/*
 * Persistent model for Z_BI_Dashboard rows, holding the key, Name and Dashboard_URL columns in
 * PO's generic value store. Records are built either by ID or from the current row of a result
 * set. Column metadata comes from POInfo, keyed by Table_ID, which is resolved from the table name
 * when the class loads.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

/** Generated Model for Z_BI_Dashboard
 */
public class X_Z_BI_Dashboard extends PO {
    private static final long serialVersionUID = 20250731001L;

    /** AccessLevel = 3 - Client - Org */
    protected static final int ACCESSLEVEL = 3;

    /** Standard Constructor */
    public X_Z_BI_Dashboard (Properties ctx, int Z_BI_Dashboard_ID, String trxName) {
        super (ctx, Z_BI_Dashboard_ID, trxName);
    }

    /** Load Constructor */
    public X_Z_BI_Dashboard (Properties ctx, ResultSet rs, String trxName) {
        super(ctx, rs, trxName);
    }

    /** AccessLevel
     *  3 - Client - Org **/
    protected int get_AccessLevel() {
        return ACCESSLEVEL;
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx) {
        POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
        return poi;
    }

    /** TableName=Z_BI_Dashboard */
    public static final String Table_Name = "Z_BI_Dashboard";

    /**
     * Resolved once at class initialization, so initPO and every instance share this ID for the
     * table name.
     */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /** Set Dashboard ID */
    public void setZ_BI_Dashboard_ID(int id) {
        // The key column is written with set_ValueNoCheck, not the set_Value used for the other
        // columns.
        set_ValueNoCheck("Z_BI_Dashboard_ID", id);
    }

    /** Get Dashboard ID */
    public int getZ_BI_Dashboard_ID() {
        // Returns 0 when no key value is stored, for example on a record not yet saved.
        Integer ii = (Integer) get_Value("Z_BI_Dashboard_ID");
        if (ii == null) {
            return 0;
        }
        return ii.intValue();
    }

    /** Set Name */
    public void setName(String Name) {
        set_Value("Name", Name);
    }

    /** Get Name */
    public String getName() {
        return (String) get_Value("Name");
    }

    /** Set Dashboard URL */
    public void setDashboard_URL(String url) {
        set_Value("Dashboard_URL", url);
    }

    /** Get Dashboard URL */
    public String getDashboard_URL() {
        return (String) get_Value("Dashboard_URL");
    }
}
