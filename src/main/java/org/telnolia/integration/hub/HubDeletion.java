/*
 * Performs logical deletion of hub connections and data definitions by flagging rows and clearing
 * their secrets. Each public method runs its work in its own transaction, and remove holds the
 * shared per-connection steps. Every row is locked with FOR UPDATE and compared with the caller's
 * revision before it is written. Permission checks run both before and after the writes, and any
 * exception rolls the whole transaction back and is rethrown through failure. Deleting a
 * definition first removes every VENDOR connection whose settings point to it.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Logical deletion paths for Hub configuration. */
public final class HubDeletion {
    private HubDeletion() {
    }

    /**
     * revision is the value the caller last saw; remove rejects the deletion if the locked row has
     * a different one.
     */
    public static void connection(Properties ctx, int id, int revision) {
        HubPolicy.requireAdministrator(ctx);
        HubTypes.Connection row = new HubService().get(ctx, id, false);
        String tx = Trx.createTrxName("HubDelete");
        Trx trx = Trx.get(tx, true);
        try {
            remove(ctx, row, revision, tx);
            // Checked again after the writes; if it now throws, the catch rolls back everything
            // remove did.
            HubPolicy.requireAdministrator(ctx);
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            throw failure(e);
        } finally {
            trx.close();
        }
    }

    public static void definition(Properties ctx, int id, int revision) {
        HubPolicy.requireSystemUser(ctx);
        HubPolicy.requireAdministrator(ctx);
        HubDataDefinitions.Definition d = HubDataDefinitions.get(ctx, id);
        // These are the columns that the final UPDATE writes.
        HubPolicy.columns(ctx, "AJ_DataDefinition", true, "IsDeleted", "IsActive",
                "IsAPIEnabled", "Revision", "NextRunAt", "RefreshRunKey", "ScheduleLeaseAt");
        MRole role = HubPolicy.require(ctx, true);
        if (!role.isOrgAccess(d.org, true)
                || !role.isRecordAccess(HubPolicy.table("AJ_DataDefinition"), id, false)) {
            throw new SecurityException("Definición protegida.");
        }
        String tx = Trx.createTrxName("DataDefinitionDelete");
        Trx trx = Trx.get(tx, true);
        try {
            // The lock is held until commit or rollback, so the revision cannot change between
            // this check and the guarded UPDATE below.
            if (DB.getSQLValueEx(tx, "SELECT Revision FROM adempiere.AJ_DataDefinition "
                    + "WHERE AJ_DataDefinition_ID=? AND AD_Client_ID=? AND IsDeleted='N' FOR UPDATE",
                    id, d.client) != revision) {
                throw new IllegalArgumentException(
                        "La definición cambió. Actualiza antes de eliminar.");
            }
            // A non-null ScheduleLeaseAt blocks deletion until the lease is cleared.
            if (DB.getSQLValueEx(tx, "SELECT count(*) FROM adempiere.AJ_DataDefinition "
                    + "WHERE AJ_DataDefinition_ID=? AND ScheduleLeaseAt IS NOT NULL", id) > 0) {
                throw new IllegalArgumentException(
                        "Hay una sincronización en curso. Espera a que termine.");
            }
            List<Integer> connections = new ArrayList<>();
            // ->> returns text, so the id is bound as a string. For example, definition 42 matches
            // connections whose settings hold DefinitionID "42". The ids are collected and the
            // statement closed before any removal runs on the same transaction.
            try (PreparedStatement p = DB.prepareStatement("SELECT AJ_HubConnection_ID "
                    + "FROM adempiere.AJ_HubConnection WHERE AD_Client_ID=? AND ProviderCode='VENDOR' "
                    + "AND IsDeleted='N' AND (SettingsJSON::jsonb->>'DefinitionID')=? "
                    + "ORDER BY AJ_HubConnection_ID", tx)) {
                p.setInt(1, d.client);
                p.setString(2, Integer.toString(id));
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        connections.add(r.getInt(1));
                    }
                }
            }
            for (int connection : connections) {
                HubTypes.Connection row = new HubService().get(ctx, connection, false);
                // Each linked connection is checked against its own freshly loaded revision, since
                // the caller only supplied the definition's revision.
                remove(ctx, row, row.revision, tx);
            }
            // Clears the schedule fields and bumps Revision so that a stale caller revision fails
            // on a later attempt.
            DB.executeUpdateEx("UPDATE adempiere.AJ_DataDefinition SET IsDeleted='Y',IsActive='N',"
                    + "IsAPIEnabled='N',NextRunAt=NULL,ScheduleLeaseAt=NULL,RefreshRunKey=NULL,"
                    + "Revision=Revision+1,Updated=now(),UpdatedBy=? WHERE AJ_DataDefinition_ID=? "
                    + "AND AD_Client_ID=? AND Revision=? AND IsDeleted='N'",
                    new Object[]{Env.getAD_User_ID(ctx), id, d.client, revision}, tx);
            HubPolicy.requireSystemUser(ctx);
            HubPolicy.requireAdministrator(ctx);
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            throw failure(e);
        } finally {
            trx.close();
        }
    }

    /**
     * Step order: access and column checks, lock and revision check, idle and OAuth checks, a
     * credential write check, the credential wipe, the connection flag, cancelling pending events
     * and webhooks, an audit entry, and finally the same checks again.
     */
    private static void remove(Properties ctx, HubTypes.Connection row, int revision, String tx) {
        HubPolicy.record(ctx, row, true);
        HubPolicy.columns(ctx, "AJ_HubConnection", true, "IsDeleted", "IsActive", "Revision");
        if (DB.getSQLValueEx(tx, "SELECT Revision FROM adempiere.AJ_HubConnection "
                + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND IsDeleted='N' FOR UPDATE",
                row.id, row.clientId) != revision) {
            throw new IllegalArgumentException(
                    "La conexión cambió. Actualiza antes de eliminar.");
        }
        HubShopify.requireIdle(row.id, tx);
        // An OAuth lease younger than five minutes blocks deletion; an older lease is treated as
        // stale and cleared by the UPDATE below.
        if (DB.getSQLValueEx(tx, "SELECT count(*) FROM adempiere.AJ_HubConnection "
                + "WHERE AJ_HubConnection_ID=? AND OAuthLease IS NOT NULL "
                + "AND OAuthLeaseAt>now()-interval '5 minutes'", row.id) > 0) {
            throw new IllegalArgumentException(
                    "Hay una autorización en curso. Espera a que termine.");
        }
        credentialWrite(ctx, row, tx);
        int actor = Env.getAD_User_ID(ctx);
        // Exactly one row must change. Zero means the credential is not a hub credential of this
        // client, and the exception rolls back everything done so far.
        if (DB.executeUpdateEx("UPDATE adempiere.AJ_APIAuthentication SET IsActive='N',"
                + "AuthType='NONE',UserName=NULL,Password=NULL,APIKey=NULL,AccessToken=NULL,"
                + "UserKey=NULL,ValidTo=NULL,Updated=now(),UpdatedBy=? "
                + "WHERE AJ_APIAuthentication_ID=? AND AD_Client_ID=? AND IsHubCredential='Y'",
                new Object[]{actor, row.credentialId, row.clientId}, tx) != 1) {
            throw new SecurityException("Credencial no autorizada.");
        }
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET IsDeleted='Y',IsActive='N',"
                + "OAuthLease=NULL,OAuthLeaseAt=NULL,Revision=Revision+1,Updated=now(),"
                + "UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=?",
                new Object[]{actor, row.id, row.clientId, revision}, tx);
        // Only PENDING and ERROR events are cancelled, and their encrypted payloads and stamps are
        // cleared; events with other results are left as they are.
        DB.executeUpdateEx("UPDATE adempiere.AJ_DataEvent SET Result='CANCELLED',"
                + "EncryptedPayload=NULL,AuthorizationStamp=NULL,EncryptedChanges=NULL,"
                + "ChangesAuthorizationStamp=NULL,LastMessage='Conexión eliminada',Updated=now(),"
                + "UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
                + "AND Result IN ('PENDING','ERROR')",
                new Object[]{actor, row.id, row.clientId}, tx);
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result='IGNORED',Updated=now(),"
                + "UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
                + "AND (Result IN ('PENDING','ERROR') OR left(Result,6)='FLAPP_')",
                new Object[]{actor, row.id, row.clientId}, tx);
        HubService.audit(ctx, row.id, "DELETE", "OK", 0L, tx);
        // These checks are repeated after the writes so that the transaction still rolls back if
        // access fails at this point.
        HubPolicy.record(ctx, row, true);
        HubPolicy.columns(ctx, "AJ_HubConnection", true, "IsDeleted", "IsActive", "Revision");
        credentialWrite(ctx, row, tx);
    }

    private static void credentialWrite(Properties ctx, HubTypes.Connection row, String tx) {
        HubPolicy.columns(ctx, "AJ_APIAuthentication", true, "IsActive", "AuthType",
                "UserName", "Password", "APIKey", "AccessToken", "UserKey", "ValidTo");
        MRole role = HubPolicy.require(ctx, true);
        int table = HubPolicy.table("AJ_APIAuthentication");
        // The organization is read from the credential row in the same transaction, and both
        // record access and organization access must pass.
        if (!role.isRecordAccess(table, row.credentialId, false)
                || !role.isOrgAccess(DB.getSQLValueEx(tx, "SELECT AD_Org_ID "
                + "FROM adempiere.AJ_APIAuthentication WHERE AJ_APIAuthentication_ID=? "
                + "AND AD_Client_ID=?", row.credentialId, row.clientId), true)) {
            throw new SecurityException("Credencial protegida.");
        }
    }

    /**
     * Runtime exceptions pass through unchanged so their messages reach the caller; checked
     * exceptions are wrapped with a generic message.
     */
    private static RuntimeException failure(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e
                : new IllegalStateException("No se pudo eliminar la configuración.", e);
    }
}
