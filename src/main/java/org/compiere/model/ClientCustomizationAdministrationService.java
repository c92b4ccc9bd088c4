/*
 * Gates and performs System-level administration of per-company customization rows: listing
 * configured companies, loading a snapshot of one row, and saving edits back under optimistic
 * concurrency. Listing, loading and every save path first call requireAdministrator, which demands
 * client 0, an active System-level role and an active assignment of that role to a client-0 user.
 * Load returns a Settings snapshot whose updated stamp the caller must pass back into save. Save
 * locks the client and customization rows, rejects the write if that stamp no longer matches,
 * validates each value and stores the row. The public save overloads run in a transaction they
 * own, while the package-private ones join a caller transaction.
 */
package org.compiere.model;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Server-side authorization and storage boundary for client customizations. */
public final class ClientCustomizationAdministrationService {

    /**
     * Row of the companies page; instances come only from that query, so id is a positive client
     * with an active customization.
     */
    public static final class Company {

        /** Company identifier. */
        public final int id;

        /** Company name. */
        public final String name;

        private Company(int id, String name) {
            this.id = id;
            this.name = name;
        }

    }

    /**
     * Read-only snapshot of one customization row, taken by load and handed back to save as the
     * expected revision; save compares its updated stamp and requires the edited maps to have
     * exactly its level and limit key sets.
     */
    public static final class Settings {

        /** Configured company identifier. */
        public final int clientId;

        /** Immutable optimistic-concurrency version. */
        public final Timestamp updated;

        /** Assistant exposure levels keyed by database column. */
        public final Map<String, String> levels;

        /** Business limits keyed by database column. */
        public final Map<String, Integer> limits;

        /** Mobile configuration. */
        public final MobileSettings mobile;

        /** Initial Ilwa model for the tenant, or zero when unset. */
        public final int ilwaInitialModelId;

        /** Whether task consultations are enabled. */
        public final boolean taskConsultationsEnabled;

        /**
         * Builds both maps in a fixed order, levels following LEVELS and limits following
         * Limit.values(), so every snapshot has the same key sets and they serve as the
         * complete-key template in save.
         */
        private Settings(MClientCustomization model) {
            clientId = model.getAD_Client_ID();
            // Copies the stamp through its instant, keeping nanoseconds, so the snapshot holds its
            // own Timestamp object rather than the model's.
            updated = Timestamp.from(model.getUpdated().toInstant());
            Map<String, String> assistant = new LinkedHashMap<>();
            for (String level : LEVELS) assistant.put(level, model.level(level));
            levels = Collections.unmodifiableMap(assistant);
            Map<String, Integer> quotas = new LinkedHashMap<>();
            for (MClientCustomization.Limit limit : MClientCustomization.Limit.values())
                quotas.put(limit.column(), model.limit(limit));
            limits = Collections.unmodifiableMap(quotas);
            // The mobile part carries the model's own updated stamp, so it shares the row revision
            // rather than having one of its own.
            mobile = new MobileSettings(model.get_ValueAsString("MobileConfiguration"), model.getUpdated());
            ilwaInitialModelId = model.get_ValueAsInt("IlwaInitialModel_ID");
            taskConsultationsEnabled = model.isTaskConsultationsEnabled();
        }

    }

    /**
     * Mobile configuration reduced to canonical JSON by MobileConfiguration.parse, the same form
     * save compares against to detect a change.
     */
    public static final class MobileSettings {

        /** Canonical mobile configuration JSON. */
        public final String json;

        /** Configuration revision shared with the rest of the customization row. */
        public final Timestamp updated;

        private MobileSettings(String value, Timestamp timestamp) {
            MobileConfiguration parsed = MobileConfiguration.parse(value);
            json = parsed.json();
            updated = timestamp;
        }

    }

    /**
     * Returns enabled companies whose active customization exists, filtered by name.
     *
     * @param ctx Context.
     * @param search Case-insensitive name substring; empty matches all.
     * @param offset Zero-based row offset.
     * @return Immutable page ordered by name.
     */
    public static List<Company> companies(Properties ctx, String search, int offset) {
        // Authorization runs before argument checks, so a non-administrator gets a
        // SecurityException even for bad input.
        requireAdministrator(ctx);
        // Length is checked before trimming, so padding counts toward the 200-character cap;
        // offset is capped at one million.
        if (offset < 0 || offset > 1_000_000 || search == null || search.length() > 200)
            throw new IllegalArgumentException("Búsqueda de compañía inválida.");
        List<Company> companies = new ArrayList<>();
        // Only active, positive clients joined to an active customization row qualify; ordering by
        // name then id keeps pages stable when names repeat, and each page holds at most 20 rows,
        // so offset 40 yields rows 41 to 60.
        try (PreparedStatement statement = DB.prepareStatement("SELECT c.AD_Client_ID,c.Name FROM adempiere.AD_Client c JOIN adempiere.AJ_ClientCustomization x ON x.AD_Client_ID=c.AD_Client_ID AND x.IsActive='Y' WHERE c.AD_Client_ID>0 AND c.IsActive='Y' AND POSITION(LOWER(?) IN LOWER(c.Name))>0 ORDER BY c.Name,c.AD_Client_ID LIMIT 20 OFFSET ?", null)) {
            statement.setString(1, search.trim());
            statement.setInt(2, offset);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) companies.add(new Company(rows.getInt(1), rows.getString(2)));
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible consultar las compañías configuradas.", failure);
        }
        return Collections.unmodifiableList(companies);
    }

    /**
     * Loads settings for one configured client.
     *
     * @param ctx Context.
     * @param clientId Client identifier.
     * @return Immutable settings.
     */
    public static Settings load(Properties ctx, int clientId) {
        requireAdministrator(ctx);
        // Passes no transaction, so the row is read outside any caller transaction and without
        // locks.
        return new Settings(model(ctx, clientId, null));
    }

    /**
     * Stores configuration changes for one exact revision in the caller transaction.
     *
     * @param ctx Context.
     * @param expected Revision read by the caller.
     * @param levels Complete assistant levels.
     * @param limits Complete non-negative business limits.
     * @param mobileJson Complete mobile configuration.
     * @param ilwaInitialModelId Tenant initial model, or zero to clear it.
     * @param tx Caller transaction.
     */
    static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson, int ilwaInitialModelId, String tx) {
        // Keeps the flag from the snapshot; a null expected yields false here but is then rejected
        // by the full overload.
        save(ctx, expected, levels, limits, mobileJson, ilwaInitialModelId, expected != null && expected.taskConsultationsEnabled, tx);
    }

    /**
     * Core save that joins the caller transaction named tx and leaves commit or rollback to that
     * caller; every check throws before saveEx, so a rejected call writes nothing to the database.
     */
    static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson, int ilwaInitialModelId, boolean taskConsultationsEnabled, String tx) {
        requireAdministrator(ctx);
        // Key sets must equal the snapshot's exactly, in any order; a missing or extra key is
        // rejected before the row is read.
        if (expected == null || levels == null || limits == null || !levels.keySet().equals(expected.levels.keySet()) || !limits.keySet().equals(expected.limits.keySet()) || mobileJson == null)
            throw new IllegalArgumentException("La configuración está incompleta.");
        // Trx.get with false only looks up an existing transaction, so an unknown name is rejected
        // instead of creating one.
        if (tx == null || Trx.get(tx, false) == null) throw new IllegalArgumentException("Se requiere una transacción del llamador.");
        // Locks the client row and then the customization row, always in this order, so concurrent
        // saves for the same company queue on the client lock before the revision check.
        DB.getSQLValueEx(tx, "SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE", expected.clientId);
        DB.getSQLValueEx(tx, "SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' FOR UPDATE", expected.clientId);
        MClientCustomization model = model(ctx, expected.clientId, tx);
        // The snapshot stamp must equal the locked row's stamp, nanoseconds included; any save
        // committed since load changes it and forces a reload.
        if (!expected.updated.equals(model.getUpdated())) throw new AdempiereException("La configuración cambió; vuelve a cargarla antes de guardar.");
        if (ilwaInitialModelId < 0) throw new IllegalArgumentException("Modelo inicial Ilwa inválido.");
        // A positive id must match exactly one active client-0, org-0 model whose Endpoint equals
        // the company's normalized endpoint and whose technical name lacks "embed" in any case;
        // zero skips the check and clears the column.
        if (ilwaInitialModelId > 0 && DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AJ_PIA_Model WHERE AJ_PIA_Model_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' AND LOWER(TechnicalName) NOT LIKE '%embed%'", ilwaInitialModelId, configuredOllamaEndpoint(expected.clientId)) != 1)
            throw new SecurityException("El modelo inicial debe estar activo en el catálogo compartido del endpoint de la compañía elegida.");
        // Each level is read by its column name; a null value fails validLevel.
        for (String column : LEVELS) {
            String value = levels.get(column);
            if (!validLevel(column, value)) throw new IllegalArgumentException("Nivel de asistente inválido.");
            model.set_ValueOfColumn(column, value);
        }
        for (MClientCustomization.Limit limit : MClientCustomization.Limit.values()) {
            Integer value = limits.get(limit.column());
            // && binds before ||, so null is allowed only for MAX_ACTIVE_REPORTS and any non-null
            // value must be at least zero; for example null for that limit passes and is stored as
            // null, while -1 for any limit throws.
            if (value == null && limit != MClientCustomization.Limit.MAX_ACTIVE_REPORTS || value != null && value < 0)
                throw new IllegalArgumentException("Los límites deben ser enteros no negativos.");
            model.set_ValueOfColumn(limit.column(), value);
        }
        MobileConfiguration parsed = MobileConfiguration.parse(mobileJson);
        String storedMobile = model.get_ValueAsString("MobileConfiguration");
        // Both sides are canonicalized before comparing, so formatting-only differences count as
        // unchanged and skip both company validation and the write; only a real change is
        // validated for the company within tx.
        if (!parsed.json().equals(MobileConfiguration.parse(storedMobile).json())) {
            MobileConfiguration.validateForCompany(parsed.json(), expected.clientId, tx);
            model.set_ValueOfColumn("MobileConfiguration", parsed.json());
        }
        // Zero is stored as null.
        model.set_ValueOfColumn("IlwaInitialModel_ID", ilwaInitialModelId == 0 ? null : ilwaInitialModelId);
        model.set_ValueOfColumn("IsTaskConsultationsEnabled", taskConsultationsEnabled);
        model.saveEx(tx);
    }

    /** Overload that retains the current initial model. */
    static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson, String tx) {
        // Resolves to the package-private overload with an int and a String tx, carrying the
        // snapshot's initial model forward; the zero for a null snapshot never reaches storage
        // because the core rejects null.
        save(ctx, expected, levels, limits, mobileJson, expected == null ? 0 : expected.ilwaInitialModelId, tx);
    }

    /**
     * Atomically stores one exact-revision configuration while retaining the current initial model.
     *
     * @param ctx Context.
     * @param expected Revision read by the caller.
     * @param levels Complete assistant levels.
     * @param limits Complete non-negative business limits.
     * @param mobileJson Complete mobile configuration.
     */
    public static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson) {
        save(ctx, expected, levels, limits, mobileJson, expected == null ? 0 : expected.ilwaInitialModelId);
    }

    /**
     * Keeps the snapshot's task-consultation flag and delegates to the self-committing overload.
     */
    public static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson, int ilwaInitialModelId) {
        save(ctx, expected, levels, limits, mobileJson, ilwaInitialModelId, expected != null && expected.taskConsultationsEnabled);
    }

    /**
     * Runs the core save in a freshly named transaction it owns: commit on success, rollback on
     * any exception, close in every case. Runtime exceptions, including SecurityException and
     * IllegalArgumentException, propagate unchanged; checked ones are wrapped.
     */
    public static void save(Properties ctx, Settings expected, Map<String, String> levels, Map<String, Integer> limits, String mobileJson, int ilwaInitialModelId, boolean taskConsultationsEnabled) {
        String name = Trx.createTrxName("ClientCustomizationAdmin");
        Trx tx = Trx.get(name, true);
        try {
            save(ctx, expected, levels, limits, mobileJson, ilwaInitialModelId, taskConsultationsEnabled, name);
            tx.commit(true);
        } catch (Exception failure) {
            tx.rollback();
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible confirmar la configuración.", failure);
        } finally {
            tx.close();
        }
    }

    private static String configuredOllamaEndpoint(int clientId) {
        String configured = MSysConfig.getValue(OLLAMA_URL_CONFIG, DEFAULT_OLLAMA_URL, clientId);
        try {
            URI uri = new URI(configured == null ? "" : configured.trim());
            String path = uri.getPath();
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || path != null && !path.isEmpty() && !"/".equals(path)) throw new IllegalArgumentException("Endpoint Ollama inválido para la compañía.");
            String normalized = uri.toString();
            while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
            return normalized;
        } catch (Exception failure) {
            // Keeps the specific message for rule failures and wraps URI syntax errors as the same
            // exception type.
            if (failure instanceof IllegalArgumentException) throw (IllegalArgumentException) failure;
            throw new IllegalArgumentException("Endpoint Ollama inválido para la compañía.", failure);
        }
    }

    /**
     * PIALevel takes OFF, CHAT or COMMENTS; FawziLevel takes OFF or FULL; any other column, here
     * IlwaLevel, takes OFF, ADVISE, FILL or EXECUTE. Null matches none and is rejected.
     */
    private static boolean validLevel(String column, String value) {
        if ("OFF".equals(value)) return true;
        if ("PIALevel".equals(column)) return "CHAT".equals(value) || "COMMENTS".equals(value);
        if ("FawziLevel".equals(column)) return "FULL".equals(value);
        return "ADVISE".equals(value) || "FILL".equals(value) || "EXECUTE".equals(value);
    }

    /**
     * Finds the active org-0 customization for the client within tx; client 0 is accepted, and a
     * non-positive id, as when no row matches, is reported as missing configuration.
     */
    private static MClientCustomization model(Properties ctx, int client, String tx) {
        if (client < 0) throw new IllegalArgumentException("Compañía inválida.");
        int id = DB.getSQLValueEx(tx, "SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'", client);
        if (id <= 0) throw new AdempiereException("La compañía no tiene configuración activa.");
        return new MClientCustomization(ctx, id, tx);
    }

    /**
     * Level columns in the order used for Settings.levels and for validation in save.
     */
    private static final String[] LEVELS = {"PIALevel", "FawziLevel", "IlwaLevel"};
    private static final String OLLAMA_URL_CONFIG = "EUREKA_AI_OLLAMA_URL";
    private static final String DEFAULT_OLLAMA_URL = "http://192.168.100.124:11434";

    /** Returns whether the context user actively holds the context role within the context client. */
    public static boolean canAccessConfigurationTab(Properties ctx) {
        // Checks the context keys before reading them so absent values are not taken as defaults,
        // then requires exactly one active user, assignment and role, with user and role in client
        // 0 or the context client.
        if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID") || Env.getAD_Client_ID(ctx) < 0 || Env.getAD_User_ID(ctx) <= 0 || Env.getAD_Role_ID(ctx) < 0) return false;
        return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User u JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' WHERE u.AD_User_ID=? AND u.AD_Client_ID IN (0,?) AND u.IsActive='Y' AND ur.AD_Role_ID=? AND r.AD_Client_ID IN (0,?)", Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx), Env.getAD_Role_ID(ctx), Env.getAD_Client_ID(ctx)) == 1;
    }

    /** Returns whether the context user may edit the configuration of the given company. */
    public static boolean canEditConfiguration(Properties ctx, int clientId) {
        // Editing narrows tab access: the user must belong to client 0, editing another company
        // needs administrator rights, and the role needs table access to the customization table
        // with the read-only flag false.
        if (!canAccessConfigurationTab(ctx) || clientId < 0) return false;
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'", Env.getAD_User_ID(ctx)) != 1) return false;
        if (clientId != Env.getAD_Client_ID(ctx) && !canAdministerConfiguration(ctx)) return false;
        MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), true);
        return role != null && role.isTableAccess(MClientCustomization.Table_ID, false);
    }

    /** Returns whether the active context belongs to a System administrator. */
    public static boolean canAdministerConfiguration(Properties ctx) {
        // Turns only the SecurityException from requireAdministrator into false; other exceptions,
        // such as database errors, still propagate.
        try {
            requireAdministrator(ctx);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Requires an assigned System role at client 0.
     *
     * @param ctx Context.
     */
    public static void requireAdministrator(Properties ctx) {
        // Context checks come first and need client 0, a positive user and both context keys
        // present.
        if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID") || Env.getAD_Client_ID(ctx) != 0 || Env.getAD_User_ID(ctx) <= 0 || Env.getAD_Role_ID(ctx) < 0)
            throw new SecurityException("Solo System puede administrar la configuración de compañías.");
        MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), true);
        // The role must be active, belong to client 0 and have a user level containing S, and the
        // user must be an active client-0 user holding exactly one active assignment of that role.
        if (role == null || !role.isActive() || role.getAD_Client_ID() != 0 || role.getUserLevel() == null || !role.getUserLevel().trim().contains("S") || DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' AND u.AD_Client_ID=0 WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'", Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx)) != 1)
            throw new SecurityException("El usuario no tiene un rol System activo y asignado.");
    }

    /**
     * Static-only holder; instances cannot be created.
     */
    private ClientCustomizationAdministrationService() {}

}
