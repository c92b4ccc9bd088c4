/*
 * Runs one of three operations on a completed payment taken from the process record: protest,
 * document change or split. prepare reads the operation code and split amount, and doIt checks
 * status and reconciliation before dispatching. Protest and document change create one payment for
 * the part of the original amount not yet covered by non-voided, non-reversed payments that
 * reference it. Split creates payments of at most the split amount until that remainder is used
 * up. Every path attaches a charge found by exact name within the client and marks the original
 * reconciled after saving.
 */
package org.telnolia.process.financial;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.MCharge;
import org.compiere.model.MPayment;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * Procesa operaciones sobre pagos: protesto, cambio de documento y división de pagos.
 *
 */
public class EKProcessPaymentOperation extends SvrProcess {
	/* Parametros */
	private int		p_C_Payment_ID; 
	private String 	p_OperationType;
	/**
	 * Only read by the split operation, which rejects null, zero or negative values.
	 */
	private BigDecimal p_SplitAmount; // monto máximo por segmento
	
	@Override
	protected void prepare() {
		ProcessInfoParameter[] params = getParameter();
		for (ProcessInfoParameter param : params) {
			// Parameter names are matched case-insensitively, and any other parameter is ignored.
			if ("AJF_OperationType".equalsIgnoreCase(param.getParameterName()))
				p_OperationType = (String) param.getParameter();
			else if ("SplitAmount".equalsIgnoreCase(param.getParameterName())) 
				p_SplitAmount = (BigDecimal) param.getParameter();
		}
		// The process must be launched from a payment record, whose ID becomes the original
		// payment.
		p_C_Payment_ID = getRecord_ID();
	}
	
	@Override
	protected String doIt() throws Exception {
		MPayment original = new MPayment(getCtx(), p_C_Payment_ID, get_TrxName());
		if (original.get_ID() <= 0)
			throw new AdempiereUserError("No se encontró el pago original");

		if (!original.getDocStatus().equals("CO"))
			throw new AdempiereUserError("El pago no está completo.");
			
		switch (p_OperationType) {
		case "PR":
			// Protest requires a reconciled payment, while the other two operations require an
			// unreconciled one.
			if (!original.isReconciled())
				throw new AdempiereUserError("El pago debe estar depositado para protesto");
			return createCustomerAdjustment(original, "Protesto");
			
		case "CD":
			if (original.isReconciled())
				throw new AdempiereUserError("El pago no debe estar depositado para cambio de documento");
			return createCustomerAdjustment(original, "Cambio de documento");

		case "DP":
			if (original.isReconciled())
				throw new AdempiereUserError("El pago no debe estar depositado para division de pagos");
			return splitPayment(original, "Division de pago");

		default:
			throw new AdempiereUserError("Operación no reconocida");
		}
	}

	private String createCustomerAdjustment(MPayment original, String chargeName) throws AdempiereUserError {
		// Adds up the amounts of live payments whose Ref_Payment_ID points at the original; the
		// new payment below sets that same link, so a rerun sees it.
		BigDecimal allocated = DB.getSQLValueBD(get_TrxName(),
				"SELECT COALESCE(SUM(payamt), 0) "
				+ "FROM c_payment "
				+ "WHERE DocStatus not in ('VO','RE') AND ref_payment_id = ?",
				original.getC_Payment_ID());

		// Example: original 1000 with 300 already referenced gives a new payment of 700.
		BigDecimal diff = original.getPayAmt().subtract(allocated);
		// Returns a message instead of raising an error when nothing is left to cover.
		if (diff.compareTo(BigDecimal.ZERO) <= 0)
			return "No hay monto restante por generar";

		MPayment newPay = new MPayment(getCtx(), 0, get_TrxName());
		newPay.setAD_Org_ID(original.getAD_Org_ID());
		newPay.setC_BPartner_ID(original.getC_BPartner_ID());
		newPay.setC_BankAccount_ID(original.getC_BankAccount_ID());
		newPay.setTenderType(original.getTenderType());
		newPay.setC_Currency_ID(original.getC_Currency_ID());
		newPay.setIsReceipt(original.isReceipt());
		newPay.setPayAmt(diff);
		newPay.setDateTrx(new Timestamp(System.currentTimeMillis()));
		newPay.setDateAcct(newPay.getDateTrx());
		newPay.setRef_Payment_ID(original.getC_Payment_ID());
		newPay.setDescription(chargeName + " generado desde pago " + original.getDocumentNo());

		MCharge charge = getCharge(chargeName);
		newPay.setC_Charge_ID(charge.getC_Charge_ID());

		newPay.saveEx();
		
		// Once the original is reconciled, a later document change or split on it is refused by
		// the checks in doIt.
		original.setIsReconciled(true);
		original.saveEx();
		
		return "Pago generado: " + newPay.getDocumentNo();
	}
	
	private String splitPayment(MPayment original, String chargeName) throws AdempiereUserError {
	    if (p_SplitAmount == null || p_SplitAmount.compareTo(BigDecimal.ZERO) <= 0)
	        throw new AdempiereUserError("Debe indicar un monto máximo válido para segmentación");

	    BigDecimal alreadySplit = DB.getSQLValueBD(get_TrxName(),
	        "SELECT COALESCE(SUM(payamt), 0) FROM C_Payment " +
	        "WHERE ref_payment_id = ? " +
	        "	AND ad_client_id = ? " +
	        "	AND docstatus NOT IN ('VO','RE')",
	        original.getC_Payment_ID(), getAD_Client_ID());
	    // Falls back to zero if the query gives null.
	    if (alreadySplit == null)
	        alreadySplit = BigDecimal.ZERO;

	    // Split payments made earlier count against the original amount, so the loop only covers
	    // what is still open.
	    BigDecimal remaining = original.getPayAmt().subtract(alreadySplit);
	    if (remaining.compareTo(BigDecimal.ZERO) <= 0)
	        throw new AdempiereUserError("Este pago ya ha sido completamente segmentado. No se puede volver a dividir.");

	    int count = 0;
	    List<MPayment> payments = new ArrayList<>();
	    
	    // Example: 2500 remaining with a split amount of 1000 yields payments of 1000, 1000 and
	    // 500, so count is 3. The loop ends because each pass subtracts a positive amount.
	    while (remaining.compareTo(BigDecimal.ZERO) > 0) {
	        BigDecimal current = remaining.min(p_SplitAmount);

	        MPayment newPay = new MPayment(getCtx(), 0, get_TrxName());
	        newPay.setAD_Org_ID(original.getAD_Org_ID());
	        newPay.setC_BPartner_ID(original.getC_BPartner_ID());
	        newPay.setC_BankAccount_ID(original.getC_BankAccount_ID());
	        newPay.setTenderType(original.getTenderType());
	        newPay.setIsReceipt(original.isReceipt());
	        newPay.setC_Currency_ID(original.getC_Currency_ID());
	        newPay.setPayAmt(current);
	        newPay.setDateTrx(new Timestamp(System.currentTimeMillis()));
	        newPay.setDateAcct(newPay.getDateTrx());
	        newPay.setRef_Payment_ID(original.getC_Payment_ID());
	        newPay.setDescription("Segmentación de pago desde " + original.getDocumentNo());

	        // The charge is looked up again on each pass, always with the same name.
	        MCharge charge = getCharge(chargeName);
	        newPay.setC_Charge_ID(charge.getC_Charge_ID());

	        newPay.saveEx();
	        payments.add(newPay);

	        remaining = remaining.subtract(current);
	        count++;
	    }
	    
	    // The original is saved only after every segment has been saved.
	    original.setIsReconciled(true);
	    original.saveEx();

	    return count + " pagos generados por segmentación.";
	}
	
	/**
	 * Obtiene el cargo por su nombre, asegurándose de validar el AD_Client_ID en el WHERE.
	 *
	 * @param name Nombre del cargo.
	 * @return MCharge encontrado.
	 * @throws AdempiereUserError si no se encuentra o si hay múltiples resultados.
	 */
	private MCharge getCharge(String name) throws AdempiereUserError {
		// The name must match exactly and is restricted to the current client.
		List<MCharge> charges = new Query(getCtx(), MCharge.Table_Name,
				"name = ? AND AD_Client_ID = ?", get_TrxName())
				.setParameters(name, getAD_Client_ID())
				.list();

		if (charges.isEmpty())
			throw new AdempiereUserError("No se encontró un cargo con nombre: " + name);

		// More than one match is rejected so the charge choice is never arbitrary.
		if (charges.size() > 1)
			throw new AdempiereUserError("Se encontraron múltiples cargos con el nombre: " + name +
					". Por favor asegúrese de que sea único para este cliente.");

		return charges.get(0);
	}
}
