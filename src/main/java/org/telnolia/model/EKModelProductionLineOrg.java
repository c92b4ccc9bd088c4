/*
 * When a production's organization changes, moves the production and all its lines to that
 * organization's default locator. After the header is saved, it looks up the highest default
 * locator ID for the client and organization, and throws when none exists. It writes the header's
 * locator with a direct UPDATE, then sets each line's organization and locator and saves it.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelProductionLineOrg implements ModelValidator {
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        engine.addModelChange(MProduction.Table_Name, this); // Escucha cambios en M_Production
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        // Only after-update events act; creations and deletions are ignored.
        if (type != ModelValidator.TYPE_AFTER_CHANGE) 
        	return null; // Solo después de actualizar

        // Acts only when the save changed the organization.
        if (po instanceof MProduction && po.is_ValueChanged("AD_Org_ID")) {
            MProduction pr = (MProduction) po;

            // --- 1) Verificamos que exista locator DEFAULT para la M_Org ---
            String sql = "SELECT MAX(M_Locator_ID) FROM M_Locator where IsDefault='Y' and AD_Client_ID=? and AD_Org_ID=?";

            // MAX picks the highest ID when the organization has several default locators.
            int defaultLocatorId = DB.getSQLValue(
                pr.get_TrxName(),
                sql,
                pr.getAD_Client_ID(),
                pr.getAD_Org_ID()
            );

            // A result of zero or below means no default locator, and the thrown error stops the
            // save.
            if (defaultLocatorId <= 0) {
                throw new AdempiereUserError("No se encontró ubicación predeterminada para la organización seleccionada");
            }

            // --- 2) Actualizar Cabecera ---
            int n = DB.executeUpdate(
                "UPDATE M_Production SET M_Locator_ID=? WHERE M_Production_ID=?",
                new Object[] { defaultLocatorId, pr.getM_Production_ID() },
                true,
                pr.get_TrxName()
            );

            // --- 3) Actualizar Líneas ---
            MProductionLine[] lines = pr.getLines();
            // Each saveEx runs the line's own validations and throws on failure, aborting the
            // change.
            for (MProductionLine line : lines) {
                line.setAD_Org_ID(pr.getAD_Org_ID());
                line.setM_Locator_ID(defaultLocatorId);
                line.saveEx();
            }
        }
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        // Returns the client of the global context, not of the record.
        return Env.getAD_Client_ID(Env.getCtx());
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }
}
