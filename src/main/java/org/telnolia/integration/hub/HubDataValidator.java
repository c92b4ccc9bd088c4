/*
 * Model validator that forwards record changes on selected tables to HubDataEvents. When the
 * engine initializes it, it collects the ObservedTables JSON arrays from every AJ_DataDefinition
 * row and registers itself for each table. The latest initialized instance is kept in a static
 * field so that watch can register more tables later. A shared set ensures each table is
 * registered with the engine only once.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.json.JSONArray;

/** Forwards model changes of the tables observed by data definitions to HubDataEvents. */
public final class HubDataValidator implements ModelValidator {
    /**
     * Set by initialize; volatile so that watch called on other threads sees the instance.
     */
    private static volatile HubDataValidator active;
    /**
     * Holds the normalized table names already given to the engine. It is guarded by the
     * synchronized register method.
     */
    private final Set<String> watched = new HashSet<>();
    private ModelValidationEngine engine;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        this.engine = engine;
        active = this;
        // A LinkedHashSet drops tables named by several definitions while keeping the order they
        // were read in.
        Set<String> tables = new LinkedHashSet<>();
        try (PreparedStatement p = DB.prepareStatement(
                "SELECT ObservedTables FROM adempiere.AJ_DataDefinition", null);
             ResultSet r = p.executeQuery()) {
            while (r.next()) {
                // Each row must hold a JSON array of strings; any other value makes parsing throw,
                // and initialize fails.
                JSONArray array = new JSONArray(r.getString(1));
                for (int i = 0; i < array.length(); i++) {
                    tables.add(HubDataSchema.identifier(array.getString(i)));
                }
            }
        } catch (SQLException e) {
            // A database failure is rethrown unchecked, so the validator never starts with only
            // some of its tables registered.
            throw new IllegalStateException("No se pudieron registrar los eventos configurados.", e);
        }
        register(tables);
    }

    public static void watch(Set<String> tables) {
        HubDataValidator listener = active;
        if (listener == null) {
            // Called only for its side effect: getting the engine gives it the chance to
            // initialize this validator and set active before the second check.
            ModelValidationEngine.get();
            listener = active;
        }
        if (listener == null) {
            throw new IllegalStateException("El validador configurable no está instalado. "
                    + "Carga las fuentes y arranca Eureka desde Eclipse.");
        }
        listener.register(tables);
    }

    private synchronized void register(Set<String> tables) {
        for (String table : tables) {
            // add returns false for a table already present, so a duplicate never adds a second
            // listener.
            if (watched.add(table)) {
                engine.addModelChange(HubDataSchema.identifier(table), this);
            }
        }
    }

    @Override
    public String modelChange(PO po, int type) {
        // Only these four change types are forwarded. Returning null lets the save or delete go
        // on.
        if (type == TYPE_BEFORE_CHANGE || type == TYPE_AFTER_NEW
                || type == TYPE_AFTER_CHANGE || type == TYPE_BEFORE_DELETE) {
            HubDataEvents.changed(po, type);
        }
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        return 0;
    }

    @Override
    public String login(int org, int role, int user) {
        return null;
    }
}
