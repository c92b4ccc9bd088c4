/*
 * Returns P_BonifiacionFija divided by R_Factor, minus a deduction of P_BonifiacionFija divided by
 * 30 for each day in O_DiasAusentes.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_BonificacionesFijas implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		
		double salarioActual = (double) (process.getConcept("P_BonifiacionFija")) / (double) (process.getConcept("R_Factor"));
		double salarioDiario = (double) (process.getConcept("P_BonifiacionFija")) / 30.00;
		double diasAusentes = (double) (process.getConcept("O_DiasAusentes"));
		
		double deduccionAusencias = diasAusentes * salarioDiario;
		
		// Example: bonus 90, factor 2 and 3 absent days give 45 minus 9, so 36. The result goes
		// negative when the deduction exceeds the share.
		result =  salarioActual - deduccionAusencias;
		
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
