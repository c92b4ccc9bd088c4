/*
 * Base class that turns a subclass name plus method name into a SysConfig switch for one
 * validation.
 */
package org.telnolia.model;

import org.compiere.model.MSysConfig;
import org.compiere.model.PO;

public abstract class AbstractValidatingEKModel {

	/**
	 * Revisa SysConfig para saber si un validador debe ejecutar o no
	 */
	protected boolean isValidationEnabled(String methodName, PO po) {
		// For a subclass Foo and method beforeSave, the key is "Foo.beforeSave"; a client value
		// wins, otherwise the system value, defaulting to enabled.
		String sysconfigKey = getClass().getSimpleName() + "." + methodName;
		int AD_Client_ID = po.getAD_Client_ID();
		String validationValue = MSysConfig.getValue(sysconfigKey, null, AD_Client_ID);
		if (validationValue == null)
			validationValue = MSysConfig.getValue(sysconfigKey, "Y", 0);
		if ("Y".equalsIgnoreCase(validationValue))
			return true;
		return false;
	}
}
