package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MProductionBatch;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * (Programa Proceso) Complete Masive Production Order
 * Complete a Masive Production Order
 *
 */
public class EKProcessCompleteMasiveProductionOrder extends SvrProcess {
	
	private int p_M_ProductionBatchHeader_ID;
	

	@Override
	protected void prepare() {
		p_M_ProductionBatchHeader_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		String sql = "select m_productionbatch_id from m_productionbatch where m_productionbatchheader_id=?";
		int c = 0;
		// Each batch of the header is completed in turn; a batch that does not complete
		// stops the process with its message.
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			ps.setInt(1, p_M_ProductionBatchHeader_ID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int pb_id = rs.getInt(1);
					MProductionBatch pb = new MProductionBatch(getCtx(), pb_id, get_TrxName());
					if (!pb.processIt("CO"))
						throw new AdempiereUserError(pb.getProcessMsg());
					pb.saveEx();
					log.config("Se genera Produccion para producto " + pb.getM_Product().getName());
					c++;
				}
			}
		}
		catch (Exception e) {
			throw new AdempiereUserError("Error al generar la producción masiva: " + e.getMessage());
		}
		return "Se generan " + c + " producciones.";
	}

}
