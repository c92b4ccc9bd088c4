/*
 * Keeps one Gmail OAuth connection per environment key. An EKT_GoogleMailbox row links the key to
 * an AJ_APIAuthentication record that holds the client ID, the secret and the refresh token. Admin
 * calls run in order: saveClient creates the binding, authorizationUrl and completeAuthorization
 * obtain and store a refresh token and switch the mailbox to READ_WRITE, and disconnect revokes
 * it. Runtime callers get short-lived access tokens through accessToken, which refreshes and
 * caches them in a static map. Changes, refreshes, sends, syncs and failures are appended to
 * EKT_GoogleAccessLog, which status and recentAudit read back.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * All state is static, so every instance shares the same token cache and HTTP client.
 */
public final class EurekaTasksGoogleOAuthService {
    /**
     * Space-separated, as the OAuth scope parameter expects; completeAuthorization checks each of
     * the two scopes separately in the granted list.
     */
    public static final String SCOPE = "https://www.googleapis.com/auth/gmail.readonly "
            + "https://www.googleapis.com/auth/gmail.send";
    /**
     * Used both to look up the provider record when creating an authentication and to filter
     * binding() by p.Value, so an authentication under another provider never binds.
     */
    private static final String PROVIDER = "GOOGLE_GMAIL";
    private static final String AUTHORIZE = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN = "https://oauth2.googleapis.com/token";
    private static final String REVOKE = "https://oauth2.googleapis.com/revoke";
    /**
     * Volatile so the unlocked first read in httpClient() sees a fully built client;
     * shutdownHttpClient resets it to null.
     */
    private static volatile HttpClient httpClient;
    // Access tokens per environment key; refresh tokens live in AJ_APIAuthentication.
    private static final Map<String, CachedToken> TOKENS = new ConcurrentHashMap<>();

    /**
     * The chat and PIA schedules are passed a null expected environment, so they can only be
     * ACTIVE, INACTIVE or NOT_CONFIGURED. The Gmail schedule is compared with the current key and
     * can report ENVIRONMENT_MISMATCH.
     */
    public OAuthStatus status(EurekaTasksDtos.Principal principal) {
        requireAdmin(principal); String environment = EurekaTasksGoogleEnvironment.environmentKey(); OAuthStatus status = new OAuthStatus(); status.environment = environment; status.chatSchedule = schedule(SystemAutomationSchedule.find("EurekaTasksChatAutomation"), null); status.piaSchedule = schedule(SystemAutomationSchedule.find("PIACommentaryReview"), null); status.gmailSchedule = schedule(SystemAutomationSchedule.find("EurekaTasksGmailSync"), environment);
        Binding binding = binding(environment, false);
        // Without an active binding, only the environment and the schedules are filled; every
        // other field keeps its default.
        if (binding == null) { status.connectionStatus = "NOT_CONFIGURED"; return status; }
        EurekaTasksAPIAuthentication auth = binding.authentication; status.authenticationId = auth.getAJ_APIAuthentication_ID(); status.ownerClientId = auth.getAD_Client_ID();
        status.mailboxAddress = binding.mailboxAddress; status.syncUserId = binding.syncUserId; status.gmailQuery = binding.gmailQuery; status.ownerClient = binding.ownerClient;
        // The AccessToken column holds the refresh token. If it is blank the status is CONFIGURED.
        // A stored token with Mode READ_WRITE gives CONNECTED. A stored token with any other mode,
        // such as the READ_ONLY a new mailbox row starts with, gives RECONNECT_REQUIRED.
        status.clientId = auth.getAPIKey(); status.connectedEmail = auth.getUserName(); status.connectionStatus = blank(auth.getAccessToken()) ? "CONFIGURED" : "READ_WRITE".equals(binding.mode) ? "CONNECTED" : "RECONNECT_REQUIRED";
        // One query fills all three audit slots instead of three separate lookups.
        AuditSummary audit = latestAuditSummary(environment);
        AuditInfo connected = audit.connected; AuditInfo access = audit.access; AuditInfo error = audit.error; if (connected != null) { status.connectedAt = connected.created; status.connectedBy = connected.user; } if (access != null) { status.lastAccessAt = access.created; status.lastAccessBy = access.user; } status.lastError = error == null ? null : error.detail; return status;
    }

    /**
     * Returns the 20 newest active log entries of every type for the current environment; user is
     * null when CreatedBy matches no AD_User, because of the LEFT JOIN.
     */
    public List<OAuthAudit> recentAudit(EurekaTasksDtos.Principal principal) {
        requireAdmin(principal);
        String sql = "SELECT l.AccessType,l.Detail,l.Created,u.Name FROM EKT_GoogleAccessLog l LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy "
                + "WHERE l.EnvironmentKey=? AND l.IsActive='Y' ORDER BY l.Created DESC LIMIT 20";
        List<OAuthAudit> rows = new ArrayList<>();
        // Statement and result set are closed by try-with-resources; an SQLException surfaces as
        // IllegalStateException.
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, EurekaTasksGoogleEnvironment.environmentKey());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    OAuthAudit row = new OAuthAudit(); row.type = rs.getString(1); row.detail = rs.getString(2);
                    row.created = rs.getTimestamp(3); row.user = rs.getString(4); rows.add(row);
                }
            }
            return rows;
        } catch (SQLException exception) { throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception); }
    }

    public void saveClient(EurekaTasksDtos.Principal principal, int ownerClientId, String mailboxAddress, int syncUserId, String gmailQuery, String clientId, String clientSecret) {
        // Checks run before anything is written, so a rejected call changes neither the
        // authentication nor the mailbox row.
        requireAdmin(principal); if (ownerClientId <= 0) throw new IllegalArgumentException("Seleccione la compañía dueña de la credencial Gmail");
        // The address check is only non-blank and containing '@'.
        if (blank(mailboxAddress) || !mailboxAddress.contains("@")) throw new IllegalArgumentException("La casilla Gmail autorizada es obligatoria");
        // The sync user must match exactly one AD_User row; zero or negative IDs are rejected
        // without querying.
        if (syncUserId <= 0 || DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=?", syncUserId) != 1) throw new IllegalArgumentException("El usuario técnico seleccionado no existe");
        if (blank(gmailQuery)) throw new IllegalArgumentException("La consulta para la primera importación es obligatoria");
        if (blank(clientId)) throw new IllegalArgumentException("El Client ID OAuth es obligatorio");
        String environment = EurekaTasksGoogleEnvironment.environmentKey(); Binding current = binding(environment, false);
        // An existing binding fixes the owner company, and a different ownerClientId is refused.
        // Without a binding, the owner's PROD authentication for this provider is reused. If none
        // exists, a new one gets the provider defaults and environment PROD; a missing provider
        // record throws before anything is saved.
        EurekaTasksAPIAuthentication auth; if (current != null) { auth = current.authentication; if (auth.getAD_Client_ID() != ownerClientId) throw new IllegalArgumentException("Este ambiente ya está enlazado a la credencial de " + clientName(auth.getAD_Client_ID()) + ". Desconéctela antes de cambiar de compañía."); }
        else { auth = existingAuthentication(ownerClientId); if (auth == null) { auth = new EurekaTasksAPIAuthentication(Env.getCtx(), 0, null); auth.setOwnerClientId(ownerClientId); auth.setAD_Org_ID(0); MAJAPIProvider provider = MAJAPIProvider.getByValue(Env.getCtx(), PROVIDER, null); if (provider == null) throw new IllegalStateException("No existe el proveedor API Google Gmail. Ejecute la migración OAuth."); auth.applyProviderDefaults(provider, true); auth.setEnvironment("PROD"); } }
        // Any change to the client ID or the bound mailbox address, or a non-blank secret that
        // differs, invalidates the stored refresh token and connected email. A token issued to a
        // different OAuth client cannot be refreshed with the new one.
        boolean changed = !(clientId.trim()).equals(auth.getAPIKey()); if (!blank(clientSecret) && !clientSecret.trim().equals(auth.getPassword())) changed = true;
        // The mailbox comparison ignores case and applies only when a binding already exists; a
        // first binding never sets changed through the address.
        if (current != null && !mailboxAddress.trim().equalsIgnoreCase(current.mailboxAddress)) changed = true;
        // A blank secret keeps the stored one, but the first save has none to keep and throws
        // before saveEx. Example: same client ID, blank secret and same mailbox leave changed
        // false, so the refresh token and connected email survive the save.
        auth.setConnectionType("OAUTH"); auth.setAuthType("OAUTH"); auth.setBaseURL("https://gmail.googleapis.com/gmail/v1/users/me"); auth.setAPIKey(clientId.trim()); if (!blank(clientSecret)) auth.setPassword(clientSecret.trim()); if (blank(auth.getPassword())) throw new IllegalArgumentException("El Client Secret OAuth es obligatorio la primera vez"); if (changed) { auth.setAccessToken(null); auth.setUserName(null); } auth.saveEx();
        // Dropping the cached access token forces the next accessToken call to refresh with the
        // client just saved.
        bindMailbox(environment, auth.getAJ_APIAuthentication_ID(), mailboxAddress.trim(), syncUserId, gmailQuery.trim(), principal.adUserId); TOKENS.remove(environment); audit(environment, auth.getAJ_APIAuthentication_ID(), "CONFIGURED", principal.adUserId, "Credencial OAuth Google Gmail configurada para " + clientName(ownerClientId));
    }

    /**
     * Requires a complete credential (ID, secret, mailbox) even though only the ID goes into the
     * URL. Offline access with a forced consent prompt asks Google to return a refresh token on
     * every authorization, and state is echoed back to redirectUri unchanged.
     */
    public String authorizationUrl(EurekaTasksDtos.Principal principal, String redirectUri, String state) { requireAdmin(principal); Credential credential = credential(EurekaTasksGoogleEnvironment.environmentKey(), true); return AUTHORIZE + "?client_id=" + GmailNativeClient.enc(credential.clientId) + "&redirect_uri=" + GmailNativeClient.enc(redirectUri) + "&response_type=code&scope=" + GmailNativeClient.enc(SCOPE) + "&access_type=offline&prompt=consent&include_granted_scopes=true&state=" + GmailNativeClient.enc(state); }

    public void completeAuthorization(EurekaTasksDtos.Principal principal, String redirectUri, String code) {
        // The code is exchanged for tokens. text() throws when access_token, refresh_token or
        // scope is missing or blank, so a grant without a refresh token fails before anything is
        // stored.
        requireAdmin(principal); String environment = EurekaTasksGoogleEnvironment.environmentKey(); Credential credential = credential(environment, true); JsonObject token = postToken(GmailNativeClient.params("client_id", credential.clientId, "client_secret", credential.clientSecret, "code", code, "grant_type", "authorization_code", "redirect_uri", redirectUri)); String access = text(token, "access_token"); String refresh = text(token, "refresh_token"); String grantedScopes = text(token, "scope");
        // Scopes are matched as whole whitespace-separated tokens. If either is missing, the new
        // refresh token is revoked at Google before the call fails, so no partial grant stays
        // live.
        if (!hasScope(grantedScopes, "https://www.googleapis.com/auth/gmail.readonly")
                || !hasScope(grantedScopes, "https://www.googleapis.com/auth/gmail.send")) {
            revoke(refresh);
            throw new SecurityException("Google no autorizó todos los permisos requeridos para leer y enviar correo");
        }
        // The new access token is used to ask Gmail which account actually consented. It must
        // equal the configured mailbox, ignoring case, or the grant is revoked and rejected.
        String connectedEmail = text(new GmailNativeClient(access).get("/profile"), "emailAddress"); String expected = credential.mailboxAddress;
        if (!expected.equalsIgnoreCase(connectedEmail)) { revoke(refresh); throw new IllegalArgumentException("Se autorizó " + connectedEmail + ", pero Eureka Tasks requiere " + expected); }
        // The refresh token is stored in the AccessToken column.
        credential.authentication.setAccessToken(refresh); credential.authentication.setUserName(connectedEmail); credential.authentication.saveEx();
        // Mode becomes READ_WRITE only here; hasSendingConnection and sendingCredential both
        // require it.
        DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET Mode='READ_WRITE',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EnvironmentKey=?", new Object[]{principal.adUserId, environment}, null);
        // Seeds the cache with the access token from the exchange, so the first accessToken call
        // needs no refresh.
        TOKENS.put(environment, new CachedToken(access, expiresAt(token))); audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "CONNECTED", principal.adUserId, "Gmail conectado: " + connectedEmail); }

    public String accessToken(int userId) { return accessToken(EurekaTasksGoogleEnvironment.environmentKey(), userId); }

    /**
     * Double-checked caching. The lock-free read serves a valid cached token, and otherwise one
     * lock on TOKENS serializes refreshes for all environments. The re-check inside lets threads
     * that waited on the lock reuse the token the first thread fetched.
     */
    public String accessToken(String environment, int userId) {
        if (blank(environment)) throw new IllegalArgumentException("El ambiente Gmail es obligatorio");
        // A missing binding or blank refresh token throws before the try block and is not logged.
        // A RuntimeException from the token request is logged as ERROR, with the message cut to
        // 1000 characters, and rethrown. A success is cached and logged as TOKEN_REFRESH.
        CachedToken cached = TOKENS.get(environment); if (valid(cached)) return cached.value; synchronized (TOKENS) { cached = TOKENS.get(environment); if (valid(cached)) return cached.value; Credential credential = credential(environment, true); if (blank(credential.refreshToken)) throw new IllegalStateException("Gmail no está conectado en el ambiente " + environment); try { JsonObject token = postToken(GmailNativeClient.params("client_id", credential.clientId, "client_secret", credential.clientSecret, "refresh_token", credential.refreshToken, "grant_type", "refresh_token")); String access = text(token, "access_token"); TOKENS.put(environment, new CachedToken(access, expiresAt(token))); audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "TOKEN_REFRESH", userId, "Token de acceso Gmail renovado"); return access; } catch (RuntimeException exception) { audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "ERROR", userId, truncate(exception.getMessage(), 1000)); throw exception; } }
    }

    /**
     * Returns false instead of throwing when unbound. The connected email must be present and
     * equal the configured mailbox, ignoring case, which rules out a grant made for an earlier
     * address.
     */
    public boolean hasSendingConnection() {
        Binding value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
        return value != null && !blank(value.authentication.getAccessToken()) && "READ_WRITE".equals(value.mode)
                && !blank(value.mailboxAddress) && value.mailboxAddress.equalsIgnoreCase(value.authentication.getUserName());
    }

    /**
     * Returns null when unbound or when no refresh token is stored. Mode is not checked, so a
     * READ_ONLY connection still reports its email.
     */
    public String connectedMailbox() {
        Binding value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
        return value == null || blank(value.authentication.getAccessToken()) ? null : value.authentication.getUserName();
    }

    /**
     * The throwing counterpart of hasSendingConnection. Each failed condition has its own
     * exception, so callers learn which step to redo.
     */
    public SendingCredential sendingCredential(int userId) {
        Credential value = credential(EurekaTasksGoogleEnvironment.environmentKey(), true);
        if (blank(value.refreshToken)) throw new IllegalStateException("Gmail no está conectado");
        // Loaded a second time because Credential does not carry the mode.
        Binding binding = binding(EurekaTasksGoogleEnvironment.environmentKey(), true);
        if (!"READ_WRITE".equals(binding.mode)) throw new IllegalStateException("La conexión Gmail debe autorizarse nuevamente para permitir envíos");
        if (blank(value.authentication.getUserName()) || !value.mailboxAddress.equalsIgnoreCase(value.authentication.getUserName()))
            throw new IllegalStateException("La cuenta Gmail conectada no coincide con la casilla configurada");
        // May trigger a network refresh and a TOKEN_REFRESH log entry; the returned token was
        // either cached with more than 60 seconds left or just issued.
        return new SendingCredential(value.mailboxAddress, accessToken(userId));
    }

    /**
     * OAuth client id and secret of the central Google application bound to this environment, or
     * null when none is configured.
     */
    public static String[] applicationCredentials() {
        // required=false yields null only when there is no binding; a binding with a missing ID,
        // secret or mailbox still throws from credential().
        Credential credential = credential(EurekaTasksGoogleEnvironment.environmentKey(), false);
        return credential == null ? null : new String[]{credential.clientId, credential.clientSecret};
    }

    /**
     * Nothing is logged when no binding exists, so sends outside a configured environment leave no
     * trace.
     */
    public void recordSend(int userId, String detail) {
        Binding value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
        if (value != null) audit(EurekaTasksGoogleEnvironment.environmentKey(), value.authentication.getAJ_APIAuthentication_ID(), "SEND", userId, detail);
    }

    public void recordSync(int userId, String detail) { recordSync(EurekaTasksGoogleEnvironment.environmentKey(), userId, detail); }

    /**
     * Same as the overload above but for an explicit key; a blank key is rejected rather than
     * falling back to the current environment.
     */
    public void recordSync(String environment, int userId, String detail) {
        if (blank(environment)) throw new IllegalArgumentException("El ambiente Gmail es obligatorio");
        Binding binding = binding(environment, false);
        if (binding != null) audit(environment, binding.authentication.getAJ_APIAuthentication_ID(), "SYNC", userId, detail);
    }

    public void disconnect(EurekaTasksDtos.Principal principal) {
        // Fails if the environment has no complete credential, even when nothing is connected.
        requireAdmin(principal); String environment = EurekaTasksGoogleEnvironment.environmentKey(); Credential credential = credential(environment, true);
        // A revoke failure throws here, before the local token is cleared, so the stored token and
        // cache stay untouched.
        if (!blank(credential.refreshToken)) revoke(credential.refreshToken);
        // The mailbox row, its Mode and the client ID and secret are kept, so status then reports
        // CONFIGURED and authorization can be repeated without calling saveClient.
        credential.authentication.setAccessToken(null); credential.authentication.setUserName(null); credential.authentication.saveEx(); TOKENS.remove(environment); audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "DISCONNECTED", principal.adUserId, "Conexión Gmail revocada");
    }

    /**
     * Joins the mailbox row to an active authentication of this provider. The LEFT JOIN leaves
     * ownerClient null if the company row is absent. EnvironmentKey is the ON CONFLICT target in
     * bindMailbox, so at most one row matches. The authentication is reloaded by ID on every call,
     * so changes saved elsewhere are seen.
     */
    private static Binding binding(String environment, boolean required) {
        String sql = "SELECT m.AJ_APIAuthentication_ID,m.MailboxAddress,m.SyncUser_ID,m.GmailQuery,c.Name,m.Mode FROM EKT_GoogleMailbox m "
                + "JOIN AJ_APIAuthentication a ON a.AJ_APIAuthentication_ID=m.AJ_APIAuthentication_ID JOIN AJ_APIProvider p ON p.AJ_APIProvider_ID=a.AJ_APIProvider_ID "
                + "LEFT JOIN AD_Client c ON c.AD_Client_ID=a.AD_Client_ID WHERE m.EnvironmentKey=? AND m.IsActive='Y' AND a.IsActive='Y' AND p.Value=?";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment); ps.setString(2, PROVIDER);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) { if (required) throw new IllegalStateException("Seleccione y configure una credencial Google Gmail en AJ_APIAuthentication para este ambiente"); return null; }
                return new Binding(new EurekaTasksAPIAuthentication(Env.getCtx(), rs.getInt(1), null), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6));
            }
        } catch (SQLException exception) { throw new IllegalStateException("No fue posible cargar la configuración del buzón Gmail", exception); }
    }

    private static Credential credential(String environment, boolean required) {
        // The refresh token comes from the AccessToken column and may be blank; callers that need
        // it check it themselves.
        Binding binding = binding(environment, required); if (binding == null) return null; EurekaTasksAPIAuthentication auth = binding.authentication; String clientId = auth.getAPIKey(); String clientSecret = auth.getPassword(); if (blank(clientId) || blank(clientSecret)) throw new IllegalStateException("La credencial Google Gmail debe tener OAuth Client ID y OAuth Client Secret"); if (blank(binding.mailboxAddress)) throw new IllegalStateException("La casilla Gmail autorizada es obligatoria"); return new Credential(auth, clientId, clientSecret, auth.getAccessToken(), binding.mailboxAddress);
    }

    private static EurekaTasksAPIAuthentication existingAuthentication(int clientId) {
        // Only the PROD authentication of that company for this provider is reused; it is reopened
        // as EurekaTasksAPIAuthentication so the extra setters are available.
        MAJAPIAuthentication existing = MAJAPIAuthentication.get(Env.getCtx(), clientId, PROVIDER, "PROD", null);
        return existing == null ? null : new EurekaTasksAPIAuthentication(Env.getCtx(), existing.getAJ_APIAuthentication_ID(), null);
    }

    private static void bindMailbox(String environment, int authenticationId, String mailboxAddress, int syncUserId, String gmailQuery, int userId) {
        // PostgreSQL upsert keyed on EnvironmentKey. A new row starts in READ_ONLY mode with
        // MaxMessages 100 under client and org 0. On conflict, only mailbox, query,
        // authentication, sync user and update stamps change; Mode, MaxMessages, IsActive and
        // CreatedBy keep their values.
        DB.executeUpdateEx("INSERT INTO EKT_GoogleMailbox(EKT_GoogleMailbox_ID,AD_Client_ID,AD_Org_ID,EnvironmentKey,MailboxAddress,Mode,GmailQuery,MaxMessages,AJ_APIAuthentication_ID,SyncUser_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
                + "VALUES(nextval('ekt_googlemailbox_seq'),0,0,?,?,'READ_ONLY',?,100,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) "
                + "ON CONFLICT(EnvironmentKey) DO UPDATE SET MailboxAddress=EXCLUDED.MailboxAddress,GmailQuery=EXCLUDED.GmailQuery,AJ_APIAuthentication_ID=EXCLUDED.AJ_APIAuthentication_ID,SyncUser_ID=EXCLUDED.SyncUser_ID,Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
                new Object[]{environment, mailboxAddress, gmailQuery, authenticationId, syncUserId, userId, userId}, null);
    }

    private static JsonObject postToken(Map<String, String> values) {
        // Each key and value is form-encoded and the pairs are joined with '&'; HTTP status and
        // JSON parsing are left to GmailNativeClient.sendJson.
        StringBuilder body = new StringBuilder(); for (Map.Entry<String, String> entry : values.entrySet()) { if (body.length() > 0) body.append('&'); body.append(GmailNativeClient.enc(entry.getKey())).append('=').append(GmailNativeClient.enc(entry.getValue())); }
        HttpRequest request = HttpRequest.newBuilder(URI.create(TOKEN)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(); return GmailNativeClient.sendJson(httpClient(), request);
    }

    private static void revoke(String token) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(REVOKE)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("token=" + GmailNativeClient.enc(token))).build();
            // Any status outside 200–299 is treated as a failed revoke and throws, which stops the
            // caller before it clears local state.
            HttpResponse<String> response = httpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IllegalStateException("Google no pudo revocar la conexión (HTTP " + response.statusCode() + ")");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Revocación Google interrumpida", exception);
        } catch (IOException exception) {
            throw new IllegalStateException("No fue posible revocar la conexión en Google", exception);
        }
    }

    private static AuditInfo latestAudit(String environment, String type) {
        // Newest active entry of one access type for the environment, or null when there is none.
        String sql = "SELECT l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy WHERE l.EnvironmentKey=? AND l.AccessType=? AND l.IsActive='Y' ORDER BY l.Created DESC LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment); ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return null; AuditInfo info = new AuditInfo(); info.created = rs.getTimestamp(1); info.user = rs.getString(2); info.detail = rs.getString(3); return info; }
        } catch (SQLException exception) { throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception); }
    }

    private static AuditInfo latestAccess(String environment) {
        // TOKEN_REFRESH and SYNC both count as access, matching the access slot of
        // latestAuditSummary.
        String sql = "SELECT l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy "
                + "WHERE l.EnvironmentKey=? AND l.AccessType IN ('TOKEN_REFRESH','SYNC') AND l.IsActive='Y' ORDER BY l.Created DESC LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null; AuditInfo info = new AuditInfo(); info.created = rs.getTimestamp(1); info.user = rs.getString(2); info.detail = rs.getString(3); return info;
            }
        } catch (SQLException exception) { throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception); }
    }

    /**
     * Reads rows newest first, fills each slot once and breaks as soon as all three are set, so
     * the full history is scanned only when some type never occurred. Example: ERROR 10:05, SYNC
     * 10:00, CONNECTED 09:00, SYNC 08:00 gives error 10:05, access 10:00 and connected 09:00, and
     * stops after the third row.
     */
    private static AuditSummary latestAuditSummary(String environment) {
        AuditSummary summary = new AuditSummary();
        String sql = "SELECT l.AccessType,l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy "
                + "WHERE l.EnvironmentKey=? AND l.IsActive='Y' AND l.AccessType IN ('CONNECTED','TOKEN_REFRESH','SYNC','ERROR') "
                + "ORDER BY l.Created DESC";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                // Newest first; keep the first row of each kind and stop once all three are found.
                while (rs.next()) {
                    AuditInfo info = new AuditInfo();
                    info.created = rs.getTimestamp(2); info.user = rs.getString(3); info.detail = rs.getString(4);
                    String type = rs.getString(1);
                    if ("CONNECTED".equals(type) && summary.connected == null) summary.connected = info;
                    else if (("TOKEN_REFRESH".equals(type) || "SYNC".equals(type)) && summary.access == null) summary.access = info;
                    else if ("ERROR".equals(type) && summary.error == null) summary.error = info;
                    // Later rows of a type whose slot is already filled match no branch and are
                    // skipped.
                    if (summary.connected != null && summary.access != null && summary.error != null) break;
                }
            }
            return summary;
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception);
        }
    }

    private static void audit(String environment, int authenticationId, String type, int userId, String detail) {
        // Detail is cut to 2000 characters. CreatedBy and UpdatedBy both take userId, which status
        // and recentAudit join to AD_User for the user name.
        DB.executeUpdateEx("INSERT INTO EKT_GoogleAccessLog(EKT_GoogleAccessLog_ID,AD_Client_ID,AD_Org_ID,EnvironmentKey,AJ_APIAuthentication_ID,AccessType,Detail,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_googleaccesslog_seq'),0,0,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)", new Object[]{environment, authenticationId, type, truncate(detail, 2000), userId, userId}, null);
    }

    // Treat tokens as expired 60 seconds early.
    private static boolean valid(CachedToken token) { return token != null && Instant.now().getEpochSecond() < token.expiresAt - 60; }
    /**
     * Lazily built with double-checked locking on the class. The caller's context class loader is
     * swapped for the platform loader while building and restored in finally, even if build()
     * throws.
     */
    static HttpClient httpClient() {
        HttpClient current = httpClient;
        if (current != null) return current;
        synchronized (EurekaTasksGoogleOAuthService.class) {
            current = httpClient;
            if (current != null) return current;
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            try {
                // Build the client under the platform class loader, then restore the caller's loader.
                thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
                current = HttpClient.newBuilder().build();
                httpClient = current;
                return current;
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }

    /**
     * Clears the client reference and the token cache under the same lock as httpClient(), so the
     * next call builds a new client and the next accessToken call refreshes.
     */
    public static void shutdownHttpClient() {
        synchronized (EurekaTasksGoogleOAuthService.class) {
            httpClient = null; TOKENS.clear();
        }
    }

    /**
     * Exact match against whitespace-separated tokens, so a required scope that is only a prefix
     * of a granted one does not count; blank or null input returns false.
     */
    private static boolean hasScope(String grantedScopes, String requiredScope) {
        if (blank(grantedScopes))
            return false;
        for (String scope : grantedScopes.trim().split("\\s+")) {
            if (requiredScope.equals(scope))
                return true;
        }
        return false;
    }

    /**
     * Absolute expiry in epoch seconds, defaulting to a 3600-second lifetime. Example: expires_in
     * 3599 at second 1000 gives 4599, and valid() accepts the token while now < 4539.
     */
    private static long expiresAt(JsonObject token) { return Instant.now().getEpochSecond() + (token.has("expires_in") ? token.get("expires_in").getAsLong() : 3600); }
    /**
     * A missing, JSON-null or blank field throws with the field name, so callers never receive an
     * empty token or address.
     */
    private static String text(JsonObject object, String name) { if (!object.has(name) || object.get(name).isJsonNull() || blank(object.get(name).getAsString())) throw new IllegalStateException("Google no entregó " + name); return object.get(name).getAsString(); }
    private static String clientName(int clientId) { return DB.getSQLValueString(null, "SELECT Name FROM AD_Client WHERE AD_Client_ID=?", clientId); }
    private static void requireAdmin(EurekaTasksDtos.Principal principal) {
        // Both checks apply: a valid principal that is not an admin is still refused.
        if (!EurekaTasksSecurity.isValidPrincipal(principal) || !principal.isAdmin()) throw new SecurityException("Sólo un administrador Eureka Tasks puede configurar Gmail");
    }
    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
    /**
     * Null passes through unchanged; longer values are cut to max characters.
     */
    private static String truncate(String value, int max) { return value != null && value.length() > max ? value.substring(0, max) : value; }
    private static ScheduleStatus schedule(SystemAutomationSchedule.Snapshot snapshot, String expectedEnvironment) {
        // A null snapshot gives NOT_CONFIGURED with the other fields left at their defaults.
        // Example: expected PROD and an active snapshot for TEST give ENVIRONMENT_MISMATCH; an
        // active snapshot with no key and a non-null expectation also gives ENVIRONMENT_MISMATCH.
        ScheduleStatus value = new ScheduleStatus(); if (snapshot == null) { value.state = "NOT_CONFIGURED"; return value; } value.id = snapshot.id; value.active = snapshot.active; value.minutes = snapshot.minutes; value.environmentKey = snapshot.environmentKey; value.state = expectedEnvironment == null || (snapshot.environmentKey != null && expectedEnvironment.equals(snapshot.environmentKey)) ? (snapshot.active ? "ACTIVE" : "INACTIVE") : "ENVIRONMENT_MISMATCH"; return value;
    }
    /**
     * One joined row from binding(). mode is the raw Mode column, and ownerClient is the owning
     * company's name, not its ID.
     */
    private static final class Binding { final EurekaTasksAPIAuthentication authentication; final String mailboxAddress; final String gmailQuery; final String ownerClient; final String mode; final int syncUserId; Binding(EurekaTasksAPIAuthentication authentication, String mailboxAddress, int syncUserId, String gmailQuery, String ownerClient, String mode) { this.authentication = authentication; this.mailboxAddress = mailboxAddress; this.syncUserId = syncUserId; this.gmailQuery = gmailQuery; this.ownerClient = ownerClient; this.mode = mode; } }
    /**
     * refreshToken holds the AccessToken column value; clientId and clientSecret are non-blank
     * once built by credential().
     */
    private static final class Credential { final EurekaTasksAPIAuthentication authentication; final String clientId; final String clientSecret; final String refreshToken; final String mailboxAddress; Credential(EurekaTasksAPIAuthentication authentication, String clientId, String clientSecret, String refreshToken, String mailboxAddress) { this.authentication = authentication; this.clientId = clientId; this.clientSecret = clientSecret; this.refreshToken = refreshToken; this.mailboxAddress = mailboxAddress; } }
    /**
     * expiresAt is in epoch seconds; valid() treats the token as expired 60 seconds early.
     */
    private static final class CachedToken { final String value; final long expiresAt; CachedToken(String value, long expiresAt) { this.value = value; this.expiresAt = expiresAt; } }
    private static final class AuditInfo { Timestamp created; String user; String detail; }
    /**
     * Newest CONNECTED entry, newest TOKEN_REFRESH or SYNC entry and newest ERROR entry; each
     * stays null when no such entry exists.
     */
    private static final class AuditSummary { AuditInfo connected; AuditInfo access; AuditInfo error; }
    /**
     * Public fields for serialization; fields that status() does not reach keep null or zero
     * defaults.
     */
    public static final class OAuthStatus {
        public String environment; public String clientId; public String ownerClient; public String mailboxAddress; public String gmailQuery; public String connectedEmail; public String connectionStatus; public String connectedBy; public String lastAccessBy; public String lastError; public int authenticationId; public int ownerClientId; public int syncUserId; public Timestamp connectedAt; public Timestamp lastAccessAt;
        public ScheduleStatus chatSchedule; public ScheduleStatus piaSchedule; public ScheduleStatus gmailSchedule;
    }
    public static final class ScheduleStatus {
        public int id; public int minutes; public boolean active; public String state; public String environmentKey;
    }
    public static final class OAuthAudit { public String type; public String detail; public String user; public Timestamp created; }
    /**
     * Pairs the configured mailbox with an access token for sending; the token is not refreshed
     * after the call returns.
     */
    public static final class SendingCredential { public final String mailboxAddress; public final String accessToken; SendingCredential(String mailboxAddress, String accessToken) { this.mailboxAddress = mailboxAddress; this.accessToken = accessToken; } }
}
