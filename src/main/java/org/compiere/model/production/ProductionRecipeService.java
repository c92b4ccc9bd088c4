/*
 * Reads active, currently valid BOM recipes for one product and returns only those the current
 * role may fully see. find lists candidates, optionally narrowed to one document type, with the
 * newest first. requireRecipe fetches one BOM by id and fails if it is not returned. Both append
 * conditions to a shared base query and run it through query. That step checks table access, binds
 * the client parameters and keeps only rows whose header and product pass record access.
 * filterUnauthorizedLines then drops any recipe that has a current line failing the client,
 * product or record-access checks.
 */
package org.compiere.model.production;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Acceso de lectura a las recetas BOM activas y vigentes.
 * Valida el acceso del rol y los productos válidos de cada componente.
 */
public final class ProductionRecipeService
{
	private ProductionRecipeService()
	{
	}

	/**
	 * Read-only snapshot of one result row; the document, recipe, document type and organization
	 * texts are empty strings rather than null because the SQL applies COALESCE.
	 */
	public static final class Recipe
	{
		public final int bomId;
		public final int productId;
		public final int docTypeId;
		public final String productValue;
		public final String productName;
		public final String documentNo;
		public final String recipeValue;
		public final String recipeName;
		public final String documentTypeName;
		public final String organizationName;

		Recipe(int bomId, int productId, int docTypeId, String productValue,
				String productName, String documentNo, String recipeValue,
				String recipeName, String documentTypeName, String organizationName)
		{
			this.bomId = bomId;
			this.productId = productId;
			this.docTypeId = docTypeId;
			this.productValue = productValue;
			this.productName = productName;
			this.documentNo = documentNo;
			this.recipeValue = recipeValue;
			this.recipeName = recipeName;
			this.documentTypeName = documentTypeName;
			this.organizationName = organizationName;
		}
	}

	public static List<Recipe> find(Properties ctx, int clientId, int productId,
			int documentTypeId, String trxName)
	{
		// Bad input or a client other than the context's yields an empty list rather than an
		// error, unlike requireRecipe.
		if (ctx == null || clientId <= 0 || productId <= 0
				|| clientId != Env.getAD_Client_ID(ctx))
			return new ArrayList<>();
		// Parameters must follow placeholder order, so the document type goes before the product;
		// with documentTypeId 0 the list holds only productId.
		String sql = baseSql()
				+ (documentTypeId > 0 ? " AND b.C_DocType_ID=? " : "")
				+ " AND b.M_Product_ID=? ORDER BY b.Created DESC,b.PP_Product_BOM_ID DESC";
		List<Object> params = new ArrayList<>();
		if (documentTypeId > 0)
			params.add(documentTypeId);
		params.add(productId);
		return query(ctx, clientId, sql, params, trxName);
	}

	public static Recipe requireRecipe(Properties ctx, int clientId, int productId,
			int bomId, String trxName)
	{
		if (ctx == null || clientId <= 0 || productId <= 0 || bomId <= 0
				|| clientId != Env.getAD_Client_ID(ctx))
			throw new AdempiereException("La receta seleccionada no es válida.");
		// The BOM id is bound before the product id to match this clause order, so a BOM of
		// another product returns no row.
		String sql = baseSql() + " AND b.PP_Product_BOM_ID=? AND b.M_Product_ID=?";
		List<Object> params = new ArrayList<>();
		params.add(bomId);
		params.add(productId);
		List<Recipe> recipes = query(ctx, clientId, sql, params, trxName);
		if (recipes.isEmpty())
			throw new AdempiereException("La receta seleccionada no pertenece al producto, no está vigente o no tiene componentes válidos.");
		return recipes.get(0);
	}

	/**
	 * Contains exactly four client placeholders, for header, product, line and component product,
	 * each also accepting client 0. It ends in an open WHERE so callers can append AND clauses.
	 * The EXISTS requires at least one active, current line with an active product.
	 */
	private static String baseSql()
	{
		return "SELECT b.PP_Product_BOM_ID,b.M_Product_ID,b.C_DocType_ID,"
				+ "p.Value,p.Name,COALESCE(b.DocumentNo,''),COALESCE(b.Value,''),"
				+ "COALESCE(b.Name,''),COALESCE(dt.Name,''),COALESCE(o.Name,'') "
				+ "FROM PP_Product_BOM b "
				+ "JOIN M_Product p ON p.M_Product_ID=b.M_Product_ID "
				+ "LEFT JOIN C_DocType dt ON dt.C_DocType_ID=b.C_DocType_ID "
				+ "LEFT JOIN AD_Org o ON o.AD_Org_ID=b.AD_Org_ID "
				+ "WHERE b.AD_Client_ID IN (0,?) AND b.IsActive='Y' "
				+ "AND b.M_Product_ID>0 "
				+ "AND (b.ValidFrom IS NULL OR b.ValidFrom<=CURRENT_DATE) "
				+ "AND (b.ValidTo IS NULL OR b.ValidTo>=CURRENT_DATE) "
				+ "AND p.AD_Client_ID IN (0,?) AND p.IsActive='Y' "
				+ "AND EXISTS (SELECT 1 FROM PP_Product_BOMLine bl "
				+ "JOIN M_Product cp ON cp.M_Product_ID=bl.M_Product_ID "
				+ "WHERE bl.PP_Product_BOM_ID=b.PP_Product_BOM_ID "
				+ "AND bl.AD_Client_ID IN (0,?) AND bl.IsActive='Y' "
				+ "AND bl.M_Product_ID>0 "
				+ "AND (bl.ValidFrom IS NULL OR bl.ValidFrom<=CURRENT_DATE) "
				+ "AND (bl.ValidTo IS NULL OR bl.ValidTo>=CURRENT_DATE) "
				+ "AND cp.AD_Client_ID IN (0,?) AND cp.IsActive='Y') ";
	}

	private static List<Recipe> query(Properties ctx, int clientId, String rawSql,
			List<Object> rawParams, String trxName)
	{
		MRole role = MRole.getDefault(ctx, false);
		List<Recipe> result = new ArrayList<>();
		// Passing true asks only for read access; lacking it on any of the three tables returns an
		// empty list without querying.
		if (!role.isTableAccess(MTable.getTable_ID("PP_Product_BOM"), true)
				|| !role.isTableAccess(MTable.getTable_ID("PP_Product_BOMLine"), true)
				|| !role.isTableAccess(MTable.getTable_ID("M_Product"), true))
			return result;
		try (PreparedStatement statement = DB.prepareStatement(rawSql, trxName))
		{
			int index = 1;
			// These four binds fill the client placeholders of baseSql in order; caller parameters
			// start at index 5.
			statement.setInt(index++, clientId);
			statement.setInt(index++, clientId);
			statement.setInt(index++, clientId);
			statement.setInt(index++, clientId);
			for (Object parameter : rawParams)
				statement.setObject(index++, parameter);
			try (ResultSet rows = statement.executeQuery())
			{
				int bomTableId = MTable.getTable_ID("PP_Product_BOM");
				int productTableId = MTable.getTable_ID("M_Product");
				while (rows.next())
				{
					// Rows whose BOM or header product fails record access are skipped silently
					// rather than raising an error.
					if (role.isRecordAccess(bomTableId, rows.getInt(1), true)
							&& role.isRecordAccess(productTableId, rows.getInt(2), true))
						result.add(new Recipe(rows.getInt(1), rows.getInt(2),
								rows.getInt(3), rows.getString(4), rows.getString(5),
								rows.getString(6), rows.getString(7), rows.getString(8),
								rows.getString(9), rows.getString(10)));
				}
			}
		}
		catch (Exception error)
		{
			throw new AdempiereException("No fue posible consultar las recetas de producción.", error);
		}
		// Runs after the header pass so only surviving recipes have their lines checked.
		filterUnauthorizedLines(ctx, result, clientId, trxName, role);
		return result;
	}

	private static void filterUnauthorizedLines(Properties ctx, List<Recipe> recipes,
			int clientId, String trxName, MRole role)
	{
		if (recipes.isEmpty())
			return;
		// One placeholder per recipe, for example three recipes give "?,?,?", bound in the same
		// list order below.
		StringBuilder placeholders = new StringBuilder();
		for (int index = 0; index < recipes.size(); index++)
		{
			if (index > 0)
				placeholders.append(',');
			placeholders.append('?');
		}
		// The LEFT JOIN keeps lines whose product row is missing; they still count toward the
		// total but fail the product id check, which removes their recipe.
		String sql = "SELECT bl.PP_Product_BOM_ID,bl.PP_Product_BOMLine_ID,"
				+ "bl.M_Product_ID,bl.AD_Client_ID,cp.AD_Client_ID,cp.IsActive,"
				+ "cp.M_Product_ID "
				+ "FROM PP_Product_BOMLine bl "
				+ "LEFT JOIN M_Product cp ON cp.M_Product_ID=bl.M_Product_ID "
				+ "WHERE bl.PP_Product_BOM_ID IN (" + placeholders + ") "
				+ "AND bl.IsActive='Y' AND bl.M_Product_ID>0 "
				+ "AND (bl.ValidFrom IS NULL OR bl.ValidFrom<=CURRENT_DATE) "
				+ "AND (bl.ValidTo IS NULL OR bl.ValidTo>=CURRENT_DATE)";
		// Per BOM id, total counts every current active line and allowed counts the lines passing
		// all checks; the two must match.
		Map<Integer, Integer> total = new HashMap<>();
		Map<Integer, Integer> allowed = new HashMap<>();
		int lineTableId = MTable.getTable_ID("PP_Product_BOMLine");
		int productTableId = MTable.getTable_ID("M_Product");
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName))
		{
			int index = 1;
			for (Recipe recipe : recipes)
				statement.setInt(index++, recipe.bomId);
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					int bomId = rows.getInt(1);
					total.put(bomId, total.getOrDefault(bomId, 0) + 1);
					// Line and component product must belong to client 0 or the given client, and
					// the product must exist and be active. The role also needs record access to
					// both the line and its product.
					if ((rows.getInt(4) == 0 || rows.getInt(4) == clientId)
							&& (rows.getInt(5) == 0 || rows.getInt(5) == clientId)
							&& rows.getInt(7) > 0
							&& "Y".equals(rows.getString(6))
							&& role.isRecordAccess(lineTableId, rows.getInt(2), true)
							&& role.isRecordAccess(productTableId, rows.getInt(3), true))
						allowed.put(bomId, allowed.getOrDefault(bomId, 0) + 1);
				}
			}
		}
		catch (Exception error)
		{
			throw new AdempiereException("No fue posible validar el acceso a los componentes de las recetas.", error);
		}
		// Solo quedan las recetas cuyos componentes son todos accesibles
		recipes.removeIf(recipe -> !Integer.valueOf(total.getOrDefault(recipe.bomId, 0))
				.equals(allowed.getOrDefault(recipe.bomId, 0)));
	}
}
