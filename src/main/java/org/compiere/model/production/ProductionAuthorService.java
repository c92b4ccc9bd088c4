/*
 * Guards the business-partner author stored in the Author_BPartner_ID column of productions.
 * validateHeader checks the header. assign sets the author on a pending production under a row
 * lock and a column-access check. captureOutputs runs validateHeader, then stamps the author onto
 * each end-product attribute set instance and production line. snapshotLine copies an instance's
 * author onto a new line. Records whose table lacks the column are skipped, except in assign,
 * which rejects them.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MBPartner;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Establece y documenta el autor inmutable de una producción.
 */
public final class ProductionAuthorService
{
	public static final String AUTHOR = "Author_BPartner_ID";
	private ProductionAuthorService()
	{
	}
	/**
	 * Returns 0 when the record's table has no author column, so callers treat a missing column
	 * the same as no author.
	 */
	public static int author(PO pro) { return pro.get_ColumnIndex(AUTHOR) < 0 ? 0 : pro.get_ValueAsInt(AUTHOR); }

	public static void validateHeader(MProduction pro, boolean newRecord)
	{
		if (pro.get_ColumnIndex(AUTHOR) < 0) return;
		// For an existing record, a changed author is refused only if the Processed flag read from
		// the database is "Y". The in-memory flag may already reflect the pending save. New
		// records and unchanged authors skip this query.
		if (!newRecord && pro.is_ValueChanged(AUTHOR))
		{
			String processed = DB.getSQLValueStringEx(pro.get_TrxName(),
					"SELECT Processed FROM adempiere.M_Production WHERE M_Production_ID=?", pro.get_ID());
			if ("Y".equals(processed)) throw new AdempiereException("El autor de una producción procesada forma parte de su historial.");
		}
		int author = author(pro);
		// Zero or below means no author. Only a positive ID must load as a business partner that
		// passes ProductionAccess.requireRecord and is active.
		if (author > 0)
		{
			MBPartner bpartner = new MBPartner(pro.getCtx(), author, pro.get_TrxName());
			ProductionAccess.requireRecord(pro.getCtx(), bpartner, false);
			if (!bpartner.isActive()) throw new AdempiereException("Seleccione un autor/proveedor activo.");
		}
	}

	/** Asigna el autor a una producción pendiente, verificando el acceso a la columna. */
	public static void assign(Properties ctx, int productionId, int authorId, String trxName)
	{
		// A named transaction is required because the FOR UPDATE lock below lasts only as long as
		// that transaction.
		if (trxName == null || trxName.trim().isEmpty()) throw new AdempiereException("La asignación del autor requiere la transacción de producción.");
		MProduction pro = ProductionAccess.requireProduction(ctx, productionId, true, trxName);
		DB.getSQLValueEx(trxName, "SELECT M_Production_ID FROM adempiere.M_Production WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
				productionId, Env.getAD_Client_ID(ctx));
		// Reloads after taking the lock, so the processed check sees the row as any concurrent
		// writer left it.
		pro = ProductionAccess.requireProduction(ctx, productionId, true, trxName);
		if (pro.isProcessed()) throw new AdempiereException("Solo puede asignar autor a producciones pendientes.");
		if (pro.get_ColumnIndex(AUTHOR) < 0) throw new AdempiereException("Falta instalar el campo de autor de producción.");
		// A result of 0 or below means the column is not registered as active. That case gets the
		// same permission error as lacking column access.
		int columnId = DB.getSQLValueEx(trxName, "SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
				MProduction.Table_ID, AUTHOR);
		if (columnId <= 0 || !MRole.getDefault(ctx, false).isColumnAccess(MProduction.Table_ID, columnId, false))
			throw new AdempiereException("No tiene permiso para modificar el autor de producción.");
		// An authorId of 0 or below clears the author by storing null.
		if (!pro.set_ValueOfColumnReturningBoolean(AUTHOR, authorId > 0 ? (Integer) authorId : null))
			throw new AdempiereException("No fue posible asignar el autor de producción.");
		pro.saveEx();
	}

	public static void captureOutputs(MProduction pro)
	{
		int author = author(pro);
		// There is nothing to capture when the production has no author or is a reversal.
		if (author <= 0 || pro.isReversal()) return;
		if (pro.get_TrxName() == null || pro.get_TrxName().trim().isEmpty()) throw new AdempiereException("La asignación del autor requiere la transacción de producción.");
		// Revalidates the header as an existing record, so the author must still be an active,
		// accessible partner.
		validateHeader(pro, false);
		for (MProductionLine line : pro.getLines())
		{
			// Only end-product lines with a nonzero quantity are stamped. Both positive and
			// negative quantities pass.
			if (!line.isEndProduct() || line.getMovementQty().signum() == 0) continue;
			int asiId = line.getM_AttributeSetInstance_ID();
			if (asiId <= 0) throw new AdempiereException("Asigne lote o serie al producto terminado para conservar su autor en el stock y las ventas.");
			ProductAttributeIdentityService.requireSelection(pro.getCtx(), line.getM_Product_ID(), asiId, pro.get_TrxName());
			// Locks the instance row so two productions cannot claim the same lot at the same
			// time.
			DB.getSQLValueEx(pro.get_TrxName(),
					"SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=? FOR UPDATE", asiId);
			MAttributeSetInstance asi = new MAttributeSetInstance(pro.getCtx(), asiId, pro.get_TrxName());
			int asiAuthor = author(asi);
			// With production author 7, an instance author of 5 fails, 7 passes, and 0 means the
			// instance is still unowned.
			if (asiAuthor != 0 && asiAuthor != author) throw new AdempiereException("El lote o serie ya pertenece a otro autor. Seleccione una identidad distinta.");
			// An unowned lot that already has any M_Transaction row is refused. An author is only
			// stamped on lots with no earlier movements.
			if (asiAuthor == 0 && DB.getSQLValueEx(pro.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.M_Transaction WHERE M_AttributeSetInstance_ID=?", asiId) > 0)
				throw new AdempiereException("El lote ya tiene movimientos históricos sin autor. Use un lote nuevo para esta producción.");
			if (asiAuthor == 0) { asi.set_ValueOfColumn(AUTHOR, author); asi.saveEx(); }
			int lineAuthor = author(line);
			// This applies the same rule to the line: an existing author must match, and 0 gets
			// stamped. A false return from the setter is reported as a missing column.
			if (lineAuthor > 0 && lineAuthor != author) throw new AdempiereException("La salida de producción ya conserva otro autor. Revise su identidad antes de completar.");
			if (lineAuthor == 0)
			{
				if (!line.set_ValueOfColumnReturningBoolean(AUTHOR, author))
					throw new AdempiereException("Falta instalar el autor de la salida de producción.");
				line.saveEx();
			}
		}
	}

	public static void snapshotLine(PO line, int asiId, boolean newRecord)
	{
		// Acts only on new records with a positive instance, on tables that have the author
		// column.
		if (!newRecord || asiId <= 0 || line.get_ColumnIndex(AUTHOR) < 0) return;
		MAttributeSetInstance asi = new MAttributeSetInstance(line.getCtx(), asiId, line.get_TrxName());
		// Refuses an instance that does not load or that belongs to another client.
		if (asi.get_ID() <= 0 || asi.getAD_Client_ID() != line.getAD_Client_ID())
			throw new AdempiereException("El lote o serie no pertenece a la compañía del documento.");
		int authorId = author(asi);
		// Copies only a positive author; otherwise the line keeps its current value.
		if (authorId > 0) line.set_ValueOfColumn(AUTHOR, authorId);
	}
}
