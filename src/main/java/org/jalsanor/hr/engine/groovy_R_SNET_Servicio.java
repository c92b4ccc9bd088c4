/*
 * Computes a net amount as the IngresosGravados category total minus R_ISR_Servicio, plus the
 * NoIngresosGravados category total.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_SNET_Servicio implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		
		// This line reads the value that R_ISR_Servicio already holds in the process. Example: 800
		// minus 80 gives 720, and adding 50 gives 770.
		Double ingresosGravadosNeto = (Double) process.getConceptCategory("IngresosGravados") - (Double) process.getConcept("R_ISR_Servicio");
		Double ingresosNoGravados = (Double) process.getConceptCategory("NoIngresosGravados");
		Double payamt = ingresosGravadosNeto + ingresosNoGravados;
		result = (double) payamt;
		
		
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
