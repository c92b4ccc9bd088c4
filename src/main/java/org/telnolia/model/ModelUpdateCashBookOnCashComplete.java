package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MCash;
import org.compiere.model.MCashBook;
import org.compiere.model.MClient;
import org.compiere.model.MRefList;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Allows one open (draft or in-progress) cash journal per cash book. A new journal starts from the
 * book's stored EndingBalance, and that balance is updated whenever a journal completes.
 */
public class ModelUpdateCashBookOnCashComplete implements ModelValidator {

	// Logger para registrar todo lo que hace el programa
	private static CLogger log = CLogger.getCLogger(ModelUpdateCashBookOnCashComplete.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		engine.addModelChange("C_Cash", this);
		engine.addDocValidate("C_Cash", this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		/**
		 * Si type
		 * TYPE_BEFORE_NEW : antes de crear el type
		 * TYPE_BEFORE_CHANGE : antes de actualizar un type
		 * TYPE_BEFORE_DELETE : antes de borrar un type
		 * TYPE_AFTER_NEW : despues de crear el type
		 * TYPE_AFTER_CHANGE : despues de actualizar un type
		 * TYPE_AFTER_DELETE : despues de borrar un type
		 */
		if (!(po instanceof MCash)) {
			return null;
		}

		MCash cash = (MCash) po;
		Properties ctx = cash.getCtx();
		String trxName = cash.get_TrxName();

		// Runs before both insert and update, so the check covers moving a record to another cash
		// book as well as creating one.
		if (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) {

			int cashBookId = cash.getC_CashBook_ID();
			if (cashBookId > 0) {
				String docStatus = cash.getDocStatus();
				// An empty status is treated as draft, which is the state of a record being
				// created.
				if (docStatus == null || docStatus.isEmpty())
					docStatus = MCash.DOCSTATUS_Drafted;

				// Validar solo si va a quedar abierta (DR / IP)
				if (MCash.DOCSTATUS_Drafted.equals(docStatus) || MCash.DOCSTATUS_InProgress.equals(docStatus)) {

					// Any other active draft or in-progress journal in the same book and client
					// blocks the save. Only the most recently updated one is named in the message.
					String sql = "SELECT C_Cash_ID, Name, DocStatus " + "FROM C_Cash "
							+ "WHERE AD_Client_ID=? AND IsActive='Y' " + "AND C_CashBook_ID=? "
							+ "AND DocStatus IN ('DR','IP') " + "AND C_Cash_ID<>? "
							+ "ORDER BY Updated DESC LIMIT 1";

					PreparedStatement ps = null;
					ResultSet rs = null;

					try {
						ps = DB.prepareStatement(sql, trxName);
						ps.setInt(1, Env.getAD_Client_ID(ctx));
						ps.setInt(2, cashBookId);
						// On create the ID is 0, which matches no existing row, so no real journal
						// is excluded.
						ps.setInt(3, cash.getC_Cash_ID()); // 0 en create => no afecta

						rs = ps.executeQuery();
						if (rs.next()) {
							int otherId = rs.getInt(1);
							String namedoc = rs.getString(2);
							String otherStatus = rs.getString(3); // DR o IP

							String statusName = MRefList.getListName(ctx, MCash.DOCSTATUS_AD_Reference_ID, otherStatus);

							return "Ya existe una caja en estado " + statusName + " para esta Caja Menor (Nombre="
									+ namedoc + ", C_Cash_ID=" + otherId
									+ "). Debe completar/cerrar o revertir esa caja antes de crear otra.";
						}
					} finally {
						DB.close(rs, ps);
					}
				}
			}

			// 2) Inicializar BeginningBalance SOLO en creación, usando CashBook.EndingBalance como
			// referencia
			if (type == TYPE_BEFORE_NEW) {

				if (cash.getC_CashBook_ID() > 0) {

					MCashBook cb = new MCashBook(po.getCtx(), cash.getC_CashBook_ID(), trxName);

					BigDecimal end = (BigDecimal) cb.get_Value("EndingBalance");

					cash.setBeginningBalance(end != null ? end : Env.ZERO);

					log.info("Init BeginningBalance (NEW) desde CashBook.EndingBalance: " + cash.getBeginningBalance());
				}
			}
		}

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (!(po instanceof MCash))
			return null; // solo aplicar a Caja Menor
		/**
		 * Timing
		 * TIMING_BEFORE_PREPARE : antes de preparar el documento
		 * TIMING_AFTER_PREPARE : despues de preparar el documento
		 * TIMING_BEFORE_COMPLETE : antes de completar el documento
		 * TIMING_AFTER_COMPLETE : despues de completar el documento
		 * TIMING_BEFORE_VOID : antes de anular el documento
		 * TIMING_AFTER_VOID : despues de anular el documento
		 * TIMING_BEFORE_CLOSE : antes de cerrar el documento
		 * TIMING_AFTER_CLOSE : despues de cerrar el documento
		 * TIMING_BEFORE_REVERSECORRECT : antes de revertir (correccion)
		 * TIMING_AFTER_REVERSECORRECT : despues de revertir (correccion)
		 * TIMING_BEFORE_REVERSEACCRUAL : antes de revertir (acumulacion)
		 * TIMING_AFTER_REVERSEACCRUAL : despues de revertir (acumulacion)
		 * TIMING_BEFORE_REACTIVATE : antes de re-abrir un documento
		 * TIMING_AFTER_REACTIVATE : despues de re-abrir un documento
		 */
		if (timing != TIMING_AFTER_COMPLETE) {
			return null;
		}

		MCash cash = (MCash) po;
		String trxName = cash.get_TrxName();

		int cashBookId = cash.getC_CashBook_ID();
		if (cashBookId <= 0) {
			return null;
		}

		BigDecimal ending = cash.getEndingBalance();
		if (ending == null)
			ending = Env.ZERO;

		// Carries this journal's ending balance (zero if null) to the cash book, where the next
		// journal's BeginningBalance is read from.
		MCashBook cb = new MCashBook(Env.getCtx(), cashBookId, trxName);
		cb.set_ValueOfColumn("EndingBalance", ending);
		cb.saveEx(trxName);

		log.info("C_Cash completed -> C_CashBook_ID=" + cashBookId + " EndingBalance=" + ending);
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
