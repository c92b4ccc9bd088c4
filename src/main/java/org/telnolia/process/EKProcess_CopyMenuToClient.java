/*
 * Copies the menu tree of the role the process runs on into one destination client, inside the
 * process transaction. prepare reads the destination client and the orphan-check flag; doIt
 * resolves the source tree through detectRoleTreeId and looks for a destination tree with the same
 * Description. If there is none, it creates one by copying the source tree with the client Value
 * prefix swapped in its name; if one exists with isekcopy 'Y', it deletes that tree's
 * ad_treenodemm rows. It then re-inserts the source nodes, optionally reports orphan counts and
 * commits, and errors caught after validation roll back and return the message text.
 */
package org.telnolia.process;

import java.util.logging.Level;

import org.compiere.model.MRole;
import org.compiere.model.MTree;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcess_CopyMenuToClient extends SvrProcess {

	// Parámetros
	private int p_Dst_Client_ID = 0;
	/**
	 * Defaults to true, but once the parameter is supplied only "Y" in any case keeps it on; any
	 * other value turns it off.
	 */
	private boolean p_CheckOrphans = true;

	@Override
	protected void prepare() {
		for (ProcessInfoParameter p : getParameter()) {
			String name = p.getParameterName();
			if ("AD_Client_ID_Destination".equalsIgnoreCase(name)) {
				p_Dst_Client_ID = p.getParameterAsInt();
			} else if ("CheckOrphans".equalsIgnoreCase(name)) {
				p_CheckOrphans = "Y".equalsIgnoreCase(p.getParameterAsString());
			} else {
				// Unknown parameters are only logged, so a misspelled name silently leaves the
				// default in place.
				log.warning("Parámetro no soportado: " + name);
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		// The record the process runs on is read as an AD_Role_ID, not a tree.
		int Role_ID = getRecord_ID();
		// Inicializar mensajes
		StringBuilder resultMessage = new StringBuilder("Resumen de inserciones:\n");
		StringBuilder errorMessage = new StringBuilder("Errores encontrados:\n");

		if (p_Dst_Client_ID <= 0)
			return "Debe indicar AD_Client_ID_Destination.";

		// 1) Detectar árbol vinculado al Rol actual
		final int srcTreeId = detectRoleTreeId(Role_ID);
		if (srcTreeId <= 0) {
			throw new AdempiereUserError("No se encontró AD_Tree_ID en el Rol actual.");
		}

		String trxName = get_TrxName();

		// 2) Cargar árbol origen
		MTree srcTree = new MTree(getCtx(), srcTreeId, trxName);
		if (srcTree.get_ID() <= 0)
			return "Árbol origen no encontrado: AD_Tree_ID=" + srcTreeId;
		// Description is the key used to find the matching tree in the destination client, so
		// without it the copy could never be matched again.
		if (srcTree.getDescription() == null)
			return "Árbol origen sin Description: se requiere que Description contenga el nombre 'sin código de compañía'.";

		// 3) Validaciones
		final int srcClientId = srcTree.getAD_Client_ID();
		if (srcClientId == p_Dst_Client_ID)
			return "El cliente destino es el mismo que el origen; no hay nada que copiar.";
		if (p_Dst_Client_ID == 0 || p_Dst_Client_ID == 11)
			return "Cliente destino inválido (0 o 11).";

		try {
			// 4) Verificar si el árbol ya existe en destino
			int to_tree_id = DB.getSQLValue(trxName,
					"SELECT AD_Tree_ID FROM AD_Tree WHERE Description=? AND AD_Client_ID=?",
					new Object[] { srcTree.getDescription(), p_Dst_Client_ID });
			
			// Stops before anything is written when the destination already has a tree with this
			// exact Name but no Description, because that tree would never be found by the
			// Description lookup.
			String isdescription = DB.getSQLValueString(trxName, "SELECT 'Y' FROM AD_Tree WHERE Description IS NULL AND Name=? AND AD_Client_ID=?",srcTree.getName(), p_Dst_Client_ID);
			if ("Y".equals(isdescription)) {
				String cliente = DB.getSQLValueString(trxName, "SELECT Name FROM AD_Client WHERE AD_Client_ID=?", p_Dst_Client_ID);
				return "Cliente "+cliente+" tiene árbol con el mismo nombre, pero sin Description.";
			}
			
			// Set to "Y" when a tree is created, or read from the existing tree; every other path
			// returns first, so the node copy below runs only for "Y".
			String isekcopy = null;
			
			// Si no tiene registro relacionado, crear el registro
			if (to_tree_id <= 0) {
				String clientValueSrc = DB.getSQLValueString(trxName, "SELECT Value FROM AD_Client WHERE AD_Client_ID=?", srcClientId);
				String clientValueDst = DB.getSQLValueString(trxName, "SELECT Value FROM AD_Client WHERE AD_Client_ID=?", p_Dst_Client_ID);
				
				// Checks the renamed form too: source Value "AAA", name "AAA Menu" and destination
				// Value "BBB" give "BBB Menu".
				String isdescription2 = DB.getSQLValueString(get_TrxName(), "SELECT 'Y' FROM ad_tree WHERE description is null and name = ? AND ad_client_id = ?", srcTree.getName().replaceFirst("^" + clientValueSrc, clientValueDst), p_Dst_Client_ID);
				if ("Y".equals(isdescription2)) {
					String cliente = DB.getSQLValueString(get_TrxName(), "select name from ad_client where ad_client_id= ?", p_Dst_Client_ID);
					return "cliente "+cliente+" tiene árbol con el nombre "+srcTree.getName().replaceFirst("^" + clientValueSrc, clientValueDst)+", pero sin descripcion, si no desea actualizar este menu, debe quitar check Copia Centralizado";
				}
				// Copiar el AD_Tree directamente en su modelo
				MTree to_tree = new MTree(getCtx(), 0, trxName);

				// Copiar todos los valores del AD_Tree original
				PO.copyValues(srcTree, to_tree);

				// Cambiar el Cliente_ID al destino
				to_tree.set_ValueOfColumn("AD_Client_ID", p_Dst_Client_ID);
				// Organization 0 is used because the source tree's organization belongs to the
				// source client.
				to_tree.set_ValueOfColumn("AD_Org_ID", 0);

				// Reemplazar el valor del cliente actual en el nombre con el valor del
				// `to_Client_ID`
				String newTreeName = srcTree.getName().replaceFirst("^" + clientValueSrc, clientValueDst);
				to_tree.setName(newTreeName);

				// Guardar la copia en la base de datos
				to_tree.saveEx();
				// The new ID is read only after saveEx so that the node insert points at the saved
				// row.
				to_tree_id = to_tree.getAD_Tree_ID();
				isekcopy = "Y";
				resultMessage.append("Nuevo árbol creado: ").append(newTreeName).append(" con AD_Tree_ID = ").append(to_tree_id).append(" -> ");
				log.info("Nuevo árbol creado en destino AD_Client_ID=" + p_Dst_Client_ID + " AD_Tree_ID=" + to_tree_id);
			} else {
				// Validar isekcopy si el árbol destino ya existe
				isekcopy = DB.getSQLValueString(trxName, "SELECT isekcopy FROM AD_Tree WHERE AD_Tree_ID=? AND AD_Client_ID=?", to_tree_id, p_Dst_Client_ID);
				// A null value, as when the column is empty, also stops the copy here.
				if (!"Y".equals(isekcopy)) {
					log.info("El árbol destino existe y isekcopy='N'. No se copiarán nodos.");
					return "El árbol destino existe y isekcopy='N'. No se realizó copia de nodos.";
				}

				try {
					// Eliminar registros de ad_treenodemm relacionados con este AD_Tree
					String deleteSql = "DELETE FROM ad_treenodemm WHERE ad_tree_id = ?";
					// Existing nodes are deleted first so that a rerun replaces the node set
					// instead of adding duplicates.
					int rowsDeleted = DB.executeUpdate(deleteSql, new Object[] { to_tree_id }, false, trxName);
					log.info("Nodos eliminados en ad_treenodemm destino AD_Tree_ID=" + to_tree_id + ": " + rowsDeleted);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al eliminar nodos previos en destino", e);
					errorMessage.append("Error al eliminar nodos previos en destino: ").append(e.getMessage()).append("\n");
					DB.rollback(true, trxName);
					return resultMessage.append("\n").append(errorMessage).toString();
				}
			}

			if ("Y".equals(isekcopy)) {
				// 6) Copiar nodos
				String sqlInsert = "INSERT INTO ad_treenodemm (ad_tree_id, node_id, ad_client_id, ad_org_id, isactive, created, createdby, "
						+ " updated, updatedby, parent_id, seqno, uuid) "
						+ "SELECT ?, node_id, ?, 0, isactive, NOW(), ?, NOW(), ?, parent_id, seqno, gen_random_uuid() "
						+ "FROM ad_treenodemm WHERE ad_tree_id = ?";

				// Follows the placeholder order: target tree, destination client, created-by and
				// updated-by user, then the source tree to read from. Node_ID and Parent_ID are
				// copied unchanged, so the copied nodes keep the source's node references.
				Object[] params = new Object[] { to_tree_id, p_Dst_Client_ID, Env.getAD_User_ID(getCtx()), Env.getAD_User_ID(getCtx()),srcTreeId };

				try {
					// Ejecutar el SQL de inserción
					int rowsInserted = DB.executeUpdateEx(sqlInsert, params, trxName);
					resultMessage.append("ad_treenodemm: ").append(rowsInserted)
							.append(" registros insertados para AD_Client_ID = ").append(p_Dst_Client_ID).append(".\n");
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al insertar en ad_treenodemm", e);
					errorMessage.append("Error insertando nodos en destino: ").append(e.getMessage()).append("\n");
					// The rollback also undoes a tree created above and any node deletion in this
					// transaction.
					DB.rollback(true, trxName);
					return resultMessage.append("\n").append(errorMessage).toString();
				}
			}

			// 7) Validaciones opcionales de integridad (opcional)
			if (p_CheckOrphans) {
				// Counts nodes whose Parent_ID has no node row in the same tree; the result is
				// only reported and never stops the commit.
				int huMM = DB.getSQLValue(trxName,
						"SELECT COUNT(*) FROM AD_TreeNodeMM d " + "WHERE d.AD_Tree_ID=? "
								+ "AND d.Parent_ID IS NOT NULL "
								+ "AND NOT EXISTS (SELECT 1 FROM AD_TreeNodeMM p WHERE p.AD_Tree_ID=? AND p.Node_ID=d.Parent_ID)",
						to_tree_id, to_tree_id);
				// Runs the same check against AD_TreeNode, which this process does not write to.
				int huGen = DB.getSQLValue(trxName,
						"SELECT COUNT(*) FROM AD_TreeNode d " + "WHERE d.AD_Tree_ID=? "
								+ "AND d.Parent_ID IS NOT NULL "
								+ "AND NOT EXISTS (SELECT 1 FROM AD_TreeNode p WHERE p.AD_Tree_ID=? AND p.Node_ID=d.Parent_ID)",
						to_tree_id, to_tree_id);
				resultMessage.append("Huérfanos MM=").append(huMM).append(", Gen=").append(huGen).append(". ");
			}

			// 8) Commit
			DB.commit(true, trxName);
			// Reached only when nothing was appended to errorMessage, so the final return carries
			// only its header.
			resultMessage.append("\nCopia completada con éxito hacia AD_Client_ID=").append(p_Dst_Client_ID);
		} catch (Exception e) {
			// Catches failures such as saveEx on the new tree and rolls back everything written so
			// far.
			log.log(Level.SEVERE, "Fallo general en copia de árbol", e);
			DB.rollback(true, trxName);
			errorMessage.append("Excepción: ").append(e.getMessage());
			return resultMessage.append("\n").append(errorMessage).toString();
		}
		// Combinar los resúmenes
		return resultMessage.append("\n").append(errorMessage).toString();
	}

	/**
	 * Detecta el AD_Tree_ID asociado al Rol, leyendo el campo
	 * AD_Tree_Menu_ID.
	 */
	private int detectRoleTreeId(int roleId) throws AdempiereUserError {
		// Loaded in the process transaction, so the role is read with the same visibility as the
		// rest of the copy.
		MRole role = new MRole(getCtx(), roleId, get_TrxName());
		int id = role.getAD_Tree_Menu_ID();
		if (id <= 0) {
			throw new AdempiereUserError("El rol=" + roleId + " no tiene AD_Tree_Menu_ID.");
		}
		// Always positive, because zero or negative values throw above.
		return id;
	}
}
