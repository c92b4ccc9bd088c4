/*
 * Fills the User1_ID dimension, called cost center in the file's messages, on orders and on
 * invoices. Before an order is saved, the sales rep's User1_ID is copied into it when the order
 * has none. Before an invoice completes, the header gets the business partner's value, or else the
 * logged-in user's. Each line gets its charge's value or its product's accounting value, then the
 * partner's, then the user's. setCostCenter never overwrites a value already set, and a record is
 * saved only when it wrote one. Any failure returns a message that stops the completion.
 */
package org.telnolia.model;

import org.compiere.model.MBPartner;
import org.compiere.model.MCharge;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MUser;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelCopyUser1 implements ModelValidator  {

	private static CLogger log = CLogger.getCLogger(EKModelCopyUser1.class);
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// Orders are watched through model changes and invoices only through document events, so
		// each hook sees just one record type.
		engine.addModelChange(MOrder.Table_Name, this);
		engine.addDocValidate(MInvoice.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		log.info("Type="+type);
		if (type==ModelValidator.TYPE_BEFORE_NEW || type==ModelValidator.TYPE_BEFORE_CHANGE)
		{
			if (po instanceof MOrder){
				copyUser1((MOrder)po);
			}
		}
		return null;
	}

	private void copyUser1(MOrder order) {
		
		// Without a sales rep nothing is copied.
		if(order.getSalesRep_ID()<=0)
			return;
		// Se obtiene el representante de ventas del pedido.
		MUser user = MUser.get(order.getCtx(),order.getSalesRep_ID());
		// get_ValueAsInt gives 0 when the user has no User1_ID, and the test below then skips the
		// assignment.
		int costCenterID = user.get_ValueAsInt("User1_ID");
		
		// A value already on the order wins over the sales rep's.
		if(costCenterID>0 && order.getUser1_ID()<=0)
			order.setUser1_ID(costCenterID);
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (!(po instanceof MInvoice))
			return null;

		return setInvoiceCostCenter((MInvoice) po, timing);
	}

	private String setInvoiceCostCenter(MInvoice invoice, int timing) {
		// Only the before-complete event does anything; every other timing returns null.
		if (timing != ModelValidator.TIMING_BEFORE_COMPLETE)
			return null;

		String trxName = invoice.get_TrxName();

		try {
			// Both fallback values are looked up once and reused for the header and for every
			// line.
			int bpCostCenterID = getBPartnerCostCenter(invoice);
			int connectedUserCostCenterID = getConnectedUserCostCenter(invoice);

			// cabecera: primero tercero, si no existe usa el usuario connectado
			int headerCostCenterID = bpCostCenterID > 0 ? bpCostCenterID
					: connectedUserCostCenterID;

			// The header is saved only when setCostCenter actually wrote a value.
			if (setCostCenter(invoice, headerCostCenterID))
				invoice.saveEx(trxName);

			MInvoiceLine[] lines = invoice.getLines();

			for (MInvoiceLine line : lines) {
				// Example: a product line with no product accounting value, partner value 0 and
				// user value 7 ends up with 7.
				int lineCostCenterID = getLineCostCenter(
						invoice,
						line,
						bpCostCenterID,
						connectedUserCostCenterID
				);

				if (setCostCenter(line, lineCostCenterID))
					line.saveEx(trxName);
			}

			return null;

		} catch (Exception e) {
			log.severe("Error asignando centro de costo a la factura "
					+ invoice.getDocumentNo()
					+ ": "
					+ e.getMessage());

			return "No fue posible asignar el centro de costo a la factura "
					+ invoice.getDocumentNo()
					+ ": "
					+ e.getMessage();
		}
	}

	private int getLineCostCenter(
            MInvoice invoice,
            MInvoiceLine line,
            int bpCostCenterID,
            int connectedUserCostCenterID
    ) {
        String trxName = invoice.get_TrxName();
        int lineCostCenterID = 0;

        // A charge takes priority over a product; lines with neither go straight to the fallbacks.
        if (line.getC_Charge_ID() > 0) {
            MCharge charge = new MCharge(
                    invoice.getCtx(),
                    line.getC_Charge_ID(),
                    trxName
            );

            lineCostCenterID = charge.get_ValueAsInt("User1_ID");

        } else if (line.getM_Product_ID() > 0) {
            // Reads the product's accounting row for the client's primary accounting schema;
            // COALESCE turns an empty User1_ID into 0.
            String sqlProductCostCenter =
                    "SELECT COALESCE(pa.User1_ID, 0) "
            		+
                    "FROM M_Product_Acct pa "
            		+
                    "INNER JOIN AD_ClientInfo ci "
            		+
                    "        ON ci.C_AcctSchema1_ID = pa.C_AcctSchema_ID "
            		+
                    "WHERE pa.M_Product_ID = ? "
            		+
                    "  AND ci.AD_Client_ID = ?";

            // DB.getSQLValue returns -1 when no row matches, and the check below sends that case
            // to the fallbacks as well.
            lineCostCenterID = DB.getSQLValue(
                    trxName,
                    sqlProductCostCenter,
                    line.getM_Product_ID(),
                    invoice.getAD_Client_ID()
            );
        }

        // The fallback chain is the same as the header's: partner first, then the logged-in user.
        if (lineCostCenterID <= 0)
            lineCostCenterID = bpCostCenterID;

        if (lineCostCenterID <= 0)
            lineCostCenterID = connectedUserCostCenterID;

        return lineCostCenterID;
    }

	private int getBPartnerCostCenter(MInvoice invoice) {
		if (invoice.getC_BPartner_ID() <= 0)
			return 0;

		MBPartner bpartner = new MBPartner(
				invoice.getCtx(),
				invoice.getC_BPartner_ID(),
				invoice.get_TrxName()
		);

		return bpartner.get_ValueAsInt("User1_ID");
	}

	private int getConnectedUserCostCenter(MInvoice invoice) {
		// The user logged in to the context, not a user stored on the invoice.
		int AD_User_ID = Env.getAD_User_ID(invoice.getCtx());

		if (AD_User_ID <= 0)
			return 0;

		MUser user = new MUser(
				invoice.getCtx(),
				AD_User_ID,
				invoice.get_TrxName()
		);

		return user.get_ValueAsInt("User1_ID");
	}

	private boolean setCostCenter(PO record, int costCenterID) {
		// A current value above 0 makes this return false, so existing assignments stay as they
		// are.
		int currentCostCenterID = record.get_ValueAsInt("User1_ID");

		// no tocar si alguien ya lo marcó
		if (currentCostCenterID > 0)
			return false;

		if (costCenterID <= 0)
			return false;

		record.set_ValueOfColumn("User1_ID", costCenterID);
		// The true result tells the caller this record needs saving.
		return true;
	}

	@Override
	public int getAD_Client_ID() {
		// Reports the client of the current context, not one captured at initialize.
		return Env.getAD_Client_ID(Env.getCtx());
	}

	

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
	
}
