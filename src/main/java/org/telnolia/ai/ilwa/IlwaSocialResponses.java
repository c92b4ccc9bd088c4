/*
 * Picks a reply for a social moment such as a greeting, thanks or farewell, looking first for a
 * record of the session's client, then for a shared record of client 0 and organization 0, and
 * finally using a built-in reply for the type. choose checks the type and the role's capability
 * before any query, and tries client records only when the catalog table is registered with a
 * window that the role can open. Both queries sort a row whose Value equals lastValue last and
 * shuffle the rest, so a repeat is picked only when it is the only candidate. Permission checks
 * run again before any stored text is returned.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Catálogo administrable de respuestas sociales de Ilwa. */
public final class IlwaSocialResponses {

    private static final Logger LOG = Logger.getLogger(IlwaSocialResponses.class.getName());
    /**
     * Serves as both the table name and the SQL alias, so the predicates added by the security
     * helpers qualify columns with the table name.
     */
    private static final String TABLE = "AJ_IlwaSocialResponse";
    /**
     * normalize rejects any type outside this set, and FALLBACKS has exactly these six keys, so
     * the fallback lookup in choose never returns null.
     */
    private static final Set<String> TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "GREETING", "WELLBEING", "THANKS", "FAREWELL", "SMALL_TALK", "COMPLETION")));
    private static final Map<String, Response> FALLBACKS = fallbacks();

    /**
     * value is the catalog key, or a FALLBACK_ key for built-in replies; callers pass it back as
     * lastValue to avoid repeating a reply.
     */
    public static final class Response {
        public final String value;
        public final String text;
        private Response(String value, String text) { this.value = value; this.text = text; }
    }

    private IlwaSocialResponses() {}

    /**
     * Throws IllegalArgumentException for an unknown type, SecurityException when the role lacks
     * the capability, and AdempiereException when a catalog query fails; a null lastValue is
     * treated as empty.
     */
    public static Response choose(Properties ctx, String socialType, String lastValue) {
        String type = normalize(socialType);
        authorizeBase(ctx);
        int tableId = DB.getSQLValueEx(null,
                "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", TABLE);
        // COALESCE turns a table without a window into 0, which sends the call to the built-in
        // reply.
        int windowId = DB.getSQLValueEx(null,
                "SELECT COALESCE(AD_Window_ID,0) FROM adempiere.AD_Table WHERE AD_Table_ID=? AND IsActive='Y'", tableId);
        // When the table or its window is missing, not even the shared rows are read; the built-in
        // reply is returned directly.
        if (tableId > 0 && windowId > 0) {
            MRole role = AssistantSecurity.requireRole(ctx);
            int clientId = Env.getAD_Client_ID(ctx);
            // A client id of 0, or no access to the window, skips the client lookup and goes
            // straight to the shared rows.
            if (clientId > 0 && role.getWindowAccess(windowId) != null) {
                authorizeCatalog(ctx, tableId, windowId);
                Response company = chooseCompany(ctx, role, tableId, windowId, clientId, type, lastValue);
                if (company != null) return company;
            }
            // Also reached when the client lookup found no row or only blank text.
            Response shared = choosePublic(ctx, type, lastValue);
            if (shared != null) return shared;
            LOG.log(Level.WARNING,
                    "No hay respuestas activas para el tipo social {0}; se usa la respuesta segura integrada.", type);
            return FALLBACKS.get(type);
        }
        LOG.warning("AJ_IlwaSocialResponse no está instalado en el diccionario; se usa la respuesta segura integrada.");
        return FALLBACKS.get(type);
    }

    /**
     * Uses two reads, one to pick the record and one for its text, with record, table and field
     * checks between them and again after the text is read.
     */
    private static Response chooseCompany(Properties ctx, MRole role, int tableId, int windowId, int clientId, String type,
            String lastValue) {
        String alias = TABLE;
        String sql = "SELECT " + alias + "." + TABLE + "_ID," + alias
                + ".Value FROM adempiere." + TABLE + " " + alias + " WHERE " + alias + ".IsActive='Y' AND " + alias
                + ".AD_Client_ID=? AND " + alias + ".SocialType=? AND "
                + AssistantSecurity.scopePredicate(ctx, tableId, alias);
        // ORDER BY is appended after addAccessSQL so that it stays at the end. For example, with
        // rows A and B and lastValue A, A sorts with 1 and B with 0, so B is returned; if only A
        // exists, A is returned.
        sql = role.addAccessSQL(sql, alias, true, false)
                + " ORDER BY CASE WHEN " + alias + ".Value=? THEN 1 ELSE 0 END,random() FETCH FIRST 1 ROW ONLY";
        int recordId;
        String value;
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, clientId);
            statement.setString(2, type);
            statement.setString(3, trim(lastValue));
            try (ResultSet row = statement.executeQuery()) {
                // No candidate row gives null, and choose then tries the shared rows.
                if (!row.next()) return null;
                recordId = row.getInt(1);
                value = row.getString(2);
            }
        } catch (SQLException ex) {
            throw catalogReadFailure(ex);
        }
        AssistantSecurity.requireRecordRead(ctx, tableId, recordId);
        authorizeCatalog(ctx, tableId, windowId);
        String text = readCompanyText(ctx, role, tableId, recordId, clientId);
        // A null or blank text counts as no reply, so choose moves on to the shared rows.
        if (text == null || text.trim().isEmpty()) return null;
        // Revalida los permisos antes de entregar el texto.
        authorizeCatalog(ctx, tableId, windowId);
        AssistantSecurity.requireRecordRead(ctx, tableId, recordId);
        return new Response(value, text);
    }

    /**
     * Reads the translation for the session language from the same client and organization. NULLIF
     * turns an empty translation into null, so COALESCE falls back to the base ResponseText. The
     * record is filtered again by client, active flag, scope and role access, so a record that no
     * longer qualifies yields null.
     */
    private static String readCompanyText(Properties ctx, MRole role, int tableId, int recordId, int clientId) {
        String alias = TABLE;
        String sql = "SELECT COALESCE(NULLIF((SELECT " + alias + "_Trl.ResponseText FROM adempiere."
                + TABLE + "_Trl " + alias
                + "_Trl WHERE " + alias + "_Trl." + TABLE + "_ID=" + alias + "." + TABLE + "_ID AND "
                + alias + "_Trl.AD_Client_ID=" + alias + ".AD_Client_ID AND " + alias
                + "_Trl.AD_Org_ID=" + alias + ".AD_Org_ID AND " + alias + "_Trl.AD_Language=? AND "
                + alias + "_Trl.IsActive='Y'),''),"
                + alias + ".ResponseText) FROM adempiere." + TABLE + " " + alias + " WHERE " + alias
                + "." + TABLE + "_ID=? AND " + alias + ".AD_Client_ID=? AND " + alias + ".IsActive='Y' AND "
                + AssistantSecurity.scopePredicate(ctx, tableId, alias);
        sql = role.addAccessSQL(sql, alias, true, false);
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            // The language is bound first because its placeholder sits in the subquery ahead of
            // the WHERE clause.
            statement.setString(1, Env.getAD_Language(ctx));
            statement.setInt(2, recordId);
            statement.setInt(3, clientId);
            try (ResultSet row = statement.executeQuery()) { return row.next() ? row.getString(1) : null; }
        } catch (SQLException ex) {
            throw catalogReadFailure(ex);
        }
    }

    /**
     * Reads only rows of client 0 and organization 0, without role access SQL. The LEFT JOIN keeps
     * rows that have no active translation, and their base text is used instead.
     */
    private static Response choosePublic(Properties ctx, String type, String lastValue) {
        String sql = "SELECT r.Value,COALESCE(NULLIF(t.ResponseText,''),r.ResponseText) " +
                "FROM adempiere." + TABLE + " r " +
                "LEFT JOIN adempiere." + TABLE + "_Trl t ON t." + TABLE + "_ID=r." + TABLE + "_ID AND "
                + "t.AD_Client_ID=0 AND t.AD_Org_ID=0 AND t.AD_Language=? AND t.IsActive='Y' " +
                "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 AND r.IsActive='Y' AND r.SocialType=? " +
                "ORDER BY CASE WHEN r.Value=? THEN 1 ELSE 0 END,random() FETCH FIRST 1 ROW ONLY";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setString(1, Env.getAD_Language(ctx));
            statement.setString(2, type);
            statement.setString(3, trim(lastValue));
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) return null;
                String value = row.getString(1);
                String text = row.getString(2);
                if (text == null || text.trim().isEmpty()) return null;
                Response result = new Response(value, text);
                // Revalida el rol antes de entregar la respuesta compartida.
                authorizeBase(ctx);
                return result;
            }
        } catch (SQLException ex) {
            throw catalogReadFailure(ex);
        }
    }


    /**
     * Keeps the SQLException as the cause behind a message shown to the user.
     */
    private static AdempiereException catalogReadFailure(SQLException ex) {
        return new AdempiereException(
                "No fue posible leer el catálogo de respuestas sociales de Ilwa.", ex);
    }

    /**
     * Passes no lastValue, so any reply may repeat.
     */
    public static String select(Properties ctx, String socialType) { return choose(ctx, socialType, null).text; }

    private static void authorizeBase(Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        if (!AssistantCapabilities.ilwaAdvise(ctx))
            throw new SecurityException("Ilwa no está habilitada para este rol.");
    }

    /**
     * Requires read access to the window, the table and each listed column, on top of the base
     * role check.
     */
    private static void authorizeCatalog(Properties ctx, int tableId, int windowId) {
        authorizeBase(ctx); AssistantSecurity.requireWindowRead(ctx, windowId);
        AssistantSecurity.requireTableRead(ctx, tableId);
        AssistantSecurity.requireFields(ctx, tableId, "Value", "SocialType", "ResponseText",
                "AD_Client_ID", "AD_Org_ID", "IsActive");
    }

    /**
     * A null input becomes an empty string and is rejected. " greeting " becomes GREETING, and
     * Locale.ROOT keeps the upper-casing the same under any default locale.
     */
    private static String normalize(String value) {
        String type = trim(value).toUpperCase(Locale.ROOT);
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Tipo social Ilwa no reconocido.");
        return type;
    }

    private static String trim(String value) { return value == null ? "" : value.trim(); }

    /**
     * Builds one built-in reply for each entry in TYPES and returns the map unmodifiable.
     */
    private static Map<String, Response> fallbacks() {
        Map<String, Response> result = new HashMap<>();
        result.put("GREETING", new Response("FALLBACK_GREETING", "Hola, ¿en qué te ayudo?"));
        result.put("WELLBEING", new Response("FALLBACK_WELLBEING", "Por aquí, lista para acompañarte. Gracias por preguntar."));
        result.put("THANKS", new Response("FALLBACK_THANKS", "De nada. Estoy aquí para ayudarte."));
        result.put("FAREWELL", new Response("FALLBACK_FAREWELL", "Hasta luego. Que tengas un buen día."));
        result.put("SMALL_TALK", new Response("FALLBACK_SMALL_TALK", "Aquí estoy, lista para conversar o ayudarte."));
        result.put("COMPLETION", new Response("FALLBACK_COMPLETION", "Perfecto, doy por terminada la actividad."));
        return Collections.unmodifiableMap(result);
    }
}
