/*
 * Defines a hook that opens a closeable scope around report generation. NONE is a scope whose
 * close does nothing.
 */
package org.compiere.print;

import org.compiere.process.ProcessInfo;

/** Abre un ámbito durante la generación de un reporte. */
public interface ReportAuthorizationCapture {
    Scope beginReportGeneration(ProcessInfo processInfo, int printFormatId, int reportViewId);

    interface Scope extends AutoCloseable {
        Scope NONE = ()  -> {};
        @Override
        void close();
    }
}
