package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * 
 * Generación automática de líneas en la orden a partir del texto del campo
 * Script, con una línea por producto y columnas separadas por tabulador:
 * 
 * Codigo	Descripcion	Cantidad	Precio
 * 
 * El Codigo es el identificador del producto (Value). La línea de encabezado
 * que empieza con "Codigo" se omite.
 * 
 */
public class EKProcessCreateLinesFromScript extends SvrProcess {
	private int p_C_Order_ID;
	
	@Override
	protected void prepare() {
		// The process runs on an order, and its record ID is the order ID.
		p_C_Order_ID = getRecord_ID();
	}

	/**
	 * 	Procesar
	 *  Del campo texto Script de la orden
	 *  	- Crear las líneas que están en texto con formato especial
	 *  		Codigo[tab]Descripcion[tab]Cantidad[tab]Precio[Enter]
	 *  - Se importan el código del producto, la descripción, la cantidad y el precio
	 *  
	 *  Si se encuentra un codigo de producto repetido, se agrega la línea y se 
	 *  continúa procesando.
	 *  
	 *  El producto debe estar en la lista de precios de la orden vigente a la fecha de la orden.
	 */
	@Override
	protected String doIt() throws Exception {
		if (p_C_Order_ID <= 0)
			return "ID de orden no encontrada";
		String msj = "";
		int cantInsert = 0, cantNoInsert = 0;
		MOrder order = new MOrder(getCtx(), p_C_Order_ID, get_TrxName());
		String textInLines = order.get_ValueAsString("Script");
		if (textInLines == null || textInLines.length() < 1)
			return "No se llena correctamente campo Script";
		
		// Formateador de números para el formato local chileno
		NumberFormat nf = NumberFormat.getInstance(new Locale("es", "CL"));
		
		// Procesar la entrada
		for (String linea : textInLines.split("\n")) {
			// trim also removes a trailing \r from Windows line breaks.
			linea = linea.trim();
			// Any line starting with "Codigo" is skipped, including a product line whose code
			// starts that way.
			if (linea.isEmpty() || linea.startsWith("Codigo")) {
				continue;					// saltar líneas vacías y encabezado
			}
			// Separar por tabulador
			String[] columnas = linea.split("\t");
			if (columnas.length < 4) {
				// Linea no tiene las cuatro columnas
				log.warning("Linea \"" + linea + "\" no tiene 4 columnas. Revisar formato, debe estar separado por tabulaciones.");
			    continue;
			}
			// Extraer datos
			String value = columnas[0].trim();
			String description = columnas[1].trim();
			// With es-CL, "1.234,5" parses as 1234.5. A value that cannot be parsed throws out of
			// doIt and ends the run instead of being counted as not generated.
			BigDecimal qty = new BigDecimal(nf.parse(columnas[2].trim()).toString());
			BigDecimal price = new BigDecimal(nf.parse(columnas[3].trim()).toString());
			// Procesar
			if (createLine(order, value, description, qty, price)) {
				cantInsert++;
			} else {
				cantNoInsert++;
			}
		} 
		// Mostrar el mensaje al procesar linea
		if (cantInsert == 1) {
			msj = "Se genera 1 línea";
		} else if (cantInsert > 1){
			msj = "Se generan " + cantInsert + " líneas";
		} else {
			msj = "No se generan líneas";
		}
		if (cantNoInsert > 0) {
			msj = msj + "(" + cantNoInsert + " no generadas).";
		} else {
			msj = msj + ".";
		}
		return msj;
	}
		
	/**
	 * Procesar líneas
	 * @param order
	 * @param value
	 * @param description
	 * @param qty
	 * @param price
	 * @return true si la línea fue creada
	 */
    private boolean createLine(MOrder order, String value, String description, BigDecimal qty, BigDecimal price) {
        try {
        	// Verificar si producto existe
        	int M_Product_ID = new Query(getCtx(), MProduct.Table_Name, "Value = ? AND AD_Client_ID = ?", get_TrxName())
						.setParameters(value, order.getAD_Client_ID())
						.firstId();
			if (M_Product_ID <= 0) {
			// Producto no encontrado
				log.warning("Producto código " + value + " no encontrado.");
				return false;
			}
			// Traer producto
			MProduct.get(getCtx(), M_Product_ID);
			// Verificar si el producto está en la lista de precio a la fecha de la orden
        	String sql = "SELECT max(ppv.M_Product_ID)"
        			+ " FROM M_PriceList pl JOIN M_PriceList_Version plv ON (pl.M_PriceList_ID = plv.M_PriceList_ID)"
        			+ " JOIN M_ProductPrice ppv ON (plv.M_PriceList_Version_ID = ppv.M_PriceList_Version_ID)"
        			+ " WHERE pl.M_PriceList_ID = ? AND plv.ValidFrom <= ?"
        			+ " AND ppv.M_Product_ID = ?";
        	// max() yields null when there is no match, so any non-positive result means the
        	// product has no price on this list. Any version valid on or before the order date is
        	// accepted.
        	int found = DB.getSQLValue(get_TrxName(), sql, 
        			order.getM_PriceList_ID(), 
        			order.getDateOrdered(),
        			M_Product_ID);
        	if (found <= 0) {
        		// Producto no está en la lista de precios activa
        		log.warning("Producto código " + value + " no está en la lista de precios activa.");
        		return false;
        	}


        	// Crear la linea
			MOrderLine line = new MOrderLine(order);
			line.setM_Product_ID(M_Product_ID, true);
			line.setQty(qty);
			// The imported price overrides the list price: entered, actual and list price all take
			// the script value.
			line.setPrice(price);
			line.setDescription(description);

			// Precios
			line.setPriceEntered(price);
			line.setPriceActual(price);
			line.setPriceList(price);
			// Computed only after all prices are set, so the net amount uses the imported price.
			line.setLineNetAmt();
	        line.saveEx();
        } catch (Exception e) {
        	// Save or lookup failures only count as not generated, and later lines are still
        	// processed.
        	log.warning("Producto código " + value + " no fue importado ==> " + e.getMessage());
        	return false;
        }
        // Generada linea
        return true;
    }

}
