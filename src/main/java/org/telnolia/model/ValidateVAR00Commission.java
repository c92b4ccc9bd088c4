package org.telnolia.model;

import java.math.BigDecimal;
import java.util.logging.Level;

import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

/**
 * Valida que el producto tenga costo antes de guardar la línea de orden de venta
 * cuando su UPC es "Requiere_Costo".
 */
public class ValidateVAR00Commission implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(ValidateVAR00Commission.class);

	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.log(Level.INFO, "ValidateVAR00Commission inicializado para cliente: " + m_AD_Client_ID);
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Agregar hooks para ejecutar validaciones cuando se cree o modifique una línea
		// de orden de venta
		engine.addModelChange(MOrderLine.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Validar antes de guardar una nueva línea o al modificar una existente
		if ((type == ModelValidator.TYPE_BEFORE_NEW) || (type == ModelValidator.TYPE_BEFORE_CHANGE)) {
			if (po instanceof MOrderLine) {
				MOrderLine orderLine = (MOrderLine) po;

				// Si no hay producto en la línea, no necesitamos validar el costo
				if (orderLine.getM_Product_ID() <= 0) {
					return null; // Continuar sin validar
				}

				// Verificar si la orden es de venta
				MOrder order = new MOrder(orderLine.getCtx(), orderLine.getC_Order_ID(), orderLine.get_TrxName());
				// Purchase orders never need a cost here.
				if (!order.isSOTrx()) {
					return null;
				}

				// Obtener el producto de la línea
				MProduct product = MProduct.get(orderLine.getCtx(), orderLine.getM_Product_ID());
				if (product == null) {
					return null;
				}

				// Verificar si el campo UPC = "Requiere_Costo"
				String upc = product.getUPC();
				// The match ignores case, so any capitalisation of the marker in UPC enables the
				// check.
				if (upc != null && upc.equalsIgnoreCase("Requiere_Costo")) {
					// Obtener el costo del producto en la línea
					BigDecimal currentCostPrice = (BigDecimal) orderLine.get_Value("CurrentCostPrice");

					// Validar que el producto tenga costo ingresado
					if (currentCostPrice == null || currentCostPrice.compareTo(BigDecimal.ZERO) <= 0) {
						// Returning a message stops the save of the line and shows this text to
						// the user.
						return "El producto " + product.getValue() + " - " + product.getName()
								+ " debe tener un costo ingresado antes de guardar la línea. ";
					}
				}
			}
		}

		return null; // Si pasa la validación o no es de venta, continuar con el proceso
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null; // No es necesario validar documentos en este caso
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
