/*
 * Builds a PDF preview of the selected invoice through the DTE billing service and attaches it to
 * the process result. The caller must be able to read the invoice record and its AD_Org_ID field
 * before anything is fetched. Only the "BCN" handler is accepted, the connection is chosen by the
 * invoice's organization, and every read runs with a null transaction name.
 */
package org.telnolia.process;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.dte.DTEBillingService;
import org.telnolia.dte.DTEConfiguration;
import org.telnolia.dte.DTEPdfPreview;
import org.telnolia.dte.DTEResult;
import org.compiere.model.MInvoice;
import org.compiere.process.SvrProcess;

/** Publishes a BCN PDF preview of the invoice without fiscal emission. */
public final class EKProcessDTEPreview extends SvrProcess {
    @Override protected void prepare() {}

    @Override protected String doIt() throws Exception {
        AssistantSecurity.requireRecordRead(getCtx(), MInvoice.Table_ID, getRecord_ID(), null);
        AssistantSecurity.requireFields(getCtx(), MInvoice.Table_ID, "AD_Org_ID");
        DTEConfiguration.Selection selection = DTEConfiguration.selection(getCtx(), null);
        // Any other configured handler is rejected before a connection is opened.
        if (!"BCN".equals(selection.handler()))
            throw new IllegalArgumentException(
                    "La vista previa está disponible para compañías configuradas con BCN.");
        DTEResult result = new DTEBillingService().preview(getCtx(),
                DTEConfiguration.connectionForOrganization(getCtx(),
                        new MInvoice(getCtx(), getRecord_ID(), null).getAD_Org_ID(), null),
                getRecord_ID());
        // A failed result surfaces its own message as the process error.
        if (!result.isSuccess()) throw new IllegalArgumentException(result.getMessage());
        // A successful result carrying only a link, with no embedded PDF bytes, cannot be
        // previewed here and is rejected.
        if (result.getPdf() == null)
            throw new IllegalArgumentException(
                    "BCN devolvió un enlace PDF; configura Base64 con el proveedor para la vista "
                    + "previa nativa.");
        DTEPdfPreview.publish(getProcessInfo(), getCtx(), getRecord_ID(), result.getPdf(),
                "Vista previa BCN · sin emisión fiscal");
        return result.getMessage();
    }
}
