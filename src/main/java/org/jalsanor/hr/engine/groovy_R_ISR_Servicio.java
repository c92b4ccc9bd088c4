/*
 * Applies the P_ISR_Servicio rate to the total of the IngresosGravados concept category and
 * returns the product.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_ISR_Servicio implements RuleInterface{

	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		
		Double ingresosGravados = (Double) process.getConceptCategory("IngresosGravados");
		Double porcentaje = (Double) process.getConcept("P_ISR_Servicio");
		// The rate is multiplied directly as a fraction and is not divided by 100, so 0.1 on 800
		// gives 80.
		Double isr = ingresosGravados * porcentaje;
		
		result = (double) isr;
		
		return result;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	
	
}
