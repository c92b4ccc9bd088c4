package org.telnolia.process.financial;

import java.sql.Timestamp;

import org.compiere.model.MBankAccount;
import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.MPayment;
import org.compiere.model.MRole;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/*
 * Proceso Protested.
 * Agrega una línea al estado de cuenta no procesado (si lo hay) de la cuenta bancaria del pago;
 *  de lo contrario crea un nuevo estado de cuenta y lo completa.
 * La descripcion debe ser "Protesto del pago N°" + documentNo
 * El monto debe ser el negativo del monto del pago
 * Se debe agregar el cargo "Cargo Cheque Protestado" a la línea del estado de cuenta.
 */
public class EKProcessProtested extends SvrProcess {
	/* Parametros */
	private int		p_C_Payment_ID; // puede ser recibo o egreso
	
	
	/**
	 * The payment is the record the process runs on. It may be a receipt or a disbursement.
	 */
	@Override
	protected void prepare() {
		p_C_Payment_ID = getRecord_ID();
	}
	
	@Override
	protected String doIt() throws Exception {
		MPayment p = new MPayment(getCtx(), p_C_Payment_ID, get_TrxName());
		// Only completed, reconciled cheques that are not yet protested get through.
		// AJF_IsProtested blocks a second run.
		if (!"K".equals(p.getTenderType()))
			throw new AdempiereUserError("Solo se pueden protestar pagos tipo cheque");
		if (!p.getDocStatus().equals("CO"))
			throw new AdempiereUserError("Pago no está completo");
		if (p.get_ValueAsBoolean("AJF_IsProtested"))
			throw new AdempiereUserError("Pago ya está protestado");
		if (!p.isReconciled())
			throw new AdempiereUserError("Pago aun no esta conciliado");
		// encontremos "Cargo Cheque Protestado"
		StringBuffer sql_b = new StringBuffer("SELECT MAX(c.C_Charge_ID)"
			+ " FROM C_Charge c"
			+ " WHERE LOWER(c.Name) LIKE '%cheque%protest%'");
		// Add also user access levels.
		sql_b = new StringBuffer (MRole.getDefault(Env.getCtx(), false)
			.addAccessSQL(sql_b.toString(), "c",
					true, false));
		String sql = sql_b.toString();
		int charge_id = DB.getSQLValue(get_TrxName(), sql); 
		if (charge_id <= 0)
			throw new AdempiereUserError("Cargo Cheque Protestado no encontrado");
		// The flag and OpenAmt are saved before the statement work. Everything runs in the process
		// transaction.
		p.set_CustomColumn("AJF_IsProtested", true);
		p.set_CustomColumn("OpenAmt", p.getPayAmt());
		p.saveEx();
		// crear la línea de estado de cuenta en estado de cuenta abierto del banco
		MBankStatement bsAbierto = getBankStatementAbierto(p.getC_BankAccount_ID());
		// A new statement is completed at the end. An open statement found here is left for the
		// user to complete.
		boolean seVaACrearNuevo = (bsAbierto == null);
		if (seVaACrearNuevo) {
			// Loaded in the process transaction, which the new statement and its line then share.
			MBankAccount account = new MBankAccount(getCtx(), p.getC_BankAccount_ID(), get_TrxName());
			bsAbierto = new MBankStatement(account);
			bsAbierto.saveEx();
		}
		// ya existe ahora se crea la línea en él.
		bsAbierto.setDescription((bsAbierto.getDescription() == null? "": bsAbierto.getDescription() + "-") + "Protesto del pago N°" + p.getDocumentNo());
		bsAbierto.saveEx();
		MBankStatementLine bsl = new MBankStatementLine(bsAbierto);
		Timestamp fecha_hoy = new Timestamp(System.currentTimeMillis());
		// The line has no payment, only the charge, so it posts the negative of PayAmt against
		// that charge. For example, a cheque for 500 gives a line of -500.
		bsl.setC_Payment_ID(0);
		bsl.setChargeAmt(p.getPayAmt().negate());
		bsl.setStmtAmt(p.getPayAmt().negate());
		bsl.setDateAcct(fecha_hoy);
		bsl.setStatementLineDate(fecha_hoy);
		bsl.setC_Charge_ID(charge_id);
		bsl.setDescription("Protesto del pago N°" + p.getDocumentNo());
		bsl.saveEx();
		if (seVaACrearNuevo) {
			// The statement is reloaded from the line's ID so it is completed with the totals as
			// saved after the line was added.
			MBankStatement bs = new MBankStatement(getCtx(), bsl.getC_BankStatement_ID(), get_TrxName());
			bs.setStatementDate(fecha_hoy);
			if (!bs.processIt("CO")) {
				throw new AdempiereUserError("No se pudo completar el nuevo estado de cuenta: " + bs.getProcessMsg());
			}
			bs.saveEx();
			
			return "Se creó y completó nuevo estado de cuenta: " + bs.getDocumentNo();
		}
		return "Se agregó línea de protesto en estado de cuenta existente: " + bsl.getC_BankStatement().getDocumentNo();
	}
	
	/*
	 * Devuelve el estado de cuenta abierto (o sea no procesado) más reciente para la cuenta bancaria
	 */
	private MBankStatement getBankStatementAbierto(int C_BankAccount_ID) {
		// Only draft or in-progress statements that are not processed count as open. The latest
		// StatementDate is used when several exist.
		String whereClause = "C_BankAccount_ID = ? AND DocStatus IN ('DR','IP') AND Processed = 'N'";

		return new Query(getCtx(), MBankStatement.Table_Name, whereClause, get_TrxName())
				.setParameters(C_BankAccount_ID)
				.setOrderBy("StatementDate DESC")
				.firstOnly();
	}
}
