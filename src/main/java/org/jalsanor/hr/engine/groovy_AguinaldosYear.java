/*
 * Computes a year-end amount from concept values of the current payroll process. P_BAS and
 * P_BonifiacionFija are added, the sum is divided by 30, and the quotient is multiplied by
 * R_AguinaldoDias.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_AguinaldosYear implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Double salarioActual =  (Double) process.getConcept("P_BAS") + (Double) process.getConcept("P_BonifiacionFija");
		Double diascalculatorios =  (Double) process.getConcept("R_AguinaldoDias");
		Double salariodiario =  salarioActual / (Double) 30.00;
		// Example: 600 plus 60 gives 660, divided by 30 gives 22, and 22 times 15 days gives 330.
		Double aguinaldo = diascalculatorios * salariodiario;
		
		
		return aguinaldo;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
