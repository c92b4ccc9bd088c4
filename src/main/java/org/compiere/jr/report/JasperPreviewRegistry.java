/*
 * Keeps report previews in a concurrent map keyed by process instance ID until they are collected.
 * defer stores a PDF with an optional JasperPrint and title, replacing any earlier entry for that
 * ID. take removes and returns the entry, so a preview is handed out at most once, and discard
 * drops it unused.
 */
package org.compiere.jr.report;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.jasperreports.engine.JasperPrint;

public final class JasperPreviewRegistry
{

	private static final ConcurrentMap<Integer, Preview> PREVIEWS = new ConcurrentHashMap<Integer, Preview>();

	private JasperPreviewRegistry()
	{
	}

	public static void defer(final int pInstanceId, final File pdf, final JasperPrint jasperPrint, final String title)
	{
		// IDs of zero or below and a null PDF are ignored, so nothing is stored for them.
		if (pInstanceId <= 0 || pdf == null)
		{
			return;
		}
		PREVIEWS.put(Integer.valueOf(pInstanceId), new Preview(pdf, jasperPrint, title));
	}


	public static void defer(final int pInstanceId, final File pdf, final String title)
	{
		defer(pInstanceId, pdf, null, title);
	}

	public static Preview take(final int pInstanceId)
	{
		return PREVIEWS.remove(Integer.valueOf(pInstanceId));
	}

	public static void discard(final int pInstanceId)
	{
		PREVIEWS.remove(Integer.valueOf(pInstanceId));
	}

	public static final class Preview
	{

		private final File pdf;
		private final JasperPrint jasperPrint;
		private final String title;

		private Preview(final File pdf, final JasperPrint jasperPrint, final String title)
		{
			this.pdf = pdf;
			this.jasperPrint = jasperPrint;
			this.title = title;
		}

		public File getPdf()
		{
			return pdf;
		}

		public JasperPrint getJasperPrint()
		{
			return jasperPrint;
		}

		public String getTitle()
		{
			return title;
		}
	}
}
