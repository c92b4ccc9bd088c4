/*
 * Holds the static rules for Flapp connections: the base URL must exactly match the one for the
 * chosen PROD or TEST environment, with PRIVATE category, API-key auth, no operations and a 1000
 * to 30000 ms timeout. test makes no remote call and always reports UNTESTED.
 */
package org.telnolia.integration.hub;

import org.telnolia.domains.models.MAJAPIAuthentication;

public final class HubFlapp implements HubConnector {
    public static final String CODE = "FLAPP";
    public static final String API_KEY_HEADER = "X-Api-Key";

    /**
     * Any other environment yields an empty string, which validate then rejects.
     */
    public static String baseUrl(String environment) {
        return "PROD".equals(environment) ? "https://api.weflapp.com" :
                "TEST".equals(environment) ? "https://dev-api.weflapp.com" : "";
    }

    @Override
    public void validate(HubTypes.Connection row) {
        var expected = baseUrl(row.environment);
        if (expected.isEmpty() || !expected.equals(row.baseUrl) || !"PRIVATE".equals(row.category)
                || !"APIKEY".equals(row.authType) || row.timeout < 1000 || row.timeout > 30000
                || !row.operations.isEmpty()) {
            throw new IllegalArgumentException("Selecciona un ambiente válido de Flapp y un tiempo de espera entre 1.000 y 30.000 ms.");
        }
    }

    @Override
    public HubTypes.TestResult test(HubTypes.Connection row, MAJAPIAuthentication authentication) {
        return new HubTypes.TestResult("UNTESTED",
                "Las credenciales de Flapp se guardan para esta conexión. La prueba remota aún no está disponible.",
                System.currentTimeMillis());
    }

    @Override
    public boolean authorizationRequired() {
        return false;
    }

    /**
     * Both the API key and the password, which holds the API secret, must be non-blank;
     * HubFlappCredentials applies this to copied legacy values.
     */
    static void requirePair(MAJAPIAuthentication auth) {
        if (auth.getAPIKey() == null || auth.getAPIKey().isBlank()
                || auth.getPassword() == null || auth.getPassword().isBlank())
            throw new IllegalArgumentException("Ingresa la API Key y el API Secret de esta conexión Flapp.");
    }
}
