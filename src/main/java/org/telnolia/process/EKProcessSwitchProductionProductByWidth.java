/*
 * Swaps the product on the active lines of one M_Production that is not completed, when that
 * product's DocumentNote contains a token, for the product whose ShelfWidth best matches a width.
 * The width is read from an attribute of the production's sales order line. prepare takes the
 * production from the process record together with the token, attribute, tolerance and dry-run
 * parameters. doIt refuses completed productions, fetches the matching lines and, for each line,
 * reads the width, picks the best candidate product and rewrites the line through SQL. Each
 * outcome is written to a text log. After the loop it always calls
 * ProductionMaterialAdjuster.apply with the same settings and appends that result to the returned
 * summary.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessSwitchProductionProductByWidth extends SvrProcess {
	
    /**
     * Used with ILIKE and % on both sides against M_Product.DocumentNote, both to pick the lines
     * to check and to pick candidate products.
     */
    private String p_Token = "Cambiar Cono";
    private int    p_WidthAttribute_ID = 1000036; // atributo Ancho(mm)
    /**
     * Null or zero means the widths must compare equal; a positive value allows an absolute
     * difference up to that many millimetres.
     */
    private BigDecimal p_Tolerance = Env.ZERO; // cero o null: igualdad exacta
    /**
     * When true, lines are counted and reported as replaced but no UPDATE is run; the value is
     * still passed to the material adjuster.
     */
    private boolean p_DryRun = false;

    private Properties ctx;
    private String trxName;
    private int p_M_Production_ID = 0;

    
    @Override
    protected void prepare() {
    	
        ctx = getCtx();
        trxName = get_TrxName();
        
        // The production comes only from the record the process runs on; there is no parameter for
        // it.
        p_M_Production_ID = getRecord_ID();
        
        ProcessInfoParameter[] params = getParameter();
        
        if (params != null){        
        	for (ProcessInfoParameter para : params){
	            String name = para.getParameterName();
	            if (name == null) continue;
	            switch (name) {
	               
	                case "TokenDocumentNote":
	                    if (para.getParameter() != null) p_Token = para.getParameterAsString();
	                    break;
	                case "WidthAttribute_ID":
	                    // The parameter value is cast to BigDecimal and truncated to an int ID.
	                    if (para.getParameter() != null) p_WidthAttribute_ID = ((BigDecimal) para.getParameter()).intValue();
	                    break;
	                case "ToleranceMM":
	                    if (para.getParameter() != null) p_Tolerance = (BigDecimal) para.getParameter();
	                    break;
	                case "DryRun":
	                    // Only the exact string "Y" turns dry run on; any other value, including
	                    // null, turns it off.
	                    p_DryRun = "Y".equals(para.getParameterAsString());
	                    break;
            	}
        	}
        }
        
        // Thrown in prepare, so doIt never runs without a record.
        if ( p_M_Production_ID <= 0) throw new AdempiereException("No hay M_Production seleccionada.");
        
    }

    @Override
    protected String doIt() throws Exception {
    	
    	
        final MProduction prod = new MProduction(ctx, p_M_Production_ID, trxName);
        // A positive record ID with no matching row still loads, so get_ID is checked to stop
        // before any work.
        if (prod.get_ID() <= 0) 
        	throw new AdempiereException("M_Production no encontrada: " + p_M_Production_ID);

        
        // Protección contra Docs "Completos"
        if ( "CO".equals( prod.getDocStatus()  ) ) 
        	throw new AdempiereUserError("No se realizan cambios ya que la Producción está COMPLETA");
        
        // Obtener líneas de la producción que cumplen token
        List<MProductionLine> linesToCheck = fetchProductionLinesWithToken(prod.get_ID(), p_Token);
        // Only a log entry is written here; the loop does nothing, but the material adjustment
        // below still runs.
        if (linesToCheck.isEmpty()) {
            addLog("No hay líneas para revisar (token: \"" + p_Token + "\").");
        }

        // A line that already has the right product counts in total but in neither replaced nor
        // skipped.
        int total = 0, replaced = 0, skipped = 0;
        StringBuilder sbInfo = new StringBuilder();

        for (MProductionLine pl : linesToCheck) {
            total++;
            try {
            	
            	//  producto actual de la línea
            	int curProdID = pl.getM_Product_ID();
            	// The current product supplies the DocumentNote that must be non-empty for a
            	// search, and the code and name used in each log line.
            	MProduct curProd = MProduct.get(ctx, curProdID); // leer DocumentNote
            	
            	// El ancho se obtiene de la línea de la orden de venta
                BigDecimal anchoMM = getWidthFromOrderLineASI(prod.get_ValueAsInt("C_OrderLine_ID"), p_WidthAttribute_ID);

                // The width comes from the production's C_OrderLine_ID, not from the line, so
                // every line in this loop gets the same width.
                if (anchoMM == null) {
                    skipped++;
                    sbInfo.append(msg(pl, curProd, "Sin ancho (mm) en ASI de la Nota de Venta; se omite.")).append('\n');
                    continue;
                }

                // buscar candidato correcto por ancho con el token
                ProductCandidate candidate = findBestCandidateByWidth(curProd.getDocumentNote(), anchoMM, p_Tolerance);

                // No product within tolerance leaves the line unchanged and counts it as skipped.
                if (candidate == null) {
                    skipped++;
                    sbInfo.append(msg(pl, curProd, "Sin candidato con ancho=" + anchoMM + "±" + p_Tolerance + " mm.")).append('\n');
                    continue;
                }

                // Si ya coincide, NO toques nada
                if (candidate.productId == curProdID) {
                    // No write is made when the best candidate is already on the line, even
                    // outside dry run.
                    sbInfo.append(msg(pl, curProd, "Ya coincide con el producto correcto (ancho=" + candidate.shelfWidth + ").")).append('\n');
                    continue;
                }

                // Appended to the line's Description by replaceProductionLineProduct.
                String note = "AUTO: reemplazado por match Ancho(mm)=" + anchoMM;
                
                // In dry run the line is still counted and logged as replaced, so the summary
                // shows what a real run would change.
                if (!p_DryRun) {
                    replaceProductionLineProduct(pl, candidate.productId, note);
                }
                
                replaced++;
                sbInfo.append(msg(pl,curProd, "Reemplazado -> M_Product_ID=" + candidate.productId + " (ShelfWidth=" + candidate.shelfWidth + "). DryRun=" + p_DryRun)).append('\n');
            
            } catch (Exception ex) {
                // Any failure on one line, including the check after the update, is logged and
                // counted as skipped, and the loop moves on to the next line.
                skipped++;
                sbInfo.append("Línea ID=").append(pl.getM_ProductionLine_ID())
                      .append(" ERROR: ").append(ex.getMessage()).append('\n');
                log.warning(ex.getMessage());
            }
        }

        // --- AJUSTE DE MATERIALES ---
        String adjustSummary = ProductionMaterialAdjuster.apply(
            ctx, prod.getM_Production_ID(), trxName,
            p_Token, p_WidthAttribute_ID, p_Tolerance, p_DryRun
        );

	    // --- Resumen ---
   	    String summary = 
   	       "Proceso manual de cambio por ancho finalizado.\n\n" +
   	       "Líneas revisadas=" + total +
	       ", reemplazadas=" + replaced +
	       ", omitidas=" + skipped + ".\n\n" +
	       sbInfo.toString() +
	       "\nAjuste de materiales:\n" + adjustSummary;

         return summary;
    }

    // Helpers
    private static String msg(MProductionLine pl, MProduct curProd, String tail) {
        // curProd must be non-null, as every caller passes the product loaded for the line.
        return "ProdLineID=" + pl.getM_ProductionLine_ID() + " [Prod " + curProd.getValue() + " - " + curProd.getName() + "] " + tail;
    }


    // =========================
    // Query base: líneas activas cuyo producto contiene el token
    // =========================
    private List<MProductionLine> fetchProductionLinesWithToken(int M_Production_ID, String token) {
    	// Only active lines whose current product's DocumentNote contains the token are returned,
    	// matched case-insensitively.
    	String sql =  " SELECT pl.M_ProductionLine_ID " +
    				  " FROM M_ProductionLine pl " +
    				  " JOIN M_Product p ON (p.M_Product_ID = pl.M_Product_ID) " +
    				  " WHERE pl.M_Production_ID=?   " +
    				  " AND p.DocumentNote ILIKE ? " +
    				  " AND pl.IsActive='Y' ";
    	
    	List<MProductionLine> list = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, M_Production_ID);
            // The token is wrapped in % for a substring match; any % or _ inside the token also
            // acts as an ILIKE wildcard.
            pstmt.setString(2, "%" + token + "%");
            
            rs = pstmt.executeQuery();
            while (rs.next()) list.add(new MProductionLine(getCtx(), rs.getInt(1), get_TrxName()));
        
        } catch (Exception e) {
            // Unlike per-line errors, a query failure here aborts the whole process before any
            // line is changed.
            throw new AdempiereException("Error buscando líneas: " + e.getMessage(), e);
        } finally {
            DB.close(rs, pstmt);
        }
        return list;
    }

    // =========================
    // Ancho desde ASI de línea de orden
    // =========================
    private BigDecimal getWidthFromOrderLineASI(int C_OrderLine_ID, int widthAttrID) {
        // No order line on the production means no width, so the caller skips the line.
        if (C_OrderLine_ID <= 0) 
        	return null;

        // COALESCE turns a missing ASI into 0, which the next check treats as no width.
        int asiID = DB.getSQLValue(
            trxName,
            "SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?",
            C_OrderLine_ID
        );
        if (asiID <= 0) 
        	return null;

        // Text Value wins, with a comma changed to a dot so "12,5" becomes "12.5"; when Value is
        // empty the numeric ValueNumber is used as text.
        String val = DB.getSQLValueString(
            trxName,
            "SELECT COALESCE(  NULLIF(REPLACE(Value,',','.'),''),  CASE WHEN ValueNumber IS NOT NULL THEN ValueNumber::text END) " +
            "FROM M_AttributeInstance WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
            asiID, widthAttrID
        );
        
        if (val == null) 
        	return null;
        
        // Text that does not parse as a number gives null rather than an exception, so the line is
        // skipped as having no width.
        try { return new BigDecimal(val.trim()); } catch (Exception e) { return null; }
    
    }
    // =========================
    // Elección de candidato por ShelfWidth (M_Product.ShelfWidth)
    // Buscar por Token y por ancho mm dentro de la tolerancia
    // =========================
    private static class ProductCandidate {
        /**
         * Product to put on the line.
         */
        final int productId;
        /**
         * Kept only for the log line.
         */
        final BigDecimal shelfWidth; // ancho del producto (mm)
        ProductCandidate(int productId, BigDecimal shelfWidth) {
            this.productId = productId; 
            this.shelfWidth = shelfWidth; 
        }
    }
    /**
     * Searches every active product whose DocumentNote contains p_Token and has a ShelfWidth, and
     * returns the one with the smallest width difference within tolerance, or null.
     */
    private ProductCandidate findBestCandidateByWidth(String documentNoteRef, BigDecimal anchoMM, BigDecimal tol) {

        // The reference note only has to be non-empty; the search below filters by p_Token, not by
        // this text.
        if (documentNoteRef == null || documentNoteRef.trim().isEmpty()) return null;
        
        String token = p_Token;
        StringBuilder where = new StringBuilder();
        
        List<Object> params = new ArrayList<>();
        
        where.append("IsActive='Y'")
             .append(" AND DocumentNote ILIKE ?")
             .append(" AND ShelfWidth IS NOT NULL");
        
        // Same %token% pattern as the line query, so candidates share the token with the lines
        // being fixed.
        params.add("%" + token + "%");
        
        List<MProduct> candidates = new Query(ctx, "M_Product", where.toString(), trxName)
        											   .setParameters(params)
        											   .list();
        if (candidates.isEmpty()) 
        	return null;
        
        ProductCandidate best = null;
        BigDecimal bestDelta = null;
        
        // Menor diferencia de ancho; en empate, menor M_Product_ID
        for (MProduct p : candidates) {
            // Re-checked for null even though the query excludes null ShelfWidth.
            BigDecimal sw = (BigDecimal) p.get_Value("ShelfWidth");
            if (sw == null) continue;
            BigDecimal delta = sw.subtract(anchoMM).abs();

            // With tol = 2 and a width of 100, ShelfWidth 101 or 98 qualify and 103 does not; with
            // tol null or 0 only a value comparing equal qualifies, so 100.0 matches 100.
            boolean withinTol = (tol != null && tol.signum() != 0) ? (delta.compareTo(tol) <= 0) : (delta.compareTo(Env.ZERO) == 0);
            
            if (!withinTol) 
            	continue;

            // Smaller delta wins, and a tie goes to the lower product ID: at width 100, products
            // 50 (101) and 40 (99) both have delta 1, so 40 is chosen.
            if (best == null || delta.compareTo(bestDelta) < 0 || (delta.compareTo(bestDelta) == 0 && p.getM_Product_ID() < best.productId)) {
                best = new ProductCandidate(p.getM_Product_ID(), sw);
                bestDelta = delta;
            }
        }
        
        return best;
    }

    private void replaceProductionLineProduct(MProductionLine pl, int newProductID, String note) {

    	    // Both IDs are taken before the update so the error and info messages can show the old
    	    // product.
    	    int lineId = pl.getM_ProductionLine_ID();
    	    // The line is written with SQL instead of saving the model; the note goes into
    	    // Description as is when it is empty, otherwise after " | ".
    	    int oldProdID = pl.getM_Product_ID();

    	    // (A) Update directo por ID
    	    DB.executeUpdateEx(
    	        "UPDATE M_ProductionLine SET " +
    	        "    M_Product_ID=?, " +
    	        "    Description = CASE " +
    	        "        WHEN COALESCE(Description,'')='' THEN ? " +
    	        "        ELSE Description || ' | ' || ? " +
    	        "    END, " +
    	        "    Updated=now(), UpdatedBy=? " +
    	        "WHERE M_ProductionLine_ID=?",
    	        new Object[] { newProductID, note, note, Env.getAD_User_ID(ctx), lineId },
    	        trxName
    	    );

    	    // (B) Recargar in-memory para reflejar cambios
    	    pl.load(trxName);

    	    // (C) Verificación: confirmar que quedó en la BD
    	    int dbProd = DB.getSQLValue(trxName, 
    	        "SELECT M_Product_ID FROM M_ProductionLine WHERE M_ProductionLine_ID=?", 
    	        lineId
    	    );
    	    
    	    // Re-reading the product in the same transaction confirms the write; a mismatch
    	    // throws, and doIt catches it and counts the line as skipped.
    	    if (dbProd != newProductID) {
    	    	
    	        throw new AdempiereException(
    	            "El sistema revirtió el cambio de producto en línea " + lineId +
    	            ". expected=" + newProductID + " db=" + dbProd + " old=" + oldProdID
    	        );
    	    
    	    }

    	    // Logged only after the check passes.
    	    log.info("Línea " + lineId + ": " + oldProdID + " -> " + newProductID);
    	
    }

}
