/*
 * Carries the outcome of one emission: a success flag, provider name and status, message, HTTP
 * status, XML, PDF bytes or URL, and an optional protected detail. Every field is final and is set
 * in the nine-argument constructor.
 */
package org.telnolia.dte;

public final class DTEResult {
	private final boolean success;
	private final String provider;
	private final String providerStatus;
	private final String message;
	private final int httpStatus;
	private final String xml;
	private final byte[] pdf;
	private final String pdfUrl;

	public DTEResult(boolean success, String provider, String providerStatus, String message,
			int httpStatus, String xml, byte[] pdf, String pdfUrl) {
		// Delegates with protectedDetail set to null.
		this(success, provider, providerStatus, message, httpStatus, xml, pdf, pdfUrl, null);
	}

	public DTEResult(boolean success, String provider, String providerStatus, String message,
			int httpStatus, String xml, byte[] pdf, String pdfUrl, String protectedDetail) {
		this.protectedDetail = protectedDetail;
		this.success = success;
		this.provider = provider;
		this.providerStatus = providerStatus;
		this.message = message;
		this.httpStatus = httpStatus;
		this.xml = xml;
		this.pdf = pdf;
		this.pdfUrl = pdfUrl;
	}

	/**
	 * Always reports success with provider "GDEXPRESS", HTTP status 0 and no status, XML, PDF or
	 * URL. Only the sender's message is kept.
	 */
	public static DTEResult legacy(String message) {
		return new DTEResult(true, "GDEXPRESS", null, message, 0, null, null, null);
	}

	public boolean isSuccess() { return success; }
	public String getProvider() { return provider; }
	public String getProviderStatus() { return providerStatus; }
	public String getMessage() { return message; }
	public int getHttpStatus() { return httpStatus; }
	public String getXml() { return xml; }
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getPdf() { return pdf; }
	public String getProtectedDetail() { return protectedDetail; }
	private final String protectedDetail;
	public String getPdfUrl() { return pdfUrl; }
}
