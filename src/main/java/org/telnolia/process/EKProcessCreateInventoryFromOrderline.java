/*
 * Builds an internal-use inventory document for one sales order line by exploding the line's
 * product bill of materials into inventory lines. prepare stores the order line ID. doIt then
 * refuses a line already linked to an inventory, saves the header, finds a locator and a charge,
 * and adds one line per BOM component. Finally it writes the new inventory ID back onto the order
 * line, which is what makes a second run fail.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 *	Genera un consumo interno con los componentes de la lista de materiales
 *	del producto de la linea de la orden de venta
 */
public class EKProcessCreateInventoryFromOrderline extends SvrProcess
{
	/**
	 * Stays 0 when the parameter is not passed, and then doIt returns null without doing anything.
	 */
	private int p_Orderline_ID = 0;


	@Override
	protected void prepare()
	{
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++)
		{
			String name = para[i].getParameterName();
			// The parameter arrives as a BigDecimal and is narrowed to an int ID; any other
			// parameter name is only logged.
			if (name.equals("C_OrderLine_ID"))
				p_Orderline_ID = ((BigDecimal)para[i].getParameter()).intValue();
			else
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
		}
	}	//	prepare

	@Override
	protected String doIt() throws Exception
	{

		if(p_Orderline_ID == 0)
			return null;

		// A positive M_Inventory_ID means this line was already processed; DB.getSQLValue returns
		// -1 when no row matches, which passes the check.
		String sqlCheck = "SELECT M_Inventory_ID FROM C_OrderLine WHERE C_OrderLine_ID=?";
	    int prodID = DB.getSQLValue(get_TrxName(), sqlCheck,p_Orderline_ID);
	    if(prodID > 0)
	    {
	        throw new AdempiereUserError("Ya existe un consumo interno para esta linea.");
	    }

		MOrderLine orderline = new MOrderLine(getCtx(), p_Orderline_ID, get_TrxName());
		MOrder order = orderline.getParent();
		MInventory inventory = new MInventory(getCtx(), 0, get_TrxName());
		
		// The document type is chosen by the exact name 'Consumo' within the order line's client.
		String sql = "SELECT C_DocType_ID FROM C_DocType WHERE Name='Consumo' and ad_client_id= ?;";
		
		int doctype_id = DB.getSQLValue(get_TrxName(), sql, orderline.getAD_Client_ID());
	
		inventory.setAD_Org_ID(orderline.getAD_Org_ID());
		inventory.setC_DocType_ID(doctype_id);
		inventory.setM_Warehouse_ID(orderline.getC_Order().getM_Warehouse_ID());		
		inventory.set_CustomColumn("C_OrderLine_ID",orderline.getC_OrderLine_ID());
		
		if(order.getC_Project_ID() > 0) 
		{
			inventory.setC_Project_ID(order.getC_Project_ID());
		}
		inventory.setDescription("Creado de NV "+ orderline.getC_Order().getDocumentNo() + " - Producto: "+ orderline.getM_Product().getName());
		
		// The header is saved first because every line below needs its M_Inventory_ID.
		if (!inventory.save())
			throw new IllegalArgumentException("Cannot save Inventory");
		
		//  BUSCAR LOCATOR (activo, preferentemente el por defecto)
		int warehouseID = order.getM_Warehouse_ID();
	
		// Only active locators of the order's warehouse qualify; IsDefault DESC sorts 'Y' before
		// 'N', so the default locator wins and any active one is the fallback.
		MLocator locator = new Query(getCtx(), MLocator.Table_Name, "M_Warehouse_ID=? AND IsActive='Y'", get_TrxName()).setParameters(warehouseID).setOrderBy("IsDefault DESC").first();
	
		if (locator == null)
		{
		    throw new AdempiereUserError("No se encontró una ubicación activa para el almacén ID: " + warehouseID);
		}
	
		int locatorID = locator.get_ID();
		
		// BUSCAR CARGO 
		int chargeID = DB.getSQLValue(get_TrxName(), "SELECT C_Charge_ID FROM C_Charge WHERE LOWER(Name) = 'consumo interno' AND AD_Client_ID=?", orderline.getAD_Client_ID());

		// The charge name is matched case-insensitively for the client; no match yields -1 and
		// stops the process.
		if (chargeID <= 0)
		{
		    throw new AdempiereUserError("No se encontró el Cargo 'Consumo Interno'");
		}

		// CREAR LINEAS DE COMPONENTES
		String sqlBOM = "SELECT pp_product_bom_id FROM pp_product_bom WHERE m_product_id = ?";
		// Only the first BOM returned for the product is used; with no BOM the header keeps no
		// lines but is still linked to the order line.
		int ppBOM_ID = DB.getSQLValue(get_TrxName(), sqlBOM, orderline.getM_Product_ID());

		if (ppBOM_ID > 0)
		{
			BigDecimal qtyPedido = orderline.getQtyEntered(); // cantidad vendida
		    //  traer componentes
		    String sqlLines = "SELECT m_product_id, qtybom, c_uom_id FROM pp_product_bomline WHERE pp_product_bom_id = ? ";
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        try
	        {
	           pstmt = DB.prepareStatement (sqlLines, get_TrxName());
	           pstmt.setInt(1, ppBOM_ID);
	           rs = pstmt.executeQuery ();
	           while (rs.next ())
	            {
					int componenteID = rs.getInt(1);
					BigDecimal bomQty = rs.getBigDecimal(2);
					// Quantities scale with the entered order quantity: 3 entered with a qtybom of
					// 2.5 gives 7.5 for internal use.
					BigDecimal qtyComponente = qtyPedido.multiply(bomQty);
					int uomID = rs.getInt(3);
					// Crear línea para cada componente
				    MInventoryLine line = new MInventoryLine(getCtx(), 0, get_TrxName());
					line.setAD_Org_ID(orderline.getAD_Org_ID());
				    line.setM_Inventory_ID(inventory.getM_Inventory_ID());
				    line.setM_Locator_ID(locatorID); 
				    line.setM_Product_ID(componenteID);
				    line.setQtyInternalUse(qtyComponente);
					line.setC_Charge_ID(chargeID);
				    line.setDescription("Componente");
					line.set_ValueOfColumn("c_uom_id",uomID);
					line.saveEx();
					
	            }//	while
	        }//	try
	        finally
	        {
	        	// Runs even when saving a line throws, so the statement and result set are
	        	// released.
	        	DB.close(rs, pstmt);
	        }//	finally		
		}
		
		orderline.set_CustomColumn("M_Inventory_ID", inventory.getM_Inventory_ID());
		orderline.saveEx();
		
		return "Se creo consumo: "+inventory.getDocumentNo();
	}	//	doIt

	
}
