/*
 * Completes every production that belongs to a production batch header, then flags the header as
 * processed. The header id comes from the record the process runs on. The productions are reached
 * through the header's batches, and each one is completed and saved in the process transaction and
 * counted for the result message. Any exception is rethrown as a user error with its message, so
 * the header is saved only after the loop ends without error.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MProduction;
import org.compiere.model.X_M_ProductionBatchHeader;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * (Programa Proceso) Complete Masive Production
 * Complete a Masive Production
 *
 */
public class EKProcessCompleteMasiveProduction extends SvrProcess {
	
	private int p_M_ProductionBatchHeader_ID;
	

	@Override
	protected void prepare() {
		p_M_ProductionBatchHeader_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		// A header with no batches or productions returns no rows, yet the header is still marked
		// processed and the result reports 0.
		String sql = "select mp.m_production_id from m_productionbatch mpb join m_production mp on mp.m_productionbatch_id=mpb.m_productionbatch_id where m_productionbatchheader_id=?";
		int c = 0;
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			ps.setInt(1, p_M_ProductionBatchHeader_ID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int mp_id = rs.getInt(1);
					MProduction mp = new MProduction(getCtx(), mp_id, get_TrxName());
					// The boolean from processIt is checked, so a production that fails to
					// complete stops the process before the header is marked as processed.
					if (!mp.processIt("CO"))
						throw new AdempiereUserError(mp.getProcessMsg());
					mp.saveEx();
					log.config("Se completa Produccion para producto " + mp.getM_Product().getName());
					c++;
				}
			}
			X_M_ProductionBatchHeader ph = new X_M_ProductionBatchHeader(getCtx(), p_M_ProductionBatchHeader_ID, get_TrxName());
			ph.set_CustomColumn("Processed", true);
			ph.saveEx();
		}
		catch (Exception e) {
			// Only the message text is kept; the original exception is not attached as the cause.
			throw new AdempiereUserError("Error al completar la producción masiva: " + e.getMessage());
		}
		return "Se completan " + c + " producciones.";
	}
}
