package org.telnolia.ai;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.telnolia.ai.ilwa.IlwaVoiceSupervisor;
import org.telnolia.ai.training.TrainingWeatherAgenda;

/**
 * Starts the assistant's server services when the host starts its model validators (registered in
 * AD_ModelValidator): Ilwa's embedded voice and the training forecast's scheduler.
 */
public final class AssistantStartup implements ModelValidator {

	@Override
	public void initialize(final ModelValidationEngine engine, final MClient client) {
		if (client == null) {
			IlwaVoiceSupervisor.initialize();
			TrainingWeatherAgenda.start();
		}
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(final int AD_Org_ID, final int AD_Role_ID, final int AD_User_ID) {
		return null;
	}

	@Override
	public String modelChange(final PO po, final int type) {
		return null;
	}

	@Override
	public String docValidate(final PO po, final int timing) {
		return null;
	}
}
