// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": one document of a search
// answer, with the public fields the callers read.
package dteboxcliente;

import java.util.Date;

public class ResumenDTE {
	public int TipoDTE;
	public long Folio;
	public String RUTEmisor;
	public String RUTRecep;
	public String RznSoc;
	public String CmnaOrigen;
	public Date FchEmis;
	public Date FchRecepSII;
	public Date FchVenc;
	public String MntNeto;
	public String MntExe;
	public String IVA;
	public String MntTotal;
}
