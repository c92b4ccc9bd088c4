package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.model.production.ProductionWorkflowService;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.model.MPPProductBOMLine;

public class EKProcessCreateProductionMovement extends SvrProcess {

	private boolean p_AutoComplete = false;
	private Properties ctx;
	private String trxName;
	private int p_M_Movement_ID = 0;

	// >>>>>>>>>>>>>>Creación de Producción< <<<<<<<<<<<<<<<<<<

	@Override
	protected void prepare() {
		ctx = getCtx();
		trxName = get_TrxName();
		p_M_Movement_ID = getRecord_ID();

		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			if (name == null)
				continue;
			if (name.equalsIgnoreCase("AutoComplete")) {
				// Only the exact value "Y" enables auto-complete. Any other value, including null,
				// leaves it off.
				p_AutoComplete = "Y".equals(p.getParameter());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {

		if (p_M_Movement_ID <= 0)
			throw new AdempiereUserError("No hay registro de Movimiento.");

		MMovement mov = new MMovement(ctx, p_M_Movement_ID, trxName);
		if (mov.get_ID() <= 0)
			throw new AdempiereUserError("Movimiento no encontrado.");

		// Production is only generated from a completed movement.
		if (!"CO".equals(mov.getDocStatus()))
			throw new AdempiereUserError("El Movimiento debe estar COMPLETO para generar producción. ");

		int prodDocTypeId = findProductionDocTypeId(mov);
		if (prodDocTypeId <= 0)
			throw new AdempiereUserError("No se pudo resolver el Tipo de Documento de Producción (desempaque).");

		List<MMovementLine> lines = new Query(ctx, MMovementLine.Table_Name, "M_Movement_ID=?", trxName)
				.setParameters(p_M_Movement_ID).setOrderBy("Line").list();

		if (lines.isEmpty())
			return "No hay líneas en el movimiento.";

		// Contadores para resumen
		int created = 0, failed = 0;
		int skippedNoBOM = 0, skippedNoDest = 0, skippedZeroQty = 0, skippedNoUnpackBOM = 0;
		int skippedAlreadyLinked = 0;
		int completed = 0, createdNotCompleted = 0;
		int skippedInvalidLocatorOrUOM = 0;

		List<String> noUnpackDetails = new ArrayList<>();
		List<String> failedDetails = new ArrayList<>();

		// If the movement has no date, the current time is used as the production date.
		Timestamp movementDate = (mov.getMovementDate() != null) ? mov.getMovementDate()
				: new Timestamp(System.currentTimeMillis());

		for (MMovementLine mlBase : lines) {
			// Each movement line gets its own transaction, so a failure rolls back only that
			// line's production and link, and the lines already committed stay in place.
			String trxLineName = Trx.createTrxName("ProdFromMovLine");
			Trx trxLine = Trx.get(trxLineName, true);

			try {
				// Reload line in child trx
				MMovementLine ml = new MMovementLine(ctx, mlBase.getM_MovementLine_ID(), trxLineName);

				// Idempotencia
				Integer existingProdId = (Integer) ml.get_Value("M_Production_ID");
				// A line already linked to a production is skipped and counted. This makes
				// rerunning the process on the same movement create no duplicates. The link is
				// committed in the same transaction as the production itself.
				if (existingProdId != null && existingProdId > 0) {
					skippedAlreadyLinked++;
					trxLine.commit();
					continue;
				}

				// Validaciones básicas
				if (ml.getM_Product_ID() <= 0) {
					trxLine.commit();
					continue;
				}
				if (ml.getM_LocatorTo_ID() <= 0) {
					skippedNoDest++;
					trxLine.commit();
					continue;
				}

				//Validar ubicacion y UM

				if (!isValidForAutoUnpack(ml, trxLineName)) {
					skippedInvalidLocatorOrUOM++;
					trxLine.commit();
					continue;
				}

				// A null quantity is treated as zero and the line is skipped.
				BigDecimal qty = (ml.getMovementQty() != null) ? ml.getMovementQty() : Env.ZERO;
				if (qty.signum() == 0) {
					skippedZeroQty++;
					trxLine.commit();
					continue;
				}

				// BOM padre (desempaque)
				MProduct parent = MProduct.get(ctx, ml.getM_Product_ID());

				// (opcional) ¿tiene BOM distinto?
				boolean hasAny = hasAnyBom(mov.getAD_Client_ID(), parent.getM_Product_ID(), trxLineName);

				// `hasAny` only decides which skip counter to use. A product with BOMs but none
				// marked for unpacking is listed by value and name in the summary.
				int ppBOM_ID = getUnpackBomId(mov.getAD_Client_ID(), parent.getM_Product_ID(), trxLineName);
				if (ppBOM_ID <= 0) {
					if (hasAny) {
						skippedNoUnpackBOM++;
						noUnpackDetails.add(parent.getValue() + " - " + parent.getName());
					} else {
						skippedNoBOM++;
					}
					trxLine.commit();
					continue;
				}

				List<MPPProductBOMLine> bomLines = new Query(ctx, MPPProductBOMLine.Table_Name, "PP_Product_BOM_ID=?",
						trxLineName).setParameters(ppBOM_ID).list();

				if (bomLines.isEmpty()) {
					skippedNoBOM++;
					trxLine.commit();
					continue;
				}

				// Crear cabecera
				MProduction prod = new MProduction(ctx, 0, trxLineName);
				prod.setAD_Org_ID(mov.getAD_Org_ID());
				prod.setC_DocType_ID(prodDocTypeId); // en BORRADOR
				prod.setM_Product_ID(parent.getM_Product_ID());

				// Asegurar BOM de desempaque
				prod.set_ValueOfColumn("pp_product_bom_id", ppBOM_ID);

				prod.setM_Locator_ID(ml.getM_LocatorTo_ID());
				prod.set_ValueOfColumn("PackOutQty", qty);
				// 3.9.4 holds an unpacking as a negative production quantity of the parent.
				prod.setProductionQty(qty.negate());
				prod.setMovementDate(movementDate);
				prod.setDescription(buildProdDescription(mov, ml, parent));
				prod.setIsCreated(true);
				ProductionWorkflowService.addCompletedBatch(prod);
				prod.saveEx();
				// The first save gave the production its batch's (positive) target: the unpacking gets its negative quantity back.
				prod.setProductionQty(qty.negate());
				prod.saveEx();

				// Enlazar y preparar
				ml.set_ValueOfColumn("M_Production_ID", prod.getM_Production_ID());
				ml.saveEx();

				MProductionLine plParent = new MProductionLine(ctx, 0, trxLineName);
				plParent.setAD_Org_ID(prod.getAD_Org_ID());
				plParent.setM_Production_ID(prod.getM_Production_ID());
				plParent.setM_Product_ID(parent.getM_Product_ID());
				plParent.setM_Locator_ID(ml.getM_LocatorTo_ID());
				// The parent is consumed with a negative quantity. Later passes tell the parent
				// line apart from component lines by this sign, together with the product id.
				plParent.setMovementQty(qty.negate());
				plParent.setDescription("Consumo del padre ");
				plParent.saveEx();

				//Desempaque
				for (MPPProductBOMLine bl : bomLines) {
					if (bl.getM_Product_ID() <= 0)
						continue;

					BigDecimal bomQty = (bl.getQty() != null) ? bl.getQty() : Env.ONE;
					// Each component quantity is the BOM line quantity times the moved quantity.
					// For example, a BOM quantity of 12 and a moved quantity of 3 give 36 units
					// in. A null BOM quantity counts as 1.
					BigDecimal compQty = bomQty.multiply(qty);

					MProductionLine plComp = new MProductionLine(ctx, 0, trxLineName);
					plComp.setAD_Org_ID(prod.getAD_Org_ID());
					plComp.setM_Production_ID(prod.getM_Production_ID());
					plComp.setM_Product_ID(bl.getM_Product_ID());
					plComp.setM_Locator_ID(ml.getM_LocatorTo_ID());
					plComp.setMovementQty(compQty);
					plComp.setDescription("Ingreso componente ");
					plComp.saveEx();
				}

				// Validación/preparación
				if (!prod.processIt(MProduction.DOCACTION_Prepare))
					throw new AdempiereUserError("No se pudo preparar Producción " + prod.getDocumentNo() + " - "
							+ prod.getProcessMsg());
				prod.saveEx();

				// ===== Post-fix: ubicación + trazabilidad (misma línea) =====

				// (A) ASI de origen desde la línea del movimiento
				int srcAsiId = resolveASIFromMovementLine(ml, trxLineName);
				MAttributeSetInstance srcASI = (srcAsiId > 0) ? new MAttributeSetInstance(ctx, srcAsiId, trxLineName)
						: null;

				// (B) Forzar ubicación destino en las líneas de entrada de componentes
				int destLocatorId = ml.getM_LocatorTo_ID();

				// Production lines are read back after Prepare because Prepare may have added or
				// changed lines. The locator and ASI passes below work on this stored state, not
				// on the objects built above.
				List<MProductionLine> linesAfter = new Query(ctx, MProductionLine.Table_Name, "M_Production_ID=?",
						trxLineName).setParameters(prod.getM_Production_ID()).setOrderBy("Line").list();

				for (MProductionLine l : linesAfter) {
					// No forzar "ubicación de salida/entrada" a líneas del padre
					if (l.getM_Product_ID() == parent.getM_Product_ID())
						continue;

					// SOLO entradas (>0)
					if (l.getMovementQty().signum() > 0) {
						l.setM_Locator_ID(destLocatorId);
						l.saveEx();
					}
				}

				// (C) Asignar ASI al PADRE (la línea del padre tiene cantidad negativa)
				if (srcAsiId > 0) {
					for (MProductionLine l : linesAfter) {
						// Only the first negative line for the parent product gets the source ASI.
						if (l.getM_Product_ID() == parent.getM_Product_ID() && l.getMovementQty().signum() < 0) {
							l.setM_AttributeSetInstance_ID(srcAsiId);
							l.set_CustomColumn("AJ_AttributeSetInstance_ID", srcAsiId); // si existe
							l.saveEx();
							break;
						}
					}
				}

				// (D) Crear/obtener ASI por COMPONENTE y asignarla (solo componentes con atributos)
				for (MProductionLine l : linesAfter) {
					if (l.getM_Product_ID() == parent.getM_Product_ID())
						continue; // solo componentes
					if (l.getMovementQty().signum() <= 0)
						continue; // solo entradas

					MProduct compProd = MProduct.get(ctx, l.getM_Product_ID());
					int compSetId = compProd.getM_AttributeSet_ID();

					// Si no maneja atributos, no intentes poner ASI
					if (compSetId <= 0)
						continue;

					// Si por alguna razón la srcASI viene vacía, tampoco seguimos
					if (srcASI == null || srcASI.getM_AttributeSetInstance_ID() <= 0)
						continue;

					// Crear/obtener ASI "compatible" con el producto componente
					int compAsi = getOrCreateASIForComponent(ctx, trxLineName, l.getAD_Client_ID(), l.getM_Product_ID(),
							srcASI);

					l.setM_AttributeSetInstance_ID(compAsi);
					l.set_CustomColumn("AJ_AttributeSetInstance_ID", compAsi); // si existe
					l.saveEx();
				}

				// Autocompletar opcional con manejo interno
				boolean wasCompleted = false;
				if (p_AutoComplete) {
					prod.setDocAction(MProduction.DOCACTION_Complete);
					// A completion that fails, either by returning false or by throwing, does not
					// roll back the line. Only the completion's own changes are undone, the production
					// stays committed as created but not completed, and it is counted separately from `failed`.
					Savepoint spComplete = trxLine.setSavepoint(null);
					try {
						// Verificar el resultado del processIt para saber si realmente se completó
						if (prod.processIt(MProduction.DOCACTION_Complete)) {
							prod.saveEx();
							wasCompleted = true;
						} else {
							// El processIt devolvió false, la producción fue creada pero no completada
							trxLine.rollback(spComplete);
							createdNotCompleted++;
							failedDetails.add("Línea " + mlBase.getLine()
									+ ": Producción creada pero no completada " + prod.getDocumentNo() + " - "
									+ prod.getProcessMsg());
						}
					} catch (Exception exComplete) {
						// Error en el completado, pero la producción ya fue creada
						trxLine.rollback(spComplete); // Deshacer solo los efectos del completado
						createdNotCompleted++;
						failedDetails.add("Línea " + mlBase.getLine() + ": Producción creada pero no completada "
								+ prod.getDocumentNo() + " - " + exComplete.getMessage());
					}
				}

				// Commit de esta línea
				trxLine.commit();
				created++;
				if (wasCompleted) {
					completed++;
				}

			} catch (Exception e) {
				trxLine.rollback();
				failed++;
				failedDetails.add("Línea " + mlBase.getLine() + ": No se pudo crear producción - " + e.getMessage());
			} finally {
				trxLine.close();
			}
		}

		// Mensaje final con contadores detallados
		StringBuilder msg = new StringBuilder();
		msg.append("Producciones creadas: ").append(created);

		if (p_AutoComplete) {
			msg.append(" | Producciones completadas: ").append(completed);
			if (createdNotCompleted > 0)
				msg.append(" | Producciones creadas pero no completadas: ").append(createdNotCompleted);
		}
		if (failed > 0)
			msg.append(" | Producciones no creadas por error: ").append(failed);
		if (failedDetails.size() > 0) {
			msg.append(" | Detalle: ");
			// At most 10 detail entries are shown, with the rest given only as a count. For
			// example, 14 failures show 10 entries followed by "(+4 más)".
			int max = Math.min(10, failedDetails.size());
			msg.append(String.join(" ; ", failedDetails.subList(0, max)));
			if (failedDetails.size() > max)
				msg.append(" (+").append(failedDetails.size() - max).append(" más)");
		}

		if (skippedAlreadyLinked > 0)
			msg.append(" | Líneas ya vinculadas a producción: ").append(skippedAlreadyLinked);
		if (skippedNoDest > 0)
			msg.append(" | Líneas sin destino: ").append(skippedNoDest);
		if (skippedZeroQty > 0)
			msg.append(" | Líneas con qty=0: ").append(skippedZeroQty);
		if (skippedNoBOM > 0)
			msg.append(" | Productos sin LdM: ").append(skippedNoBOM);
		if (skippedNoUnpackBOM > 0) {
			msg.append(" | Productos sin LdM para 'desempaque': ").append(skippedNoUnpackBOM);
			int max = Math.min(10, noUnpackDetails.size());
			if (max > 0) {
				msg.append(" -> ").append(String.join(", ", noUnpackDetails.subList(0, max)));
				if (noUnpackDetails.size() > max)
					msg.append(" (+").append(noUnpackDetails.size() - max).append(" más)");
			}
		}

		if (skippedInvalidLocatorOrUOM > 0) {
			msg.append(
					" | Líneas ignoradas por Prdoductos con UM individual o destino no válido para desempaque: ")
					.append(skippedInvalidLocatorOrUOM);
		}

		return msg.toString();
	}

	/**
	 * Busca un Doc Type cuyo nombre o descripción contenga “desempa”. Prioriza AD_Client del movimiento
	 * y IsDefault='Y'.
	 */
	private int findProductionDocTypeId(MMovement mov) {
		// Client-specific document types sort before system ones (client 0), and defaults sort
		// before non-defaults within each. When nothing matches, `firstId` yields no id.
		Integer id = new Query(ctx, "C_DocType",
				"AD_Client_ID IN (0, ?) AND (Name ILIKE ? OR Description ILIKE ?)", trxName)
				.setParameters(mov.getAD_Client_ID(), "%desempa%", "%desempa%")
				.setOrderBy("AD_Client_ID DESC, IsDefault DESC").firstId();

		if (id != null && id > 0)
			return id;

		return id;
	}

	/**
	 * ¿Existe algún BOM activo con el producto indicado? (ignora el nombre; sirve para
	 * mensajes)
	 */
	private boolean hasAnyBom(int adClientId, int productId, String trxName) {
		final String sql = "SELECT 1 " + "FROM pp_product_bom " + "WHERE IsActive='Y' "
				+ "  AND m_product_id=? " + "  AND AD_Client_ID IN (0, ?) ";
		// `getSQLValue` returns -1 when there is no row, so any row with value 1 means at least
		// one active BOM exists.
		int exists = DB.getSQLValue(trxName, sql, productId, adClientId);
		return (exists == 1);
	}

	/**
	 * Busca un BOM para el producto cuyo DocumentNo contenga "desempa"
	 * (ignorando may/min). Prioriza AD_Client actual y cliente maestro,
	 * y toma el más actualizado.
	 */
	private int getUnpackBomId(int adClientId, int productId, String trxName) {
		// Client-specific BOMs win over client 0, then the most recently updated, with the highest
		// id breaking ties. `getSQLValue` reads the first row, or returns -1 when none match.
		final String sql =
				"SELECT pp_product_bom_id "
						+ "FROM pp_product_bom "
						+ "WHERE IsActive='Y' "
						+ "  AND m_product_id = ? "
						+ "  AND DocumentNo ILIKE ?  "           // contiene 'desempa' en cualquier parte
						+ "  AND AD_Client_ID IN (0, ?) "
						+ "ORDER BY AD_Client_ID DESC, Updated DESC, pp_product_bom_id DESC ";
		return DB.getSQLValue(trxName, sql, productId, "%desempa%", adClientId);
	}

	/**
	 * Resuelve la ASI asociada a la LÍNEA del Movimiento, priorizando 'To' (destino real),
	 * luego 'From'; si no hay, intenta inferir desde la transacción más reciente.
	 */
	private int resolveASIFromMovementLine(MMovementLine ml, String trxName) {
		// The order of precedence is the To ASI, then the From ASI, then the newest transaction of
		// the line. The result is 0 when none of these gives a positive id.
		int asiId = ml.getM_AttributeSetInstanceTo_ID(); // destino
		if (asiId > 0)
			return asiId;

		asiId = ml.getM_AttributeSetInstance_ID();        // origen (fallback)
		if (asiId > 0)
			return asiId;

		// Respaldo: última transacción vinculada a la línea
		final String sql = "SELECT t.M_AttributeSetInstance_ID " +
				"FROM M_Transaction t " +
				"WHERE t.M_MovementLine_ID = ? " +
				"ORDER BY t.Created DESC";
		int tAsi = DB.getSQLValue(trxName, sql, ml.getM_MovementLine_ID());
		return (tAsi > 0) ? tAsi : 0;
	}

	/**
	 * Crea (o reutiliza) una ASI para el componente con el mismo Lote que el padre.
	 * Si ya existe una ASI para ese producto+Lote con stock o en líneas de producción, la reusa.
	 */
	private int getOrCreateASIForComponent(Properties ctx, String trxName, int adClientId, int productId,
	                                       MAttributeSetInstance srcASI) {
		String lot = srcASI.getLot();
		// A source without a lot gets a fresh ASI with no lot on every call. Guarantee date,
		// serial number and description are copied from the source, so no reuse lookup is
		// possible.
		if (lot == null || lot.trim().isEmpty()) {
			MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
			newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
			newASI.setSerNo(srcASI.getSerNo());
			newASI.setDescription(srcASI.getDescription());
			newASI.saveEx();
			return newASI.getM_AttributeSetInstance_ID();
		}

		lot = lot.trim();

		final String sqlFind =
				"SELECT asi.M_AttributeSetInstance_ID " +
						"FROM M_AttributeSetInstance asi " +
						"WHERE asi.AD_Client_ID=? " +
						"  AND UPPER(asi.Lot)=UPPER(?) " +
						"  AND (" +
						"        EXISTS (SELECT 1 FROM M_Storage s" +
						"                WHERE s.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID" +
						"                  AND s.M_Product_ID=?)" +
						"     OR EXISTS (SELECT 1 FROM M_ProductionLine pl" +
						"                WHERE pl.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID" +
						"                  AND pl.M_Product_ID=?)" +
						"   )" +
						" ORDER BY asi.M_AttributeSetInstance_ID DESC" +
						" LIMIT 1";

		int existingASI = DB.getSQLValue(trxName, sqlFind, adClientId, lot, productId, productId);
		if (existingASI > 0) {
			return existingASI;
		}

		// Crear nueva ASI
		MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
		newASI.setM_AttributeSet_ID(MProduct.get(ctx, productId).getM_AttributeSet_ID());
		newASI.setLot(lot);
		newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
		newASI.setSerNo(srcASI.getSerNo());
		newASI.setDescription(srcASI.getDescription());
		newASI.saveEx();
		return newASI.getM_AttributeSetInstance_ID();
	}

	/**
	 * The checks run in this order: destination, product, UOM, then locator type. Type 'w' always
	 * passes, type 'F' passes only for products of class FAM, and a null or any other type is
	 * rejected.
	 */
	private boolean isValidForAutoUnpack(MMovementLine ml, String trxName) {
		if (ml.getM_LocatorTo_ID() <= 0) {
			return false; // Sin destino, no se procesa
		}

		if (ml.getM_Product_ID() <= 0) {
			return false; // Sin producto
		}

		if (isProductUOM100(ml.getM_Product_ID(), trxName)) {
			return false;
		}

		// Leer el tipo del LOCATOR destino
		String locatorType = DB.getSQLValueString(trxName,
				"SELECT AJ_LocatorType FROM M_Locator WHERE M_Locator_ID=?",
				ml.getM_LocatorTo_ID());

		if (locatorType == null) {
			return false; // No se pudo determinar el tipo, no se procesa
		}

		locatorType = locatorType.trim();

		if ("w".equalsIgnoreCase(locatorType)) {
			return true; // Carrilera → OK
		}

		if ("F".equalsIgnoreCase(locatorType)) {
			// Solo si la familia del PRODUCTO es 'FAM'
			return isProductFamilyFAM(ml.getM_Product_ID(), trxName);
		}

		return false; // Cualquier otro tipo de locator no se procesa
	}

	private boolean isProductUOM100(int M_Product_ID, final String trxName) {
		if (M_Product_ID <= 0) {
			return false;
		}

		int cUomId = DB.getSQLValue(trxName, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", M_Product_ID);

		// Products whose C_UOM_ID equals 100 are never auto-unpacked.
		return (cUomId == 100);

	}

	/**
	 * Verifica si el PRODUCTO pertenece a la familia 'FAM' (M_Product_Class.Value).
	 * Sólo se usa si M_Locator.AJ_LocatorType = 'F'.
	 */
	private boolean isProductFamilyFAM(int M_Product_ID, final String trxName) {
		if (M_Product_ID <= 0) {
			return false;
		}

		// Both the product and its class must be active. An inactive one makes the query return
		// null, which counts as not FAM.
		String value = DB.getSQLValueString(trxName,
				"SELECT pc.Value " +
						"FROM M_Product p " +
						"INNER JOIN M_Product_Class pc " +
						"   ON pc.M_Product_Class_ID = p.M_Product_Class_ID " +
						"WHERE p.M_Product_ID=? " +
						"  AND p.IsActive='Y' " +
						"  AND pc.IsActive='Y'",
				M_Product_ID);

		// Comparación exacta y sin espacios, insensible a mayúsculas/minúsculas
		return (value != null && "FAM".equalsIgnoreCase(value.trim()));
	}

	private String buildProdDescription(MMovement mov, MMovementLine ml, MProduct parent) {
		StringBuilder sb = new StringBuilder();
		sb.append("Desempaque auto desde Movimiento ")
				.append(mov.getDocumentNo() == null ? mov.get_ID() : mov.getDocumentNo()).append(" / Línea ")
				.append(ml.getLine()).append(" / Producto ").append(parent.getValue()).append(" - ")
				.append(parent.getName());
		return sb.toString();
	}

}
