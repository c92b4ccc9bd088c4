// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente": one page of a document
// search, with the raw answer XML (which carries each document's download URL).
package dteboxcliente;

import java.util.List;

public class ResultadoDocumentos {
	private final ResultadoServicio resultadoServicio;
	private final List<ResumenDTE> documentos;
	private final int totalDocumentos;
	private final int totalPages;
	private final String xml;

	ResultadoDocumentos(ResultadoServicio resultadoServicio, List<ResumenDTE> documentos, int totalDocumentos,
			int totalPages, String xml) {
		this.resultadoServicio = resultadoServicio;
		this.documentos = documentos;
		this.totalDocumentos = totalDocumentos;
		this.totalPages = totalPages;
		this.xml = xml;
	}

	public ResultadoServicio getResultadoServicio() {
		return resultadoServicio;
	}

	public List<ResumenDTE> getDocumentos() {
		return documentos;
	}

	public int getTotalDocumentos() {
		return totalDocumentos;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public String getXml() {
		return xml;
	}
}
