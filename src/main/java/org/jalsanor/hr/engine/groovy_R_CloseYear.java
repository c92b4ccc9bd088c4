/*
 * Returns R_AguinaldosYear minus R_ISR_Correction, both read from the current process. The
 * difference is negative when the correction is larger.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_CloseYear implements RuleInterface{

	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		
		Double aguinaldo = (Double) process.getConcept("R_AguinaldosYear");
		Double isrDiff = (Double) process.getConcept("R_ISR_Correction");
		// Both values must be present, because a null concept value throws NullPointerException
		// when it is unboxed here.
		Double toPay = aguinaldo - isrDiff;
		
		result = (double) toPay;
		
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
