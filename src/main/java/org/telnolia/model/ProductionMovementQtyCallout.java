/*
 * A callout that shows a status-line warning when a positive MovementQty is entered. It never
 * rejects the value or changes other fields, and non-decimal values are ignored.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.Properties;

import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;

public class ProductionMovementQtyCallout extends CalloutEngine {
    public String movementQty(Properties ctx, int windowNo, GridTab tab, GridField field, Object value) {
        if (!(value instanceof BigDecimal)) return "";
        if (((BigDecimal) value).signum() > 0 && tab != null) {
            tab.fireDataStatusEEvent("Debe ser <0", value.toString(), false);
        }
        return "";
    }
}
