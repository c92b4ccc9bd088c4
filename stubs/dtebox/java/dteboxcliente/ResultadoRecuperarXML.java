// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": a recovered DTE XML.
package dteboxcliente;

public class ResultadoRecuperarXML {
	private final ResultadoServicio resultadoServicio;
	private final String datos;

	ResultadoRecuperarXML(ResultadoServicio resultadoServicio, String datos) {
		this.resultadoServicio = resultadoServicio;
		this.datos = datos;
	}

	public ResultadoServicio getResultadoServicio() {
		return resultadoServicio;
	}

	public String getDatos() {
		return datos;
	}
}
