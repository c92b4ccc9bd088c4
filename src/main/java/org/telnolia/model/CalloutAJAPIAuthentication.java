/*
 * Callout run when the API provider is chosen on an authentication record. It copies that
 * provider's connection type, auth type and default connection settings into the current tab. If
 * the provider is not a valid global, active one, it clears those fields. Returning an empty
 * string lets the change stand, while a non-empty string is shown to the user as an error.
 */
package org.telnolia.model;

import java.util.Properties;

import org.telnolia.domains.models.MAJAPIProvider;
import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;

public class CalloutAJAPIAuthentication extends CalloutEngine {

	public String provider(Properties ctx, int windowNo, GridTab gridTab, GridField gridField, Object value) {
		// A null or non-numeric value becomes 0 and takes the clearing path.
		int providerId = value instanceof Number ? ((Number) value).intValue() : 0;
		if (providerId <= 0) {
			clearDefaults(gridTab);
			return "";
		}

		MAJAPIProvider provider = new MAJAPIProvider(ctx, providerId, null);

		// An ID of 0 or less means the record was not found; only active system-level providers
		// (client 0) may supply defaults.
		if (provider.get_ID() <= 0 || !provider.isActive() || provider.getAD_Client_ID() != 0) {
			// Clearing before returning the error keeps values from a previously chosen provider
			// from staying on the record.
			clearDefaults(gridTab);
			return "El proveedor de API seleccionado no es global o está inactivo";
		}

		gridTab.setValue("ConnectionType", provider.getConnectionType());
		gridTab.setValue("AuthType", provider.getAuthType());
		gridTab.setValue("BaseURL", provider.getDefaultBaseURL());
		gridTab.setValue("APIKeyName", provider.getDefaultAPIKeyName());
		gridTab.setValue("UserKeyName", provider.getDefaultUserKeyName());
		gridTab.setValue("APIKeyLocation", provider.getDefaultAPIKeyLocation());
		gridTab.setValue("ContentType", provider.getDefaultContentType());
		gridTab.setValue("Timeout", provider.getDefaultTimeout());
		return "";
	}

	/**
	 * Sets the same eight fields that provider fills, so choosing a provider and then removing it
	 * leaves no defaults behind.
	 */
	private void clearDefaults(GridTab gridTab) {
		gridTab.setValue("ConnectionType", null);
		gridTab.setValue("AuthType", null);
		gridTab.setValue("BaseURL", null);
		gridTab.setValue("APIKeyName", null);
		gridTab.setValue("UserKeyName", null);
		gridTab.setValue("APIKeyLocation", null);
		gridTab.setValue("ContentType", null);
		gridTab.setValue("Timeout", null);
	}
}
