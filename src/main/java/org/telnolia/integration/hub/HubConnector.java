package org.telnolia.integration.hub;

import java.io.IOException;

import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Provider-specific rules of a hub connection: the static shape check run before a connection is
 * saved or used, and the live test run from the hub.
 */
public interface HubConnector {
	/** Throws IllegalArgumentException when the connection does not fit this provider. */
	void validate(HubTypes.Connection row);

	/** Probes the remote platform with the connection and its credential. */
	HubTypes.TestResult test(HubTypes.Connection row, MAJAPIAuthentication authentication) throws IOException;

	/** True when the connection needs an interactive authorization before use. */
	boolean authorizationRequired();
}
