/*
 * Builds a draft production order from the sales order line the process runs on. doIt first
 * refuses lines without a product or BOM product, and stops early if a production for the line
 * already exists. It then saves an MProduction, fills in its movement date, BOM and production
 * document type by query, runs prepareIt, and copies the order line's attribute set instance,
 * description and Help onto end-product lines. assetAllocation must run before assignPriority,
 * because assignPriority reads the A_Asset_ID that assetAllocation may have set. A closing
 * material adjustment runs for one client only, and its errors are only logged.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.compiere.model.MOrderLine;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.production.ProductionWorkflowService;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Proceso que convierte la linea de NV en Orden de Produccion.
 * La produccion se crea en estado Borrador.
 */
public class EKProcessCreateProductionOrder extends SvrProcess {

   
	/**
	 * Filled from the record the process runs on, which is taken to be the order line.
	 */
	private int p_C_OrderLine_ID;
	/**
	 * Stays zero when the parameter is absent; zero means the locator is not overridden and the
	 * design column is not copied.
	 */
	private int p_M_Locator_ID;
	
	@Override
	protected void prepare() {
		ProcessInfoParameter paras[] = getParameter();
		for (ProcessInfoParameter para : paras) {
			// Only M_Locator_ID is read; any other parameter is ignored without a log entry.
			if(para.getParameterName().equals("M_Locator_ID")) {
				p_M_Locator_ID = para.getParameterAsInt();
			}
		}
		p_C_OrderLine_ID=getRecord_ID();

	}

	@Override
	protected String doIt() throws Exception {
		MOrderLine ol=new MOrderLine(getCtx(), p_C_OrderLine_ID, get_TrxName());
		if(ol.getM_Product_ID()==0)throw new AdempiereUserError("No hay producto a producir","Ingrese un producto en la linea para generar orden de produccion");
		if(!ol.getM_Product().isBOM())throw new AdempiereUserError("Producto sin lista de materiales","Ingrese un producto con lista de materiales para producir");
		// Any production for this line that is not voided or reversed blocks a second one. The
		// process then returns a message with that production's id instead of failing.
		int p_id=DB.getSQLValue(get_TrxName(), "select coalesce(M_Production_ID,0) from M_Production where docstatus not in ('VO','RE') and C_OrderLine_ID="+ol.getC_OrderLine_ID());
		if(p_id>0)return "Ya existe orden de produccion para esta linea.(M_Production_ID="+p_id+").";
		MProduction p=new MProduction(ol);
		// The name carries the document number of the order that owns the line.
		p.setName("Creado desde NV "+p.getC_OrderLine().getC_Order().getDocumentNo());
		if (p_M_Locator_ID > 0) {
			p.setM_Locator_ID(p_M_Locator_ID);
			// The design value is copied only inside the locator branch, so without a locator it
			// stays unset.
			p.set_CustomColumn("AJC_Designs_ID", ol.get_Value("AJC_Designs_ID"));
		}
		ProductionWorkflowService.addCompletedBatch(p);
		if (p.save()) {
			// La fecha de movimiento es la fecha de creacion registrada en la base de datos
			Timestamp createdTS = DB.getSQLValueTSEx(get_TrxName(),
					"SELECT Created FROM M_Production WHERE M_Production_ID = ?",
					p.getM_Production_ID());
			p.setMovementDate(createdTS);

			// Lista de materiales vigente a la fecha de movimiento, excluyendo las de desempaque
			int bomId = DB.getSQLValueEx(get_TrxName(),
					"SELECT pb.PP_Product_BOM_ID " +
					"FROM PP_Product_BOM pb " +
					"WHERE pb.IsActive='Y' " +
					"  AND pb.M_Product_ID=? " +
					"  AND (pb.AD_Org_ID=? OR pb.AD_Org_ID=0) " +
					"  AND (pb.ValidFrom IS NULL OR pb.ValidFrom <= ?) " +
					"  AND (pb.ValidTo IS NULL OR pb.ValidTo >= ?) " +
					"  AND LOWER(pb.DocumentNo) NOT LIKE '%desempaqu%' " +
					"ORDER BY pb.PP_Product_BOM_ID DESC " +
					"LIMIT 1",
					p.getM_Product_ID(), p.getAD_Org_ID(), p.getMovementDate(), TimeUtil.getDay(p.getMovementDate()));

			// When several BOMs match, the highest PP_Product_BOM_ID wins. If none matches, the
			// process aborts after the production was already saved in this transaction.
			if (bomId <= 0) throw new AdempiereUserError("No existe Lista de Materiales");
			p.setPP_Product_BOM_ID(bomId);

			// Tipo de documento 'Produccion' (MMP) con filtro y preferencia
			int prodDocTypeId = DB.getSQLValueEx(get_TrxName(),
					"SELECT d.C_DocType_ID " +
					"FROM C_DocType d " +
					"WHERE d.IsActive='Y' " +
					"  AND d.AD_Client_ID=? " +
					"  AND d.DocBaseType=? " +
					"  AND (d.AD_Org_ID=? OR d.AD_Org_ID=0) " +
					"  AND d.Name ILIKE '%producci_n%' " +
					"ORDER BY CASE WHEN d.AD_Org_ID=? THEN 0 ELSE 1 END, " +
					"         CASE WHEN d.IsDefault='Y' THEN 0 ELSE 1 END, " +
					"         d.C_DocType_ID DESC " +
					"LIMIT 1",
					p.getAD_Client_ID(), "MMP", p.getAD_Org_ID(), p.getAD_Org_ID());

			// The preferred type belongs to the production's own org, then is the default, then
			// has the highest id. The underscore in 'producci_n' matches any one character, so
			// spellings with or without the accent both match.
			if (prodDocTypeId <= 0)
				throw new AdempiereUserError("Falta Tipo de Documento", "No existe un C_DocType con nombre 'Producción' para este cliente.");
			p.setC_DocType_ID(prodDocTypeId);
			// Stores the BOM and document type before prepareIt runs.
			p.saveEx();
		    p.prepareIt();
		 	// Atributos: copiar desde la orden al producto final (no recibir de null)
			for (MProductionLine prodLine : p.getLines()) {
			   // Only end-product lines get the order line's attribute instance, description and
			   // Help, and only when the order line has an instance. Every line is saved either
			   // way.
			   if (ol.getM_AttributeSetInstance_ID() > 0 && prodLine.isEndProduct()) {
			  	prodLine.setM_AttributeSetInstance_ID(ol.getM_AttributeSetInstance_ID());
			  	prodLine.setDescription(ol.getDescription());
		        String helpText = (String) ol.get_Value("Help");
		          if (helpText != null && !helpText.trim().isEmpty()) {
		          // A null or blank Help on the order line leaves the production line's Help
		          // unchanged.
		          prodLine.set_ValueOfColumn("Help", helpText);
		          }
			   }
			  prodLine.saveEx();
			}
			// Each of these two calls saves the production again.
			assetAllocation(p);
			assignPriority(p);
			try {
				// Ajuste de materiales para produccion desde linea de orden (cliente 1000070)
				final boolean isFromOrderLine = p.get_ValueAsInt("C_OrderLine_ID") > 0;
				// The adjustment runs only when the production carries an order line and belongs
				// to client 1000070.
				final boolean isClientAllowed = p.getAD_Client_ID() == 1000070;
				if (isFromOrderLine && isClientAllowed) {
					String adj = ProductionMaterialAdjuster.apply(
							getCtx(),
							p.getM_Production_ID(),
							get_TrxName(),
							"Cambiar Cono",
							1000036,
							Env.ZERO,
							false
					);
					addLog("Ajuste materiales: " + adj);
				}
			}
	        catch (Exception e) {
				// A failed adjustment is logged but does not stop the process or change the
				// success message.
				addLog("Error en ajuste de materiales: " + e.getMessage());
				log.warning(e.getMessage());
	        }
			return "Se genera Produccion N°"+p.getDocumentNo();
		} else return "No se genera Orden de Produccion. "+p.getProcessMsg();
	}
	
	/**
	 * Picks the asset linked to the product's category that has the fewest productions, counting
	 * productions of any status. Ties go to the asset created most recently. Example: A has 3, B
	 * has 1, C has 1 and was created after B, so C is chosen. A query error is logged and leaves
	 * the asset unset.
	 */
	private void assetAllocation(MProduction p) {
		int categoryID = p.getM_Product().getM_Product_Category_ID();

		String sql = "SELECT ap.a_asset_id, COUNT(mp.m_production_id) AS prod_count, MAX(a.created) AS created "
				+ "FROM a_asset_product ap JOIN a_asset a ON ap.a_asset_id = a.a_asset_id "
				+ "LEFT JOIN m_production mp ON mp.a_asset_id = a.a_asset_id "
				+ "WHERE ap.m_product_category_id = ? " + "GROUP BY ap.a_asset_id, a.created";

		int selectedAssetID = 0;
		// Starts at the maximum so the first row always sets the selection.
		long minProductions = Long.MAX_VALUE;
		Timestamp newestCreated = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, categoryID);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				int assetID = rs.getInt("a_asset_id");
				long count = rs.getLong("prod_count");
				Timestamp created = rs.getTimestamp("created");

				// The null check on newestCreated covers a tie with the first row read, when no
				// timestamp is stored yet.
				if (count < minProductions || (count == minProductions && (newestCreated == null || created.after(newestCreated)))) {
					selectedAssetID = assetID;
					minProductions = count;
					newestCreated = created;
				}
			}

		} catch (Exception e) {
			log.severe("Error al asignar A_Asset_ID: " + e.getMessage());
		} finally {
			DB.close(rs, pstmt);
		}

		// Nothing is written when no asset matched the category.
		if (selectedAssetID > 0) {
			p.set_ValueOfColumn("A_Asset_ID", selectedAssetID);
			p.saveEx();
		}
	}

	private void assignPriority(MProduction p) {
		Integer assetID = (Integer) p.get_Value("A_Asset_ID");
		// Without an asset there is no queue to rank in, so PriorityNo is left as it is.
		if (assetID == null || assetID == 0) {
			return;
		}

		// Takes the highest numeric PriorityNo among this asset's productions that are not
		// completed, excluding the current one.
		String sql = "SELECT COALESCE(MAX(CAST(p.PriorityNo AS INTEGER)), 0) "
				+ "FROM m_production p "
				+ "WHERE p.a_asset_id = ? "
				+ "AND p.docstatus <> 'CO' " // Ignorar producciones completadas
				+ "AND p.m_production_id <> ?"; // Ignorar la actual (si existe)

		// Example: open productions on the asset hold priorities 2 and 5, so this one gets 6.
		int maxPriority = DB.getSQLValue(get_TrxName(), sql, assetID, p.getM_Production_ID());

		// Si no hay otras producciones, maxPriority será 0 → nuestra prioridad será 1
		int nextPriority = maxPriority + 1;

		p.set_ValueOfColumn("PriorityNo", nextPriority);
		p.saveEx();

		log.info("Asignada prioridad #" + nextPriority + " a producción " + p.getDocumentNo() + " para el activo " + assetID);
	}

}
