package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.MAccount;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MBankAccount;
import org.compiere.model.MCashBook;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MFactAcct;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocation;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPayment;
import org.compiere.model.MPeriod;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.eevolution.manufacturing.model.MPPProductBOM;

public class EKCallout extends CalloutEngine {

    /** % de tolerancia para Limitar-Producción (ej: 7 => mínimo 93%). */
    private static final String SYSCONFIG_TOL_PCT = "EK_LDM_QTY_TOLERANCE_PCT";
    private static final String SYSCFG_SET_COST = "INVLINE_SET_COST_FROM_PRODUCT";
    
    private static final String SYSCONFIG_MONTO = "ALERT_NET_AMOUNT_LINE";
    private static final String CURRENCY_CLP = "CLP";

    private static final String COL_START_TIME = "StartTime";
    private static final String COL_END_TIME = "EndTime";
    private static final String COL_QTY_HOURS = "AJ_QtyHours";
    private static final String COL_QTY_EMPLOYEES = "Qty";
    private static final String COL_WORKING_TIME = "WorkingTime";
    private static final String COL_NUMBER_EMPLOYEES = "NumberEmployees";

    public String orderLineCopyAttributeDesc(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
            Integer M_AttributeSetInstance_ID = (Integer)value;
            if(M_AttributeSetInstance_ID != null && M_AttributeSetInstance_ID.intValue() != 0){
                //Asi a mostrar
                    MAttributeSetInstance masi = new MAttributeSetInstance(ctx, M_AttributeSetInstance_ID.intValue(), null);
                    String sql = "select ma.name||':'||mai.value as attribute from m_attributeinstance mai"
                                    + " join m_attribute ma on ma.m_attribute_id=mai.m_attribute_id"
                                    + " join m_attributeuse mau on (mau.m_attribute_id=ma.m_attribute_id and mau.m_attributeset_id=?)"
                                    + " where m_attributesetinstance_id=?"
                                    + " order by mau.seqno";
                PreparedStatement ps = null;
                ResultSet rs = null;
                // Serial number and lot are prefixed, each followed by "  |  ", before the
                // attributes, which follow their order of use in the attribute set.
                String serno = masi.getSerNo() == null ? ""  : "N°Serie:"+masi.getSerNo().concat("  |  ");
                String lot = masi.getLot()  == null ? ""  : "Lote:"+masi.getLot().concat("  |  ");
                String desc = serno+ lot;
                try{
                    ps = DB.prepareStatement(sql, null);
                    ps.setInt(1, masi.getM_AttributeSet_ID());
                    ps.setInt(2, masi.getM_AttributeSetInstance_ID());

                    rs = ps.executeQuery();
                    while(rs.next()){
                        desc = desc.concat(rs.getString("attribute").concat("  |  "));
                    }
                }catch (Exception e) {
                    // A query error is returned as the message and Description is left unchanged.
                    return "Error:" + e;
                } finally {
                    DB.close(rs, ps);
                }


                mTab.setValue("Description", desc);



                    return "";
            }


            return "";
    }
    public String adjustmentAmt (Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
    	 // Without an invoice or order line the amount is rounded to 2 decimals.
    	 int decimalPrecision = 2; 
    	 if(mTab.getValue("C_InvoiceLine_ID") != null) {
    		 MInvoiceLine line = new MInvoiceLine(ctx,((Integer)mTab.getValue("C_InvoiceLine_ID")).intValue(), null);
    		 decimalPrecision = line.getPrecision();
    	 }else if(mTab.getValue("C_OrderLine_ID") != null) {
    		 MOrderLine line = new MOrderLine(ctx,((Integer)mTab.getValue("C_OrderLine_ID")).intValue(), null);
    		 decimalPrecision = line.getPrecision();
    	 }
                    
    	 BigDecimal lineNetAmt = (BigDecimal) mTab.getValue("LineNetAmt");
    	 if (lineNetAmt == null)
    		 lineNetAmt = Env.ZERO;
    	 Object oldAdjustment = mField.getOldValue();
    	 if (oldAdjustment instanceof BigDecimal)
    		 lineNetAmt = lineNetAmt.subtract(((BigDecimal) oldAdjustment).setScale(decimalPrecision, RoundingMode.HALF_UP));
    	 BigDecimal adjustment = (value == null) ? Env.ZERO : (BigDecimal) value;
        // The previous adjustment, as rounded into the net amount, is replaced by the new one and
        // the result is rounded HALF_UP to the line's precision. For example, 100.00 + 2.345 at
        // precision 2 gives 102.35, and a second adjustment of 5 then gives 105.00.
        BigDecimal finalTotal = lineNetAmt.add(adjustment).setScale(decimalPrecision, RoundingMode.HALF_UP);
    	 mTab.setValue("LineNetAmt",finalTotal);
        return "";
    }
    
    public String mustBeStockedReplication(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
        Integer mpb_id = (Integer)mTab.getValue("M_ProductionBatch_ID");

        if (mpb_id == null || mpb_id <= 0) {
            return "";
        }

        Object raw = (value != null) ? value : mTab.getValue(mField.getColumnName());

        // The flag may come as Boolean or as "Y"; when the value is null, the current field value
        // is used.
        boolean mustBeStocked = Boolean.TRUE.equals(raw) || ("Y".equals(raw));

          // Only one production of the batch is updated here, and it is saved at once.
          int mp_id = DB.getSQLValue(null, "SELECT m_production_id FROM m_production WHERE m_productionbatch_id=?", mpb_id);
        if (mp_id > 0)
        {
            MProduction mp= new MProduction(ctx,mp_id,null);
            mp.setMustBeStocked(mustBeStocked);
            mp.saveEx();
        }

        return "";
    }
    public String productTypeChanged(Properties ctx, int WindowNo, GridTab mTab,
																			GridField mField, Object value) {
		// Si no hay valor, no hacer nada
		if (value == null)
			return "";

		String productType = (String) value;

		// Si selecciona "Item" (Producto), marcar IsStocked = "Y"
		if ("I".equals(productType)) {
			// Choosing item type only sets IsStocked; other types leave it as it is.
			mTab.setValue("IsStocked", "Y");
		} 

		return "";
	}
    
    public String MustBeStockedChanged(Properties ctx, int WindowNo, GridTab mTab,
            GridField mField, Object value)
{

	if (value == null)
		return "";

	boolean mustBeStocked = (Boolean) value;	

	Integer mpb_id = (Integer) mTab.getValue("M_ProductionBatch_ID");

	// Buscar producciones de la batch
	if (mpb_id == null || mpb_id <= 0) {
          
            return "";
        }
         // Obtener todas las producciones de la batch
    List<MProduction> productions = new ArrayList<>();
    String sql = "SELECT M_Production_ID FROM M_Production WHERE M_ProductionBatch_ID = ?";

    try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
        pstmt.setInt(1, mpb_id);
        try (ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                MProduction production = new MProduction(ctx, rs.getInt("M_Production_ID"), null);
                productions.add(production);
            }
        }
    } catch (Exception e) {
        log.severe("ERROR: " + e.getMessage());
        
        return "Error al obtener producciones.";
    }

    // Recorrer todas las producciones y actualizarlas
    for (MProduction production : productions) {
        // Only a change to true is pushed to the productions; unchecking leaves them as they are.
        if (mustBeStocked) {
        new MProductionBatch(ctx,mpb_id,null);
        production.set_CustomColumn("MustBeStocked",mustBeStocked);
        production.saveEx();
    }
    }
    return "";
}
    public String beginningCashBalance(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
        int cb_id = (int) mTab.getValue("C_CashBook_ID");
        MCashBook cb = MCashBook.get(ctx, cb_id);
        BigDecimal amt = (BigDecimal) cb.get_Value("EndingBalance");
        log.info("SALDO==> "+amt);
        // A cash book without a balance leaves BeginningBalance unchanged.
        if(cb.get_Value("EndingBalance") == null)
            return "";
        mTab.setValue("BeginningBalance", cb.get_Value("EndingBalance"));

        return "";
    }
	public String setAttributeInstance(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
		mTab.setValue("M_AttributeSetInstance_ID", value);

		// --- filtro: solo aplicar si es línea de producto final ---
		boolean isEndProduct = "Y".equals(mTab.getValue("IsEndProduct")) || Boolean.TRUE.equals(mTab.getValue("IsEndProduct"));
		// For lines that are not the end product, only M_AttributeSetInstance_ID is copied; Lot
		// and GuaranteeDate are never touched.
		if (!isEndProduct) {
			// No es producto final -> no tocar Lot/GuaranteeDate
			return "";
		}
		// ---------------------------------------------------------

		if (value == null) {
			// Limpiar campos solo si es end-product
			mTab.setValue("Lot", null);
			mTab.setValue("GuaranteeDate", null);
			return "";
		}

		// Obtener ID de AttributeSetInstance
		int asiID = 0;
		if (value instanceof Integer) {
			asiID = (Integer) value;
		} else if (value instanceof BigDecimal) {
			asiID = ((BigDecimal) value).intValue();
		} else {
			try {
				// Any other value type is parsed from its string form; if parsing fails, the
				// fields are left unchanged.
				asiID = Integer.parseInt(value.toString());
			} catch (Exception e) {
				return "";
			}
		}

		// A zero or negative ID clears Lot and GuaranteeDate, the same as null.
		if (asiID <= 0) {
			mTab.setValue("Lot", null);
			mTab.setValue("GuaranteeDate", null);
			return "";
		}

		// Cargar datos de ASI y copiar Lot y GuaranteeDate (solo para end-product)
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiID, null);
		mTab.setValue("Lot", asi.getLot());
		mTab.setValue("GuaranteeDate", asi.getGuaranteeDate());

		return "";
	}

     public String setDateAcct(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
        if (value == null){
    		return "";
    	}
    	
    	// NO APLICAR PARA FACTURAS DE VENTA (IsSOTrx = 'Y')
        // Obtener IsSOTrx (el nombre correcto del campo)
        Object trxType = mTab.getValue("IsSOTrx");
        boolean isSOTrx = false;
        
        if (trxType instanceof Boolean) {
            isSOTrx = (Boolean) trxType;
        } else if (trxType instanceof String) {
            isSOTrx = "Y".equals(trxType);
        }
        
        // Si es Sales Invoice, NO copiar
        if (isSOTrx) {
            return "";
        }
        
        // Obtener DocStatus
        String docStatus = (String) mTab.getValue("DocStatus");
        
        // No aplicar si el documento está completado o cerrado
        if ("CO".equals(docStatus) || "CL".equals(docStatus)) {
            return "";
        }

        Timestamp dateInvoiced = (Timestamp) value;
        Timestamp currentDateAcct = (Timestamp) mTab.getValue("DateAcct");
        
        // An unchanged date is not set again, which avoids firing dependent callouts for nothing.
        if (currentDateAcct != null && currentDateAcct.equals(dateInvoiced)) {
            return "";
        }
    	
    	mTab.setValue("DateAcct",dateInvoiced);
        return "";
    }

    public String setAmtFromPaymentOpenAmt(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
        if ( mTab.getValue("Ref_Payment_ID") == null)
        {
            // Clearing the payment resets the amount to zero.
            mTab.setValue("Amt", 0);
            return "";           
        }

        MPayment pay = new MPayment (ctx, (int)mTab.getValue("Ref_Payment_ID"), null);
        BigDecimal openAmt = (BigDecimal) pay.get_Value("OpenAmt");
        // A payment with no open amount leaves Amt unchanged and returns a message.
        if(openAmt.compareTo(Env.ZERO) <= 0)
            return "Pago no tiene saldo pendiente.";
        mTab.setValue("Amt", openAmt);
        return "";
    }

    public String onChange(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
        if (value == null) return "";
 
        Timestamp newDateAcct = (Timestamp) value;
        
        int tableID = mTab.getAD_Table_ID();
        int recordID = mTab.getRecord_ID();

        if (recordID == 0) return "";
 
        // The period is looked up using the window's organization, so a date outside any open
        // period (for the document's type) stops before any posting is touched.
        int orgID = Env.getContextAsInt(ctx, WindowNo, "AD_Org_ID");
        int periodID = MPeriod.getC_Period_ID(ctx, newDateAcct, orgID);
        if (periodID <= 0) return "No se encontró un período contable para la nueva fecha.";
        String docBaseType = MDocType.get(ctx, Env.getContextAsInt(ctx, WindowNo, "C_DocType_ID")).getDocBaseType();
        if (!MPeriod.isOpen(ctx, newDateAcct, docBaseType, orgID))
            return "El período contable de la nueva fecha está cerrado.";
 
        // Every existing accounting fact for this record is moved to the new date and period and
        // saved at once, independently of the record's own save; none is moved out of a closed period.
        List<MFactAcct> facts = new Query(ctx, MFactAcct.Table_Name, "AD_Table_ID=? AND Record_ID=?", null)
                .setParameters(tableID, recordID)
                .list();

        for (MFactAcct fact : facts)
            if (!MPeriod.isOpen(ctx, fact.getDateAcct(), docBaseType, fact.getAD_Org_ID()))
                return "El período contable de la fecha actual está cerrado.";
        for (MFactAcct fact : facts) {
            fact.setDateAcct(newDateAcct);
            fact.setC_Period_ID(periodID);
            fact.saveEx();
        }
       // The period is set only in tabs that show the field.
       if (mTab.getField("C_Period_ID") != null) {
            mTab.setValue("C_Period_ID", periodID);
        }

        return "";
    }


    @Override
    public String dateAcct(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value)
    {
        // Nothing is copied while another callout is running, or when the value is not a
        // Timestamp.
        if (isCalloutActive() || value == null || !(value instanceof Timestamp))
        {
            return "";
        }
        Object tender =  mTab.getValue("TenderType");
        // When TenderType is "K", DateAcct is left alone.
        if("K".equals(tender))
        	return "";
        
        mTab.setValue("DateAcct", value);
        return "";
    }

	public String PaymentBankAccount (Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value){
		// Validar que exista tipo de tarjeta y banco
		 if (value == null) return "";

        String tenderType = (String) mTab.getValue("TenderType");
        if (tenderType != null) tenderType = tenderType.toUpperCase();

        // Only the tender types C and D trigger the bank account lookup.
        boolean isCard = "C".equals(tenderType) 
                        || "D".equals(tenderType);

        String medioPago = (String) mTab.getValue("AJ_TenderTypeRef"); 
        // The short codes are mapped to the text searched for in AccountNo; any other code is
        // searched as it stands.
        if("TR".equalsIgnoreCase(medioPago))
        	medioPago = "Transbank";
        else if("GT".equalsIgnoreCase(medioPago))
        	medioPago = "Getnet";
        else if("MP".equalsIgnoreCase(medioPago))
        	medioPago = "Pago";
        
        if (isCard && medioPago != null && !medioPago.isEmpty()) {
            // The match is a case-insensitive substring of AccountNo within the client, and
            // default accounts come first. When nothing matches, the account is left unchanged.
            MBankAccount ba = new Query(ctx, MBankAccount.Table_Name, "UPPER(AccountNo) LIKE ?", null)
                                .setParameters("%" + medioPago.toUpperCase() + "%")
                                .setClient_ID()
                                .setOrderBy("IsDefault DESC")
                                .first();
            if (ba != null) {
                mTab.setValue("C_BankAccount_ID", ba.get_ID());
                
            }
        }

        return null;
	}

	public String setScheduleSlotName(Properties ctx, int WindowNo, GridTab mTab, 
    GridField mField, Object value) {

    // 1. Si no hay valor, no hacemos nada
    if (value == null) {
        return "";
    }

    // 2. Obtenemos el ID del Horario que se seleccionó (ej: 1000002)
    int scheduleSlotID = (Integer) value;

    // 3. Consulta SQL para obtener el nombre desde la tabla AJC_ScheduleSlots
    String sql = "SELECT Name FROM AJC_ScheduleSlots WHERE AJC_ScheduleSlots_ID = ?";
    
    // Usamos DB para ejecutar la consulta directamente
    String name = DB.getSQLValueString(null, sql, scheduleSlotID);

    if (name == null || name.isEmpty()) {
        return "";
    }

    // 4. Obtenemos el texto actual del campo Description
    String currentDescription = (String) mTab.getValue("Description");
    if (currentDescription == null) {
        currentDescription = "";
    }

    // 5. Limpiamos espacios en blanco al inicio y final
    String newDescription = currentDescription.trim();

    // 6. Si ya hay texto, le pegamos un guión o espacio para separar
    if (!newDescription.isEmpty()) {
        // Slot names are appended with " - ", so choosing a slot several times adds the name
        // several times.
        newDescription += " - ";
    }

    // 7. Le concatenamos el NOMBRE del horario (no el número ID)
    newDescription += name;

    // 8. Guardamos el resultado en la pestaña
    mTab.setValue("Description", newDescription);

    return "";
}

public String onDeliveryViaChange(Properties ctx, int WindowNo, GridTab mTab, 
    GridField mField, Object value) {

    // 1. Obtener el valor del nuevo "Vía de Entrega"
    if (value == null) {
        return "";
    }
    String newDeliveryVia = value.toString();

    // 2. Verificar si es Venta (IsSOTrx = 'Y')
    // Usamos Env.getContext para obtener el valor dinámico
    boolean isSOTrx = "Y".equals(Env.getContext(ctx, WindowNo, "IsSOTrx"));
    
    // Si NO es venta, salimos
    if (!isSOTrx) {
        return "";
    }

    // 3. Obtener el ID del Socio de Negocio seleccionado actualmente
    Integer C_BPartner_ID = (Integer) mTab.getValue("C_BPartner_ID");
    if (C_BPartner_ID == null || C_BPartner_ID <= 0) {
        return "";
    }

    // 4. Lógica en tiempo real
    
    // Si el usuario seleccionó "Delivery" (H)...
    if ("H".equals(newDeliveryVia)) {
        
        // Consultar directamente a la BD por el campo AJC_ScheduleSlots_ID del Partner
        String sql = "SELECT AJC_ScheduleSlots_ID FROM C_BPartner WHERE C_BPartner_ID = ?";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = DB.prepareStatement(sql, null);
            pstmt.setInt(1, C_BPartner_ID);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                // Obtenemos el valor (si es null, getInt devuelve 0)
                int scheduleSlotID = rs.getInt("AJC_ScheduleSlots_ID");
                
                // wasNull distinguishes a partner with no slot from slot ID 0, and in that case
                // the order's slot is cleared.
                if (!rs.wasNull()) {
                    // AQUÍ: Asignación directa en Memoria del Cliente
                    mTab.setValue("AJC_ScheduleSlots_ID", scheduleSlotID);
                } else {
                    // Si el socio no tiene horario, limpiamos el campo del pedido
                    mTab.setValue("AJC_ScheduleSlots_ID", null);
                }
            }
        } catch (Exception e) {
            // En caso de error, retornamos el mensaje para que se vea en ventana de error
            return e.getMessage(); 
        } finally {
            DB.close(rs, pstmt);
        }
    } 
    else {
        // Si el usuario selecciona "Pickup" o cualquier otro tipo...
        // Limpiamos el horario del pedido actual, porque no lo necesita
        mTab.setValue("AJC_ScheduleSlots_ID", null);
    }

    return "";
}

	// Trigger para C_Order
	public String onReadyForApprovalChange(Properties ctx, int WindowNo, GridTab mTab, 
        GridField mField, Object value) {

    // 1. Validar valor null
    if (value == null) {
        return "";
    }

    // 2. Convertir el valor a Boolean de forma segura
    boolean isChecked = false;
    if (value instanceof Boolean) {
        isChecked = (Boolean) value;
    } else {
        isChecked = "Y".equals(value.toString());
    }
    
    // Si no se marcó, no hacemos nada
    if (!isChecked) {
        return "";
    }

    // 3. REGLA DE NEGOCIO: Solo procesar si ya existe el pedido en BD
    Integer C_Order_ID = (Integer) mTab.getValue("C_Order_ID");
    // Unsaved orders are skipped, so the date is only set on an order that already has an ID.
    if (C_Order_ID == null || C_Order_ID <= 0) {
        return "";
    }

    // 4. LÓGICA PRINCIPAL: Poblar Dateprocessed solo si aún no tiene fecha
    Timestamp existingDate = (Timestamp) mTab.getValue("DateProcessed");

    // Dateprocessed is set only the first time; ticking the box again keeps the original date.
    if (existingDate != null) {
        return "";
    } else {
        // Primera vez: Poblar la fecha actual
        Timestamp now = new Timestamp(System.currentTimeMillis());
        mTab.setValue("DateProcessed", now);
    }

    return "";
}

  public String lineWeightVolume(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
    if (isCalloutActive()) return "";

    final int SCALE = 4;

    Integer M_Product_ID = (Integer) mTab.getValue("M_Product_ID");
    // Without a product, weight and volume are cleared.
    if (M_Product_ID == null || M_Product_ID <= 0) {
        mTab.setValue("Weight", null);
        mTab.setValue("Volume", null);
        return "";
    }

    BigDecimal qtyEntered = (BigDecimal) mTab.getValue("QtyEntered");
    if (qtyEntered == null) qtyEntered = Env.ZERO;

    // A zero, negative or empty quantity sets weight and volume to 0.0000 instead of clearing
    // them.
    if (qtyEntered.signum() <= 0) {
        mTab.setValue("Weight", Env.ZERO.setScale(SCALE, RoundingMode.HALF_UP));
        mTab.setValue("Volume", Env.ZERO.setScale(SCALE, RoundingMode.HALF_UP));
        return "";
    }

    MProduct product = MProduct.get(ctx, M_Product_ID);

    BigDecimal unitWeight = (product.getWeight() != null) ? product.getWeight() : Env.ZERO;
    BigDecimal unitVolume = (product.getVolume() != null) ? product.getVolume() : Env.ZERO;

    // The product's unit weight times the quantity, at 4 decimals. For example, 2.5 × 3 gives
    // 7.5000. A product without a weight counts as zero.
    BigDecimal lineWeight = unitWeight.multiply(qtyEntered).setScale(SCALE, RoundingMode.HALF_UP);
    BigDecimal lineVolume = unitVolume.multiply(qtyEntered).setScale(SCALE, RoundingMode.HALF_UP);

    mTab.setValue("Weight", lineWeight);
    mTab.setValue("Volume", lineVolume);

    return "";
}

    /**
     * Callout para agregar el nombre del diseño seleccionado
     * en el campo Description del registro actual.
     * 
     * @param ctx        Contexto de la aplicación
     * @param WindowNo   Número de la ventana
     * @param mTab       Tab actual
     * @param mField     Campo que disparó el callout
     * @param value      Valor del campo (ID del diseño o null)
     * @return           Mensaje de error o vacío
     */
    public String setDesignInDescription(Properties ctx, int WindowNo, GridTab mTab,
            GridField mField, Object value) {

        // 1. Si no hay valor, no hacemos nada (Borrado o limpieza)
        if (value == null) {
            // Si borraste el diseño, intentamos limpiar el tag viejo también
            String currentDesc = (String) mTab.getValue("Description");
            if (currentDesc != null) {
                String cleaned = removeDesignTag(currentDesc);
                // Description is written only when a tag was actually removed, to avoid marking
                // the record as changed for nothing.
                if (!cleaned.equals(currentDesc)) {
                    mTab.setValue("Description", cleaned.trim());
                }
            }
            return "";
        }

        // 2. Solo API de tabla: trabajamos con el ID (lookup = tabla AJC_Designs)
        if (!(value instanceof Integer)) {
            return "";
        }
        int ajcDesignsId = (Integer) value;
        if (ajcDesignsId <= 0) {
            return "";
        }

        // 3. Obtener el nombre desde el display del lookup (seleccionado o buscado por API de tabla)
        String designName = null;
        try {
            // The name shown in the lookup is used instead of a query, so it matches what the user
            // sees.
            designName = (mField != null && mField.getLookup() != null)
                    ? mField.getLookup().getDisplay(value)
                    : null;
        } catch (Exception ignored) {
            // si no se puede resolver, no insertamos
        }
        if (designName == null || designName.trim().isEmpty()) {
            return "";
        }
        designName = designName.trim();

        // 4. Obtener la descripción actual
        String currentDesc = (String) mTab.getValue("Description");
        if (currentDesc == null) currentDesc = "";

        // 5. Si ya existe exactamente ese tag, no volver a insertar (evita duplicados)
        String existingDesign = extractDesignTagValue(currentDesc);
        // Selecting the same design again, ignoring case, leaves the description as it is.
        if (designName.equalsIgnoreCase(existingDesign)) {
            return "";
        }

        // 6. Insertar SIEMPRE: quitar cualquier "Diseño: ..." anterior y agregar el nuevo (sin borrar otros datos)
        String base = removeDesignTag(currentDesc).trim();

        // The result is "Diseño: X" alone, or the remaining text followed by " | Diseño: X", so
        // the tag always ends up last.
        String newDesc = base.isEmpty() ? ("Diseño: " + designName) : (base + " | Diseño: " + designName);

        mTab.setValue("Description", newDesc);

        return "";
    }

    /**
     * Elimina solo el bloque "Diseño: ..." SIN borrar otros datos.
     * Soporta:
     *  - "... | Diseño: X | ..." (en medio)
     *  - "Diseño: X | ..." (al inicio)
     */
    private String removeDesignTag(String text) {
        if (text == null || text.isEmpty()) return "";

        // 1) Quitar "| Diseño: X" cuando viene después (al medio/al final)
        String withoutMiddle = text.replaceAll("(?i)\\s*\\|\\s*Diseño:\\s*[^|]+", "");

        // 2) Quitar "Diseño: X |" o "Diseño: X" cuando viene al inicio
        String withoutLeading = withoutMiddle.replaceAll("(?i)^\\s*Diseño:\\s*[^|]+\\s*\\|?\\s*", "");

        // 3) Limpiar separadores duplicados que hayan quedado
        String cleaned = withoutLeading.replaceAll("\\s*\\|\\s*(\\|\\s*)+", " | ");

        return cleaned.trim();
    }

    
    /**
     * Extrae el valor del tag "Diseño" si existe. Si no existe, retorna null.
     */
    private String extractDesignTagValue(String text) {
        if (text == null) return null;
        Matcher m = Pattern
                .compile("(?i)Diseño:\\s*([^|]+)")
                .matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }
 


    	/**
	 * Actualiza el campo Description con el contenido del AttributeSetInstance
	 * seleccionado.
	 * 
	 * FORMATO:
	 *   ASI:[Lote:XXX | N°Serie:YYY | atributo:valor | ...]
	 * 
	 * - Reemplaza cualquier bloque "ASI:[...]" anterior.
	 * - No elimina el resto de la descripción.
	 */
        
    	public String setASIInDescription (Properties ctx, int WindowNo, GridTab mTab,
					    GridField mField, Object value)
{
	 // Si no hay ID de ASI, no hacemos nada
			if (value == null || (Integer) value <= 0)
				return "";
    
    	int M_AttributeSetInstance_ID = (Integer) value;

			// Cargar el ASI
			MAttributeSetInstance masi = new MAttributeSetInstance(ctx, M_AttributeSetInstance_ID, null);

			// Generar string con todos los atributos (igual que en el otro callout)
			String sql = "SELECT ma.name || ':' || mai.value "
			+ "FROM m_attributeinstance mai "
			+ "JOIN m_attribute ma ON ma.m_attribute_id=mai.m_attribute_id "
			+ "JOIN m_attributeuse mau ON (mau.m_attribute_id=ma.m_attribute_id AND mau.m_attributeset_id=?) "
			+ "WHERE m_attributesetinstance_id=? "
			+ "ORDER BY mau.seqno";

		StringBuilder asiDesc = new StringBuilder();

		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, masi.getM_AttributeSet_ID());
			ps.setInt(2, masi.getM_AttributeSetInstance_ID());

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (asiDesc.length() > 0)
						asiDesc.append(" | ");
					asiDesc.append(rs.getString(1));
				}
			}
		} catch (Exception e) {
			// No interrumpir por un error
			return "";
		}
// Agregar SerNo primero y luego Lot, cada uno al inicio
if (masi.getSerNo() != null && !masi.getSerNo().trim().isEmpty()) {
    // Serial number is inserted first and lot afterwards, both at position 0, so the final order
    // is "Lote:X | N°Serie:Y | attr:val".
    if (asiDesc.length() > 0) asiDesc.insert(0, " | ");
    asiDesc.insert(0, "N°Serie:" + masi.getSerNo());
}
if (masi.getLot() != null && !masi.getLot().trim().isEmpty()) {
    // A separator is added only when something already follows, so a lone lot produces "Lote:X"
    // with no trailing bar.
    if (asiDesc.length() > 0) asiDesc.insert(0, " | ");
    asiDesc.insert(0, "Lote:" + masi.getLot());
}

// =====================================================
// FORMAR EL NUEVO BLOQUE ASI (reemplazando lo anterior)
// =====================================================

String newAsiBlock = "ASI:[" + asiDesc.toString() + "]";

String currentDesc = (String) mTab.getValue("Description");
if (currentDesc == null) currentDesc = "";

// Limpiar cualquier ASI antiguo
String cleaned = currentDesc.trim();
// The pattern is lazy and (?s) lets it span line breaks, so every "ASI:[...]" block is removed
// separately. Each one is replaced by a space to keep the words around it apart, and the result is
// then trimmed.
cleaned = cleaned.replaceAll("(?s)\\s*ASI:\\[.*?\\]\\s*", " ");  
// Esto elimina TODO bloque "ASI:[...]" aunque aparezca en el medio
cleaned = cleaned.trim();

// Construir el nuevo Description
String finalDesc;
if (cleaned.isEmpty()) {
    finalDesc = newAsiBlock;
} else if (cleaned.endsWith("|")) {
    finalDesc = cleaned + " " + newAsiBlock;
} else {
    finalDesc = cleaned + " | " + newAsiBlock;
}

mTab.setValue("Description", finalDesc);

return "";
}



public String InvoiceLineApplyPercent(Properties ctx, int WindowNo, GridTab tab, GridField field, Object value) {
    if (value == null) return null;

    // When the flag is "Y", this call was triggered by this callout's own quantity update and must
    // not recalculate.
    if ("Y".equals(Env.getContext(ctx, WindowNo, "Percent"))) return null;

    BigDecimal percent;
    try {
        percent = (BigDecimal) value;
    } catch (Exception e) {
        return "Valor inválido en 'Aplicar % cantidad'.";
    }

    // Zero is allowed and sets both quantities to zero; only negative percentages are rejected.
    if (percent.compareTo(BigDecimal.ZERO) < 0) {
        return "El porcentaje no puede ser negativo.";
    }

    Integer M_Product_ID = (Integer) tab.getValue("M_Product_ID");
    if (M_Product_ID == null || M_Product_ID <= 0) return null;

    Object processed = tab.getValue("Processed");
    // Processed invoice lines are never recalculated; the message is shown instead.
    if (Boolean.TRUE.equals(processed) || "Y".equals(processed)) {
        return "La factura ya está procesada; no se puede recalcular la cantidad.";
    }

    Integer C_Invoice_ID = (Integer) tab.getValue("C_Invoice_ID");

    MInvoice inv = null;
    if (C_Invoice_ID != null && C_Invoice_ID > 0) {
        inv = new MInvoice(ctx, C_Invoice_ID, null);
    }

    BigDecimal baseQty = null;

    int C_Project_ID = 0;
    if (inv != null) {
        C_Project_ID = inv.getC_Project_ID();
    }

    // A project's planned quantity for this product, summed over all its project lines, takes
    // precedence over the quantity currently on the line.
    if (C_Project_ID > 0) {
        BigDecimal plannedQty = DB.getSQLValueBDEx(null,
            "SELECT COALESCE(SUM(PlannedQty), 0) " +
            "FROM C_ProjectLine " +
            "WHERE C_Project_ID=? AND M_Product_ID=?",
            C_Project_ID, M_Product_ID);

        // A zero planned sum, which COALESCE yields when there are no project lines, falls back to
        // QtyEntered.
        if (plannedQty != null && plannedQty.compareTo(BigDecimal.ZERO) > 0) {
            baseQty = plannedQty;
        }
    }

    if (baseQty == null) {
        BigDecimal entered = (BigDecimal) tab.getValue("QtyEntered");
        // With no entered quantity the base is zero, so the resulting quantity is zero.
        baseQty = (entered != null) ? entered : BigDecimal.ZERO;
    }

    // Dividing by 100 always terminates, so no scale or rounding mode is needed. For example, a
    // base of 40 with 25 percent gives 10.
    BigDecimal newQty = baseQty
            .multiply(percent)
            .divide(new BigDecimal(100));

    // The "Percent" context flag guards against re-entry: setting QtyEntered below can fire other
    // callouts that lead back here, and the flag check at the top of this callout then returns at
    // once. The finally block always resets the flag, even if setValue throws.
    Env.setContext(ctx, WindowNo, "Percent", "Y");
    try {
        // Callout sets ambas cantidades
        tab.setValue("QtyEntered", newQty);
        tab.setValue("QtyInvoiced", newQty);
    } finally {
        Env.setContext(ctx, WindowNo, "Percent",  "N");
    }

    return null;
}

    public String recalcCommissionFromPct (Properties ctx, int WindowNo, GridTab mTab,
                                           GridField mField, Object value)
    {
        if (value == null) return "";

        BigDecimal pct;
        try {
            pct = (BigDecimal) value;
        } catch (Exception e) {
            return "";
        }

        // The percentage is rounded to 2 decimals before use, so 12.345 becomes 12.35 (HALF_UP).
        pct = pct.setScale(2, java.math.RoundingMode.HALF_UP);

        Object lineNetObj = mTab.getValue("LineNetAmt");
        if (lineNetObj == null) return "";

        BigDecimal lineNet = (BigDecimal) lineNetObj;

        java.math.BigDecimal amt;
        // A zero line amount or a zero percentage short-circuits to exactly zero.
        if (lineNet.signum() == 0 || pct.signum() == 0)
        {
            amt = Env.ZERO;
        }
        else
        {
            // The commission is rounded to 2 decimals. For example, 1000 × 12.50 / 100 gives
            // 125.00.
            amt = lineNet.multiply(pct).divide(Env.ONEHUNDRED, 2, java.math.RoundingMode.HALF_UP);
        }

        mTab.setValue("comision", amt);

        return "";
    }

    /**
     * Si la categoría del producto trae la restricción Limitar-Produccion (ver M_Product_Category.Description),
     * exige que la cantidad de la línea no sea inferior a
     * (cantidad esperada según receta del producto terminado) * (1 - %tolerancia).
     *
     * Fuente de verdad receta:
     * - PP_Product_BOM (cabecera por M_Product_ID del producto terminado)
     * - PP_Product_BOMLine (QtyBOM por M_Product_ID del componente)
     */
	public String validateMovementQty(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
		if (value == null)
			return "";

		// 0) Evitar validar en producto terminado
		Object endObj = mTab.getValue("IsEndProduct");
		boolean isEndProduct = false;
		if (endObj instanceof Boolean)
			isEndProduct = (Boolean) endObj;
		else if (endObj instanceof String)
			isEndProduct = "Y".equalsIgnoreCase((String) endObj);
		if (isEndProduct)
			return "";

		BigDecimal newQty = (BigDecimal) value;

		// 1) Si no cambió valor, no seguir
		Object oldObj = mField.getOldValue();
		// Anything other than a BigDecimal as the old value counts as "no previous value", so the
		// validation always runs the first time.
		BigDecimal oldQty = (oldObj instanceof BigDecimal) ? (BigDecimal) oldObj : null;
		// Re-confirming the same quantity does not raise the error again; compareTo ignores scale,
		// so 5 and 5.00 count as unchanged.
		if (oldQty != null && newQty.compareTo(oldQty) == 0)
			return "";

		// 2) Producto de la línea y validar restricción (en categoría)
		Integer M_Product_ID = (Integer) mTab.getValue("M_Product_ID");
		if (M_Product_ID == null || M_Product_ID <= 0)
			return "";

		// The check applies only when the product's category description contains the marker text;
		// all other products are never validated.
		if (!hasLimitarProduccionInCategory(M_Product_ID, null))
			return "";

		// 3) % tolerancia (SysConfig)
		int AD_Client_ID = Env.getAD_Client_ID(ctx);
		String cfg = MSysConfig.getValue(SYSCONFIG_TOL_PCT, "", AD_Client_ID);
		// With no SysConfig value the whole validation is switched off rather than using a default
		// tolerance.
		if (cfg == null || cfg.trim().isEmpty())
			return ""; // sin configuración => no validar

		BigDecimal tolPct;
		try {
			// A non-numeric tolerance silently disables the check instead of blocking the user.
			tolPct = new BigDecimal(cfg.trim());
		} catch (Exception ex) {
			return "";
		}
		if (tolPct.signum() < 0)
			return "";

		// 4) Cantidad producida y producto terminado desde las líneas de M_Production_ID
		Integer M_Production_ID = (Integer) mTab.getValue("M_Production_ID");
		if (M_Production_ID == null || M_Production_ID <= 0)
			return "";

		ProducedInfo produced = getProducedInfoFromLines(M_Production_ID, null);
		if (produced == null || produced.producedProductId <= 0)
			return "";

		BigDecimal productionQty = produced.productionQty;
		// With no produced quantity, or a zero one, the recipe is scaled for one unit, so the
		// check still runs against a single batch.
		if (productionQty == null || productionQty.signum() == 0)
			productionQty = BigDecimal.ONE;
		// The magnitude is used so that production lines stored with a negative sign still scale
		// the recipe upward.
		productionQty = productionQty.abs();

		// 5) Cantidad esperada desde LDM/Receta
		BomExpected expected = getExpectedQtyFromBOM(produced.producedProductId, M_Product_ID, productionQty, null);
		if (expected == null || expected.expectedQty == null)
			return ""; // sin receta => no bloquear

		// Expected and entered quantities are both compared as magnitudes, because consumption
		// lines may carry a negative sign.
		BigDecimal expectedQty = expected.expectedQty.abs();

		// 6) Cantidad mínima permitida = esperada * (1 - tolPct/100)
		BigDecimal factor = BigDecimal.ONE.subtract(
				tolPct.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP));
		// A tolerance above 100 would make the factor negative; clamping it to zero makes any
		// quantity acceptable instead of producing a negative minimum.
		if (factor.signum() < 0)
			factor = Env.ZERO; // tolerancia sobre 100% => mínimo 0

		BigDecimal minAllowed = expectedQty.multiply(factor);

		// Comparación en valor absoluto
		BigDecimal qtyToCompare = newQty.abs();

		if (qtyToCompare.compareTo(minAllowed) < 0) {
			return "La cantidad a consumir no puede ser inferior al mínimo permitido según la receta (LDM). "
					+ "Cantidad esperada: " + expectedQty.stripTrailingZeros().toPlainString()
					+ ", mínimo permitido: " + minAllowed.stripTrailingZeros().toPlainString()
					+ " (" + tolPct.stripTrailingZeros().toPlainString() + "% de tolerancia).";
		}

		return "";
	}

	 private boolean hasLimitarProduccionInCategory(int mProductId, String trxName) {
        final String sql =
            "SELECT CASE " +
            "         WHEN COALESCE(pc.Description, '') ILIKE '%Limitar-Produccion%' THEN 'Y' " +
            "         ELSE 'N' " +
            "       END " +
            "FROM M_Product p " +
            "INNER JOIN M_Product_Category pc ON pc.M_Product_Category_ID = p.M_Product_Category_ID " +
            "WHERE p.M_Product_ID=?";

		String val = DB.getSQLValueString(trxName, sql, mProductId);
        return "Y".equalsIgnoreCase(val);
    }

    /**
     * Obtiene el producto terminado y su cantidad generada desde M_ProductionLine en base a IsEndProduct = 'Y'
     */
    private ProducedInfo getProducedInfoFromLines(int mProductionId, String trxName) {
        // Only end-product lines count; grouping by product and sorting by the absolute summed
        // quantity, largest first, means that when several finished products exist the first row
        // read is the one with the biggest output.
        final String sql =
            "SELECT pl.M_Product_ID, ABS(SUM(pl.MovementQty)) AS QtyProduced " +
            "FROM M_ProductionLine pl " +
            "WHERE pl.M_Production_ID=? " +
            "  AND pl.IsEndProduct='Y' " +
            "GROUP BY pl.M_Product_ID " +
            "ORDER BY ABS(SUM(pl.MovementQty)) DESC"; // por si hay varios

		PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, trxName);
            pstmt.setInt(1, mProductionId);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                ProducedInfo out = new ProducedInfo();
                out.producedProductId = rs.getInt("M_Product_ID");
                // The query already takes ABS, so this is a magnitude even when the end-product
                // lines carry negative movement quantities.
                out.productionQty = rs.getBigDecimal("QtyProduced"); // ABS ya
                return out;
            }
        } catch (Exception e) {
            // no romper flujo por BD
        } finally {
            DB.close(rs, pstmt);
        }

        return null;
        }

        /**
     * Obtiene cantidad esperada desde la receta (LDM) y la escala por productionQty.
     */
    private BomExpected getExpectedQtyFromBOM(int producedProductId,
            int componentProductId,
				BigDecimal productionQty,
				String trxName) {
		final String sql = "SELECT bl.QtyBOM FROM PP_Product_BOM b "
				+ "JOIN PP_Product_BOMLine bl ON bl.PP_Product_BOM_ID = b.PP_Product_BOM_ID "
				+ "WHERE b.IsActive='Y' " + "  AND bl.IsActive='Y' " + "  AND b.M_Product_ID=? "
				+ "  AND bl.M_Product_ID=? " + "ORDER BY b.Updated DESC";

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setInt(1, producedProductId);
			pstmt.setInt(2, componentProductId);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				BigDecimal qtyBomLine = rs.getBigDecimal(1);
				// A recipe line with no quantity, or a zero one, means "no expectation", and the
				// caller then does not block.
				if (qtyBomLine == null || qtyBomLine.signum() == 0)
					return null;

				// The recipe quantity is per unit of finished product. For example, a QtyBOM of
				// 0.5 with 200 produced gives an expected 100.
				BigDecimal expected = qtyBomLine.multiply(productionQty);

				BomExpected out = new BomExpected();
				// expected siempre positivo si producción es positiva
				out.expectedQty = expected;
				return out;
			}
		} catch (Exception e) {
			// si BD falla, no validar
			return null;
		} finally {
			DB.close(rs, pstmt);
		}

		return null;
		}

    private static class ProducedInfo {
        int producedProductId;
        BigDecimal productionQty;
    }



    private static class BomExpected {
        BigDecimal expectedQty;  // QtyBOM * cantidad producida
    }

		public String CalloutInventoryLineCost(Properties ctx, int WindowNo, GridTab mTab,
				      GridField mField, Object value)
		{
				// Permitir desactivar/activar desde SysConfig por cliente
				boolean enabled = org.compiere.model.MSysConfig.getBooleanValue(
				SYSCFG_SET_COST, false, org.compiere.util.Env.getAD_Client_ID(ctx));

				if (!enabled)
				return "";

				if (isCalloutActive())
				return "";

				int M_Product_ID = (value == null ? 0 : (Integer) value);
				if (M_Product_ID <= 0)
				return "";

				org.compiere.model.MProduct p = new org.compiere.model.MProduct(ctx, M_Product_ID, null);

				// Campo Solicitado "current Cost"
				BigDecimal cost = (BigDecimal) p.get_Value("CurrentCostPrice");
				// A product with no current cost sets the line cost to zero, not to empty.
				if (cost == null)
				cost = Env.ZERO;

				// Asignar el costo del producto a la línea
				mTab.setValue("CurrentCostPrice", cost);
				return "";	  
		}
		public String projectFromSalesRep(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) 
		{if (value == null) {
            return null;
        }

       
        Integer salesRepID = (Integer) value;

        if (salesRepID != null && salesRepID > 0) {
             
            Object currentProject = mTab.getValue("C_Project_ID");
            
            // A project already set on the record is never overwritten.
            if (currentProject != null && (Integer) currentProject > 0) {
                return null; 
            }

            int projectID = getProjectFromUser(ctx, salesRepID);

            if (projectID > 0) {
                mTab.setValue("C_Project_ID", projectID);
            }
        }

        return null;
    }
    /**
     * Helper para obtener el proyecto asociado a un usuario.
     */
    private int getProjectFromUser(Properties ctx, int AD_User_ID) {
        int projectID = 0;
        
        String sql = "SELECT C_Project_ID FROM AD_User WHERE AD_User_ID=?";
        
        try(PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
            pstmt.setInt(1, AD_User_ID);
            ResultSet rs = pstmt.executeQuery();
            if(rs.next()) {
                // A user with no project gives 0, which leaves the field unchanged.
                projectID = rs.getInt(1);
            }
            rs.close();
        } catch (Exception e) {
            log.severe("Error obteniendo proyecto desde usuario: " + e.getMessage());
        }
        return projectID;
    }
	/**
	 * Callout para copiar DateAcct a DateInvoiced en Facturas de Venta (IsSOTrx = 'Y')
	 */
	public String syncDateInvoiced(Properties ctx, int WindowNo, GridTab mTab, 
	                               GridField mField, Object value) {
		
		if (value == null)
			return null;
		
		// Verificar si IsSOTrx = 'Y' (Factura de Venta)
		Object isSOTrx = mTab.getValue("IsSOTrx");
		// IsSOTrx may be Boolean or "Y"; purchase invoices are never changed.
		if (!Boolean.TRUE.equals(isSOTrx) && !"Y".equals(isSOTrx))
			return null; // Si es compra, no hacer nada
		
		// Copiar DateAcct a DateInvoiced
		Timestamp dateAcct = (Timestamp) value;
		// setValue's own result, an error text or empty, becomes the callout's result.
		return mTab.setValue("DateInvoiced", dateAcct);
	}

/**
 * Callout de advertencia monto neto por línea al confirmar entrada.
 * SIN expresiones lambda, SIN Java 8 style.
 */
public String CalloutAmountLineWarning(Properties ctx,
                                       int WindowNo,
                                       GridTab mTab,
                                       GridField mField,
                                       Object value,
                                       Object oldValue) {

	if (mTab == null)
		return null;

	// === 1) TOMAR QtyEntered Y PriceActual DEL TAB ===
	BigDecimal qty = getBigDecimal(mTab.getValue("QtyEntered"));
	BigDecimal price = getBigDecimal(mTab.getValue("PriceActual"));

	if (qty.signum() <= 0 || price.signum() <= 0)
		return null;

	// The net amount is qty × price with no rounding, and it is compared in CLP against the
	// SysConfig limit.
	BigDecimal lineNetAmt = qty.multiply(price);

	// === 2) SYSCONFIG ===
	String limitStr = MSysConfig.getValue(SYSCONFIG_MONTO, "0", Env.getAD_Client_ID(ctx));

	// A limit of zero or less (the default is "0") or a non-numeric limit turns the warning off.
	BigDecimal limit = Env.ZERO;
	try {
		limit = new BigDecimal(limitStr.trim());
	} catch (Exception e) {
		return null;
	}
	if (limit.signum() <= 0)
		return null;

	// === 3) TOMAR CABECERA ===
	int cOrderId = getIntValue(mTab.getValue("C_Order_ID"));
	if (cOrderId <= 0)
		return null;

	int currencyId = getCurrencyFromOrder(cOrderId, null);
	int clpCurrencyId = getCLPCurrencyID(ctx);

	if (currencyId <= 0 || clpCurrencyId <= 0)
		return null;

	// === 4) CONVERTIR A CLP SI ES NECESARIO ===
	BigDecimal lineNetAmtCLP = lineNetAmt;

	// Amounts in another currency are converted on the order date with the order's conversion
	// type. A missing type or rate returns a message instead of skipping the check.
	if (currencyId != clpCurrencyId) {
		Timestamp convDate = getDateOrderedFromOrder(cOrderId, null);
		int conversionTypeId = getConversionTypeFromOrder(cOrderId, null);

		if (conversionTypeId <= 0)
			return "La orden no tiene tipo de conversión definido.";

		// The rate lookup takes the session's client and the line's org, so their own rates count.
		BigDecimal converted = MConversionRate.convert(ctx, lineNetAmt, currencyId, clpCurrencyId, convDate,
				conversionTypeId, Env.getAD_Client_ID(ctx), getIntValue(mTab.getValue("AD_Org_ID")));

		if (converted == null)
			return "No existe tipo de cambio para convertir el valor neto a CLP.";

		lineNetAmtCLP = converted;
	}

	// === 5) COMPARAR ===
	if (lineNetAmtCLP.compareTo(limit) > 0)
		return "Usted está a punto de generar un documento con un producto con valor neto de "
				+ formatCurrencyCL(lineNetAmtCLP);

	return null;
}

/* ===================================================================================== */
/* ================================ HELPERS PRIVADOS =================================== */
/* ===================================================================================== */

private BigDecimal getBigDecimal(Object value) {
	if (value instanceof BigDecimal) {
		return (BigDecimal) value;
	}
	return Env.ZERO;
}

private int getIntValue(Object value) {
	if (value instanceof Integer) {
		return (Integer) value;
	}
	if (value instanceof BigDecimal) {
		return ((BigDecimal) value).intValue();
	}
	if (value instanceof Number) {
		return ((Number) value).intValue();
	}
	return 0;
}

private int getCLPCurrencyID(Properties ctx) {
	String sql = "SELECT C_Currency_ID FROM C_Currency WHERE ISO_Code = ?";
	return DB.getSQLValue(null, sql, CURRENCY_CLP);
}

/**
 * Formatea valor a CLP: $8.232.684 (sin decimales, con puntos)
 */
private String formatCurrencyCL(BigDecimal amount) {
	DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("es", "CL"));
	// The separators are set explicitly so the output uses dots for thousands whatever the locale
	// data provides.
	symbols.setGroupingSeparator('.');
	symbols.setDecimalSeparator(',');

	// A single grouping pattern with zero decimals. For example, 8232684.6 is formatted as
	// "$8.232.685", because DecimalFormat rounds HALF_EVEN.
	DecimalFormat df = new DecimalFormat("$###,###", symbols);
	df.setMaximumFractionDigits(0);
	df.setMinimumFractionDigits(0);

	return df.format(amount);
}

private int getConversionTypeFromOrder(int cOrderId, String trxName) {
	String sql = "SELECT COALESCE(C_ConversionType_ID, 0) FROM C_Order WHERE C_Order_ID = ?";
	return DB.getSQLValue(trxName, sql, cOrderId);
}

private int getCurrencyFromOrder(int cOrderId, String trxName) {
	String sql = "SELECT COALESCE(C_Currency_ID, 0) FROM C_Order WHERE C_Order_ID = ?";
	return DB.getSQLValue(trxName, sql, cOrderId);
}

private Timestamp getDateOrderedFromOrder(int cOrderId, String trxName) {
	String sql = "SELECT DateOrdered FROM C_Order WHERE C_Order_ID = ?";
	return DB.getSQLValueTS(trxName, sql, cOrderId);
}



		/**
		 * Callout de advertencia monto neto al Invoice
		 */
		public String CalloutAmountInvoiceLineWarning(
			Properties ctx,
			int WindowNo,
			GridTab mTab,
			GridField mField,
			Object value,
			Object oldValue
					) {
							
			if (mTab == null || mField == null)
			return null;
							
			// === 1) TOMAR QtyEntered Y PriceActual DEL TAB ===
			BigDecimal qty = getCurrentQtyEntered(mTab, mField, value);
			BigDecimal price = getCurrentPriceActual(mTab, mField, value);
			
			// These helpers return zero instead of null, so the sign check below is what actually
			// stops empty values.
			if (qty == null || price == null) {
				
				return null;
			}

			if (qty.signum() <= 0 || price.signum() <= 0) {
				return null;
			}

			BigDecimal lineNetAmt = qty.multiply(price);
				
			// **AQUÍ VALIDAMOS QUE SEA MAYOR AL TOPE** (igual que Sales Order)
			String limitStr = MSysConfig.getValue(
				SYSCONFIG_MONTO,
				"0",
				Env.getAD_Client_ID(ctx)
			);

			BigDecimal limit = Env.ZERO;
			try {
			limit = new BigDecimal(limitStr.trim());
			} catch (Exception e) {
				
			return null;
			}

			if (limit.signum() <= 0) {
				
				return null;
			}

			// === 3) TOMAR CABECERA ===
			int cInvoiceId = getIntValue(mTab.getValue("C_Invoice_ID"));
			if (cInvoiceId <= 0) {
				return null;
			}

			// Obtener datos de la factura
			InvoiceHeaderData header = getInvoiceHeaderData(cInvoiceId);
					
			if (header == null || header.currencyId <= 0) {
				return null;
			}

			int clpCurrencyId = getCLPCurrencyID();
					
			if (clpCurrencyId <= 0) {
				return null;
			}

			// === 4) CONVERTIR A CLP SI ES NECESARIO ===
			BigDecimal lineNetAmtCLP = lineNetAmt;

			if (header.currencyId != clpCurrencyId) {
				
				
				// The invoice version converts on the invoice's DateAcct, whereas the order
				// version uses DateOrdered.
				BigDecimal converted = MConversionRate.convert(
				ctx,
				lineNetAmt,
				header.currencyId,
				clpCurrencyId,
				header.dateAcct,
				header.conversionTypeId,
				Env.getAD_Client_ID(ctx),
				getIntValue(mTab.getValue("AD_Org_ID"))
				);

				if (converted == null) {
					return "No existe tipo de cambio para convertir el valor neto a CLP.";
				}

				lineNetAmtCLP = converted;
			}

			// === 5) COMPARAR y AVISAR ===
			
			
			if (lineNetAmtCLP.compareTo(limit) > 0) {
				return "Usted está a punto de generar un documento con un producto con valor neto de " + formatCurrencyCL(lineNetAmtCLP);
			}

			return null;
		}


		/* ===================================================================================== */
		/* ================================ HELPERS PRIVADOS INVOICE ============================ */
		/* ===================================================================================== */

		private InvoiceHeaderData getInvoiceHeaderData(int cInvoiceId) {
			String sql = "SELECT C_Currency_ID, DateAcct, C_ConversionType_ID, AD_Client_ID, AD_Org_ID " +
						"FROM C_Invoice " +
						"WHERE C_Invoice_ID=?";
			
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			try {
				pstmt = DB.prepareStatement(sql, null);
				pstmt.setInt(1, cInvoiceId);
				rs = pstmt.executeQuery();

				if (rs.next()) {
					InvoiceHeaderData data = new InvoiceHeaderData();
					data.currencyId = rs.getInt(1);
					data.dateAcct = rs.getTimestamp(2);
					data.conversionTypeId = rs.getInt(3);
					data.adClientId = rs.getInt(4);
					data.adOrgId = rs.getInt(5);
					
					// An invoice with no DateAcct is converted at the current time.
					if (data.dateAcct == null) {
						data.dateAcct = new Timestamp(System.currentTimeMillis());
					}
					
					return data;
				}
			} catch (Exception e) {
				
				return null;
			} finally {
				DB.close(rs, pstmt);
				rs = null;
				pstmt = null;
			}
			
			return null;
		}

		private static class InvoiceHeaderData {
			int currencyId;
			Timestamp dateAcct;
			int conversionTypeId;
			int adClientId;
			int adOrgId;
		}

		private BigDecimal getCurrentQtyEntered(GridTab mTab, GridField mField, Object value) {
			// Si el campo actual es QtyEntered, usar el value nuevo
			if ("QtyEntered".equalsIgnoreCase(mField.getColumnName()) && value instanceof BigDecimal) {
			return (BigDecimal) value;
			}
			
			// Si no, buscar en el tab
			Object qtyObj = mTab.getValue("QtyEntered");
			return getBigDecimal(qtyObj);
		}

		private BigDecimal getCurrentPriceActual(GridTab mTab, GridField mField, Object value) {
			// Si el campo actual es PriceActual, usar el value nuevo
			if ("PriceActual".equalsIgnoreCase(mField.getColumnName()) && value instanceof BigDecimal) {
			return (BigDecimal) value;
			}
			
			// Si no, buscar en el tab
			Object priceObj = mTab.getValue("PriceActual");
			return getBigDecimal(priceObj);
		}

		private int getCLPCurrencyID() {
			String sql = "SELECT C_Currency_ID FROM C_Currency WHERE ISO_Code = ?";
			return DB.getSQLValue(null, sql, CURRENCY_CLP);
		}


	/**
	 * Callout para determinar el tipo de solicitud según prioridades del usuario.
	 * Se ejecuta siempre que se modifique:
	 * - Priority (Urgencia)
	 * - PriorityUser (Impacto)
	 *
	 * Tabla de decisión:
	 * - Impacto A + Urgencia A  => P1- Critico
	 * - Impacto A + Urgencia M  => P2 - Alto
	 * - Impacto M + Urgencia A  => P2 - Alto
	 * - Impacto A + Urgencia B  => P3 - Medio
	 * - Impacto M + Urgencia M  => P3 - Medio
	 * - Impacto B + Urgencia A  => P3 - Medio
	 * - Impacto M + Urgencia B  => P4 - Bajo
	 * - Impacto B + Urgencia M  => P4 - Bajo
	 * - Impacto B + Urgencia B  => P4 - Bajo
	 */
	public String priorityRequestType(Properties ctx, int WindowNo, GridTab mTab,
	                                GridField mField, Object value) {

		// SIEMPRE leer ambos valores del registro actual, NO del parámetro value
		String urgency = (String) mTab.getValue("Priority");
		// Both values are read from the tab whatever field fired, so changing either one
		// recomputes the type.
		String impact = (String) mTab.getValue("PriorityUser");

		// Si alguno es null, esperar a que ambos estén definidos
		if (urgency == null || impact == null) {
			return null;
		}

		String typeName = null;

		// IMPACTO A
		if ("A".equals(impact)) {
			if ("A".equals(urgency)) {
				// A + A
				typeName = "P1- Critico";
			} else if ("M".equals(urgency)) {
				// A + M
				typeName = "P2 - Alto";
			} else if ("B".equals(urgency)) {
				// A + B
				typeName = "P3 - Medio";
			}
		}
		// IMPACTO M
		else if ("M".equals(impact)) {
			if ("A".equals(urgency)) {
				// M + A
				typeName = "P2 - Alto";
			} else if ("M".equals(urgency)) {
				// M + M
				typeName = "P3 - Medio";
			} else if ("B".equals(urgency)) {
				// M + B
				typeName = "P4 - Bajo";
			}
		}
		// IMPACTO B
		else if ("B".equals(impact)) {
			if ("A".equals(urgency)) {
				// B + A
				typeName = "P3 - Medio";
			} else if ("M".equals(urgency)) {
				// B + M
				typeName = "P4 - Bajo";
			} else if ("B".equals(urgency)) {
				// B + B
				typeName = "P4 - Bajo";
			}
		}

		// Codes other than A, M and B leave the request type unchanged.
		if (typeName == null) {
			return null;
		}

		// Buscar y asignar el tipo de solicitud
		int requestTypeId = DB.getSQLValue(null,
				"SELECT R_RequestType_ID FROM R_RequestType WHERE UPPER(Name)=?",
				typeName.toUpperCase());

		// When no type with that name exists, the current request type is kept.
		if (requestTypeId > 0) {
			mTab.setValue("R_RequestType_ID", requestTypeId);
		}

		return null;
	}


	/**
	 * Callout para asignar la secuencia (DocumentNo) según la categoría de la solicitud.
	 */
	public String categorySequence(Properties ctx, int WindowNo, GridTab mTab,
	                               GridField mField, Object value) {

		if (value == null) {
			return "";
		}

		int categoryId = (Integer) value;

		// Obtener el AD_Sequence_ID desde la tabla r_category
		int sequenceId = DB.getSQLValue(null,
				"SELECT AD_Sequence_ID FROM R_Category WHERE R_Category_ID=?",
				categoryId);

		// Categories without a sequence leave DocumentNo as it is.
		if (sequenceId <= 0) {
			return "";
		}

		// Obtener el siguiente número de secuencia y asignarlo al DocumentNo
		String documentNo = previewDocumentNoFromSequence(sequenceId, null);
		if (documentNo != null && documentNo.trim().length() > 0) {
			mTab.setValue("DocumentNo", documentNo);
		}

		return "";
	}

	/**
	 * Obtiene el siguiente número de secuencia (AD_Sequence) y lo formatea.
	 */
	private String previewDocumentNoFromSequence(int adSequenceId, String trxName)
	{
		// This only reads CurrentNext; the number is not reserved or incremented. Two records
		// previewed before either is saved show the same DocumentNo.
		final String sql = "SELECT COALESCE(Prefix,''), CurrentNext, COALESCE(Suffix,''), COALESCE(DecimalPattern,'') "
				+ "FROM AD_Sequence "
				+ "WHERE AD_Sequence_ID=? AND IsActive='Y' AND IsAutoSequence='Y' AND IsTableID='N'";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setInt(1, adSequenceId);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;

			String prefix = rs.getString(1);
			int currentNext = rs.getInt(2);
			String suffix = rs.getString(3);
			String decimalPattern = rs.getString(4);

			String number;
			if (decimalPattern != null && decimalPattern.trim().length() > 0) {
				// DecimalPattern pads the number. For example, a pattern of "0000" with 42 gives
				// "0042", placed between prefix and suffix.
				DecimalFormat df = new DecimalFormat(decimalPattern);
				number = df.format(currentNext);
			} else {
				number = String.valueOf(currentNext);
			}

			return prefix + number + suffix;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error preview DocumentNo desde AD_Sequence_ID=" + adSequenceId, e);
			return null;
		} finally {
			DB.close(rs, pstmt);
		}
	}

	/**
	 * Callout para asignar R_Group_ID basado en Categoría (M_Product_Group_ID)
	 * y Subcategoría (M_Product_Class_ID) del producto.
	 * 
	 * Mapeo:
	 * - Categoría 1000493, Subcategoría 1000470 → Grupo 109 - Mantenciones - KM
	 * - Categoría 1000002, Subcategoría 1000002 → Grupo 109 - Mantenciones - KM
	 * - Categoría 1000495, Subcategoría 1000472 → Grupo 107 - Repuestos
	 * - Categoría 1000496, Subcategoría 1000471 → Grupo 108 - Venta
	 * - Categoría 1000497, Subcategoría 1000473 → Grupo 108 - Venta
	 * - Categoría 1000006, Subcategoría 1000474 → Grupo 108 - Venta
	 * - Categoría 1000499, Subcategoría 1000475 → Grupo 107 - Repuestos
	 * - Categoría 1000500, Subcategoría 1000476 → Grupo 107 - Repuestos
	 * - Categoría 1000501, Subcategoría 1000477 → Grupo 107 - Repuestos
	 */
	public String setGroup(Properties ctx, int WindowNo, GridTab mTab,
	                       GridField mField, Object value) {

		Integer categoryId = (Integer) mTab.getValue("M_Product_Group_ID");
		Integer subCategoryId = (Integer) mTab.getValue("M_Product_Class_ID");

		if (categoryId == null || subCategoryId == null) {
			return null;
		}

		// Any pair not listed below falls through to group 108.
		int rGroupId = 108; // Por defecto: Grupo 108

		// Validación específica por categoría + subcategoría
		if (categoryId == 1000493 && subCategoryId == 1000470) {
			// Categoría 1000493, Subcategoría 1000470 → Mantenciones
			rGroupId = 109;
		} else if (categoryId == 1000002 && subCategoryId == 1000002) {
			// Categoría 1000002, Subcategoría 1000002 → Mantenciones
			rGroupId = 109;
		} else if (categoryId == 1000495 && subCategoryId == 1000472) {
			// Categoría 1000495, Subcategoría 1000472 → Repuestos
			rGroupId = 107;
		} else if (categoryId == 1000496 && subCategoryId == 1000471) {
			// Categoría 1000496, Subcategoría 1000471 → Venta
			rGroupId = 108;
		} else if (categoryId == 1000497 && subCategoryId == 1000473) {
			// Categoría 1000497, Subcategoría 1000473 → Venta
			rGroupId = 108;
		} else if (categoryId == 1000006 && subCategoryId == 1000474) {
			// Categoría 1000006, Subcategoría 1000474 → Venta
			rGroupId = 108;
		} else if (categoryId == 1000499 && subCategoryId == 1000475) {
			// Categoría 1000499, Subcategoría 1000475 → Repuestos
			rGroupId = 107;
		} else if (categoryId == 1000500 && subCategoryId == 1000476) {
			// Categoría 1000500, Subcategoría 1000476 → Repuestos
			rGroupId = 107;
		} else if (categoryId == 1000501 && subCategoryId == 1000477) {
			// Categoría 1000501, Subcategoría 1000477 → Repuestos
			rGroupId = 107;
		}

		if (rGroupId > 0) {
			mTab.setValue("R_Group_ID", rGroupId);
		}

		return null;
	}

	/**
	 * Callout para buscar y asignar AttributeSetInstance en líneas de producto final basado en:
	 * - Producto (M_Product_ID)
	 * - Número de Lote (Lot)
	 * - Fecha de Vencimiento (GuaranteeDate)
	 *
	 * Busca en la BD si existe una instancia con stock que coincida con producto, lote y fecha.
	 * Si la encuentra, asigna el AttributeSetInstance automáticamente.
	 */
	public String setASIFromLotAndGuaranteeDate(Properties ctx, int WindowNo, GridTab mTab,
	                                           GridField mField, Object value)
	{
		
		// === FILTRO: validar que IsEndProduct = 'Y' ===
		boolean isEndProduct = "Y".equals(mTab.getValue("IsEndProduct")) || Boolean.TRUE.equals(mTab.getValue("IsEndProduct"));
		
		if (!isEndProduct) {
			
			return ""; // No hacer nada si IsEndProduct != 'Y'
		}
		
		// Obtener datos necesarios
		Integer M_Product_ID = (Integer) mTab.getValue("M_Product_ID");
		String lot = (String) mTab.getValue("Lot");
		Timestamp guaranteeDate = (Timestamp) mTab.getValue("GuaranteeDate");
		
		

		// Validar que tenemos el producto
		if (M_Product_ID == null || M_Product_ID <= 0) {
			
			return "";
		}

		// Si no hay número de lote, no hacer nada
		if (lot == null || lot.trim().length() == 0) {
			return "";
		}

		// Si no hay fecha de vencimiento, no hacer nada
		if (guaranteeDate == null) {
			
			return "";
		}

		// Limpiar el número de lote
		lot = lot.trim();

		// 1) Búsqueda exacta: Producto + Lote + Fecha, en los ASI que están en stock (M_Storage)
		final String sqlExact = "SELECT asi.M_AttributeSetInstance_ID " +
				"FROM M_Storage s " +
				"INNER JOIN M_AttributeSetInstance asi " +
				"   ON asi.M_AttributeSetInstance_ID = s.M_AttributeSetInstance_ID " +
				"WHERE s.M_Product_ID = ? " +
				"  AND UPPER(TRIM(asi.Lot)) = UPPER(TRIM(?)) " +
				"  AND asi.GuaranteeDate::date = ?::date " +
				"ORDER BY asi.M_AttributeSetInstance_ID DESC";

		// An exact match is product plus lot, with the lot trimmed and compared
		// case-insensitively, plus the same calendar day. Only ASIs present in M_Storage count,
		// and the highest ASI ID wins.
		int asiID = DB.getSQLValueEx(null, sqlExact, M_Product_ID, lot, guaranteeDate);

		if (asiID > 0) {
			// Both the custom ASI column and the standard one are set, so they stay in step.
			mTab.setValue("AJ_AttributeSetInstance_ID", Integer.valueOf(asiID));
			mTab.setValue("M_AttributeSetInstance_ID", Integer.valueOf(asiID));
			
			return "";
		}

		// 2) No se encontró coincidencia exacta → verificar si el lote existe con otra fecha
		final String sqlOtherDate = "SELECT asi.GuaranteeDate " +
				"FROM M_Storage s " +
				"INNER JOIN M_AttributeSetInstance asi " +
				"   ON asi.M_AttributeSetInstance_ID = s.M_AttributeSetInstance_ID " +
				"WHERE s.M_Product_ID = ? " +
				"  AND UPPER(TRIM(asi.Lot)) = UPPER(TRIM(?)) " +
				"  AND asi.GuaranteeDate IS NOT NULL " +
				"ORDER BY asi.M_AttributeSetInstance_ID DESC";

		// When the lot exists only under another date, both ASI fields are cleared and the message
		// names the stored date in dd/MM/yyyy format.
		Timestamp existingDate = DB.getSQLValueTSEx(null, sqlOtherDate, M_Product_ID, lot);

		if (existingDate != null) {
			// Borrar cualquier asignación previa de ASI (si el usuario había dejado algo antes)
			mTab.setValue("AJ_AttributeSetInstance_ID", null);
			mTab.setValue("M_AttributeSetInstance_ID", null);

			// Formatear la fecha que corresponde al lote ingresado
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String fechaCorrecta = sdf.format(existingDate);

			// Mostrar mensaje al usuario
			return "La fecha de vencimiento ingresada no es válida para el lote "
				+ lot + ". La fecha correcta para ese lote es " + fechaCorrecta + ".";
		}

		// 3) No existe coincidencia exacta ni mismo lote con otra fecha
		mTab.setValue("AJ_AttributeSetInstance_ID", null);
		mTab.setValue("M_AttributeSetInstance_ID", null);

		
		return "";
	}


//Cuenta contable para Charge	
	
	public String setAccountFromCharge (Properties ctx,int windowNo,GridTab mTab,GridField mField,Object value )
	{
		if (value==null || isCalloutActive())
	    	  return "";
		
	    String colName = mField.getColumnName();
	    if (!"C_Charge_ID".equals(colName))
	      return "";
	    
	   
	    Integer chargeId = (Integer)value;
	    if (chargeId == null || chargeId.intValue() <= 0)
	    {
	    	 
	    	return "";
	    }
	    
	    int C_AcctSchema_ID = Env.getContextAsInt(ctx, windowNo, "C_AcctSchema_ID");
	    if (C_AcctSchema_ID <= 0)
	    {
	        // When the window has no schema, the login-level schema from context is used.
	        C_AcctSchema_ID = Env.getContextAsInt(ctx,"$C_AcctSchema_ID");
	         
	    }
	    int C_ValidCombination_ID = 0;
	    
	   
	    
	    StringBuilder sql = new StringBuilder();
	    sql.append("SELECT ca.Ch_Expense_Acct ")
	       .append("FROM C_Charge_Acct ca ")
	       .append("WHERE ca.C_Charge_ID = ? ");
	    if (C_AcctSchema_ID > 0)
	    {
	      sql.append("AND ca.C_AcctSchema_ID = ? ");
	    }
	    // Without a schema filter, the lowest C_AcctSchema_ID wins when the charge has accounts in
	    // several schemas.
	    sql.append("ORDER BY ca.C_AcctSchema_ID ");// Si varios schemas con diferentes combinaciones
	   
	    
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    try
	    {
	      pstmt = DB.prepareStatement(sql.toString(),null);
	      pstmt.setInt(1, chargeId);
	      if(C_AcctSchema_ID > 0)
	      {
	        pstmt.setInt(2,C_AcctSchema_ID);
	      }
	      rs = pstmt.executeQuery();
	      if(rs.next())
	      {
	        C_ValidCombination_ID = rs.getInt(1);
	      }
	    }catch (Exception e)
	    {
	      log.severe(e.getMessage());
	    }
	    finally
	    {
	      DB.close(rs, pstmt);
	      rs = null;
	      pstmt = null;
	    }
	    
	    // Without an expense account every dimension field is cleared, so no values from a
	    // previous charge are left behind.
	    if (C_ValidCombination_ID <= 0)
	    {
	    	
	    	mTab.setValue("C_ValidCombination_ID", null);
	        mTab.setValue("Account_ID", null);
	        mTab.setValue("C_SubAcct_ID", null);
	        mTab.setValue("M_Product_ID", null);
	        mTab.setValue("C_BPartner_ID", null);
	        mTab.setValue("AD_OrgTrx_ID", null);
	        mTab.setValue("AD_Org_ID", null);
	        mTab.setValue("C_LocFrom_ID", null);
	        mTab.setValue("C_LocTo_ID", null);
	        mTab.setValue("C_SalesRegion_ID", null);
	        mTab.setValue("C_Project_ID", null);
	        mTab.setValue("C_Campaign_ID", null);
	        mTab.setValue("C_Activity_ID", null);
	        mTab.setValue("User1_ID", null);
	        mTab.setValue("User2_ID", null);
	        mTab.setValue("User3_ID", null);
	        mTab.setValue("User4_ID", null);
	        mTab.setValue("UserElement1_ID", null);
	        mTab.setValue("UserElement2_ID", null);

	        // Campo opcional de la ventana
	        if (mTab.getField("Alias_ValidCombination_ID") != null)
	          mTab.setValue("Alias_ValidCombination_ID", null);
	     
	    	return "";
	    }
	    
	    MAccount vc = new MAccount(ctx,C_ValidCombination_ID,null);
	    if (vc == null || vc.getC_ValidCombination_ID() <= 0)
	    {
	    	mTab.setValue("C_ValidCombination_ID", null);
	    	
	    	return "";
	    }
	    	
	    
	    mTab.setValue("C_ValidCombination_ID", Integer.valueOf(C_ValidCombination_ID));

	    if (mTab.getField("Alias_ValidCombination_ID") != null)
	        mTab.setValue("Alias_ValidCombination_ID", Integer.valueOf(C_ValidCombination_ID));

	    // A dimension stored as 0 on the combination is written as null, so the field shows empty
	    // rather than ID 0.
	    mTab.setValue("Account_ID", vc.getAccount_ID() != 0 ? vc.getAccount_ID() : null);
	    mTab.setValue("C_SubAcct_ID", vc.getC_SubAcct_ID() != 0 ? vc.getC_SubAcct_ID() : null);
	    mTab.setValue("M_Product_ID", vc.getM_Product_ID() != 0 ? vc.getM_Product_ID() : null);
	    mTab.setValue("C_BPartner_ID", vc.getC_BPartner_ID() != 0 ? vc.getC_BPartner_ID() : null);
	    mTab.setValue("AD_OrgTrx_ID", vc.getAD_OrgTrx_ID() != 0 ? vc.getAD_OrgTrx_ID() : null);
	    mTab.setValue("AD_Org_ID", vc.getAD_Org_ID() != 0 ? vc.getAD_Org_ID() : null);
	    
	    mTab.setValue("C_LocFrom_ID", vc.getC_LocFrom_ID() != 0 ? vc.getC_LocFrom_ID() : null);
	    mTab.setValue("C_LocTo_ID", vc.getC_LocTo_ID() != 0 ? vc.getC_LocTo_ID() : null);
	    mTab.setValue("C_SalesRegion_ID", vc.getC_SalesRegion_ID() != 0 ? vc.getC_SalesRegion_ID() : null);

	    mTab.setValue("C_Project_ID", vc.getC_Project_ID() != 0 ? vc.getC_Project_ID() : null);
	    mTab.setValue("C_Campaign_ID", vc.getC_Campaign_ID() != 0 ? vc.getC_Campaign_ID() : null);
	    mTab.setValue("C_Activity_ID", vc.getC_Activity_ID() != 0 ? vc.getC_Activity_ID() : null);

	    mTab.setValue("User1_ID", vc.getUser1_ID() != 0 ? vc.getUser1_ID() : null);
	    mTab.setValue("User2_ID", vc.getUser2_ID() != 0 ? vc.getUser2_ID() : null);
	    mTab.setValue("User3_ID", vc.getUser3_ID() != 0 ? vc.getUser3_ID() : null);
	    mTab.setValue("User4_ID", vc.getUser4_ID() != 0 ? vc.getUser4_ID() : null);

	    mTab.setValue("UserElement1_ID", vc.getUserElement1_ID() != 0 ? vc.getUserElement1_ID() : null);
	    mTab.setValue("UserElement2_ID", vc.getUserElement2_ID() != 0 ? vc.getUserElement2_ID() : null);
	    
	    
	      
	    return "";

	    
	    
	    
	}
	public String setPriceListFromProyect (Properties ctx,int windowNo,GridTab mTab,GridField mField,Object value )
	{
		
		int M_PriceList_ID = 0;
		if(mTab.getValue("C_Project_ID") != null)
		{
		    // The project's price list takes precedence; the business partner and context defaults
		    // are used only when the project gives none.
		    M_PriceList_ID = DB.getSQLValue(null, "SELECT M_PriceList_ID FROM C_Project WHERE C_Project_ID=?", mTab.getValue("C_Project_ID"));
		    if(M_PriceList_ID > 0)
		        mTab.setValue("M_PriceList_ID", M_PriceList_ID);
		}
		if(M_PriceList_ID == 0)
		{
		    if(mTab.getValue("C_BPartner_ID") != null)
		    {
		        MBPartner bp = MBPartner.get(ctx, (int)mTab.getValue("C_BPartner_ID"));
		        boolean IsSOTrx = "Y".equals(Env.getContext(ctx, windowNo, "IsSOTrx"));
		        // The partner's sales or purchase price list is chosen from the window's IsSOTrx
		        // context. A partner without one sets the field to 0.
		        M_PriceList_ID = IsSOTrx ? bp.getM_PriceList_ID() : bp.getPO_PriceList_ID();
		        mTab.setValue("M_PriceList_ID", M_PriceList_ID);
		    }else{
		        // With no partner, the login-level default price list from context is used when it
		        // is set.
		        int i = Env.getContextAsInt(ctx, "#M_PriceList_ID");
		        if(i != 0)
		            mTab.setValue("M_PriceList_ID", i);
		    }
		}

		return "";
	}
	/**
	 * Callout para calcular AJ_QtyHours
	 */
	public String calculateQtyHours(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
		Timestamp startTime = toTimestamp(mTab.getValue(COL_START_TIME));
		Timestamp endTime = toTimestamp(mTab.getValue(COL_END_TIME));
		
		if (startTime == null || endTime == null) {
			return null;
		}
		
		// Calcular diferencia en milisegundos
		long diffMillis = endTime.getTime() - startTime.getTime();
		
		// Si es negativo, significa que endTime es del día siguiente (cruza medianoche)
		if (diffMillis < 0) {
			// Agregar 24 horas en milisegundos (24 * 60 * 60 * 1000)
			diffMillis = diffMillis + (24 * 60 * 60 * 1000);
		}
		
		// Convertir milisegundos a horas: diffMillis / (1000 * 60 * 60)
		BigDecimal qtyHours = BigDecimal.valueOf(diffMillis)
				.divide(BigDecimal.valueOf(3_600_000L), 2, RoundingMode.HALF_UP);
		
		mTab.setValue(COL_QTY_HOURS, qtyHours);
		
		// Copiar también los valores a M_Production
		copyValuesToProduction(ctx, WindowNo, mTab);
		
		return null;
	}
	
	/**
	 * Callout para copiar valores cuando cambia Qty
	 */
	public String copyToProduction(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
		copyValuesToProduction(ctx, WindowNo, mTab);
		return null;
	}
	
	/**
	 * Copia AJ_QtyHours y Qty del tab actual a WorkingTime y NumberEmployees
	 * del tab padre (M_Production) y guarda el padre.
	 * 
	 * @param ctx Contexto
	 * @param WindowNo Número de ventana
	 * @param mTab GridTab actual
	 */
	private void copyValuesToProduction(Properties ctx, int WindowNo, GridTab mTab) {
		BigDecimal qtyHours = toBigDecimal(mTab.getValue(COL_QTY_HOURS));
		BigDecimal qtyEmployees = toBigDecimal(mTab.getValue(COL_QTY_EMPLOYEES));
		
		// Nothing is written to the parent when both values are empty. When only one is present,
		// just that one is copied.
		if (qtyHours == null && qtyEmployees == null) {
			return; // No hay valores para copiar
		}
		
		// Obtener el tab padre (M_Production)
		GridTab parentTab = mTab.getParentTab();
		if (parentTab == null) {
			return;
		}
		
		// Copiar valores a campos de M_Production
		if (qtyHours != null) {
			parentTab.setValue(COL_WORKING_TIME, qtyHours);
		}
		if (qtyEmployees != null) {
			parentTab.setValue(COL_NUMBER_EMPLOYEES, qtyEmployees);
		}
		
		// Guardar los cambios en el padre
		parentTab.dataSave(false);
		
	}
	
	/**
	 * Convierte un Object a Timestamp
	 */
	private Timestamp toTimestamp(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		}
		return null;
	}
	
	/**
	 * Convierte un Object a BigDecimal
	 */
	private BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Integer) {
			return BigDecimal.valueOf(((Integer) value).intValue());
		}
		if (value instanceof Long) {
			return BigDecimal.valueOf(((Long) value).longValue());
		}
		if (value instanceof Double) {
			// valueOf(double) goes through the double's string form, so 0.1 becomes 0.1 and not
			// its binary expansion.
			return BigDecimal.valueOf(((Double) value).doubleValue());
		}
		// A blank string counts as no value. A non-numeric string lets NumberFormatException
		// propagate to the caller.
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			return new BigDecimal((String) value);
		}
		return null;
	}
	
	/**
     * Este método sirve para tomar la información del socio de negocios y colocarlo en los datos del requerimiento.
     */
    public String loadBPartnerRequest(
            Properties ctx,
            int WindowNo,
            GridTab mTab,
            GridField mField,
            Object value
    ) {

        log.info(">>> CALL OUT loadBPartnerRequest EJECUTADO value=" + value);

        if (value == null)
            return "";

        int C_BPartner_ID = 0;

        // Numeric types such as BigDecimal are accepted as well as Integer. Other values are
        // parsed from text, and a parse failure is ignored.
        if (value instanceof Number) {
            C_BPartner_ID = ((Number) value).intValue();
        } else {
            try {
                C_BPartner_ID = Integer.parseInt(value.toString());
            } catch (Exception e) {
                return "";
            }
        }

        if (C_BPartner_ID <= 0)
            return "";

        MBPartner bp = new MBPartner(ctx, C_BPartner_ID, null);

        // A partner that cannot be loaded yields a user-facing message instead of an empty form.
        if (bp.get_ID() <= 0)
            return "No se encontró el Socio de Negocio seleccionado.";

        log.info(">>> BP encontrado: " + bp.getName());

        // =========================================================
        // Datos principales del socio de negocios
        // =========================================================
        setIfFieldExists(mTab, "C_BP_Group_ID", bp.getC_BP_Group_ID());
        setIfFieldExists(mTab, "Value", bp.getValue());
        setIfFieldExists(mTab, "TaxID", bp.getTaxID());
        setIfFieldExists(mTab, "Name", bp.getName());
        setIfFieldExists(mTab, "Name2", bp.getName2());
        setIfFieldExists(mTab, "Description", bp.getDescription());

        // =========================================================
        // Datos comerciales
        // =========================================================
        setIfFieldExists(mTab, "SOCreditStatus", bp.get_Value("SOCreditStatus"));
        setIfFieldExists(mTab, "SO_CreditLimit", bp.get_Value("SO_CreditLimit"));
        setIfFieldExists(mTab, "SO_CreditUsed", bp.get_Value("SO_CreditUsed"));
        setIfFieldExists(mTab, "TotalOpenBalance", bp.get_Value("TotalOpenBalance"));
        setIfFieldExists(mTab, "SO_CreditAvailable", bp.get_Value("SO_CreditAvailable"));

        int C_PaymentTerm_ID = bp.get_ValueAsInt("C_PaymentTerm_ID");
        if (C_PaymentTerm_ID > 0) {
            setIfFieldExists(mTab, "C_PaymentTerm_ID", C_PaymentTerm_ID);
        }

        int M_PriceList_ID = bp.get_ValueAsInt("M_PriceList_ID");
        if (M_PriceList_ID > 0) {
            setIfFieldExists(mTab, "M_PriceList_ID", M_PriceList_ID);
        }

        

        // =========================================================
        // Dirección principal
        // =========================================================
        loadBPartnerLocationRequest(ctx, mTab, C_BPartner_ID);

        // =========================================================
        // Contacto principal
        // =========================================================
        loadBPartnerContactRequest(ctx, mTab, C_BPartner_ID);

        return "";
    }

    // =========================================================
    // Dirección principal del socio de negocios
    // =========================================================
    private void loadBPartnerLocationRequest(
            Properties ctx,
            GridTab mTab,
            int C_BPartner_ID
    ) {

        // Bill-to addresses come first, then ship-to, then the lowest ID, so the choice is
        // deterministic.
        int C_BPartner_Location_ID = DB.getSQLValue(
                null,
                "SELECT C_BPartner_Location_ID " +
                        "FROM C_BPartner_Location " +
                        "WHERE C_BPartner_ID=? AND IsActive='Y' " +
                        "ORDER BY IsBillTo DESC, IsShipTo DESC, C_BPartner_Location_ID " +
                        "LIMIT 1",
                C_BPartner_ID
        );

        log.info(">>> C_BPartner_Location_ID=" + C_BPartner_Location_ID);

        if (C_BPartner_Location_ID <= 0)
            return;

        MBPartnerLocation bpl = new MBPartnerLocation(ctx, C_BPartner_Location_ID, null);

        setIfFieldExists(mTab, "C_BPartner_Location_ID", C_BPartner_Location_ID);
        if (bpl.getC_Location_ID() > 0)
            setIfFieldExists(mTab, "C_Location_ID", bpl.getC_Location_ID());

        setIfFieldExists(mTab, "LocationName", bpl.getName());
        setIfFieldExists(mTab, "LocationDescription", bpl.getDescription());

        int C_City_ID = bpl.get_ValueAsInt("C_City_ID");
        if (C_City_ID > 0)
            setIfFieldExists(mTab, "C_City_ID", C_City_ID);

        if (bpl.getLocation(false).getC_Region_ID() > 0)
            setIfFieldExists(mTab, "C_Region_ID", bpl.getLocation(false).getC_Region_ID());

        if (bpl.getLocation(false).getC_Country_ID() > 0)
            setIfFieldExists(mTab, "C_Country_ID", bpl.getLocation(false).getC_Country_ID());

        if (bpl.getC_Location_ID() <= 0)
            return;

        MLocation loc = new MLocation(ctx, bpl.getC_Location_ID(), null);

        setIfFieldExists(mTab, "Address1", loc.getAddress1());
        setIfFieldExists(mTab, "Address2", loc.getAddress2());
        setIfFieldExists(mTab, "Postal", loc.getPostal());
    }

    // =========================================================
    // Contacto principal del socio de negocios
    // =========================================================
    private void loadBPartnerContactRequest(
            Properties ctx,
            GridTab mTab,
            int C_BPartner_ID
    ) {

        // The contact chosen is the active user with the lowest ID for this partner.
        int AD_User_ID = DB.getSQLValue(
                null,
                "SELECT AD_User_ID " +
                        "FROM AD_User " +
                        "WHERE C_BPartner_ID=? AND IsActive='Y' " +
                        "ORDER BY AD_User_ID " +
                        "LIMIT 1",
                C_BPartner_ID
        );

        log.info(">>> AD_User_ID contacto=" + AD_User_ID);

        if (AD_User_ID <= 0)
            return;

        MUser user = new MUser(ctx, AD_User_ID, null);

        setIfFieldExists(mTab, "AD_User_ID", AD_User_ID);
        setIfFieldExists(mTab, "ContactName", user.getName());
        setIfFieldExists(mTab, "EMail", user.getEMail());

        if (user.getPhone() != null)
            setIfFieldExists(mTab, "Phone", user.getPhone());

        if (user.getPhone2() != null)
            setIfFieldExists(mTab, "Phone2", user.getPhone2());
    }

    // =========================================================
    // Método seguro para no romper si un campo no existe
    // =========================================================
    private void setIfFieldExists(
            GridTab mTab,
            String columnName,
            Object value
    ) {

        // Null values are skipped, so fields already filled in are kept when the partner has no
        // data for them.
        if (value == null)
            return;

        // Columns missing from the tab are only logged, so the same callout can serve tabs with
        // different layouts.
        if (mTab.getField(columnName) == null) {
            log.info(">>> Campo no existe en pestaña: " + columnName);
            return;
        }

        mTab.setValue(columnName, value);
    }

	public String loadDocumentNoFromDocType(
        Properties ctx,
        int WindowNo,
        GridTab mTab,
        GridField mField,
        Object value
) {

        if (value == null)
                return "";

        int C_DocType_ID = ((Number)value).intValue();

        if (C_DocType_ID <= 0)
        {
                // A zero document type clears DocumentNo.
                mTab.setValue("DocumentNo", null);
                return "";
        }

        MDocType docType =
                MDocType.get(ctx, C_DocType_ID);

        if (docType == null || docType.get_ID() <= 0)
                return "";

        // seguir malla: DocType.Name => DocumentNo
        mTab.setValue("DocumentNo", docType.getName());

        return "";
}


public String loadProductBOMFromDocType(
        Properties ctx,
        int WindowNo,
        GridTab mTab,
        GridField mField,
        Object value
) {

        // limpiar siempre
        mTab.setValue("PP_Product_BOM_ID", null);

        if (value == null)
                return "";

        int C_DocType_ID = ((Number)value).intValue();

        if (C_DocType_ID <= 0)
                return "";

        Object productValue = mTab.getValue("M_Product_ID");

        if (!(productValue instanceof Number))
                return "Primero debe seleccionar el producto a producir";

        int M_Product_ID = ((Number)productValue).intValue();

        if (M_Product_ID <= 0)
                return "Primero debe seleccionar el producto a producir";

        MPPProductBOM productBOM =
                new Query(
                        ctx,
                        "PP_Product_BOM",
                        "C_DocType_ID=? AND M_Product_ID=? AND IsActive='Y'",
                        null
                )
                .setParameters(C_DocType_ID, M_Product_ID)
                .setClient_ID()
                .setOrderBy("CASE WHEN IsDefault='Y' THEN 0 ELSE 1 END, PP_Product_BOM_ID ASC")
                .first();

        if (productBOM == null || productBOM.get_ID() <= 0)
        {
                // Fallback: the product's default recipe, whatever its document type.
                productBOM =
                new Query(
                        ctx,
                        "PP_Product_BOM",
                        "M_Product_ID=? AND IsDefault='Y' AND IsActive='Y'",
                        null
                )
                .setParameters(M_Product_ID)
                .setClient_ID()
                .setOrderBy("PP_Product_BOM_ID ASC")
                .first();
        }

        if (productBOM != null && productBOM.get_ID() > 0)
        {
                mTab.setValue("PP_Product_BOM_ID",
                        productBOM.getPP_Product_BOM_ID());
                return "";
        }

        // Only this path returns a message; an empty or zero document type returns silently.
        return "No se encontró una receta activa para el producto seleccionado, ni una receta marcada como predeterminada";
}

}
