/*
 * Copies a saved order, invoice, shipment or receipt, movement, inventory, production or import
 * format into a new header record, together with its lines, checking role access at every step.
 * save opens a dedicated transaction, binds the target to it and commits only when
 * saveInTransaction succeeds; any other outcome rolls the transaction back. saveInTransaction
 * checks the tab, window, table, record, organization and column access. It then validates the
 * saved target against the source, resets status and link columns, saves the header and calls
 * copyDetails once for each detail tab that DETAILS lists. Import formats take their own path
 * through saveImportFormat. Sales-specific and stock-specific line handling is delegated to
 * SalesDocumentClone and StockDocumentClone.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.regression.RegressionNativeSave;
import org.compiere.impexp.MImpFormat;
import org.compiere.impexp.MImpFormatRow;
import org.compiere.util.Env;
import org.compiere.util.Evaluator;
import org.compiere.util.Trx;

/**
 * Copia documentos de compra, venta, inventario, movimiento y producción, y formatos de importación, con sus líneas.
 */
final class DocumentClone {
	/**
	 * Tab ids that the branches below treat specially; the same ids also appear as keys in the
	 * maps that follow.
	 */
	private static final int PURCHASE_ORDER_TAB = 294;
	private static final int RECEIPT_TAB = 296;
	private static final int RECEIPT_LINE_TAB = 297;
	private static final int IMPORT_FORMAT_TAB = 315;
	private static final int IMPORT_FORMAT_FIELD_TAB = 316;
	private static final String IMPORT_FORMAT_FIELDS = "Name SeqNo AD_Column_ID StartNo EndNo DataType DataFormat DecimalPoint DivideBy100 ConstantValue Callout Script DefaultValue IsActive";
	/**
	 * Maps a header tab to its detail tabs in copy order. Tab 319 lists 320 before 321 because
	 * production lines look up the new plan ids that are recorded while plans are copied.
	 */
	private static final Map<Integer, List<Integer>> DETAILS = Map.ofEntries(
			Map.entry(186, List.of(187)),
			Map.entry(PURCHASE_ORDER_TAB, List.of(293)),
			Map.entry(263, List.of(270)),
			Map.entry(290, List.of(291)),
			Map.entry(257, List.of(258)),
			Map.entry(RECEIPT_TAB, List.of(RECEIPT_LINE_TAB)),
			Map.entry(259, List.of(260)),
			Map.entry(255, List.of(256)),
			Map.entry(682, List.of(683)),
			Map.entry(319, List.of(320, 321)),
			Map.entry(2000022, List.of(2000023)));
	/**
	 * Maps a header tab to the only header table it accepts; supports compares against this, so an
	 * unlisted tab is never cloned.
	 */
	private static final Map<Integer, String> HEADERS = Map.ofEntries(
			Map.entry(186, "C_Order"),
			Map.entry(PURCHASE_ORDER_TAB, "C_Order"),
			Map.entry(263, "C_Invoice"),
			Map.entry(290, "C_Invoice"),
			Map.entry(257, "M_InOut"),
			Map.entry(RECEIPT_TAB, "M_InOut"),
			Map.entry(259, "M_Movement"),
			Map.entry(255, "M_Inventory"),
			Map.entry(682, "M_Inventory"),
			Map.entry(319, "M_Production"),
			Map.entry(2000022, "M_Production"),
			Map.entry(IMPORT_FORMAT_TAB, "AD_ImpFormat"));
	/**
	 * Maps a detail tab to its line table, and requireTab also uses the keys to reject detail tabs
	 * that carry a where clause.
	 */
	private static final Map<Integer, String> DETAIL_TABLES = Map.ofEntries(
			Map.entry(187, "C_OrderLine"),
			Map.entry(293, "C_OrderLine"),
			Map.entry(270, "C_InvoiceLine"),
			Map.entry(291, "C_InvoiceLine"),
			Map.entry(258, "M_InOutLine"),
			Map.entry(RECEIPT_LINE_TAB, "M_InOutLine"),
			Map.entry(260, "M_MovementLine"),
			Map.entry(256, "M_InventoryLine"),
			Map.entry(683, "M_InventoryLine"),
			Map.entry(320, "M_ProductionPlan"),
			Map.entry(321, "M_ProductionLine"),
			Map.entry(2000023, "M_ProductionLine"),
			Map.entry(IMPORT_FORMAT_FIELD_TAB, "AD_ImpFormat_Row"));
	/** Columnas renovadas por estado, reservas, transporte, fiscalidad e integraciones. */
	private static final Set<String> RESET_LINKS = Set.of(
			"UUID", "DocumentNo", "ProcessedOn", "DateProcessed", "DatePrinted",
			"C_Payment_ID", "C_CashLine_ID", "C_OrderLine_ID", "M_RMA_ID",
			"Ref_Order_ID", "Link_Order_ID", "Ref_Invoice_ID", "Ref_InOut_ID",
			"Reversal_ID", "M_ProductionBatch_ID", "AJ_ParentProductionLine_ID",
			"AJ_Flow_ID", "M_PerpetualInv_ID", "AJ_ConsumptionRequestKey",
			"AJ_WorkshopOrder_ID", "AJC_ScheduleSlots_ID", "A_Asset_ID",
			"AJ_RefDoc_ID", "AJ_RefInOut_ID", "AJ_PDFGDE", "EK_URLXML",
			"Serno", "TrackingNo", "PickDate", "ShipDate",
			"DateReceived", "AJ_TransportDateTime",
			"AJ_TransportArrivalDate", "DTE_PDFBase64", "DTE_PDFDispatch_ID",
			"AJ_OfflineTED", "AJ_OfflineHash", "AJ_OfflineStatus",
			"AJ_OfflineCAF_ID", "EI_CodigoGeneracion", "EI_SelloRecibido",
			"EI_NumeroControl", "EI_Error_Extern", "EI_Status_Extern",
			"EI_DateReceived", "EI_PDF", "EI_Output",
			"AJC_VendorInvoiceImport_ID", "AJC_PromotionTrace", "W_Basket_ID");
	/** Columnas booleanas operativas que no deben arrastrarse desde el original. */
	private static final Set<String> RESET_FLAGS = Set.of("Processed", "Processing", "Posted",
			"IsApproved", "IsCreditApproved", "IsPrinted", "IsPaid", "IsPayScheduleValid",
			"IsDelivered", "IsInvoiced", "IsTransferred", "IsSelected", "IsCreated",
			"IsComplete", "IsInTransit", "IsMatched", "AJ_IsMatched",
			"IsAllocateImmediate", "PayAndPrint");

	private DocumentClone() {}

	/**
	 * An unknown tab gives null from the map, so equals returns false; table itself must not be
	 * null.
	 */
	static boolean supports(int tabId, String table) {
		return table.equals(HEADERS.get(tabId));
	}

	/**
	 * A false result or an exception from saveInTransaction leaves committed false, so the header
	 * already saved inside the transaction is rolled back as well.
	 */
	static boolean save(PO target, int sourceId, int tabId, int windowId) throws Exception {
		Trx trx = Trx.get(Trx.createTrxName("DocumentClone"), true);
		target.set_TrxName(trx.getTrxName());
		boolean committed = false;
		try {
			if (!saveInTransaction(target, sourceId, tabId, windowId))
				return false;
			// A false commit result is turned into an exception, so a failed commit never reports
			// success.
			if (!trx.commit(true))
				throw new AdempiereException("No se pudo confirmar la copia del documento.");
			committed = true;
			return true;
		} finally {
			// The nested finally unbinds the target and closes the transaction even if the
			// rollback throws, so later saves of target never reuse a closed transaction.
			try {
				if (!committed)
					trx.rollback();
			} finally {
				target.set_TrxName(null);
				trx.close();
			}
		}
	}

	/**
	 * The caller must bind target to a transaction and pass a new, unsaved record. It returns
	 * false only when a native header save returns false; every refusal throws instead, and the
	 * caller owns the commit.
	 */
	static boolean saveInTransaction(PO target, int sourceId, int tabId, int windowId) {
		Properties ctx = target.getCtx();
		MRole role = MRole.getDefault(ctx, false);
		// getWindowAccess returns a Boolean that can be null, and null counts as no access.
		// isTableAccess with false demands write access to the header table.
		if (target.get_TrxName() == null || role == null || !target.is_new()
				|| !supports(tabId, target.get_TableName())
				|| !Boolean.TRUE.equals(role.getWindowAccess(windowId))
				|| !role.isTableAccess(target.get_Table_ID(), false))
			throw denied();
		requireTab(ctx, tabId, windowId, target.get_Table_ID(), target);

		// The source is loaded in the target's transaction, so both read the same state.
		PO source = MTable.get(ctx, target.get_Table_ID()).getPO(sourceId, target.get_TrxName());
		if (source == null)
			throw denied();
		// Import formats return here, before the client and organization checks below, and apply
		// their own checks in saveImportFormat.
		if (tabId == IMPORT_FORMAT_TAB)
			return saveImportFormat(role, (MImpFormat) source, (MImpFormat) target, windowId);
		// The source must belong to the session client; the target must then share its client and
		// organization, and that organization must pass the stricter organization check.
		requireRead(role, source, Env.getAD_Client_ID(ctx));
		if (target.getAD_Client_ID() != source.getAD_Client_ID()
				|| target.getAD_Org_ID() != source.getAD_Org_ID()
				|| !role.isOrgAccess(target.getAD_Org_ID(), true))
			throw denied();

		validateContext(source, target, tabId);
		// The document type column is checked before prepareHeader writes it; orders and invoices
		// use the target type column.
		requireColumns(role, target.get_Table_ID(), target.get_TableName(),
				target instanceof MOrder || target instanceof MInvoice ? "C_DocTypeTarget_ID" : "C_DocType_ID");
		prepareHeader(target, source);
		// C_Order_ID is not in RESET_LINKS, so shipments keep the source order. When an order
		// exists, it is re-read under the role, and the receipt tab also requires it to match the
		// receipt; an id of 0 skips these checks.
		if (source instanceof MInOut from && target instanceof MInOut to) {
			requireColumns(role, to.get_Table_ID(), to.get_TableName(), "C_Order_ID");
			int orderId = from.getC_Order_ID();
			if (orderId > 0) {
				MOrder order = new MOrder(ctx, orderId, target.get_TrxName());
				requireRead(role, order, source.getAD_Client_ID());
				if (tabId == RECEIPT_TAB)
					requireReceiptOrder(order, from);
			}
			to.setC_Order_ID(orderId);
		}
		// The header is saved before the lines so they can point at its new id.
		if (!RegressionNativeSave.save(target))
			return false;
		// Only sales orders ask the client preferences for the attribute set instance action;
		// every other target passes "S" to copyDetails.
		String cloneASIAction = target instanceof MOrder order && order.isSOTrx()
				? ClientDefaultPreferences.orderCloneAsiAction(target.getAD_Client_ID(),
						target.getAD_Org_ID(), target.get_TrxName())
				: "S";
		copyDetails(role, source, target, DETAILS.get(tabId), windowId, cloneASIAction);
		return true;
	}

	/** Copia el formato con todos sus campos; se rechaza si el rol no puede leer alguno. */
	private static boolean saveImportFormat(MRole role, MImpFormat source,
			MImpFormat target, int windowId) {
		// The session client, not the source client, is what the import format and its fields are
		// checked against.
		int clientId = Env.getAD_Client_ID(target.getCtx());
		requireImportFormatRead(role, source, clientId);
		// The source header is read again with the role's access filter; a record the filter hides
		// is refused even if the earlier checks passed.
		if (!new Query(source.getCtx(), "AD_ImpFormat", "AD_ImpFormat_ID=?",
				target.get_TrxName()).setParameters(source.get_ID())
				.setApplyAccessFilter(true, false).match())
			throw denied();
		if (target.getAD_Client_ID() != clientId
				|| !role.canUpdate(clientId, target.getAD_Org_ID(), MImpFormat.Table_ID, 0, true))
			throw denied();
		// Field rows refer to columns of the format's table, so a copy that points at a different
		// table is refused.
		if (source.getAD_Table_ID() != target.getAD_Table_ID())
			throw new AdempiereException(
					"Guarde la copia con la misma tabla del formato original.");
		int tableId = MImpFormatRow.Table_ID;
		requireTab(target.getCtx(), IMPORT_FORMAT_FIELD_TAB, windowId, tableId, target);
		if (!role.isTableAccess(tableId, true) || !role.isTableAccess(tableId, false)
				|| !role.canUpdate(clientId, target.getAD_Org_ID(), tableId, 0, true))
			throw denied();
		requireColumns(role, tableId, "AD_ImpFormat_Row", IMPORT_FORMAT_FIELDS);

		// The unfiltered count is compared with the filtered list, so a role that cannot see every
		// field is refused rather than given a partial copy. For example, 12 rows with 11 visible
		// gives a size mismatch and denied.
		Query sourceFields = new Query(source.getCtx(), "AD_ImpFormat_Row",
				"AD_ImpFormat_ID=?", target.get_TrxName())
				.setParameters(source.get_ID());
		int totalFields = sourceFields.count();
		List<MImpFormatRow> fields = sourceFields
				.setApplyAccessFilter(true, false).setOrderBy("SeqNo, AD_ImpFormat_Row_ID").list();
		if (fields.size() != totalFields)
			throw denied();
		// Each field must also share the source's client and pass the same read checks as the
		// header.
		for (MImpFormatRow field : fields) {
			if (field.getAD_Client_ID() != source.getAD_Client_ID())
				throw denied();
			requireImportFormatRead(role, field, clientId);
		}

		// UUID is cleared so the new format does not carry the source's value.
		setIfPresent(target, "UUID", null);
		target.setProcessing(false);
		if (!RegressionNativeSave.save(target))
			return false;
		// Only the listed columns are copied onto each new row; a column missing from the row
		// model is skipped by setIfPresent.
		String[] copiedColumns = IMPORT_FORMAT_FIELDS.split(" ");
		for (MImpFormatRow field : fields) {
			MImpFormatRow copy = new MImpFormatRow(target);
			copy.setClientOrg(target);
			for (String column : copiedColumns)
				setIfPresent(copy, column, field.get_Value(column));
			// saveEx throws on failure, which makes save roll back the header and the rows already
			// copied.
			copy.saveEx();
		}
		return true;
	}

	/**
	 * Unlike requireRead, this also accepts records of client 0 alongside the session client.
	 */
	private static void requireImportFormatRead(MRole role, PO record, int clientId) {
		int sourceClient = record.getAD_Client_ID();
		if (record.get_ID() <= 0 || (sourceClient != clientId && sourceClient != 0)
				|| !role.isClientAccess(sourceClient, false)
				|| !role.isOrgAccess(record.getAD_Org_ID(), false)
				|| !role.isTableAccess(record.get_Table_ID(), true)
				|| !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), true))
			throw denied();
	}

	private static void validateContext(PO source, PO target, int tabId) {
		// Sources with DocStatus RE or VO are rejected before any copying.
		if (Set.of("RE", "VO").contains(source.get_ValueAsString("DocStatus")))
			throw new AdempiereException("Seleccione un documento que no esté anulado ni revertido.");
		// Tabs 186, 263 and 257 need IsSOTrx true, while tabs 290, 294 and 296 need it false. For
		// example, tab 290 with IsSOTrx true compares false with true and is denied; other tabs
		// skip this check.
		boolean salesWindow = tabId == 186 || tabId == 263 || tabId == 257;
		if ((salesWindow || tabId == 290 || tabId == PURCHASE_ORDER_TAB
				|| tabId == RECEIPT_TAB) && source.get_ValueAsBoolean("IsSOTrx") != salesWindow)
			throw denied();
		if (tabId == PURCHASE_ORDER_TAB && source instanceof MOrder order) {
			// The target document type of the source order must have base type POO and must not
			// have SO subtype RM.
			MDocType type = MDocType.get(source.getCtx(), order.getC_DocTypeTarget_ID());
			if (!"POO".equals(type.getDocBaseType()) || "RM".equals(type.getDocSubTypeSO()))
				throw new AdempiereException("Seleccione una orden de compra.");
		}
		// The receipt tab needs a V+ movement without an RMA; any other shipment tab needs a C-
		// movement linked to an order and without an RMA.
		if (source instanceof MInOut shipment) {
			if (tabId == RECEIPT_TAB) {
				if (!"V+".equals(shipment.getMovementType()) || shipment.getM_RMA_ID() > 0)
					throw new AdempiereException("Seleccione una recepción de productos de proveedor.");
			} else if (!"C-".equals(shipment.getMovementType())
					|| shipment.getC_Order_ID() <= 0 || shipment.getM_RMA_ID() > 0)
				throw new AdempiereException("Seleccione una entrega de cliente vinculada a una nota de venta.");
		}
		// Key columns must match between source and target as saved, and each is checked only when
		// the source has that column.
		for (String field : List.of("C_BPartner_ID", "C_Currency_ID", "M_PriceList_ID",
				"M_Warehouse_ID", "M_Product_ID", "M_Locator_ID", "ProductionQty"))
			if (source.get_ColumnIndex(field) >= 0
					&& !sameValue(source.get_Value(field), target.get_Value(field)))
				throw new AdempiereException(
						"Guarde la copia con los datos principales del original antes de modificarlos.");
		// Every target that is not an order or invoice gets the extra checks in
		// StockDocumentClone.validate.
		if (!(target instanceof MOrder) && !(target instanceof MInvoice))
			StockDocumentClone.validate(source, target);
	}

	/**
	 * BigDecimal values are compared by compareTo, so 5 and 5.00 count as equal, which equals
	 * would reject.
	 */
	private static boolean sameValue(Object left, Object right) {
		if (left instanceof BigDecimal a && right instanceof BigDecimal b)
			return a.compareTo(b) == 0;
		return Objects.equals(left, right);
	}

	/**
	 * The order matters: link and flag columns are cleared first, then IsSOTrx and MovementType
	 * are restored from the source, and finally DocStatus DR and DocAction CO are set.
	 */
	private static void prepareHeader(PO target, PO source) {
		// setIfPresent skips absent columns, so the same reset sets serve every header table.
		for (String field : RESET_LINKS) setIfPresent(target, field, null);
		for (String field : RESET_FLAGS) setIfPresent(target, field, false);
		if (target instanceof MInvoice) setIfPresent(target, "C_Order_ID", null);
		if (target instanceof MInOut) {
			setIfPresent(target, "C_Invoice_ID", null);
			setIfPresent(target, "MovementType", source.get_Value("MovementType"));
		}
		if (target instanceof MProduction) setIfPresent(target, "M_AttributeSetInstance_ID", null);
		if (target instanceof MMovement) {
			setIfPresent(target, "AJ_ValidationUser_ID", null);
			setIfPresent(target, "AJ_DescriptionGDE", null);
			setIfPresent(target, "ApprovalAmt", Env.ZERO);
		}
		if (source.get_ColumnIndex("IsSOTrx") >= 0)
			setIfPresent(target, "IsSOTrx", source.get_Value("IsSOTrx"));
		setIfPresent(target, "DocStatus", "DR");
		setIfPresent(target, "DocAction", "CO");
		// Órdenes y facturas copian el tipo de documento objetivo y reinician los totales.
		if (target instanceof MOrder || target instanceof MInvoice) {
			setIfPresent(target, "C_DocType_ID", 0);
			setIfPresent(target, "C_DocTypeTarget_ID", source.get_ValueAsInt("C_DocTypeTarget_ID"));
			setIfPresent(target, "TotalLines", Env.ZERO);
			setIfPresent(target, "GrandTotal", Env.ZERO);
		} else {
			setIfPresent(target, "C_DocType_ID", source.get_ValueAsInt("C_DocType_ID"));
		}
	}

	private static void copyDetails(MRole role, PO source, PO target,
			List<Integer> tabs, int windowId, String cloneASIAction) {
		// planIds maps each source plan id to its new id and is filled only after a plan line is
		// saved, so it is empty while non-production tabs run.
		Map<Integer, Integer> planIds = new HashMap<>();
		boolean hasProductionLines = false;
		for (int tabId : tabs) {
			String table = DETAIL_TABLES.get(tabId);
			MTable detail = MTable.get(source.getCtx(), table);
			requireTab(source.getCtx(), tabId, windowId, detail.getAD_Table_ID(), target);
			if (!role.isTableAccess(detail.getAD_Table_ID(), true)
					|| !role.isTableAccess(detail.getAD_Table_ID(), false))
				throw denied();
			// The parent key column comes from the source table name, for example C_Order gives
			// C_Order_ID.
			String parent = source.get_TableName() + "_ID";
			String where = parent + "=?";
			List<PO> from;
			// When both production tabs are copied, lines are matched either directly by
			// production or through a plan of this production in the source client, so lines
			// attached through a plan are also picked up.
			if (table.equals("M_ProductionLine") && tabs.size() > 1)
				from = new Query(source.getCtx(), table,
						"(" + where + " OR M_ProductionPlan_ID IN "
								+ "(SELECT M_ProductionPlan_ID FROM M_ProductionPlan "
								+ "WHERE M_Production_ID=? AND AD_Client_ID=?))",
						source.get_TrxName())
						.setParameters(source.get_ID(), source.get_ID(),
								source.getAD_Client_ID())
						.setOrderBy("Line").list();
			else
				from = new Query(source.getCtx(), table, where, source.get_TrxName())
						.setParameters(source.get_ID()).setOrderBy("Line").list();
			boolean sales = target instanceof MOrder || target instanceof MInvoice;
			String fields = sales ? SalesDocumentClone.lineFields(target.get_TableName())
					: StockDocumentClone.lineFields(table);
			requireColumns(role, detail.getAD_Table_ID(), table, fields);
			String[] copiedFields = fields.split(" ");
			Map<Integer, MOrder> receiptOrders = new HashMap<>();
			// Book quantities are computed once per tab and only for tab 256; a line missing from
			// the map gets zero.
			Map<Integer, BigDecimal> inventoryBook = tabId == 256
					? StockDocumentClone.inventoryBookQuantities(source, (MInventory) target)
					: Map.of();
			for (PO original : from) {
				// Each source line must be readable, and the role must be able to create lines in
				// that line's client and organization.
				requireRead(role, original, source.getAD_Client_ID());
				if (!role.canUpdate(original.getAD_Client_ID(), original.getAD_Org_ID(),
						detail.getAD_Table_ID(), 0, true))
					throw denied();
				PO line = sales ? SalesDocumentClone.newLine(target)
						: StockDocumentClone.newLine(target, table);
				for (String field : copiedFields)
					if (original.get_ColumnIndex(field) >= 0)
						setIfPresent(line, field, original.get_Value(field));
				// A line whose plan was not copied is refused. A plan id of 0 finds no entry, so
				// the new line's plan is set to null.
				if (table.equals("M_ProductionLine")) {
					int oldPlan = original.get_ValueAsInt("M_ProductionPlan_ID");
					if (oldPlan > 0 && !planIds.containsKey(oldPlan))
						throw new AdempiereException(
								"La línea de producción pertenece a un plan que no se puede copiar desde esta ventana.");
					setIfPresent(line, "M_ProductionPlan_ID", planIds.get(oldPlan));
					hasProductionLines = true;
				}
				if (sales) {
					SalesDocumentClone.applyAttributeSetInstance(role, target, original, line, cloneASIAction);
					SalesDocumentClone.finishLine(target, original, line);
				} else {
					StockDocumentClone.finishLine(target, original, line);
				}
				if (tabId == 256)
					((MInventoryLine) line).setQtyBook(
							inventoryBook.getOrDefault(original.get_ID(), Env.ZERO));
				// Each order line is re-read under the role. For sales shipments, or headers that
				// carry an order, it must belong to the header's order. Otherwise each distinct
				// order is checked once and cached in receiptOrders. A sales shipment line without
				// an order line is refused.
				if (line instanceof MInOutLine shipment && target instanceof MInOut header) {
					int orderLineId = original.get_ValueAsInt("C_OrderLine_ID");
					if (orderLineId > 0) {
						MOrderLine orderLine = new MOrderLine(source.getCtx(), orderLineId,
								source.get_TrxName());
						requireRead(role, orderLine, source.getAD_Client_ID());
						int orderId = orderLine.getC_Order_ID();
						if (header.isSOTrx() || header.getC_Order_ID() > 0) {
							if (orderId != header.getC_Order_ID())
								throw denied();
						} else {
							receiptOrders.computeIfAbsent(orderId, id -> {
								MOrder order = new MOrder(source.getCtx(), id,
										source.get_TrxName());
								requireRead(role, order, source.getAD_Client_ID());
								requireReceiptOrder(order, header);
								return order;
							});
						}
						shipment.setC_OrderLine_ID(orderLineId);
					} else if (header.isSOTrx()) {
						throw denied();
					}
				}
				// Client, organization and active flag are set after the helpers run, so the
				// source line's values always win.
				line.setAD_Client_ID(original.getAD_Client_ID());
				line.setAD_Org_ID(original.getAD_Org_ID());
				line.setIsActive(original.isActive());
				line.saveEx();
				// The plan mapping is recorded after saveEx because the new id exists only then.
				if (table.equals("M_ProductionPlan"))
					planIds.put(original.get_ID(), line.get_ID());
			}
		}
		// When at least one production line was copied, the header is reloaded from the saved row
		// and marked created.
		if (target instanceof MProduction production && hasProductionLines) {
			MProduction saved = new MProduction(production.getCtx(), production.get_ID(),
					production.get_TrxName());
			saved.setIsCreated(true);
			saved.saveEx();
		}
	}

	private static void requireReceiptOrder(MOrder order, MInOut receipt) {
		// The order must be a purchase order with the same business partner and organization as
		// the receipt.
		if (order.isSOTrx() || order.getC_BPartner_ID() != receipt.getC_BPartner_ID()
				|| order.getAD_Org_ID() != receipt.getAD_Org_ID())
			throw denied();
	}

	private static void requireTab(Properties ctx, int tabId, int windowId,
			int tableId, PO draft) {
		// The tab must exist, belong to the window, point at the expected table, be active and
		// writable, and allow inserts. Vendor receipts with a V+ movement are exempt from the
		// insert rule on the receipt line tab.
		MTab tab = new MTab(ctx, tabId, draft.get_TrxName());
		boolean generatedReceiptLine = tabId == RECEIPT_LINE_TAB
				&& draft instanceof MInOut receipt && !receipt.isSOTrx()
				&& "V+".equals(receipt.getMovementType());
		if (tab.get_ID() != tabId || tab.getAD_Window_ID() != windowId
				|| tab.getAD_Table_ID() != tableId || !tab.isActive()
				|| tab.isReadOnly() || (!tab.isInsertRecord() && !generatedReceiptLine))
			throw denied();
		if (DETAIL_TABLES.containsKey(tabId) && tab.getWhereClause() != null
				&& !tab.getWhereClause().isBlank())
			throw denied();
		// Read-only logic is evaluated against the draft's values, using the context for names
		// that are not draft columns. Booleans become Y or N and null becomes an empty string, and
		// a true result refuses the copy.
		String logic = tab.getReadOnlyLogic();
		if (logic != null && !logic.isBlank()
				&& Evaluator.evaluateLogic(name -> {
					if (draft.get_ColumnIndex(name) < 0)
						return Env.getContext(ctx, name);
					Object value = draft.get_Value(name);
					if (value instanceof Boolean flag)
						return flag ? "Y" : "N";
					return value == null ? "" : value.toString();
				}, logic))
			throw denied();
	}

	private static void requireRead(MRole role, PO record, int clientId) {
		// The record needs a positive id, the exact given client, table and record read access,
		// and organization read access.
		if (record.get_ID() <= 0 || clientId <= 0 || record.getAD_Client_ID() != clientId
				|| !role.isTableAccess(record.get_Table_ID(), true)
			|| !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), true)
			|| !role.isOrgAccess(record.getAD_Org_ID(), false))
			throw denied();
	}

	private static void requireColumns(MRole role, int tableId, String table, String fields) {
		for (String field : fields.split(" ")) {
			// Names that do not resolve to a column id are skipped; resolved columns need both
			// read and write access.
			int id = MColumn.getColumn_ID(table, field);
			if (id > 0 && (!role.isColumnAccess(tableId, id, true)
					|| !role.isColumnAccess(tableId, id, false)))
				throw denied();
		}
	}

	private static void setIfPresent(PO record, String field, Object value) {
		// A column absent from the record is silently ignored, while a rejected set raises an
		// exception naming the field.
		if (record.get_ColumnIndex(field) >= 0
				&& !record.set_ValueNoCheck(field, value))
			throw new AdempiereException("No se pudo copiar el campo " + field + ".");
	}

	/**
	 * Every refusal shares this single message, so callers cannot tell which check failed.
	 */
	private static AdempiereException denied() {
		return new AdempiereException("El rol no permite copiar este documento con sus líneas.");
	}
}
