// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": the outcome of one service
// call. Estado 0 is success; any other value comes with the provider's description, or with the
// exception that kept the call from completing.
package dteboxcliente;

public class ResultadoServicio {
	private final int estado;
	private final String descripcion;
	private final Exception excepcionOriginal;

	ResultadoServicio(int estado, String descripcion, Exception excepcionOriginal) {
		this.estado = estado;
		this.descripcion = descripcion;
		this.excepcionOriginal = excepcionOriginal;
	}

	public int getEstado() {
		return estado;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public Exception getExcepcionOriginal() {
		return excepcionOriginal;
	}

	@Override
	public String toString() {
		return estado + " " + descripcion;
	}
}
