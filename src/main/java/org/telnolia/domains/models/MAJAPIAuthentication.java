/*
 * Adds lookup, default filling, normalisation and credential checks to the AJ_APIAuthentication
 * record. get resolves a provider by its value and returns the lowest-ID active, non-hub record
 * for a client and environment. On save, beforeSave forces organisation 0 and requires an active
 * provider with client 0. It then copies that provider's defaults into empty fields, normalises
 * codes and text, defaults the timeout, and rejects the row when validateCredentials reports an
 * error. validateForUse repeats that check at run time together with the active flag and ValidTo.
 */
package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;

import org.compiere.util.DB;

/**
 * Modelo para autenticación de API por compañía
 */
public class MAJAPIAuthentication extends X_AJ_APIAuthentication {

    private static final long serialVersionUID = 20260814L;

    /**
     * Used by beforeSave when neither the record nor the provider default gives a timeout above
     * zero.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    public MAJAPIAuthentication(Properties ctx, int AJ_APIAuthentication_ID, String trxName) {
        super(ctx, AJ_APIAuthentication_ID, trxName);
    }

    public MAJAPIAuthentication(Properties ctx, ResultSet rs, String trxName) {
        super(ctx, rs, trxName);
    }

    /**
     * Obtiene el primer registro activo, no central, de una compañía para un proveedor y ambiente.
     */
    public static MAJAPIAuthentication get(Properties ctx, int clientId, String providerValue,
            String environment, String trxName) {
        // A non-positive client is a caller error and throws instead of returning null.
        if (clientId <= 0) {
            throw new IllegalArgumentException("La compañía de la autenticación debe ser mayor que cero");
        }

        // An unknown provider value yields null, the same result as finding no matching
        // authentication.
        final MAJAPIProvider provider = MAJAPIProvider.getByValue(ctx, providerValue, trxName);
        if (provider == null) {
            return null;
        }

        // normalizeCode trims through MAJAPIProvider.trimToNull and upper-cases the value; a null
        // result falls back to PROD, as in beforeSave.
        String normalizedEnvironment = normalizeCode(environment);
        if (normalizedEnvironment == null) {
            normalizedEnvironment = ENVIRONMENT_Production;
        }

        // Hub credentials are excluded and the lowest ID wins when several rows match; a result of
        // zero or less is treated as no match below.
        final int authenticationId = DB.getSQLValueEx(trxName,
                "SELECT AJ_APIAuthentication_ID FROM AJ_APIAuthentication " +
                "WHERE AD_Client_ID=? AND AJ_APIProvider_ID=? AND Environment=? " +
                "AND IsActive='Y' AND IsHubCredential='N' " +
                "ORDER BY AJ_APIAuthentication_ID LIMIT 1",
                clientId, provider.getAJ_APIProvider_ID(), normalizedEnvironment);

        return authenticationId > 0 ? new MAJAPIAuthentication(ctx, authenticationId, trxName) : null;
    }

    /**
     * Copia valores predeterminados del proveedor; sin overwrite solo completa los campos vacíos.
     */
    public void applyProviderDefaults(MAJAPIProvider provider, boolean overwrite) {
        // Throws before any field changes, so a missing provider leaves the record as it was.
        if (provider == null || provider.getAJ_APIProvider_ID() <= 0) {
            throw new IllegalArgumentException("El proveedor de API es obligatorio");
        }

        setAJ_APIProvider_ID(provider.getAJ_APIProvider_ID());

        // Each text field is replaced when overwrite is set or when trimToNull gives null for the
        // current value; the timeout below uses zero or less as its empty test.
        if (overwrite || MAJAPIProvider.trimToNull(getConnectionType()) == null) {
            setConnectionType(provider.getConnectionType());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getAuthType()) == null) {
            setAuthType(provider.getAuthType());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getBaseURL()) == null) {
            setBaseURL(provider.getDefaultBaseURL());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getAPIKeyName()) == null) {
            setAPIKeyName(provider.getDefaultAPIKeyName());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getUserKeyName()) == null) {
            setUserKeyName(provider.getDefaultUserKeyName());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getAPIKeyLocation()) == null) {
            setAPIKeyLocation(provider.getDefaultAPIKeyLocation());
        }

        if (overwrite || MAJAPIProvider.trimToNull(getContentType()) == null) {
            setContentType(provider.getDefaultContentType());
        }

        if (overwrite || getTimeout() <= 0) {
            setTimeout(provider.getDefaultTimeout());
        }
    }

    /**
     * Compares ValidTo with now, or with the current clock when now is null; a null ValidTo never
     * expires, and a ValidTo equal to the comparison time is not yet expired because before is
     * strict.
     */
    public boolean isExpired(Timestamp now) {
        final Timestamp validTo = getValidTo();
        final Timestamp comparison = now == null ? new Timestamp(System.currentTimeMillis()) : now;
        return validTo != null && validTo.before(comparison);
    }

    @Override
    protected boolean beforeSave(boolean newRecord) {
        // Client 0 is refused, so every authentication belongs to a specific company.
        if (getAD_Client_ID() <= 0) {
            log.saveError("Error", "La autenticación debe pertenecer a una compañía.");
            return false;
        }

        // Organisation is always stored as 0, making the record company-wide.
        if (getAD_Org_ID() != 0) {
            setAD_Org_ID(0);
        }

        final MAJAPIProvider provider = new MAJAPIProvider(getCtx(), getAJ_APIProvider_ID(), get_TrxName());

        // Only an active provider that belongs to client 0 may be referenced; a provider whose
        // get_ID is not positive is also rejected.
        if (provider.get_ID() <= 0 || !provider.isActive() || provider.getAD_Client_ID() != 0) {
            log.saveError("Error", "Debe seleccionarse un proveedor de API global y activo.");
            return false;
        }

        // Defaults are copied before normalisation, so values taken from the provider are
        // normalised too.
        applyProviderDefaults(provider, false);

        setEnvironment(normalizeCode(getEnvironment()));
        if (getEnvironment() == null) {
            setEnvironment(ENVIRONMENT_Production);
        }

        // Codes are upper-cased, while key names, content type and user name are only trimmed and
        // keep their case.
        setConnectionType(normalizeCode(getConnectionType()));
        setAuthType(normalizeCode(getAuthType()));
        setBaseURL(MAJAPIProvider.normalizeBaseURL(getBaseURL()));
        setAPIKeyName(MAJAPIProvider.trimToNull(getAPIKeyName()));
        setUserKeyName(MAJAPIProvider.trimToNull(getUserKeyName()));
        setAPIKeyLocation(normalizeCode(getAPIKeyLocation()));
        setContentType(MAJAPIProvider.trimToNull(getContentType()));
        setUserName(MAJAPIProvider.trimToNull(getUserName()));

        // Runs after the provider defaults, so 30000 applies only when both the record and the
        // provider give zero or less.
        if (getTimeout() <= 0) {
            setTimeout(DEFAULT_TIMEOUT_MILLIS);
        }

        // A credential error becomes the save error and blocks the save.
        final String validationError = validateCredentials();
        if (validationError != null) {
            log.saveError("Error", validationError);
            return false;
        }

        return true;
    }

    /**
     * Verifica la coherencia mínima del método y de las credenciales seleccionadas.
     */
    public String validateCredentials() {
        // Normalised again because this public method may run before beforeSave; e.g. a stored
        // value of bearer still matches BEARER.
        final String authType = normalizeCode(getAuthType());
        if (authType == null) {
            return "El tipo de autenticación es obligatorio.";
        }

        // NONE needs no credentials at all.
        if (AUTHTYPE_None.equals(authType)) {
            return null;
        }

        if (AUTHTYPE_Bearer.equals(authType)) {
            return required(getAccessToken()) ? null : "El Bearer token es obligatorio.";
        }

        if (AUTHTYPE_Basic.equals(authType)) {
            return required(getUserName()) && required(getPassword()) ? null
                    : "El usuario y la contraseña son obligatorios.";
        }

        if (AUTHTYPE_APIKey.equals(authType)) {
            // API key types also need the key location to be H or Q; validKeyLocation compares the
            // stored value, which beforeSave has upper-cased.
            if (!required(getAPIKey()) || !required(getAPIKeyName())) {
                return "La API key y su nombre son obligatorios.";
            }

            return validKeyLocation() ? null : "La ubicación de la API key debe ser Header o Query.";
        }

        if (AUTHTYPE_APIKeyAndUserKey.equals(authType)) {
            if (!required(getAPIKey()) || !required(getAPIKeyName())
                    || !required(getUserKey()) || !required(getUserKeyName())) {
                return "La API key, la clave de usuario y sus nombres son obligatorios.";
            }

            return validKeyLocation() ? null : "La ubicación de las claves debe ser Header o Query.";
        }

        if (AUTHTYPE_OAuth.equals(authType)) {
            // A hub credential of the HUB_SHOPIFY provider needs only UserName; every other OAuth
            // record needs the client ID in APIKey and the secret in Password.
            if (Boolean.TRUE.equals(get_Value("IsHubCredential"))) {
                final MAJAPIProvider provider = new MAJAPIProvider(getCtx(), getAJ_APIProvider_ID(),
                        get_TrxName());
                if ("HUB_SHOPIFY".equals(provider.getValue())) {
                    return required(getUserName()) ? null
                            : "Falta la identidad de aplicación central Shopify.";
                }
            }
            return required(getAPIKey()) && required(getPassword()) ? null
                    : "El OAuth Client ID y OAuth Client Secret son obligatorios.";
        }

        // Any code not handled above is rejected.
        return "El tipo de autenticación seleccionado no está soportado.";
    }

    /**
     * Valida que el registro esté activo, vigente y con credenciales coherentes.
     */
    public void validateForUse() {
        // Checks run in this order: active, expiry, then credentials; the first failure throws
        // IllegalStateException with its message.
        if (!isActive()) {
            throw new IllegalStateException("La autenticación externa está inactiva");
        }

        if (isExpired(null)) {
            throw new IllegalStateException("La autenticación externa está vencida");
        }

        final String error = validateCredentials();
        if (error != null) {
            throw new IllegalStateException(error);
        }
    }

    private static String normalizeCode(final String value) {
        final String normalized = MAJAPIProvider.trimToNull(value);
        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        return normalized == null ? null : normalized.toUpperCase(Locale.ROOT);
    }

    private static boolean required(final String value) {
        return MAJAPIProvider.trimToNull(value) != null;
    }

    private boolean validKeyLocation() {
        // Exact, case-sensitive match on the stored value.
        return APIKEYLOCATION_Header.equals(getAPIKeyLocation()) || APIKEYLOCATION_Query.equals(getAPIKeyLocation());
    }
}
