// Stand-in for the DTE Box (GDExpress) client SDK "dteboxcliente", which no registry serves:
// the document group a search or recovery looks in (issued by us or received from suppliers).
package dteboxcliente;

public enum GrupoBusqueda {
	Emitidos, Recibidos
}
