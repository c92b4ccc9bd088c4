/*
 * Regenerates inventory cost details from an accounting date onward: per product it restores each
 * cost dimension (M_Cost) to the state recorded on the first cost detail from that date, deletes the
 * details from the date, replays the product's inventory transactions through the client's cost
 * engine and rebuilds the usage-variance and activity-control collectors (DailyCostCollectors). A
 * run holds the company and product advisory locks of CostGenerationLockLease. As a process it works
 * on the parameters (product, product category, accounting date range, schema, cost type, element)
 * in its own transaction; rebuildExternal does the same for a product set inside the caller's
 * transaction, which the caller commits or rolls back.
 */
package org.eevolution.manufacturing.process;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.adempiere.engine.CostEngine;
import org.adempiere.engine.CostEngineFactory;
import org.adempiere.engine.IDocumentLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MTable;
import org.compiere.model.MTransaction;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.model.MPPCostCollector;

/**
 * Generar transacciones de costo.
 */
public class GenerateCostDetail extends SvrProcess {

	private int acctSchemaId;
	private int costTypeId;
	private int costElementId;
	private int productId;
	private int productCategoryId;
	private Timestamp dateAcct;
	private Timestamp dateAcctTo;
	private boolean postImmediate;

	@Override
	protected void prepare() {
		for (ProcessInfoParameter para : getParameter()) {
			String name = para.getParameterName();
			if (para.getParameter() == null && para.getParameter_To() == null)
				continue;
			if ("C_AcctSchema_ID".equals(name))
				acctSchemaId = para.getParameterAsInt();
			else if ("M_CostType_ID".equals(name))
				costTypeId = para.getParameterAsInt();
			else if ("M_CostElement_ID".equals(name))
				costElementId = para.getParameterAsInt();
			else if ("M_Product_ID".equals(name))
				productId = para.getParameterAsInt();
			else if ("M_Product_Category_ID".equals(name))
				productCategoryId = para.getParameterAsInt();
			else if ("DateAcct".equals(name)) {
				dateAcct = (Timestamp) para.getParameter();
				dateAcctTo = (Timestamp) para.getParameter_To();
			} else if ("IsPostImmediate".equals(name))
				postImmediate = para.getParameterAsBoolean();
		}
	}

	@Override
	protected String doIt() throws Exception {
		if (dateAcct == null)
			throw new AdempiereUserError("Debe indicar la fecha contable inicial.");
		int clientId = getAD_Client_ID();
		Trx trx = Trx.get(get_TrxName(), false);
		Dimensions dimensions = new Dimensions(getCtx(), clientId, acctSchemaId, costTypeId, costElementId, get_TrxName());
		List<Integer> products = products(clientId);
		int transactions = 0;
		try (CostGenerationLockLease lease = CostGenerationLockLease.open(clientId, trx)) {
			for (int product : products)
				if (!lease.tryProduct(product))
					throw new AdempiereUserError("El producto " + product + " ya se está recosteando.");
			Map<String, Doc> documents = new LinkedHashMap<>();
			for (int product : products)
				transactions += regenerate(getCtx(), clientId, product, dateAcct, dateAcctTo, dimensions,
						get_TrxName(), postImmediate ? documents : null);
			for (Doc document : documents.values()) {
				String error = document.post(true, true);
				if (error != null && !error.trim().isEmpty())
					addLog(error);
			}
			// The lease rolls its transaction back on close, so the work is committed first.
			commitEx();
		}
		return "Costeo finalizado. Productos: " + products.size() + ", transacciones: " + transactions;
	}

	/**
	 * Rebuilds the cost details of the products from the date, in the caller's transaction, for
	 * every accounting schema, cost type and cost element of the client.
	 */
	public static void rebuildExternal(Properties ctx, int clientId, String trxName,
			Collection<Integer> productIds, Timestamp from) {
		if (from == null || productIds == null || productIds.isEmpty())
			throw new AdempiereException("Debe indicar productos y fecha para regenerar costos.");
		Dimensions dimensions = new Dimensions(ctx, clientId, 0, 0, 0, trxName);
		// The locks live on a guard transaction of their own, so closing the lease never rolls
		// back the caller's work.
		Trx guard = Trx.get(Trx.createTrxName("GenerateCostDetail"), true);
		try (CostGenerationLockLease lease = CostGenerationLockLease.open(clientId, guard)) {
			for (int product : productIds)
				if (!lease.tryProduct(product))
					throw new AdempiereException("El producto " + product + " ya se está recosteando.");
			for (int product : productIds)
				regenerate(ctx, clientId, product, from, null, dimensions, trxName, null);
		} catch (AdempiereUserError refused) {
			throw new AdempiereException(refused.getMessage(), refused);
		} finally {
			guard.close();
		}
	}

	/** Products named by the parameters, or every product with transactions from the date. */
	private List<Integer> products(int clientId) {
		if (productId > 0)
			return List.of(productId);
		List<Object> params = new ArrayList<>(List.of(clientId, dateAcct));
		String sql = "SELECT DISTINCT t.M_Product_ID FROM M_Transaction t WHERE t.AD_Client_ID=? AND t.MovementDate>=?";
		if (productCategoryId > 0) {
			sql += " AND EXISTS (SELECT 1 FROM M_Product p WHERE p.M_Product_ID=t.M_Product_ID AND p.M_Product_Category_ID=?)";
			params.add(productCategoryId);
		}
		List<Integer> products = new ArrayList<>();
		for (int id : DB.getIDsEx(get_TrxName(), sql + " ORDER BY t.M_Product_ID", params.toArray()))
			products.add(id);
		return products;
	}

	/**
	 * Regenerates one product's cost details from the date.
	 *
	 * @return the number of transactions replayed
	 */
	private static int regenerate(Properties ctx, int clientId, int product, Timestamp from, Timestamp to,
			Dimensions dimensions, String trxName, Map<String, Doc> documents) {
		Runnable cancellation = () -> {
			if (Thread.currentThread().isInterrupted())
				throw new CancellationException("Generación de costos cancelada.");
		};
		List<MPPCostCollector> collectors = DailyCostCollectors.load(ctx, clientId, product, 0, from, to, trxName);
		String until = to == null ? "" : " AND DateAcct < ?::timestamp + interval '1 day'";
		for (MAcctSchema schema : dimensions.schemas)
			for (MCostType type : dimensions.types)
				for (MCostElement element : dimensions.elements) {
					Object[] key = to == null
							? new Object[] { clientId, product, schema.get_ID(), type.get_ID(), element.get_ID(), from }
							: new Object[] { clientId, product, schema.get_ID(), type.get_ID(), element.get_ID(), from, to };
					// Each cost dimension goes back to the state saved on its first detail from the
					// date, which records the cost as it stood before that detail.
					DB.executeUpdateEx("UPDATE M_Cost c SET CurrentCostPrice=d.CurrentCostPrice,"
							+ "CurrentCostPriceLL=d.CurrentCostPriceLL,CurrentQty=d.CurrentQty,"
							+ "CumulatedAmt=d.CumulatedAmt,CumulatedAmtLL=d.CumulatedAmtLL,CumulatedQty=d.CumulatedQty "
							+ "FROM (SELECT DISTINCT ON (k.AD_Org_ID,k.M_Warehouse_ID,k.M_AttributeSetInstance_ID) k.AD_Client_ID,k.AD_Org_ID,"
							+ "k.M_Product_ID,k.C_AcctSchema_ID,k.M_CostType_ID,k.M_CostElement_ID,k.M_Warehouse_ID,k.M_AttributeSetInstance_ID,"
							+ "x.CurrentCostPrice,x.CurrentCostPriceLL,x.CurrentQty,"
							+ "x.CumulatedAmt,x.CumulatedAmtLL,x.CumulatedQty FROM M_CostDetail x JOIN M_Cost k "
							+ "ON k.AD_Client_ID=x.AD_Client_ID AND k.M_Product_ID=x.M_Product_ID "
							+ "AND k.C_AcctSchema_ID=x.C_AcctSchema_ID AND k.M_CostType_ID=x.M_CostType_ID "
							+ "AND k.M_CostElement_ID=x.M_CostElement_ID "
							+ "AND (k.AD_Org_ID=0 OR k.AD_Org_ID=x.AD_Org_ID) "
							+ "AND (COALESCE(k.M_Warehouse_ID,0)=0 OR k.M_Warehouse_ID=x.M_Warehouse_ID) "
							+ "AND (k.M_AttributeSetInstance_ID=0 OR k.M_AttributeSetInstance_ID=x.M_AttributeSetInstance_ID) "
							+ "WHERE x.AD_Client_ID=? AND x.M_Product_ID=? AND x.C_AcctSchema_ID=? "
							+ "AND x.M_CostType_ID=? AND x.M_CostElement_ID=? AND x.DateAcct>=?" + until.replace("DateAcct", "x.DateAcct")
							+ " ORDER BY k.AD_Org_ID,k.M_Warehouse_ID,k.M_AttributeSetInstance_ID,x.DateAcct,x.M_CostDetail_ID) d "
							+ "WHERE c.AD_Client_ID=d.AD_Client_ID AND c.M_Product_ID=d.M_Product_ID "
							+ "AND c.C_AcctSchema_ID=d.C_AcctSchema_ID AND c.M_CostType_ID=d.M_CostType_ID "
							+ "AND c.M_CostElement_ID=d.M_CostElement_ID AND c.AD_Org_ID=d.AD_Org_ID "
							+ "AND c.M_Warehouse_ID IS NOT DISTINCT FROM d.M_Warehouse_ID "
							+ "AND c.M_AttributeSetInstance_ID=d.M_AttributeSetInstance_ID",
							key, trxName);
					DB.executeUpdateEx("DELETE FROM M_CostDetail WHERE AD_Client_ID=? AND M_Product_ID=? "
							+ "AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_CostElement_ID=? AND DateAcct>=?" + until,
							key, trxName);
				}
		List<Object> params = new ArrayList<>(List.of(clientId, product, from));
		String where = "AD_Client_ID=? AND M_Product_ID=? AND MovementDate>=?";
		if (to != null) {
			where += " AND MovementDate < ?::timestamp + interval '1 day'";
			params.add(to);
		}
		List<MTransaction> transactions = new Query(ctx, MTransaction.Table_Name, where, trxName)
				.setParameters(params).setOrderBy("MovementDate,M_Transaction_ID").list();
		CostEngine engine = CostEngineFactory.getCostEngine(clientId);
		for (MTransaction transaction : transactions) {
			IDocumentLine line = transaction.getDocumentLine();
			// Transactions of documents the cost engine has no line model for keep no detail.
			if (line == null)
				continue;
			for (MAcctSchema schema : dimensions.schemas)
				for (MCostType type : dimensions.types)
					for (MCostElement element : dimensions.elements) {
						cancellation.run();
						engine.createCostDetail(schema, type, element, transaction, line, true);
					}
			// For posting, the line's document is its table without "Line": M_InOutLine -> M_InOut.
			if (documents != null && line instanceof PO po) {
				String header = po.get_TableName().replace("Line", "");
				int recordId = po.get_ValueAsInt(header + "_ID");
				if (recordId > 0 && !documents.containsKey(header + recordId)) {
					Doc document = Doc.get(dimensions.schemas.toArray(new MAcctSchema[0]),
							MTable.getTable_ID(header), recordId, trxName);
					if (document != null)
						documents.put(header + recordId, document);
				}
			}
		}
		List<MPPCostCollector> reloaded = DailyCostCollectors.load(ctx, clientId, product, 0, from, to, trxName);
		if (!DailyCostCollectors.sameSources(collectors, reloaded))
			throw new AdempiereException("Los colectores de costo cambiaron durante la generación; reintente.");
		for (MPPCostCollector collector : reloaded)
			DailyCostCollectors.rebuild(collector, dimensions.schemas, dimensions.types, dimensions.elements,
					cancellation);
		return transactions.size();
	}

	/** The accounting schemas, cost types and cost elements a run covers. */
	private static final class Dimensions {
		private final List<MAcctSchema> schemas = new ArrayList<>();
		private final List<MCostType> types = new ArrayList<>();
		private final List<MCostElement> elements = new ArrayList<>();

		private Dimensions(Properties ctx, int clientId, int schemaId, int typeId, int elementId, String trxName) {
			for (MAcctSchema schema : MAcctSchema.getClientAcctSchema(ctx, clientId, trxName))
				if (schemaId <= 0 || schema.get_ID() == schemaId)
					schemas.add(schema);
			for (MCostType type : MCostType.get(ctx, trxName))
				if (type.isActive() && type.getAD_Client_ID() == clientId && (typeId <= 0 || type.get_ID() == typeId))
					types.add(type);
			for (MCostElement element : MCostElement.getCostElement(ctx, trxName))
				if (elementId <= 0 || element.get_ID() == elementId)
					elements.add(element);
			if (schemas.isEmpty() || types.isEmpty() || elements.isEmpty())
				throw new AdempiereException("La compañía no tiene esquema contable, tipo de costo o elemento de costo.");
		}
	}
}
