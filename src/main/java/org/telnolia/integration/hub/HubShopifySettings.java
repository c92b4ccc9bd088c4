/*
 * Stores the central Shopify app credentials as system-level AD_SysConfig records: client id,
 * encrypted client secret, OAuth callback URL and an optional installation link. When nothing is
 * stored, it falls back to EUREKA_SHOPIFY_* system properties or environment variables. app
 * returns the active credentials; stored reads the three records in one query and fails on
 * duplicates, inactive rows or an unreadable secret rather than using the deployment values. save
 * validates, encrypts and writes under an advisory lock inside a caller's transaction, which
 * saveWithInstallationUrl opens while also storing the link. editor shows the current values,
 * without the secret, to authorized users.
 */
package org.telnolia.integration.hub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.SecureEngine;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Stores the central app used to authorize Shopify shops. */
public final class HubShopifySettings {
  /**
   * Names of the AD_SysConfig records; the SECRET record holds only ciphertext.
   */
  private static final String CLIENT_ID = "EUREKA_HUB_SHOPIFY_CLIENT_ID";
  private static final String SECRET = "EUREKA_HUB_SHOPIFY_CLIENT_SECRET_ENCRYPTED";
  private static final String CALLBACK = "EUREKA_HUB_SHOPIFY_CALLBACK_URL";
  private static final String INSTALLATION_URL = "EUREKA_HUB_SHOPIFY_INSTALLATION_URL";
  // Longest stored value accepted.
  private static final int VALUE_LIMIT = 255;

  private HubShopifySettings() {}

  /** Editable app settings, without the secret. */
  public record Editor(
      String clientId,
      String callback,
      boolean stored,
      boolean deploymentConfigured,
      boolean invalid) {}

  /** Central Shopify app credentials. */
  record App(String clientId, String secret, String callback) {
    /**
     * Hex HMAC keyed by the secret over "clientId|callback", so it changes when any of the three
     * values changes without revealing the secret.
     */
    String fingerprint() {
      return HexFormat.of()
          .formatHex(
              HubShopifyOAuth.hmac(
                  secret, (clientId + '|' + callback).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String toString() {
      return "Aplicación central de Shopify";
    }
  }

  /** Reads the editable settings for an authorized user. */
  public static Editor editor(Properties ctx) {
    // A stored app takes priority; otherwise the deployment values are shown unvalidated, and
    // deploymentConfigured is true only when id, secret and callback are all non-blank; unreadable
    // records give empty fields with invalid set.
    return AssistantSecurity.readAuthorized(
        ctx,
        () -> {
          HubGlobalSettings.require(ctx);
          Editor editor;
          try {
            App app = stored(null);
            editor =
                app == null
                    ? new Editor(
                        deployment("CLIENT_ID"),
                        deployment("CALLBACK_URL"),
                        false,
                        !deployment("CLIENT_ID").isBlank()
                            && !deployment("CLIENT_SECRET").isBlank()
                            && !deployment("CALLBACK_URL").isBlank(),
                        false)
                    : new Editor(app.clientId(), app.callback(), true, false, false);
          } catch (InvalidStoredApp ex) {
            editor = new Editor("", "", false, false, true);
          }
          HubGlobalSettings.require(ctx);
          return editor;
        });
  }

  /** Saves and preserves the existing secret if the field is blank. */
  public static void save(Properties ctx, String id, String secret, String callback) {
    // A null link leaves any stored installation link untouched.
    saveWithInstallationUrl(ctx, id, secret, callback, null);
  }

  /** Stores the app setup together with its installation link. */
  public static void saveWithInstallationUrl(
      Properties ctx, String id, String secret, String callback, String installationUrl) {
    HubGlobalSettings.require(ctx);
    Trx tx = Trx.get(Trx.createTrxName("HubShopifySettings"), true);
    try {
      save(ctx, id, secret, callback, tx.getTrxName());
      if (installationUrl != null) {
        // The link is checked against the new client id; a blank link is written only when one
        // already exists, which clears it, and blank with nothing stored writes nothing.
        String value = validateInstallationUrl(installationUrl, clean(id));
        if (!value.isEmpty() || !clean(MSysConfig.getValue(INSTALLATION_URL, "", 0, 0)).isEmpty()) {
          HubGlobalSettings.saveRecord(
              ctx,
              INSTALLATION_URL,
              value,
              "Enlace de Shopify para instalar la aplicación central.",
              tx.getTrxName());
        }
      }
      tx.commit(true);
      // The cache is cleared after commit, so MSysConfig reads return the new values.
      MSysConfig.resetCache();
    } catch (RuntimeException ex) {
      tx.rollback();
      throw ex;
    } catch (SQLException ex) {
      tx.rollback();
      throw new IllegalStateException("No se pudo guardar la aplicación central Shopify.", ex);
    } finally {
      tx.close();
    }
  }

  /** Returns the stored installation link, or empty if it is missing or invalid. */
  public static String installationUrl() {
    // Revalidated against the current client id, so an admin preview link that names an earlier id
    // now returns empty.
    String value = clean(MSysConfig.getValue(INSTALLATION_URL, "", 0, 0));
    if (value.isEmpty()) {
      return "";
    }
    try {
      String clientId = MSysConfig.getValue(CLIENT_ID, deployment("CLIENT_ID"), 0, 0);
      return validateInstallationUrl(value, clean(clientId));
    } catch (IllegalArgumentException invalidStoredLink) {
      return "";
    }
  }

  static String validateInstallationUrl(String value, String clientId) {
    String url = clean(value);
    if (url.isEmpty()) {
      return "";
    }
    try {
      URI uri = URI.create(url);
      // Require HTTPS without port, user info or fragment.
      if (url.length() <= VALUE_LIMIT
          && "https".equals(uri.getScheme())
          && uri.getPort() == -1
          && uri.getRawUserInfo() == null
          && uri.getRawFragment() == null) {
        if ("apps.shopify.com".equals(uri.getHost())
            && uri.getRawQuery() == null
            && uri.getRawPath().matches("/[a-z0-9-]+/?")) {
          return url;
        }
        if ("admin.shopify.com".equals(uri.getHost())
            && "dev-console=show".equals(uri.getRawQuery())
            && clientId.matches("[A-Za-z0-9_-]{8,255}")
            && uri.getRawPath().matches("/store/[a-z0-9-]+/apps/" + clientId)) {
          return url;
        }
      }
    } catch (IllegalArgumentException invalid) {
      // Malformed links are rejected below.
    }
    throw new IllegalArgumentException(
        "Usa el enlace HTTPS de la ficha de Shopify o la vista previa de esta aplicación.");
  }

  /**
   * pg_advisory_xact_lock holds until the caller's transaction ends, so concurrent saves run one
   * at a time and the stored(tx) read below sees the latest committed values.
   */
  static void save(Properties ctx, String id, String secret, String callback, String tx) {
    HubGlobalSettings.require(ctx);
    if (tx == null || Trx.get(tx, false) == null) {
      throw new IllegalArgumentException("Se requiere una transacción para la aplicación central Shopify.");
    }
    DB.getSQLValueEx(
        tx, "SELECT 1 FROM (SELECT pg_advisory_xact_lock(7342901441)) locked");
    String clientId = clean(id);
    String url = clean(callback);
    String value = clean(secret);
    // A blank secret reuses the stored one only while the client id is unchanged; a new client id
    // always needs its own secret.
    if (value.isEmpty()) {
      App previous = stored(tx);
      if (previous == null || !previous.clientId().equals(clientId)) {
        throw new IllegalArgumentException("Ingresa el Client Secret de esta aplicación Shopify.");
      }
      value = previous.secret();
    }
    validate(clientId, value, url);
    // Checked after validate, which allows longer callbacks than the record can hold.
    if (url.length() > VALUE_LIMIT) {
      throw new IllegalArgumentException("La URL de retorno admite hasta 255 caracteres.");
    }
    String encrypted = SecureEngine.encrypt(value);
    if (encrypted == null
        || encrypted.equals(value)
        || encrypted.startsWith("xyz")
        || !value.equals(SecureEngine.decrypt(encrypted))) {
      throw new IllegalStateException("No está disponible el cifrado de credenciales de Eureka.");
    }
    // The limit applies to the ciphertext, which can be longer than the secret.
    if (encrypted.length() > VALUE_LIMIT) {
      throw new IllegalArgumentException(
          "El Client Secret supera el tamaño que Eureka puede guardar cifrado.");
    }
    // The three records are written in the caller's transaction and become visible only when it
    // commits.
    HubGlobalSettings.saveRecord(
        ctx, CLIENT_ID, clientId, "Identificador de la aplicación central Shopify.", tx);
    HubGlobalSettings.saveRecord(
        ctx, SECRET, encrypted, "Secreto cifrado de la aplicación central Shopify.", tx);
    HubGlobalSettings.saveRecord(
        ctx, CALLBACK, url, "URL de retorno de OAuth Shopify.", tx);
  }

  /** Returns the stored app, or the deployment settings when none is stored. */
  static App app() {
    // If a stored app exists but cannot be read, InvalidStoredApp propagates here as well; the
    // deployment values are used only when all three are non-empty, and they are validated first.
    App stored = stored(null);
    if (stored != null) {
      return stored;
    }
    String id = deployment("CLIENT_ID");
    String secret = deployment("CLIENT_SECRET");
    String callback = deployment("CALLBACK_URL");
    if (!id.isEmpty() && !secret.isEmpty() && !callback.isEmpty()) {
      return validate(id, secret, callback);
    }
    throw new IllegalStateException(
        "Configura la aplicación central Shopify en Configuración del Hub.");
  }

  /** Reads the stored app and rejects duplicate or inactive records. */
  static App stored(String tx) {
    // With no rows, the CASE test is NULL and the aggregate of zero rows is NULL, so raw is null
    // and nothing counts as stored. Duplicate names, inactive rows or null values give '', which
    // fails to parse. Only some of the three names present makes getString throw. Both failures
    // become InvalidStoredApp.
    String raw =
        DB.getSQLValueStringEx(
            tx,
            """
            SELECT CASE WHEN count(*) <> count(DISTINCT Name) OR bool_or(IsActive <> 'Y' OR Value IS NULL)
                        THEN '' ELSE jsonb_object_agg(Name,Value)::text END
            FROM adempiere.AD_SysConfig WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Name IN (?,?,?)
            """,
            CLIENT_ID,
            SECRET,
            CALLBACK);
    if (raw == null) {
      return null;
    }
    try {
      JSONObject values = new JSONObject(raw);
      String encrypted = values.getString(SECRET);
      String secret = SecureEngine.decrypt(encrypted);
      // A null result or unchanged text means the value did not decrypt.
      if (secret == null || encrypted.equals(secret) || encrypted.startsWith("xyz")) {
        throw new IllegalArgumentException();
      }
      return validate(values.getString(CLIENT_ID), secret, values.getString(CALLBACK));
    } catch (RuntimeException ex) {
      // An unreadable stored app never falls back to the deployment settings.
      throw new InvalidStoredApp();
    }
  }

  /**
   * Client id must be 8 to 255 letters, digits, underscores or hyphens. Secret must be non-blank,
   * at most 4096 characters, with no line breaks. The callback must pass HubHttp.base and end with
   * the Shopify OAuth callback path, and any failure there gets one message.
   */
  private static App validate(String clientId, String secret, String callback) {
    if (!clientId.matches("[A-Za-z0-9_-]{8,255}")) {
      throw new IllegalArgumentException("Ingresa un Client ID válido de Shopify.");
    }
    if (secret.isBlank() || secret.length() > 4096 || secret.contains("\r") || secret.contains("\n")) {
      throw new IllegalArgumentException("Ingresa un Client Secret válido de Shopify.");
    }
    try {
      HubHttp.base(callback, "REST");
      if (!callback.endsWith("/integrations/oauth/shopify/callback")) {
        throw new IllegalArgumentException();
      }
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException("Ingresa la URL HTTPS completa de retorno de OAuth Shopify.");
    }
    return new App(clientId, secret, callback);
  }

  private static String deployment(String key) {
    String property = "EUREKA_SHOPIFY_" + key;
    // A system property overrides the environment variable; when both are missing the result is
    // "".
    return clean(System.getProperty(property, System.getenv(property)));
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * A distinct subclass, so editor can catch unreadable records separately while other callers
   * still see an IllegalStateException.
   */
  private static final class InvalidStoredApp extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    InvalidStoredApp() {
      super(
          "La configuración central Shopify no se puede leer. "
              + "Revisa las credenciales en Configuración del Hub.");
    }
  }
}
