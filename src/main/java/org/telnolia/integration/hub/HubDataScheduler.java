/*
 * Runs one step of a scheduled refresh for a configurable data definition, and enqueues change
 * events for up to 100 records per call. Each `tick` has three phases. First, a short transaction
 * claims one due definition with a lease and a run key. Second, the webhook connection and the
 * record identifiers after the saved scan cursor are read outside any transaction. Third, a second
 * transaction enqueues the events and moves the cursor and the next run time forward. The final
 * update matches on revision, run key and the claimed cursor, so a definition edited or reclaimed meanwhile causes the
 * whole page to roll back.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Encola un lote de eventos de actualización por cada ejecución programada de una definición.
 */
public final class HubDataScheduler {
    private HubDataScheduler() {
    }

    public static void tick() {
        // Zero means no forced definition, so the earliest due definition is claimed.
        tick(0);
    }

    /**
     * A nonzero `forcedDefinition` restricts the claim to that id, but the row must still be due,
     * active, refreshing and not leased.
     */
    static void tick(final int forcedDefinition) {
        final var slotName = Trx.createTrxName("DataScheduleClaim");
        final var slotTransaction = Trx.get(slotName, true);
        int definitionId = 0;
        int client = 0;
        int revision = 0;
        long scanCursor = 0;
        String runKey = null;
        // `FOR UPDATE SKIP LOCKED` lets concurrent schedulers each take a different due row
        // instead of waiting. Skipping leases newer than 5 minutes keeps a row claimed by a run
        // still in progress from being taken twice.
        try (PreparedStatement statement = DB.prepareStatement(
                "SELECT AJ_DataDefinition_ID,AD_Client_ID,Revision,ScanCursor,RefreshRunKey"
                        + " FROM adempiere.AJ_DataDefinition WHERE IsActive='Y' AND IsRefresh='Y'"
                        + " AND NextRunAt<=now() AND (ScheduleLeaseAt IS NULL OR ScheduleLeaseAt<now()-interval '5 minutes')"
                        + " AND (?=0 OR AJ_DataDefinition_ID=?) ORDER BY NextRunAt,AJ_DataDefinition_ID"
                        + " FETCH FIRST 1 ROW ONLY FOR UPDATE SKIP LOCKED", slotName)) {
            statement.setInt(1, forcedDefinition);
            statement.setInt(2, forcedDefinition);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    definitionId = rows.getInt(1);
                    client = rows.getInt(2);
                    revision = rows.getInt(3);
                    scanCursor = rows.getLong(4);
                    runKey = rows.getString(5);
                }
            }
            if (definitionId > 0) {
                // An existing run key is kept, so the pages of one multi-page refresh share a key.
                // A new key is generated only when a run starts.
                if (runKey == null) {
                    runKey = UUID.randomUUID().toString();
                }
                DB.executeUpdateEx("UPDATE adempiere.AJ_DataDefinition SET ScheduleLeaseAt=now(),RefreshRunKey=?"
                        + " WHERE AJ_DataDefinition_ID=?", new Object[]{runKey, definitionId}, slotName);
            }
            // The claim is committed before the slow read, so other schedulers see the lease at
            // once and the row lock is released.
            slotTransaction.commit(true);
        } catch (final Exception e) {
            slotTransaction.rollback();
            throw new IllegalStateException("No se pudo reservar la sincronización.", e);
        } finally {
            slotTransaction.close();
        }
        // Nothing was due, so no events are enqueued and no row is updated.
        if (definitionId == 0)
            return;

        var definition = HubDataDefinitions.load(client, definitionId, null);
        String message = "Sincronización encolada.";
        List<Long> records = new ArrayList<>();
        boolean readSucceeded = false;
        // Any failure here is logged by exception class only. It leaves `readSucceeded` false, and
        // the commit phase still runs to record the message and release the lease.
        try {
            int organization = 0;
            String settings = null;
            try (PreparedStatement statement = DB.prepareStatement(
                    "SELECT AD_Org_ID,SettingsJSON FROM adempiere.AJ_HubConnection"
                            + " WHERE AD_Client_ID=? AND ProviderCode='VENDOR' AND IsActive='Y'"
                            + " AND SettingsJSON::jsonb->>'Enabled'='true' AND SettingsJSON::jsonb->>'DefinitionID'=?"
                            + " ORDER BY AJ_HubConnection_ID FETCH FIRST 1 ROW ONLY", null)) {
                statement.setInt(1, client);
                statement.setString(2, Integer.toString(definitionId));
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        organization = rows.getInt(1);
                        settings = rows.getString(2);
                    }
                }
            }
            if (settings == null)
                throw new IllegalArgumentException("No hay un destino webhook habilitado.");
            // Only the first enabled vendor connection whose settings name this definition is
            // used, ordered by id. Its organization and settings build the context for the
            // permission check and the read.
            final Properties connection = HubShopifyWebhook.context(client, organization, new JSONObject(settings));
            HubPolicy.requireAdministrator(connection);
            // Asking for 101 identifiers after `scanCursor` returns up to one page plus one
            // lookahead id.
            final var schema = new HubDataSchema(definition.json);
            // Se pide un registro más que el lote para saber si quedan páginas.
            records = new HubDataProjection(HubDataDefinitions.viewReadContext(connection, definition, schema), schema,
                    null).identifiers(scanCursor, 101);
            readSucceeded = true;
        } catch (final RuntimeException | SQLException e) {
            message = "No se pudo encolar la sincronización. Revisa destino, permisos y definición.";
            CLogger.getCLogger(HubDataScheduler.class)
                    .warning("Sincronización configurable: " + e.getClass().getSimpleName());
        }

        final var commitName = Trx.createTrxName("DataSchedulePage");
        final var commitTransaction = Trx.get(commitName, true);
        try {
            // The definition is reloaded inside the commit transaction to detect edits made while
            // the identifiers were being read.
            final var current = HubDataDefinitions.load(client, definitionId, commitName);
            // If the definition was changed or switched off, the page is dropped without enqueuing
            // anything or touching the cursor.
            if (current.revision != revision || !current.active || !current.refresh) {
                commitTransaction.commit(true);
                return;
            }
            // With 101 ids read, `hasMore` is true, the first 100 are enqueued and the 100th id
            // becomes the next cursor. With 60 ids, all are enqueued and the cursor resets to 0.
            final boolean hasMore = readSucceeded && records.size() > 100;
            final var processed = records.subList(0, Math.min(100, records.size()));
            if (readSucceeded) {
                final var schema = new HubDataSchema(definition.json);
                // Events are written in the same transaction as the cursor update, so they are
                // saved together or rolled back together.
                for (final long identifier : processed) {
                    HubDataEvents.enqueue(definition, schema, identifier, "REFRESHED", commitName, runKey);
                }
            }
            final long nextCursor = hasMore ? processed.get(processed.size() - 1).longValue() : 0;
            // When more pages remain, the run key is kept and `NextRunAt` is set to now so the
            // next tick continues at once. Otherwise the key is cleared and the next run follows
            // `IntervalMinutes`, or is left null when the interval is not positive. The lease is
            // always cleared.
            final int updated = DB.executeUpdateEx("UPDATE adempiere.AJ_DataDefinition"
                            + " SET ScanCursor=?,RefreshRunKey=CASE WHEN ?='Y' THEN RefreshRunKey ELSE NULL END,"
                            + "ScheduleLeaseAt=NULL,NextRunAt=CASE WHEN ?='Y' THEN now() WHEN IntervalMinutes>0 THEN"
                            + " now()+IntervalMinutes*interval '1 minute' ELSE NULL END,LastMessage=?"
                            + " WHERE AJ_DataDefinition_ID=? AND AD_Client_ID=? AND Revision=? AND RefreshRunKey=?"
                            + " AND COALESCE(ScanCursor,0)=?",
                    new Object[]{BigDecimal.valueOf(nextCursor), hasMore ? "Y" : "N", hasMore ? "Y" : "N",
                            message, definitionId, client, revision, runKey, BigDecimal.valueOf(scanCursor)}, commitName);
            // A count other than one means the revision, run key or cursor changed after the claim, so
            // throwing rolls back the enqueued events.
            if (updated != 1) {
                throw new IllegalStateException("La sincronización cambió.");
            }
            commitTransaction.commit(true);
        } catch (final Exception e) {
            commitTransaction.rollback();
            throw new IllegalStateException("No se pudo confirmar la página de sincronización.", e);
        } finally {
            commitTransaction.close();
        }
    }
}
