/*
 * Runs inventory and internal-use document checks inside an iDempiere-style model validation
 * engine and keeps each line's book quantity in step with stock history. It also keeps movement
 * dates in sync with that history. modelChange handles saves of headers and lines, and docValidate
 * handles completion of a header. Each check runs only when isValidationEnabled allows its key,
 * and its message is appended to one error string. A non-null string from either hook refuses the
 * save or completion. Book and on-hand quantities are rebuilt by summing M_Transaction.MovementQty
 * up to a cut-off time, per product, locator and, where set, attribute set instance. Every
 * database call uses the document's own transaction name, so reads and updates see that
 * transaction's pending rows.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.compiere.model.MClient;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * One instance serves as both the model-change listener and the document validator for inventory
 * headers and lines.
 */
public class EKModelValidInventory extends AbstractValidatingEKModel implements ModelValidator  {

	private static CLogger			      log						    = CLogger.getCLogger (EKModelValidInventory.class);
	/**
	 * Set only when initialize receives a client. It stays -1 for a global registration.
	 */
	private int							  m_AD_Client_ID 			    = -1;
	
	/**
	 * Registers for saves of both M_Inventory and M_InventoryLine, but for document events only on
	 * M_Inventory. Line checks therefore run on save and never at completion.
	 */
	@Override
	public void initialize (ModelValidationEngine engine, MClient client) {
	    if (client != null) {
		   m_AD_Client_ID = client.getAD_Client_ID();
		   log.info(client.toString());
		  } else {       
		   log.info("Initializing global validator: "+ this.toString());
		  }

		  engine.addModelChange(MInventory.Table_Name, this);
		  engine.addModelChange(MInventoryLine.Table_Name, this);
		  engine.addDocValidate(MInventory.Table_Name, this);
	}

	/**
	 * Returns the client given to initialize. A global registration reads the client from the
	 * current environment context.
	 */
	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID >= 0 ? m_AD_Client_ID : Env.getAD_Client_ID (Env.getCtx());
	}

	/**
	 * Returning null adds no login message and blocks no login.
	 */
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	
	/**
	 * Collects messages from every enabled check into one string rather than stopping at the
	 * first. A header and a line can both fail, and each message is kept.
	 */
	@Override
	public String modelChange (PO po, int type) throws Exception
	{
		// An empty string at the end means no check failed. It becomes null on return, and null
		// lets the save go ahead.
		String error = "";
		
		if ( po instanceof MInventory && ( (type==ModelValidator.TYPE_BEFORE_NEW || type==ModelValidator.TYPE_BEFORE_CHANGE)
											) )
		{
			MInventory document = (MInventory) po;
			if ( isValidationEnabled("ValidProject", document) ) {
				if (ValidProject(document) != null) {
					error += ValidProject(document);
				}
			}
			
		}
		
		// Line checks run before the row is written, so the QtyBook set by
		// AutoUpdateBookQtyByInventoryDate is stored by that same save.
		if ( po instanceof MInventoryLine && ( (type==ModelValidator.TYPE_BEFORE_NEW || type==ModelValidator.TYPE_BEFORE_CHANGE)
											) )
		{
			MInventoryLine line = (MInventoryLine) po;
			if ( isValidationEnabled("ValidASILote", po) ) {
				if (ValidASILote(line, po) != null) {
					error += ValidASILote(line, po);
				}
			}
			if ( isValidationEnabled("ValidateNoZeroQtyConsumption", po) ) {
				if (ValidateNoZeroQtyConsumption(line, po) != null) {
					error += ValidateNoZeroQtyConsumption(line, po);
				}
			}
			
			if ( isValidationEnabled("AutoUpdateBookQtyByInventoryDate", po) ) {
			 	String m = AutoUpdateBookQtyByInventoryDate(line, type);
			 	if (m != null) error += m;
			}
						
		}
		
		// Header follow-up runs after the row is saved but within the same transaction, so the
		// bulk UPDATEs see the new MovementDate. is_ValueChanged still reports which columns this
		// save altered.
		if (po instanceof MInventory && type == ModelValidator.TYPE_AFTER_CHANGE) {

		    MInventory inv = (MInventory) po;

		    // Recalcular QtyBook de todas las líneas si cambió MovementDate
		    if ( isValidationEnabled("AutoUpdateBookQtyByInventoryDate", po) ) {
		        String msg = AutoUpdateInventoryLinesBookQtyByDate(inv);
		        if (msg != null) error += msg;
		    }

		    // Sincronizar fecha de transacciones de inventario
		    if ( isValidationEnabled("updateInventoryTransactionDate", po) ) {
		        if (updateInventoryTransactionDate(inv) != null)
		            error += updateInventoryTransactionDate(inv);
		    }
		}
		
		// An empty error string maps to null, which lets the save proceed. Any text makes the
		// engine reject it.
		return error.isEmpty()? null : error;
	}
	
	/**
	 * Applies only to completed inventories whose MovementDate changed in this save. It copies the
	 * new date onto every M_Transaction row made by the document's lines, so the stock history
	 * follows the edited header date.
	 */
	private String updateInventoryTransactionDate(MInventory doc) {
	    
	    if (!MInventory.DOCSTATUS_Completed.equals(doc.getDocStatus()))
	        return null;
	
	    // Ignorar si el usuario no cambió MovementDate.
	    if (!doc.is_ValueChanged(MInventory.COLUMNNAME_MovementDate))
	        return null;
	
	    String sql =
	        "UPDATE M_Transaction mt " +
	        "SET MovementDate=? " +
	        "WHERE mt.M_InventoryLine_ID IN (" +
	        "    SELECT l.M_InventoryLine_ID" +
	        "    FROM M_InventoryLine l" +
	        "    WHERE l.M_Inventory_ID=?" +
	        ")";
	
	    // One UPDATE covers all lines of the document in the caller's transaction. It always
	    // returns null, so a failure in executeUpdateEx surfaces as an exception, not as a
	    // message.
	    DB.executeUpdateEx(sql,
	            new Object[]{ doc.getMovementDate(),
	                          doc.getM_Inventory_ID() },
	            doc.get_TrxName());
	
	    return null;
	}
	
	/**
	 * Only applies when the header's document type name contains CONSUMO in upper case. Any other
	 * type, or a header that cannot be loaded, passes without a check.
	 */
	public String ValidateNoZeroQtyConsumption(MInventoryLine line, PO po) {

		MInventory inv = new MInventory(po.getCtx(), line.getM_Inventory_ID(), po.get_TrxName());
		if (inv.get_ID() <= 0)
			return null;

		org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(
				inv.getCtx(), inv.getC_DocType_ID());
		if (dt == null)
			return null;

		// A null name becomes an empty string, so it never contains CONSUMO and the check is
		// skipped.
		String dtName = dt.getName() == null ? "" : dt.getName().toUpperCase();
		if (!dtName.contains("CONSUMO"))
			return null;

		java.math.BigDecimal qty = line.getQtyInternalUse();
		
		// A line whose product equals the header's custom M_Product_ID column is exempt, even with
		// a zero quantity.
		if (line.getM_Product_ID() == inv.get_ValueAsInt("M_Product_ID")) {
			return null;
		}
		// Any non-zero QtyInternalUse passes, negative values included. Only null or exactly zero
		// reaches the message below.
		if (qty != null && qty.signum() != 0)
			return null;

		return "No se puede guardar la línea: la cantidad debe ser mayor a 0.";
	}

	
	/**
	 * Rejects a lot name already used by a different attribute set instance that has storage for
	 * the same product within the client. It runs for every document type except those whose name
	 * contains CONSUMO.
	 */
	public String ValidASILote(MInventoryLine line, PO po) {
		
		// Busca si el lote del inventario en ASI ya existe para el mismo producto
		
		MInventory inv = new MInventory(line.getCtx(), line.getM_Inventory_ID(), line.get_TrxName());
		org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
		if (dt == null)
			return null;

		String dtName = dt.getName() == null ? "" : dt.getName().toUpperCase();
		if (dtName.contains("CONSUMO"))
			return null;
		
		int asiId = line.getM_AttributeSetInstance_ID();
	    if (asiId <= 0)
		      return null;
		
	    // The instance is loaded just to read its Lot. Lines without an instance, or with a blank
	    // lot, return before this point or just after it.
	    org.compiere.model.MAttributeSetInstance asi = new org.compiere.model.MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());
	    
	    // Si no tiene lote
	    String lot = asi.getLot();
	    if (lot == null || lot.trim().isEmpty())
	        return null;
	    
	    int adClientId = line.getAD_Client_ID();
	    int productId = line.getM_Product_ID();
	    
	    // Lot matching ignores case and surrounding spaces, and it excludes the line's own
	    // instance. Example: lot "ab1 " on instance 50 clashes with an instance 60 whose lot is
	    // "AB1" and that has an M_Storage row for the product. getSQLValue then returns 1.
	    int exists = DB.getSQLValue(po.get_TrxName(),
	        "SELECT 1 FROM M_AttributeSetInstance asi " +
	        "WHERE asi.AD_Client_ID=? " +
	        "  AND UPPER(asi.Lot)=UPPER(?) " +
	        "  AND asi.M_AttributeSetInstance_ID<>? " +
	        "  AND EXISTS ( " +
	        "      SELECT 1 " +
	        "      FROM M_Storage s " +
	        "      WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID " +
	        "        AND s.M_Product_ID = ? " +
	        "  )",
	        adClientId, lot.trim(), asiId, productId);

	    if (exists > 0)
	        return "No se puede usar el lote '" + lot + "' porque ya existe para este producto.";
	    
	    return null;

	}
	
	/**
	 * For CONSUMO document types, both a project and the custom C_ProjectLine_ID column must be
	 * positive. The project is checked first, so only its message appears when both are missing.
	 * Other types always pass.
	 */
	public String ValidProject(MInventory inv) {
	    
	    org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(
	        inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null)
	        return null;

	    String dtName = dt.getName() == null ? "" : dt.getName().toUpperCase();
	    if (dtName.contains("CONSUMO")) {

	        // Validar Proyecto
	        if (inv.getC_Project_ID() <= 0)
	            return "No se puede guardar el consumo: debe tener un Proyecto asociado.";

	        // Validar Subproyecto (campo personalizado)
	        if (inv.get_ValueAsInt("C_ProjectLine_ID") <= 0)
	            return "No se puede guardar el consumo: debe tener un Subproyecto asociado.";
	    }

	    return null;
	}
	
	/**
	 * Auto actualiza la cantidad aguardada de la linea de inventario en base a la fecha de termino
	 * del inventario
	 * 
	 * @param line
	 * @param type
	 * @return
	 */
	
	private String AutoUpdateBookQtyByInventoryDate(MInventoryLine line, int type) {
	    // Each guard returns null, leaving QtyBook untouched, whenever the line lacks an
	    // inventory, a product or a locator. The sum below needs all three.
	    if (line == null)
	        return null;

	    // No calcular si no tiene inventario asociado
	    if (line.getM_Inventory_ID() <= 0)
	        return null;

	    // Debe tener producto
	    if (line.getM_Product_ID() <= 0)
	        return null;

	    // Debe tener ubicación (locator), porque el stock siempre es por locator
	    if (line.getM_Locator_ID() <= 0)
	        return null;

	    // Si es BEFORE_CHANGE, solo recalcular si cambió el producto, la ubicación o el ASI
	    if (type == ModelValidator.TYPE_BEFORE_CHANGE) {
	        // On an edit, the quantity is recalculated only when product, locator or instance
	        // changed. Editing only counts or descriptions keeps a QtyBook the user may have
	        // entered. A new line always recalculates.
	        if (!line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_Product_ID) && 
	            !line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_Locator_ID) &&
	            !line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_AttributeSetInstance_ID))
	            return null;
	    }

	    // The header is reloaded from the database in the line's transaction to read its document
	    // type, processed flag and movement date.
	    MInventory inv = new MInventory(line.getCtx(), line.getM_Inventory_ID(), line.get_TrxName());
	    if (inv.get_ID() <= 0)
	        return null;

	    // No sobreescribir documentos masivos
	    if (isMassiveDocType(inv))
	        return null;

	    // No tocar líneas de documentos ya procesados
	    if (inv.isProcessed())
	        return null;

	    Timestamp dateTo = getInventoryDateTo(inv);

	    // Calcular desde M_Transaction por producto + locator (+ ASI si corresponde)
	    BigDecimal qtyBook = getQtyBookFromTransactionDate(
	        line.get_TrxName(),
	        line.getM_Product_ID(),
	        line.getM_Locator_ID(),
	        line.getM_AttributeSetInstance_ID(),
	        dateTo
	    );

	    // The helper already turns empty and failed queries into zero. This keeps QtyBook from
	    // being set to null in any case.
	    if (qtyBook == null)
	        qtyBook = Env.ZERO;

	    // Only the in-memory value is set. The surrounding BEFORE save writes it, so no separate
	    // save is needed here.
	    line.setQtyBook(qtyBook);
	    return null;
	}
	
	/**
	 * Al cambiar la Fecha de Movimiento de la cabecera de inventario,
	 * actualiza automáticamente la columna QtyBook de todas sus líneas
	 * usando el histórico de M_Transaction al cierre del día seleccionado.
	 *
	 * Se ejecuta en TYPE_AFTER_CHANGE para poder usar is_ValueChanged()
	 * correctamente sin conflicto con el model de la transacción.
	 */
	private String AutoUpdateInventoryLinesBookQtyByDate(MInventory inv) {
	    // Runs the same calculation as the per-line path, but for every active line of the header
	    // in one statement. It fires only when MovementDate changed and the document is neither
	    // processed nor of a MASIVO type.
	    if (inv == null)
	        return null;

	    if (inv.getM_Inventory_ID() <= 0)
	        return null;

	    // No sobreescribir documentos masivos
	    if (isMassiveDocType(inv))
	        return null;

	    // Solo ejecutar si cambió la fecha
	    if (!inv.is_ValueChanged(MInventory.COLUMNNAME_MovementDate))
	        return null;

	    // No tocar documentos ya procesados
	    if (inv.isProcessed())
	        return null;

	    // Both paths share getInventoryDateTo, so a line saved alone and a line updated in bulk
	    // get the same cut-off.
	    Timestamp dateTo = getInventoryDateTo(inv);

	    // UPDATE masivo: recalcula QtyBook de todas las líneas usando
	    // el histórico de M_Transaction hasta dateTo (calculado en Java).
	    // Misma lógica que getQtyBookFromTransactionDate pero en un solo SQL.
	    String sql =
	        "UPDATE M_InventoryLine l " +
	        "SET QtyBook = COALESCE((" +
	        "    SELECT SUM(t.MovementQty) " +
	        "    FROM M_Transaction t " +
	        "    WHERE t.M_Product_ID = l.M_Product_ID " +
	        "    AND t.M_Locator_ID = l.M_Locator_ID " +
	        "    AND t.MovementDate < ? " +
	        "    AND (" +
	        "        COALESCE(l.M_AttributeSetInstance_ID,0) = 0 " +
	        "        OR COALESCE(t.M_AttributeSetInstance_ID,0) = COALESCE(l.M_AttributeSetInstance_ID,0)" +
	        "    ) " +
	        "),0), " +
	        "Updated = SysDate, " +
	        "UpdatedBy = ? " +
	        "WHERE l.M_Inventory_ID = ? " +
	        "AND l.IsActive = 'Y'";

	    // A line with no instance (null or 0) sums every instance of the product in the locator. A
	    // line with an instance sums only that instance. The outer COALESCE writes 0 when no
	    // transaction exists before the cut-off. Updated and UpdatedBy are set directly, because
	    // this statement bypasses the model layer.
	    DB.executeUpdateEx(sql,
	        new Object[]{
	            dateTo,
	            Env.getAD_User_ID(inv.getCtx()),
	            inv.getM_Inventory_ID()
	        },
	        inv.get_TrxName());

	    return null;
	}
	
	/**
	 * Este método sirve para calcular la fecha hasta la cual
	 * el sistema tomará el histórico de movimientos para determinar
	 * la cantidad en libros de un inventario.
	 *
	 * IMPORTANTE:
	 * - El inventario debe considerar el stock existente HASTA
	 *   el momento en que se está realizando el conteo.
	 * - Debido a que la cabecera del inventario solo contiene la fecha
	 *   (no la hora exacta de creación), tomar simplemente la fecha actual
	 *   produciría resultados incorrectos al revisar inventarios antiguos.
	 *
	 * Solución aplicada:
	 * Se toma la fecha del inventario y se avanza al siguiente día
	 * a las 00:00:00.
	 *
	 * De esta forma, si el inventario fue creado el 2026/05/05,
	 * el sistema calculará el stock considerando todos los movimientos
	 * hasta el 06/05/2026 a las 00:00:00 (exclusivo).
	 *
	 * Esto asegura que siempre se considere todo el día del conteo,
	 * evitando omitir movimientos que ocurrieron durante la jornada.
	 *
	 * Ventajas:
	 * - Funciona cuando la cabecera solo guarda la fecha y no la hora.
	 * - Permite revisar inventarios históricos con el stock correcto
	 *   correspondiente a la fecha del conteo.
	 * - Evita depender de la hora actual del sistema cuando se audita
	 *   un inventario antiguo.
	 */
	private Timestamp getInventoryDateTo(MInventory inventory) {
	    // A missing movement date falls back to the current time, so a header without a date is
	    // measured up to the end of today.
	    Timestamp movementDate = inventory.getMovementDate() != null
	            ? inventory.getMovementDate()
	            : new Timestamp(System.currentTimeMillis());

	    // The calendar uses the JVM's default time zone and locale, so the day boundary is local
	    // midnight on the server.
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(movementDate.getTime());

	    // Truncating to midnight and adding one day makes the exclusive bound the start of the
	    // next day. Example: a movement date at 14:30 becomes 00:00 of the following day, so the
	    // whole counted day is included whatever time was stored.
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);

	    // Si el inventario es del 2026/05/05, toma histórico
	    // hasta 2026/05/06 00:00:00 (exclusivo).
	    cal.add(Calendar.DAY_OF_MONTH, 1);

	    return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Se calcula cantidad aguardada en base a transacciones historicas hasta terminar el día donde se levanto inventario. 
	 * 
	 * 
	 * @param trxName
	 * @param M_Product_ID
	 * @param M_Locator_ID
	 * @param M_AttributeSetInstance_ID
	 * @param dateTo -> Límite superior (exclusivo)
	 * @return
	 */
	
	private BigDecimal getQtyBookFromTransactionDate(
	        String trxName,
	        int M_Product_ID,
	        int M_Locator_ID,
	        int M_AttributeSetInstance_ID,
	        Timestamp dateTo) {

	    // With a positive instance, an extra filter and a fourth parameter are added. Otherwise
	    // transactions of every instance for the product and locator are summed.
	    StringBuilder sql = new StringBuilder();
	    sql.append("SELECT COALESCE(SUM(t.MovementQty),0) ")
	       .append("FROM M_Transaction t ")
	       .append("WHERE t.M_Product_ID = ? ")
	       .append("AND t.M_Locator_ID = ? ")
	       .append("AND t.MovementDate < ? ");

	    // Si el producto tiene ASI, filtrar por ASI
	    if (M_AttributeSetInstance_ID > 0)
	        sql.append("AND COALESCE(t.M_AttributeSetInstance_ID,0) = ? ");

	    PreparedStatement ps = null;
	    ResultSet rs = null;

	    try {
	        ps = DB.prepareStatement(sql.toString(), trxName);

	        // Parameter indexes must follow the order of the placeholders appended above. The
	        // optional instance parameter is bound last, only when its filter was added.
	        int i = 1;
	        ps.setInt(i++, M_Product_ID);
	        ps.setInt(i++, M_Locator_ID);
	        ps.setTimestamp(i++, dateTo);

	        if (M_AttributeSetInstance_ID > 0)
	            ps.setInt(i++, M_AttributeSetInstance_ID);

	        rs = ps.executeQuery();

	        // SUM with COALESCE always yields one row, so zero here means no matching
	        // transactions, not a missing row.
	        if (rs.next()) {
	            BigDecimal qty = rs.getBigDecimal(1);
	            return qty != null ? qty : Env.ZERO;
	        }

	    } catch (Exception e) {
	        // A query failure is logged with the SQL text and falls through to return zero. The
	        // line then gets QtyBook 0, not an error.
	        log.log(Level.SEVERE, sql.toString(), e);

	    } finally {
	        DB.close(rs, ps);
	        rs = null;
	        ps = null;
	    }

	    // Reached only when an exception occurred or no row came back.
	    return Env.ZERO;
	}
	
	/**
	 * A document type counts as MASIVO when its name, description or print name contains that word
	 * in any case. Headers without a document type are never treated as such.
	 */
	private boolean isMassiveDocType(MInventory inv)
	{
	    if (inv == null)
	        return false;

	    int C_DocType_ID = inv.getC_DocType_ID();
	    if (C_DocType_ID <= 0)
	        return false;

	    String sql =
	        "SELECT COUNT(*) " +
	        "FROM C_DocType dt " +
	        "WHERE dt.C_DocType_ID = ? " +
	        "AND (" +
	        "    UPPER(COALESCE(dt.Name,'')) LIKE '%MASIVO%' " +
	        "    OR UPPER(COALESCE(dt.Description,'')) LIKE '%MASIVO%' " +
	        "    OR UPPER(COALESCE(dt.PrintName,'')) LIKE '%MASIVO%' " +
	        ")";

	    // COUNT returns 0 or 1 here because the filter is on the primary key.
	    int count = DB.getSQLValue(inv.get_TrxName(), sql, C_DocType_ID);

	    return count > 0;
	}
	
	/**
	 * Only the before-complete event is checked, and only for inventory headers. Every other
	 * timing and object type returns with no message.
	 */
	@Override
	public String docValidate(PO po, int timing)
	{
		String error = "";
		if (!(po instanceof MInventory))
			return null;
		MInventory inv = (MInventory) po;

		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
		if ( isValidationEnabled("ValidInvStock", po) ) {
				if (ValidInvStock(inv) != null) {
					error += ValidInvStock(inv);
				}
			}
		if ( isValidationEnabled("validateLocatorWarehouse", po) ) {
			if (validateLocatorWarehouse(inv, po) != null) {
				error += validateLocatorWarehouse(inv, po);
			}
		}
	}
		
		// With no failed check, the result is null and completion continues.
		return error == "" ? null : error;
}
	
	/**
	 * Refuses completion when any line has no locator, or a locator outside the header's
	 * warehouse. The LEFT JOIN keeps lines whose locator row is missing, so they are counted too.
	 * CONSUMO types and headers with no ID or warehouse skip the check.
	 */
	private String validateLocatorWarehouse(MInventory inv, PO po)
	{
	    if (inv == null)
	        return null;

	    org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(
	        inv.getCtx(), inv.getC_DocType_ID());
	    if (dt == null)
	        return null;

	    String dtName = dt.getName() == null ? "" : dt.getName().toUpperCase();
	    if (dtName.contains("CONSUMO"))
	        return null;

	    int M_Inventory_ID = inv.getM_Inventory_ID();
	    if (M_Inventory_ID <= 0)
	        return null;

	    int M_Warehouse_ID = inv.getM_Warehouse_ID();
	    if (M_Warehouse_ID <= 0)
	        return null;

	    String sql =
	        "SELECT COUNT(1) " +
	        "FROM M_InventoryLine il " +
	        "LEFT JOIN M_Locator l ON (il.M_Locator_ID = l.M_Locator_ID) " +
	        "WHERE il.M_Inventory_ID=? " +
	        "AND (il.M_Locator_ID IS NULL " +
	        "     OR l.M_Warehouse_ID IS NULL " +
	        "     OR l.M_Warehouse_ID<>?)";

	    // Uses the Ex variant, so a failing query throws instead of yielding a default count.
	    int count = DB.getSQLValueEx(po.get_TrxName(), sql, M_Inventory_ID, M_Warehouse_ID);

	    if (count > 0)
	        return "Existen líneas con ubicación vacía o pertenecientes a otra bodega distinta a la cabecera.";

	    return null;
	}
	
	
	/**
	 * Simulates the document's stock draw per product, locator and instance against history up to
	 * the movement date, and stops at the first group that would go negative. Lines are read in
	 * Line order, so the error names the lowest-numbered line of that group.
	 */
	public String ValidInvStock(MInventory inv) {
	    
	    String trxName = inv.get_TrxName();
	    
	    // A null date falls back to now, which makes the history cover everything already posted.
	    Timestamp movementDate = inv.getMovementDate();
	    if (movementDate == null)
	        movementDate = new Timestamp(System.currentTimeMillis());

	    // Lines are read fresh in the document's transaction, so inactive lines are included as
	    // well. The model helper is not used for this read.
	    MInventoryLine[] lines = new org.compiere.model.Query(inv.getCtx(),
	            org.compiere.model.MInventoryLine.Table_Name,
	            "M_Inventory_ID=?",
	            trxName)
	            .setParameters(inv.getM_Inventory_ID())
	            .setOrderBy("Line") // orden estable
	            .list()
	            .toArray(new org.compiere.model.MInventoryLine[0]);

	    // LinkedHashMap keeps the groups in first-seen line order, so the groups are checked, and
	    // the first failure is reported, in a repeatable order.
	    Map<String, BigDecimal> consumoPorClave = new LinkedHashMap<>();

	    // Guardamos referencias para poder mostrar errores amigables
	    Map<String, MInventoryLine> lineaReferenciaPorClave = new LinkedHashMap<>();

	    // Lines without a product or locator, and products that are not stocked, cannot draw stock
	    // and are skipped.
	    for (MInventoryLine line : lines) {

	        if (line.getM_Product_ID() <= 0 || line.getM_Locator_ID() <= 0)
	            continue;

	        // Servicios u otros items no stockeados
	        if (line.getM_Product() != null && !line.getM_Product().isStocked())
	            continue;

	        // The quantity drawn is QtyInternalUse when it is non-zero. Otherwise it is the
	        // shortfall of the count against the book quantity.
	        BigDecimal qtyToConsume = line.getQtyInternalUse() != null
	                ? line.getQtyInternalUse()
	                : Env.ZERO;

	        // Si QtyInternalUse está en 0, tomarlo como CONSUMO por ajuste negativo (QtyBook > QtyCount)
	        if (qtyToConsume.signum() == 0) {

	            BigDecimal book = line.getQtyBook() != null ? line.getQtyBook() : Env.ZERO;
	            BigDecimal count = line.getQtyCount() != null ? line.getQtyCount() : Env.ZERO;

	            // Example: book 10 and count 6 give a draw of 4. Book 6 and count 10 leave zero,
	            // and the line is skipped as a gain.
	            if (count.compareTo(book) < 0) {
	                qtyToConsume = book.subtract(count);
	            }
	        }

	        // Negative internal-use amounts are also skipped, because they add stock and cannot
	        // drive it below zero.
	        if (qtyToConsume.signum() <= 0)
	            continue;

	        int productId = line.getM_Product_ID();
	        int asiId = line.getM_AttributeSetInstance_ID();
	        int locatorId = line.getM_Locator_ID();

	        // Agrupar por producto+asi+ubicación
	        String key = productId + "|" + locatorId + "|" + asiId;

	        // Lines sharing a key add up. Example: draws of 3 and 4 for the same product, locator
	        // and instance total 7 under one key.
	        BigDecimal acumulado = consumoPorClave.get(key);
	        if (acumulado == null)
	            acumulado = Env.ZERO;

	        consumoPorClave.put(key, acumulado.add(qtyToConsume));

	        if (!lineaReferenciaPorClave.containsKey(key)) {
	            lineaReferenciaPorClave.put(key, line);
	        }
	    }

	    // Validar contra stock histórico a la fecha del documento
	    for (Map.Entry<String, BigDecimal> entry : consumoPorClave.entrySet()) {

	        String key = entry.getKey();
	        BigDecimal qtyToConsumeTotal = entry.getValue();

	        // The first line seen for the key supplies the product, locator and instance ids, and
	        // the line number for the message.
	        MInventoryLine lineRef = lineaReferenciaPorClave.get(key);

	        int productId = lineRef.getM_Product_ID();
	        int asiId = lineRef.getM_AttributeSetInstance_ID();
	        int locatorId = lineRef.getM_Locator_ID();

	        // Stock histórico hasta movementDate en ese LOCATOR
	        BigDecimal onHand = getQtyOnHandHistoricalInLocatorForInventory(
	        			productId, 
	        			asiId, 
	        			locatorId, 
	        			movementDate,
	        			inv.getM_Inventory_ID(),
	        			inv.get_TrxName());

	        if (onHand == null)
	            onHand = Env.ZERO;

	        // Example: 5 on hand against a total draw of 7 gives -2, so the document is refused. A
	        // result of exactly zero is allowed.
	        BigDecimal newOnHand = onHand.subtract(qtyToConsumeTotal);

	        if (newOnHand.signum() < 0) {

	            // Armado de datos del error
	            String pName = lineRef.getM_Product() != null
	                    ? lineRef.getM_Product().getName()
	                    : ("ID:" + productId);

	            String pValue = lineRef.getM_Product() != null
	                    ? lineRef.getM_Product().getValue()
	                    : "-";

	            int lineNo = lineRef.getLine(); // número de línea del inventario

	            MLocator loc = MLocator.get(inv.getCtx(), locatorId);
	            String locatorName = loc != null ? loc.getValue() : ("ID:" + locatorId);

	            // ASI opcional
	            String asiDesc = "";
	            if (asiId > 0) {
	                // The instance description is only looked up for the message, and only when an
	                // instance is set.
	                asiDesc = DB.getSQLValueString(trxName,
	                        "SELECT Description FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?",
	                        asiId);
	            }

	            // Returning here ends the check at the first failing group. Later groups are never
	            // examined, so at most one such message is produced per completion.
	            return "No se puede completar el documento de Consumo/Inventario.\n"
	                    + "Línea N°: " + lineNo + "\n"
	                    + "Producto: " + pValue + " - " + pName + "\n"
	                    + "Ubicación: " + locatorName + "\n"
	                    + (asiId > 0 ? ("ASI: " + asiId + (Util.isEmpty(asiDesc, true) ? "\n" : " (" + asiDesc + ")\n")) : "")
	                    + "Disponible a la fecha del documento: " + onHand + "\n"
	                    + "Intento de consumo total: " + qtyToConsumeTotal + "\n"
	                    + "=> El movimiento dejaría el stock negativo según el histórico.";
	        }
	    }

	    return null;
	}
	
	/**
	 * Unlike the book-quantity query, this uses an inclusive <= bound at the raw movement date,
	 * not the next midnight. A line with no instance counts every instance of the locator. It also
	 * leaves out transactions tied to this inventory's own lines, so re-checking never counts the
	 * document against itself.
	 */
	private BigDecimal getQtyOnHandHistoricalInLocatorForInventory(
	        int M_Product_ID,
	        int M_ASI_ID,
	        int M_Locator_ID,
	        Timestamp movementDate,
	        int M_Inventory_ID,
	        String trxName) {

	    StringBuilder sql = new StringBuilder()
	            .append("SELECT COALESCE(SUM(t.MovementQty), 0) ")
	            .append("FROM M_Transaction t ")
	            .append("WHERE t.M_Product_ID = ? ")
	            .append("  AND t.M_Locator_ID = ? ")
	            .append("  AND t.MovementDate <= ? ");

	    // Only the positive-instance branch adds a condition, with its placeholder. A line with no
	    // instance counts the locator's stock of every instance.
	    if (M_ASI_ID > 0)
	        sql.append(" AND t.M_AttributeSetInstance_ID = ? ");

	    // Excluir transacciones generadas por ESTE inventario (para simular antes de completar)
	    if (M_Inventory_ID > 0) {
	        // Transactions with no M_InventoryLine_ID find no matching line, so NOT EXISTS keeps
	        // them in the sum.
	        sql.append(" AND NOT EXISTS (")
	           .append("     SELECT 1 ")
	           .append("     FROM M_InventoryLine il ")
	           .append("     WHERE il.M_InventoryLine_ID = t.M_InventoryLine_ID ")
	           .append("       AND il.M_Inventory_ID = ? ")
	           .append(" ) ");
	    }

	    // Parameters are bound in the same order as the optional clauses were appended: product,
	    // locator, date, then the instance and inventory only if their clauses exist.
	    try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {

	        int i = 1;
	        ps.setInt(i++, M_Product_ID);
	        ps.setInt(i++, M_Locator_ID);
	        ps.setTimestamp(i++, movementDate);

	        if (M_ASI_ID > 0)
	            ps.setInt(i++, M_ASI_ID);

	        if (M_Inventory_ID > 0)
	            ps.setInt(i++, M_Inventory_ID);

	        try (ResultSet rs = ps.executeQuery()) {
	            if (rs.next()) {
	                BigDecimal qty = rs.getBigDecimal(1);
	                return (qty != null ? qty : Env.ZERO);
	            }
	        }

	    } catch (Exception e) {
	        // Failures are logged at warning level and end in zero stock. The caller then treats
	        // any positive draw in that group as going negative.
	        log.warning("getQtyOnHandHistoricalInLocatorForInventory error: " + e.getMessage());
	    }

	    return Env.ZERO;
	}
}
