/*
 * Converts an invoice in another currency to CLP. Header totals and each line's prices, totals,
 * tax and net amount are multiplied by one rate, and the currency and price list are switched to a
 * CLP list. The rate comes from the Rate parameter or, when it is absent, from findDailyRateToCLP,
 * which looks up a Spot rate for the invoice date. convertToCLP and findDailyRateToCLP are static,
 * so they can be used without running the process. The header is saved before the lines.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Proceso para convertir facturas en moneda extranjera a CLP
 */
public class EKProcessCurrencyConvertion extends SvrProcess {

    /**
     * The currency id treated as CLP; the price list queries below also hard-code it.
     */
    private static final int CLP_CURRENCY_ID = 228;
    /**
     * The conversion type used in every rate lookup.
     */
    private static final int SPOT_CONVERSION_TYPE_ID = 114;

    /**
     * Null when no Rate parameter was passed, which makes convertToCLP look up the daily rate.
     */
    private BigDecimal p_rate;
    private int p_C_Invoice_ID;

    /**
     * Holds the MultiplyRate and ValidFrom of the chosen C_Conversion_Rate row. Only
     * findDailyRateToCLP creates it.
     */
    public static final class DailyRateQuote {
        private final BigDecimal rate;
        private final Timestamp validFrom;

        private DailyRateQuote(BigDecimal rate, Timestamp validFrom) {
            this.rate = rate;
            this.validFrom = validFrom;
        }

        public BigDecimal getRate() {
            return rate;
        }

        public Timestamp getValidFrom() {
            return validFrom;
        }
    }

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();
            // The parameter name is matched case-insensitively.
            if ("Rate".equalsIgnoreCase(name)) {
                p_rate = para[i].getParameterAsBigDecimal();
            } else {
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
        p_C_Invoice_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        MInvoice inv = new MInvoice(getCtx(), p_C_Invoice_ID, get_TrxName());
        return convertToCLP(inv, p_rate, get_TrxName());
    }

    /**
     * Conversión reutilizable desde callouts u otros procesos.
     * Si la tasa es null, intenta resolverla usando C_Conversion_Rate Spot (114) para la fecha de la factura.
     */
    public static String convertToCLP(MInvoice invoice, BigDecimal requestedRate, String trxName) {
        if (invoice == null) {
            throw new AdempiereException("No se encontró la factura a convertir");
        }
        // An invoice already in CLP is returned unchanged with a message.
        if (invoice.getC_Currency_ID() == CLP_CURRENCY_ID) {
            return "La factura ya está expresada en CLP";
        }

        BigDecimal conversionRate = requestedRate;
        if (conversionRate == null) {
            // Passes false, so only a rate starting on the exact invoice day is accepted, never an
            // earlier one.
            DailyRateQuote quote = findDailyRateToCLP(
                    invoice.getC_Currency_ID(),
                    invoice.getDateInvoiced(),
                    invoice.getAD_Client_ID(),
                    invoice.getAD_Org_ID(),
                    trxName,
                    false
            );
            if (quote == null) {
                throw new AdempiereException("No existe una tasa Spot hacia CLP para la fecha de la factura. Ingrese una tasa manual o registre la tasa diaria.");
            }
            conversionRate = quote.getRate();
        }

        // Both manual and looked-up rates must be positive.
        if (conversionRate.compareTo(Env.ZERO) <= 0) {
            throw new AdempiereException("No se puede colocar tasa de conversion menor o igual a 0");
        }

        // The price list must match the invoice's side, sales or purchase, as well as its client.
        int priceListIdCLP = getCLPPriceListId(invoice.getCtx(), invoice.getAD_Client_ID(), invoice.getAD_Org_ID(), invoice.isSOTrx(), trxName);
        if (priceListIdCLP <= 0) {
            throw new AdempiereException("No se encontró Lista de Precios en CLP (moneda 228) para el cliente/organización.");
        }

        // Amounts are multiplied without rounding. For example, 100.00 at rate 950.5 becomes
        // 95050.000.
        invoice.setTotalLines(invoice.getTotalLines().multiply(conversionRate));
        invoice.setGrandTotal(invoice.getGrandTotal().multiply(conversionRate));
        invoice.setC_Currency_ID(CLP_CURRENCY_ID);
        invoice.setM_PriceList_ID(priceListIdCLP);
        // The header is saved with the new currency and price list before any line is touched.
        invoice.saveEx();

        // Quantities stay unchanged; only monetary fields are scaled.
        for (MInvoiceLine line : invoice.getLines()) {
            line.setPriceEntered(line.getPriceEntered().multiply(conversionRate));
            line.setPriceLimit(line.getPriceLimit().multiply(conversionRate));
            line.setPriceList(line.getPriceList().multiply(conversionRate));
            line.setPriceActual(line.getPriceActual().multiply(conversionRate));
            line.setLineTotalAmt(line.getLineTotalAmt().multiply(conversionRate));
            line.setTaxAmt(line.getTaxAmt().multiply(conversionRate));
            line.setLineNetAmt(line.getLineNetAmt().multiply(conversionRate));
            line.saveEx();
        }

        return "Procesado con tasa " + conversionRate + " (Lista de Precios CLP: " + priceListIdCLP + ")";
    }

    public static DailyRateQuote findDailyRateToCLP(int currencyId,
                                                    Timestamp date,
                                                    int clientId,
                                                    int orgId,
                                                    String trxName,
                                                    boolean allowPrevious) {
        // Returns null without querying for an invalid currency, for CLP itself, or for a missing
        // date.
        if (currencyId <= 0 || currencyId == CLP_CURRENCY_ID || date == null) {
            return null;
        }

        Date rateDate = new Date(date.getTime());
        // With allowPrevious, rows starting strictly before the day qualify. Without it, a row
        // must start on that day and not end before it. The first row wins: a client match first,
        // then an org match, then the latest ValidFrom, then the highest id.
        String sql = "SELECT MultiplyRate,ValidFrom " +
                "FROM C_Conversion_Rate " +
                "WHERE IsActive='Y' " +
                "AND C_Currency_ID=? " +
                "AND C_Currency_ID_To=? " +
                "AND C_ConversionType_ID=? " +
                "AND AD_Client_ID IN (0,?) " +
                "AND AD_Org_ID IN (0,?) " +
                (allowPrevious
                        ? "AND CAST(ValidFrom AS DATE)<? "
                        : "AND CAST(ValidFrom AS DATE)=? AND (ValidTo IS NULL OR CAST(ValidTo AS DATE)>=?) ") +
                "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END, " +
                "CASE WHEN AD_Org_ID=? THEN 0 ELSE 1 END, " +
                "ValidFrom DESC, C_Conversion_Rate_ID DESC";

        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            // The second date placeholder exists only when allowPrevious is false. That is why its
            // bind is conditional, and the last two binds fill the ORDER BY.
            int index = 1;
            pstmt.setInt(index++, currencyId);
            pstmt.setInt(index++, CLP_CURRENCY_ID);
            pstmt.setInt(index++, SPOT_CONVERSION_TYPE_ID);
            pstmt.setInt(index++, clientId);
            pstmt.setInt(index++, orgId);
            pstmt.setDate(index++, rateDate);
            if (!allowPrevious) {
                pstmt.setDate(index++, rateDate);
            }
            pstmt.setInt(index++, clientId);
            pstmt.setInt(index, orgId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return new DailyRateQuote(rs.getBigDecimal(1), rs.getTimestamp(2));
                }
            }
        } catch (SQLException ex) {
            // SQL errors become an AdempiereException; when no row matches, the method returns
            // null.
            throw new AdempiereException("No fue posible consultar la tasa diaria hacia CLP", ex);
        }
        return null;
    }

    private static int getCLPPriceListId(Properties ctx, int clientId, int orgId, boolean isSOTrx, String trxName) {
        // Looks in the invoice's org first and falls back to org 0. Within each, the default list
        // comes first, then the most recently updated. Returns 0 when neither finds a list.
        Integer idOrg = new Query(ctx, "M_PriceList",
                "AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=?",
                trxName)
                .setParameters(clientId, isSOTrx ? "Y" : "N", orgId)
                .setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
                .firstId();
        if (idOrg != null && idOrg > 0) {
            return idOrg;
        }

        Integer idGlobal = new Query(ctx, "M_PriceList",
                "AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=0",
                trxName)
                .setParameters(clientId, isSOTrx ? "Y" : "N")
                .setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
                .firstId();

        return idGlobal != null ? idGlobal : 0;
    }
}
