/*
 * Returns R_IngresosGravados minus R_AFP_EP, R_ISSS_EP and O_CorreccionISSS, all read for the
 * current process.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_SBAS_NOMINA_MENOSAFPISS implements RuleInterface{
	
	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;
		Double.valueOf(process.getConceptAvg("P_BAS", "1000001", 4, 26));
		// The subtractions run left to right on unboxed doubles. Example: 1000 minus 72.5, 30 and
		// 0 gives 897.5.
		double ded1 = (double) (process.getConcept("R_IngresosGravados")) 
				- (double) (process.getConcept("R_AFP_EP"))
				- (double) (process.getConcept("R_ISSS_EP"))
				- (double) (process.getConcept("O_CorreccionISSS"));
		
		result = ded1;
		
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
