package org.telnolia.process;

import TelraNia.SiiDte.DTE;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import org.compiere.model.MInOut;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.process.SvrProcess;

/**
 * Sends a shipment (M_InOut) as a DTE to GDExpress online, as EKProcessGDExpressDTEMovement does
 * for a movement: the provider stamps it and returns TED and PDF417, and the outcome is stored in
 * AJ_DescriptionGDE. The DTE is the one EKProcessSendOfflineDTEInOut builds for the shipment.
 */
public class EKProcessGDExpressDTEInOut extends SvrProcess
{
	private int p_M_InOut_ID = 0;

	@Override
	protected void prepare() {
		p_M_InOut_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception
	{
		MInOut ship = new MInOut(getCtx(), p_M_InOut_ID, get_TrxName());
		String apiURL = MSysConfig.getValue("DTEBoxServer", "");
		String apiAuth = MSysConfig.getValue("DTEBoxPass", "");
		String ambiente = MOrg.get(getCtx(), ship.getAD_Org_ID()).get_ValueAsString("AJ_DTEBoxEnvironment");
		String error = "";
		String ted = "";
		String pdf417 = "";
		try {
			DTE dte = new EKProcessSendOfflineDTEInOut().buildDte(ship);
			// A send that throws skips the save and only the exception text is returned.
			ResultadoEnvioDocumento resultado = new Servicio(apiURL, apiAuth).EnviarDocumento(dte, ambiente,
					"2014-08-22", 80, 1);
			// Only state 0 counts as success and gives the TED and PDF417 strings; any other state
			// stores the service description.
			if (resultado.getResultadoServicio().getEstado() == 0) {
				ted = resultado.getTED();
				pdf417 = resultado.getPDF417();
				error = "DTE Enviado con Exito";
			} else {
				error = resultado.getResultadoServicio().getDescripcion();
			}
			ship.set_CustomColumn("AJ_DescriptionGDE", error);
			ship.saveEx(get_TrxName());
		} catch (Exception e) {
			log.config(e.toString());
			error = e.toString();
		}
		return "Procesado " + error + " - " + ted + " - " + pdf417;
	}
}
