/*
 * Builds bank statement lines from the journal lines of a completed GL journal that post to
 * accounts linked to a bank account. docValidate reacts only to the after-complete event and uses
 * the IsECBGenerated column to avoid processing a journal twice. generateECB groups the lines by
 * bank account and, for each bank account, reuses the newest active draft statement of the
 * journal's organization or creates a new one. It then appends one statement line per journal line
 * and links the two records to each other. The flag is set only when at least one statement line
 * was written.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.MClient;
import org.compiere.model.MJournal;
import org.compiere.model.MJournalLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelGLToBankStmtValidator implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelGLToBankStmtValidator.class);
    /**
     * Set from the client in initialize, and -1 for a global registration.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else
            log.info("Initializing global validator: " + toString());

        engine.addDocValidate(MJournal.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        // Only a completed journal is processed; every other timing, and every non-journal object,
        // returns without action.
        if (!(po instanceof MJournal) || timing != ModelValidator.TIMING_AFTER_COMPLETE)
            return null;

        MJournal journal = (MJournal) po;

        // Evitar duplicados
        if ("Y".equals(journal.get_ValueAsString("IsECBGenerated")))
            return null;

        // The flag is saved only if generateECB reports inserted lines, so a journal with no bank
        // accounts is looked at again on a later completion. Any exception is logged and its
        // message is returned to the document action.
        try {
            if (generateECB(journal)) {
                journal.set_ValueOfColumn("IsECBGenerated", "Y");
                journal.saveEx();
            }
        } catch (Exception e) {
            log.saveError("Error", e);
            return "No se pudo generar el/los ECB: " + e.getMessage();
        }
        return null;
    }

    /**
     * Returns true only when at least one statement line was saved; it returns false when no
     * journal line's account has a C_BankAccount_ID.
     */
    private boolean generateECB(MJournal journal) {
        String trxName = journal.get_TrxName();
        Properties ctx = journal.getCtx();

        final String descBase =
                (journal.getDescription() != null && !journal.getDescription().trim().isEmpty())
                        ? journal.getDescription()
                        : ("Diario " + journal.getDocumentNo());

        // Agrupar las líneas por cuenta bancaria, consultada a partir de la cuenta contable
        Map<Integer, List<MJournalLine>> byBank = new LinkedHashMap<>();

        // Each line's account is looked up in C_ElementValue; lines whose account has no positive
        // bank account ID are left out of every statement.
        for (MJournalLine jl : journal.getLines(false)) {
            // Buscar en C_ElementValue la cuenta bancaria asociada
            int bankID = DB.getSQLValue(trxName,
                    "SELECT C_BankAccount_ID FROM C_ElementValue WHERE C_ElementValue_ID=?",
                    jl.getAccount_ID());

            if (bankID > 0) {
                // The LinkedHashMap keeps bank accounts in the order their first line appears in
                // the journal, which sets the order in which statements are handled.
                byBank.computeIfAbsent(bankID, k -> new ArrayList<>()).add(jl);
            }
        }

        if (byBank.isEmpty()) {
            log.warning("El asiento no contiene cuentas bancarias; no se genera ECB");
            return false;
        }

        // Crear un ECB por cada cuenta bancaria con movimientos
        boolean seInsertoAlgo = false;
        for (Map.Entry<Integer, List<MJournalLine>> entry : byBank.entrySet()) {
            int bankID = entry.getKey();
            List<MJournalLine> lines = entry.getValue();

            // The newest draft (highest ID) for the same bank account and organization is reused,
            // so several journals can add lines to one open statement.
            MBankStatement ecb = new Query(ctx, "C_BankStatement",
                    "C_BankAccount_ID=? AND AD_Org_ID=? AND DocStatus='DR' AND IsActive='Y'",
                    trxName) // Buscar un estado de cuenta en borrador para el mismo banco y organización
                    .setParameters(bankID, journal.getAD_Org_ID())
                    .setOrderBy("C_BankStatement_ID DESC") // tomar el más reciente
                    .first();
            if (ecb == null) {
                ecb = new MBankStatement(ctx, 0, trxName);
                ecb.setAD_Org_ID(journal.getAD_Org_ID());
                ecb.setC_BankAccount_ID(bankID);

                ecb.setStatementDate(journal.getDateAcct());
                String hdrDesc = "Creado desde AC " + journal.getDocumentNo()
                        + " (GL_Journal_ID=" + journal.get_ID() + ")";
                ecb.setDescription(hdrDesc);
                ecb.saveEx();
            } else {
                log.info("Usando ECB existente en borrador: " + ecb.getDocumentNo() + " (ID=" + ecb.get_ID() + ")");

                String extraDesc = " Nuevo AC " + journal.getDocumentNo() + " (GL_Journal_ID=" + journal.get_ID() + ")";
                // A null existing description is treated as empty before this journal's note is
                // appended.
                String nuevaDescripcion = (ecb.getDescription() != null ? ecb.getDescription() : "") + extraDesc;
                ecb.setDescription(nuevaDescripcion);
                ecb.saveEx();
            }


            // Determinar siguiente número de línea
            int lineNo = DB.getSQLValue(trxName,
                    "SELECT COALESCE(MAX(Line),0)+10 FROM C_BankStatementLine WHERE C_BankStatement_ID=?",
                    ecb.get_ID());

            // Obtener el C_Charge_ID desde la configuración del sistema para cargar valor por defecto en el ECB
            int defaultChargeID = MSysConfig.getIntValue(
                    "EK_BANK_FROM_GLJournal",
                    0, // valor por defecto si no existe la regla
                    journal.getAD_Client_ID() // cliente del asiento
            );

            // Line numbers continue from the statement's current maximum in steps of 10. For
            // example, if the existing maximum is 30, new lines get 40, 50, and so on; an empty
            // statement starts at 10.
            for (MJournalLine jl : lines) {
                MBankStatementLine sl = new MBankStatementLine(ecb);
                sl.setLine(lineNo);

                sl.setDescription(
                        (jl.getDescription() != null && !jl.getDescription().trim().isEmpty())
                                ? jl.getDescription()
                                : descBase
                );

                // The signed amount is debit minus credit. For example, Dr 500 gives 500, and Cr
                // 200 gives -200.
                BigDecimal amt = jl.getAmtAcctDr().subtract(jl.getAmtAcctCr());
                sl.setStmtAmt(amt);

                // Cargo por defecto configurado en sysconfig
                if (defaultChargeID > 0) {
                    sl.setC_Charge_ID(defaultChargeID);
                }

                // Vincular la línea del ECB con la línea del asiento
                sl.set_ValueOfColumn("GL_JournalLine_ID", jl.get_ID());
                // The journal line stores the statement ID and the statement line stores the
                // journal line ID. The journal line is saved before the statement line, and both
                // saves happen in the journal's transaction.
                jl.set_ValueOfColumn("C_BankStatement_ID", ecb.get_ID());
                jl.saveEx();

                sl.saveEx();
                lineNo += 10;
                seInsertoAlgo = true;
            }
        }
        return seInsertoAlgo;
    }

    /**
     * Returns -1 when the validator was registered globally.
     */
    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }
}
