/*
 * Runs a validation step in front of the native movement confirmation. A movement gets a
 * responsible user, and only that user may mark each confirmation line as validated.
 * prepareForValidation assigns the user, prepares the movement, and stamps the confirmation with a
 * SHA-256 fingerprint of the movement lines. validateLine, validateAll and completeMovement then
 * each lock rows in the same order: movement, movement lines, confirmation, confirmation lines.
 * They re-check role access and refuse to go on if the fingerprint no longer matches.
 * requireCompletionAllowed re-checks all of this at completion time and completes the native
 * confirmation first.
 */
package org.compiere.model.inventory;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementConfirm;
import org.compiere.model.MMovementLine;
import org.compiere.model.MMovementLineConfirm;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.model.PO;
import org.compiere.model.production.ProductionAccess;
import org.compiere.model.production.ProductionPickingService;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Validation-first wrapper over native movement confirmation.
 */
public final class MovementValidationService {
	/**
	 * Optional column on M_Movement that holds the responsible AD_User_ID; when the column is not
	 * present, the completion hooks do nothing.
	 */
	private static final String VALIDATION_COLUMN = "AJ_ValidationUser_ID";
	/**
	 * A validated line's Description holds this prefix, then the responsible id, then "|" and a
	 * timestamp; validatedBy relies on this exact shape.
	 */
	private static final String VALIDATION_LINE_PREFIX = "AJ_VALIDATED_BY:";

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private MovementValidationService() {
	}

	/** One confirmation line of a movement with its validation state. */
	public record PendingLine(int movementId, int confirmId, int confirmLineId, int lineId, BigDecimal targetQty,
			BigDecimal confirmedQty, String status) {
	}

	/**
	 * One eligible responsible user, as offered to the caller by responsibleChoices.
	 */
	public record ResponsibleChoice(int userId, String name) {
	}

	/**
	 * Completion guard. It returns at once when the column does not exist or no responsible is
	 * stored. Otherwise it demands that the caller is the responsible user, that every line was
	 * validated by that user, and that the native confirmation ends Completed with all its lines
	 * processed.
	 */
	public static void requireCompletionAllowed(MMovement movement) {
		if (movement.get_ColumnIndex(VALIDATION_COLUMN) < 0) {
			return;
		}
		String trx = movement.get_TrxName();
		// Reads the stored responsible from the database instead of the loaded object. The row
		// lock is added only when a transaction exists, since FOR UPDATE needs one.
		int responsible = DB.getSQLValueEx(trx, "SELECT COALESCE(" + VALIDATION_COLUMN
				+ ",0) FROM adempiere.M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=?"
				+ (trx == null ? "" : " FOR UPDATE"), movement.get_ID(), movement.getAD_Client_ID());
		// DB.getSQLValueEx returns -1 when no row matches, so a negative value means the movement
		// is gone or belongs to another client.
		if (responsible < 0) {
			throw fail("Movimiento no disponible.");
		}
		// If the database value differs from the in-memory one, someone reassigned the movement
		// after this object was loaded, and completing on stale data is refused.
		if (responsible != movement.get_ValueAsInt(VALIDATION_COLUMN)) {
			throw fail("El responsable del movimiento cambió. Recargue el documento antes de continuar.");
		}
		// A zero responsible means the movement never entered validation, so native completion
		// goes ahead unchanged.
		if (responsible <= 0) {
			return;
		}
		requireTransaction(trx);
		requireSession(movement.getCtx(), movement);
		requireMovement(movement.getCtx(), movement, true);
		requireValidationColumn(movement, false);
		requireResponsible(movement.getCtx(), responsible, movement.getAD_Client_ID(), movement.getAD_Org_ID(), false,
				trx);
		lockLines(movement, trx);
		if (Env.getAD_User_ID(movement.getCtx()) != responsible) {
			throw fail("Solo el responsable asignado puede completar este movimiento.");
		}
		MMovementConfirm confirmation = findConfirmation(movement);
		// The fingerprint marker is written only by resetPendingConfirmation, so a confirmation
		// without it was never prepared by this service.
		if (confirmation == null || confirmation.getDescription() == null
				|| !confirmation.getDescription().startsWith("AJ_VALIDATION_FP:")) {
			throw fail("El movimiento requiere una confirmación nativa validada.");
		}
		lockConfirmation(confirmation, trx);
		requireConfirmationAccess(movement.getCtx(), movement, confirmation, true);
		requireSnapshot(movement, confirmation);
		if (!allConfirmed(confirmation, responsible)) {
			throw fail("Todas las líneas deben estar validadas antes de completar.");
		}
		// An already processed confirmation is accepted only if it is Completed. An unprocessed
		// one is completed here and saved in the caller's transaction.
		if (!confirmation.isProcessed()) {
			if (!confirmation.processIt(MMovementConfirm.ACTION_Complete)
					|| !MMovementConfirm.DOCSTATUS_Completed.equals(confirmation.getDocStatus())) {
				throw fail("No fue posible completar la confirmación nativa: " + confirmation.getProcessMsg());
			}
			confirmation.saveEx(trx);
		} else if (!MMovementConfirm.DOCSTATUS_Completed.equals(confirmation.getDocStatus())) {
			throw fail("La confirmación nativa no está completada.");
		}
		// Checked again after processIt, in case completing the confirmation changed the movement
		// lines the fingerprint covers.
		requireSnapshot(movement, confirmation);
		for (MMovementLineConfirm line : confirmation.getLines(true)) {
			if (!line.isProcessed() || !validatedBy(line, responsible)) {
				throw fail("La confirmación nativa no procesó todas las líneas validadas.");
			}
		}
	}

	/**
	 * After completion, hands the movement to ProductionPickingService, but only if at least one
	 * of its lines has an active allocation row in the same client and org. It is skipped when the
	 * column, the responsible or the allocation table is missing.
	 */
	public static void applyCompletedPickingDestinations(MMovement movement) {
		if (movement.get_ColumnIndex(VALIDATION_COLUMN) < 0 || movement.get_ValueAsInt(VALIDATION_COLUMN) <= 0
				|| MTable.getTable_ID("AJ_ProductionMoveAllocation") <= 0) {
			return;
		}
		int allocation = DB.getSQLValueEx(movement.get_TrxName(), "SELECT 1 FROM adempiere."
				+ "AJ_ProductionMoveAllocation" + " WHERE M_MovementLine_ID IN "
				+ "(SELECT M_MovementLine_ID FROM adempiere.M_MovementLine WHERE M_Movement_ID=?) "
				+ "AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' LIMIT 1", movement.get_ID(),
				movement.getAD_Client_ID(), movement.getAD_Org_ID());
		// getSQLValueEx gives 1 when a row exists and -1 when none does, so only a real match
		// triggers the call.
		if (allocation > 0) {
			ProductionPickingService.applyCompletedDestinations(movement.getCtx(), movement, movement.get_TrxName());
		}
	}

	/**
	 * Assigns the responsible and makes the movement ready for line validation. The caller must
	 * pass its own transaction, and it must be the movement's transaction. Returns the single
	 * active confirmation, created if needed.
	 */
	public static MMovementConfirm prepareForValidation(Properties ctx, MMovement movement, int responsibleUserId,
			String trxName) {
		requireTransaction(trxName);
		if (movement == null || movement.get_ID() <= 0) {
			throw fail("Movimiento no encontrado.");
		}
		if (!trxName.equals(movement.get_TrxName())) {
			throw fail("La transacción del movimiento no coincide con la validación.");
		}
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, true);
		MUser responsible = requireResponsible(ctx, responsibleUserId, movement.getAD_Client_ID(),
				movement.getAD_Org_ID(),
				false, trxName);
		// Locks the movement row and then reloads it. Every check after the reload runs on the
		// locked state, not on what the caller loaded earlier.
		DB.getSQLValueEx(trxName,
				"SELECT M_Movement_ID FROM adempiere.M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE",
				movement.get_ID(), movement.getAD_Client_ID());
		if (!movement.load(trxName)) {
			throw fail("Movimiento no disponible.");
		}
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, true);
		lockLines(movement, trxName);
		int previousResponsible = movement.get_ValueAsInt(VALIDATION_COLUMN);
		MMovementConfirm existingConfirmation = findConfirmation(movement);
		// A responsible can only be replaced while no confirmation exists. Once one exists, only
		// the same user may call this again, which makes repeat calls idempotent.
		if (existingConfirmation != null && previousResponsible > 0 && previousResponsible != responsible.get_ID()) {
			throw fail("El movimiento ya tiene otro responsable de validación.");
		}
		// Set in memory only; it reaches the database at the final saveEx, so any failure below
		// leaves the stored responsible unchanged.
		movement.set_ValueOfColumn(VALIDATION_COLUMN, responsible.get_ID());
		if (movement.getDocStatus().equals(MMovement.DOCSTATUS_Completed) || movement.isProcessed()) {
			throw fail("El movimiento ya está completado.");
		}
		// Prepare runs only when the movement is not yet In Progress. It must succeed and leave
		// the status In Progress; otherwise the native process message is reported.
		if (!MMovement.DOCSTATUS_InProgress.equals(movement.getDocStatus())
				&& (!movement.processIt(MMovement.ACTION_Prepare) || !MMovement.DOCSTATUS_InProgress
						.equals(movement.getDocStatus()))) {
			throw fail("No fue posible preparar el movimiento: " + movement.getProcessMsg());
		}

		// Decided before preparing. The lookup after preparing may find a confirmation that the
		// prepare step created, and that one still counts as new.
		boolean newlyCreated = existingConfirmation == null;
		requireColumns(ctx, MMovementConfirm.Table_Name, true, "M_Movement_ID", "Description");
		requireColumns(ctx, MMovementLineConfirm.Table_Name, true, "M_MovementLine_ID", "TargetQty", "ConfirmedQty",
				"Description");
		MMovementConfirm confirmation = findConfirmation(movement);
		if (confirmation == null) {
			confirmation = MMovementConfirm.create(movement, false);
		}
		requireConfirmationAccess(ctx, movement, confirmation, true);
		// A new confirmation, or one whose lines are unprocessed, not yet validated and with
		// ConfirmedQty equal to TargetQty, is reset and re-stamped. Any other confirmation is kept only if its
		// fingerprint still matches.
		if (newlyCreated || untouchedNativeConfirmation(confirmation)) {
			resetPendingConfirmation(movement, confirmation, trxName);
		} else {
			// An already used confirmation is kept only while it still matches the movement lines.
			requireSnapshot(movement, confirmation);
		}
		// DocAction is set to Complete so the movement's next native action is completion.
		movement.setDocAction(MMovement.ACTION_Complete);
		movement.saveEx(trxName);
		return confirmation;
	}

	/**
	 * Marks one confirmation line as validated by the current user. It sets ConfirmedQty to
	 * TargetQty and writes the validation Description. Returns true once every line of the
	 * confirmation is validated by the responsible.
	 */
	public static boolean validateLine(Properties ctx, int movementId, int confirmationLineId, String trxName) {
		requireTransaction(trxName);
		MMovement movement = new MMovement(ctx, movementId, trxName);
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, false);
		int responsible = movement.get_ValueAsInt(VALIDATION_COLUMN);
		// Checked before locking so that unauthorized callers never take row locks; it is checked
		// again on the reloaded row below.
		if (responsible <= 0 || responsible != Env.getAD_User_ID(ctx)) {
			throw fail("Solo el responsable asignado puede validar esta línea.");
		}
		DB.getSQLValueEx(trxName,
				"SELECT M_Movement_ID FROM adempiere.M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE",
				movementId, movement.getAD_Client_ID());
		if (!movement.load(trxName)) {
			throw fail("Movimiento no disponible.");
		}
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		if (movement.get_ValueAsInt(VALIDATION_COLUMN) != Env.getAD_User_ID(ctx)) {
			throw fail("Solo el responsable asignado puede validar esta línea.");
		}
		requireResponsible(ctx, responsible, movement.getAD_Client_ID(), movement.getAD_Org_ID(), false, trxName);
		lockLines(movement, trxName);

		MMovementConfirm confirmation = findConfirmation(movement);
		if (confirmation == null) {
			throw fail("La confirmación ya no está pendiente.");
		}
		lockConfirmation(confirmation, trxName);
		requireConfirmationAccess(ctx, movement, confirmation, true);
		// Locks the target line by id before it is loaded. The ownership test below then rejects
		// lines that belong to another confirmation.
		DB.getSQLValueEx(trxName,
				"SELECT M_MovementLineConfirm_ID FROM adempiere.M_MovementLineConfirm "
						+ "WHERE M_MovementLineConfirm_ID=? AND AD_Client_ID=? FOR UPDATE",
				confirmationLineId, movement.getAD_Client_ID());
		MMovementLineConfirm lineConfirm = new MMovementLineConfirm(ctx, confirmationLineId, trxName);
		if (lineConfirm.get_ID() <= 0 || lineConfirm.getM_MovementConfirm_ID() != confirmation.get_ID()) {
			throw fail("La línea de confirmación no pertenece al movimiento.");
		}
		ProductionAccess.requireRecord(ctx, lineConfirm, true);
		requireColumns(ctx, MMovementLineConfirm.Table_Name, true, "ConfirmedQty", "Description");
		MMovementLine line = lineConfirm.getLine();
		// Makes sure the source line still has the quantity that was copied into TargetQty at
		// preparation, then checks that the whole movement still matches its fingerprint.
		requireFingerprint(line, lineConfirm);
		requireSnapshot(movement, confirmation);

		if (movement.isProcessed()) {
			throw fail("El movimiento ya está completado.");
		}
		// Validating twice does nothing: an already validated line is not saved again, so its
		// timestamp and UpdatedBy stay as they are.
		if (!validatedBy(lineConfirm, responsible)) {
			lineConfirm.setConfirmedQty(lineConfirm.getTargetQty());
			markValidated(lineConfirm, responsible);
			lineConfirm.saveEx(trxName);
		}
		return allConfirmed(confirmation, responsible);
	}

	/**
	 * Validates every line that the responsible has not yet validated and returns how many were
	 * changed. It returns 0 when all lines were already validated.
	 */
	public static int validateAll(Properties ctx, int movementId, String trxName) {
		requireTransaction(trxName);
		MMovement movement = new MMovement(ctx, movementId, trxName);
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, false);
		int responsible = movement.get_ValueAsInt(VALIDATION_COLUMN);
		if (responsible <= 0 || responsible != Env.getAD_User_ID(ctx)) {
			throw fail("Solo el responsable asignado puede validar estas líneas.");
		}
		DB.getSQLValueEx(trxName,
				"SELECT M_Movement_ID FROM adempiere.M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE",
				movementId, movement.getAD_Client_ID());
		if (!movement.load(trxName)) {
			throw fail("Movimiento no disponible.");
		}
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, false);
		if (movement.isProcessed()) {
			throw fail("El movimiento ya está completado.");
		}
		// Compares the reloaded value with the value read before the lock, so a reassignment in
		// between is refused.
		if (movement.get_ValueAsInt(VALIDATION_COLUMN) != responsible) {
			throw fail("El responsable del movimiento ha cambiado.");
		}
		requireResponsible(ctx, responsible, movement.getAD_Client_ID(), movement.getAD_Org_ID(), false, trxName);
		requireColumns(ctx, MMovementLineConfirm.Table_Name, true, "ConfirmedQty", "Description");
		lockLines(movement, trxName);
		MMovementConfirm confirmation = findConfirmation(movement);
		if (confirmation == null) {
			throw fail("La confirmación ya no está pendiente.");
		}
		lockConfirmation(confirmation, trxName);
		requireConfirmationAccess(ctx, movement, confirmation, true);
		requireSnapshot(movement, confirmation);
		int count = 0;
		// Each line is saved separately in the caller's transaction. An exception part way leaves
		// that transaction for the caller to roll back.
		for (MMovementLineConfirm line : confirmation.getLines(true)) {
			if (!validatedBy(line, responsible)) {
				line.setConfirmedQty(line.getTargetQty());
				markValidated(line, responsible);
				line.saveEx(trxName);
				count++;
			}
		}
		return count;
	}

	/**
	 * Completes the movement through the native Complete action, but only after the same locks,
	 * access checks and fingerprint check pass, and only if every line is validated.
	 */
	public static void completeMovement(Properties ctx, int movementId, String trxName) {
		requireTransaction(trxName);
		MMovement movement = new MMovement(ctx, movementId, trxName);
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, false);
		int responsible = movement.get_ValueAsInt(VALIDATION_COLUMN);
		if (responsible <= 0 || responsible != Env.getAD_User_ID(ctx)) {
			throw fail("Solo el responsable asignado puede completar este movimiento.");
		}
		DB.getSQLValueEx(trxName,
				"SELECT M_Movement_ID FROM adempiere.M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE",
				movementId, movement.getAD_Client_ID());
		if (!movement.load(trxName)) {
			throw fail("Movimiento no disponible.");
		}
		requireSession(ctx, movement);
		requireMovement(ctx, movement, true);
		requireValidationColumn(movement, false);
		lockLines(movement, trxName);
		MMovementConfirm confirmation = findConfirmation(movement);
		if (confirmation == null) {
			throw fail("La confirmación ya no está pendiente.");
		}
		lockConfirmation(confirmation, trxName);
		requireConfirmationAccess(ctx, movement, confirmation, true);
		requireSnapshot(movement, confirmation);
		if (!allConfirmed(confirmation, responsible)) {
			throw fail("Todas las líneas deben estar validadas antes de completar.");
		}
		// A movement that is already processed is not processed again. It must still report
		// Completed, otherwise the call fails.
		if (!movement.isProcessed() && !movement.processIt(MMovement.ACTION_Complete)) {
			throw fail("No fue posible completar el movimiento: " + movement.getProcessMsg());
		}
		if (!MMovement.DOCSTATUS_Completed.equals(movement.getDocStatus())) {
			throw fail("El movimiento quedó pendiente de completar.");
		}
		movement.saveEx(trxName);
	}

	/** Returns the confirmation lines of the movement with their validation state. */
	public static List<PendingLine> pending(Properties ctx, int movementId, String trxName) {
		MMovement movement = new MMovement(ctx, movementId, trxName);
		requireSession(ctx, movement);
		requireMovement(ctx, movement, false);
		requireValidationColumn(movement, false);
		MMovementConfirm confirmation = findConfirmation(movement);
		if (confirmation == null) {
			return Collections.emptyList();
		}
		requireConfirmationAccess(ctx, movement, confirmation, false);
		int responsible = movement.get_ValueAsInt(VALIDATION_COLUMN);
		// Users other than the assigned responsible may not see the lines of an assigned movement.
		if (responsible > 0 && responsible != Env.getAD_User_ID(ctx)) {
			throw fail("El movimiento está asignado a otro responsable.");
		}
		List<PendingLine> result = new ArrayList<>();
		for (MMovementLineConfirm line : confirmation.getLines(true)) {
			result.add(new PendingLine(movementId, confirmation.get_ID(), line.get_ID(), line.getM_MovementLine_ID(),
					line.getTargetQty(), line.getConfirmedQty(),
					validatedBy(line, responsible) ? "Validado" : "Pendiente"));
		}
		return result;
	}

	/**
	 * Lists the users who could be assigned as responsible. The session role must be able to read
	 * AD_User and its Name column.
	 */
	public static List<ResponsibleChoice> responsibleChoices(Properties ctx, int clientId, int orgId) {
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(MUser.Table_ID, true)
				|| !role.isColumnAccess(MUser.Table_ID, MColumn.getColumn_ID(MUser.Table_Name, MUser.COLUMNNAME_Name),
						true)) {
			throw fail("El rol no puede consultar responsables.");
		}
		return eligibleResponsibleChoices(ctx, clientId, orgId, 0, null);
	}

	/**
	 * Finds users of the client whose active roles pass authorizedValidationRole for orgId. With a
	 * positive userId it looks only at that user, which is how requireResponsible checks a single
	 * candidate.
	 */
	private static List<ResponsibleChoice> eligibleResponsibleChoices(Properties ctx, int clientId, int orgId,
			int userId, String trx) {
		MRole sender = MRole.getDefault(ctx, false);
		// The session must be in the requested client and have read access to the org; otherwise
		// nothing is queried.
		if (sender == null || clientId != Env.getAD_Client_ID(ctx) || !sender.isOrgAccess(orgId, false)) {
			throw fail("Compañía u organización no disponible para el rol.");
		}
		/*
		 * addAccessSQL limits the candidates to users visible to the session role; each candidate's own
		 * role is then checked through MRole.
		 */
		String sql = sender.addAccessSQL("SELECT u.AD_User_ID,u.Name,r.AD_Role_ID,r.IsUseUserOrgAccess "
				+ "FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE u.AD_Client_ID=? AND u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y' "
				+ "AND r.AD_Client_ID=?" + (userId > 0 ? " AND u.AD_User_ID=?" : ""), "u", true, false)
				+ " ORDER BY u.Name,u.AD_User_ID,r.AD_Role_ID";
		// LinkedHashMap keeps the name-ordered result and holds each user once, even when the user
		// has several roles.
		Map<Integer, ResponsibleChoice> choices = new LinkedHashMap<>();
		Map<String, Boolean> permissions = new HashMap<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, clientId);
			ps.setInt(2, clientId);
			if (userId > 0) {
				ps.setInt(3, userId);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int candidate = rs.getInt(1);
					int roleId = rs.getInt(3);
					// A user already accepted through an earlier role is skipped. A user whose
					// earlier roles failed keeps being tested with later roles.
					if (choices.containsKey(candidate)) {
						continue;
					}
					// Cache key for a role's verdict. When the role uses user org access, the
					// result depends on the user, so the user id is part of the key. For example,
					// role 50 with it gives "50_1001"; without it, every user shares "50_0".
					String key = roleId + "_" + ("Y".equals(rs.getString(4)) ? candidate : 0);
					Boolean allowed = permissions.get(key);
					if (allowed == null) {
						MRole role = MRole.get(ctx, roleId, candidate, false);
						allowed = authorizedValidationRole(role, orgId);
						permissions.put(key, allowed);
					}
					if (allowed) {
						choices.put(candidate, new ResponsibleChoice(candidate, rs.getString(2)));
					}
				}
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible cargar responsables.", error);
		}
		return new ArrayList<>(choices.values());
	}

	/**
	 * True when the candidate's role can see the movement window and org, read the movement and
	 * its validation column, write the confirmation fields this service writes, and read the
	 * fields it checks.
	 */
	private static boolean authorizedValidationRole(MRole role, int orgId) {
		// Every predicate is evaluated for the candidate's role, not the session role.
		int window = MTable.get(role.getCtx(), MMovement.Table_ID).getAD_Window_ID();
		return role.isOrgAccess(orgId, true)
				&& window > 0
				&& Boolean.TRUE.equals(role.getWindowAccess(window))
				&& role.isTableAccess(MMovement.Table_ID, false)
				&& roleColumns(role, MMovement.Table_Name, false, VALIDATION_COLUMN)
				&& roleColumns(role, MMovementConfirm.Table_Name, true, "M_Movement_ID", "Description")
				&& roleColumns(role, MMovementLineConfirm.Table_Name, true, "ConfirmedQty", "Description")
				&& roleColumns(role, MMovementLineConfirm.Table_Name, false, "M_MovementLine_ID", "TargetQty",
						"UpdatedBy", "Processed")
				&& roleColumns(role, MMovementLine.Table_Name, false, "M_Product_ID", "MovementQty",
						"M_Locator_ID", "M_LocatorTo_ID", "M_AttributeSetInstance_ID", "M_AttributeSetInstanceTo_ID");
	}

	/**
	 * isTableAccess and isColumnAccess take a read-only flag, so write is passed negated:
	 * write=true asks for read-write access. An unknown table or column counts as no access.
	 */
	private static boolean roleColumns(MRole role, String tableName, boolean write, String... columns) {
		int table = MTable.getTable_ID(tableName);
		if (table <= 0 || !role.isTableAccess(table, !write)) {
			return false;
		}
		for (String name : columns) {
			int column = MColumn.getColumn_ID(tableName, name);
			if (column <= 0 || !role.isColumnAccess(table, column, !write)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the only active, non-reversal confirmation, or null when there is none. More than
	 * one such confirmation is treated as an error rather than picking one.
	 */
	private static MMovementConfirm findConfirmation(MMovement movement) {
		MMovementConfirm[] confirmations = movement.getConfirmations(true);
		MMovementConfirm selected = null;
		for (MMovementConfirm confirmation : confirmations) {
			if (confirmation.isActive() && !confirmation.isReversal()) {
				if (selected != null) {
					throw fail("El movimiento tiene confirmaciones activas ambiguas.");
				}
				selected = confirmation;
			}
		}
		return selected;
	}

	/**
	 * Resets every confirmation line to "nothing confirmed". For a line with MovementQty 5 it sets
	 * TargetQty 5, ConfirmedQty 0 and DifferenceQty 5, unprocessed. It then sets the header back
	 * to Drafted and stamps it with the current fingerprint.
	 */
	private static void resetPendingConfirmation(MMovement movement, MMovementConfirm confirmation, String trx) {
		for (MMovementLineConfirm line : confirmation.getLines(true)) {
			MMovementLine source = line.getLine();
			requireFingerprint(source, line);
			line.setTargetQty(source.getMovementQty());
			line.setConfirmedQty(Env.ZERO);
			line.setDifferenceQty(source.getMovementQty());
			line.setProcessed(false);
			line.saveEx(trx);
		}
		confirmation.setProcessed(false);
		confirmation.setDocStatus(MMovementConfirm.DOCSTATUS_Drafted);
		confirmation.setDocAction(MMovementConfirm.ACTION_Complete);
		confirmation.setDescription("AJ_VALIDATION_FP:" + fingerprint(movement));
		confirmation.saveEx(trx);
	}

	/**
	 * All four conditions must hold. Including the "|" in the prefix stops responsible 100 from
	 * matching a description written for 1000, because "AJ_VALIDATED_BY:100|" is not a prefix of
	 * "AJ_VALIDATED_BY:1000|".
	 */
	private static boolean validatedBy(MMovementLineConfirm line, int responsible) {
		return responsible > 0 && line.isFullyConfirmed() && line.getUpdatedBy() == responsible
				&& line.getDescription() != null
				&& line.getDescription().startsWith(VALIDATION_LINE_PREFIX + responsible + "|");
	}

	/**
	 * Only sets Description. The UpdatedBy that validatedBy checks comes from the save performed
	 * in the caller's context.
	 */
	private static void markValidated(MMovementLineConfirm line, int responsible) {
		line.setDescription(VALIDATION_LINE_PREFIX + responsible + "|" + new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * A confirmation without lines returns false, so an empty movement can never count as fully
	 * validated.
	 */
	private static boolean allConfirmed(MMovementConfirm confirmation, int responsible) {
		MMovementLineConfirm[] lines = confirmation.getLines(true);
		if (lines.length == 0) {
			return false;
		}
		for (MMovementLineConfirm line : lines) {
			if (!validatedBy(line, responsible)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when there is at least one line and every line is unprocessed, not validated by
	 * this service, with ConfirmedQty equal to TargetQty. No line may show a partial confirmation.
	 */
	private static boolean untouchedNativeConfirmation(MMovementConfirm confirmation) {
		MMovementLineConfirm[] lines = confirmation.getLines(true);
		if (lines.length == 0) {
			return false;
		}
		for (MMovementLineConfirm line : lines) {
			if (line.isProcessed() || line.getConfirmedQty() == null
					|| line.getConfirmedQty().compareTo(line.getTargetQty()) != 0
					|| (line.getDescription() != null && line.getDescription().startsWith(VALIDATION_LINE_PREFIX))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that a confirmation line still points at this movement line and that MovementQty
	 * equals the stored TargetQty. compareTo ignores scale, so 5 and 5.00 are equal.
	 */
	private static void requireFingerprint(MMovementLine line, MMovementLineConfirm confirmation) {
		if (line == null || line.get_ID() != confirmation.getM_MovementLine_ID()
				|| line.getMovementQty().compareTo(confirmation.getTargetQty()) != 0) {
			throw fail("El movimiento cambió después de preparar la validación.");
		}
	}

	/**
	 * Builds one entry per line from id, product, quantity, both locators and both attribute set
	 * instances, and hashes the whole string with SHA-256 into lowercase hex. Sorting by id makes
	 * the result independent of the order in which the lines are loaded.
	 */
	private static String fingerprint(MMovement movement) {
		StringBuilder value = new StringBuilder();
		MMovementLine[] lines = movement.getLines(true);
		Arrays.sort(lines, Comparator.comparingInt(PO::get_ID));
		for (MMovementLine line : lines) {
			value.append(line.get_ID()).append('|').append(line.getM_Product_ID()).append('|')
					.append(line.getMovementQty().stripTrailingZeros().toPlainString()).append('|')
					.append(line.getM_Locator_ID()).append('|').append(line.getM_LocatorTo_ID()).append('|')
					.append(line.getM_AttributeSetInstance_ID()).append('|')
					.append(line.getM_AttributeSetInstanceTo_ID()).append(';');
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(value.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Recomputes the fingerprint from the current lines. It accepts a Description that is exactly
	 * the marker, or the marker followed by " | " and more text.
	 */
	private static void requireSnapshot(MMovement movement, MMovementConfirm confirmation) {
		String expected = "AJ_VALIDATION_FP:" + fingerprint(movement);
		String description = confirmation.getDescription();
		if (description == null || !(description.equals(expected)
				|| description.startsWith(expected + " | "))) {
			throw fail("El movimiento cambió después de preparar la validación.");
		}
	}

	/**
	 * Locks the confirmation header and reloads it, then locks its lines in id order. The loop
	 * only drains the result set; the rows themselves are not used.
	 */
	private static void lockConfirmation(MMovementConfirm confirmation, String trx) {
		DB.getSQLValueEx(trx,
				"SELECT M_MovementConfirm_ID FROM adempiere.M_MovementConfirm WHERE M_MovementConfirm_ID=? FOR UPDATE",
				confirmation.get_ID());
		if (!confirmation.load(trx)) {
			throw fail("La confirmación ya no está disponible.");
		}
		try (PreparedStatement ps = DB.prepareStatement("SELECT M_MovementLineConfirm_ID FROM adempiere."
				+ MMovementLineConfirm.Table_Name
				+ " WHERE M_MovementConfirm_ID=? ORDER BY M_MovementLineConfirm_ID FOR UPDATE", trx)) {
			ps.setInt(1, confirmation.get_ID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
				}
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible bloquear la confirmación del movimiento.", error);
		}
	}

	/**
	 * Locks all lines of the movement in ascending id order, so that callers of this service take
	 * these locks in the same order.
	 */
	private static void lockLines(MMovement movement, String trx) {
		try (PreparedStatement ps = DB.prepareStatement("SELECT M_MovementLine_ID FROM adempiere."
				+ MMovementLine.Table_Name + " WHERE M_Movement_ID=? ORDER BY M_MovementLine_ID FOR UPDATE", trx)) {
			ps.setInt(1, movement.get_ID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
				}
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible bloquear las líneas del movimiento.", error);
		}
	}

	/**
	 * The user must exist, be active and be in the client. The session role must be able to read
	 * that user record and the org, and the user must appear in the eligible list for the org.
	 * Otherwise the call fails.
	 */
	private static MUser requireResponsible(Properties ctx, int userId, int clientId, int orgId, boolean write,
			String trx) {
		MUser user = new MUser(ctx, userId, trx);
		MRole role = MRole.getDefault(ctx, false);
		if (user.get_ID() <= 0 || !user.isActive() || user.getAD_Client_ID() != clientId || role == null
				|| !role.isRecordAccess(MUser.Table_ID, user.get_ID(), !write) || !role.isOrgAccess(orgId, write)
				|| eligibleResponsibleChoices(ctx, clientId, orgId, userId, trx).isEmpty()) {
			throw fail("Responsable inválido o no autorizado para esta organización.");
		}
		return user;
	}

	/**
	 * Checks record access on the confirmation and each of its lines. Each line's source must be
	 * readable and must belong to this movement; a confirmation referring to another movement's
	 * line fails.
	 */
	private static void requireConfirmationAccess(Properties ctx, MMovement movement,
			MMovementConfirm confirmation, boolean write) {
		ProductionAccess.requireRecord(ctx, confirmation, write);
		requireColumns(ctx, MMovementConfirm.Table_Name, false, "M_Movement_ID", "Description", "Processed");
		requireColumns(ctx, MMovementLineConfirm.Table_Name, false, "M_MovementLine_ID", "TargetQty",
				"ConfirmedQty", "Processed", "UpdatedBy");
		requireColumns(ctx, MMovementLine.Table_Name, false, "M_Product_ID", "MovementQty",
				"M_Locator_ID", "M_LocatorTo_ID", "M_AttributeSetInstance_ID", "M_AttributeSetInstanceTo_ID");
		for (MMovementLineConfirm line : confirmation.getLines(true)) {
			ProductionAccess.requireRecord(ctx, line, write);
			MMovementLine source = line.getLine();
			ProductionAccess.requireRecord(ctx, source, false);
			if (source.getM_Movement_ID() != movement.get_ID()) {
				throw fail("La confirmación contiene una línea ajena al movimiento.");
			}
		}
	}

	/**
	 * Same rule as roleColumns, applied to the session role, but it throws instead of returning
	 * false.
	 */
	private static void requireColumns(Properties ctx, String tableName, boolean write, String... columns) {
		MRole role = MRole.getDefault(ctx, false);
		int table = MTable.getTable_ID(tableName);
		if (role == null || table <= 0 || !role.isTableAccess(table, !write)) {
			throw fail("Su rol no permite acceder a la confirmación del movimiento.");
		}
		for (String name : columns) {
			int column = MColumn.getColumn_ID(tableName, name);
			if (column <= 0 || !role.isColumnAccess(table, column, !write)) {
				throw fail("Su rol no permite acceder a un campo de la confirmación.");
			}
		}
	}

	/**
	 * Besides the client and record checks, the role needs window access to movements. A null
	 * access means no access; read-only access (false) is enough only when write is false.
	 */
	private static void requireMovement(Properties ctx, MMovement movement, boolean write) {
		if (movement.get_ID() <= 0 || movement.getAD_Client_ID() != Env.getAD_Client_ID(ctx)) {
			throw fail("Movimiento no disponible.");
		}
		ProductionAccess.requireRecord(ctx, movement, write);
		MRole role = MRole.getDefault(ctx, false);
		MTable table = MTable.get(ctx, MMovement.Table_ID);
		Boolean access = role.getWindowAccess(table.getAD_Window_ID());
		if (table.getAD_Window_ID() <= 0 || access == null || write && !Boolean.TRUE.equals(access)) {
			throw fail("Su rol no permite esta acción en la ventana de movimientos.");
		}
	}

	private static void requireSession(Properties ctx, MMovement movement) {
		if (Env.getAD_Client_ID(ctx) != movement.getAD_Client_ID()) {
			throw fail("La sesión no pertenece a la compañía del movimiento.");
		}
	}

	/**
	 * The validation column must exist on M_Movement, and the session role must be able to read
	 * it, or write it when write is true.
	 */
	private static void requireValidationColumn(MMovement movement, boolean write) {
		int column = MColumn.getColumn_ID(MMovement.Table_Name, VALIDATION_COLUMN);
		MRole role = MRole.getDefault(movement.getCtx(), false);
		if (column <= 0 || role == null || !role.isColumnAccess(MMovement.Table_ID, column, !write)) {
			throw fail("Falta permiso para el responsable de validación.");
		}
	}

	/**
	 * Blank names count as no transaction, so every change stays inside the caller's transaction.
	 */
	private static void requireTransaction(String trx) {
		if (trx == null || trx.trim().isEmpty()) {
			throw fail("La validación requiere una transacción del llamador.");
		}
	}

	private static AdempiereException fail(String message) {
		return new AdempiereException(message);
	}
}
