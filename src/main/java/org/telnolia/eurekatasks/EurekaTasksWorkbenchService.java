/*
 * Serves the task workbench's reads and writes over the ticket work queue: filtered listing and
 * backlog, the companies and people a caller may see, per-scope visibility switches, and owner and
 * technician assignment. Reads build parameterized SQL whose placeholder order must match the
 * parameter list, and they finish in query, which turns each row into a map keyed by lowercase
 * column label. Writes open a named transaction, check the admin role, and lock the ticket with
 * lockVisibleTicket. They then update the ticket, rewrite its technician rows and log a
 * TEAM_CHANGED event before committing. Assignable people come from visiblePeopleIds, which uses
 * the same visibility overrides as listVisiblePeople.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.EurekaTasksDtos.VisibilityEntry;
import org.telnolia.eurekatasks.EurekaTasksDtos.WorkbenchFilter;
import org.telnolia.eurekatasks.EurekaTasksService.AccessScope;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksWorkbenchService {
	/**
	 * Entity type codes stored in EKT_EntityVisibility.EntityType; normalizeEntityType accepts
	 * only these two.
	 */
	public static final String ENTITY_CLIENT = "CLIENT";
	public static final String ENTITY_PERSON = "PERSON";
	/**
	 * Cap on rows load may return; the query asks for one more so that an oversized result can be
	 * detected.
	 */
	private static final int MAX_ROWS = 5000;
	/**
	 * Per-list limit checked by uniquePositive on the raw size, before duplicates are removed, so
	 * 501 copies of one id are still rejected.
	 */
	private static final int MAX_FILTER_VALUES = 500;

	/**
	 * Same as passing an empty filter: every visible active ticket, up to the row cap.
	 */
	public List<Map<String, Object>> list(final Principal principal) {
		return list(principal, new WorkbenchFilter());
	}

	public List<Map<String, Object>> list(final Principal principal, final WorkbenchFilter requested) {
		return load(principal, requested, false);
	}

	/**
	 * Same query as list, but closed or finished tickets are dropped and rows are ordered by
	 * urgency, importance, company and due date.
	 */
	public List<Map<String, Object>> backlog(final Principal principal, final WorkbenchFilter requested) {
		return load(principal, requested, true);
	}

	/**
	 * Shared body of list and backlog: validates input, appends the caller's access scope, then
	 * each filter in turn, then ordering and the limit. Every "?" added to sql is matched by one
	 * entry appended to parameters in the same order.
	 */
	private List<Map<String, Object>> load(final Principal principal, final WorkbenchFilter requested,
			final boolean pendingOnly) {
		requirePrincipal(principal);
		// A null filter means no filtering beyond the access scope.
		final WorkbenchFilter filter = requested == null ? new WorkbenchFilter() : requested;
		validateFilter(filter);
		// The scope fragment comes right after the fixed WHERE text, so its parameters must be the
		// first ones added; add(parameters, scope.params) therefore runs before any filter is
		// appended.
		final AccessScope scope = EurekaTasksService.ticketScope(principal, "t");
		final StringBuilder sql = new StringBuilder("SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.Description AS description,t.Area AS area,t.EKT_Status_ID AS statusid,"
				+ "t.EKT_Board_ID AS boardid,t.DueDate AS duedate,t.IsRead AS isread,"
				+ "t.RequesterName AS requestername,t.RequesterEmail AS requesteremail,"
				+ "t.AssignedUser_ID AS assigneduserid,t.AssignedName AS assignedname,"
				+ "t.OwnerUser_ID AS owneruserid,t.OwnerName AS ownername,"
				+ "t.ClientName AS clientname,t.Source_AD_Client_ID AS sourceclientid,"
				+ "t.Source_AD_Org_ID AS sourceorgid,t.StageName AS stagename,"
				+ "t.StageKey AS stagekey,t.BoardName AS boardname,"
				+ "t.StatusClosed AS statusclosed,t.ResolutionState AS resolutionstate,"
				+ "t.TicketType AS tickettype,t.ReminderStatus AS reminderstatus,"
				+ "t.LastDirection AS lastdirection,t.LastMessageAt AS lastmessageat,"
				+ "t.ChatOverdue AS chatoverdue,t.PendingDrafts AS pendingdrafts,"
				+ "t.IsImportant AS isimportant,t.IsUrgent AS isurgent,"
				+ "CASE b.Value WHEN 'CLIENT' THEN 'CLIENT_REQUEST' WHEN 'CHAT' THEN 'CHAT' "
				+ "WHEN 'QUICK' THEN 'QUICK_REQUEST' WHEN 'INTERNAL' THEN 'INTERNAL_REQUEST' "
				+ "ELSE b.Value END AS originkey,"
				+ "COALESCE(team.TechnicianIds,'') AS technicianids,"
				+ "COALESCE(team.TechnicianNames,'') AS techniciannames "
				+ "FROM adempiere.EKT_WorkQueue t JOIN adempiere.EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID AND b.IsActive='Y' "
				+ "LEFT JOIN LATERAL (SELECT string_agg(x.AD_User_ID::text,',' ORDER BY x.AD_User_ID) "
				+ "AS TechnicianIds,string_agg(u.Name,', ' ORDER BY u.Name) AS TechnicianNames "
				+ "FROM adempiere.EKT_TaskTechnician x JOIN adempiere.AD_User u USING(AD_User_ID) "
				+ "WHERE x.EKT_Ticket_ID=t.EKT_Ticket_ID) team ON true WHERE t.AD_Client_ID=0 "
				+ "AND t.IsActive='Y' AND " + scope.sql);
		final List<Object> parameters = new ArrayList<Object>();
		add(parameters, scope.params);
		// Empty or null id lists append nothing; non-empty ones are deduplicated and checked again
		// by uniquePositive.
		appendIn(sql, parameters, "t.Source_AD_Client_ID", filter.clientIds);
		appendIn(sql, parameters, "t.EKT_Status_ID", filter.statusIds);
		// Both date bounds are inclusive, and tickets with a null DueDate fail either comparison,
		// so any date bound excludes them.
		if (filter.dateFrom != null) {
			sql.append(" AND t.DueDate>=?");
			parameters.add(filter.dateFrom);
		}
		if (filter.dateTo != null) {
			sql.append(" AND t.DueDate<=?");
			parameters.add(filter.dateTo);
		}
		// Person filter goes last among the filters; its placeholders follow the status and date
		// ones.
		appendPeople(sql, parameters, filter);
		// A null StatusClosed counts as open and a null ResolutionState as 'OPEN', so such tickets
		// stay in the backlog.
		if (pendingOnly) {
			sql.append(" AND COALESCE(t.StatusClosed,'N')<>'Y' AND COALESCE(t.ResolutionState,'OPEN') "
					+ "NOT IN ('CLOSED','FINISHED')");
		}
		// One extra row reveals that the result would be truncated
		sql.append(pendingOnly
				? " ORDER BY t.IsUrgent DESC,t.IsImportant DESC,t.Source_AD_Client_ID,t.DueDate NULLS LAST,t.EKT_Ticket_ID"
				: " ORDER BY t.ChatOverdue DESC,t.PendingDrafts DESC,t.LastMessageAt NULLS LAST,t.EKT_Ticket_ID")
				.append(" LIMIT ").append(MAX_ROWS + 1);
		final List<Map<String, Object>> result = query(sql.toString(), parameters.toArray());
		// With the limit at MAX_ROWS + 1, exactly 5000 rows are returned, while 5001 means more
		// exist and the call fails instead of returning a partial list.
		if (result.size() > MAX_ROWS) {
			throw new IllegalStateException(
					"Hay más de 5000 requerimientos visibles. Aplique filtros; no se muestran resultados parciales.");
		}
		return result;
	}

	public List<Map<String, Object>> listVisibleClients(final Principal principal) {
		requirePrincipal(principal);
		// Callers who may see all companies get every company with id above 0; others get only
		// their own source company, through one extra placeholder.
		final String allowed = principal.canViewAllClients ? "c.AD_Client_ID>0" : "c.AD_Client_ID=?";
		// The visibility row is looked up for the caller's own client and org; with no row
		// COALESCE yields 'Y', so a company is hidden only by an explicit IsVisible='N'.
		final String sql = "SELECT c.AD_Client_ID AS id,c.Name AS name,ci.Logo_ID AS imageid,"
				+ "i.BinaryData AS imagebytes,i.ImageURL AS imageurl FROM adempiere.AD_Client c "
				+ "LEFT JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=c.AD_Client_ID "
				+ "AND ci.IsActive='Y' LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=ci.Logo_ID "
				+ "AND i.IsActive='Y' LEFT JOIN adempiere.EKT_EntityVisibility v ON "
				+ "v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType=? "
				+ "AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' WHERE c.IsActive='Y' AND " + allowed
				+ " AND COALESCE(v.IsVisible,'Y')='Y' ORDER BY c.Name,c.AD_Client_ID";
		// The visibility placeholders come first in the SQL, so sourceClientId is appended last,
		// and only when the allowed clause contains a placeholder.
		return principal.canViewAllClients
				? query(sql, principal.clientId, principal.orgId, ENTITY_CLIENT)
				: query(sql, principal.clientId, principal.orgId, ENTITY_CLIENT, principal.sourceClientId);
	}

	/**
	 * Support-only list of active system-level users (AD_Client_ID=0, id above 0), minus those
	 * hidden for the caller's client and org.
	 */
	public List<Map<String, Object>> listVisiblePeople(final Principal principal) {
		requireSupport(principal);
		return query("SELECT u.AD_User_ID AS id,u.Name AS name,u.Logo_ID AS imageid,"
				+ "i.BinaryData AS imagebytes,i.ImageURL AS imageurl FROM adempiere.AD_User u "
				+ "LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=u.Logo_ID AND i.IsActive='Y' "
				+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
				+ "AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID "
				+ "AND v.IsActive='Y' WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y' "
				+ "AND COALESCE(v.IsVisible,'Y')='Y' ORDER BY u.Name,u.AD_User_ID", principal.clientId,
				principal.orgId, ENTITY_PERSON);
	}

	/**
	 * Admin view for the visibility editor: unlike the listVisible methods it returns hidden
	 * entries too, each with a visible flag drawn from the same COALESCE default.
	 */
	public List<VisibilityEntry> listVisibility(final Principal principal, final String entityType) {
		requireAdmin(principal);
		final String type = normalizeEntityType(entityType);
		final String sql;
		// Company rows skip the IsActive check on AD_Client, and callers limited to one company
		// see only their source company.
		if (ENTITY_CLIENT.equals(type)) {
			sql = "SELECT c.AD_Client_ID AS id,c.Name AS name,ci.Logo_ID AS imageid,i.BinaryData AS imagebytes,i.ImageURL AS imageurl,"
					+ "COALESCE(v.IsVisible,'Y') AS visible FROM adempiere.AD_Client c "
					+ "LEFT JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=c.AD_Client_ID AND ci.IsActive='Y' "
					+ "LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=ci.Logo_ID AND i.IsActive='Y' "
					+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? "
					+ "AND v.EntityType=? AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
					+ "WHERE c.AD_Client_ID>0 "
					+ (principal.canViewAllClients ? "" : "AND c.AD_Client_ID=? ") + "ORDER BY c.Name,c.AD_Client_ID";
		} else {
			// Users are listed whatever their IsActive value, and user 0 appears unless a
			// visibility row hides it, since the OR lets any id through when it is visible.
			sql = "SELECT u.AD_User_ID AS id,u.Name AS name,u.Logo_ID AS imageid,i.BinaryData AS imagebytes,"
					+ "i.ImageURL AS imageurl,COALESCE(v.IsVisible,'Y') AS visible FROM adempiere.AD_User u "
					+ "LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=u.Logo_ID AND i.IsActive='Y' "
					+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
					+ "AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID "
					+ "AND v.IsActive='Y' WHERE u.AD_Client_ID=0 AND (u.AD_User_ID>0 OR "
					+ "COALESCE(v.IsVisible,'Y')='Y') ORDER BY u.Name,u.AD_User_ID";
		}
		// The fourth value exists only when the company SQL holds the extra "AND c.AD_Client_ID=?"
		// placeholder.
		final Object[] values = ENTITY_CLIENT.equals(type) && !principal.canViewAllClients
				? new Object[] { principal.clientId, principal.orgId, type, principal.sourceClientId }
				: new Object[] { principal.clientId, principal.orgId, type };
		final List<VisibilityEntry> result = new ArrayList<VisibilityEntry>();
		for (final Map<String, Object> row : query(sql, values)) {
			final VisibilityEntry entry = new VisibilityEntry();
			entry.type = type;
			// The id column is never null in either query, while imageid comes from a left join
			// and may be null, hence nullableNumber.
			entry.id = ((Number) row.get("id")).intValue();
			entry.name = (String) row.get("name");
			entry.imageId = nullableNumber(row.get("imageid"));
			entry.imageData = (byte[]) row.get("imagebytes");
			entry.imageUrl = (String) row.get("imageurl");
			// Only an exact "Y" counts as visible.
			entry.visible = "Y".equals(row.get("visible"));
			result.add(entry);
		}
		return result;
	}

	/**
	 * Upserts one visibility switch for the caller's client and org; the entity checks run before
	 * the transaction opens.
	 */
	public void saveVisibility(final Principal principal, final String entityType, final int entityId,
			final boolean visible) {
		requireAdmin(principal);
		final String type = normalizeEntityType(entityType);
		validateVisibilityTarget(principal, type, entityId);
		final String trxName = Trx.createTrxName("EKTVisibility");
		final Trx trx = Trx.get(trxName, true);
		try {
			// ON CONFLICT on the four scope and entity columns needs a matching unique constraint
			// in PostgreSQL; on conflict it updates the flag and reactivates the row. The row
			// itself is stored under client and org 0, while the Scope columns carry the caller's.
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_EntityVisibility(EKT_EntityVisibility_ID,"
					+ "AD_Client_ID,AD_Org_ID,Scope_AD_Client_ID,Scope_AD_Org_ID,EntityType,Entity_ID,"
					+ "IsVisible,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval("
					+ "'adempiere.ekt_entityvisibility_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,"
					+ "?,CURRENT_TIMESTAMP,?) ON CONFLICT (Scope_AD_Client_ID,Scope_AD_Org_ID,"
					+ "EntityType,Entity_ID) DO UPDATE SET IsVisible=EXCLUDED.IsVisible,IsActive='Y',"
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy", new Object[] {
							principal.clientId, principal.orgId, type, entityId, visible ? "Y" : "N",
							principal.adUserId, principal.adUserId }, trxName);
			trx.commit(true);
		} catch (final Exception exception) {
			// Any failure rolls back, and the cause is wrapped in an IllegalStateException.
			trx.rollback();
			throw new IllegalStateException("No fue posible guardar la visibilidad en Eureka Tasks", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Replaces a ticket's owner and whole technician team in one transaction. A null owner clears
	 * it, and the first technician after deduplication becomes the primary AssignedUser_ID.
	 */
	public void assign(final Principal principal, final int ticketId, final Integer owner,
			final List<Integer> technicians) {
		requireAdmin(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("Ticket inválido");
		if (owner != null && owner.intValue() <= 0)
			throw new IllegalArgumentException("Responsable inválido");
		// Input is validated before the transaction opens, so null, non-positive or over-limit
		// technician lists never start one.
		final List<Integer> safe = uniquePositive(technicians, "técnicos");
		final String trxName = Trx.createTrxName("EKTTeam");
		final Trx trx = Trx.get(trxName, true);
		try {
			requireAdmin(principal);
			// Row lock held until commit or rollback, so concurrent assignment changes on the same
			// ticket wait; an out-of-scope or missing ticket raises SecurityException here.
			final TicketTeam current = lockVisibleTicket(principal, ticketId, trxName);
			final Set<Integer> currentTechnicians = currentTechnicians(ticketId, trxName);
			final Set<Integer> allowed = visiblePeopleIds(principal, trxName);
			// An owner who is no longer visible may be kept: for example, current owner 12 hidden
			// from the people list and owner 12 passed again is accepted, but a hidden 13 is
			// rejected.
			if (owner != null && !allowed.contains(owner) && !owner.equals(current.owner))
				throw new IllegalArgumentException("Responsable no disponible");
			// Same rule for technicians: those already on the team may stay even if now hidden,
			// and new ones must be visible.
			for (final Integer id : safe)
				if (!allowed.contains(id) && !currentTechnicians.contains(id))
					throw new IllegalArgumentException("Técnico no disponible");
			final int changed = DB.executeUpdateEx(
					"UPDATE adempiere.EKT_Ticket SET OwnerUser_ID=?,AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,"
							+ "UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { owner, safe.isEmpty() ? null : safe.get(0), principal.adUserId, ticketId },
					trxName);
			if (changed != 1)
				throw new IllegalArgumentException("Ticket inexistente");
			// Delete then insert replaces the team wholesale; the new rows follow the deduplicated
			// input order.
			DB.executeUpdateEx("DELETE FROM adempiere.EKT_TaskTechnician WHERE EKT_Ticket_ID=?",
					new Object[] { ticketId }, trxName);
			for (final Integer id : safe)
				DB.executeUpdateEx("INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?)",
						new Object[] { ticketId, id }, trxName);
			// Runs inside the same transaction, so whatever it writes commits or rolls back with
			// the team change.
			EurekaTasksService.advanceAssignedTicket(ticketId, principal.adUserId, trxName);
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
					+ "EKT_Ticket_ID,EventType,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES("
					+ "nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'TEAM_CHANGED',"
					+ "'Responsable y equipo técnico actualizados','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, principal.adUserId, principal.adUserId }, trxName);
			trx.commit(true);
		} catch (final Exception e) {
			trx.rollback();
			// Runtime exceptions, including the argument and security checks above, reach the
			// caller unchanged; checked ones are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No fue posible guardar el equipo", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Moves one slot of the assignment, either owner (ownerMode) or primary technician, to
	 * targetUserId; null clears that slot.
	 */
	public void moveAssignment(final Principal principal, final int ticketId, final Integer targetUserId,
			final boolean ownerMode) {
		requireAdmin(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("Ticket inválido");
		if (targetUserId != null && targetUserId.intValue() <= 0)
			throw new IllegalArgumentException("Persona inválida");
		final String trxName = Trx.createTrxName("EKTMoveAssignment");
		final Trx trx = Trx.get(trxName, true);
		try {
			requireAdmin(principal);
			final TicketTeam current = lockVisibleTicket(principal, ticketId, trxName);
			// Chat tickets and tickets whose status is closed or whose resolution is CLOSED or
			// FINISHED cannot be reassigned.
			if ("CHAT".equals(current.ticketType) || "Y".equals(current.statusClosed)
					|| "CLOSED".equals(current.resolutionState) || "FINISHED".equals(current.resolutionState))
				throw new IllegalArgumentException("El requerimiento no admite reasignación");
			final Integer previous = ownerMode ? current.owner : current.assigned;
			// No change requested: committing releases the row lock and no event is logged.
			if (previous == null ? targetUserId == null : previous.equals(targetUserId)) {
				trx.commit(true);
				return;
			}
			final Set<Integer> allowed = visiblePeopleIds(principal, trxName);
			// Unlike assign, the target must be visible now, with no exception for the current
			// holder, who was handled by the no-op check.
			if (targetUserId != null && !allowed.contains(targetUserId))
				throw new IllegalArgumentException("Persona no disponible");
			if (ownerMode) {
				final int changed = DB.executeUpdateEx(
						"UPDATE adempiere.EKT_Ticket SET OwnerUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
								+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { targetUserId, principal.adUserId, ticketId }, trxName);
				if (changed != 1)
					throw new IllegalStateException("No fue posible actualizar el responsable");
			} else {
				// The team keeps its other members: with team {3, 7}, primary 3 and target 9, the
				// set becomes {7, 9}; with target null it becomes {7}.
				final Set<Integer> technicians = currentTechnicians(ticketId, trxName);
				if (current.assigned != null)
					technicians.remove(current.assigned);
				if (targetUserId != null)
					technicians.add(targetUserId);
				final int changed = DB.executeUpdateEx(
						"UPDATE adempiere.EKT_Ticket SET AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
								+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { targetUserId, principal.adUserId, ticketId }, trxName);
				if (changed != 1)
					throw new IllegalStateException("No fue posible actualizar el técnico principal");
				DB.executeUpdateEx("DELETE FROM adempiere.EKT_TaskTechnician WHERE EKT_Ticket_ID=?",
						new Object[] { ticketId }, trxName);
				for (final Integer technician : technicians)
					DB.executeUpdateEx(
							"INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?)",
							new Object[] { ticketId, technician }, trxName);
			}
			// Only called when someone is assigned, not when the slot is cleared.
			if (targetUserId != null)
				EurekaTasksService.advanceAssignedTicket(ticketId, principal.adUserId, trxName);
			// The event records the previous and new user ids, either of which may be null.
			DB.executeUpdateEx(
					"INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
							+ "EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,"
							+ "Updated,UpdatedBy) VALUES(nextval('adempiere.ekt_ticketevent_seq'),0,0,?,"
							+ "'TEAM_CHANGED',?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, previous, targetUserId,
							ownerMode ? "Responsable actualizado desde el tablero"
									: "Técnico principal actualizado desde el tablero",
							principal.adUserId, principal.adUserId },
					trxName);
			trx.commit(true);
		} catch (final Exception exception) {
			trx.rollback();
			if (exception instanceof RuntimeException)
				throw (RuntimeException) exception;
			throw new IllegalStateException("No fue posible reasignar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Reads and locks one ticket within the given transaction, limited by the caller's access
	 * scope. The ticket id binds placeholder 1 and the scope parameters bind from 2 on, matching
	 * their order in the SQL.
	 */
	private static TicketTeam lockVisibleTicket(final Principal principal, final int ticketId, final String trxName)
			throws SQLException {
		final AccessScope scope = EurekaTasksService.ticketScope(principal, "t");
		final String sql = "SELECT t.OwnerUser_ID,t.AssignedUser_ID,t.TicketType,t.ResolutionState,s.IsClosed "
				+ "FROM adempiere.EKT_Ticket t JOIN adempiere.EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " "
				+ "FOR UPDATE OF t";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, ticketId);
			for (int i = 0; i < scope.params.length; i++)
				ps.setObject(i + 2, scope.params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// A missing ticket and one outside the caller's scope give the same
				// SecurityException.
				if (!rs.next())
					throw new SecurityException("No tiene acceso al ticket indicado");
				final TicketTeam result = new TicketTeam();
				// getInt returns 0 for SQL NULL, so wasNull is what tells an unset owner from user
				// 0.
				int owner = rs.getInt(1);
				result.owner = rs.wasNull() ? null : owner;
				int assigned = rs.getInt(2);
				result.assigned = rs.wasNull() ? null : assigned;
				result.ticketType = rs.getString(3);
				result.resolutionState = rs.getString(4);
				// statusClosed holds the IsClosed flag of the ticket's status row, which
				// moveAssignment compares with "Y".
				result.statusClosed = rs.getString(5);
				return result;
			}
		}
	}

	/**
	 * Snapshot of the locked ticket's assignment and state, used only inside the write methods.
	 */
	private static final class TicketTeam {
		private Integer owner;
		private Integer assigned;
		private String ticketType;
		private String resolutionState;
		private String statusClosed;
	}

	/**
	 * Returns a mutable, insertion-ordered set sorted by user id, which moveAssignment edits in
	 * place.
	 */
	private static Set<Integer> currentTechnicians(final int ticketId, final String trxName) throws SQLException {
		final Set<Integer> result = new LinkedHashSet<Integer>();
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT AD_User_ID FROM adempiere.EKT_TaskTechnician WHERE EKT_Ticket_ID=? ORDER BY AD_User_ID",
				trxName)) {
			ps.setInt(1, ticketId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(rs.getInt(1));
			}
		}
		return result;
	}

	/**
	 * Same visibility rule as listVisiblePeople, but it returns only ids and reads through the
	 * write transaction.
	 */
	private static Set<Integer> visiblePeopleIds(final Principal principal, final String trxName) throws SQLException {
		final Set<Integer> result = new LinkedHashSet<Integer>();
		final String sql = "SELECT u.AD_User_ID FROM adempiere.AD_User u LEFT JOIN "
				+ "adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
				+ "AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
				+ "WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y' "
				+ "AND COALESCE(v.IsVisible,'Y')='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, principal.clientId);
			ps.setInt(2, principal.orgId);
			ps.setString(3, ENTITY_PERSON);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(rs.getInt(1));
			}
		}
		return result;
	}

	/**
	 * Matches tickets where any given person is owner, primary technician or team member. The id
	 * list is bound three times, so two ids add six parameters.
	 */
	private static void appendPeople(final StringBuilder sql, final List<Object> parameters,
			final WorkbenchFilter filter) {
		final List<Integer> ids = uniquePositive(filter.personIds, "personas");
		if (ids.isEmpty())
			return;
		sql.append(" AND (");
		appendInExpression(sql, parameters, "t.OwnerUser_ID", ids);
		sql.append(" OR ");
		appendInExpression(sql, parameters, "t.AssignedUser_ID", ids);
		sql.append(" OR EXISTS (SELECT 1 FROM adempiere.EKT_TaskTechnician tp WHERE "
				+ "tp.EKT_Ticket_ID=t.EKT_Ticket_ID AND ");
		appendInExpression(sql, parameters, "tp.AD_User_ID", ids);
		sql.append("))");
	}

	/**
	 * The column name also serves as the label in uniquePositive's error messages.
	 */
	private static void appendIn(final StringBuilder sql, final List<Object> parameters, final String column,
			final List<Integer> requested) {
		final List<Integer> ids = uniquePositive(requested, column);
		if (ids.isEmpty())
			return;
		sql.append(" AND ");
		appendInExpression(sql, parameters, column, ids);
	}

	/**
	 * Emits one placeholder per id and appends the ids in the same order, keeping SQL and
	 * parameters aligned.
	 */
	private static void appendInExpression(final StringBuilder sql, final List<Object> parameters,
			final String column, final List<Integer> ids) {
		sql.append(column).append(" IN (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0)
				sql.append(',');
			sql.append('?');
			parameters.add(ids.get(i));
		}
		sql.append(')');
	}

	/**
	 * Returns a new list, empty for null or empty input, otherwise the ids in first-seen order
	 * without duplicates. Null or non-positive entries fail: for example, [5, 5, 2] gives [5, 2]
	 * and [5, 0] throws.
	 */
	private static List<Integer> uniquePositive(final List<Integer> requested, final String label) {
		if (requested == null || requested.isEmpty())
			return new ArrayList<Integer>();
		if (requested.size() > MAX_FILTER_VALUES)
			throw new IllegalArgumentException("Demasiados valores en " + label);
		final Set<Integer> unique = new LinkedHashSet<Integer>();
		for (final Integer id : requested) {
			if (id == null || id.intValue() <= 0)
				throw new IllegalArgumentException("Clave inválida en " + label);
			unique.add(id);
		}
		return new ArrayList<Integer>(unique);
	}

	/**
	 * Runs every list check before any SQL is built and discards the results. Equal from and to
	 * dates are allowed; only from after to is rejected.
	 */
	private static void validateFilter(final WorkbenchFilter filter) {
		uniquePositive(filter.clientIds, "empresas");
		uniquePositive(filter.personIds, "personas");
		uniquePositive(filter.statusIds, "estados");
		if (filter.dateFrom != null && filter.dateTo != null && filter.dateFrom.after(filter.dateTo))
			throw new IllegalArgumentException("Rango de fechas inválido");
	}

	/**
	 * Trims and upper-cases in the root locale, so " person " becomes "PERSON"; null or any other
	 * value is rejected.
	 */
	private static String normalizeEntityType(final String value) {
		final String type = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
		if (!ENTITY_CLIENT.equals(type) && !ENTITY_PERSON.equals(type))
			throw new IllegalArgumentException("Tipo de visibilidad inválido");
		return type;
	}

	private static void validateVisibilityTarget(final Principal principal, final String type, final int id) {
		// PERSON may target user 0, while CLIENT must be positive; negative ids always fail.
		if (id < 0 || (ENTITY_CLIENT.equals(type) && id == 0))
			throw new IllegalArgumentException("Entidad inválida");
		// These lookups pass a null transaction, so they run outside the caller's write
		// transaction.
		final int count = ENTITY_CLIENT.equals(type)
				? DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=?", id)
				: DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
						+ "AND AD_Client_ID=0", id);
		if (count != 1)
			throw new IllegalArgumentException("Entidad inexistente");
		// Callers limited to one company may configure only their own source company.
		if (ENTITY_CLIENT.equals(type) && !principal.canViewAllClients && id != principal.sourceClientId)
			throw new SecurityException("No puede configurar otra compañía");
	}

	/**
	 * Non-numeric values, including null, give null; numbers are narrowed to int.
	 */
	private static Integer nullableNumber(final Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	private static void add(final List<Object> target, final Object[] values) {
		for (final Object value : values)
			target.add(value);
	}

	/**
	 * Every public method passes through here, directly or through requireSupport or requireAdmin,
	 * before it touches the database.
	 */
	private static void requirePrincipal(final Principal principal) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal))
			throw new SecurityException(EurekaTasksSecurity.ACCESS_DENIED_MESSAGE);
	}

	private static void requireSupport(final Principal principal) {
		requirePrincipal(principal);
		if (!principal.isSupport())
			throw new SecurityException("Sólo soporte puede consultar personas");
	}

	private static void requireAdmin(final Principal principal) {
		requirePrincipal(principal);
		if (!principal.isAdmin())
			throw new SecurityException("Sólo administración puede cambiar la configuración de Eureka Tasks");
	}

	/**
	 * Runs without a transaction and maps every row to an insertion-ordered map; all positional
	 * values bind from 1. An SQLException becomes an IllegalStateException whose message points to
	 * the schema migration.
	 */
	static List<Map<String, Object>> query(final String sql, final Object... values) {
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				final ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					final Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++)
						row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
					rows.add(row);
				}
			}
		} catch (final SQLException e) {
			throw new IllegalStateException(
					"No fue posible consultar la mesa de atención. Verifique la migración "
							+ "20261010_EurekaTasks_Administrative.",
					e);
		}
		return rows;
	}

}
