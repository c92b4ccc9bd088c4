/*
 * Copies sales document lines onto a target order or invoice and decides what attribute set
 * instance each copied order line carries. A caller creates the empty line with newLine, fills it
 * from the source line using the space-separated column names from lineFields, and then calls
 * finishLine to attach it to the target and reset its state. applyAttributeSetInstance is then
 * called on the same line. It either clears the attributes, creates and saves a fresh instance
 * from copied values, or reuses the source instance after client, attribute-set and role checks.
 * Every database write goes through the target document's transaction name.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.production.ProductAttributeIdentityService;
import org.compiere.util.DB;

final class SalesDocumentClone
{

	private SalesDocumentClone()
	{
	}

	/**
	 * Creates an unsaved line already tied to the given order or invoice; any other type,
	 * including null, throws.
	 */
	static PO newLine(final PO parent)
	{
		if (parent instanceof MOrder)
			return new MOrderLine((MOrder)parent);
		if (parent instanceof MInvoice)
			return new MInvoiceLine((MInvoice)parent);
		throw new IllegalArgumentException("Unsupported sales document: " 
			+ (parent == null ? "null" : parent.get_TableName()));
	}

	/**
	 * Returns the columns copied from a source line, separated by single spaces. Order lines carry
	 * ordered quantity, warehouse and locator, while invoice lines carry invoiced quantity, price
	 * limit and the name override column.
	 */
	static String lineFields(final String baseTable)
	{
		if (MOrder.Table_Name.equals(baseTable))
			return "Line IsDescription M_Product_ID C_Charge_ID Description QtyEntered QtyOrdered C_UOM_ID PriceList PriceActual PriceEntered Discount C_Tax_ID M_Warehouse_ID M_Locator_ID C_Project_ID C_ProjectPhase_ID C_ProjectTask_ID C_Campaign_ID User1_ID User2_ID User3_ID User4_ID AD_OrgTrx_ID C_Activity_ID C_SubAcct_ID AJ_AttributeSetInstance_ID";
		if (MInvoice.Table_Name.equals(baseTable))
			return "Line IsDescription M_Product_ID C_Charge_ID Description QtyEntered QtyInvoiced C_UOM_ID PriceList PriceLimit PriceActual PriceEntered Discount C_Tax_ID AJ_NameOverride C_Project_ID C_ProjectPhase_ID C_ProjectTask_ID C_Campaign_ID User1_ID User2_ID User3_ID User4_ID AD_OrgTrx_ID C_Activity_ID C_SubAcct_ID AJ_AttributeSetInstance_ID";
		return "";
	}

	/**
	 * Both the target document and the line must be of the same kind; a mismatched pair throws
	 * instead of half-initialising the line.
	 */
	static void finishLine(final PO as, final PO base, final PO line)
	{
		if (as instanceof MOrder && line instanceof MOrderLine)
		{
			final MOrder order = (MOrder)as;
			final MOrderLine newLine = (MOrderLine)line;
			// Clears the primary key copied from the source so the line no longer points at the
			// source row, then re-parents it to the target order.
			newLine.set_ValueNoCheck(MOrderLine.COLUMNNAME_C_OrderLine_ID, 0);
			newLine.setC_Order_ID(order.getC_Order_ID());
			// Delivered, invoiced and reserved quantities start at zero, so the clone does not
			// inherit fulfilment progress from the source line.
			newLine.setQtyDelivered(BigDecimal.ZERO);
			newLine.setQtyInvoiced(BigDecimal.ZERO);
			newLine.setQtyReserved(BigDecimal.ZERO);
			setIfPresent(newLine, "Processed", Boolean.FALSE);
		}
		else if (as instanceof MInvoice && line instanceof MInvoiceLine)
		{
			final MInvoice invoice = (MInvoice)as;
			final MInvoiceLine newLine = (MInvoiceLine)line;
			newLine.set_ValueNoCheck(MInvoiceLine.COLUMNNAME_C_InvoiceLine_ID, 0);
			newLine.setC_Invoice_ID(invoice.getC_Invoice_ID());
			setIfPresent(newLine, "Processed", Boolean.FALSE);
		}
		else
		{
			throw new IllegalArgumentException("Line does not match target document");
		}
	}

	/** Order lines cloned without attributes, until they are saved (held weakly). */
	private static final Set<MOrderLine> CLONED_WITHOUT_ATTRIBUTES =
		Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	/** Marks a cloned order line as deliberately left without an attribute set instance. */
	static void markCloneWithoutAttributes(MOrderLine line)
	{
		CLONED_WITHOUT_ATTRIBUTES.add(line);
	}

	/**
	 * Acts only on sales orders whose source and new lines are order lines; invoices and purchase
	 * orders pass through unchanged. Mode "N" strips attributes, "C" creates a new instance, and
	 * any other value reuses the source instance.
	 */
	static void applyAttributeSetInstance(
		final MRole role,
		final PO as,
		final PO base,
		final PO line,
		final String mode)
	{
		if (as instanceof MOrder && ((MOrder)as).isSOTrx()
			&& base instanceof MOrderLine before && line instanceof MOrderLine after)
		{
			final MProduct product = before.getProduct();
			final MAttributeSet productAttributeSet = product == null ? null : product.getAttributeSet();
			final boolean readInstanceDescription = productAttributeSet != null && productAttributeSet.isInstanceAttribute();
			// For instance-attribute sets the description copied from the source is dropped. It is
			// later rebuilt from whichever instance the line ends up with, and mode "N" leaves it
			// empty.
			if (readInstanceDescription)
				after.setDescription(null);
			// Prefers the custom column over the displayed instance. For example, AJ=0 with M=57
			// gives asi=57, while AJ=40 with M=57 keeps asi=40.
			int asi = base.get_ValueAsInt("AJ_AttributeSetInstance_ID");
			final int displayedAsi = before.getM_AttributeSetInstance_ID();
			if (asi <= 0)
				asi = displayedAsi;
			if ("N".equals(mode))
			{
				setIfPresent(after, "AJ_AttributeSetInstance_ID", null);
				after.setM_AttributeSetInstance_ID(0);
				markCloneWithoutAttributes(after);
			}
			else if (asi > 0)
			{
				// The role needs update access to the order line's instance column before any
				// instance is assigned.
				final int asiColumnId = MColumn.getColumn_ID("C_OrderLine", "M_AttributeSetInstance_ID");
				if (!role.isColumnAccess(MOrderLine.Table_ID, asiColumnId, false))
					throw new AdempiereException("El rol no permite asignar atributos a la Nota de Venta.");
				if ("C".equals(mode))
				{
					final MAttributeSetInstance original = new MAttributeSetInstance(as.getCtx(), asi, as.get_TrxName());
					// The source instance must exist and belong to the target's client, the
					// product must belong to the same client, and the instance must use the
					// product's own attribute set.
					if (original.get_ID() <= 0
						|| original.getAD_Client_ID() != as.getAD_Client_ID()
						|| product == null
						|| product.get_ID() <= 0
						|| product.getAD_Client_ID() != as.getAD_Client_ID()
						|| productAttributeSet == null
						|| original.getM_AttributeSet_ID() != product.getM_AttributeSet_ID())
					{
						throw new AdempiereException("El producto no tiene un conjunto de atributos válido.");
					}
					if (productAttributeSet.isLot() && productAttributeSet.getM_LotCtl_ID() <= 0)
						throw new AdempiereException("El conjunto de atributos requiere lote, pero no tiene controlador de lotes.");
					if (productAttributeSet.isSerNo() && productAttributeSet.getM_SerNoCtl_ID() <= 0)
						throw new AdempiereException("El conjunto de atributos requiere serie, pero no tiene controlador de series.");
					if (!role.isTableAccess(MProduct.Table_ID, true)
						|| !role.isRecordAccess(MProduct.Table_ID, product.get_ID(), true)
						|| !role.isTableAccess(MAttributeSetInstance.Table_ID, true)
						|| !role.isTableAccess(MAttributeSetInstance.Table_ID, false)
						|| !role.isRecordAccess(MAttributeSetInstance.Table_ID, original.get_ID(), true)
						|| !role.isOrgAccess(original.getAD_Org_ID(), false)
						|| !role.isTableAccess(MAttributeInstance.Table_ID, true)
						|| !role.isTableAccess(MAttributeInstance.Table_ID, false))
					{
						throw new AdempiereException("El rol no permite consultar o crear conjuntos de atributos al clonar.");
					}
					if (productAttributeSet.isLot()
						&& !role.isTableAccess(MLot.Table_ID, false))
					{
						throw new AdempiereException("El rol no permite crear lotes al clonar.");
					}

					final Properties ctx = as.getCtx();
					final String trxName = as.get_TrxName();
					final MAttributeSetInstance asiNew = new MAttributeSetInstance(
						ctx, 0, product.getM_AttributeSet_ID(), trxName);
					asiNew.setClientOrg(as.getAD_Client_ID(), as.getAD_Org_ID());
					final int lineAsiColumnId = MColumn.getColumn_ID(
						MOrderLine.Table_Name, "AJ_AttributeSetInstance_ID");
					// Asks the identity service to fill in a new lot and serial on the unsaved
					// instance. This happens before the lot and serial checks below, which inspect
					// what it produced.
					ProductAttributeIdentityService.proposeNewIdentity(
						ctx, product.get_ID(), asiNew, lineAsiColumnId, true, trxName);
					asiNew.setGuaranteeDate(original.getGuaranteeDate());

					if (productAttributeSet.isLot())
					{
						final String newLot = asiNew.getLot();
						// The proposed lot must be non-blank, differ from the source lot, and not
						// yet exist as a lot of this product; only then is a lot record created
						// and linked.
						if (newLot == null
							|| newLot.isBlank()
							|| newLot.equals(original.getLot())
							|| MLot.getProductLot(ctx, product.get_ID(), newLot, trxName) != null)
						{
							throw new AdempiereException(
								"El control de lotes no generó un lote nuevo para este producto.");
						}
						final MLotCtl lotControl = new MLotCtl(
							ctx, productAttributeSet.getM_LotCtl_ID(), trxName);
						final MLot lot = new MLot(lotControl, product.get_ID(), newLot);
						lot.saveEx();
						asiNew.setM_Lot_ID(lot.get_ID());
					}

					if (productAttributeSet.isSerNo()
						&& (asiNew.getSerNo() == null
							|| asiNew.getSerNo().isBlank()
							|| asiNew.getSerNo().equals(original.getSerNo())))
					{
						throw new AdempiereException(
							"El control de series no generó una serie nueva para este producto.");
					}
					// Any instance returned other than asiNew itself is treated as a collision
					// with an existing lot or serial, and the clone is refused.
					if (ProductAttributeIdentityService.save(ctx, product.get_ID(), asiNew, trxName) != asiNew)
					{
						throw new AdempiereException(
							"El lote o la serie generados ya están asociados a otro conjunto de atributos.");
					}
					// Values are copied only after the save, because each copied value row needs
					// asiNew's ID. The description is then set and the instance saved again so the
					// stored description covers the copied values.
					copyAttributeValues(role, asi, asiNew);
					asiNew.setDescription();
					asiNew.saveEx();
					setIfPresent(after, "AJ_AttributeSetInstance_ID", asiNew.get_ID());
					after.setM_AttributeSetInstance_ID(asiNew.get_ID());
					if (readInstanceDescription)
						after.setDescription(AttributeSetInstanceDescription.format(
							as.getCtx(), asiNew.get_ID(), as.get_TrxName()));
				}
				else
				{
					// Example: AJ=40 and M=57 give asi=40 and reusableAsi=57. Both instances are
					// checked, then the line stores 40 in the custom column and 57 as its
					// displayed instance.
					final int reusableAsi = displayedAsi > 0 ? displayedAsi : asi;
					final MAttributeSetInstance displayedAttributeSet = new MAttributeSetInstance(
						as.getCtx(), reusableAsi, as.get_TrxName());
					if (!canReadReusableAttributeSetInstance(
						role,
						displayedAttributeSet,
						as,
						product,
						productAttributeSet,
						readInstanceDescription)
						|| (asi != reusableAsi
							&& !canReadReusableAttributeSetInstance(
								role,
								new MAttributeSetInstance(as.getCtx(), asi, as.get_TrxName()),
								as,
								product,
								productAttributeSet,
								readInstanceDescription)))
					{
						throw new AdempiereException("El producto no tiene un conjunto de atributos válido para reutilizar.");
					}
					setIfPresent(after, "AJ_AttributeSetInstance_ID", asi);
					after.setM_AttributeSetInstance_ID(reusableAsi);
					if (readInstanceDescription)
						after.setDescription(AttributeSetInstanceDescription.format(
							as.getCtx(), reusableAsi, as.get_TrxName()));
				}
			}
		}
	}

	/**
	 * Same client and attribute-set rules as the "C" branch. Read permissions on the instance, its
	 * organisation and the attribute tables are demanded only when its description will be shown.
	 */
	private static boolean canReadReusableAttributeSetInstance(
		final MRole role,
		final MAttributeSetInstance asi,
		final PO target,
		final MProduct product,
		final MAttributeSet productAttributeSet,
		final boolean readInstanceDescription)
	{
		return asi.get_ID() > 0
			&& asi.getAD_Client_ID() == target.getAD_Client_ID()
			&& product != null
			&& product.get_ID() > 0
			&& product.getAD_Client_ID() == target.getAD_Client_ID()
			&& productAttributeSet != null
			&& asi.getM_AttributeSet_ID() == product.getM_AttributeSet_ID()
			&& (!readInstanceDescription
				|| role.isTableAccess(MAttributeSetInstance.Table_ID, true)
					&& role.isRecordAccess(MAttributeSetInstance.Table_ID, asi.get_ID(), true)
					&& role.isOrgAccess(asi.getAD_Org_ID(), false)
					&& role.isTableAccess(MAttribute.Table_ID, true)
					&& role.isTableAccess(MAttributeInstance.Table_ID, true));
	}

	private static void copyAttributeValues(
		final MRole role,
		final int sourceAsiId,
		final MAttributeSetInstance copy)
	{
		final String trxName = copy.get_TrxName();
		// Detects whether the optional reference column exists, so the same code runs on schemas
		// with or without it.
		final boolean hasReference =
			DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere.AD_Column c "
					+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
					+ "WHERE t.TableName='M_AttributeInstance' "
					+ "AND c.ColumnName='AJ_ReferenceRecord_ID'") == 1;
		final String[] requiredColumns = hasReference
			? new String[] {
				"M_Attribute_ID", "M_AttributeValue_ID", "Value",
				"ValueNumber", "AJ_ReferenceRecord_ID" }
			: new String[] {
				"M_Attribute_ID", "M_AttributeValue_ID", "Value", "ValueNumber" };
		// Each copied column needs both read and write column access; a single missing permission
		// aborts before any row is read.
		for (final String column : requiredColumns)
		{
			final int columnId = MColumn.getColumn_ID("M_AttributeInstance", column);
			if (!role.isColumnAccess(MAttributeInstance.Table_ID, columnId, true)
				|| !role.isColumnAccess(MAttributeInstance.Table_ID, columnId, false))
			{
				throw new AdempiereException("El rol no permite copiar los valores de atributos.");
			}
		}
		final StringBuilder sql = new StringBuilder(
			"SELECT AD_Client_ID,AD_Org_ID,IsActive,M_Attribute_ID,"
				+ "M_AttributeValue_ID,Value,ValueNumber");
		if (hasReference)
			sql.append(",AJ_ReferenceRecord_ID");
		sql.append(" FROM adempiere.M_AttributeInstance WHERE M_AttributeSetInstance_ID=?");
		try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName))
		{
			ps.setInt(1, sourceAsiId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					// Every source value must share the copy's client and sit in an organisation
					// the role can read. A failure throws part-way through, after earlier rows
					// have already been saved.
					if (rs.getInt(1) != copy.getAD_Client_ID()
						|| !role.isOrgAccess(rs.getInt(2), false))
					{
						throw new AdempiereException("El rol no permite leer un valor del conjunto de atributos.");
					}
					final MAttributeInstance value = new MAttributeInstance(copy.getCtx(), 0, trxName);
					value.setClientOrg(copy);
					value.setIsActive("Y".equals(rs.getString(3)));
					value.setM_Attribute_ID(rs.getInt(4));
					value.setM_AttributeSetInstance_ID(copy.get_ID());
					value.setM_AttributeValue_ID(rs.getInt(5));
					// Result indexes follow the SELECT list: 5 is the value ID, 6 the text Value,
					// 7 ValueNumber and 8 the optional reference.
					value.setValueNumber(rs.getBigDecimal(7));
					value.setValue(rs.getString(6));
					if (hasReference)
						value.set_ValueOfColumn("AJ_ReferenceRecord_ID", rs.getObject(8));
					value.saveEx();
				}
			}
		}
		catch (final SQLException ex)
		{
			throw new AdempiereException(
				"No se pudieron copiar los valores del conjunto de atributos.", ex);
		}
	}

	/**
	 * Writes only when the column exists on this PO, so custom columns may be absent without
	 * causing errors.
	 */
	private static void setIfPresent(final PO po, final String column, final Object value)
	{
		if (po.get_ColumnIndex(column) >= 0)
		{
			po.set_ValueOfColumn(column, value);
		}
	}
}
