/*
 * Turns a persisted change into queued data events. changed finds the active definitions that
 * observe the changed table and have an enabled VENDOR connection, skips changes that touch no
 * column the definition uses, and picks the event type. It then walks the definition's schema tree
 * with find to collect the root record IDs the change reaches, and calls enqueue for each. enqueue
 * checks the root against its filters again, snapshots deleted records, and inserts one
 * AJ_DataEvent row per matching connection, merging rows that share a transaction key. Every query
 * runs under the change's transaction name tx.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.SecureEngine;
import org.json.JSONObject;

/** Resolves the data definitions affected by a persisted change and queues data events for their hub connections. */
public final class HubDataEvents {
  private HubDataEvents() {}

  static void changed(PO po, int type) {
    // Changes in client 0 or below never produce events.
    if (po.getAD_Client_ID() <= 0) return;
    String tx = po.get_TrxName();
    for (HubDataDefinitions.Definition d : definitions(po.getAD_Client_ID(), po.get_TableName(), tx)) {
      HubDataSchema schema = HubDataSchema.forEvents(d);
      // For type 2, schemas without view nodes only continue when a child row of this table
      // changed one of its link columns, that is, moved to another parent. The join in find then
      // still reaches the parent the row points to. Any other type 2 change is skipped for this
      // definition.
      if (type == ModelValidator.TYPE_BEFORE_CHANGE && schema.nodes.stream().noneMatch(n -> n.view)) {
        boolean reassigned = false;
        for (HubDataSchema.Node n : schema.nodes)
          if (n.parent != null && n.table.equals(po.get_TableName()))
            for (String[] link : n.links) reassigned |= po.is_ValueChanged(link[1]);
        if (!reassigned) continue;
      }
      // Only changes to columns the definition uses are relevant; view roots are always re-evaluated.
      if (type == ModelValidator.TYPE_BEFORE_CHANGE || type == ModelValidator.TYPE_AFTER_CHANGE) {
        // A change is relevant only if a node on this table lists a changed column in required.
        // Filter columns are added there too, so a change to a column used only in the filter
        // still counts.
        boolean relevant = false;
        for (HubDataSchema.Node n : schema.nodes)
          if (n.table.equals(po.get_TableName()))
            for (String column : n.required) relevant |= po.is_ValueChanged(column);
        if (schema.root.view) relevant = true;
        if (!relevant) continue;
      }
      // The change is primary when it hits the root table itself, or a view root whose first key
      // is the lineage column of the changed table.
      boolean primary = schema.root.table.equals(po.get_TableName())
          || (schema.root.view && schema.root.keys.get(0).equals(schema.root.lineage.get(po.get_TableName())));
      // Only primary changes become CREATED or DELETED. For example, type 4 on the root gives
      // CREATED, while type 4 on a child table gives UPDATED for the root it belongs to.
      String event = primary && type == ModelValidator.TYPE_AFTER_NEW ? "CREATED"
          : primary && type == ModelValidator.TYPE_BEFORE_DELETE ? "DELETED" : "UPDATED";
      if (!enabled(d, event)) continue;
      // Insertion-ordered set, so a root reached through several nodes is queued once.
      Set<Long> roots = new LinkedHashSet<>();
      find(schema.root, new ArrayList<>(), po, type, roots, tx);
      for (long id : roots) enqueue(d, schema, id, event, tx, null, po, type);
    }
  }

  /** Queues UPDATED events for the definitions whose root is C_BPartner. */
  public static void changedPartner(int client, int partner, String tx) {
    // No PO is available here, so the UPDATED event is stored with a null PO and type 0 for its
    // change details.
    if (client <= 0 || partner <= 0) return;
    for (HubDataDefinitions.Definition d : definitions(client, "C_BPartner", tx)) {
      HubDataSchema schema = HubDataSchema.forEvents(d);
      if (d.update && schema.root.table.equals("C_BPartner")) {
        enqueue(d, schema, partner, "UPDATED", tx, null);
      }
    }
  }

  /**
   * Fetching 101 rows lets the 101st definition raise an error rather than be silently dropped.
   */
  private static List<HubDataDefinitions.Definition> definitions(int client, String table, String tx) {
    List<HubDataDefinitions.Definition> result = new ArrayList<>();
    String sql = "SELECT d.AJ_DataDefinition_ID FROM adempiere.AJ_DataDefinition d WHERE d.AD_Client_ID=? AND d.IsActive='Y' "
        + "AND jsonb_exists(d.ObservedTables::jsonb,?) AND EXISTS(SELECT 1 FROM adempiere.AJ_HubConnection c "
        + "WHERE c.AD_Client_ID=d.AD_Client_ID AND c.ProviderCode='VENDOR' AND c.IsActive='Y' "
        + "AND c.SettingsJSON::jsonb->>'Enabled'='true' AND c.SettingsJSON::jsonb->>'DefinitionID'=d.AJ_DataDefinition_ID::text) FETCH FIRST 101 ROWS ONLY";
    try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
      p.setInt(1, client); p.setString(2, table);
      try (ResultSet r = p.executeQuery()) {
        while (r.next())
        {
          if (result.size() >= 100) {
            throw new IllegalStateException("Demasiadas definiciones observan el mismo origen.");
          }
          result.add(HubDataDefinitions.load(client, r.getInt(1), tx));
        }
      }
      return result;
    } catch (SQLException e) { throw new IllegalStateException("No se pudieron resolver los eventos configurados.", e); }
  }

  /**
   * Builds, for each node the change matches, a query from the root (alias n0) down the path of
   * joins to that node. It filters on the changed row's key and collects the distinct root IDs. It
   * then recurses into every child, whether or not this node matched.
   */
  private static void find(HubDataSchema.Node node, List<HubDataSchema.Node> ancestors, PO changed, int type,
      Set<Long> roots, String tx) {
    List<HubDataSchema.Node> path = new ArrayList<>(ancestors); path.add(node);
    boolean matches = node.table.equals(changed.get_TableName())
        || (node.view && node.lineage.containsKey(changed.get_TableName()));
    if (matches && (node.observe || node.view)) {
      StringBuilder sql = new StringBuilder("SELECT DISTINCT n0." + path.get(0).keys.get(0)
          + " FROM adempiere." + path.get(0).table + " n0");
      for (int i = 1; i < path.size(); i++) {
        HubDataSchema.Node child = path.get(i); List<String> links = new ArrayList<>();
        // link[0] is the parent-side column and link[1] the child-side column. Several links on
        // one child are ORed.
        for (String[] link : child.links) links.add("n" + (i - 1) + "." + link[0] + "=n" + i + "." + link[1]);
        // Tables in PUBLIC also join rows of client 0; all others must share the root's client.
        sql.append(" JOIN adempiere.").append(child.table).append(" n").append(i).append(" ON (")
            .append(String.join(" OR ", links)).append(")").append(" AND n").append(i).append(".AD_Client_ID")
            .append(HubDataSchema.PUBLIC.contains(child.table) ? " IN (0,n0.AD_Client_ID)" : "=n0.AD_Client_ID");
      }
      sql.append(" WHERE n0.AD_Client_ID=?"); List<Object> values = new ArrayList<>();
      // The root's own filters are applied, so roots excluded by the definition are never
      // collected.
      values.add(changed.getAD_Client_ID()); path.get(0).appendFilters(sql, values, "n0");
      // A view node is matched through the single lineage column mapped to the changed table, not
      // through the node's keys.
      List<String> keys = node.view ? List.of(node.lineage.get(changed.get_TableName())) : node.keys;
      for (String key : keys) {
        // On a key change the old key is what remains on dependent rows.
        Object value = type == ModelValidator.TYPE_BEFORE_CHANGE ? changed.get_ValueOld(key) : changed.get_Value(key);
        // If there is no old value, the current one is used.
        if (value == null) value = changed.get_Value(key);
        sql.append(" AND n").append(path.size() - 1).append('.').append(key).append("=?"); values.add(value);
      }
      // Changes affecting more than 500 roots are rejected in favour of a bounded synchronization.
      sql.append(" FETCH FIRST 501 ROWS ONLY");
      try (PreparedStatement p = DB.prepareStatement(sql.toString(), tx)) {
        int i = 1; for (Object value : values) p.setObject(i++, value);
        try (ResultSet r = p.executeQuery()) { while (r.next()) {
          // roots is shared by every node and recursive call for this definition, so the limit of
          // 500 counts all of them together.
          if (roots.size() >= 500) {
            throw new IllegalStateException("El cambio afecta más de quinientos registros; usa sincronización acotada.");
          }
          roots.add(r.getLong(1)); } }
      } catch (SQLException e) {
        throw new IllegalStateException("No se pudieron relacionar los registros del evento.", e);
      }
    }
    for (HubDataSchema.Node child : node.children) find(child, path, changed, type, roots, tx);
  }

  /**
   * A non-null runKey replaces the database transaction ID as the transaction key, and duplicates
   * of that key are then ignored rather than merged.
   */
  static void enqueue(HubDataDefinitions.Definition d, HubDataSchema schema, long record, String event, String tx, String runKey) {
    enqueue(d, schema, record, event, tx, runKey, null, 0);
  }

  private static void enqueue(HubDataDefinitions.Definition d, HubDataSchema schema, long record, String event,
      String tx, String runKey, PO po, int type) {
    if (!enabled(d, event)) return;
    // Only non-deleted events check that the root still exists and passes the root filters.
    if (!"DELETED".equals(event) && !rootMatches(d, schema, record, tx)) return;
    String sql = "SELECT AJ_HubConnection_ID,AD_Org_ID,Revision,SettingsJSON FROM adempiere.AJ_HubConnection WHERE AD_Client_ID=? AND ProviderCode='VENDOR' "
        + "AND IsActive='Y' AND SettingsJSON::jsonb->>'Enabled'='true' AND SettingsJSON::jsonb->>'DefinitionID'=?";
    try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
      p.setInt(1, d.client); p.setString(2, Integer.toString(d.id));
      try (ResultSet r = p.executeQuery()) { while (r.next()) {
        int org = r.getInt(2);
        Properties ctx = HubDataWebhook.automationContext(d.client, org, new JSONObject(r.getString(4)));
        String snapshot = null; String stamp = null; String result = "PENDING"; String message = null;
        if ("DELETED".equals(event)) {
          try {
            // Deleted records are captured as an encrypted snapshot while they can still be read.
            Properties dataContext = HubDataDefinitions.viewReadContext(ctx, d, schema);
            JSONObject value = new HubDataProjection(dataContext, schema, tx).one(record);
            // If the projection yields nothing, this connection gets no event at all.
            if (value == null) continue;
            snapshot = SecureEngine.encrypt(value.toString());
            stamp = AssistantSecurity.authorizationStamp(dataContext);
          } catch (RuntimeException e) {
            // The exception message is not stored, as it may describe the deleted data.
            result = "ERROR";
            message = "No se pudo autorizar la instantánea de eliminación. No se capturaron datos.";
          }
        }
        // Events of the same database transaction share a key and are merged on conflict.
        String origin = runKey == null ? DB.getSQLValueStringEx(tx, "SELECT txid_current()::text") : runKey;
        // Merge rules on the same connection, definition, record and transaction key: DELETED wins
        // over everything, then CREATED, otherwise the newer type. For example, CREATED followed
        // by UPDATED stays CREATED. A null new snapshot or stamp keeps the earlier one. The first
        // row's DeliveryID is kept.
        DB.executeUpdateEx("INSERT INTO adempiere.AJ_DataEvent(AJ_DataEvent_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
            + "AJ_DataDefinition_ID,AJ_HubConnection_ID,RecordID,DeliveryID,TransactionKey,EventType,Revision,DefinitionRevision,"
            + "EncryptedPayload,AuthorizationStamp,Result,LastMessage) VALUES(nextval('adempiere.aj_dataevent_seq'),?,?,0,0,?,?,?,?,?,?,?,?,?,?,?,?)"
            + (runKey == null ? " ON CONFLICT(AJ_HubConnection_ID,AJ_DataDefinition_ID,RecordID,TransactionKey) "
                   + "DO UPDATE SET EventType=CASE WHEN AJ_DataEvent.EventType='DELETED' OR EXCLUDED.EventType='DELETED' THEN 'DELETED' "
                   + "WHEN AJ_DataEvent.EventType='CREATED' OR EXCLUDED.EventType='CREATED' THEN 'CREATED' ELSE EXCLUDED.EventType END,"
                   + "EncryptedPayload=coalesce(EXCLUDED.EncryptedPayload,AJ_DataEvent.EncryptedPayload),"
                  + "AuthorizationStamp=coalesce(EXCLUDED.AuthorizationStamp,AJ_DataEvent.AuthorizationStamp),"
                  + "Result=EXCLUDED.Result,LastMessage=EXCLUDED.LastMessage"
                  : " ON CONFLICT(AJ_HubConnection_ID,AJ_DataDefinition_ID,RecordID,TransactionKey) DO NOTHING"),
            new Object[] { d.client, org, d.id, r.getInt(1), BigDecimal.valueOf(record), UUID.randomUUID().toString(),
                origin, event, r.getInt(3), d.revision, snapshot, stamp, result, message }, tx);
        if ("UPDATED".equals(event))
        {
          // Reads the ID whether the row was just inserted, merged, or left untouched by DO
          // NOTHING.
          int id = DB.getSQLValueEx(tx, "SELECT AJ_DataEvent_ID FROM adempiere.AJ_DataEvent "
              + "WHERE AJ_HubConnection_ID=? AND AJ_DataDefinition_ID=? AND RecordID=? AND TransactionKey=?",
              r.getInt(1), d.id, BigDecimal.valueOf(record), origin);
          // The event ID, PO and type are passed to HubDataChanges.append. On the runKey path the
          // PO is null and the type is 0.
          HubDataChanges.append(ctx, id, schema, po, type, tx);
        }
      } }
    } catch (SQLException e) { throw new IllegalStateException("No se pudo encolar el evento de datos.", e); }
  }

  /**
   * True when a root row with this key exists for the client and passes the root filters.
   */
  private static boolean rootMatches(HubDataDefinitions.Definition d, HubDataSchema schema, long record, String tx) {
    StringBuilder sql = new StringBuilder("SELECT count(*) FROM adempiere." + schema.root.table + " n0 WHERE n0.AD_Client_ID=? AND n0."
        + schema.root.keys.get(0) + "=?");
    List<Object> values = new ArrayList<>(List.of(d.client, BigDecimal.valueOf(record)));
    schema.root.appendFilters(sql, values, "n0"); return DB.getSQLValueEx(tx, sql.toString(), values.toArray()) > 0;
  }

  /**
   * An inactive definition or an unknown event name always yields false.
   */
  static boolean enabled(HubDataDefinitions.Definition d, String event) {
    return d.active && ("CREATED".equals(event) ? d.create : "UPDATED".equals(event) ? d.update
        : "DELETED".equals(event) ? d.delete : "REFRESHED".equals(event) && d.refresh);
  }
}
