/*
 * A fixed set of document types, each wrapping its numeric code; the private constructor makes the
 * twelve constants the only instances.
 */
package lanrenix.timbre;

public class TipoDocumento {
	public static final TipoDocumento FacturaElectronica = new TipoDocumento(
			33);
	public static final TipoDocumento FacturaElectronicaNoAfectaOExenta = new TipoDocumento(
			34);
	public static final TipoDocumento BoletaElectronica = new TipoDocumento(39);
	public static final TipoDocumento BoletaExentaElectronica = new TipoDocumento(
			41);
	public static final TipoDocumento LiquidacionFacturaElectronica = new TipoDocumento(
			43);
	public static final TipoDocumento FacturaCompraElectronica = new TipoDocumento(
			46);
	public static final TipoDocumento GuiaDespachoElectronica = new TipoDocumento(
			52);
	public static final TipoDocumento NotaDebitoElectronica = new TipoDocumento(
			56);
	public static final TipoDocumento NotaCreditoElectronica = new TipoDocumento(
			61);
	public static final TipoDocumento FacturaExportacion110 = new TipoDocumento(
			110);
	public static final TipoDocumento FacturaExportacion111 = new TipoDocumento(
			111);
	public static final TipoDocumento FacturaExportacion112 = new TipoDocumento(
			112);

	/**
	 * toString returns this number, which Generador writes as TD, and validateCaf checks it
	 * against the CAF's TD through getValue.
	 */
	private int value;

	private TipoDocumento(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Equality goes by code, consistent with hashCode; for example 33 hashes to 23*7+33 = 194.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TipoDocumento) {
			return ((TipoDocumento) obj).getValue() == this.getValue();
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 23 * hash + this.value;
		return hash;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
};
