/*
 * Returns R_SBAS_NOMINA plus the total of the IngresosVariables concept category for the current
 * process.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_SueldoActual implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		
		Double sueldoFijo = (Double) process.getConcept("R_SBAS_NOMINA");
		Double sueldoVariable = (Double)process.getConceptCategory("IngresosVariables");
		// The cast binds to sueldoFijo alone, and the sum unboxes both values. Example: 500 plus
		// 120 gives 620.
		result = (double) sueldoFijo + sueldoVariable;
		
		return result;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
}
