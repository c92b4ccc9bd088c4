/*
 * Runs the Mercado Libre OAuth authorization-code flow with PKCE, refreshes its tokens, and keeps
 * them on the connection's credential record. begin checks the caller and connection and returns a
 * Pending with state, verifier, a session stamp and the authorization URL. complete must later
 * receive that Pending with the returned state and code. complete and refresh both take a
 * per-connection database lease with claim before exchanging tokens, write through store in a
 * transaction that re-checks the lease, and release the lease in a finally block. If refresh fails
 * with an I/O or state error, invalidate clears the stored tokens before the error is rethrown.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubOAuth {
    /**
     * Country code to the domain suffix of the authorization host; for example, AR gives
     * auth.mercadolibre.com.ar.
     */
    private static final Map<String,String> DOMAINS = Map.of(
        "CL", "cl", "AR", "com.ar", "BR", "com.br", "MX", "com.mx", "CO", "com.co", "UY", "com.uy", "PE", "com.pe");

    /**
     * Authorization state held in memory between begin and complete. It expires 600,000 ms (ten
     * minutes) after creation. connectionId and revision pin the connection row, so complete
     * refuses it if the row was edited in between.
     */
    public static final class Pending {
        public final Properties liveContext;
        public final String state, verifier, stamp, url;
        public final int connectionId, revision;
        public final long expiresAt;
        private Pending(Properties ctx, HubTypes.Connection row, String state, String verifier, String stamp, String url) {
            this.liveContext = ctx; this.connectionId = row.id; this.revision = row.revision; this.state = state;
            this.verifier = verifier; this.stamp = stamp; this.url = url;
            this.expiresAt = System.currentTimeMillis() + 10L * 60L * 1000L;
        }
    }

    /** Posts the token form (HubHttp.token, to the fixed Mercado Libre host). */
    interface TokenSender { HubHttp.Reply post(Map<String,String> form, int timeout) throws IOException; }

    /** Sender of every token exchange. */
    static TokenSender tokens = HubHttp::token;

    private HubOAuth() {}

    /**
     * Requires an administrator and an active MELI connection that passes the connector's
     * validation and has a credential. state and verifier are fresh random strings, and only the
     * challenge derived from the verifier goes into the URL.
     */
    public static Pending begin(Properties ctx, int id) {
        HubPolicy.requireAdministrator(ctx);
        HubTypes.Connection row = new HubService().get(ctx, id, false);
        if (!row.active || !"MELI".equals(row.provider)) throw new IllegalArgumentException("Selecciona una conexión activa de Mercado Libre.");
        HubConnectors.get("MELI").validate(row);
        MAJAPIAuthentication credential = HubService.requireCredential(ctx, row, true);
        String state = random(), verifier = random();
        try {
            // PKCE S256 challenge derived from the verifier
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // state and the challenge are base64url, so they need no encoding. The client id and
            // redirect URI are form-encoded because they come from stored data.
            String url = "https://auth.mercadolibre." + DOMAINS.get(row.country)
                + "/authorization?response_type=code&client_id=" + HubHttp.encode(credential.getAPIKey())
                + "&redirect_uri=" + HubHttp.encode(row.callbackUrl) + "&state=" + state
                + "&code_challenge=" + challenge + "&code_challenge_method=S256";
            // The stamp records the session's authorization state at begin, so complete can detect
            // a change of session or permissions.
            return new Pending(ctx, row, state, verifier, AssistantSecurity.authorizationStamp(ctx), url);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 no está disponible.", e);
        }
    }

    public static void complete(Pending pending, String state, String code) {
        // The state is compared with MessageDigest.isEqual, whose time does not depend on where
        // the bytes differ. An expired, mismatched or oversized (over 4096 characters) input all
        // give the same SecurityException.
        if (pending == null || state == null || code == null || code.isBlank() || code.length() > 4096
            || pending.expiresAt < System.currentTimeMillis()
            || !MessageDigest.isEqual(pending.state.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8)))
            throw new SecurityException("La autorización expiró o no pertenece a esta sesión.");
        Properties ctx = pending.liveContext;
        HubPolicy.requireAdministrator(ctx);
        if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
            throw new SecurityException("La sesión o sus permisos cambiaron durante la autorización.");
        HubTypes.Connection row = new HubService().get(ctx, pending.connectionId, false);
        if (!row.active || row.revision != pending.revision || !"MELI".equals(row.provider))
            throw new IllegalArgumentException("La conexión cambió durante la autorización.");
        MAJAPIAuthentication credential = HubService.requireCredential(ctx, row, true);
        // The lease is claimed before the exchange and released in the finally block, whether the
        // exchange or store succeeds or fails.
        String lease = claim(ctx, row);
        Map<String,String> form = client(credential);
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", row.callbackUrl);
        form.put("code_verifier", pending.verifier);
        try {
            JSONObject tokens = exchange(form, row.timeout);
            // The stamp and administrator checks are repeated after the network call because the
            // session can change while the exchange is in progress.
            if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
                throw new SecurityException("La sesión cambió durante la autorización.");
            HubPolicy.requireAdministrator(ctx);
            store(ctx, row, lease, tokens, "AUTHORIZE");
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo completar OAuth; vuelve a autorizar la cuenta.");
        } finally { release(row, lease); }
    }

    /**
     * Returns the stored credential untouched while its token is non-blank and valid for more than
     * 60 s. For example, a ValidTo 30 s away forces a refresh. With no refresh token in UserKey,
     * only a new authorization helps.
     */
    static MAJAPIAuthentication refresh(Properties ctx, HubTypes.Connection row) throws IOException {
        MAJAPIAuthentication credential = HubService.requireCredential(ctx, row, false);
        if (credential.getAccessToken() != null && !credential.getAccessToken().isBlank()
            && credential.getValidTo() != null && credential.getValidTo().getTime() > System.currentTimeMillis() + 60_000L)
            return credential;
        if (credential.getUserKey() == null || credential.getUserKey().isBlank())
            throw new IllegalStateException("Mercado Libre requiere autorización.");
        String lease = claim(ctx, row);
        try {
            // Another holder may have refreshed the token before the lease was obtained
            credential = HubService.requireCredential(ctx, row, false);
            if (credential.getAccessToken() != null && credential.getValidTo() != null
                && credential.getValidTo().getTime() > System.currentTimeMillis() + 60_000L) return credential;
            Map<String,String> form = client(credential);
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", credential.getUserKey());
            JSONObject tokens = exchange(form, row.timeout);
            new HubService().get(ctx, row.id, true);
            store(ctx, row, lease, tokens, "REFRESH");
            return HubService.requireCredential(ctx, row, false);
        } catch (IOException | IllegalStateException e) {
            invalidate(ctx, row, lease);
            throw e;
        } finally { release(row, lease); }
    }

    /** Takes the per-connection OAuth lease so only one exchange runs at a time. */
    static String claim(Properties ctx, HubTypes.Connection row) {
        // The policy checks run before the update, so an unauthorized caller never leaves a lease
        // behind.
        HubPolicy.connection(ctx, row, false);
        HubPolicy.record(ctx, row, true);
        HubPolicy.columns(ctx, "AJ_HubConnection", true, "OAuthLease", "OAuthLeaseAt");
        String lease = random();
        // Sets a new lease only on an active row at the expected revision, for the row's client,
        // with no lease set. An update count other than 1 means another exchange holds the lease,
        // or the row changed or is inactive. No code here clears a stale lease.
        int updated = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET OAuthLease=?,OAuthLeaseAt=now() WHERE AJ_HubConnection_ID=? "
            + "AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND OAuthLease IS NULL", new Object[] { lease, row.id, row.clientId, row.revision }, null);
        if (updated != 1) throw new IllegalStateException("Hay una autorización en curso o pendiente de recuperación. "
            + "Espera su resultado; si el servidor se reinició, un administrador debe guardar la conexión y volver a autorizar.");
        return lease;
    }

    static void release(HubTypes.Connection row, String lease) {
        // Matching on the lease value means a holder can clear only its own lease; if nothing
        // matches, the update silently changes no rows.
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET OAuthLease=NULL,OAuthLeaseAt=NULL WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND OAuthLease=?",
            new Object[] { row.id, row.clientId, lease }, null);
    }

    private static Map<String,String> client(MAJAPIAuthentication credential) {
        // LinkedHashMap keeps insertion order, so the form body lists client_id, client_secret,
        // then the grant fields in the order callers add them.
        Map<String,String> form = new LinkedHashMap<>();
        form.put("client_id", credential.getAPIKey());
        form.put("client_secret", credential.getPassword());
        return form;
    }

    /**
     * A non-200 status, malformed JSON, a missing token, or an expires_in outside 1..31,536,000
     * seconds (one year) each become an IllegalStateException. An IOException from the sender
     * propagates unchanged.
     */
    private static JSONObject exchange(Map<String,String> form, int timeout) throws IOException {
        HubHttp.Reply reply = tokens.post(form, timeout);
        try {
            if (reply.status != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Mercado Libre rechazó la autorización; vuelve a autorizar.");
            JSONObject tokens = new JSONObject(reply.body());
            if (tokens.optString("access_token", "").isBlank() || tokens.optString("refresh_token", "").isBlank()
                || tokens.optLong("expires_in", 0) <= 0 || tokens.optLong("expires_in", 0) > 31_536_000L)
                throw new IllegalStateException("Respuesta OAuth incompleta.");
            return tokens;
        } catch (JSONException e) { throw new IllegalStateException("La respuesta OAuth no es válida."); }
    }

    static void store(Properties ctx, HubTypes.Connection row, String lease, JSONObject tokens, String audit) {
        String tx = Trx.createTrxName("IntegrationHubOAuth");
        Trx trx = Trx.get(tx, true);
        try {
            HubPolicy.connection(ctx, row, "REFRESH".equals(audit));
            HubService.requireCredential(ctx, row, true);
            HubPolicy.columns(ctx, "AJ_APIAuthentication", true, "AccessToken", "UserKey", "ValidTo");
            // FOR UPDATE locks the connection row for the transaction, and the lease and revision
            // in the WHERE clause confirm that this caller still holds the lease on an unchanged
            // row. Unless the selected id equals the row's credential id, nothing is written.
            int credentialId = DB.getSQLValueEx(tx, "SELECT AJ_APIAuthentication_ID FROM adempiere.AJ_HubConnection WHERE "
                + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND OAuthLease=? FOR UPDATE",
                row.id, row.clientId, row.revision, lease);
            if (credentialId != row.credentialId) throw new IllegalStateException("La conexión cambió durante OAuth.");
            MAJAPIAuthentication credential = new MAJAPIAuthentication(ctx, credentialId, tx);
            credential.setAccessToken(tokens.getString("access_token"));
            credential.setUserKey(tokens.getString("refresh_token"));
            // ValidTo is now plus expires_in seconds; for example, 21600 gives six hours. The long
            // product stays far from overflow at the one-year maximum.
            credential.setValidTo(new Timestamp(System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L));
            credential.saveEx();
            HubService.audit(ctx, row.id, audit, "OK", 0, tx);
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("No se pudo guardar OAuth.", e);
        } finally { trx.close(); }
    }

    static void invalidate(Properties ctx, HubTypes.Connection row, String lease) {
        HubService.requireCredential(ctx, row, true);
        HubPolicy.columns(ctx, "AJ_APIAuthentication", true, "AccessToken", "UserKey", "ValidTo");
        String tx = Trx.createTrxName("IntegrationHubOAuthFail");
        Trx trx = Trx.get(tx, true);
        try {
            // Unlike store, this lookup does not require IsActive='Y', so the tokens are still
            // cleared on a connection deactivated during the refresh. If the lease or revision no
            // longer match, nothing is cleared and the empty transaction commits.
            int credentialId = DB.getSQLValueEx(tx, "SELECT AJ_APIAuthentication_ID FROM adempiere.AJ_HubConnection WHERE "
                    + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND OAuthLease=? FOR UPDATE",
                    row.id, row.clientId, row.revision, lease);
            if (credentialId == row.credentialId) {
                MAJAPIAuthentication credential = new MAJAPIAuthentication(ctx, credentialId, tx);
                credential.setAccessToken(null);
                credential.setUserKey(null);
                credential.setValidTo(null);
                credential.saveEx();
                HubService.audit(ctx, row.id, "REFRESH", "REAUTHORIZE", 0, tx);
            }
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            throw new IllegalStateException("No se pudo registrar la recuperación OAuth.", e);
        } finally { trx.close(); }
    }

    private static String random() {
        // 32 random bytes encode to 43 base64url characters without padding, the length used for
        // state, the PKCE verifier and every lease.
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
