/*
 * Recomputes customer credit figures from the rjc_creditused view with an UPDATE ... FROM:
 * so_creditused takes the pending invoices, and totalopenbalance adds the open items and subtracts
 * the unassigned credits. The update is limited to one business partner when one is given,
 * otherwise to the context client, and otherwise applies to every matching partner.
 */
package org.telnolia.process.financial;

import org.adempiere.exceptions.DBException;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessCreditUsedUpdate extends SvrProcess {
	private int p_C_BPartner_ID = 0;
	private int p_AD_Client_ID = 0;

	@Override
	protected void prepare() {
		p_C_BPartner_ID = getParameterAsInt("C_BPartner_ID");
		p_AD_Client_ID = Env.getAD_Client_ID(getCtx());
	}

	@Override
	protected String doIt() throws Exception {
		try {
			String sql = "UPDATE c_bpartner bp " + "SET so_creditused = facturas_pendientes, "
					+ "totalopenbalance = ordenes_sin_facturar + facturas_pendientes + cheq_no_concil_asignados + cheques_protestados "
					+ "- cheq_concil_sin_asignar - pagos_no_asignados - notas_credito_sin_asignar "
					+ "FROM rjc_creditused v " + "WHERE bp.c_bpartner_id = v.c_bpartner_id ";
			// A business partner parameter takes precedence over the client, and the updated-row
			// count is not reported in that case.
			if (p_C_BPartner_ID > 0) {
				sql += " AND v.c_bpartner_id=?";
				DB.executeUpdate(sql, p_C_BPartner_ID, get_TrxName());
				return "Se actualiza el credito del cliente." ;
			}
			if (p_AD_Client_ID > 0) {
				sql += " AND v.ad_client_id=?";
				int i = DB.executeUpdate(sql, p_AD_Client_ID, get_TrxName());
				return "Se actualiza el credito de "+i+ " clientes.";
			} else {
				DB.executeUpdate(sql, get_TrxName());
				return "Se actualiza el credito de TODOS los clientes.";
			}
		} catch (Exception e) {
			// Any failure, including SQL errors, is rethrown as a DBException carrying the
			// original text.
			throw new DBException("Error al actualizar crédito: " + e);
		}
	}
}
