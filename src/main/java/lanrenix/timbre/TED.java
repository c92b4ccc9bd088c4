package lanrenix.timbre;

/**
 * A generated stamp: valor is the TED XML, codigo its PDF417 code (font-encoded text, or the image
 * in Base64 on the graphic path).
 */
public class TED {

	private String valor;

	private String codigo;

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	/**
	 * The image bytes of a graphic PDF417 code (codigo decoded from Base64).
	 */
	public byte[] codigoComoBytes() {
		return java.util.Base64.getDecoder().decode(codigo);
	}
}
