/*
 * Guards for third-party (custody) goods: whether the custody dictionary is installed, and the
 * consistency of a material receipt or shipment with its custody lots before it is completed.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;

public final class CustodyGuard {
  private CustodyGuard() {}

  /** The custody tables and the columns that tie documents to them. */
  private static final String[][] DICTIONARY = {
    {"AJ_CustodyLot", "AJ_CustodyLot_ID"},
    {"AJ_CustodyMovement", "AJ_CustodyMovement_ID"},
    {"M_Warehouse", "AJ_IsCustody"},
    {"M_InOutLine", "AJ_CustodyLot_ID"}
  };

  /** @return whether the custody tables and columns are active in the dictionary */
  public static boolean installed(String trx) {
    int found = 0;
    for (String[] column : DICTIONARY)
      found +=
          DB.getSQLValueEx(
              trx,
              "SELECT count(*) FROM adempiere.AD_Column c JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
                  + "WHERE t.TableName=? AND c.ColumnName=? AND t.IsActive='Y' AND c.IsActive='Y'",
              column[0],
              column[1]);
    return found == DICTIONARY.length;
  }

  /**
   * A vendor receipt into a custody warehouse needs, on every line, the custody lot of that same
   * owner, product, instance, locator and quantity; outside a custody warehouse a receipt line may
   * carry no custody lot. A line of any other movement that names a lot must match its product and
   * instance, in the same client.
   */
  public static void validate(MInOut io) {
    if (!installed(io.get_TrxName())) throw new AdempiereException("Falta instalar la custodia de bienes de terceros");
    boolean custodyWarehouse =
        DB.getSQLValueEx(
                io.get_TrxName(),
                "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AJ_IsCustody='Y'",
                io.getM_Warehouse_ID())
            > 0;
    boolean receipt = MInOut.MOVEMENTTYPE_VendorReceipts.equals(io.getMovementType());
    for (MInOutLine line : io.getLines(true)) {
      int lotId = line.get_ValueAsInt("AJ_CustodyLot_ID");
      if (lotId <= 0) {
        if (receipt && custodyWarehouse && line.getM_Product_ID() > 0)
          throw new AdempiereException("La línea " + line.getLine() + " ingresa a bodega de terceros sin lote de custodia");
        continue;
      }
      if (receipt && !custodyWarehouse)
        throw new AdempiereException("La línea " + line.getLine() + " ingresa un lote de custodia a bodega propia");
      PO lot =
          new Query(io.getCtx(), "AJ_CustodyLot", "AJ_CustodyLot_ID=? AND AD_Client_ID=?", io.get_TrxName())
              .setParameters(lotId, io.getAD_Client_ID())
              .first();
      if (lot == null
          || lot.get_ValueAsInt("M_Product_ID") != line.getM_Product_ID()
          || lot.get_ValueAsInt("M_AttributeSetInstance_ID") != line.getM_AttributeSetInstance_ID())
        throw new AdempiereException("La línea " + line.getLine() + " no corresponde a su lote de custodia");
      if (receipt
          && (lot.get_ValueAsInt("Owner_BPartner_ID") != io.getC_BPartner_ID()
              || lot.get_ValueAsInt("M_Locator_ID") != line.getM_Locator_ID()
              || ((BigDecimal) lot.get_Value("QtyReceived")).compareTo(line.getMovementQty()) != 0))
        throw new AdempiereException(
            "La recepción de la línea " + line.getLine() + " no coincide con el propietario, ubicación o cantidad del lote");
    }
  }
}
