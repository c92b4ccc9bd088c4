/*
 * Fills in M_Product_ID on AJ_Transaction rows that have a non-blank Value but no product, using
 * the product of the same client with that Value. Rows are read in one query and each is updated
 * on its own within the process transaction. The result reports how many were updated and how many
 * found no product.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class UpdateProductFromAJTransaction extends SvrProcess {

    @Override
    protected void prepare() {
        // No parameters required.
    }

    @Override
    protected String doIt() throws Exception {

        String trxName = get_TrxName();
        String sql = "SELECT aj.AJ_Transaction_ID, aj.Value, aj.AD_Client_ID " +
                     "FROM AJ_Transaction aj " +
                     "WHERE aj.M_Product_ID IS NULL " +
                     "AND aj.Value IS NOT NULL " +
                     "AND TRIM(aj.Value) <> ''";

        int updated = 0;
        int notFound = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DB.prepareStatement(sql, trxName);
            rs = ps.executeQuery();

            while (rs.next()) {
                int ajTransactionId = rs.getInt("AJ_Transaction_ID");
                String value = rs.getString("Value");
                int adClientId = rs.getInt("AD_Client_ID");

                // Matches Value exactly, without the TRIM used in the filter; DB.getSQLValue
                // returns -1 when no product matches, which lands in the not-found count.
                int productId = DB.getSQLValue(
                        trxName,
                        "SELECT M_Product_ID FROM M_Product WHERE AD_Client_ID=? AND Value=?",
                        adClientId,
                        value
                );

                if (productId > 0) {
                    DB.executeUpdateEx(
                            "UPDATE AJ_Transaction SET M_Product_ID=?, Updated=SysDate, UpdatedBy=? WHERE AJ_Transaction_ID=?",
                            new Object[] { productId, getAD_User_ID(), ajTransactionId },
                            trxName
                    );
                    updated++;
                } else {
                    notFound++;
                }
            }
        } finally {
            // Closes the result set and statement even when a lookup or update throws.
            DB.close(rs, ps);
        }

        return "Registros actualizados: " + updated + " / Registros sin producto encontrado: " + notFound;
    }
}
