/*
 * Recalculates a project planning line's total amount before it is saved, when its quantity
 * changed. The total is price times quantity, also times the factor when the factor is positive.
 * Changing only the price or the factor leaves the stored total untouched.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.X_AJP_ProjectPlanning;
import org.compiere.util.Env;

public class EKModelProjectPlanningPriceUpdate implements ModelValidator {

	    @Override
	    public void initialize(ModelValidationEngine engine, MClient client) {
	    	
	        // IMPORTANTE: aquí debes registrar el evento para que se ejecute el validador
	        engine.addModelChange(X_AJP_ProjectPlanning.Table_Name, this);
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
	    	// Before-change means the total set here is written in the same update as the new
	    	// quantity.
	    	if (type == ModelValidator.TYPE_BEFORE_CHANGE) {
	            if (po instanceof X_AJP_ProjectPlanning) {
	                X_AJP_ProjectPlanning ap = (X_AJP_ProjectPlanning) po;

	                int productId = ap.get_ValueAsInt("m_product_id"); // toma el producto en esta línea
	                BigDecimal price = ap.getAmt();
	                BigDecimal qty = ap.getQty();
	                BigDecimal factor = ap.getFactor();
	                
	                // Only a quantity change triggers the recalculation.
	                if (ap.is_ValueChanged("Qty")) {
	                	 // Missing values default to quantity 0, factor 1 and price 0, so a null
	                	 // price gives a total of 0.
	                	 if (qty == null) qty = Env.ZERO;
	                	 if (factor == null) factor = Env.ONE;
	                	 if (price == null) price = Env.ZERO;
	                	 
	                	 BigDecimal totalAmt;
	                	 // With price 10 and quantity 3, a factor of 2 gives 60, while a factor of
	                	 // 0 or below is ignored and gives 30.
	                	 if(factor.compareTo(Env.ZERO)>0)
	                		 totalAmt= price.multiply(qty).multiply(factor);
	                	 else
	                		 totalAmt= price.multiply(qty);
	                	 
	                	 ap.setTotalAmt(totalAmt);
	                	 // Prints to standard output, not through the application logger.
	                	 System.out.println("Precio final del producto (M_Product_ID=" +
	                			 productId + "): " + price + " Cantidad: " + qty+" Total: "+ totalAmt+" Factor: "+factor);
	                }


	                
	            }
	        }
	        return null;
	    }

	    @Override
	    public String docValidate(PO po, int timing) {
	        return null;
	    }
}
