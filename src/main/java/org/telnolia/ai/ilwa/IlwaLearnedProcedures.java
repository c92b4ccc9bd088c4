/*
 * Turns one successful, user-approved commercial operation receipt into a stored recipe of typed
 * steps, lists the recipes a user may run, and lets a system-level administrator copy a private
 * recipe to company or global scope. Recipes are parsed from strict JSON into Step and TypedRecipe
 * values, and their canonical JSON is hashed; that hash is stored beside the JSON and recomputed
 * on read, so a row whose JSON and hash disagree is skipped or refused. Learning and promotion
 * each run in one transaction, lock what they read, insert with ON CONFLICT DO NOTHING and then
 * reload, so a repeated call returns the same row marked as replayed. The two user listing methods
 * also recheck each recipe against the caller's table permissions.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Recetas tipadas, certificadas por un recibo real y promovidas con autoridad de administrador aparte. */
public final class IlwaLearnedProcedures {
	/** Acciones comerciales reconocidas. */
	public enum Action { SALES_CREATE_APPROVED, ORDER_PREPARE, ORDER_COMPLETE, ORDER_REACTIVATE, ORDER_REVISE,
		DELIVERY_CREATE, DELIVERY_COMPLETE, INVOICE_ORDER, INVOICE_DELIVERY, INVOICE_COMPLETE, ADDRESS_CREATE,
		PRODUCT_CREATE, PRICE_CREATE, DTE_REQUEST, PDF_REQUEST }
	/** Objetos comerciales aceptados. */
	public enum ObjectKind { ORDER, DELIVERY, INVOICE, ADDRESS, PRODUCT, PRICE }
	/** Roles tipados permitidos en una receta. */
	public enum ParameterRole { TARGET_RECORD, SOURCE_RECORD, CUSTOMER, SHIPPING_ADDRESS, BILLING_ADDRESS, WAREHOUSE,
		DOCUMENT_TYPE, PRICE_LIST, PRODUCT, UOM, QUANTITY, UNIT_PRICE, PERCENTAGE, REVISION, OUTPUT_FORMAT }
	/** Alcance permitido por el esquema. */
	public enum Scope { USER, COMPANY, GLOBAL }
	/**
	 * One typed action on one kind of commercial object with a set of parameter roles. The
	 * constructor rejects nulls and duplicate roles, then runs validateStep, so every Step
	 * instance already fits its action.
	 */
	public static final class Step {
		/**
		 * parameters keeps the order the roles were given in and cannot be modified through this
		 * field.
		 */
		public final Action action; public final ObjectKind object; public final Set<ParameterRole> parameters;
		public Step(Action action, ObjectKind object, ParameterRole... parameters) {
			if (action == null || object == null || parameters == null) throw new IllegalArgumentException("Acción, objeto y parámetros tipados son obligatorios.");
			LinkedHashSet<ParameterRole> roles = new LinkedHashSet<>();
			// A null role or a repeated role fails here, before validateStep runs. For example,
			// ORDER_COMPLETE with TARGET_RECORD given twice is rejected.
			for (ParameterRole role : parameters) if (role == null || !roles.add(role)) throw new IllegalArgumentException("Los roles de parámetros deben ser únicos y tipados.");
			validateStep(action, object, roles);
			this.action = action; this.object = object; this.parameters = Collections.unmodifiableSet(roles);
		}
		/**
		 * Writes each role as a placeholder whose value is the role name wrapped in ${...}, so
		 * TARGET_RECORD maps to "${TARGET_RECORD}". parseSteps accepts only that exact form, so
		 * serialised steps parse back.
		 */
		JSONObject json() {
			JSONObject values = new JSONObject();
			for (ParameterRole role : parameters) values.put(role.name(), "${" + role.name() + "}");
			// The tool name is fixed, and parseSteps refuses any step whose tool differs.
			return new JSONObject().put("tool", "ILWA_COMMERCIAL").put("action", action.name()).put("object", object.name()).put("parameters", values);
		}
	}
	/**
	 * A validated recipe: a short source key, a source hash of 64 hex digits, and 1 to 12 steps.
	 * The steps are copied into an unmodifiable list, so later changes to the caller's list do not
	 * reach the recipe.
	 */
	public static final class TypedRecipe {
		public final String sourceCourse; public final String sourceHash; public final List<Step> steps;
		public TypedRecipe(String sourceCourse, String sourceHash, List<Step> steps) {
			// The key must start with a letter and be at most 80 characters of letters, digits and
			// _.:-. Both the registered tool key and the PUBLISHED key used for promoted rows fit
			// this pattern.
			if (sourceCourse == null || !sourceCourse.matches("[A-Za-z][A-Za-z0-9_.:-]{0,79}")) throw new IllegalArgumentException("El curso de origen debe ser una clave técnica breve.");
			if (!isHash(sourceHash)) throw new IllegalArgumentException("La huella del curso no es SHA-256.");
			if (steps == null || steps.isEmpty() || steps.size() > 12) throw new IllegalArgumentException("La receta debe contener entre 1 y 12 pasos tipados.");
			// Only the source hash is lower-cased; the course key is kept exactly as given.
			this.sourceCourse = sourceCourse; this.sourceHash = sourceHash.toLowerCase(Locale.ROOT);
			this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
		}
		/** Analiza JSON externo y rechaza campos ausentes o ajenos. */
		public static TypedRecipe parse(String sourceCourse, String sourceHash, String recipeJson) {
			// parseSteps does the strict parsing; the key and hash then pass through the same
			// constructor checks as any other recipe.
			return new TypedRecipe(sourceCourse, sourceHash, parseSteps(recipeJson));
		}
		/** Crea una acción registrada por Ilwa, con origen técnico propio. */
		public static TypedRecipe registeredTool(Step step) {
			// Uses the fixed tool key and its hash, so validateSource takes the short path that
			// only compares the hash.
			return new TypedRecipe(REGISTERED_TOOL_SOURCE, REGISTERED_TOOL_HASH, Collections.singletonList(step));
		}
		/** Conserva la huella certificada de un curso de Fawzi. */
		public static TypedRecipe fawzi(String courseValue, String certifiedHash, Step step) {
			// The course value and hash are checked against a published, ready guide only later,
			// in validateSource. A hash that is well-formed but not certified is therefore refused
			// only when the recipe is learned.
			return new TypedRecipe(courseValue, certifiedHash, Collections.singletonList(step));
		}
		/**
		 * Builds the form that is stored and hashed: schemaVersion 1 plus the steps array. learn
		 * and hashOf both hash this string, so any change to its shape changes every recipe hash
		 * and makes stored rows fail the integrity checks.
		 */
		public String canonicalJson() {
			JSONArray values = new JSONArray();
			for (Step step : steps) values.put(step.json());
			return new JSONObject().put("schemaVersion", 1).put("steps", values).toString();
		}
	}
	/**
	 * A read-only view of a stored recipe row. replayed is true when the call found or kept an
	 * existing row instead of inserting one. name joins the action names in step order: one
	 * ORDER_COMPLETE step gives "ORDER_COMPLETE", and two steps give "ORDER_PREPARE ->
	 * ORDER_COMPLETE".
	 */
	public static final class Procedure {
		public final long id; public final Scope scope; public final int targetClientId; public final int version; public final TypedRecipe recipe; public final boolean replayed;
		public final String name; public final List<String> actionLabels; public final List<String> toolList;
		Procedure(long id, Scope scope, int targetClientId, int version, TypedRecipe recipe, boolean replayed) {
			this.id = id; this.scope = scope; this.targetClientId = targetClientId; this.version = version; this.recipe = recipe; this.replayed = replayed;
			List<String> labels = new ArrayList<>();
			for (Step step : recipe.steps) labels.add(step.action.name());
			// toolList holds the single tool name that Step.json writes for every step.
			this.actionLabels = Collections.unmodifiableList(labels); this.name = join(labels, " -> "); this.toolList = Collections.singletonList("ILWA_COMMERCIAL");
		}
	}
	/**
	 * Source key that marks a recipe as coming from a registered tool action rather than a course.
	 */
	private static final String REGISTERED_TOOL_SOURCE = "TOOL:ILWA_COMMERCIAL:1";
	/**
	 * Hash of a fixed schema label. validateSource requires registered-tool recipes to carry
	 * exactly this value, so changing the label makes recipes built with the old value fail when
	 * learned.
	 */
	private static final String REGISTERED_TOOL_HASH = IlwaCommercialApprovals.hash("ILWA_COMMERCIAL_RECIPE_SCHEMA:1");
	private IlwaLearnedProcedures() {}
	/** Persiste de forma idempotente una receta derivada de un recibo de ejecución exitoso. */
	public static Procedure learn(Properties ctx, UUID receiptUUID, TypedRecipe recipe, boolean userAccepted) {
		// The actor and acceptance checks run before a transaction is opened, so a refused call
		// leaves nothing to roll back.
		IlwaCommercialApprovals.requireActor(ctx);
		if (!userAccepted) throw new SecurityException("El usuario debe aceptar explícitamente la previsualización.");
		if (receiptUUID == null || recipe == null) throw new IllegalArgumentException("El recibo y la receta tipada son obligatorios.");
		// This method owns the transaction: it commits on success, rolls back on any failure and
		// always closes. Checked SQL errors are wrapped, while runtime exceptions such as
		// SecurityException keep their type.
		String trxName = Trx.createTrxName("IlwaLearnProcedure"); Trx trx = Trx.get(trxName, true);
		try { Procedure result = learn(ctx, receiptUUID, recipe, trxName); trx.commit(true); return result; }
		catch (Exception failure) { trx.rollback(); if (failure instanceof RuntimeException) throw (RuntimeException)failure; throw new AdempiereException("No fue posible certificar el procedimiento aprendido.", failure); }
		finally { trx.close(); }
	}
	/**
	 * Core of learning, run inside the caller's transaction. The order is: validate the source,
	 * lock and check the receipt, check table rights, return an existing row for this receipt or
	 * this recipe identity, and only then insert.
	 */
	static Procedure learn(Properties ctx, UUID receiptUUID, TypedRecipe recipe, String trxName) throws SQLException {
		IlwaCommercialApprovals.requireActor(ctx);
		// Only single-step recipes are learned, because a receipt records one operation. This also
		// makes last the only step.
		if (recipe.steps.size() != 1) throw new IllegalArgumentException("Un recibo solo puede certificar un paso ejecutado.");
		validateSource(recipe, trxName); int clientId = Env.getAD_Client_ID(ctx), userId = Env.getAD_User_ID(ctx);
		String json = recipe.canonicalJson(), recipeHash = IlwaCommercialApprovals.hash(json), resultTable;
		int resultId;
		Step last = recipe.steps.get(recipe.steps.size() - 1);
		// FOR UPDATE locks the receipt row until commit. Two concurrent learns of the same receipt
		// therefore run one after the other, and the second sees the first one's insert.
		try (PreparedStatement receipt = DB.prepareStatement("SELECT CreatedBy,COALESCE(ApprovedBy,0),OperationType,Status,COALESCE(PreviewHash,''),COALESCE(ResultTable,''),COALESCE(ResultRecord_ID,0)"
			+ " FROM adempiere.AJ_IlwaDocumentOperation WHERE AD_Client_ID=? AND OperationKey=?::uuid AND IsActive='Y' FOR UPDATE", trxName)) {
			receipt.setInt(1, clientId); receipt.setString(2, receiptUUID.toString());
			try (ResultSet row = receipt.executeQuery()) {
				// A missing receipt and a creator or approver other than the current user are
				// refused the same way. A missing approver reads as 0, which passes only if the
				// current user id is 0.
				if (!row.next() || row.getInt(1) != userId || row.getInt(2) != userId)
					throw new SecurityException("El recibo de ejecución no pertenece al usuario actual.");
				// The receipt's operation type must equal the step's action name exactly, for
				// example ORDER_COMPLETE.
				if (!last.action.name().equals(row.getString(3))) throw new SecurityException("La receta no coincide con la acción certificada por el recibo.");
				String status = row.getString(4);
				// Only DONE and EXTERNAL_CONFIRMED count as a successful real outcome; any other
				// status, including null, is refused.
				if (!"DONE".equals(status) && !"EXTERNAL_CONFIRMED".equals(status)) throw new IllegalStateException("El flujo no tiene un resultado real exitoso.");
				resultTable = row.getString(6); resultId = row.getInt(7);
				// The result table must match the step's object, so an INVOICE step needs
				// C_Invoice, and the record id must be positive.
				if (!expectedResultTable(last).equals(resultTable) || resultId <= 0) throw new SecurityException("El resultado tipado del recibo no coincide con la receta.");
				// The current user must still be able to read the resulting record, not just have
				// created it.
				int tableId = tableId(resultTable, trxName); AssistantSecurity.requireRecordRead(ctx, tableId, resultId, trxName);
				requireSuccessfulResultState(last, resultTable, resultId, trxName);
				// A preview is accepted through the receipt's own preview hash or, failing that,
				// through a preview matching the document's current hash. Both lookups count only
				// previews the current user created.
				if (!hasReceiptPreview(ctx, resultTable, resultId, row.getString(5), trxName) && !hasResultPreview(ctx, resultTable, resultId, trxName))
					throw new SecurityException("El recibo no contiene una previsualización real del resultado.");
			}
		}
		// Table permissions are checked after the receipt, so a user who lost write access cannot
		// store a recipe they could no longer run.
		requireTools(ctx, recipe);
		// If this receipt was already learned, that row is returned marked replayed, but only if
		// it holds the same recipe and source hash. A different recipe for the same receipt is an
		// error.
		Procedure receiptReplay = loadOwnedByReceipt(ctx, receiptUUID, trxName);
		if (receiptReplay != null) { requireSamePrivateIdentity(receiptReplay, recipeHash, recipe.sourceHash);
			return new Procedure(receiptReplay.id, receiptReplay.scope, receiptReplay.targetClientId, receiptReplay.version, receiptReplay.recipe, true); }
		// The advisory lock serialises learning of the same recipe from different receipts by the
		// same user. Without it, two such calls could both miss the identity lookup and insert two
		// rows.
		lockPrivateIdentity(clientId, userId, recipeHash, recipe.sourceHash, trxName);
		// If the same recipe and source are already stored from another receipt, that row is
		// reused instead of adding a duplicate.
		Procedure identityReplay = loadOwnedByIdentity(ctx, recipeHash, recipe.sourceHash, trxName);
		if (identityReplay != null) { requireSamePrivateIdentity(identityReplay, recipeHash, recipe.sourceHash);
			return new Procedure(identityReplay.id, identityReplay.scope, identityReplay.targetClientId, identityReplay.version, identityReplay.recipe, true); }
		// New rows are always private USER scope, version 1 and marked accepted. The conflict
		// clause makes a repeat of the same receipt insert nothing.
		int inserted = DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaProcedure (AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,Scope,TargetClient_ID,VersionNo,"
			+ "RecipeJSON,RecipeHash,SourceCourse,SourceHash,ExecutionReceiptRef,UserAccepted) VALUES(?,?,?,?,?,'USER',?,1,?::jsonb,?,?,?,?::uuid, 'Y') ON CONFLICT (AD_Client_ID,AD_User_ID,ExecutionReceiptRef)"
			+ " WHERE ExecutionReceiptRef IS NOT NULL DO NOTHING", new Object[] { clientId, Env.getAD_Org_ID(ctx), userId, userId, userId, clientId,
			json, recipeHash, recipe.sourceCourse, recipe.sourceHash, receiptUUID.toString() }, trxName);
		// The row is reloaded by identity instead of trusting the insert count, so a new row and a
		// row kept by the conflict clause are returned the same way.
		Procedure stored = loadOwnedByIdentity(ctx, recipeHash, recipe.sourceHash, trxName);
		if (stored == null) throw new AdempiereException("No se persistió el procedimiento aprendido.");
		requireSamePrivateIdentity(stored, recipeHash, recipe.sourceHash);
		// replayed is true exactly when the insert added no row.
		return new Procedure(stored.id, stored.scope, stored.targetClientId, stored.version, stored.recipe, inserted == 0);
	}
	/**
	 * Convenience overload that reads outside any transaction.
	 */
	public static List<Procedure> list(Properties ctx, int limit) { return list(ctx, limit, null); }
	/**
	 * One page of the catalogue. nextOffset is the offset to send for the following page, and
	 * hasMore tells whether a row exists beyond this page.
	 */
	public static final class CatalogPage {
		public final List<Procedure> entries; public final int nextOffset; public final boolean hasMore;
		private CatalogPage(List<Procedure> entries, int nextOffset, boolean hasMore) { this.entries = Collections.unmodifiableList(entries); this.nextOffset = nextOffset; this.hasMore = hasMore; }
	}
	/** Consulta paginada de las recetas visibles; las que no superan la revalidación se omiten. */
	public static CatalogPage listPage(Properties ctx, int offset, int limit) {
		// Offsets below 0 and page sizes outside 1 to 100 are refused.
		IlwaCommercialApprovals.requireActor(ctx); if (offset < 0 || limit < 1 || limit > 100) throw new IllegalArgumentException("Página de habilidades inválida.");
		List<Procedure> result = new ArrayList<>(); int examined = 0; boolean more = false;
		// Visible rows are the user's own USER recipes in the current client, COMPANY rows stored
		// under client 0 and targeted at the current client, and every GLOBAL row. Ordering by the
		// Scope text puts COMPANY first, then GLOBAL, then USER.
		String sql = "SELECT AJ_IlwaProcedure_ID,Scope,TargetClient_ID,VersionNo,RecipeJSON::text,COALESCE(SourceCourse,'PUBLISHED'),COALESCE(SourceHash,RecipeHash),RecipeHash FROM adempiere.AJ_IlwaProcedure WHERE IsActive='Y' AND UserAccepted='Y' AND ((Scope='USER' AND AD_Client_ID=? AND AD_User_ID=?) OR (Scope='COMPANY' AND AD_Client_ID=0 AND TargetClient_ID=?) OR (Scope='GLOBAL' AND AD_Client_ID=0)) ORDER BY Scope,Updated DESC,AJ_IlwaProcedure_ID DESC LIMIT ? OFFSET ?";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx)); statement.setInt(2, Env.getAD_User_ID(ctx)); statement.setInt(3, Env.getAD_Client_ID(ctx));
			// One extra row is fetched to learn whether another page exists. With limit 20 the
			// query asks for 21 rows, and the 21st only sets hasMore.
			statement.setInt(4, limit + 1); statement.setInt(5, offset);
			// examined counts every row read, including rows skipped below, so nextOffset moves
			// past rejected rows and a page may hold fewer than limit entries. With offset 40,
			// limit 20 and 3 rejected rows, the page has 17 entries and nextOffset is 60.
			try (ResultSet rows = statement.executeQuery()) { while (rows.next()) { if (examined == limit) { more = true; break; } examined++;
				// Rows without SourceCourse parse under the key PUBLISHED, and rows without
				// SourceHash use RecipeHash as the source hash, so both pass the constructor
				// checks.
				try { TypedRecipe recipe = TypedRecipe.parse(rows.getString(6), rows.getString(7), rows.getString(5));
					// Integrity check: the stored RecipeHash must equal the hash of the recipe
					// re-serialised from its parsed form.
					if (!rows.getString(8).equals(hashOf(recipe))) throw new SecurityException("La receta almacenada perdió integridad.");
					// Any SecurityException, from the integrity check or the permission checks,
					// drops only this row. Parse errors are IllegalArgumentException and are not
					// caught, so they end the whole call.
					requireTools(ctx, recipe); result.add(new Procedure(rows.getLong(1), Scope.valueOf(rows.getString(2)), rows.getInt(3), rows.getInt(4), recipe, false)); } catch (SecurityException ignored) {}
			} }
		} catch (SQLException failure) { throw new AdempiereException("No fue posible consultar las habilidades aprendidas.", failure); }
		return new CatalogPage(result, offset + examined, more);
	}
	/**
	 * Non-paged variant that can run inside a transaction; it returns up to limit recipes that
	 * pass the checks.
	 */
	static List<Procedure> list(Properties ctx, int limit, String trxName) {
		IlwaCommercialApprovals.requireActor(ctx); if (limit < 1 || limit > 100) throw new IllegalArgumentException("El límite debe estar entre 1 y 100."); int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx);
		// Reads up to four candidate rows per wanted result, capped at 400, to leave room for
		// skipped rows: limit 30 reads at most 120 rows and limit 100 reads 400. If more rows are
		// rejected than that margin allows, fewer than limit are returned.
		List<Procedure> result = new ArrayList<>(); String sql = "SELECT AJ_IlwaProcedure_ID,Scope,TargetClient_ID,VersionNo,RecipeJSON::text,COALESCE(SourceCourse,'PUBLISHED'),COALESCE(SourceHash,RecipeHash),RecipeHash FROM adempiere.AJ_IlwaProcedure WHERE IsActive='Y' AND UserAccepted='Y' AND ((Scope='USER' AND AD_Client_ID=? AND AD_User_ID=?) OR (Scope='COMPANY' AND AD_Client_ID=0 AND TargetClient_ID=?) OR (Scope='GLOBAL' AND AD_Client_ID=0)) ORDER BY Scope,Updated DESC,AJ_IlwaProcedure_ID DESC LIMIT " + Math.min(400, limit * 4);
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, client); statement.setInt(2, user); statement.setInt(3, client);
			// Stops as soon as limit valid recipes have been collected.
			try (ResultSet rows = statement.executeQuery()) { while (rows.next() && result.size() < limit) {
				try { TypedRecipe recipe = TypedRecipe.parse(rows.getString(6), rows.getString(7), rows.getString(5));
					if (!rows.getString(8).equals(hashOf(recipe))) throw new SecurityException("La receta almacenada perdió integridad.");
					requireTools(ctx, recipe); result.add(new Procedure(rows.getLong(1), Scope.valueOf(rows.getString(2)), rows.getInt(3), rows.getInt(4), recipe, false)); }
				catch (SecurityException ignored) {}
			} }
		} catch (SQLException failure) { throw new AdempiereException("No fue posible consultar los procedimientos autorizados.", failure); }
		return Collections.unmodifiableList(result);
	}
	/** Revisa las recetas aceptadas y activas para su publicación. */
	public static List<Procedure> review(Properties systemCtx, int limit) {
		// Only a system-level promotion administrator may call this. limit is range-checked before
		// it is concatenated into the SQL.
		requirePromotionAdmin(systemCtx); if (limit < 1 || limit > 100) throw new IllegalArgumentException("El límite debe estar entre 1 y 100.");
		List<Procedure> result = new ArrayList<>();
		// Covers every active, accepted row of every client and scope. For USER rows the reported
		// client is the owner client; for other scopes it is the target client.
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_IlwaProcedure_ID,Scope,CASE WHEN Scope='USER' THEN AD_Client_ID ELSE TargetClient_ID END,VersionNo,"
			+ "RecipeJSON::text,RecipeHash FROM adempiere.AJ_IlwaProcedure WHERE IsActive='Y' AND UserAccepted='Y' ORDER BY Updated DESC,"
			+ "AJ_IlwaProcedure_ID DESC LIMIT " + limit, null); ResultSet rows = statement.executeQuery()) {
			while (rows.next()) { TypedRecipe recipe = TypedRecipe.parse("PUBLISHED", rows.getString(6), rows.getString(5));
				// Unlike the listing methods, a single row failing the integrity check throws and
				// ends the whole call. No table permission check runs here.
				if (!rows.getString(6).equals(hashOf(recipe))) throw new SecurityException("La receta almacenada perdió integridad.");
				result.add(new Procedure(rows.getLong(1), Scope.valueOf(rows.getString(2)), rows.getInt(3), rows.getInt(4), recipe, false)); }
		} catch (SQLException failure) { throw new AdempiereException("No fue posible revisar las recetas técnicas privadas.", failure); }
		return Collections.unmodifiableList(result);
	}
	/**
	 * Turns the administrator check into a boolean. Only SecurityException means false; other
	 * exceptions still propagate.
	 */
	public static boolean isPromotionAdministrator(Properties ctx) { try { requirePromotionAdmin(ctx); return true; } catch (SecurityException denied) { return false; } }
	/**
	 * Owns the promotion transaction the same way the public learn does: commit on success, roll
	 * back and rethrow on failure, always close.
	 */
	public static Procedure promote(Properties systemCtx, long sourceProcedureId, Scope targetScope, int targetClientId) {
		String trxName = Trx.createTrxName("IlwaPromoteProcedure"); Trx trx = Trx.get(trxName, true);
		try { Procedure result = promote(systemCtx, sourceProcedureId, targetScope, targetClientId, trxName); trx.commit(true); return result; }
		catch (Exception failure) { trx.rollback(); if (failure instanceof RuntimeException) throw (RuntimeException)failure; throw new AdempiereException("No fue posible publicar el procedimiento.", failure); }
		finally { trx.close(); }
	}
	/** Copia únicamente recetas aprobadas por su usuario de origen y publicadas por un Admin General. */
	static Procedure promote(Properties systemCtx, long sourceProcedureId, Scope targetScope, int targetClientId, String trxName) throws SQLException {
		// Only COMPANY and GLOBAL are valid targets. The transaction name must refer to an
		// existing transaction, because the source row is locked inside it.
		requirePromotionAdmin(systemCtx); if (sourceProcedureId <= 0 || (targetScope != Scope.COMPANY && targetScope != Scope.GLOBAL) || trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("La promoción requiere origen, alcance publicable y transacción activa.");
		// GLOBAL rows always use target client 0, whatever targetClientId was passed.
		int target = targetScope == Scope.GLOBAL ? 0 : targetClientId;
		// A COMPANY target must be a positive id matching exactly one active client.
		if (targetScope == Scope.COMPANY && (target <= 0 || DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", target) != 1)) throw new IllegalArgumentException("La compañía destino activa no existe.");
		TypedRecipe source; int sourceClient;
		// Only an active, accepted USER recipe of a client above 0 can be promoted. FOR UPDATE
		// holds the row until commit, so it cannot change while it is copied.
		try (PreparedStatement statement = DB.prepareStatement("SELECT RecipeJSON::text,RecipeHash ,AD_Client_ID FROM adempiere.AJ_IlwaProcedure WHERE AJ_IlwaProcedure_ID=? AND Scope='USER' AND AD_Client_ID>0 AND IsActive='Y' AND UserAccepted='Y' FOR UPDATE", trxName)) {
			statement.setLong(1, sourceProcedureId);
			try (ResultSet row = statement.executeQuery()) { if (!row.next()) throw new SecurityException("La receta privada aceptada no está disponible para promoción.");
				// The stored hash must still match the parsed recipe before anything is copied.
				source = TypedRecipe.parse("PUBLISHED", row.getString(2), row.getString(1)); if (!row.getString(2).equals(hashOf(source))) throw new SecurityException("La receta privada perdió integridad."); sourceClient = row.getInt(3); }
		}
		// COMPANY promotion stays inside the owner's client: a recipe from client 11 can only be
		// published to client 11. GLOBAL has no such restriction.
		if (targetScope == Scope.COMPANY && target != sourceClient) throw new SecurityException("Una receta COMPANY solo puede publicarse en su compañía de origen.");
		// The copy stores the recipe hash also as its SourceHash.
		String json = source.canonicalJson(), hash = hashOf(source); int actor = Env.getAD_User_ID(systemCtx);
		// Promoted rows live in client 0 and org 0, are owned by the administrator, and have
		// PromotedBy and PromotedAt set. The conflict clause makes a repeat of the same source,
		// scope and target insert nothing.
		int inserted = DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaProcedure (AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,Scope,TargetClient_ID,VersionNo,"
			+ "RecipeJSON,RecipeHash,SourceHash,UserAccepted,PromotedBy,PromotedAt,SourceProcedure_ID) VALUES(0,0,?,?,?,?,?,1,?::jsonb,?,?,'Y',?,now(),?) ON CONFLICT (SourceProcedure_ID,Scope,TargetClient_ID) WHERE SourceProcedure_ID IS NOT NULL DO NOTHING",
			new Object[] { actor, actor, actor, targetScope.name(), target, json, hash, hash, actor, BigDecimal.valueOf(sourceProcedureId) }, trxName);
		// The published row is reloaded, so a repeated promotion returns the existing copy with
		// replayed set.
		Procedure stored = loadPromotion(sourceProcedureId, targetScope, target, trxName); return new Procedure(stored.id, stored.scope, stored.targetClientId, stored.version, stored.recipe, inserted == 0);
	}
	/**
	 * Finds the current user's active recipe created from this receipt, or returns null. Parse
	 * errors propagate.
	 */
	private static Procedure loadOwnedByReceipt(Properties ctx, UUID receipt, String trxName) throws SQLException {
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_IlwaProcedure_ID,Scope,TargetClient_ID,VersionNo,RecipeJSON::text,SourceCourse,SourceHash FROM adempiere.AJ_IlwaProcedure WHERE AD_Client_ID=? AND AD_User_ID=? AND ExecutionReceiptRef=?::uuid AND IsActive='Y'", trxName)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx)); statement.setInt(2, Env.getAD_User_ID(ctx)); statement.setString(3, receipt.toString());
			try (ResultSet row = statement.executeQuery()) { if (!row.next()) return null; TypedRecipe recipe = TypedRecipe.parse(row.getString(6), row.getString(7), row.getString(5));
				return new Procedure(row.getLong(1), Scope.valueOf(row.getString(2)), row.getInt(3), row.getInt(4), recipe, false); }
		}
	}
	/**
	 * Finds the current user's active USER recipe with this recipe hash and source hash, or
	 * returns null. learn uses it both before and after its insert.
	 */
	private static Procedure loadOwnedByIdentity(Properties ctx, String recipeHash, String sourceHash, String trxName) throws SQLException {
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_IlwaProcedure_ID,Scope,TargetClient_ID,VersionNo,RecipeJSON::text,SourceCourse,SourceHash FROM adempiere.AJ_IlwaProcedure WHERE AD_Client_ID=? AND AD_User_ID=? AND RecipeHash=? AND SourceHash=? AND Scope='USER' AND IsActive='Y'", trxName)) {
			statement.setInt(1, Env.getAD_Client_ID(ctx)); statement.setInt(2, Env.getAD_User_ID(ctx)); statement.setString(3, recipeHash); statement.setString(4, sourceHash);
			try (ResultSet row = statement.executeQuery()) { if (!row.next()) return null; TypedRecipe recipe = TypedRecipe.parse(row.getString(6), row.getString(7), row.getString(5));
				return new Procedure(row.getLong(1), Scope.valueOf(row.getString(2)), row.getInt(3), row.getInt(4), recipe, false); }
		}
	}
	/**
	 * Takes a PostgreSQL transaction-level advisory lock keyed on the text client:user:recipe
	 * hash:source hash, for example "11:100:" followed by both hashes, hashed to a bigint. The
	 * lock is released at commit or rollback, so it must run inside learn's transaction.
	 */
	private static void lockPrivateIdentity(int clientId, int userId, String recipeHash, String sourceHash, String trxName) throws SQLException {
		try (PreparedStatement statement = DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			statement.setString(1, clientId + ":" + userId + ":" + recipeHash + ":" + sourceHash);
			// The statement must return a row; the lock function waits until the lock is granted.
			try (ResultSet ignored = statement.executeQuery()) { if (!ignored.next()) throw new AdempiereException("No fue posible bloquear la identidad del procedimiento."); }
		}
	}
	/**
	 * Confirms that a found row holds the same recipe, by recomputing its hash, and the same
	 * source hash. Otherwise the receipt or identity is already bound to another recipe.
	 */
	private static void requireSamePrivateIdentity(Procedure stored, String recipeHash, String sourceHash) {
		if (stored == null || !recipeHash.equals(hashOf(stored.recipe)) || !sourceHash.equals(stored.recipe.sourceHash))
			throw new AdempiereException("El recibo ya certificó una receta diferente.");
	}
	/**
	 * Loads the copy made from one source for one scope and target. If the row is missing after
	 * the insert, nothing was persisted; a hash mismatch is refused.
	 */
	private static Procedure loadPromotion(long sourceId, Scope scope, int target, String trxName) throws SQLException {
		try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_IlwaProcedure_ID,VersionNo,RecipeJSON::text,RecipeHash FROM adempiere.AJ_IlwaProcedure WHERE SourceProcedure_ID=? AND Scope=? AND TargetClient_ID=? AND IsActive='Y'", trxName)) {
			statement.setLong(1, sourceId); statement.setString(2, scope.name()); statement.setInt(3, target);
			try (ResultSet row = statement.executeQuery()) { if (!row.next()) throw new AdempiereException("No se persistió la publicación.");
				TypedRecipe recipe = TypedRecipe.parse("PUBLISHED", row.getString(4), row.getString(3)); if (!row.getString(4).equals(hashOf(recipe))) throw new SecurityException("La publicación perdió integridad.");
				return new Procedure(row.getLong(1), scope, target, row.getInt(2), recipe, false); }
		}
	}
	/** Reutiliza el Admin General comercial y exige además rol general activo y System. */
	private static MRole requirePromotionAdmin(Properties ctx) {
		// Beyond the general administrator and role checks, the context must be client 0 and org
		// 0, the role must belong to client 0, and the user must be an active user of client 0.
		ClientCustomizationAdministrationService.requireAdministrator(ctx); MRole role = AssistantSecurity.requireRole(ctx); int user = Env.getAD_User_ID(ctx);
		if (Env.getAD_Client_ID(ctx) != 0 || Env.getAD_Org_ID(ctx) != 0 || role.getAD_Client_ID() != 0 || DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'", user) != 1)
			throw new SecurityException("La promoción requiere un administrador general activo en contexto System.");
		return role;
	}
	/**
	 * Checks, for each step, that the caller may use the tables the step touches. DTE and PDF
	 * requests need read access to their document table; other actions need write access, plus
	 * rights on the source or line tables they depend on. For example, INVOICE_DELIVERY needs
	 * write on C_Invoice, read on M_InOut and write on C_InvoiceLine.
	 */
	private static void requireTools(Properties ctx, TypedRecipe recipe) {
		// Table ids are looked up outside any transaction. An unknown or inactive table raises
		// SecurityException, which the listing methods treat as a skipped row.
		for (Step step : recipe.steps) { String target = expectedResultTable(step); int targetId = tableId(target, null);
			if (step.action == Action.DTE_REQUEST || step.action == Action.PDF_REQUEST) AssistantSecurity.requireTableRead(ctx, targetId); else AssistantSecurity.requireTableWrite(ctx, targetId);
			if (step.action == Action.DELIVERY_CREATE) AssistantSecurity.requireTableRead(ctx, tableId("C_Order", null));
			if (step.action == Action.INVOICE_ORDER) AssistantSecurity.requireTableRead(ctx, tableId("C_Order", null));
			if (step.action == Action.INVOICE_DELIVERY) AssistantSecurity.requireTableRead(ctx, tableId("M_InOut", null));
			if (step.action == Action.SALES_CREATE_APPROVED || step.action == Action.ORDER_REVISE) AssistantSecurity.requireTableWrite(ctx, tableId("C_OrderLine", null));
			if (step.action == Action.DELIVERY_CREATE) AssistantSecurity.requireTableWrite(ctx, tableId("M_InOutLine", null));
			if (step.action == Action.INVOICE_ORDER || step.action == Action.INVOICE_DELIVERY) AssistantSecurity.requireTableWrite(ctx, tableId("C_InvoiceLine", null));
			// Addresses also need write access on C_Location, in addition to C_BPartner_Location.
			if (step.action == Action.ADDRESS_CREATE) AssistantSecurity.requireTableWrite(ctx, tableId("C_Location", null));
		}
	}
	/**
	 * Registered-tool recipes need only the fixed hash. Course recipes need a guide in client 0
	 * that is active, published, ready and recorded with this hash, and the hash computed now for
	 * that guide must match as well, so the recorded value alone is not enough.
	 */
	private static void validateSource(TypedRecipe recipe, String trxName) {
		if (REGISTERED_TOOL_SOURCE.equals(recipe.sourceCourse)) {
			if (!REGISTERED_TOOL_HASH.equals(recipe.sourceHash)) throw new SecurityException("La versión del origen técnico no coincide.");
			return;
		}
		int guide = DB.getSQLValueEx(trxName, "SELECT AJ_AI_TrainingGuide_ID FROM adempiere.AJ_AI_TrainingGuide WHERE Value=? AND AD_Client_ID=0 AND IsActive='Y' AND IsPublished='Y' AND IlwaReady='Y' AND IlwaSourceHash=?", recipe.sourceCourse, recipe.sourceHash);
		// The hash is recomputed only when a guide was found.
		String computed = guide > 0 ? IlwaKnowledge.sourceHash(guide, trxName) : null;
		if (guide <= 0 || computed == null || !recipe.sourceHash.equals(computed)) throw new SecurityException("El curso Fawzi y su huella certificada no coinciden.");
	}
	/**
	 * Matches a preview by the document's current hash, which is computed only for orders,
	 * deliveries and invoices; other tables return false. The preview must also carry a PdfHash of
	 * 64 hex digits.
	 */
	private static boolean hasResultPreview(Properties ctx, String table, int recordId, String trxName) {
		IlwaCommercialDocuments.Kind kind; PO record;
		if ("C_Order".equals(table)) { kind = IlwaCommercialDocuments.Kind.ORDER; record = new MOrder(ctx, recordId, trxName); }
		else if ("M_InOut".equals(table)) { kind = IlwaCommercialDocuments.Kind.DELIVERY; record = new MInOut(ctx, recordId, trxName); }
		else if ("C_Invoice".equals(table)) { kind = IlwaCommercialDocuments.Kind.INVOICE; record = new MInvoice(ctx, recordId, trxName); }
		else return false;
		String hash = IlwaCommercialDocuments.documentHash(kind, record);
		return DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_IlwaDocumentPreview WHERE AD_Client_ID=? AND CreatedBy=? AND DocumentTable=? AND Document_ID=?"
			+ " AND DocumentHash=? AND IsActive='Y' AND PdfHash ~ '^[0-9A-Fa-f]{64}$'", Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), table, recordId, hash) > 0;
	}
	/**
	 * Matches a preview by the PdfHash the receipt recorded. A receipt preview hash that is not 64
	 * hex digits fails before any query runs.
	 */
	private static boolean hasReceiptPreview(Properties ctx, String table, int recordId, String previewHash, String trxName) {
		return isHash(previewHash) && DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_IlwaDocumentPreview WHERE AD_Client_ID=? AND CreatedBy=?"
			+ " AND DocumentTable=? AND Document_ID=? AND PdfHash=? AND IsActive='Y'", Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), table, recordId, previewHash) > 0;
	}
	/** Exige que el documento de una acción de completar siga completado o cerrado. */
	private static void requireSuccessfulResultState(Step step, String table, int recordId, String trxName) {
		// Only the three complete actions are checked. For them the table is one of the three
		// document tables already matched against the step, and that name is placed in the SQL.
		if (step.action != Action.ORDER_COMPLETE && step.action != Action.DELIVERY_COMPLETE && step.action != Action.INVOICE_COMPLETE) return;
		String key = "C_Order".equals(table) ? "C_Order_ID" : "M_InOut".equals(table) ? "M_InOut_ID" : "C_Invoice_ID";
		String status = DB.getSQLValueStringEx(trxName, "SELECT DocStatus FROM adempiere." + table + " WHERE " + key + "=?", recordId);
		// Completed (CO) or closed (CL) documents still count; any other status, or none, is
		// refused.
		if (!"CO".equals(status) && !"CL".equals(status)) throw new IllegalStateException("El documento del recibo ya no está completado.");
	}
	/**
	 * Checks that the action fits the object, that every role is allowed for the action, and that
	 * the action's one mandatory role is present.
	 */
	private static void validateStep(Action action, ObjectKind object, Set<ParameterRole> roles) {
		ObjectKind required;
		switch (action) {
			case SALES_CREATE_APPROVED: case ORDER_PREPARE: case ORDER_COMPLETE: case ORDER_REACTIVATE: case ORDER_REVISE:
				required = ObjectKind.ORDER; break;
			case DELIVERY_CREATE: case DELIVERY_COMPLETE:
				required = ObjectKind.DELIVERY; break;
			case INVOICE_ORDER: case INVOICE_DELIVERY: case INVOICE_COMPLETE:
				required = ObjectKind.INVOICE; break;
			case ADDRESS_CREATE: required = ObjectKind.ADDRESS; break;
			case PRODUCT_CREATE: required = ObjectKind.PRODUCT; break;
			case PRICE_CREATE: required = ObjectKind.PRICE; break;
			// DTE and PDF requests take the object as given, but only the three document kinds.
			case DTE_REQUEST: case PDF_REQUEST:
				if (object != ObjectKind.ORDER && object != ObjectKind.DELIVERY && object != ObjectKind.INVOICE) throw new IllegalArgumentException("La acción externa requiere un documento comercial tipado.");
				required = object; break;
			default: throw new IllegalArgumentException("La acción comercial no está permitida.");
		}
		if (object != required) throw new IllegalArgumentException("La acción no corresponde al objeto comercial indicado.");
		Set<ParameterRole> allowed = allowedRoles(action);
		if (!allowed.containsAll(roles)) throw new IllegalArgumentException("La receta contiene un rol de parámetro ajeno a la acción.");
		// The mandatory role is CUSTOMER for approved sales and addresses, SOURCE_RECORD for
		// deliveries and invoices built from another document, PRODUCT for products and prices,
		// and TARGET_RECORD for every other action. For example, INVOICE_COMPLETE with only
		// REVISION fails because TARGET_RECORD is missing.
		ParameterRole requiredRole = (action == Action.SALES_CREATE_APPROVED) ? ParameterRole.CUSTOMER
			: (action == Action.DELIVERY_CREATE || action == Action.INVOICE_ORDER || action == Action.INVOICE_DELIVERY) ? ParameterRole.SOURCE_RECORD
			: (action == Action.ADDRESS_CREATE) ? ParameterRole.CUSTOMER : (action == Action.PRODUCT_CREATE || action == Action.PRICE_CREATE) ? ParameterRole.PRODUCT : ParameterRole.TARGET_RECORD;
		if (!roles.contains(requiredRole)) throw new IllegalArgumentException("Falta el rol obligatorio " + requiredRole.name() + ".");
	}
	/**
	 * Lists the roles each action may use. Actions without their own case, such as ORDER_COMPLETE
	 * or INVOICE_COMPLETE, get only TARGET_RECORD and REVISION.
	 */
	private static Set<ParameterRole> allowedRoles(Action action) {
		switch (action) {
			case SALES_CREATE_APPROVED: return EnumSet.of(ParameterRole.CUSTOMER, ParameterRole.SHIPPING_ADDRESS,
				ParameterRole.BILLING_ADDRESS, ParameterRole.WAREHOUSE, ParameterRole.DOCUMENT_TYPE, ParameterRole.PRICE_LIST, ParameterRole.PRODUCT, ParameterRole.UOM, ParameterRole.QUANTITY, ParameterRole.UNIT_PRICE);
			case DELIVERY_CREATE: return EnumSet.of(ParameterRole.SOURCE_RECORD, ParameterRole.PERCENTAGE, ParameterRole.REVISION);
			case INVOICE_ORDER: case INVOICE_DELIVERY: return EnumSet.of(ParameterRole.SOURCE_RECORD, ParameterRole.REVISION);
			case ADDRESS_CREATE: return EnumSet.of(ParameterRole.CUSTOMER, ParameterRole.SHIPPING_ADDRESS, ParameterRole.BILLING_ADDRESS);
			case PRODUCT_CREATE: return EnumSet.of(ParameterRole.PRODUCT, ParameterRole.UOM);
			case PRICE_CREATE: return EnumSet.of(ParameterRole.PRODUCT, ParameterRole.PRICE_LIST, ParameterRole.UNIT_PRICE);
			case DTE_REQUEST: case PDF_REQUEST: return EnumSet.of(ParameterRole.TARGET_RECORD, ParameterRole.REVISION, ParameterRole.OUTPUT_FORMAT);
			case ORDER_REVISE: return EnumSet.of(ParameterRole.TARGET_RECORD, ParameterRole.REVISION, ParameterRole.PRODUCT, ParameterRole.UOM, ParameterRole.QUANTITY, ParameterRole.UNIT_PRICE);
			default: return EnumSet.of(ParameterRole.TARGET_RECORD, ParameterRole.REVISION);
		}
	}
	/**
	 * Strict reader for recipe JSON: at most 65535 characters, exactly the keys schemaVersion and
	 * steps, version 1, and 1 to 12 steps. Each step has exactly the keys tool, action, object and
	 * parameters.
	 */
	private static List<Step> parseSteps(String text) {
		if (text == null || text.length() > 65535) throw new IllegalArgumentException("La receta JSON es obligatoria y acotada.");
		try { JSONTokener tokens = new JSONTokener(text); JSONObject root = new JSONObject(tokens);
			// nextClean returning 0 means the tokener reached the end, so any text after the root
			// object is rejected.
			if (tokens.nextClean() != 0 || !keys(root, "schemaVersion", "steps") || root.optInt("schemaVersion", 0) != 1 || !(root.opt("steps") instanceof JSONArray)) throw new IllegalArgumentException("El esquema de receta no es válido.");
			JSONArray input = root.getJSONArray("steps"); if (input.length() < 1 || input.length() > 12) throw new IllegalArgumentException("Cantidad de pasos inválida.");
			List<Step> steps = new ArrayList<>();
			for (int i = 0; i < input.length(); i++) { JSONObject item = input.getJSONObject(i);
				if (!keys(item, "tool", "action", "object", "parameters") || !"ILWA_COMMERCIAL".equals(item.getString("tool")) || !(item.opt("parameters") instanceof JSONObject))
					throw new IllegalArgumentException("Paso de receta no permitido.");
				// An unknown action, object or role name makes valueOf throw
				// IllegalArgumentException, which passes through unchanged. Other runtime errors
				// are wrapped as IllegalArgumentException.
				Action action = Action.valueOf(item.getString("action")); ObjectKind object = ObjectKind.valueOf(item.getString("object")); JSONObject params = item.getJSONObject("parameters");
				List<ParameterRole> roles = new ArrayList<>();
				// Each parameter value must be exactly its own placeholder, for example key
				// QUANTITY with value "${QUANTITY}"; any other value is refused.
				for (String name : params.keySet()) { ParameterRole role = ParameterRole.valueOf(name); if (!("${" + role.name() + "}").equals(params.getString(name))) throw new IllegalArgumentException("Solo se aceptan placeholders tipados."); roles.add(role); }
				// The Step constructor then applies the same checks as for steps built in code.
				steps.add(new Step(action, object, roles.toArray(new ParameterRole[0])));
			} return steps;
		} catch (RuntimeException failure) { if (failure instanceof IllegalArgumentException) throw failure; throw new IllegalArgumentException("La receta contiene valores fuera del vocabulario permitido.", failure); }
	}
	/**
	 * Compares exact key sets: order does not matter, but a missing or extra key fails.
	 */
	private static boolean keys(JSONObject value, String... expected) { return value.keySet().equals(new LinkedHashSet<>(Arrays.asList(expected))); }
	/**
	 * Maps each object kind to the table that receipt results and permission checks use.
	 */
	private static String expectedResultTable(Step step) { switch (step.object) { case ORDER: return "C_Order"; case DELIVERY: return "M_InOut"; case INVOICE: return "C_Invoice"; case ADDRESS: return "C_BPartner_Location"; case PRODUCT: return "M_Product"; case PRICE: return "M_ProductPrice"; default: throw new IllegalArgumentException("Objeto comercial no permitido."); } }
	/**
	 * An unknown or inactive table name raises SecurityException instead of returning an unusable
	 * id.
	 */
	private static int tableId(String name, String trxName) { int id = DB.getSQLValueEx(trxName, "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", name); if (id <= 0) throw new SecurityException("El objeto comercial tipado no está disponible."); return id; }
	/**
	 * Integrity hash used for all stored-row checks. It hashes the re-serialised canonical JSON,
	 * not the stored text.
	 */
	private static String hashOf(TypedRecipe recipe) { return IlwaCommercialApprovals.hash(recipe.canonicalJson()); }
	/**
	 * Accepts exactly 64 hex digits in either case; null gives false.
	 */
	private static boolean isHash(String value) { return value != null && value.matches("[0-9A-Fa-f]{64}"); }
	private static String join(List<String> values, String separator) { StringBuilder text = new StringBuilder(); for (String value : values) { if (text.length() > 0) text.append(separator); text.append(value); } return text.toString(); }
}
