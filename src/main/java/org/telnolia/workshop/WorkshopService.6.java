/*
 * Implements the workshop-order commands for applying a standard job, deleting or replacing
 * activities, editing an activity, finishing it and assigning its responsible. Each public command
 * checks its arguments first and then does all database work inside one transact call, passing the
 * transaction name to every helper. Most commands take the shared workflow lock and load the order
 * through WorkshopPolicy.requireOrder before any activity row is touched. The private InTx helpers
 * must run inside that same transaction, because they lock rows with FOR UPDATE and then delete or
 * save them. Finishing an activity can also sync material consumption and move the order to its
 * next stage.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Application-layer commands for the workshop workflow. */
public final class WorkshopService {
	/** Row returned to UI layers, keyed by lower-case column name. */
	public static final class Row extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * Keys are lower-cased before lookup, so text("Name") finds the "name" column; a missing
		 * or null value gives "" rather than null.
		 */
		public String text(String key) { Object v = get(key.toLowerCase()); return v == null ? "" : v.toString(); }
		/**
		 * Only Number values count; a missing key or a non-numeric value such as a String gives 0,
		 * which callers treat as "no id".
		 */
		public int id(String key) { Object v = get(key.toLowerCase()); return v instanceof Number ? ((Number) v).intValue() : 0; }
		/**
		 * Parses the value's string form, so missing gives ZERO, but a non-numeric string makes
		 * BigDecimal throw NumberFormatException.
		 */
		public BigDecimal number(String key) { Object v = get(key.toLowerCase()); return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()); }
		/**
		 * Accepts both the "Y" flag and a Boolean whose string form is "true".
		 */
		public boolean yes(String key) { return "Y".equals(text(key)) || "true".equals(text(key)); }
	}

	/** Outcome of completing an activity. */
	public static final class CompletionResult {
		public final int finishedActivities;
		public final boolean stageRequest;
		public final String stageName;
		public final boolean stageAdvanced;
		/**
		 * Set by finishWithResult to the activity's AD_User_ID after finishing, which may be the
		 * session user filled in at that moment.
		 */
		public final int actualResponsibleId;
		public final WorkshopDocuments.ConsumptionResult consumption;

		private CompletionResult(int finishedActivities, boolean stageRequest, String stageName, boolean stageAdvanced,
				WorkshopDocuments.ConsumptionResult consumption) {
			// This shorter form leaves actualResponsibleId at 0.
			this(finishedActivities, stageRequest, stageName, stageAdvanced, consumption, 0);
		}

		private CompletionResult(int finishedActivities, boolean stageRequest, String stageName, boolean stageAdvanced,
				WorkshopDocuments.ConsumptionResult consumption, int actualResponsibleId) {
			this.finishedActivities = finishedActivities;
			this.stageRequest = stageRequest;
			this.stageName = stageName;
			this.stageAdvanced = stageAdvanced;
			this.consumption = consumption;
			this.actualResponsibleId = actualResponsibleId;
		}
	}

	/**
	 * A missing job is rejected before any transaction opens. A null replaceIds skips replacement;
	 * otherwise the listed activities are removed before the job's activities are added, all in
	 * the same transaction.
	 */
	public void applyJob(Properties ctx, int orderId, int jobId, List<Integer> replaceIds) {
		if (jobId <= 0) throw new IllegalArgumentException("Selecciona un trabajo estándar.");
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			replaceActivitiesInTx(ctx, o, replaceIds, tx);
			addActivityInTx(ctx, o, jobId, 0, tx);
			return null;
		});
	}

	public void deleteActivity(Properties ctx, int orderId, int activityId) {
		if (activityId <= 0) throw new IllegalArgumentException("Selecciona una actividad.");
		transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			// The name is taken from the map that removal returns, keyed by activity id, because
			// the row no longer exists once this call returns.
			String activityName = removeActivitiesInTx(ctx, o, List.of(activityId), tx).get(activityId);
			WorkshopPolicy.event(ctx, orderId, "Actividad eliminada: " + activityName, tx);
			return null;
		});
	}

	private void replaceActivitiesInTx(Properties ctx, PO order,
			List<Integer> replaceIds, String tx) {
		// Null means keep the existing activities. An empty list still runs the check below, so it
		// only passes when the order has no active activities.
		if (replaceIds == null) return;
		HashSet<Integer> requested = new HashSet<>();
		for (Integer id : replaceIds) {
			// Each id must be non-null, positive and unique; [5, 5] or [0] throws before any query
			// runs.
			if (id != null && id > 0 && requested.add(id)) continue;
			throw new IllegalArgumentException("La selección de actividades para reemplazar no es válida.");
		}
		WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID", "IsActive");
		List<Integer> visibleActiveIds = new ArrayList<>();
		// Locks the order's active activities in id order, so a concurrent change cannot slip in
		// between the comparison and the deletion.
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' ORDER BY AJ_WorkshopActivity_ID FOR UPDATE", tx)) {
			statement.setInt(1, order.get_ID());
			statement.setInt(2, order.getAD_Client_ID());
			statement.setInt(3, order.getAD_Org_ID());
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) visibleActiveIds.add(rows.getInt(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No se pudieron comprobar las actividades de la OT.", e);
		}
		// The caller must name exactly the current active set. If the screen showed {5, 7} and {5,
		// 7, 9} are now active, the whole replacement fails and nothing is removed.
		if (!requested.equals(new HashSet<>(visibleActiveIds))) {
			throw new IllegalArgumentException("Las actividades cambiaron. Actualiza la OT y vuelve a confirmar el reemplazo.");
		}
		removeActivitiesInTx(ctx, order, visibleActiveIds, tx);
		// An event is written only when something was actually replaced.
		if (!visibleActiveIds.isEmpty())
			WorkshopPolicy.event(ctx, order.get_ID(), "Actividades reemplazadas: " + visibleActiveIds.size(), tx);
	}

	private Map<Integer, String> removeActivitiesInTx(Properties ctx, PO order,
			List<Integer> requestedIds, String tx) {
		// An empty request returns an immutable empty map, so callers must not add to the result.
		if (requestedIds.isEmpty()) return Map.of();
		HashSet<Integer> requested = new HashSet<>(requestedIds);
		List<PO> activities = new ArrayList<>();
		Map<Integer, String> names = new LinkedHashMap<>();
		// Every activity is loaded and checked for org and active state before anything is
		// deleted, so one bad id rejects the whole request. Names are kept in request order.
		for (Integer activityId : requestedIds) {
			PO a = child(ctx,
					"AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", order.get_ID(), tx);
			if (a.getAD_Org_ID() != order.getAD_Org_ID()) throw new SecurityException(
					"La actividad no pertenece a la organización de la OT.");
			if (!a.isActive()) throw new IllegalArgumentException("La actividad ya no está activa. Actualiza la OT.");
			activities.add(a);
			names.put(activityId, a.get_ValueAsString("Name"));
		}
		WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", "QtyUsed", "IsConsumed",
				"M_RequisitionLine_ID", "M_InventoryLine_ID");
		// One placeholder per requested id, e.g. three ids give "?,?,?"; the same string is reused
		// in the invoice query below.
		String placeholders = String.join(",", Collections.nCopies(requestedIds.size(), "?"));
		List<PO> materials = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial WHERE AJ_WorkshopActivity_ID IN (" + placeholders + ") ORDER BY AJ_WorkshopMaterial_ID FOR UPDATE", tx)) {
			int index = 1; for (Integer id : requestedIds) statement.setInt(index++, id);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					PO material = po(ctx, "AJ_WorkshopMaterial", rows.getInt(1), tx);
					WorkshopPolicy.record(ctx, material, true);
					// Each locked material must share the order's org and belong to one of the
					// requested activities.
					if (material.getAD_Org_ID() != order.getAD_Org_ID() || !requested.contains(value(material, "AJ_WorkshopActivity_ID")))
						throw new SecurityException("El material no pertenece a las actividades de la OT.");
					// A linked requisition or inventory line, the consumed flag or any non-zero
					// QtyUsed blocks the whole deletion, including the other activities.
					if (value(material, "M_RequisitionLine_ID") > 0 || value(material, "M_InventoryLine_ID") > 0 || material.get_ValueAsBoolean("IsConsumed")
							|| decimal(material.get_ValueAsString("QtyUsed")).signum() != 0)
						throw new IllegalArgumentException("No se puede eliminar una actividad con materiales consumidos o documentos ERP vinculados.");
					materials.add(material);
				}
			}
		} catch (SQLException e) { throw new IllegalStateException("No se pudieron comprobar los materiales de la OT.", e); }
		List<Object> references = new ArrayList<>();
		// The binding order must match the placeholders in the invoice query: client first, then
		// activity ids, then material ids.
		references.add(order.getAD_Client_ID()); references.addAll(requestedIds);
		String materialCondition = "";
		if (!materials.isEmpty()) {
			materialCondition = " OR line.AJ_WorkshopMaterial_ID IN ("
					+ String.join(",", Collections.nCopies(materials.size(), "?")) + ")";
			for (PO material : materials) references.add(material.get_ID());
		}
		// Invoice lines are checked across the whole client, regardless of organization.
		if (DB.getSQLValueEx(tx, "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.C_InvoiceLine line WHERE line.AD_Client_ID=? AND (line.AJ_WorkshopActivity_ID IN (" + placeholders + ")" + materialCondition + ")) THEN 1 ELSE 0 END", references.toArray()) == 1)
			throw new IllegalArgumentException("No se puede eliminar una actividad vinculada a una factura, aunque esté anulada.");
		// Materials are deleted before their activities, and only after every check above has
		// passed.
		for (PO material : materials) material.deleteEx(true);
		for (PO a : activities) a.deleteEx(true);
		return names;
	}

	private void addActivityInTx(Properties ctx, PO o, int jobId,
			int selectedJobLineId, String tx) {
		WorkshopPolicy.commercialEditable(ctx, o, tx);
		int orderId = o.get_ID();
		// The job must exist and be active; an inactive job fails here with the same message as a
		// missing one.
		Row job = list(ctx, "AJ_WorkshopJob", "AJ_WorkshopJob_ID=? AND IsActive='Y'", new Object[] { jobId }, "AJ_WorkshopJob_ID", 0, 1, false, tx).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Standard Job no disponible."));
		if (job.id("M_Product_ID") > 0) validateSettings(ctx, Map.of("M_Product_ID", job.id("M_Product_ID")));
		List<Row> jobLines = list(ctx, "AJ_WorkshopJobLine", "AJ_WorkshopJob_ID=? AND IsActive='Y'", new Object[] { jobId }, "SeqNo,AJ_WorkshopJobLine_ID", 0, 201, false, tx);
		// With a selected line, only that line is kept. applyJob passes 0, which keeps all lines.
		if (selectedJobLineId > 0) jobLines.removeIf(selected -> selected.id("AJ_WorkshopJobLine_ID") != selectedJobLineId);
		Map<Integer, Boolean> approvedServices = new LinkedHashMap<>();
		// requireJobProduct runs once per distinct product id; later lines with the same product
		// reuse the cached answer.
		for (Row line : jobLines) if (line.id("M_Product_ID") > 0) approvedServices
				.computeIfAbsent(line.id("M_Product_ID"), t -> requireJobProduct(ctx, t));
		// This also catches a selected line id that matched nothing, but only after the product
		// checks above have run.
		if (jobLines.isEmpty()) throw new IllegalArgumentException("Selecciona una actividad.");
		for (Row line : jobLines) {
			PO a = po(ctx, "AJ_WorkshopActivity", 0, tx);
			a.set_ValueOfColumn("AD_Client_ID", o.getAD_Client_ID());
			a.setAD_Org_ID(o.getAD_Org_ID());
			// An approved line product becomes the activity's service. Otherwise the job's product
			// is used, and the line's product becomes a material instead. Example: line product
			// 100 not approved and job product 50 give an activity with product 50 and a material
			// for 100 with quantity 1.
			boolean approvedService = Boolean.TRUE.equals(approvedServices.get(line.id("M_Product_ID")));
			int productId = approvedService ? line.id("M_Product_ID") : job.id("M_Product_ID");
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("AJ_WorkshopOrder_ID", orderId);
			values.put("Name", line.text("Name"));
			values.put("SubArea", line.text("SubArea"));
			values.put("SubActivity", line.text("SubActivity"));
			// A blank Area falls back to "Mecánica".
			values.put("Area", line.text("Area").isEmpty() ? "Mecánica" : line.text("Area"));
			values.put("StandardHours", line.number("StandardHours"));
			values.put("PriceActual", line.number("PriceActual"));
			values.put("Qty", BigDecimal.ONE);
			// A product id of 0 is stored as null, not as 0.
			values.put("M_Product_ID", productId > 0 ? productId : null);
			values.put("AD_User_ID", null);
			values.put("IsDone", false);
			put(ctx, a, values); a.saveEx();
			if (!approvedService
					&& (line.id("M_Product_ID") > 0 || !line.text("MaterialName").isEmpty()))
				addMaterialInTx(ctx, o, a.get_ID(), line.id("M_Product_ID"),
						line.text("MaterialName"), BigDecimal.ONE, 0, tx);
		}
		// Adding work to an active, unapproved, undelivered order whose status lies beyond "W" in
		// the active stage order moves it back to "W".
		List<Row> stages = activeStages(ctx);
		if (o.isActive() && !o.get_ValueAsBoolean("IsApproved") && !o.get_ValueAsBoolean("IsDelivered") && stageIndex(stages, o.get_ValueAsString("WorkshopStatus")) > stageIndex(stages, "W"))
			transition(ctx, o, "W", tx);
		WorkshopPolicy.event(ctx, orderId, "Actividades agregadas: " + job.text("Name"), tx);
	}

	public void activity(Properties ctx, int orderId, int id, String area, int user, BigDecimal hours, int product, BigDecimal priceActual) {
		// Arguments are validated before the transaction opens, so invalid input never locks
		// anything.
		validateArea(area); positive(hours, true);
		if (priceActual != null) positive(priceActual, true);
		if (product > 0) requireChoice(ctx, "M_Product", product, false);
		// A user of 0 means unassigned; only negative values are rejected.
		if (user < 0) throw new IllegalArgumentException("Selecciona un responsable válido o deja la actividad sin asignar.");
		transact(ctx, tx -> {
			PO o = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.commercialEditable(ctx, o, tx);
			PO activityPo = child(ctx, "AJ_WorkshopActivity", id, "AJ_WorkshopOrder_ID", orderId, tx);
			if (activityPo.getAD_Org_ID() != o.getAD_Org_ID()) throw new SecurityException("La actividad no pertenece a la organización de la orden.");
			// Only a newly chosen user is validated; saving the current responsible again skips
			// the check.
			if (user > 0 && user != value(activityPo, "AD_User_ID")) requireResponsible(ctx, user, tx);
			// A finished activity cannot be cleared back to no responsible.
			if (activityPo.get_ValueAsBoolean("IsDone") && user == 0) throw new IllegalArgumentException("Una actividad terminada debe conservar un responsable. Selecciona un operario válido para guardar los cambios.");
			Map<String, Object> values = new LinkedHashMap<>(); values.put("Area", clean(area)); values.put("AD_User_ID", user > 0 ? user : null);
			values.put("StandardHours", hours); values.put("M_Product_ID", product > 0 ? product : null); values.put("PriceActual", priceActual);
			WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "Name", "Area", "AD_User_ID", "StandardHours", "M_Product_ID", "PriceActual");
			Map<String, String> labels = Map.of("Area", "área", "AD_User_ID", "responsable", "StandardHours", "tiempo estándar", "M_Product_ID", "servicio", "PriceActual", "tarifa");
			List<String> changed = new ArrayList<>();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				Object before = activityPo.get_Value(entry.getKey()), after = entry.getValue();
				// Numbers are compared with compareTo, so 2 and 2.00 count as equal; other values
				// use Objects.equals, so null against null is unchanged.
				boolean equal = before instanceof Number && after instanceof Number ? new BigDecimal(before.toString()).compareTo(new BigDecimal(after.toString())) == 0 : Objects.equals(before, after);
				if (!equal) changed.add(labels.get(entry.getKey()));
			}
			// If nothing changed, nothing is saved and no event is written.
			if (changed.isEmpty()) return null;
			put(ctx, activityPo, values); activityPo.saveEx();
			WorkshopPolicy.event(ctx, orderId, "Actividad «" + activityPo.get_ValueAsString("Name") + "»: cambio de " + String.join(", ", changed) + ".", tx); return null;
		});
	}

	/**
	 * Runs the same completion and discards the result.
	 */
	public void finish(Properties ctx, int orderId, int activityId) { finishWithResult(ctx, orderId, activityId); }

	/** Complete an activity and advance the order's stage when no active activity remains pending. */
	public CompletionResult finishWithResult(Properties ctx, int orderId, int activityId) {
		return transact(ctx, tx -> {
			WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
			PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.record(ctx, order, true);
			boolean invoiced = WorkshopPolicy.hasCurrentInvoice(ctx, order, tx);
			String before = order.get_ValueAsString("WorkshopStatus");
			// Computed before the activity is finished. Only an active, uninvoiced, unapproved,
			// undelivered order in stage "W" can advance afterwards.
			boolean operationalWork = !invoiced && order.isActive() && !order.get_ValueAsBoolean("IsApproved") && !order.get_ValueAsBoolean("IsDelivered") && "W".equals(before);
			// Active orders must be in "W" or "L"; an inactive order skips this check.
			if (order.isActive() && !"W".equals(before) && !"L".equals(before))
				throw new IllegalArgumentException("La orden debe estar En proceso o terminada para completar sus actividades.");
			// The stage name is looked up in the full stage list rather than only the active
			// stages.
			List<Row> stages = stages(ctx); String previousStage = stages.get(stageIndex(stages, before)).text("Name");
			PO activity = child(ctx, "AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", orderId, tx);
			// Reports 0 when the activity was already done, so repeating the call is harmless.
			int finished = finishActivityInTx(ctx, order, activity, tx) ? 1 : 0;
			// Consumption is synced even when nothing new was finished.
			WorkshopDocuments.ConsumptionResult consumption = WorkshopDocuments.syncConsumptionResult(ctx, orderId, tx);
			boolean stageAdvanced = false;
			// The pending count runs in the same transaction, so it already sees the activity just
			// marked done.
			if (operationalWork && DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y' AND IsDone='N'", orderId) == 0)
				stageAdvanced = transition(ctx, order, null, tx, consumption);
			// stageRequest is always false on this path.
			return new CompletionResult(finished, false, previousStage, stageAdvanced, consumption, value(activity, "AD_User_ID"));
		});
	}

	private static boolean finishActivityInTx(Properties ctx, PO order, PO activityPo, String tx) {
		// Client, org and parent order must all match the order that was passed in.
		if (activityPo.getAD_Client_ID() != order.getAD_Client_ID() || activityPo.getAD_Org_ID() != order.getAD_Org_ID()
				|| value(activityPo, "AJ_WorkshopOrder_ID") != order.get_ID())
			throw new SecurityException("La actividad no pertenece a la compañía y organización de la orden.");
		WorkshopPolicy.record(ctx, activityPo, true);
		if (!activityPo.isActive()) throw new IllegalArgumentException("La actividad está inactiva y no se puede terminar.");
		// An already finished activity is left unchanged and reported as not finished now.
		if (activityPo.get_ValueAsBoolean("IsDone")) return false;
		Map<String, Object> changes = new LinkedHashMap<>();
		changes.put("IsDone", true);
		// An unassigned activity takes the session user as its responsible.
		if (value(activityPo, "AD_User_ID") <= 0) {
			int currentUser = Env.getAD_User_ID(ctx);
			// The session user must be active and belong to the order's client (or the system client).
			if (currentUser <= 0 || DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND IsActive='Y' AND AD_Client_ID IN(0,?)", currentUser, order.getAD_Client_ID()) != 1)
				throw new SecurityException("El usuario de la sesión no está activo o no pertenece a la compañía de la actividad.");
			changes.put("AD_User_ID", currentUser);
		} else {
			// An existing responsible must still be a valid choice and active, or finishing fails.
			requireChoice(ctx, "AD_User", value(activityPo, "AD_User_ID"), false);
			if (!po(ctx, "AD_User", value(activityPo, "AD_User_ID"), tx).isActive())
				throw new IllegalArgumentException("El responsable de la actividad está inactivo.");
		}
		put(ctx, activityPo, changes); activityPo.saveEx();
		WorkshopPolicy.event(ctx, order.get_ID(), "Actividad terminada: " + activityPo.get_ValueAsString("Name"), tx);
		return true;
	}

	/** Assign, correct or deliberately clear the operational responsible of an open child activity. */
	public void assignResponsible(Properties ctx, int orderId, int activityId, int userId) {
		if (userId < 0) throw new IllegalArgumentException("Selecciona un responsable válido o deja la actividad sin asignar.");
		transact(ctx, tx -> {
			PO order = WorkshopPolicy
					.requireOrder(ctx, orderId, tx, false, true);
			WorkshopPolicy.record(ctx, order, true);
			// Called for its checks only; the returned value is not used here.
			WorkshopPolicy.hasCurrentInvoice(ctx, order, tx);
			PO activity = child(ctx,
					"AJ_WorkshopActivity", activityId, "AJ_WorkshopOrder_ID", orderId, tx);
			if (activity.getAD_Org_ID() != order.getAD_Org_ID())
				throw new SecurityException("La actividad no pertenece a la organización de la orden.");
			// Only pending active activities can change responsible; finished ones keep theirs.
			if (!activity.isActive() || activity.get_ValueAsBoolean("IsDone"))
				throw new IllegalArgumentException("El responsable operativo solo se puede asignar a una actividad pendiente y activa.");
			if (userId > 0) requireResponsible(ctx, userId, tx);
			// Assigning the current value does nothing and writes no event.
			if (value(activity, "AD_User_ID") == userId) return null;
			// Map.of rejects null values, so clearing the responsible goes through nullValue()
			// instead of null.
			put(ctx, activity, Map.of("AD_User_ID", userId > 0 ? userId : nullValue()));
			activity.saveEx();
			WorkshopPolicy.event(ctx, orderId, "Responsable de actividad actualizado: «" + activity.get_ValueAsString("Name") + "».", tx);
			return null;
		});
	}

}
