/*
 * Prices overtime as the O_HorasExtras_D hours, times the P_HEXT factor, times P_BAS divided by
 * 240.
 */
package org.jalsanor.hr.engine;

import java.util.Map;

import org.eevolution.hr.model.MHRProcess;
import org.spin.hr.util.RuleInterface;

public class groovy_R_HEXTR_Normal implements RuleInterface{

	String description = null;
	
	@Override
	public Object run(MHRProcess process,  Map<String, Object> engineContext)
	{
		Object result = 0.0;
		description = null;	
		double c_he_o = (double) (process.getConcept("O_HorasExtras_D"));
		double brutolohn = (double) (process.getConcept("P_BAS"));
		double bl_stunde = brutolohn / 240;
		double faktor = (double) (process.getConcept("P_HEXT"));
		// Example: P_BAS 480 gives 2 per hour, and 5 hours at factor 1.5 give 15.
		double s_he_o = c_he_o * faktor * bl_stunde;
		
		result = s_he_o;
		
		return result;
	}
	
	@Override
	public String getDescription() {
		return description;
	}	
}
