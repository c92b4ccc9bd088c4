// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": a recovered PDF.
package dteboxcliente;

public class ResultadoRecuperarPDF {
	private final ResultadoServicio resultadoServicio;
	private final byte[] datos;

	ResultadoRecuperarPDF(ResultadoServicio resultadoServicio, byte[] datos) {
		this.resultadoServicio = resultadoServicio;
		this.datos = datos;
	}

	public ResultadoServicio getResultadoServicio() {
		return resultadoServicio;
	}

	public byte[] getDatos() {
		return datos;
	}
}
