/*
 * Creates an inventory movement that carries a production's end products to the default locator of
 * the warehouse of the sales order tied to the same production batch. It finds the order through
 * an order line pointing at that batch and returns early when the warehouses already match. The
 * movement header is created only when the first end-product line appears, so a production without
 * end products saves nothing.
 */
package org.telnolia.process;

import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MOrder;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MWarehouse;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

public class EKProcessInventoryMoveFromProduction extends SvrProcess {
	private int p_M_Production_ID;
	
	@Override
	protected void prepare() {
		p_M_Production_ID = getRecord_ID();		
	}

	@Override
	protected String doIt() throws Exception {
		MProduction prod = new MProduction(getCtx(), p_M_Production_ID, get_TrxName());
        String sql = "select c_order_id from c_orderline where m_productionbatch_id=?";
        // The order is found only through an order line carrying the production's batch; when no
        // line matches, the value is not positive and the check below stops the process.
        int order_id = DB.getSQLValue(get_TrxName(), sql, prod.getM_ProductionBatch_ID());
        if (order_id<=0) throw new AdempiereUserError("Producción no tiene orden asociada");
        MOrder ov = new MOrder(getCtx(), order_id, get_TrxName());
        if (prod.getM_Locator().getM_Warehouse_ID()==ov.getM_Warehouse_ID())
        	return "La Bodega de la producción es la misma que la de la orden";
        MMovement mov = null;
        MProductionLine[] prodLines = prod.getLines();
        for (MProductionLine pl : prodLines) {
			if (pl.isEndProduct()) {
				// The header is saved before any line because each movement line is built from the
				// saved movement.
				if (mov==null) {
					mov = new MMovement(getCtx(), 0, get_TrxName());
					mov.setDescription("Creado desde Produccion N°"+prod.getDocumentNo());
					mov.saveEx();
				}
				MMovementLine movl = new MMovementLine(mov);
				movl.setM_Product_ID(pl.getM_Product_ID());
				movl.setM_Locator_ID(pl.getM_Locator_ID());				
				// Every line goes to the default locator of the order's warehouse, while the
				// source stays the production line's own locator.
				movl.setM_LocatorTo_ID(MLocator.getDefault(MWarehouse.get(getCtx(), ov.getM_Warehouse_ID())).getM_Locator_ID());
				movl.setMovementQty(pl.getMovementQty());
				movl.saveEx();
			}
		}
		if (mov==null)
			return "La producción no tiene productos terminados para mover";
		return "Se crea movimiento N°"+mov.getDocumentNo();	
	}
}
