// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": the answer to a document send,
// with the TED (timbre) the provider stamped or kept and its PDF417 image data.
package dteboxcliente;

public class ResultadoEnvioDocumento {
	private final ResultadoServicio resultadoServicio;
	private final String ted;
	private final String pdf417;

	ResultadoEnvioDocumento(ResultadoServicio resultadoServicio, String ted, String pdf417) {
		this.resultadoServicio = resultadoServicio;
		this.ted = ted;
		this.pdf417 = pdf417;
	}

	public ResultadoServicio getResultadoServicio() {
		return resultadoServicio;
	}

	public String getTED() {
		return ted;
	}

	public String getPDF417() {
		return pdf417;
	}

	@Override
	public String toString() {
		return String.valueOf(resultadoServicio);
	}
}
