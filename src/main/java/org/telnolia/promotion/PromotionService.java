/*
 * Serves a point-of-sale promotion feature built on the iDempiere discount schema tables. Headers
 * carry the promotion discount type, their lines act as rules, and requirement rows name the
 * products or product types each rule needs. Each public operation first passes a role gate chain
 * (requireIdentity, requireRead, then requirePromotionRead or requireEdit) that checks session
 * identity, window, table, column and record access. Reads return unmodifiable DTO lists filtered
 * record by record through the role, while save and setActive open and commit their own
 * transaction when none is passed. evaluate revalidates the sale context and its lines, loads the
 * available promotions with listAvailable, and hands both to PromotionCalculator.
 */
package org.telnolia.promotion;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Reads, validates and stores promotion discount schemas for the logged-in role. */
public final class PromotionService {
	/**
	 * Discount-type code that marks a M_DiscountSchema row as one of these promotions. list, get,
	 * listAvailable, the duplicate-code check and every header write filter on it or stamp it, so
	 * headers with any other discount type stay outside this service.
	 */
	public static final String DISCOUNT_TYPE_PROMOTION = "R";
	private static final String HEADER = "M_DiscountSchema";
	private static final String LINE = "M_DiscountSchemaLine";
	private static final String REQUIREMENT = "AJC_DiscountSchemaRequirement";
	/**
	 * Cap on the header rows fetched by list and on the eligible headers in listAvailable. It is
	 * concatenated into the SQL text rather than bound as a parameter.
	 */
	private static final int MAX_RESULTS = 500;
	/**
	 * Session context that supplies client, role and user ids for every permission check and
	 * client filter here. It is fixed for the life of the instance.
	 */
	private final Properties ctx;
	public PromotionService(Properties ctx) {
		this.ctx = ctx;
	}
	/**
	 * Reports what the UI may do without throwing: a read flag, an edit flag and the coupon window
	 * id. The window is resolved before any gate so it is returned even when access is denied. Any
	 * RuntimeException from the read gate yields (false, false, window), and a failed edit gate
	 * only leaves edit false. Edit can therefore be true only after read succeeded.
	 */
	public PromotionDtos.Access access() {
		boolean read = false;
		boolean edit = false;
		int window = resolveCouponWindow();
		try {
			requirePromotionRead(ctx);
			read = true;
		} catch (RuntimeException denied) {
			return new PromotionDtos.Access(false, false, window);
		}
		// requireEdit runs requireRead again internally, so the base checks execute twice on this
		// path.
		try {
			requireEdit(ctx);
			edit = true;
		} catch (RuntimeException denied) {
			edit = false;
		}
		return new PromotionDtos.Access(read, edit, window);
	}
	/**
	 * Base read gate that every other gate builds on. It validates the user and role pair, then
	 * requires window access, read access to the login client and an acceptable org, then read
	 * access to the header, line and product tables and to each listed column. The first failure
	 * throws the generic SecurityException from denied(), and the role is returned for later
	 * record checks.
	 */
	public static MRole requireRead(Properties context) {
		MRole role = requireIdentity(context);
		int client = Env.getAD_Client_ID(context);
		int org = Env.getAD_Org_ID(context);
		// getWindowAccess returns null when the role has no access to the window, so any non-null
		// value (read-only or read-write) passes here. requireEdit demands TRUE instead.
		int windowId = resolveCouponWindow();
		// A login org of 0 passes without an org check; a positive org must be accessible to the
		// role; a negative org is always denied.
		if (windowId <= 0 || role.getWindowAccess(windowId) == null || !role.isClientAccess(client, false)
				|| org < 0 || (org > 0 && !role.isOrgAccess(org, false)))
			throw denied();
		// Table checks run before the column checks. requireColumns resolves each name through
		// AD_Column, so a column that is missing or inactive also denies.
		requireTable(role, HEADER, true);
		requireTable(role, LINE, true);
		requireTable(role, "M_Product", true);
		requireColumns(role, "M_Product", true, "M_Product_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "Value",
				"Name", "ProductType");
		requireColumns(role, HEADER, true, "Name", "Description", "DiscountType", "IsActive", "ValidFrom", "ValidTo",
				"AJC_CouponCode", "FlatDiscount", "AJC_MinimumAmt", "AJC_MaximumAmt", "AJC_IsCumulative");
		requireColumns(role, LINE, true, "AD_Org_ID", "C_BPartner_ID", "M_Product_ID", "M_Product_Category_ID",
				"Classification", "Group1", "Group2", "M_Product_Group_ID", "M_Product_Class_ID",
				"M_Product_Classification_ID", "Std_Discount", "Std_AddAmt", "AJC_ProductType");
		return role;
	}
	/**
	 * Read gate plus an org check for the sale's organization. orgId 0 passes, a positive id needs
	 * role org access, and a negative id is denied; evaluate passes -1 for a null context so that
	 * case fails here.
	 */
	public static MRole requireApply(Properties context, int orgId) {
		MRole role = requireRead(context);
		if (orgId < 0 || (orgId > 0 && !role.isOrgAccess(orgId, false)))
			throw denied();
		return role;
	}
	/**
	 * Lists promotion headers of the login client. Placeholders are collected in parameters in
	 * exactly the order their SQL text is appended and are bound by position through bind. Any new
	 * clause must add its values at the same point. Rows the role cannot read are dropped after
	 * the fetch, so fewer than MAX_RESULTS rows can come back even when more matching headers
	 * exist.
	 */
	public List<PromotionDtos.PromotionSummary> list(String search, boolean includeInactive, String trxName) {
		MRole role = requirePromotionRead(ctx);
		int client = Env.getAD_Client_ID(ctx);
		// A null search counts as empty, which skips both the code and name LIKE and the component
		// lookup.
		String term = search == null ? "" : search.trim();
		// Ids of promotions matched through a component product or product type are resolved first
		// so they can be OR-ed into the main filter.
		Set<Integer> componentMatches = term.isEmpty() ? Collections.emptySet()
				: componentPromotionIds(term, trxName, role);
		// The select-list order is relied on below: columns 1 to 10 are header fields and column
		// 11 is RuleCount, which counts only active lines.
		StringBuilder sql = new StringBuilder(
				"SELECT ds.M_DiscountSchema_ID,ds.AJC_CouponCode,ds.Name,ds.IsActive,ds.AJC_AutoPromote,"
						+ "ds.AJC_SuggestPromotion,ds.ValidFrom,ds.ValidTo,ds.AJC_Priority,ds.AJC_FinalPrice,"
						+ "(SELECT COUNT(*) FROM adempiere.M_DiscountSchemaLine l "
						+ "WHERE l.M_DiscountSchema_ID=ds.M_DiscountSchema_ID AND l.IsActive='Y') RuleCount FROM "
						+ "adempiere.M_DiscountSchema ds WHERE ds.AD_Client_ID=? AND ds.DiscountType=? ");
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(Integer.valueOf(client));
		parameters.add(DISCOUNT_TYPE_PROMOTION);
		// Unless inactive rows are requested, only headers active at the database's now() are
		// kept. ValidTo covers its whole day: a ValidTo at midnight stays valid until midnight of
		// the following day.
		if (!includeInactive)
			sql.append(
					"AND ds.IsActive='Y' AND (ds.ValidFrom IS NULL OR ds.ValidFrom<=now()) "
							+ "AND (ds.ValidTo IS NULL OR ds.ValidTo + interval '1 day'>now()) ");
		// The parenthesis opened here is closed only after the optional IN list. As a result,
		// component matches widen the code and name match instead of narrowing the whole WHERE
		// clause.
		if (!term.isEmpty()) {
			sql.append("AND (upper(ds.AJC_CouponCode) LIKE upper(?) OR upper(ds.Name) LIKE upper(?) ");
			// Wildcards wrap the raw term, so any % or _ the user types also acts as a LIKE
			// wildcard.
			String like = "%" + term + "%";
			parameters.add(like);
			parameters.add(like);
			if (!componentMatches.isEmpty()) {
				sql.append("OR ds.M_DiscountSchema_ID IN (");
				// Emits one placeholder per id, comma-separated. For example, the ids {7, 9}
				// produce IN (?,?) and append 7 and 9 to parameters in the same iteration order.
				int matchIndex = 0;
				for (Integer id : componentMatches) {
					if (matchIndex++ > 0)
						sql.append(',');
					sql.append('?');
					parameters.add(id);
				}
				sql.append(") ");
			}
			sql.append(") ");
		}
		sql.append("ORDER BY ds.AJC_Priority,ds.M_DiscountSchema_ID LIMIT ").append(MAX_RESULTS);
		List<PromotionDtos.PromotionSummary> result = new ArrayList<PromotionDtos.PromotionSummary>();
		try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {
			bind(ps, parameters);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					int id = rows.getInt(1);
					// Record access is checked per fetched row. Skipped rows still counted toward
					// the SQL LIMIT.
					if (!role.isRecordAccess(MTable.getTable_ID(HEADER), id, true))
						continue;
					Timestamp from = rows.getTimestamp(7);
					Timestamp to = rows.getTimestamp(8);
					boolean active = yes(rows.getString(4));
					// Status is derived from the JVM clock at this moment. The benefit is built as
					// a fixed total from AJC_FinalPrice for every row.
					result.add(new PromotionDtos.PromotionSummary(id, rows.getString(2), rows.getString(3), active,
							yes(rows.getString(5)), yes(rows.getString(6)), from, to, rows.getInt(9),
							status(active, from, to, new Timestamp(System.currentTimeMillis())),
							new PromotionDtos.Benefit(PromotionDtos.BenefitType.FIXED_TOTAL, rows.getBigDecimal(10)),
							rows.getInt(11)));
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible listar las promociones.", ex);
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Finds header ids whose active lines have an active requirement matching the term by product
	 * value or name, or by product-type value or translated name. The product join keeps only
	 * active products of the line's client. The type join uses the reference configured for
	 * M_Product.ProductType. A hit counts only if the role can read the line, the requirement and,
	 * for product requirements, the product. At most 1000 joined rows are examined, and repeated
	 * header ids collapse in the set.
	 */
	private Set<Integer> componentPromotionIds(String search, String trxName, MRole role) {
		int referenceId = productTypeReferenceId();
		String sql = "SELECT l.M_DiscountSchema_ID,l.M_DiscountSchemaLine_ID,r.AJC_DiscountSchemaReq_ID,r.M_Product_ID "
				+ "FROM adempiere.M_DiscountSchemaLine l JOIN adempiere.AJC_DiscountSchemaRequirement"
				+ " r ON r.M_DiscountSchemaLine_ID=l.M_DiscountSchemaLine_ID "
				+ "LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=r.M_Product_ID "
				+ "AND p.AD_Client_ID=l.AD_Client_ID AND p.IsActive='Y' LEFT JOIN "
				+ "adempiere.AD_Ref_List rl ON rl.AD_Reference_ID=? AND rl.Value=r.ProductType "
				+ "LEFT JOIN adempiere.AD_Ref_List_Trl rt "
				+ "ON rt.AD_Ref_List_ID=rl.AD_Ref_List_ID AND rt.AD_Language='es_CL' AND rt.IsActive='Y' "
				+ "WHERE l.AD_Client_ID=? AND l.IsActive='Y' AND r.IsActive='Y' "
				+ "AND (upper(p.Value) LIKE upper(?) OR upper(p.Name) LIKE upper(?) "
				+ "OR upper(rl.Value) LIKE upper(?) OR upper(COALESCE(rt.Name,rl.Name)) LIKE upper(?)) LIMIT 1000";
		Set<Integer> result = new HashSet<Integer>();
		int lineTable = MTable.getTable_ID(LINE);
		int requirementTable = MTable.getTable_ID(REQUIREMENT);
		int productTable = MTable.getTable_ID("M_Product");
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			// Parameter 1 feeds the reference join, 2 the client filter, and 3 to 6 carry the same
			// LIKE pattern for the four OR-ed columns.
			ps.setInt(1, referenceId);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			String like = "%" + search + "%";
			for (int index = 3; index <= 6; index++)
				ps.setString(index, like);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					int lineId = rows.getInt(2);
					int requirementId = rows.getInt(3);
					int productId = rows.getInt(4);
					// A product id of 0 comes from a SQL NULL read by getInt and marks a type
					// requirement, which needs no product check.
					if (!role.isRecordAccess(lineTable, lineId, true)
							|| !role.isRecordAccess(requirementTable, requirementId, true)
							|| (productId > 0
									&& !role.isRecordAccess(productTable, productId, true)))
						continue;
					result.add(rows.getInt(1));
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible buscar componentes de promoci\u00f3n.", ex);
		}
		return result;
	}
	/**
	 * Loads one promotion with its rules and requirements. The id must be positive and readable by
	 * the role before any query runs. The header must belong to the login client and carry the
	 * promotion discount type; otherwise an AdempiereException reports it as unavailable. Rules
	 * are loaded while the header result set is still open and take AJC_FinalPrice as their
	 * benefit.
	 */
	public PromotionDtos.PromotionDefinition get(int promotionId, String trxName) {
		MRole role = requirePromotionRead(ctx);
		int client = Env.getAD_Client_ID(ctx);
		int headerTable = MTable.getTable_ID(HEADER);
		if (promotionId <= 0 || !role.isRecordAccess(headerTable, promotionId, true))
			throw denied();
		String sql = "SELECT AD_Client_ID,AD_Org_ID,IsActive,AJC_CouponCode,Name,Description,ValidFrom,ValidTo,"
				+ "AJC_FinalPrice,AJC_AutoPromote,AJC_SuggestPromotion,AJC_Priority,AJC_MinimumAmt,AJC_MaximumAmt "
				+ "FROM adempiere.M_DiscountSchema WHERE M_DiscountSchema_ID=? "
				+ "AND AD_Client_ID=? AND DiscountType=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, promotionId);
			ps.setInt(2, client);
			ps.setString(3, DISCOUNT_TYPE_PROMOTION);
			try (ResultSet row = ps.executeQuery()) {
				if (!row.next())
					throw new AdempiereException("La promoci\u00f3n no existe o ya no est\u00e1 disponible.");
				Timestamp from = row.getTimestamp(7);
				Timestamp to = row.getTimestamp(8);
				boolean active = yes(row.getString(3));
				List<PromotionDtos.RuleDefinition> rules = loadRules(promotionId, row.getBigDecimal(9), trxName,
						role);
				// Column positions used here: 1 client, 2 org, 3 active, 4 code, 5 name, 6
				// description, 7 and 8 validity, 9 final price, 10 automatic, 11 suggest, 12
				// priority, 13 and 14 minimum and maximum amounts.
				return new PromotionDtos.PromotionDefinition(promotionId, row.getInt(1), row.getString(4),
						row.getString(5), row.getString(6), active, yes(row.getString(10)),
						yes(row.getString(11)), from, to, row.getInt(12), row.getInt(2), 0,
						status(active, from, to, new Timestamp(System.currentTimeMillis())), rules,
						row.getBigDecimal(13), row.getBigDecimal(14));
			}
		} catch (SQLException ex) {
			throw technical("No fue posible cargar la promoci\u00f3n.", ex);
		}
	}
	/**
	 * Lists active entries of the reference behind M_Product.ProductType whose value or es_CL
	 * translated name contains the term, ordered by value. Besides the promotion read gate, it
	 * needs read access to the classification columns of M_Product. Each entry is kept only if the
	 * role can read that AD_Ref_List record, and no row limit applies.
	 */
	public List<PromotionDtos.CatalogOption> listProductTypes(String search, String trxName) {
		MRole role = requirePromotionRead(ctx);
		requireTable(role, "AD_Ref_List", true);
		requireTable(role, "AD_Ref_List_Trl", true);
		requireColumns(role, "AD_Ref_List", true, "AD_Ref_List_ID", "AD_Reference_ID", "Value", "Name", "IsActive");
		requireColumns(role, "AD_Ref_List_Trl", true, "AD_Ref_List_ID", "AD_Language", "Name", "IsActive");
		requireColumns(role, "M_Product", true, "M_Product_Category_ID", "Classification", "Group1", "Group2",
				"M_Product_Group_ID", "M_Product_Class_ID", "M_Product_Classification_ID");
		int referenceId = productTypeReferenceId();
		String term = search == null ? "" : search.trim();
		// COALESCE falls back to the base name when no active es_CL translation row exists.
		String sql = "SELECT l.AD_Ref_List_ID,l.Value,COALESCE(t.Name,l.Name) FROM "
				+ "adempiere.AD_Ref_List l LEFT JOIN adempiere.AD_Ref_List_Trl"
				+ " t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID AND t.AD_Language='es_CL' AND t.IsActive='Y' "
				+ "WHERE l.AD_Reference_ID=? AND l.IsActive='Y' "
				+ "AND (upper(l.Value) LIKE upper(?) OR upper(COALESCE(t.Name,l.Name)) LIKE upper(?)) "
				+ "ORDER BY l.Value";
		List<PromotionDtos.CatalogOption> result = new ArrayList<PromotionDtos.CatalogOption>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, referenceId);
			ps.setString(2, "%" + term + "%");
			ps.setString(3, "%" + term + "%");
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					if (role.isRecordAccess(MTable.getTable_ID("AD_Ref_List"), rows.getInt(1), true))
						result.add(new PromotionDtos.CatalogOption(rows.getInt(1), rows.getString(2),
								rows.getString(3)));
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible listar los tipos de producto.", ex);
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Lists up to 100 active products of the login client whose value or name contains the term,
	 * optionally restricted to one product type. A type id is first turned into its list value,
	 * and productTypeValue throws when that entry is inactive or outside the ProductType
	 * reference. Each row is also rechecked for record access after the role's access SQL has
	 * filtered the query.
	 */
	public List<PromotionDtos.CatalogOption> listProducts(String search, Integer productTypeId, String trxName) {
		MRole role = requirePromotionRead(ctx);
		requireColumns(role, "M_Product", true, "M_Product_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "Value",
				"Name", "ProductType");
		String typeValue = productTypeId != null && productTypeId.intValue() > 0
				? productTypeValue(productTypeId.intValue(), trxName) : null;
		String term = search == null ? "" : search.trim();
		String raw = "SELECT p.M_Product_ID,p.Value,p.Name FROM "
				+ "M_Product p WHERE p.AD_Client_ID=? AND p.IsActive='Y' "
				+ "AND (upper(p.Value) LIKE upper(?) OR upper(p.Name) LIKE upper(?)) "
				+ (typeValue == null ? "" : "AND p.ProductType=? ");
		// The role's access restrictions are merged into the bare SELECT first, and ordering and
		// the limit are appended afterwards. The fourth placeholder exists only when typeValue is
		// set, which the binding below mirrors.
		String sql = role.addAccessSQL(raw, "p", true, false) + " ORDER BY p.Value LIMIT 100";
		List<PromotionDtos.CatalogOption> result = new ArrayList<PromotionDtos.CatalogOption>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, Env.getAD_Client_ID(ctx));
			ps.setString(2, "%" + term + "%");
			ps.setString(3, "%" + term + "%");
			if (typeValue != null)
				ps.setString(4, typeValue);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					if (role.isRecordAccess(MTable.getTable_ID("M_Product"), rows.getInt(1), true))
						result.add(new PromotionDtos.CatalogOption(rows.getInt(1), rows.getString(2),
								rows.getString(3)));
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible listar los productos.", ex);
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Returns a result instead of throwing. Missing edit permission becomes one invalid message;
	 * otherwise every message from validate is returned together so the UI can show them all at
	 * once.
	 */
	public PromotionDtos.Validation validateDraft(PromotionDtos.PromotionDraft draft, String trxName) {
		try {
			requireEdit(ctx);
		} catch (RuntimeException denied) {
			return PromotionDtos.Validation.invalid("No tienes permiso para editar promociones.");
		}
		List<String> errors = validate(draft, trxName);
		return errors.isEmpty() ? PromotionDtos.Validation.valid()
				: new PromotionDtos.Validation(false, errors);
	}
	/**
	 * Saves a draft. With a caller transaction it works inside it and leaves commit and rollback
	 * to the caller. Without one, it creates a named transaction, commits on success, rolls back
	 * on any exception and closes it in finally. Runtime exceptions are rethrown unchanged, and
	 * checked ones are wrapped as a technical AdempiereException.
	 */
	public PromotionDtos.PromotionDefinition save(PromotionDtos.PromotionDraft draft, String trxName) {
		requireEdit(ctx);
		if (trxName != null)
			return saveInTransaction(draft, trxName);
		String ownName = Trx.createTrxName("Promotion");
		Trx transaction = Trx.get(ownName, true);
		try {
			// The definition returned was reloaded inside the same transaction before commit, so
			// it reflects the rows just written.
			PromotionDtos.PromotionDefinition saved = saveInTransaction(draft, ownName);
			transaction.commit(true);
			return saved;
		} catch (Exception ex) {
			transaction.rollback();
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw technical("No fue posible confirmar la promoci\u00f3n.", ex);
		} finally {
			transaction.close();
		}
	}
	/**
	 * Same transaction pattern as save, used only to switch the header's IsActive flag; rules and
	 * requirements are not touched.
	 */
	public PromotionDtos.PromotionDefinition setActive(int promotionId, boolean active, String trxName) {
		requireEdit(ctx);
		if (trxName == null) {
			String ownName = Trx.createTrxName("PromotionState");
			Trx trx = Trx.get(ownName, true);
			try {
				PromotionDtos.PromotionDefinition value = setActiveInTransaction(promotionId, active, ownName);
				trx.commit(true);
				return value;
			} catch (Exception ex) {
				trx.rollback();
				if (ex instanceof RuntimeException)
					throw (RuntimeException) ex;
				throw technical("No fue posible confirmar el estado de la promoci\u00f3n.", ex);
			} finally {
				trx.close();
			}
		}
		return setActiveInTransaction(promotionId, active, trxName);
	}
	/**
	 * Loads the active promotions valid for the sale's client, organization
	 * and date. Product types resolve through the reference configured on
	 * M_Product.ProductType. A promotion with any rule or component the role
	 * cannot read is left out.
	 */
	public List<PromotionDtos.PromotionDefinition> listAvailable(PromotionDtos.EvaluationContext context,
			String trxName) {
		// The sale context is checked before the read gate, so a context for another client,
		// terminal or org is rejected first.
		validateContext(context);
		MRole role = requirePromotionRead(ctx);
		int referenceId = productTypeReferenceId();
		// The eligible CTE applies the LIMIT to headers before the joins, so the cap counts
		// promotions rather than joined rule and requirement rows. Headers qualify when they are
		// active, belong to org 0 or the sale org, and are valid at the sale time, with ValidTo
		// covering its whole day. Left joins keep headers that have no active lines, and the ORDER
		// BY fixes the first-seen order that the maps below preserve.
		String sql = "WITH eligible AS (SELECT * FROM adempiere.M_DiscountSchema "
				+ "WHERE AD_Client_ID=? AND DiscountType=? AND IsActive='Y' "
				+ "AND (AD_Org_ID=0 OR AD_Org_ID=?) "
				+ "AND (ValidFrom IS NULL OR ValidFrom<=?) "
				+ "AND (ValidTo IS NULL OR ValidTo+interval '1 day'>?) "
				+ "ORDER BY AJC_Priority,M_DiscountSchema_ID LIMIT " + MAX_RESULTS + ") "
				+ "SELECT h.M_DiscountSchema_ID,h.AD_Client_ID,h.AD_Org_ID,h.AJC_CouponCode,h.Name,"
				+ "h.Description,h.AJC_AutoPromote,h.AJC_SuggestPromotion,h.ValidFrom,h.ValidTo,"
				+ "h.AJC_Priority,h.AJC_FinalPrice,h.AJC_MinimumAmt,h.AJC_MaximumAmt,l.M_DiscountSchemaLine_ID,"
				+ "l.SeqNo,l.IsActive,l.AD_Org_ID,l.C_BPartner_ID,l.M_Product_ID,l.M_Product_Category_ID,"
				+ "l.Classification,l.Group1,l.Group2,l.M_Product_Group_ID,l.M_Product_Class_ID,"
				+ "l.M_Product_Classification_ID,r.AJC_DiscountSchemaReq_ID,r.SeqNo,r.M_Product_ID,r.ProductType,"
				+ "r.Qty,p.Value,p.Name,rl.AD_Ref_List_ID,rl.Value,COALESCE(rt.Name,rl.Name),p.M_Product_ID "
				+ "FROM eligible h LEFT JOIN adempiere.M_DiscountSchemaLine l ON l.M_DiscountSchema_ID="
				+ "h.M_DiscountSchema_ID AND l.IsActive='Y' LEFT JOIN adempiere.AJC_DiscountSchemaRequirement"
				+ " r ON r.M_DiscountSchemaLine_ID=l.M_DiscountSchemaLine_ID AND r.IsActive='Y' LEFT JOIN "
				+ "adempiere.M_Product"
				+ " p ON p.M_Product_ID=r.M_Product_ID AND p.AD_Client_ID="
				+ "h.AD_Client_ID AND p.IsActive='Y' AND (p.AD_Org_ID=0 OR p.AD_Org_ID=?) "
				+ "LEFT JOIN adempiere.AD_Ref_List rl ON rl.AD_Reference_ID=? "
				+ "AND rl.Value=r.ProductType AND rl.IsActive='Y' LEFT JOIN "
				+ "adempiere.AD_Ref_List_Trl rt ON rt.AD_Ref_List_ID=rl.AD_Ref_List_ID "
				+ "AND rt.AD_Language='es_CL' AND rt.IsActive='Y' ORDER BY h.AJC_Priority,"
				+ "h.M_DiscountSchema_ID,l.SeqNo,l.M_DiscountSchemaLine_ID,r.SeqNo,r.AJC_DiscountSchemaReq_ID";
		// Keyed by header id in first-seen order, which follows the SQL's priority order.
		Map<Integer, AvailablePromotion> promotions = new LinkedHashMap<Integer, AvailablePromotion>();
		int headerTable = MTable.getTable_ID(HEADER);
		int lineTable = MTable.getTable_ID(LINE);
		int requirementTable = MTable.getTable_ID(REQUIREMENT);
		int productTable = MTable.getTable_ID("M_Product");
		int productTypeTable = MTable.getTable_ID("AD_Ref_List");
		// A null sale time means the current JVM time, used for both the SQL validity filter and
		// the derived status.
		Timestamp at = context.at == null ? new Timestamp(System.currentTimeMillis()) : context.at;
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, context.clientId);
			ps.setString(2, DISCOUNT_TYPE_PROMOTION);
			ps.setInt(3, context.orgId);
			ps.setTimestamp(4, at);
			ps.setTimestamp(5, at);
			// Parameter 6 reuses the sale org so joined products must belong to org 0 or that org.
			// Parameter 7 is the ProductType reference for the list join.
			ps.setInt(6, context.orgId);
			ps.setInt(7, referenceId);
			try (ResultSet row = ps.executeQuery()) {
				while (row.next()) {
					int promotionId = row.getInt(1);
					// Headers the role cannot read are skipped outright, whereas unreadable
					// children block their whole promotion.
					if (!role.isRecordAccess(headerTable, promotionId, true))
						continue;
					AvailablePromotion promotion = promotions.get(Integer.valueOf(promotionId));
					if (promotion == null) {
						promotion = new AvailablePromotion(row);
						promotions.put(Integer.valueOf(promotionId), promotion);
					}
					// A line id of 0 means the left join found no active line. The header is kept
					// and later built with no rules.
					int lineId = row.getInt(15);
					if (lineId <= 0)
						continue;
					// An unreadable rule marks the promotion blocked instead of dropping just that
					// rule, so a partly visible promotion is withheld from the result.
					if (!role.isRecordAccess(lineTable, lineId, true)) {
						promotion.blocked = true;
						continue;
					}
					AvailableRule rule = promotion.rules.get(Integer.valueOf(lineId));
					if (rule == null) {
						rule = new AvailableRule(row);
						promotion.rules.put(Integer.valueOf(lineId), rule);
					}
					// A requirement id of 0 means the rule has no active requirement. The rule
					// stays with an empty requirement list.
					int requirementId = row.getInt(28);
					if (requirementId <= 0)
						continue;
					// Column 38 is the product id as seen through the filtered product join. It
					// reads 0 when the product is inactive or belongs to another client or org, so
					// a mismatch with column 30 blocks the promotion. A type requirement needs a
					// resolved list entry the role can read.
					int productId = row.getInt(30);
					int productTypeId = row.getInt(35);
					if (!role.isRecordAccess(requirementTable, requirementId, true)
							|| (productId > 0 && (row.getInt(38) != productId
									|| !role.isRecordAccess(productTable, productId, true)))
							|| (productId <= 0 && (productTypeId <= 0
									|| !role.isRecordAccess(productTypeTable, productTypeId, true)))) {
						promotion.blocked = true;
						continue;
					}
					// Product requirements carry the product value and name; type requirements
					// carry the list value and translated name. Both carry the required quantity
					// from column 32.
					rule.requirements.add(productId > 0
							? new PromotionDtos.RequirementDefinition(requirementId, row.getInt(29),
									PromotionDtos.MatchKind.PRODUCT, productId, row.getString(33),
									row.getString(34), row.getBigDecimal(32))
							: new PromotionDtos.RequirementDefinition(requirementId, row.getInt(29),
									PromotionDtos.MatchKind.PRODUCT_TYPE, productTypeId, row.getString(36),
									row.getString(37), row.getBigDecimal(32)));
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible cargar las promociones disponibles.", ex);
		}
		// Blocked promotions are filtered out only after all their rows were consumed, because a
		// blocking child row can arrive after the header was added.
		List<PromotionDtos.PromotionDefinition> result = new ArrayList<PromotionDtos.PromotionDefinition>();
		for (AvailablePromotion promotion : promotions.values())
			if (!promotion.blocked)
				result.add(promotion.definition(at));
		return Collections.unmodifiableList(result);
	}
	/**
	 * Revalidates the sale context and its products, then calculates against
	 * the promotions available for that sale.
	 */
	public PromotionDtos.Evaluation evaluate(PromotionDtos.EvaluationContext context,
			List<PromotionDtos.SaleLine> saleLines, Integer selectedPromotionId, String trxName) {
		// The apply gate runs first, with -1 for a null context, so a missing context is denied
		// before it is dereferenced. The promotion read gate and the context check follow.
		MRole role = requireApply(ctx, context == null ? -1 : context.orgId);
		requirePromotionRead(ctx);
		validateContext(context);
		// Sale lines are rebuilt from database product attributes, so any type or classification
		// fields supplied by the caller are ignored.
		List<PromotionDtos.SaleLine> enriched = enrichLines(saleLines, trxName, role, context.orgId);
		// listAvailable repeats validateContext and the promotion read gate for the same context.
		List<PromotionDtos.PromotionDefinition> available = listAvailable(context, trxName);
		// A chosen promotion must be among those available for this sale context, otherwise a
		// SecurityException is thrown before any calculation. A null selection skips this check.
		if (selectedPromotionId != null) {
			boolean found = false;
			for (PromotionDtos.PromotionDefinition promotion : available) {
				if (promotion.id == selectedPromotionId.intValue()) {
					found = true;
					break;
				}
			}
			if (!found)
				throw new SecurityException("La promoci\u00f3n seleccionada ya no est\u00e1 disponible para esta venta.");
		}
		return PromotionCalculator.evaluate(context, enriched, available, selectedPromotionId);
	}
	/**
	 * Evaluation with no preselected promotion.
	 */
	public PromotionDtos.Evaluation suggest(PromotionDtos.EvaluationContext context,
			List<PromotionDtos.SaleLine> saleLines, String trxName) {
		return evaluate(context, saleLines, null, trxName);
	}
	/**
	 * Requires an already open transaction named trxName, then validates the draft. An existing id
	 * must belong to the login client and be writable by the role, while a new id is drawn from
	 * the table sequence. The header stores the first rule's benefit as AJC_FinalPrice and the
	 * first requirement's kind as the mode; validate requires these to agree across all rules.
	 * Rules and requirements are written next, and the result is reloaded through get.
	 */
	private PromotionDtos.PromotionDefinition saveInTransaction(PromotionDtos.PromotionDraft draft,
			String trxName) {
		// Trx.get with createNew false does not create a transaction, so null means no open
		// transaction has that name.
		if (Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacci\u00f3n activa.");
		List<String> errors = validate(draft, trxName);
		// Only the first message is thrown here; validateDraft is the path that returns all of
		// them.
		if (!errors.isEmpty())
			throw new AdempiereException(errors.get(0));
		MRole role = requireEdit(ctx);
		int client = Env.getAD_Client_ID(ctx);
		int actor = Env.getAD_User_ID(ctx);
		int id = draft.id;
		if (id > 0)
			requireOwnedRecord(role, HEADER, id, false, trxName);
		else
			id = DB.getNextID(client, HEADER, trxName);
		PromotionDtos.Benefit benefit = draft.rules.get(0).benefit;
		// 'P' is stored for a product-based promotion and 'T' for a type-based one, taken from the
		// first requirement of the first rule.
		String mode = draft.rules.get(0).requirements.get(0).kind == PromotionDtos.MatchKind.PRODUCT ? "P" : "T";
		if (draft.id > 0) {
			// The update is scoped by client and discount type. A header that no longer matches
			// affects 0 rows and raises the changed-or-unavailable error below.
			int changed = DB.executeUpdateEx("UPDATE adempiere.M_DiscountSchema "
					+ "SET AD_Org_ID=?,IsActive=?,Updated=now(),UpdatedBy=?,Name=?,Description=?,"
					+ "AJC_CouponCode=?,ValidFrom=?,ValidTo=?,AJC_FinalPrice=?,AJC_PromotionMode=?,"
					+ "AJC_SuggestPromotion=?,AJC_AutoPromote=?,AJC_Priority=? "
					+ "WHERE M_DiscountSchema_ID=? AND AD_Client_ID=? AND DiscountType=?",
					new Object[] { Integer.valueOf(draft.orgId), yn(draft.active), Integer.valueOf(actor),
							clean(draft.name), clean(draft.description), code(draft.code), draft.validFrom,
							draft.validTo, benefit.value, mode, yn(draft.suggest), yn(draft.automatic),
							Integer.valueOf(draft.priority), Integer.valueOf(id), Integer.valueOf(client),
							DISCOUNT_TYPE_PROMOTION }, trxName);
			if (changed != 1)
				throw new AdempiereException(
						"La promoci\u00f3n cambi\u00f3 o ya no est\u00e1 disponible.");
		} else {
			// New headers get fixed literals for the standard discount-schema columns: flat
			// discount 0, 'N' flags, cumulative level 'L' and AJC_IsCumulative 'N'. The 17
			// placeholders must stay aligned with the 17 values supplied, in order.
			DB.executeUpdateEx("INSERT INTO adempiere.M_DiscountSchema "
					+ "(M_DiscountSchema_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,"
					+ "Name,Description,DiscountType,FlatDiscount,IsBPartnerFlatDiscount,IsQuantityBased,"
					+ "CumulativeLevel,AJC_CouponCode,ValidFrom,ValidTo,AJC_IsCumulative,AJC_FinalPrice,"
					+ "AJC_PromotionMode,AJC_SuggestPromotion,AJC_AutoPromote,AJC_Priority) VALUES "
					+ "(?,?,?,?,now(),?,now(),?,?,?,?,0,'N','N','L',?,?,?,'N',?,?,?, ?,?)",
					new Object[] { Integer.valueOf(id), Integer.valueOf(client), Integer.valueOf(draft.orgId),
							yn(draft.active), Integer.valueOf(actor), Integer.valueOf(actor), clean(draft.name),
							clean(draft.description), DISCOUNT_TYPE_PROMOTION, code(draft.code), draft.validFrom,
							draft.validTo, benefit.value, mode, yn(draft.suggest), yn(draft.automatic),
							Integer.valueOf(draft.priority) }, trxName);
		}
		// Rules are saved only after the header row exists so that new lines can reference its id.
		saveRules(id, draft, trxName, role, actor, client);
		return get(id, trxName);
	}
	/**
	 * Makes two passes over the draft rules. The first pass confirms that each existing rule id
	 * belongs to this promotion, is writable by the role and appears only once, all before
	 * anything is written. The second pass updates or inserts each rule, writes its requirements
	 * and records its id. Finally, every other active line of the promotion is deactivated rather
	 * than deleted.
	 */
	private void saveRules(int promotionId, PromotionDtos.PromotionDraft draft, String trxName, MRole role, int actor,
			int client) {
		Set<Integer> keptRules = new HashSet<Integer>();
		int lineTable = MTable.getTable_ID(LINE);
		Integer conversionTypeId = null;
		for (PromotionDtos.RuleDraft rule : draft.rules) {
			if (rule.id <= 0)
				continue;
			requireChild(promotionId, LINE, "M_DiscountSchema_ID", rule.id, trxName);
			if (!role.isRecordAccess(lineTable, rule.id, false))
				throw denied();
			if (!keptRules.add(Integer.valueOf(rule.id)))
				throw new AdempiereException(
						"La misma regla aparece m\u00e1s de una vez en la promoci\u00f3n.");
		}
		for (PromotionDtos.RuleDraft rule : draft.rules) {
			int lineId = rule.id;
			PromotionDtos.RuleFilters f = rule.filters;
			// A type-based rule also stores its first requirement's type value in the line's
			// AJC_ProductType; product-based rules store null.
			String productType = rule.requirements.get(0).kind == PromotionDtos.MatchKind.PRODUCT_TYPE
					? productTypeValue(rule.requirements.get(0).targetId, trxName) : null;
			if (lineId > 0) {
				// The update is scoped to this promotion, so a line moved elsewhere meanwhile
				// affects 0 rows and raises the changed-or-unavailable error.
				int changed = DB.executeUpdateEx("UPDATE adempiere.M_DiscountSchemaLine SET AD_Org_ID=?,"
						+ "IsActive=?,Updated=now(),UpdatedBy=?,SeqNo=?,C_BPartner_ID=?,M_Product_ID=?,"
						+ "M_Product_Category_ID=?,Classification=?,Group1=?,Group2=?,M_Product_Group_ID=?,"
						+ "M_Product_Class_ID=?,M_Product_Classification_ID=?,AJC_ProductType=? "
						+ "WHERE M_DiscountSchemaLine_ID=? AND M_DiscountSchema_ID=?",
						new Object[] { Integer.valueOf(f.orgId), yn(rule.active), Integer.valueOf(actor),
								Integer.valueOf(rule.seqNo), zeroNull(f.partnerId), zeroNull(f.productId),
								zeroNull(f.productCategoryId), clean(f.classification), clean(f.group1),
								clean(f.group2), zeroNull(f.productGroupId), zeroNull(f.productClassId),
								zeroNull(f.productClassificationId), productType, Integer.valueOf(lineId),
								Integer.valueOf(promotionId) },
						trxName);
				if (changed != 1)
					throw new AdempiereException(
							"La regla cambi\u00f3 o ya no est\u00e1 disponible.");
			} else {
				// The conversion type is looked up at most once per save, and only when a new rule
				// is inserted.
				if (conversionTypeId == null)
					conversionTypeId = requiredConversionType(client, trxName);
				lineId = DB.getNextID(client, LINE, trxName);
				// Pricing, rounding and conversion columns are filled with fixed literals. The 19
				// placeholders must stay aligned with the 19 values supplied, in order.
				DB.executeUpdateEx("INSERT INTO adempiere.M_DiscountSchemaLine "
						+ "(M_DiscountSchemaLine_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,"
						+ "UpdatedBy,M_DiscountSchema_ID,SeqNo,C_BPartner_ID,M_Product_ID,M_Product_Category_ID,"
						+ "Classification,Group1,Group2,M_Product_Group_ID,M_Product_Class_ID,"
						+ "M_Product_Classification_ID,AJC_ProductType,List_AddAmt,List_Base,List_Discount,"
						+ "List_MaxAmt,List_MinAmt,List_Rounding,Std_AddAmt,Std_Base,Std_Discount,Std_MaxAmt,"
						+ "Std_MinAmt,Std_Rounding,Limit_AddAmt,Limit_Base,Limit_Discount,Limit_MaxAmt,"
						+ "Limit_MinAmt,Limit_Rounding,ConversionDate,C_ConversionType_ID) VALUES "
						+ "(?,?,?,?,now(),?,now(),?,?,?,?,?,?,?,?,?,?,?,?,?,0,'L',0,0,0,'C',0,'S',0,0,0,"
						+ "'C',0,'X',0,0,0,'C',now(),?)",
						new Object[] { Integer.valueOf(lineId), Integer.valueOf(client), Integer.valueOf(f.orgId),
								yn(rule.active), Integer.valueOf(actor), Integer.valueOf(actor),
								Integer.valueOf(promotionId), Integer.valueOf(rule.seqNo), zeroNull(f.partnerId),
								zeroNull(f.productId), zeroNull(f.productCategoryId), clean(f.classification),
								clean(f.group1), clean(f.group2), zeroNull(f.productGroupId),
								zeroNull(f.productClassId), zeroNull(f.productClassificationId), productType,
								conversionTypeId }, trxName);
			}
			// New line ids join keptRules so the deactivation pass below spares them.
			keptRules.add(Integer.valueOf(lineId));
			// Requirements take the rule filter's org as their own org.
			saveRequirements(lineId, rule.requirements, trxName, role, actor, client, f.orgId);
		}
		// Runs after every rule is saved, so lines missing from the draft are deactivated. If the
		// role cannot write any one of those lines, the whole save fails.
		deactivateOmitted(LINE, "M_DiscountSchema_ID", promotionId, "M_DiscountSchemaLine_ID", keptRules, actor,
				trxName, role);
	}
	/**
	 * New rules need an active conversion type visible to the company; the
	 * client's default is preferred.
	 */
	private int requiredConversionType(int client, String trxName) {
		// Ordering prefers the default type, then a row of the client itself over a system row of
		// client 0, then the lowest id.
		int id = DB.getSQLValueEx(trxName,
				"SELECT C_ConversionType_ID FROM adempiere.C_ConversionType "
						+ "WHERE IsActive='Y' AND AD_Client_ID IN (0,?) "
						+ "ORDER BY IsDefault DESC,AD_Client_ID DESC,C_ConversionType_ID LIMIT 1",
				Integer.valueOf(client));
		// A missing conversion type fails the save before the line insert runs.
		if (id <= 0)
			throw new AdempiereException(
					"No hay un tipo de conversi\u00f3n activo para la compa\u00f1\u00eda. "
							+ "Configure uno antes de guardar la promoci\u00f3n.");
		return id;
	}
	/**
	 * Follows the same ownership, access and duplicate checks as saveRules. Unlike saveRules,
	 * omitted requirements are deactivated before anything is written. At that point kept holds
	 * only existing draft ids, so rows inserted afterwards are not affected. Each requirement's
	 * org follows the rule.
	 */
	private void saveRequirements(int lineId, List<PromotionDtos.RequirementDraft> requirements, String trxName,
			MRole role, int actor, int client, int orgId) {
		Set<Integer> kept = new HashSet<Integer>();
		int table = MTable.getTable_ID(REQUIREMENT);
		for (PromotionDtos.RequirementDraft requirement : requirements) {
			if (requirement.id <= 0)
				continue;
			requireChild(lineId, REQUIREMENT, "M_DiscountSchemaLine_ID", requirement.id, trxName);
			if (!role.isRecordAccess(table, requirement.id, false))
				throw denied();
			if (!kept.add(Integer.valueOf(requirement.id)))
				throw new AdempiereException(
						"El mismo requisito aparece m\u00e1s de una vez en la regla.");
		}
		deactivateOmitted(REQUIREMENT, "M_DiscountSchemaLine_ID", lineId, "AJC_DiscountSchemaReq_ID", kept, actor,
				trxName, role);
		for (PromotionDtos.RequirementDraft requirement : requirements) {
			// The kind decides which column is filled: the product id for PRODUCT, or the list
			// value for PRODUCT_TYPE, with the other column stored as null.
			Integer product = requirement.kind == PromotionDtos.MatchKind.PRODUCT ? Integer.valueOf(
					requirement.targetId) : null;
			String type = requirement.kind == PromotionDtos.MatchKind.PRODUCT_TYPE
					? productTypeValue(requirement.targetId, trxName) : null;
			int id = requirement.id;
			if (id > 0) {
				// IsActive is set back to 'Y', so a previously deactivated requirement listed
				// again in the draft returns.
				int changed = DB.executeUpdateEx("UPDATE adempiere.AJC_DiscountSchemaRequirement"
						+ " SET AD_Org_ID=?,IsActive='Y',Updated=now(),UpdatedBy=?,M_Product_ID=?,"
						+ "ProductType=?,Qty=?,SeqNo=? WHERE AJC_DiscountSchemaReq_ID=? "
						+ "AND M_DiscountSchemaLine_ID=?", new Object[] { Integer.valueOf(orgId),
						Integer.valueOf(actor), product, type, requirement.quantity,
						Integer.valueOf(requirement.seqNo), Integer.valueOf(id), Integer.valueOf(lineId) },
						trxName);
				if (changed != 1)
					throw new AdempiereException(
							"El requisito cambi\u00f3 o ya no est\u00e1 disponible.");
			} else {
				id = DB.getNextID(client, REQUIREMENT, trxName);
				DB.executeUpdateEx("INSERT INTO adempiere.AJC_DiscountSchemaRequirement"
						+ " (AJC_DiscountSchemaReq_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,"
						+ "CreatedBy,Updated,UpdatedBy,M_DiscountSchemaLine_ID,M_Product_ID,ProductType,"
						+ "Qty,SeqNo) VALUES (?,?,?,'Y',now(),?,now(),?,?,?,?,?,?)",
						new Object[] { Integer.valueOf(id), Integer.valueOf(client), Integer.valueOf(orgId),
								Integer.valueOf(actor), Integer.valueOf(actor), Integer.valueOf(lineId),
								product, type, requirement.quantity, Integer.valueOf(requirement.seqNo) },
						trxName);
			}
			kept.add(Integer.valueOf(id));
		}
	}
	/**
	 * Deactivates the active children of one parent whose keys are not in kept. The same WHERE
	 * fragment and parameters drive a preliminary SELECT that checks write access on each affected
	 * record, so the UPDATE runs only when every one of them is writable. With an empty kept set
	 * the NOT IN clause is omitted and every active child is targeted. For example, a rule drafted
	 * with only new requirements deactivates all of its current ones.
	 */
	private static void deactivateOmitted(String table, String parentColumn, int parentId, String keyColumn,
			Set<Integer> kept, int actor, String trxName, MRole role) {
		StringBuilder scope = new StringBuilder(" WHERE ").append(parentColumn).append("=? AND IsActive='Y'");
		List<Object> scopeParameters = new ArrayList<Object>();
		scopeParameters.add(Integer.valueOf(parentId));
		if (!kept.isEmpty()) {
			scope.append(" AND ").append(keyColumn).append(" NOT IN (");
			int index = 0;
			for (Integer id : kept) {
				if (index++ > 0)
					scope.append(',');
				scope.append('?');
				scopeParameters.add(id);
			}
			scope.append(')');
		}
		int tableId = MTable.getTable_ID(table);
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT " + keyColumn + " FROM adempiere." + table + scope.toString(), trxName)) {
			bind(ps, scopeParameters);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					if (!role.isRecordAccess(tableId, rows.getInt(1), false))
						throw denied();
				}
			}
		} catch (SQLException ex) {
			throw technical("No fue posible revalidar los registros omitidos de la promoci\u00f3n.", ex);
		}
		// The actor id is put first in the parameter list because UpdatedBy=? precedes the scope
		// placeholders in this statement.
		String sql = "UPDATE adempiere." + table + " SET IsActive='N',Updated=now(),UpdatedBy=?"
				+ scope.toString();
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(Integer.valueOf(actor));
		parameters.addAll(scopeParameters);
		DB.executeUpdateEx(sql.toString(), parameters.toArray(new Object[parameters.size()]), trxName);
	}
	/**
	 * Loads every line of the promotion, active or not, in SeqNo then id order. Any line or
	 * requirement the role cannot read aborts the whole load with denied rather than being
	 * skipped. Each rule gets the header's final price as a fixed-total benefit.
	 */
	private List<PromotionDtos.RuleDefinition> loadRules(int promotionId, BigDecimal finalPrice, String trxName,
			MRole role)
			throws SQLException {
		String sql = "SELECT M_DiscountSchemaLine_ID,SeqNo,IsActive,AD_Org_ID,C_BPartner_ID,M_Product_ID,"
				+ "M_Product_Category_ID,Classification,Group1,Group2,M_Product_Group_ID,M_Product_Class_ID,"
				+ "M_Product_Classification_ID FROM adempiere.M_DiscountSchemaLine "
				+ "WHERE M_DiscountSchema_ID=? ORDER BY SeqNo,M_DiscountSchemaLine_ID";
		List<PromotionDtos.RuleDefinition> result = new ArrayList<PromotionDtos.RuleDefinition>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, promotionId);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					int id = rows.getInt(1);
					if (!role.isRecordAccess(MTable.getTable_ID(LINE), id, true))
						throw denied();
					PromotionDtos.RuleFilters filters = new PromotionDtos.RuleFilters(rows.getInt(4),
							rows.getInt(5), rows.getInt(6), rows.getInt(7), rows.getString(8), rows.getString(9),
							rows.getString(10), rows.getInt(11), rows.getInt(12), rows.getInt(13));
					result.add(new PromotionDtos.RuleDefinition(id, rows.getInt(2), yes(rows.getString(3)),
							new PromotionDtos.Benefit(PromotionDtos.BenefitType.FIXED_TOTAL, finalPrice), filters,
							loadRequirements(id, trxName, role)));
				}
			}
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Loads the active requirements of one line in sequence order, joining product value and name
	 * for product requirements and the list value and translated name for type requirements. A
	 * product requirement needs a readable product. A type requirement needs an active list entry
	 * of the ProductType reference that the role can read, otherwise denied is thrown.
	 */
	private List<PromotionDtos.RequirementDefinition> loadRequirements(int lineId, String trxName, MRole role)
			throws SQLException {
		String sql = "SELECT r.AJC_DiscountSchemaReq_ID,r.SeqNo,r.M_Product_ID,r.ProductType,r.Qty,p.Value,"
				+ "p.Name,rl.AD_Ref_List_ID,rl.Value,COALESCE(rt.Name,rl.Name) FROM "
				+ "adempiere.AJC_DiscountSchemaRequirement r LEFT JOIN adempiere.M_Product"
				+ " p ON p.M_Product_ID=r.M_Product_ID LEFT JOIN "
				+ "adempiere.AD_Ref_List rl ON rl.AD_Reference_ID=? AND rl.Value=r.ProductType "
				+ "AND rl.IsActive='Y' LEFT JOIN adempiere.AD_Ref_List_Trl"
				+ " rt ON rt.AD_Ref_List_ID=rl.AD_Ref_List_ID AND rt.AD_Language='es_CL' "
				+ "WHERE r.M_DiscountSchemaLine_ID=? AND r.IsActive='Y' ORDER BY r.SeqNo,r.AJC_DiscountSchemaReq_ID";
		List<PromotionDtos.RequirementDefinition> result = new ArrayList<PromotionDtos.RequirementDefinition>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			// The reference id is looked up again on each call, that is, once per loaded line.
			ps.setInt(1, productTypeReferenceId());
			ps.setInt(2, lineId);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					int id = rows.getInt(1);
					if (!role.isRecordAccess(MTable.getTable_ID(REQUIREMENT), id, true))
						throw denied();
					int product = rows.getInt(3);
					if (product > 0 && !role.isRecordAccess(MTable.getTable_ID("M_Product"), product, true))
						throw denied();
					int productType = rows.getInt(8);
					if (product <= 0 && (productType <= 0
							|| !role.isRecordAccess(MTable.getTable_ID("AD_Ref_List"), productType, true)))
						throw denied();
					result.add(product > 0
							? new PromotionDtos.RequirementDefinition(id, rows.getInt(2),
									PromotionDtos.MatchKind.PRODUCT, product, rows.getString(6), rows.getString(7),
									rows.getBigDecimal(5))
							: new PromotionDtos.RequirementDefinition(id, rows.getInt(2),
									PromotionDtos.MatchKind.PRODUCT_TYPE, productType, rows.getString(9),
									rows.getString(10), rows.getBigDecimal(5)));
				}
			}
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Collects every problem instead of stopping at the first, except for a null draft, which
	 * returns one message at once. It calls requireEdit, so a role without edit rights causes a
	 * throw rather than a message. Checks cover the header fields, org editability, each rule's
	 * price and filters, each requirement's quantity, sequence, kind, duplicates and catalog
	 * membership, and code uniqueness within the client.
	 */
	private List<String> validate(PromotionDtos.PromotionDraft draft, String trxName) {
		List<String> errors = new ArrayList<String>();
		if (draft == null) {
			errors.add("Falta la promoci\u00f3n.");
			return errors;
		}
		// Lengths are measured after trimming, matching how code() and clean() store the values;
		// for example, "  ABC " counts as 3 characters.
		if (empty(draft.code) || draft.code.trim().length() > 60)
			errors.add("El c\u00f3digo es obligatorio y admite hasta 60 caracteres.");
		if (empty(draft.name) || draft.name.trim().length() > 60)
			errors.add("El nombre es obligatorio y admite hasta 60 caracteres.");
		if (draft.priority < 0)
			errors.add("La prioridad debe ser mayor o igual a cero.");
		if (draft.validFrom == null)
			errors.add("La fecha inicial es obligatoria.");
		// Equal start and end dates pass; only an end strictly before the start is rejected.
		if (draft.validFrom != null && draft.validTo != null && draft.validTo.before(draft.validFrom))
			errors.add("La fecha final no puede ser anterior a la fecha inicial.");
		MRole role = requireEdit(ctx);
		// Org 0 passes. A positive org must be accessible to the role and belong to the login
		// client as an active organization.
		if (draft.orgId < 0 || (draft.orgId > 0 && (!role.isOrgAccess(draft.orgId, true)
				|| !existsCurrentClientOrg(draft.orgId, trxName))))
			errors.add("La organizaci\u00f3n no es editable para el rol conectado.");
		if (draft.rules == null || draft.rules.isEmpty())
			errors.add("La promoci\u00f3n requiere al menos una regla.");
		PromotionDtos.MatchKind mode = null;
		BigDecimal price = null;
		if (draft.rules != null) {
			for (PromotionDtos.RuleDraft rule : draft.rules) {
				// A null rule or a non-positive sequence adds one message and skips the rest of
				// that rule's checks.
				if (rule == null || rule.seqNo <= 0) {
					errors.add("Cada regla requiere una secuencia positiva.");
					continue;
				}
				// The first valid price becomes the reference, and later rules must match it by
				// compareTo, so 10 and 10.00 count as the same price.
				if (rule.benefit == null || rule.benefit.type != PromotionDtos.BenefitType.FIXED_TOTAL
						|| rule.benefit.value == null || rule.benefit.value.signum() <= 0)
					errors.add("Cada regla debe usar un precio final positivo.");
				else if (price == null)
					price = rule.benefit.value;
				else if (price.compareTo(rule.benefit.value) != 0)
					errors.add("Todas las reglas deben compartir el mismo precio final.");
				PromotionDtos.RuleFilters filters = rule.filters;
				if (filters.orgId < 0 || (filters.orgId > 0
						&& (!role.isOrgAccess(filters.orgId, true)
								|| !existsCurrentClientOrg(filters.orgId, trxName))))
					errors.add("La organizaci\u00f3n de una regla no es editable para el rol conectado.");
				// Each optional filter id is checked only when positive; see
				// validateFilterReference for the rules per table.
				validateFilterReference(errors, "C_BPartner", "C_BPartner_ID", filters.partnerId,
						"socio de negocio", trxName, role);
				validateFilterReference(errors, "M_Product", "M_Product_ID", filters.productId,
						"producto de filtro", trxName, role);
				validateFilterReference(errors, "M_Product_Category", "M_Product_Category_ID",
						filters.productCategoryId, "categor\u00eda de producto", trxName, role);
				validateFilterReference(errors, "M_Product_Group", "M_Product_Group_ID",
						filters.productGroupId, "grupo de producto", trxName, role);
				validateFilterReference(errors, "M_Product_Class", "M_Product_Class_ID",
						filters.productClassId, "clase de producto", trxName, role);
				validateFilterReference(errors, "M_Product_Classification",
						"M_Product_Classification_ID", filters.productClassificationId,
						"clasificaci\u00f3n de producto", trxName, role);
				// A rule without requirements gets one message, and its component checks are
				// skipped.
				if (rule.requirements == null || rule.requirements.isEmpty()) {
					errors.add("Cada regla requiere componentes.");
					continue;
				}
				Set<String> duplicates = new HashSet<String>();
				for (PromotionDtos.RequirementDraft requirement : rule.requirements) {
					if (requirement == null || requirement.kind == null || requirement.targetId <= 0)
						errors.add("Hay un requisito sin producto o tipo v\u00e1lido.");
					else {
						// Quantity must be a positive whole number. stripTrailingZeros turns 2.00
						// into scale 0, which is accepted, while 2.5 keeps scale 1 and is
						// rejected.
						if (requirement.quantity == null || requirement.quantity.signum() <= 0
								|| requirement.quantity.stripTrailingZeros().scale() > 0)
							errors.add("Las cantidades requeridas deben ser enteros positivos.");
						if (requirement.seqNo <= 0)
							errors.add("Cada requisito requiere una secuencia positiva.");
						// The first valid requirement across all rules fixes the mode, so mixing
						// products and types is rejected for the whole promotion, not just within
						// one rule.
						if (mode == null)
							mode = requirement.kind;
						else if (mode != requirement.kind)
							errors.add(
									"Una promoci\u00f3n no puede mezclar productos espec\u00edficos y tipos.");
						// The duplicate key combines kind and target id, for example "PRODUCT:15",
						// and only applies within one rule.
						if (!duplicates.add(requirement.kind.name() + ":" + requirement.targetId))
							errors.add(
									"No se puede repetir el mismo componente dentro de una regla.");
						// A required product must be an active product of the login client itself
						// and be readable by the role.
						if (requirement.kind == PromotionDtos.MatchKind.PRODUCT
								&& (!existsCurrentClientRecord("M_Product", "M_Product_ID", requirement.targetId,
										trxName) || !role.isRecordAccess(MTable.getTable_ID("M_Product"),
										requirement.targetId, true)))
							errors.add(
									"Un producto requerido no pertenece al cat\u00e1logo activo de la compa\u00f1\u00eda.");
						// A required type must resolve to an active entry of the ProductType
						// reference and be readable by the role.
						if (requirement.kind == PromotionDtos.MatchKind.PRODUCT_TYPE
								&& (productTypeValueOrNull(requirement.targetId, trxName) == null
										|| !role.isRecordAccess(MTable.getTable_ID("AD_Ref_List"),
												requirement.targetId, true)))
							errors.add(
									"Un tipo requerido no pertenece al cat\u00e1logo ProductType activo.");
					}
				}
			}
		}
		// Codes are compared trimmed and upper-cased against other promotions of the same client,
		// excluding the draft's own id, so an edit keeps its own code.
		if (!empty(draft.code)) {
			int duplicate = DB
					.getSQLValueEx(trxName,
							"SELECT COUNT(*) FROM adempiere.M_DiscountSchema "
									+ "WHERE AD_Client_ID=? AND DiscountType=? "
									+ "AND upper(trim(AJC_CouponCode))=upper(trim(?)) AND M_DiscountSchema_ID<>?",
							Integer.valueOf(Env.getAD_Client_ID(ctx)), DISCOUNT_TYPE_PROMOTION, draft.code,
							Integer.valueOf(draft.id));
			if (duplicate > 0)
				errors.add("El c\u00f3digo ya est\u00e1 utilizado por otra promoci\u00f3n.");
		}
		return errors;
	}
	/**
	 * Checks the sale context against the session. It requires the same client, a non-negative
	 * org, a positive terminal and a currency precision from 0 to 12, then apply rights for the
	 * org and a readable active POS terminal of that client in org 0 or the sale org. When a
	 * partner is given, it must be an active, readable partner of the client. Every failure is a
	 * SecurityException, and these lookups run without a transaction name.
	 */
	private void validateContext(PromotionDtos.EvaluationContext context) {
		if (context == null || context.clientId != Env.getAD_Client_ID(ctx) || context.orgId < 0
				|| context.terminalId <= 0 || context.currencyPrecision < 0
				|| context.currencyPrecision > 12)
			throw new SecurityException("El contexto de venta no coincide con la sesi\u00f3n activa.");
		MRole role = requireApply(ctx, context.orgId);
		int posTable = MTable.getTable_ID("C_POS");
		if (posTable <= 0 || !role.isTableAccess(posTable, true))
			throw new SecurityException("La terminal POS no pertenece al contexto de venta activo.");
		requireColumns(role, "C_POS", true, "C_POS_ID", "AD_Client_ID", "AD_Org_ID", "IsActive");
		// The count must be exactly 1, which ties the terminal to the context's client and org as
		// an active row.
		if (!role.isRecordAccess(posTable, context.terminalId, true)
				|| DB.getSQLValueEx(null,
						"SELECT COUNT(*) FROM adempiere.C_POS "
								+ "WHERE C_POS_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
						Integer.valueOf(context.terminalId), Integer.valueOf(context.clientId),
						Integer.valueOf(
								context.orgId)) != 1)
			throw new SecurityException("La terminal POS no pertenece al contexto de venta activo.");
		// A partner id of 0 or less means an anonymous sale, and all partner checks are skipped.
		if (context.partnerId > 0) {
			int partnerTable = MTable.getTable_ID("C_BPartner");
			if (partnerTable <= 0 || !role.isTableAccess(partnerTable, true))
				throw new SecurityException("El socio de negocio no pertenece a la compa\u00f1\u00eda activa.");
			requireColumns(role, "C_BPartner", true, "C_BPartner_ID", "AD_Client_ID", "AD_Org_ID", "IsActive");
			if (!existsCurrentClientRecord("C_BPartner", "C_BPartner_ID", context.partnerId, null)
					|| !role.isRecordAccess(partnerTable, context.partnerId, true))
				throw new SecurityException(
						"El socio de negocio no pertenece a la compa\u00f1\u00eda activa.");
		}
	}
	/**
	 * Rebuilds the sale lines from product attributes read from the database. Null or empty input
	 * gives an empty list, and more than 1000 lines are rejected. Product ids are deduplicated
	 * into one IN query that returns only active products of the client together with their
	 * ProductType list entry id. Line id, quantity and gross unit price are kept from the caller.
	 */
	private List<PromotionDtos.SaleLine> enrichLines(List<PromotionDtos.SaleLine> source, String trxName, MRole role,
			int saleOrgId) {
		if (source == null || source.isEmpty())
			return Collections.emptyList();
		if (source.size() > 1000)
			throw new IllegalArgumentException("La venta supera el m\u00e1ximo de l\u00edneas evaluables.");
		Set<Integer> ids = new HashSet<Integer>();
		// Null lines contribute no id; they are denied later because no metadata can be found for
		// them.
		for (PromotionDtos.SaleLine line : source)
			if (line != null)
				ids.add(Integer.valueOf(line.productId));
		StringBuilder sql = new StringBuilder(
				"SELECT p.M_Product_ID,p.AD_Org_ID,rl.AD_Ref_List_ID,p.M_Product_Category_ID,p.Classification,"
						+ "p.Group1,p.Group2,p.M_Product_Group_ID,p.M_Product_Class_ID,p.M_Product_Classification_ID "
						+ "FROM adempiere.M_Product p "
						+ "LEFT JOIN adempiere.AD_Ref_List rl ON rl.AD_Reference_ID=? "
						+ "AND rl.Value=p.ProductType AND rl.IsActive='Y' WHERE p.AD_Client_ID=? AND "
						+ "p.IsActive='Y' AND p.M_Product_ID IN (");
		int index = 0;
		for (Integer ignored : ids) {
			if (index++ > 0)
				sql.append(',');
			sql.append('?');
		}
		sql.append(')');
		Map<Integer, ProductMetadata> metadata = new HashMap<Integer, ProductMetadata>();
		try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {
			ps.setInt(1, productTypeReferenceId());
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			// The HashSet is not modified between the two loops over ids, so both iterate in the
			// same order and bound values line up with the placeholders built above.
			index = 3;
			for (Integer id : ids)
				ps.setInt(index++, id.intValue());
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next())
					metadata.put(Integer.valueOf(rows.getInt(1)), new ProductMetadata(rows));
			}
		} catch (SQLException ex) {
			throw technical("No fue posible revalidar los productos de la venta.", ex);
		}
		List<PromotionDtos.SaleLine> result = new ArrayList<PromotionDtos.SaleLine>();
		int productTable = MTable.getTable_ID("M_Product");
		for (PromotionDtos.SaleLine line : source) {
			ProductMetadata value = line == null ? null : metadata.get(Integer.valueOf(line.productId));
			// A line is denied when its product was not returned, belongs to another non-zero org
			// than the sale, sits in an org the role cannot access, or is not readable by record.
			// Org 0 products pass the org checks.
			if (value == null || (value.orgId > 0 && value.orgId != saleOrgId)
					|| (value.orgId > 0 && !role.isOrgAccess(value.orgId, false))
					|| !role.isRecordAccess(productTable, line.productId, true))
				throw denied();
			result.add(new PromotionDtos.SaleLine(line.lineId, line.productId, value.typeId, line.quantity,
					line.grossUnitPrice, value.categoryId, value.classification, value.group1, value.group2,
					value.groupId, value.classId, value.classificationId));
		}
		return Collections.unmodifiableList(result);
	}
	/**
	 * Checks that the header belongs to the client and is writable, then updates only IsActive and
	 * the audit columns, scoped by client and discount type. Zero affected rows means the row is
	 * no longer a promotion of this client. The result is reloaded through get inside the same
	 * transaction.
	 */
	private PromotionDtos.PromotionDefinition setActiveInTransaction(int id, boolean active, String trxName) {
		MRole role = requireEdit(ctx);
		requireOwnedRecord(role, HEADER, id, false, trxName);
		int changed = DB.executeUpdateEx("UPDATE adempiere.M_DiscountSchema "
				+ "SET IsActive=?,Updated=now(),UpdatedBy=? WHERE M_DiscountSchema_ID=? "
				+ "AND AD_Client_ID=? AND DiscountType=?",
				new Object[] { yn(active), Integer.valueOf(Env.getAD_User_ID(ctx)), Integer.valueOf(id),
						Integer.valueOf(Env.getAD_Client_ID(ctx)), DISCOUNT_TYPE_PROMOTION },
				trxName);
		if (changed != 1)
			throw new AdempiereException("La promoci\u00f3n ya no est\u00e1 disponible.");
		return get(id, trxName);
	}
	/**
	 * Confirms the context holds positive client, role and user ids. It then requires exactly one
	 * active assignment of that active user to that active role, where the role belongs to the
	 * login client or to system client 0. It returns the MRole for the context's role.
	 */
	private static MRole requireIdentity(Properties context) {
		if (context == null || !context.containsKey("#AD_Client_ID") || !context.containsKey("#AD_Role_ID")
				|| !context.containsKey("#AD_User_ID") || Env.getAD_Client_ID(context) <= 0
				|| Env.getAD_Role_ID(context) <= 0 || Env.getAD_User_ID(context) <= 0)
			throw denied();
		int count = DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_User u ON "
						+ "u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' JOIN adempiere.AD_Role r ON "
						+ "r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' WHERE ur.AD_User_ID=? AND "
						+ "ur.AD_Role_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID IN (0,?)",
				Integer.valueOf(Env.getAD_User_ID(context)), Integer.valueOf(Env.getAD_Role_ID(context)),
				Integer.valueOf(Env.getAD_Client_ID(context)));
		if (count != 1)
			throw denied();
		return MRole.get(context, Env.getAD_Role_ID(context));
	}
	/**
	 * Promotion read gate: the base read gate plus read access to the requirement table, to the
	 * reference list tables used for product types, and to the promotion-specific header, line and
	 * requirement columns.
	 */
	private static MRole requirePromotionRead(Properties context) {
		MRole role = requireRead(context);
		requireTable(role, REQUIREMENT, true);
		requireTable(role, "AD_Ref_List", true);
		requireTable(role, "AD_Ref_List_Trl", true);
		requireColumns(role, "AD_Ref_List", true, "AD_Ref_List_ID", "AD_Reference_ID", "Value", "Name", "IsActive");
		requireColumns(role, "AD_Ref_List_Trl", true, "AD_Ref_List_ID", "AD_Language", "Name", "IsActive");
		requireColumns(role, HEADER, true, "AJC_FinalPrice", "AJC_PromotionMode", "AJC_SuggestPromotion",
				"AJC_AutoPromote", "AJC_Priority");
		requireColumns(role, LINE, true, "SeqNo", "C_BPartner_ID", "M_Product_ID", "M_Product_Category_ID",
				"Classification", "Group1", "Group2", "M_Product_Group_ID", "M_Product_Class_ID",
				"M_Product_Classification_ID", "AJC_ProductType");
		requireColumns(role, REQUIREMENT, true, "M_Product_ID", "ProductType", "Qty", "SeqNo", "IsActive");
		return role;
	}
	/**
	 * Edit gate: the base read gate, then read-write window access, write access to the login
	 * client, write access to the header, line and requirement tables, and write access on every
	 * column the save statements set.
	 */
	private static MRole requireEdit(Properties context) {
		MRole role = requireRead(context);
		int windowId = resolveCouponWindow();
		// Only Boolean.TRUE passes; a read-only window (FALSE) or no access (null) denies.
		if (windowId <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(windowId))
				|| !role.isClientAccess(Env.getAD_Client_ID(context), true))
			throw denied();
		requireTable(role, HEADER, false);
		requireTable(role, LINE, false);
		requireTable(role, REQUIREMENT, false);
		requireColumns(role, HEADER, false, "Name", "Description", "IsActive", "ValidFrom", "ValidTo",
				"AJC_CouponCode", "AD_Org_ID", "DiscountType", "FlatDiscount", "IsBPartnerFlatDiscount",
				"IsQuantityBased", "CumulativeLevel", "AJC_IsCumulative", "AJC_FinalPrice",
				"AJC_PromotionMode", "AJC_SuggestPromotion", "AJC_AutoPromote", "AJC_Priority");
		requireColumns(role, LINE, false, "SeqNo", "C_BPartner_ID", "M_Product_ID", "M_Product_Category_ID",
				"Classification", "Group1", "Group2", "M_Product_Group_ID", "M_Product_Class_ID",
				"M_Product_Classification_ID", "AJC_ProductType", "AD_Org_ID", "IsActive", "List_AddAmt",
				"List_Base", "List_Discount", "List_MaxAmt", "List_MinAmt", "List_Rounding", "Std_AddAmt",
				"Std_Base", "Std_Discount", "Std_MaxAmt", "Std_MinAmt", "Std_Rounding", "Limit_AddAmt",
				"Limit_Base", "Limit_Discount", "Limit_MaxAmt", "Limit_MinAmt", "Limit_Rounding",
				"ConversionDate", "C_ConversionType_ID");
		requireColumns(role, REQUIREMENT, false, "AD_Org_ID", "M_Product_ID", "ProductType", "Qty", "SeqNo",
				"IsActive");
		return role;
	}
	/**
	 * A readOnly value of false asks for write access; an unknown table name resolves to 0 or less
	 * and denies.
	 */
	private static void requireTable(MRole role, String name, boolean readOnly) {
		int id = MTable.getTable_ID(name);
		if (id <= 0 || !role.isTableAccess(id, readOnly))
			throw denied();
	}
	/**
	 * Runs one AD_Column lookup per name, matched case-insensitively among active columns. A
	 * missing column yields 0 or less and denies, as does any column the role cannot access in the
	 * requested mode.
	 */
	private static void requireColumns(MRole role, String tableName, boolean readOnly, String... names) {
		int table = MTable.getTable_ID(tableName);
		for (String name : names) {
			int column = DB
					.getSQLValueEx(null,
							"SELECT AD_Column_ID FROM adempiere.AD_Column "
									+ "WHERE AD_Table_ID=? AND lower(ColumnName)=lower(?) AND IsActive='Y'",
							Integer.valueOf(table), name);
			if (column <= 0 || !role.isColumnAccess(table, column, readOnly))
				throw denied();
		}
	}
	/**
	 * Finds the window used for permission checks. It first tries the lowest-id active tab on the
	 * requirement table inside an active window. Failing that, it takes the lowest-id active
	 * window named Coupon with an active tab on M_DiscountSchema. A result of 0 or less means
	 * neither exists, and the gates then deny.
	 */
	private static int resolveCouponWindow() {
		int requirementTable = MTable.getTable_ID(REQUIREMENT);
		if (requirementTable > 0) {
			int window = DB.getSQLValueEx(null,
					"SELECT t.AD_Window_ID FROM adempiere.AD_Tab t "
							+ "JOIN adempiere.AD_Window w "
							+ "ON w.AD_Window_ID=t.AD_Window_ID AND w.IsActive='Y' "
							+ "WHERE t.AD_Table_ID=? AND t.IsActive='Y' ORDER BY t.AD_Tab_ID LIMIT 1",
					Integer.valueOf(requirementTable));
			if (window > 0)
				return window;
		}
		return DB.getSQLValueEx(null,
				"SELECT w.AD_Window_ID FROM adempiere.AD_Window w JOIN "
						+ "adempiere.AD_Tab"
						+ " t ON t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' JOIN "
						+ "adempiere.AD_Table"
						+ " tb ON tb.AD_Table_ID=t.AD_Table_ID WHERE w.IsActive='Y' "
						+ "AND upper(tb.TableName)=upper(?) AND upper(w.Name)=upper(?) "
						+ "ORDER BY w.AD_Window_ID LIMIT 1",
				HEADER, "Coupon");
	}
	/**
	 * Reads the reference configured on M_Product.ProductType, which every product-type join and
	 * lookup here depends on. A missing configuration throws an AdempiereException instead of
	 * returning 0.
	 */
	private static int productTypeReferenceId() {
		int reference = DB.getSQLValueEx(null,
				"SELECT c.AD_Reference_Value_ID FROM adempiere.AD_Column c "
						+ "JOIN adempiere.AD_Table"
						+ " t ON t.AD_Table_ID=c.AD_Table_ID WHERE upper(t.TableName)=upper(?) "
						+ "AND upper(c.ColumnName)=upper(?) AND c.IsActive='Y'",
				"M_Product", "ProductType");
		if (reference <= 0)
			throw new AdempiereException("No est\u00e1 configurado el cat\u00e1logo ProductType.");
		return reference;
	}
	/**
	 * The id must exist for the login client and pass record access in the requested mode. The key
	 * column is built as table plus "_ID", so callers pass a table whose key follows that pattern.
	 */
	private void requireOwnedRecord(MRole role, String table, int id, boolean readOnly, String trxName) {
		int tableId = MTable.getTable_ID(table);
		int count = DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere." + table + " "
						+ "WHERE " + table + "_ID=? AND AD_Client_ID=?",
				Integer.valueOf(id), Integer.valueOf(Env.getAD_Client_ID(ctx)));
		if (count != 1 || !role.isRecordAccess(tableId, id, readOnly))
			throw denied();
	}
	/**
	 * Verifies that a child row belongs to the given parent. The requirement table's key does not
	 * follow the table-plus-"_ID" pattern, so it is mapped explicitly.
	 */
	private static void requireChild(int parentId, String table, String parentColumn, int childId, String trxName) {
		String key = REQUIREMENT.equals(table) ? "AJC_DiscountSchemaReq_ID" : table + "_ID";
		if (DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere." + table + " "
						+ "WHERE " + key + "=? AND " + parentColumn + "=?",
				Integer.valueOf(childId), Integer.valueOf(parentId)) != 1)
			throw new AdempiereException("Un registro hijo ya no pertenece a esta promoci\u00f3n.");
	}
	/**
	 * True for an active row of the login client or of system client 0.
	 */
	private boolean existsOwned(String table, String key, int id, String trxName) {
		return id > 0 && DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere." + table + " "
						+ "WHERE " + key + "=? AND AD_Client_ID IN (0,?) AND IsActive='Y'",
				Integer.valueOf(id), Integer.valueOf(Env.getAD_Client_ID(ctx))) == 1;
	}
	/**
	 * True only for an active row of the login client itself.
	 */
	private boolean existsCurrentClientRecord(String table, String key, int id, String trxName) {
		return id > 0 && DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere." + table + " "
						+ "WHERE " + key + "=? AND AD_Client_ID=? AND IsActive='Y'",
				Integer.valueOf(id), Integer.valueOf(Env.getAD_Client_ID(ctx))) == 1;
	}
	/**
	 * Org 0 fails this test, so callers let 0 pass before calling it.
	 */
	private boolean existsCurrentClientOrg(int id, String trxName) {
		return id > 0 && DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere.AD_Org "
						+ "WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
				Integer.valueOf(id), Integer.valueOf(Env.getAD_Client_ID(ctx))) == 1;
	}
	/**
	 * Partners and products must belong to the login client itself, while the other lookup tables
	 * may also be system records. A message is added when the table is unknown or unreadable, the
	 * row is absent, or the record is not readable.
	 */
	private void validateFilterReference(List<String> errors, String table, String key, int id, String label,
			String trxName, MRole role) {
		if (id <= 0)
			return;
		int tableId = MTable.getTable_ID(table);
		boolean businessRecord = "C_BPartner".equals(table) || "M_Product".equals(table);
		boolean exists = businessRecord ? existsCurrentClientRecord(table, key, id, trxName)
				: existsOwned(table, key, id, trxName);
		if (tableId <= 0 || !role.isTableAccess(tableId, true) || !exists
				|| !role.isRecordAccess(tableId, id, true))
			errors.add("El " + label + " no est\u00e1 disponible para el rol conectado.");
	}
	private static String productTypeValue(int id, String trxName) {
		String value = productTypeValueOrNull(id, trxName);
		if (value == null)
			throw new AdempiereException("El tipo de producto ya no est\u00e1 disponible.");
		return value;
	}
	/**
	 * Resolves a list entry id to its Value only within the ProductType reference and only while
	 * the entry is active. Ids of 0 or less give null without a query.
	 */
	private static String productTypeValueOrNull(int id, String trxName) {
		if (id <= 0)
			return null;
		return DB.getSQLValueStringEx(trxName,
				"SELECT Value FROM adempiere.AD_Ref_List "
						+ "WHERE AD_Ref_List_ID=? AND AD_Reference_ID=? AND IsActive='Y'",
				Integer.valueOf(id), Integer.valueOf(productTypeReferenceId()));
	}
	/**
	 * Order matters: an inactive flag wins over the dates, then not-yet-started, then expired.
	 * ValidTo covers its whole day, so with at exactly 86400000 ms (24 hours) after to the status
	 * is EXPIRED, and one millisecond earlier it is ACTIVE.
	 */
	private static PromotionDtos.Status status(boolean active, Timestamp from, Timestamp to, Timestamp at) {
		if (!active)
			return PromotionDtos.Status.PAUSED;
		if (from != null && at.before(from))
			return PromotionDtos.Status.SCHEDULED;
		if (to != null && at.getTime() >= to.getTime() + 86400000L)
			return PromotionDtos.Status.EXPIRED;
		return PromotionDtos.Status.ACTIVE;
	}
	/**
	 * Binds by position from 1 with setObject, so the list order must match the placeholder order
	 * in the SQL.
	 */
	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int index = 0; index < values.size(); index++)
			ps.setObject(index + 1, values.get(index));
	}
	private static boolean yes(String value) {
		return "Y".equals(value);
	}
	private static String yn(boolean value) {
		return value ? "Y" : "N";
	}
	/**
	 * Maps ids of 0 or less to SQL NULL so optional foreign keys stay empty.
	 */
	private static Integer zeroNull(int value) {
		return value <= 0 ? null : Integer.valueOf(value);
	}
	private static String clean(String value) {
		return empty(value) ? null : value.trim();
	}
	/**
	 * Coupon codes are stored trimmed and upper-cased with the root locale; for example, " abc1 "
	 * becomes "ABC1".
	 */
	private static String code(String value) {
		return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
	}
	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}
	/**
	 * All permission failures share one generic message and exception type, so callers cannot tell
	 * which check failed.
	 */
	private static SecurityException denied() {
		return new SecurityException("No tienes permiso para usar las promociones.");
	}
	private static AdempiereException technical(String message, Exception cause) {
		return new AdempiereException(message, cause);
	}
	/**
	 * Product attributes read by position from columns 2 to 10 of the enrichLines query; column 1,
	 * the product id, serves as the map key.
	 */
	private static final class ProductMetadata {
		private final int orgId;
		private final int typeId;
		private final int categoryId;
		private final int groupId;
		private final int classId;
		private final int classificationId;
		private final String classification;
		private final String group1;
		private final String group2;
		private ProductMetadata(ResultSet row) throws SQLException {
			orgId = row.getInt(2);
			typeId = row.getInt(3);
			categoryId = row.getInt(4);
			classification = row.getString(5);
			group1 = row.getString(6);
			group2 = row.getString(7);
			groupId = row.getInt(8);
			classId = row.getInt(9);
			classificationId = row.getInt(10);
		}
	}
	/**
	 * Accumulates one header and its rules while listAvailable walks the joined rows. Header
	 * columns 1 to 14 are read once from the first row seen for that id.
	 */
	private static final class AvailablePromotion {
		private final int id;
		private final int clientId;
		private final int orgId;
		private final int priority;
		private final String code;
		private final String name;
		private final String description;
		private final boolean automatic;
		private final boolean suggest;
		private final Timestamp from;
		private final Timestamp to;
		private final BigDecimal finalPrice;
		private final BigDecimal minimum;
		private final BigDecimal maximum;
		/**
		 * Keeps rules in first-seen order, which follows the SQL's line sequence ordering.
		 */
		private final Map<Integer, AvailableRule> rules =
				new LinkedHashMap<Integer, AvailableRule>();
		/**
		 * Set when any line, requirement, product or type in this promotion's rows is not
		 * readable, which removes the promotion from the result.
		 */
		private boolean blocked;
		private AvailablePromotion(ResultSet row) throws SQLException {
			id = row.getInt(1);
			clientId = row.getInt(2);
			orgId = row.getInt(3);
			code = row.getString(4);
			name = row.getString(5);
			description = row.getString(6);
			automatic = yes(row.getString(7));
			suggest = yes(row.getString(8));
			from = row.getTimestamp(9);
			to = row.getTimestamp(10);
			priority = row.getInt(11);
			finalPrice = row.getBigDecimal(12);
			minimum = row.getBigDecimal(13);
			maximum = row.getBigDecimal(14);
		}
		/**
		 * The header is built with the active flag set to true because the query selected only
		 * active headers; the status still reflects the validity dates at the sale time.
		 */
		private PromotionDtos.PromotionDefinition definition(Timestamp at) {
			List<PromotionDtos.RuleDefinition> values = new ArrayList<PromotionDtos.RuleDefinition>();
			for (AvailableRule rule : rules.values())
				values.add(rule.definition(finalPrice));
			return new PromotionDtos.PromotionDefinition(id, clientId, code, name, description, true,
					automatic, suggest, from, to, priority, orgId, 0, status(true, from, to, at), values,
					minimum, maximum);
		}
	}
	/**
	 * Built from columns 15 to 27 of the joined row. Requirements are appended as later rows for
	 * the same line arrive.
	 */
	private static final class AvailableRule {
		private final int id;
		private final int sequence;
		private final boolean active;
		private final PromotionDtos.RuleFilters filters;
		private final List<PromotionDtos.RequirementDefinition> requirements =
				new ArrayList<PromotionDtos.RequirementDefinition>();
		private AvailableRule(ResultSet row) throws SQLException {
			id = row.getInt(15);
			sequence = row.getInt(16);
			active = yes(row.getString(17));
			filters = new PromotionDtos.RuleFilters(row.getInt(18), row.getInt(19), row.getInt(20),
					row.getInt(21), row.getString(22), row.getString(23), row.getString(24), row.getInt(25),
					row.getInt(26), row.getInt(27));
		}
		/**
		 * Each rule takes the header's final price as a fixed-total benefit.
		 */
		private PromotionDtos.RuleDefinition definition(BigDecimal finalPrice) {
			return new PromotionDtos.RuleDefinition(id, sequence, active,
					new PromotionDtos.Benefit(PromotionDtos.BenefitType.FIXED_TOTAL, finalPrice), filters,
					requirements);
		}
	}
}
