/*
 * Sets up menu trees for the client passed as AD_Client_ID by copying them from the source client
 * 1000053. doIt first deletes the client's own ad_tree rows except the trees referenced in its
 * ad_clientinfo. It then copies each menu tree ('MM') whose name starts with 'RP' under the
 * client's value, copies the nodes of those trees, and points the client's roles at the matching
 * copies. The steps must run in this order, because the node copy and the role update find the new
 * trees by name. The row count or error message from each step is appended to the returned text.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.logging.Level;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessCreateNewClient2_menu extends SvrProcess 
{
	/**
	 * Target client; 0 or less makes doIt return a message without touching the database.
	 */
	private int p_Client_ID;
	
	@Override
	protected void prepare() 
	{
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) 
		{
			String name = para[i].getParameterName();
			if (name.equals("AD_Client_ID"))
				p_Client_ID = ((BigDecimal)para[i].getParameter()).intValue();
			else
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
		}
	}	
	@Override
	protected String doIt() throws Exception 
	{	
		
		if(p_Client_ID <= 0)
			return "no ingreso cliente";

		StringBuilder sqlReturnBuilder = new StringBuilder();
		
		// Consulta SQL
		String deleteSql = "DELETE FROM ad_tree " +
		                   " WHERE AD_Client_ID = ? " +
		                   "AND ad_tree_id NOT IN ( " +
		                   "      SELECT UNNEST(ARRAY[ " +
		                   "AD_Tree_Org_ID, " +
		                   "AD_Tree_BPartner_ID, " +
		                   "AD_Tree_Project_ID, " +
		                   "          AD_Tree_Campaign_ID, " +
		                   "AD_Tree_Product_ID, " +
		                   "AD_Tree_SalesRegion_ID, " +
		                   "AD_Tree_Activity_ID " +
		                   "]) " +
		                   "      FROM ad_clientinfo " +
		                   "      WHERE AD_Client_ID = ?" +
		                   ");";
		
		
		// Both placeholders take the target client: one picks the rows to delete, the other the
		// ad_clientinfo row whose seven tree columns UNNEST(ARRAY[...]) turns into the list kept
		// by NOT IN.
		try {
		    // Parámetros de la consulta
		    Object[] params = new Object[]{p_Client_ID, p_Client_ID};
		    
		    // Ejecución de la consulta
		    int rowsDeleted = DB.executeUpdate(deleteSql, params, false, get_TrxName());
		    
		    // Construir el string de retorno
		    sqlReturnBuilder.append("Registros eliminados de ad_tree: ")
		                    .append(rowsDeleted)
		                    .append(".\n");
		    
		} catch (Exception e) {
		    // Manejo de excepciones
		    log.log(Level.SEVERE, deleteSql, e);
		    sqlReturnBuilder.append("Error al eliminar registros de ad_tree: ")
		                    .append(e.getMessage())
		                    .append(".\n");
		    // If the delete throws, the message is returned here and all copying is skipped.
		    return sqlReturnBuilder.toString(); // Devolver el mensaje de error en lugar de ejecutar el resto de las consultas
		}
		
		// Value del nuevo cliente
		String clientValue = DB.getSQLValueString(get_TrxName(),"SELECT value FROM adempiere.ad_client WHERE ad_client_id = ?", p_Client_ID);
		// The client's value is echoed into the result and also becomes the name prefix of the
		// copied trees.
		sqlReturnBuilder.append(clientValue)
        .append(".\n");
		
		
		// Consulta SQL ad_tree
		String sql4 = "INSERT INTO ad_tree " +
		              "(ad_client_id, ad_org_id, created, createdby, updated, updatedby, isactive, name, treetype, isallnodes, processing, isdefault, uuid, copyfrom, deleteold) " +
		              "SELECT ?, ad_org_id, NOW(), 100, NOW(), 100, isactive, " +
		              "REPLACE(name, 'RP', ?), " +
		              "treetype, isallnodes, processing, isdefault, gen_random_uuid(), copyfrom, deleteold " +
		              "FROM ad_tree " +
		              "WHERE AD_Client_ID = 1000053 AND name ILIKE 'RP%' AND TreeType = 'MM' and Name !='RP Organization '";
				
		// Consulta SQL para ad_treenodemm
		String sql5 = "INSERT INTO ad_treenodemm " +
		              "(ad_tree_id, node_id, ad_client_id, ad_org_id, isactive, created, createdby, updated, updatedby, parent_id, seqno, uuid) " +
		              "SELECT tre2.ad_tree_id, atm.node_id, ?, 0, atm.isactive, NOW(), 100, NOW(), 100, atm.parent_id, atm.seqno, gen_random_uuid() " +
		              "FROM ad_treenodemm atm " +
		              "JOIN ad_tree tre " +
		              "ON atm.ad_tree_id = tre.ad_tree_id AND tre.AD_Client_ID = 1000053 AND tre.name ILIKE 'RP%' AND tre.TreeType = 'MM' " +
		              "JOIN ad_tree tre2 " +
		              "ON REPLACE(tre.name, 'RP ', '') = REPLACE(tre2.name, ?, '') AND tre2.AD_Client_ID = ?";
		              
		// Each of the client's roles gets the copied tree whose name matches its current menu tree
		// in the source client; the correlated subquery ties that source tree to
		// ar.AD_Tree_Menu_ID.
		String sql6 = "UPDATE adempiere.AD_Role ar " +
                "SET AD_Tree_Menu_ID = ( " +
                "SELECT tre2.ad_tree_id " + 
                "FROM adempiere.ad_tree tre " +
                "JOIN adempiere.ad_tree tre2 " +
                "ON REPLACE(tre.name, 'RP ', '') = REPLACE(tre2.name, ?, '') AND tre2.AD_Client_ID = ? " +
                "WHERE tre.AD_Client_ID = 1000053 AND tre.name ILIKE 'RP%' AND tre.TreeType = 'MM' AND tre.ad_tree_id = ar.AD_Tree_Menu_ID) " +
                "WHERE ar.AD_Client_ID = ? ";
		
		// Parámetros
		Object[] params2 = new Object[]{p_Client_ID, clientValue};
		// The order follows the placeholders of sql5: new client for the node rows, the value plus
		// a space to strip from the copy's name, then the client owning the copies. For value
		// 'XY', 'RP Menu' minus 'RP ' and 'XY Menu' minus 'XY ' both reduce to 'Menu', so they
		// join.
		Object[] params3 = new Object[]{p_Client_ID, clientValue + " ", p_Client_ID};
		// Same name matching as for sql5, but in sql6 the stripped text comes first, followed by
		// the client of the copies and the client whose roles are updated.
		Object[] params4 = new Object[]{clientValue + " ", p_Client_ID, p_Client_ID};

		// If the tree or node copy fails, the error is logged and the process stops with that
		// error. The role update logs an error and counts -1 rows in the returned text.
		try {
		    // Inserts one tree per source 'RP' menu tree, keeping its flags and organization,
		    // stamping created and updated by user 100 with a fresh UUID, and replacing 'RP' with
		    // the value: 'RP Menu' becomes 'XY Menu'. The tree named 'RP Organization ' is left
		    // out.
		    int rowsAffected4 = DB.executeUpdateEx(sql4, params2, get_TrxName());
		    sqlReturnBuilder.append("ad_tree: ")
		                    .append(rowsAffected4)
		                    .append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql4, e);
		    sqlReturnBuilder.append("Error en ad_tree: ")
		                    .append(e.getMessage())
		                    .append(".\n");
		    throw e;
		}

		try {
		    // Copies every node of the source trees into the same-named copy, under organization 0
		    // and the new client; node, parent and sequence values are kept, so the copied menu
		    // keeps the source structure.
		    int rowsAffected5 = DB.executeUpdateEx(sql5, params3, get_TrxName());
		    sqlReturnBuilder.append("ad_treenodemm: ")
		                    .append(rowsAffected5)
		                    .append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql5, e);
		    sqlReturnBuilder.append("Error en ad_treenodemm: ")
		                    .append(e.getMessage())
		                    .append(".\n");
		    throw e;
		}

		try {
		    int rowsAffected6 = DB.executeUpdate(sql6, params4, false, get_TrxName());
		    sqlReturnBuilder.append("actualiza menu rol: ")
		                    .append(rowsAffected6)
		                    .append(".\n");
		} catch (Exception e) {
		    log.log(Level.SEVERE, sql6, e);
		    sqlReturnBuilder.append("Error en actualiza menu rol: ")
		                    .append(e.getMessage())
		                    .append(".\n");
		}

		// Devolver el resultado
		return sqlReturnBuilder.toString();
}

}
