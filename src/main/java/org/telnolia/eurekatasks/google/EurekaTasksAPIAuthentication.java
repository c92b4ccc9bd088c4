/*
 * Subclass of MAJAPIAuthentication whose package-private constructor forwards context, id and
 * transaction name, and whose setter lets same-package code set the owning AD_Client_ID.
 */
package org.telnolia.eurekatasks.google;

import java.util.Properties;

import org.telnolia.domains.models.MAJAPIAuthentication;

final class EurekaTasksAPIAuthentication extends MAJAPIAuthentication {

	private static final long serialVersionUID = 1L;

	EurekaTasksAPIAuthentication(final Properties ctx, final int id, final String trxName) {
		super(ctx, id, trxName);
	}

	void setOwnerClientId(final int clientId) {
		setAD_Client_ID(clientId);
	}

}
