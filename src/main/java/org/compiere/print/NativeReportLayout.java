/*
 * Reads the content area's bounds from the legacy layout engine by switching its current area for
 * a moment and then restoring it, so that later layout calls still see the area they expected.
 */
package org.compiere.print;

import java.awt.Rectangle;

import org.compiere.model.MQuery;
import org.compiere.model.PrintInfo;
import org.compiere.print.layout.LayoutEngine;

/** Calcula el área de contenido con el motor legacy de impresión, sin duplicar sus fórmulas. */
final class NativeReportLayout extends LayoutEngine {

    NativeReportLayout(MPrintFormat format, PrintData data, MQuery query, PrintInfo info, String trxName) {
        super(format, data, query, info, trxName);
    }

    /** Devuelve una copia de los bounds del área de contenido. */
    Rectangle contentBounds() {
        // The area in use is saved before the switch so the finally block can restore it, even if
        // getAreaBounds throws. The result is a new Rectangle, so callers can change it without
        // affecting the engine.
        int previousArea = getArea();
        try {
            // Se cambia temporalmente al área de contenido y se restaura el área anterior.
            setArea(AREA_CONTENT);
            return new Rectangle(getAreaBounds());
        } finally {
            setArea(previousArea);
        }
    }
}
