/*
 * Returns the part of R_Aguinaldo_Calculados that lies above twice P_SALMIN, or zero when the
 * amount does not exceed that limit.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_Aguinaldo_Gravado implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Double aguinaldoGravado = 0.0;
		description = null;
		
		Double aguinaldo = (Double) process.getConcept("R_Aguinaldo_Calculados");
		Double noGravado = (Double) process.getConcept("P_SALMIN") * 2;
		
		
		 // Example: an amount of 700 with P_SALMIN 300 gives a limit of 600 and a result of 100,
		 // while an amount of 500 gives 0.
		 aguinaldoGravado = aguinaldo <= noGravado ? 0 : aguinaldo - noGravado;
		
		
		return aguinaldoGravado;
	}
	
	@Override
	public String getDescription() {
		return description;
	}	
}
