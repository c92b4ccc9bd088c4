/*
 * Builds the Team view of pending workshop work and forwards finish requests to WorkshopService,
 * wrapping each public entry in WorkshopPolicy checks. Reads go through snapshotData. It loads a
 * period's orders and keeps those the client and role may see. It attaches their activities and
 * adds a pending-stage row for each order waiting in a stage other than W or L. Responsible names
 * are resolved in one lookup, and the result is a sorted, read-only list. Finish methods validate
 * IDs, require write-level team access and write access to the order (and activity) records, then
 * delegate the change to WorkshopService.
 */
package org.telnolia.workshop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Rol Equipo: agrupa las actividades y etapas pendientes de las órdenes del taller. */
public final class WorkshopTeamService {
  public static final String FORM = "org.telnolia.workshop.web.WorkshopTeamForm";
  private final WorkshopService service = new WorkshopService();

  public void requireAccess(Properties ctx) {
    // Runs an empty action through the read-level team check purely for the check itself.
    WorkshopPolicy.withTeamAccess(ctx, false, () -> null);
  }

  public boolean canFinish(Properties ctx) {
    // The read check comes first and its failures reach the caller; only a SecurityException from
    // the write-level check becomes false.
    requireAccess(ctx);
    try {
      return WorkshopPolicy.withTeamAccess(ctx, true, () -> Boolean.TRUE);
    } catch (SecurityException denied) {
      return false;
    }
  }

  public List<WorkshopService.Row> snapshot(Properties ctx, Timestamp from, Timestamp until) {
    return WorkshopPolicy.withTeamAccess(ctx, false, () -> {
      // The Team form sees only orders and activities whose records the role can reach.
      return snapshotData(ctx, from, until, true);
    });
  }

  public List<WorkshopService.Row> snapshotForWorkshop(Properties ctx, Timestamp from, Timestamp until) {
    // Entry for the main workshop form: instead of the Team policy it requires access to the
    // active form with that class name, and skips per-record filtering.
    MRole role = WorkshopPolicy.require(ctx, false);
    int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'",
        "org.telnolia.workshop.web.WorkshopForm");
    if (formId <= 0 || role.getFormAccess(formId) == null)
      throw new SecurityException("Tu rol no tiene acceso al Taller mecánico principal.");
    return snapshotData(ctx, from, until, false);
  }

  private List<WorkshopService.Row> snapshotData(Properties ctx, Timestamp from, Timestamp until,
      boolean limitToResponsible) {
      List<WorkshopService.Row> raw = service.teamOrders(ctx, from, until);
      // The cap counts orders as loaded, before any filtering, so a period with 101 orders fails
      // even if the role could see fewer.
      if (raw.size() > 100)
        throw new IllegalArgumentException("Hay más de 100 órdenes para Equipo. Acota el período de consulta.");
      MRole role = WorkshopPolicy.require(ctx, false);
      int orderTable = MTable.get(ctx, "AJ_WorkshopOrder").get_ID();
      int activityTable = MTable.get(ctx, "AJ_WorkshopActivity").get_ID();
      // Org 0 is always accepted; other orgs must exist under the context client.
      Set<Integer> validOrganizations = validOrganizations(ctx, raw);
      LinkedHashMap<Integer, WorkshopService.Row> orders = new LinkedHashMap<>();
      // Drops orders of another client, an unknown org or an org the role cannot reach, and in
      // Team mode unreadable records; the LinkedHashMap keeps load order and collapses repeated
      // IDs.
      for (WorkshopService.Row order : raw)
        if (order.id("AD_Client_ID") == Env.getAD_Client_ID(ctx)
            && validOrganizations.contains(order.id("AD_Org_ID"))
            && role.isOrgAccess(order.id("AD_Org_ID"), false)
            && (!limitToResponsible
            || role.isRecordAccess(orderTable, order.id("AJ_WorkshopOrder_ID"), true)))
          orders.put(order.id("AJ_WorkshopOrder_ID"), order);
      List<WorkshopService.Row> activities = service.activities(ctx, new ArrayList<>(orders.keySet()));
      // Counted before the per-record filter below, so hidden activities still count toward the
      // cap.
      if (activities.size() > 2000)
        throw new IllegalArgumentException("Hay más de 2.000 actividades. Acota el período de consulta.");
      if (limitToResponsible)
        activities.removeIf(activity -> !role.isRecordAccess(activityTable, activity.id("AJ_WorkshopActivity_ID"), true));
      LinkedHashMap<String, WorkshopService.Row> stages = new LinkedHashMap<>();
      // Keyed by code, so a later stage row with the same Value replaces an earlier one.
      for (WorkshopService.Row stage : service.stages(ctx)) stages.put(stage.text("Value"), stage);
      List<WorkshopService.Row> phases = new ArrayList<>();
      List<WorkshopService.Row> responsibilitySource = new ArrayList<>(activities);
      for (WorkshopService.Row order : orders.values()) {
        String stage = order.text("WorkshopStatus");
        // Only active, undelivered orders in a configurable stage get a pending-stage row; W is
        // represented by its activities and L gets none.
        if (!order.yes("IsActive") || "W".equals(stage) || "L".equals(stage) || order.yes("IsDelivered")) continue;
        WorkshopService.Row stageConfig = stages.get(stage);
        String stageName = stageConfig == null ? stage : stageConfig.text("Name");
        // The stage row's responsible is used whenever the stage is found; the order's own user is
        // used only for a code with no stage row.
        int phaseResponsible = stageConfig != null ? stageConfig.id("AD_User_ID") : order.id("AD_User_ID");
        WorkshopService.Row phase = new WorkshopService.Row();
        for (String name : new String[]{"aj_workshoporder_id", "documentno", "datedoc",
            "workshopstatus", "vehiclesnapshot"}) phase.put(name, order.get(name));
        // Una etapa pendiente no es una actividad: su id de actividad es 0.
        phase.put("aj_workshopactivity_id", 0);
        phase.put("name", "Completar " + stageName);
        phase.put("subactivity", "");
        phase.put("area", stageName);
        phase.put("ad_user_id", phaseResponsible);
        phase.put("isdone", "N");
        phase.put("isphase", "Y");
        phase.put("stagename", stageName);
        phases.add(phase);
        responsibilitySource.add(phase);
      }
      // Activities and phases are passed together so every responsible name is fetched in one
      // call.
      Map<Integer, String> names = service.userNames(ctx, responsibilitySource);
      List<WorkshopService.Row> safe = new ArrayList<>();
      for (WorkshopService.Row activity : activities) {
        WorkshopService.Row order = orders.get(activity.id("AJ_WorkshopOrder_ID"));
        // Each activity must belong to a kept order with the same client and org; a mismatch
        // aborts the whole snapshot instead of dropping the row.
        if (order == null || order.id("AD_Client_ID") != activity.id("AD_Client_ID")
            || order.id("AD_Org_ID") != activity.id("AD_Org_ID"))
          throw new SecurityException("Actividad fuera de la organización de su orden.");
        // Las hechas sólo cuentan si se actualizaron dentro del período; las pendientes, sólo en En proceso.
        if (activity.yes("IsDone")) {
          Object completedAt = activity.get("updated");
          // Completion time comes from Updated and must lie in the half-open period [from, until);
          // a done activity without a timestamp is skipped.
          if (!(completedAt instanceof Timestamp) || ((Timestamp) completedAt).before(from)
              || !((Timestamp) completedAt).before(until)) continue;
        } else if (!"W".equals(order.text("WorkshopStatus"))) continue;
        WorkshopService.Row row = new WorkshopService.Row();
        // Only these named fields are copied, so returned rows carry nothing else from the loaded
        // activity or order.
        for (String name : new String[]{"aj_workshopactivity_id", "name", "subactivity", "area",
            "ad_user_id", "isdone"}) row.put(name, activity.get(name));
        for (String name : new String[]{"aj_workshoporder_id", "documentno", "datedoc",
            "workshopstatus", "vehiclesnapshot"}) row.put(name, order.get(name));
        WorkshopService.Row stage = stages.get(order.text("WorkshopStatus"));
        row.put("stagename", stage == null ? order.text("WorkshopStatus") : stage.text("Name"));
        row.put("isphase", "N");
        // Users not found in the name lookup show as Sin asignar.
        row.put("responsible", names.getOrDefault(activity.id("AD_User_ID"), "Sin asignar"));
        safe.add(row);
      }
      for (WorkshopService.Row phase : phases) {
        phase.put("responsible",
            names.getOrDefault(phase.id("AD_User_ID"), "Sin asignar"));
        safe.add(phase);
      }
      // Sorted by responsible, then area, both ignoring case, then document number, then activity
      // ID; phases have ID 0, so within a document they come before its activities.
      safe.sort(Comparator.comparing((WorkshopService.Row row) -> row.text("Responsible"), String.CASE_INSENSITIVE_ORDER)
          .thenComparing(row -> row.text("Area"), String.CASE_INSENSITIVE_ORDER)
          .thenComparing(row -> row.text("DocumentNo"))
          .thenComparingInt(row -> row.id("AJ_WorkshopActivity_ID")));
    // The policy is required again once the data is built, before the list leaves the method.
    WorkshopPolicy.require(ctx, false);
    return Collections.unmodifiableList(safe);
  }

  public List<WorkshopService.Row> responsibleUsers(Properties ctx) {
    return WorkshopPolicy.withTeamAccess(ctx, false, () -> {
      List<WorkshopService.Row> safe = new ArrayList<>();
      // Only each user's ID and name are copied out of what WorkshopService returns.
      for (WorkshopService.Row user : service.responsibleUsers(ctx)) {
        WorkshopService.Row row = new WorkshopService.Row();
        row.put("ad_user_id", user.id("AD_User_ID"));
        row.put("name", user.text("Name"));
        safe.add(row);
      }
      WorkshopPolicy.require(ctx, false);
      return Collections.unmodifiableList(safe);
    });
  }

  /**
   * Collects the distinct positive org IDs of the orders and keeps those that exist under the
   * context client, using one IN query with one placeholder per ID, outside any transaction.
   */
  private static Set<Integer> validOrganizations(Properties ctx, List<WorkshopService.Row> orders) {
    Set<Integer> requested = new HashSet<>();
    Set<Integer> valid = new HashSet<>();
    valid.add(0);
    for (WorkshopService.Row order : orders)
      if (order.id("AD_Org_ID") > 0) requested.add(order.id("AD_Org_ID"));
    // When every order is at org 0, no query is needed.
    if (requested.isEmpty()) return valid;
    String placeholders = String.join(",", Collections.nCopies(requested.size(), "?"));
    String sql = "SELECT AD_Org_ID FROM adempiere.AD_Org WHERE AD_Client_ID=? AND AD_Org_ID IN ("
        + placeholders + ")";
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setInt(1, Env.getAD_Client_ID(ctx));
      int parameter = 2;
      for (int organizationId : requested) statement.setInt(parameter++, organizationId);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) valid.add(rows.getInt(1));
      }
      return valid;
    } catch (SQLException e) {
      // A failed lookup becomes an unchecked exception instead of an empty result.
      throw new IllegalStateException("No se pudieron comprobar las organizaciones de Equipo.", e);
    }
  }

  public void finish(Properties ctx, int orderId, int activityId) {
    finishWithResult(ctx, orderId, activityId);
  }

  public WorkshopService.CompletionResult finishWithResult(Properties ctx, int orderId, int activityId) {
    // IDs are checked before any access check or database work.
    if (orderId <= 0 || activityId <= 0)
      throw new IllegalArgumentException("Selecciona una actividad de una orden válida.");
    return WorkshopPolicy.withTeamAccess(ctx, true, () -> {
      MRole role = WorkshopPolicy.require(ctx, true);
      // With the read-only argument false, both the order and the activity need write-level record
      // access.
      if (!role.isRecordAccess(MTable.get(ctx, "AJ_WorkshopOrder").get_ID(), orderId, false)
          || !role.isRecordAccess(MTable.get(ctx, "AJ_WorkshopActivity").get_ID(), activityId, false))
        throw new SecurityException("Tu rol no puede terminar esta actividad.");
      return service.finishWithResult(ctx, orderId, activityId);
    });
  }

  public void finishStage(Properties ctx, int orderId, String expectedStatus) {
    finishStageWithResult(ctx, orderId, expectedStatus);
  }

  public WorkshopService.CompletionResult finishStageWithResult(Properties ctx, int orderId, String expectedStatus) {
    if (orderId <= 0) throw new IllegalArgumentException("Selecciona una orden válida.");
    // W and L are refused before any access check; in Team, W finishes through its separate
    // activities.
    if ("W".equals(expectedStatus) || "L".equals(expectedStatus))
      throw new IllegalArgumentException("En Equipo termina cada actividad por separado.");
    return WorkshopPolicy.withTeamAccess(ctx, true, () -> {
      MRole role = WorkshopPolicy.require(ctx, true);
      // Only the order record needs write access here, since no activity is involved.
      if (!role.isRecordAccess(MTable.get(ctx, "AJ_WorkshopOrder").get_ID(), orderId, false))
        throw new SecurityException("Tu rol no puede terminar esta etapa.");
      return service.finishStageWithResult(ctx, orderId, expectedStatus);
    });
  }
}
