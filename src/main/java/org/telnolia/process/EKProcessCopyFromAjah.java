/*
 * Copies configuration rows from client 1000053 into the client given by the AD_Client_ID
 * parameter, then reduces that target client to a single organization. prepare stores the
 * parameter in p_Client_ID, and doIt builds a fixed series of SQL statements and runs them one by
 * one in the process transaction, binding that id to each placeholder. Rows tied to a role are
 * mapped to target roles by comparing role names after removing a source prefix and the target
 * client's value. The order matters: measures come before goals, goals before their parent relink,
 * and org reassignments before the extra orgs are deleted.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.logging.Level;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Runs as a server process, so every statement shares the transaction from get_TrxName() and the
 * copy commits or rolls back as one unit.
 */
public class EKProcessCopyFromAjah extends SvrProcess {

	/**
	 * Target client id, read in prepare and bound to every placeholder in doIt. It stays 0 if no
	 * AD_Client_ID parameter is passed.
	 */
	private int p_Client_ID;

	/**
	 * Prepare - e.g., get Parameters.
	 */
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String name = para[i].getParameterName();
			if (name.equals("AD_Client_ID")) {
				// The parameter value is cast to BigDecimal, so a value of any other type throws
				// ClassCastException here.
				p_Client_ID = ((BigDecimal) para[i].getParameter()).intValue();
			} else {
				// Other parameters are only logged and do not change what doIt does.
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
			}
		}
	}

	/**
	 * Perform process.
	 *
	 * @return Message
	 * @throws Exception
	 */
	@Override
	protected String doIt() throws Exception {
	    // SQL commands for copying client-specific data

		StringBuilder sqlReturnBuilder = new StringBuilder();

		    // Retrieve the client value
		    String clientValue = DB.getSQLValueString(get_TrxName(), 
		        "SELECT value FROM adempiere.ad_client WHERE ad_client_id = ?", p_Client_ID);

		    // SQL to copy document-status records
		    String sql1 = "INSERT INTO PA_DocumentStatus "
		            + "(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, uuid, ad_role_id, ad_form_id, ad_table_id, ad_user_id, ad_window_id, c_project_id, description, name, "
		            + "name_printcolor_id, name_printfont_id, number_printcolor_id, number_printfont_id, seqno, whereclause) "
		            + "SELECT ?, 0, NOW(), 100, NOW(), 100, 'Y', gen_random_uuid(), ar2.AD_Role_ID, pd.ad_form_id, pd.ad_table_id, pd.ad_user_id, "
		            + "pd.ad_window_id, pd.c_project_id, pd.description, pd.name, pd.name_printcolor_id, pd.name_printfont_id, pd.number_printcolor_id, "
		            + "pd.number_printfont_id, pd.seqno, pd.whereclause "
		            + "FROM PA_DocumentStatus pd "
		            + "JOIN AD_Role ar ON pd.AD_Role_ID = ar.AD_Role_ID "
		            + "JOIN AD_Role ar2 ON SUBSTRING(ar.name FROM 4) = REPLACE(ar2.name, " + DB.TO_STRING(clientValue + " ") + ", '') "
		            + "AND ar2.AD_Client_ID = ? where pd.AD_Client_ID=1000053";


		    // Skips measures that the target already has with the same name and pa_measurecalc_id.
		    // Unlike the role-bound copies, it keeps the source's isactive flag. It must run
		    // before the PA_Goal copy, because that copy finds target measures by name.
		    String sql2_pm = "INSERT INTO PA_Measure "
		            + "(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, uuid,name,measuretype, "
					+ "\t\t\t\t\t\tmanualactual,pa_measurecalc_id,pa_benchmark_id,measuredatatype) "
		            + "\tSELECT ?, 0, NOW(), 100, NOW(), 100, isactive, gen_random_uuid(),name,measuretype, "
		            + "\t\t\tmanualactual,pa_measurecalc_id,pa_benchmark_id,measuredatatype "
		            + "\tFROM PA_Measure "
		            + "\tWHERE AD_Client_ID=1000053 AND NOT EXISTS ( "
		            + "        SELECT 1 "
					+ "        FROM PA_Measure pm "
		            + "        WHERE pm.AD_Client_ID = ? "
		            + "        AND pm.name = PA_Measure.name "
		            + "        AND pm.pa_measurecalc_id = PA_Measure.pa_measurecalc_id"
		            + "\t);";

		    // SQL to copy goal records
		    String sql2 = "INSERT INTO PA_Goal "
		            + "(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, uuid, AD_Role_ID, seqno, name, description, note, ad_user_id, pa_colorschema_id, "
		            + " issummary, pa_goalparent_id, pa_measure_id, relativeweight, measuretarget, measurescope, measuredisplay, datefrom, dateto, measureactual, goalperformance, "
		            + " datelastrun, charttype, ad_chart_id) "
		            + " SELECT ?, 0, NOW(), 100, NOW(), 100, 'Y', gen_random_uuid(), ar2.AD_Role_ID, seqno, pg.name, pg.description, note, ad_user_id, pa_colorschema_id, "
					+ " issummary, pa_goalparent_id, COALESCE(pm2.pa_measure_id,pg.pa_measure_id), relativeweight, measuretarget, measurescope, measuredisplay, datefrom, dateto, measureactual, goalperformance, "
					+ " datelastrun, charttype, ad_chart_id "
		            + " FROM adempiere.PA_Goal pg "
					+ " join PA_Measure pm ON pg.pa_measure_id=pm.pa_measure_id "
					+ " left join PA_Measure pm2 ON pm2.AD_Client_ID=? and pm.name=pm2.name "
		            + " JOIN adempiere.AD_Role ar ON pg.AD_Role_ID = ar.AD_Role_ID "
		            + " LEFT JOIN adempiere.AD_Role ar2 ON SUBSTRING(ar.name FROM 4) = REPLACE(ar2.name, " + DB.TO_STRING(clientValue + " ") + ", '') AND ar2.AD_Client_ID = ? "
		            + " WHERE pg.AD_Client_ID = 1000053";

		    // Points each copied goal's parent at the target goal named like the source parent.
		    // With no match, the parent is cleared.
		    String sql2_gp = "UPDATE PA_Goal g SET pa_goalparent_id = "
		            + "(SELECT MAX(g2.PA_Goal_ID) FROM PA_Goal gp JOIN PA_Goal g2 ON gp.name = g2.name AND g2.AD_Client_ID = ? WHERE gp.PA_Goal_ID = g.pa_goalparent_id) "
		            + "WHERE g.AD_Client_ID = ? AND g.pa_goalparent_id IN (SELECT PA_Goal_ID FROM PA_Goal WHERE AD_Client_ID = 1000053)";

		    // SQL to copy dashboard access records
		    String sql3 = "INSERT INTO AD_Dashboard_Access "
		            + "(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, uuid, ad_role_id, pa_dashboardcontent_id) "
		            + "SELECT DISTINCT ON (ar2.AD_Role_ID, da.pa_dashboardcontent_id) "
		            + "?, 0, NOW(), 100, NOW(), 100, 'Y', gen_random_uuid(), ar2.AD_Role_ID, da.pa_dashboardcontent_id "
		            + "FROM AD_Dashboard_Access da "
		            + "JOIN AD_Role ar ON da.AD_Role_ID = ar.AD_Role_ID "
		            + "JOIN AD_Role ar2 ON SUBSTRING(ar.name FROM 4) = REPLACE(ar2.name, " + DB.TO_STRING(clientValue + " ") + ", '') "
		            + "AND ar2.AD_Client_ID = ? "
		            + "WHERE da.AD_Client_ID = 1000053 "
		            + "AND ar.isactive = 'Y'";

		// Inserts every source sysconfig row each time it runs, without checking rows the target
		// already has. The current context user id is concatenated into the SQL as createdby, and
		// updatedby is fixed at 100.
		String sql7 = "INSERT INTO AD_SysConfig(ad_client_id, ad_org_id, created, updated, createdby, updatedby, isactive, uuid, name, value, description, entitytype, configurationlevel) " +
		              "SELECT ?, 0, now(), now(), " + Env.getAD_User_ID(Env.getCtx()) + ", 100, isactive, gen_random_uuid(), name, value, description, entitytype, configurationlevel " +
		              "FROM AD_SysConfig WHERE AD_Client_ID = 1000053";

	    // Copies cost types the same way as sql7, with the context user as createdby and 100 as
	    // updatedby.
	    String sql8 = "INSERT INTO M_CostType(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, uuid, name, costingmethod) " +
	                  "SELECT ?, 0, now(), " + Env.getAD_User_ID(Env.getCtx()) + ", now(), 100, isactive, gen_random_uuid(), name, costingmethod " +
	                  "FROM M_CostType WHERE AD_Client_ID = 1000053";
	    
		// Repoints the invoice and shipment doc type links on the target's doc types to the target
		// doc type with the same name. With no match, the subquery yields NULL and the link is
		// cleared. With two matches by name, the statement fails and the process stops with that
		// error.
		String sql9 = "UPDATE C_DocType doc SET " + 
		              "C_DocTypeInvoice_ID = (SELECT dt2.C_DocType_id FROM C_DocType dt JOIN C_DocType dt2 ON dt.name = dt2.name AND dt2.AD_Client_ID = ? WHERE dt.C_DocType_id = doc.C_DocTypeInvoice_ID), " +
		              "C_DocTypeShipment_ID = (SELECT dt2.C_DocType_id FROM C_DocType dt JOIN C_DocType dt2 ON dt.name = dt2.name AND dt2.AD_Client_ID = ? WHERE dt.C_DocType_id = doc.C_DocTypeShipment_ID) " +
		              "WHERE AD_Client_ID = ? AND (C_DocTypeInvoice_ID IS NOT NULL OR C_DocTypeShipment_ID IS NOT NULL)";

	    // Keeps org access only for the lowest active AD_Org_ID of the client and for org 0. Like
	    // sql11, this uses MIN over active orgs only.
	    String sql10 = " DELETE FROM AD_User_OrgAccess" +
	                  " WHERE AD_Client_ID = ? and ad_org_id not in ((SELECT MIN(AD_Org_ID)FROM AD_Org WHERE isactive='Y' AND AD_Client_ID = ?),0);";
	                  
	    // Keeps only the target's lowest active AD_Org_ID. If the client has no active org, MIN
	    // yields NULL, the != comparison is never true, and nothing is deleted.
	    String sql11 = "DELETE FROM AD_Org" +
	                  " WHERE AD_Client_ID = ?" +
	                  " AND AD_Org_ID != (SELECT MIN(AD_Org_ID)FROM AD_Org WHERE  isactive='Y' AND AD_Client_ID = ?);";

	    // Sets the warehouses to org 0 so they no longer point at any org that sql11 deletes
	    // later. sql13 to sql15 do the same for locators, doc types and sequences.
	    String sql12 = "update M_Warehouse set AD_Org_ID=0 " +
        			   " WHERE AD_Client_ID= ?";
        
	    String sql13 = "update M_Locator set AD_Org_ID=0 " +
        			   " WHERE AD_Client_ID= ?";
      
	    String sql14 = "update C_DocType set AD_Org_ID=0 " +
        			   " WHERE AD_Client_ID= ?";
      
	    String sql15 = "update AD_Sequence set AD_Org_ID=0 " +
        			   " WHERE AD_Client_ID= ?";

	    // For statements with two placeholders: sql1, sql2_pm, sql2_gp, sql3, sql10 and sql11.
	    // Every placeholder takes the target client id.
	    Object[] params1 = { p_Client_ID, p_Client_ID };
	    // For the three-placeholder statements sql2 and sql9.
	    Object[] params5 = { p_Client_ID, p_Client_ID, p_Client_ID };

	    /* sql1 --------------------------------------------------- */
	    try {
		// Role mapping in sql1, sql2 and sql3: SUBSTRING FROM 4 drops the first three characters
		// of the source role name, and REPLACE removes the target client's value plus a space from
		// the target role name. For example, with client value XYZ, source role "AB Admin" becomes
		// "Admin" and target role "XYZ Admin" becomes "Admin", so the two match. The client value
		// is embedded as a quoted literal through DB.TO_STRING.
		int rowsAffected1 = DB.executeUpdateEx(sql1, params1, get_TrxName());
		// Each step has its own try block: a failure is logged and rethrown, so the process stops
		// with that error and its transaction is rolled back.
		sqlReturnBuilder.append("PA_DocumentStatus: ").append(rowsAffected1).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql1, e);
		    sqlReturnBuilder.append("Error en PA_DocumentStatus: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql2 - PA_Measure --------------------------------------------- */
	    try {
			// The first placeholder is the client written into new rows. The second limits the NOT
			// EXISTS check to measures the target already has.
			int rowsAffected2_pm = DB.executeUpdateEx(sql2_pm, params1, get_TrxName());
			sqlReturnBuilder.append("PA_Measure: ").append(rowsAffected2_pm).append(".\n");
			} catch (Exception e) {
			    log.log(Level.SEVERE, sql2_pm, e);
			    // Only this step also records the error through saveError, in addition to the
			    // SEVERE log entry.
			    log.saveError(sql2_pm, e);
				sqlReturnBuilder.append("Error en PA_Measure: ").append(e.getMessage()).append(".\n");
				throw e;
			}

		/* sql2 - PA_Goal --------------------------------------------- */
	    try {
		// Placeholders bind, in order, the inserted client, the pm2 join to target measures and
		// the ar2 role join. When no target measure has the source measure's name, COALESCE keeps
		// the source pa_measure_id. Because ar2 is a left join, a goal whose role has no target
		// match is still copied, with a NULL AD_Role_ID.
		int rowsAffected2 = DB.executeUpdateEx(sql2, params5, get_TrxName());
		// Has to run after sql2, because it rewrites the parents of the goals just copied, which
		// still point at source goals. Its row count is not added to the message.
		DB.executeUpdateEx(sql2_gp, params1, get_TrxName());
		sqlReturnBuilder.append("PA_Goal: ").append(rowsAffected2).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql2, e);
		    sqlReturnBuilder.append("Error en PA_Goal: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql3 --------------------------------------------------- */
	    try {
		// DISTINCT ON keeps one row per target role and dashboard content when several active
		// source roles map to the same target role.
		int rowsAffected3 = DB.executeUpdateEx(sql3, params1, get_TrxName());
		sqlReturnBuilder.append("AD_Dashboard_Access: ").append(rowsAffected3).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql3, e);
		    sqlReturnBuilder.append("Error en AD_Dashboard_Access: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql7 --------------------------------------------------- */
	    try {
		// sql7 has one placeholder, so only the client id is passed.
		int rowsAffected7 = DB.executeUpdateEx(sql7, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("insert AD_SysConfig: ").append(rowsAffected7).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql7, e);
		    sqlReturnBuilder.append("Error en insert AD_SysConfig: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql8 --------------------------------------------------- */
	    try {
		int rowsAffected8 = DB.executeUpdateEx(sql8, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("insert M_CostType: ").append(rowsAffected8).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql8, e);
		    sqlReturnBuilder.append("Error en insert M_CostType: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql9 --------------------------------------------------- */
	    try {
		// All three placeholders are the target client, used in both name lookups and in the outer
		// WHERE.
		int rowsAffected9 = DB.executeUpdateEx(sql9, params5, get_TrxName());
		sqlReturnBuilder.append("update C_DocTypeInvoice_ID and C_DocTypeShipment_ID: ").append(rowsAffected9).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql9, e);
		    sqlReturnBuilder.append("Error en update C_DocTypeInvoice_ID and C_DocTypeShipment_ID: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql10 --------------------------------------------------- */
	    try {
		// Runs before sql11 and uses the same MIN over active orgs, so the org whose access is
		// kept is the one sql11 keeps. With no active org, NOT IN meets a NULL and no rows are
		// deleted.
		int rowsAffected10 = DB.executeUpdateEx(sql10, params1, get_TrxName());
		sqlReturnBuilder.append("delete AD_User_OrgAccess: ").append(rowsAffected10).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql10, e);
		    sqlReturnBuilder.append("Error en delete AD_User_OrgAccess: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql12 --------------------------------------------------- */
	    try {
		int rowsAffected12 = DB.executeUpdateEx(sql12, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("update M_Warehouse: ").append(rowsAffected12).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql12, e);
		    sqlReturnBuilder.append("Error en update M_Warehouse: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql13 --------------------------------------------------- */
	    try {
		int rowsAffected13 = DB.executeUpdateEx(sql13, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("update M_Locator: ").append(rowsAffected13).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql13, e);
		    sqlReturnBuilder.append("Error en update M_Locator: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql14 --------------------------------------------------- */
	    try {
		int rowsAffected14 = DB.executeUpdateEx(sql14, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("update doctype: ").append(rowsAffected14).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql14, e);
		    sqlReturnBuilder.append("Error en update doctype: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		/* sql15 --------------------------------------------------- */
	    try {
		int rowsAffected15 = DB.executeUpdateEx(sql15, new Object[]{p_Client_ID}, get_TrxName());
		sqlReturnBuilder.append("update AD_Sequence: ").append(rowsAffected15).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql15, e);
		    sqlReturnBuilder.append("Error en update AD_Sequence: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

		
		/* sql11 --------------------------------------------------- */
	    try {
		// Runs last, after org access has been trimmed and warehouses, locators, doc types and
		// sequences have moved to org 0.
		int rowsAffected11 = DB.executeUpdateEx(sql11, params1, get_TrxName());
		sqlReturnBuilder.append("delete AD_Org: ").append(rowsAffected11).append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql11, e);
		    sqlReturnBuilder.append("Error en delete AD_Org: ").append(e.getMessage()).append(".\n");
		    throw e;
		}

	    // The message lists the row count for each step, one per line.
	    return sqlReturnBuilder.toString();
	}

}
