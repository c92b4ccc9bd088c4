/*
 * Extends the viewer provider with an openViewer that also receives the report's Jasper resources
 * along with the print and title.
 */
package org.compiere.jr.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Proveedor de visor que recibe además los recursos Jasper del reporte.
 */
public interface ManagedJRViewerProvider extends JRViewerProvider
{
	void openViewer(JasperPrint print, String title, JasperReportResources resources)
		throws JRException;
}
