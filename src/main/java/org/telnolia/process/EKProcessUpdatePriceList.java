package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MProject;
import org.compiere.model.X_AJP_ProjectPlanning;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessUpdatePriceList extends SvrProcess {

    private int c_project_id;

    @Override
    protected void prepare() {
        c_project_id = getRecord_ID(); // ID del proyecto seleccionado
    }

    @Override
    protected String doIt() throws Exception {
        
        // Obtener el proyecto
        MProject mp = new MProject(getCtx(), c_project_id, get_TrxName());
        int pricelist_id = mp.get_ValueAsInt("M_PriceList_ID");
        
        // Agregar logs para depuración
        System.out.println("Proyecto ID: " + c_project_id);
        System.out.println("Lista de precios ID: " + pricelist_id);
        
        // Returns a message instead of throwing, so the run still ends normally when the project
        // has no price list.
        if (pricelist_id <= 0 ) return "Price list not found";
        
        // Obtener la versión de la lista de precios
        String sql =  "SELECT MAX(M_PriceList_Version_ID) "
        			+ "FROM M_PriceList_Version "
        			+ "WHERE IsActive='Y' "
        			+ "AND M_PriceList_ID = ?";
        
        System.out.println("Ejecutando consulta: " + sql + " con parámetro: " + pricelist_id);
        
        int latestPLVId = DB.getSQLValue(get_TrxName(), sql, pricelist_id);
        
        if ( latestPLVId <= 0 ) return "No price list version";
        
        System.out.println("Última versión de la lista de precios ID: " + latestPLVId);
        
        // Obtener lineas de planificación
        String lines = "select m_product_id, ajp_projectplanning_id, c_project_id from adempiere.ajp_projectplanning where c_project_id = ? and m_product_id is not null";
        PreparedStatement ps = DB.prepareStatement(lines, get_TrxName());
        ResultSet rs = null;
        try {
        ps.setInt(1, c_project_id); // Establecer el parámetro c_project_id
        
        rs = ps.executeQuery();
        
        // Actualizar precios de productos en las líneas de planificación
        while (rs.next()) {
        	
            X_AJP_ProjectPlanning ajp = new X_AJP_ProjectPlanning(getCtx(), rs.getInt("ajp_projectplanning_id"), get_TrxName());
            
            // Obtener el precio del producto de la versión vigente de la lista
            BigDecimal price = DB.getSQLValueBD(get_TrxName(), 
            									"SELECT PriceStd FROM M_ProductPrice WHERE M_Product_ID = ? AND M_PriceList_Version_ID = ?",  
            									ajp.getM_Product_ID(), 
            									latestPLVId);
           
            // When no price is found, Amt is set to zero but TotalAmt keeps its previous value.
            if (price != null) {
            	
            	BigDecimal factor = Env.ONE;
            	
            	// Factor distinto de cero reemplaza al factor por defecto
                if (ajp.getFactor().compareTo(Env.ZERO)!= 0) {
                	
                	// entrego valor al factor
                	factor = ajp.getFactor();
                }

                ajp.setAmt(price);
                ajp.setTotalAmt(price.multiply(ajp.getQty()).multiply(factor));
                
                System.out.println("Precio actualizado: " + price);
            
            } else {
            	
            	ajp.setAmt(Env.ZERO);

               	log.warning("Price product not found in the pricelist");
            
            }

            ajp.saveEx(); // guardamos
            
        }
        
        } finally {
            DB.close(rs, ps);
        }
        // Actualizar el proyecto con la última versión de la lista de precios
        mp.set_ValueOfColumn("m_pricelist_version_id", Integer.valueOf(latestPLVId));
        mp.saveEx();

        return "Proceso finalizado.";
    }
}
