/*
 * Declares one hook that shows a filled JasperPrint report in a viewer under a title.
 */
package org.compiere.jr.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Open viewer for a JasperPrint
 *
 */
public interface JRViewerProvider
{
	void openViewer(JasperPrint jasperPrint, String title) throws JRException;
}
