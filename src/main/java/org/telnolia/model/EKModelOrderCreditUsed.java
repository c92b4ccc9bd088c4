package org.telnolia.model;

import java.math.BigDecimal;

import org.adempiere.exceptions.DBException;
import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

@Deprecated
public class EKModelOrderCreditUsed implements ModelValidator {
	
	public static CLogger log = CLogger.getCLogger (EKModelOrderCreditUsed.class);

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		engine.addDocValidate(MOrder.Table_Name, this);
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}
	

	// Metodo que valida todo lo que necesitamos que se debe realizar en la validación de documento
	@Override
	public String docValidate(PO po, int timing) {
		//// Pedido de venta
		if (po instanceof MOrder) {
			MOrder ord = (MOrder) po;
			
			/// validamos si tiene fijado limite de credito
			if (ord.getC_BPartner().getSO_CreditLimit() == null
					|| ord.getC_BPartner().getSO_CreditLimit().compareTo(Env.ZERO) <= 0 )
				return null;
			
			/// verifica si es un pedido de venta
			if (!ord.isSOTrx())
				return null;
			// Antes de preparar y después de anular
			if (timing == ModelValidator.TIMING_BEFORE_PREPARE
					|| timing == ModelValidator.TIMING_AFTER_VOID) {
				updateCreditUsed(ord.getC_BPartner_ID(), po);
			}
			// Después de reactivar
			if (timing == ModelValidator.TIMING_AFTER_REACTIVATE) {
				MBPartner bp = new MBPartner(po.getCtx(), ord.getC_BPartner_ID(), po.get_TrxName());
				BigDecimal totalOpenBalance =bp.getTotalOpenBalance();
				bp.setTotalOpenBalance( totalOpenBalance.subtract(ord.getGrandTotal()));
				bp.save();
			}
		}
		return null;
	}

	///////////// metodos dedicados para el pedido
	/**
	 * Actualizar valores de creditUsed y de totalOpenBalance Usamos la table
	 * rjc_creditused
	 * 
	 * @param bp_id
	 * @param po
	 */
	private void updateCreditUsed(int bp_id, PO po) {
		// Updates only the given partner, and only if the view has a row for that partner.
		// Otherwise no row changes.
		String sql = "UPDATE c_bpartner bp "
				+ "SET so_creditused = facturas_pendientes, "
				+"totalopenbalance = ordenes_sin_facturar + facturas_pendientes + cheq_no_concil_asignados + cheques_protestados - cheq_concil_sin_asignar - pagos_no_asignados - notas_credito_sin_asignar "
				+ "FROM rjc_creditused v "
				+ "WHERE bp.c_bpartner_id = v.c_bpartner_id AND v.c_bpartner_id=?";
		
		
		try {
			DB.executeUpdate(sql, bp_id, po.get_TrxName());

		} catch (Exception e) {
			// Wraps any failure so that it aborts the document action.
			throw new DBException("Error al actualizar crédito: " + e);
		}
	}

}
