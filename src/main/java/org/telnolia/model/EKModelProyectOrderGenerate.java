package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.MCharge;
import org.compiere.model.MClient;
import org.compiere.model.MConversionRate;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductCategory;
import org.compiere.model.MProject;
import org.compiere.model.MProjectLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Model validator that, after a sales order completes, creates a project for it and copies each
 * order line into a project line. It acts only when the business partner group's PriorityBase is
 * "H" and the order has no project yet.
 */
public class EKModelProyectOrderGenerate implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelProyectOrderGenerate.class);

	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			this.m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		engine.addDocValidate("C_Order", this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		// Solo Pedidos (C_Order), y solo POST_COMPLETE
		if (timing != TIMING_AFTER_COMPLETE || !(po instanceof MOrder))
			return null;

		try {
			final MOrder ord = (MOrder) po;

			// Que sea de ventas
			if (!ord.isSOTrx())
				return null;

			// Que el grupo de BP tenga Prioridad Base 'H'
			final String pb = ord.getC_BPartner().getC_BP_Group().getPriorityBase();
			if (pb == null || !"H".equals(pb))
				return null;

			// Si ya tiene Proyecto, no hacemos nada
			if (ord.getC_Project_ID() > 0)
				return null;

			final Properties ctx = po.getCtx();
			final String trxName = po.get_TrxName();

			/* -------------------------------------------------
			 * 1) Crear Proyecto con Nombre/BP/Moneda y Status Category 'En proceso'
			 * ------------------------------------------------- */
			final MProject proj = new MProject(ctx, 0, trxName);
			proj.setC_BPartner_ID(ord.getC_BPartner_ID());

			// Moneda del pedido
			final int ORDER_CURRENCY_ID = ord.getC_Currency_ID();
			proj.setC_Currency_ID(ORDER_CURRENCY_ID);

			// Nombre ≤ 60 con notas
			String projectName = (ord.getDocumentNo() != null ? ord.getDocumentNo() : ("ORD-" + ord.getC_Order_ID()))
					+
					" - " + (
					(ord.getC_BPartner() != null && ord.getC_BPartner().getName() != null)
							? ord.getC_BPartner().getName()
							: "Sin BP"
			) +
					((ord.getDescription() != null && !ord.getDescription().isBlank())
							? " - " + ord.getDescription().replace("\n", " ")
							: "");

			// Names are cut to 60 characters, which can split the description or the partner name
			// mid-word.
			if (projectName.length() > 60)
				projectName = projectName.substring(0, 60);
			proj.setName(projectName);

			// 2) Status Category -> 'En proceso'
			try {
				// The status category is optional. If the lookup or the column fails, the project
				// is still saved without one.
				int statusCatId = findProjectStatusCategoryEnProceso(ctx, trxName, ord.getAD_Client_ID());
				if (statusCatId > 0)
					proj.set_ValueOfColumn("C_ProjectStatusCategory_ID", statusCatId);
			} catch (Exception ignore) {
				log.info("Columna C_ProjectStatusCategory_ID no disponible o no seteable: " + ignore.getMessage());
			}

			// Rate (nullable-safe)
			try {
				BigDecimal rate = Env.ONE;
				// Currency ID 228 is the target currency for Rate. Orders already in it keep Rate
				// 1, and no lookup is done.
				if (ord.getC_Currency_ID() != 228) { // si no es la moneda 228, intenta obtener tasa
					BigDecimal convRate = MConversionRate.getRate(
							ord.getC_Currency_ID(),     // from
							228,                        // to
							ord.getDateOrdered(),       // fecha del pedido
							ord.getC_ConversionType_ID(),
							ord.getAD_Client_ID(),
							ord.getAD_Org_ID()
					);
					// A missing or non-positive rate leaves Rate at 1 instead of failing the
					// project save.
					if (convRate != null && convRate.signum() > 0) {
						rate = convRate;
					} else {
						log.info("No existe conversión para moneda " + ord.getC_Currency_ID() + ", se usa Rate=1");
					}
				}
				proj.set_ValueOfColumn("Rate", rate);
			} catch (Exception e) {
				proj.set_ValueOfColumn("Rate", Env.ONE); // fallback seguro
				log.info("Error al calcular Rate, se fuerza a 1: " + e.getMessage());
			}

			proj.saveEx(); // proyecto creado

			// Vincular Pedido -> Proyecto (asegúrate que la columna exista en C_Order)
			ord.setC_Project_ID(proj.getC_Project_ID());
			// This save runs after completion, inside the same transaction. If it fails, the outer
			// catch only logs, so the project may be left unlinked.
			ord.saveEx();

			/* -------------------------------------------------
			 * 2) Crear líneas de proyecto en la MISMA moneda del pedido,
			 *    sin normalizar a 6 decimales. Calcular Precio = Neto / Cantidad.
			 * ------------------------------------------------- */

			// Escala mínima razonable para precio en moneda del pedido
			int priceScale = Math.max(2, MCurrency.getStdPrecision(ctx, ORDER_CURRENCY_ID));

			// The lines are re-queried with requery=true so the saved net amounts are read, not
			// cached ones.
			MOrderLine[] lines = ord.getLines(true, null);
			if (lines != null) {
				for (MOrderLine line : lines) {
					if (line == null)
						continue;

					// Tomar el neto directamente de LINE
					BigDecimal lineAmt = line.getLineNetAmt(); // *** usar MOrderLine.getLineNetAmt() ***
					if (lineAmt == null)
						lineAmt = Env.ZERO;

					BigDecimal lineQty = line.getQtyOrdered();
					if (lineQty == null)
						lineQty = Env.ZERO;

					int productID = line.getM_Product_ID();
					int chargeID = line.getC_Charge_ID();

					// Crear línea de proyecto en la misma moneda del pedido
					MProjectLine pLine = new MProjectLine(proj);
					pLine.setAD_Org_ID(proj.getAD_Org_ID());

					String description = "";

					// A product takes precedence over a charge. A line with both gets only the
					// product description and product ID.
					if (productID > 0) {
						MProduct prod = new MProduct(ctx, productID, trxName);
						pLine.setM_Product_ID(productID);

						// Categoría del producto (si la columna existe en tu esquema)
						int categoryId = prod.getM_Product_Category_ID();
						if (categoryId > 0) {
							try {
								pLine.set_ValueOfColumn("M_Product_Category_ID", categoryId);
							} catch (Exception ignore) {
								// si la columna no existe, seguimos sin romper
							}
						}

						String productName = (prod.getName() != null) ? prod.getName() : "Sin producto";
						String categoryName = "Sin categoría";
						if (categoryId > 0) {
							MProductCategory cat = new MProductCategory(ctx, categoryId, trxName);
							if (cat.getName() != null)
								categoryName = cat.getName();
						}
						description = "Producto: " + productName + " | Categoría: " + categoryName;

					} else if (chargeID > 0) {
						MCharge ch = new MCharge(ctx, chargeID, trxName);
						pLine.set_ValueOfColumn("C_Charge_ID", chargeID);
						String chargeName = (ch.getName() != null) ? ch.getName() : "Cargo";
						description = "Cargo: " + chargeName;
					} else {
						description = "Línea sin producto ni cargo";
					}

					if (line.getDescription() != null && !line.getDescription().isBlank())
						description += " | " + line.getDescription().replace("\n", " ");
					pLine.setDescription(description);

					// Cantidades e importes (sin redondeos extra)
					pLine.setPlannedQty(lineQty);
					pLine.setPlannedAmt(lineAmt);

					// Enlace con activo (columna A_Asset_ID debe existir en C_ProjectLine)
					int assetId = line.get_ValueAsInt("A_Asset_ID");
					if (assetId > 0) {
						pLine.set_ValueOfColumn("A_Asset_ID", assetId);
					}

					/* Trazabilidad al pedido: C_OrderLine_ID */
					if (line.getC_OrderLine_ID() > 0) {
						pLine.set_ValueOfColumn("C_OrderLine_ID", line.getC_OrderLine_ID());
					}

					// Precio planificado en la moneda del pedido (aproximación; no forzar conversión)
					BigDecimal plannedPrice = Env.ZERO;
					if (lineQty.signum() != 0) {
						// Price is net divided by qty at the currency precision, with a floor of
						// 2. For example, 100.00 / 3 at scale 2 gives 33.33. A qty of zero leaves
						// the price at 0 rather than dividing by zero.
						plannedPrice = lineAmt.divide(lineQty, priceScale, RoundingMode.HALF_UP);
					}
					pLine.setPlannedPrice(plannedPrice);

					pLine.saveEx();
				}
			}

			log.info("Proyecto creado y vinculado: C_Project_ID=" + proj.getC_Project_ID());

		} catch (Exception ex) {
			// Every error is swallowed and null is returned, so order completion is never blocked
			// by project generation.
			log.log(Level.SEVERE, "Error en EKModelProyectOrderGenerate", ex);
			// errores no fatales
		}

		return null;
	}

	/**
	 * Returns the first active category whose name contains "En Proceso", ignoring case.
	 * Client-specific rows come before system rows (client 0), then default rows, then the lowest
	 * ID. ILIKE is PostgreSQL syntax.
	 */
	private int findProjectStatusCategoryEnProceso(Properties ctx, String trxName, int clientId) {
		// Preferimos categorías del mismo cliente; si no existen, las del sistema (0)
		String sql = "SELECT C_ProjectStatusCategory_ID " +
				"FROM C_ProjectStatusCategory " +
				"WHERE IsActive='Y' AND AD_Client_ID IN (?,0) " +
				"AND Name ILIKE '%En Proceso%' " +
				"ORDER BY AD_Client_ID DESC, IsDefault DESC, C_ProjectStatusCategory_ID";
		return DB.getSQLValueEx(trxName, sql, clientId);
	}

	@Override
	public int getAD_Client_ID() {
		// This returns 0 regardless of the client captured in initialize.
		return 0;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
