/*
 * Copies the project header's advance and retention percentages down to its project lines once the
 * project has been saved. The validator registers for C_Project model changes. modelChange handles
 * only the after-change event and checks each of the two columns on its own. For a changed column
 * it reads the value through getBD and passes it to updateProjectLines, which runs one SQL update
 * in the project's transaction. Lines that already hold a non-zero percentage keep their own
 * value.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MProject;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public class ProjectLinePctValidator implements ModelValidator {

    private static final CLogger log = CLogger.getCLogger(ProjectLinePctValidator.class);

    /**
     * Stays -1 when initialize receives a null client, so getAD_Client_ID then reports -1.
     */
    private int m_AD_Client_ID = -1;

    private static final String COL_ADVANCE = "AJ_PctAdvance";
    private static final String COL_RETENTION = "AJ_PctRetention";

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {

        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        }

        // Escuchar cambios en Project
        engine.addModelChange("C_Project", this);
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

 
   @Override
    public String modelChange(PO po, int type) throws Exception {

        // After-change runs once the header row is written, inside the transaction that the line
        // update joins; a newly created project (after-new) is not handled here.
        if (type != TYPE_AFTER_CHANGE) {
            return null;
        }

        if (!(po instanceof MProject)) {
            return null;
        }

        MProject project = (MProject) po;

        if (project.getC_Project_ID() <= 0) {
            return null;
        }

        // =========================================
        // ADVANCE
        // =========================================
        if (po.is_ValueChanged(COL_ADVANCE)) {

            BigDecimal advance = getBD(po, COL_ADVANCE);

            // A percentage cleared to null on the header is not passed on, so the lines keep their
            // current value.
            if (advance != null) {
                updateProjectLines(
                        project.getC_Project_ID(),
                        COL_ADVANCE,
                        advance,
                        po.get_TrxName()
                );
            }
        }

        // =========================================
        // RETENTION
        // =========================================
        if (po.is_ValueChanged(COL_RETENTION)) {

            BigDecimal retention = getBD(po, COL_RETENTION);

            if (retention != null) {
                updateProjectLines(
                        project.getC_Project_ID(),
                        COL_RETENTION,
                        retention,
                        po.get_TrxName()
                );
            }
        }

        return null;
    }

    /**
     * Actualiza solo las líneas activas que estén en 0 o null
     */
    private void updateProjectLines(
            int C_Project_ID,
            String columnName,
            BigDecimal value,
            String trxName) {

        // Only the two constant column names reach here, so splicing the name into the text is
        // limited to them, while the value and project ID are bound. Example: setting the header
        // to 10 fills lines that are null or 0 but leaves a line at 5 unchanged.
        String sql =
                "UPDATE C_ProjectLine SET " + columnName + " = ?, " +
                "    Updated = CURRENT_TIMESTAMP " +
                "WHERE C_Project_ID = ? " +
                "  AND IsActive = 'Y' " +
                "  AND (" + columnName + " IS NULL OR " + columnName + " = 0)";

        int updated = DB.executeUpdateEx(
                sql,
                new Object[]{ value, C_Project_ID },
                trxName
        );

        log.info("ProjectLine actualizado campo " + columnName + ": " + updated + " líneas");
    }

    private BigDecimal getBD(PO po, String columnName) {

        Object value = po.get_Value(columnName);

        if (value == null) {
            return null;
        }

        // Other types are parsed from their text, so an Integer 15 becomes 15. Non-numeric text
        // makes the BigDecimal constructor throw, and the exception leaves modelChange.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }

        return new BigDecimal(value.toString());
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }
}
