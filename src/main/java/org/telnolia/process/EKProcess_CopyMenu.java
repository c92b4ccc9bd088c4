package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.model.MTree;
import org.compiere.model.PO;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Copies the menu tree this process runs on into every other client, matching trees across clients
 * by Description and renumbering nodes in ad_treenodemm.
 */
public class EKProcess_CopyMenu extends SvrProcess {
	private int p_Tree_ID;

	@Override
	protected void prepare() {
		// The record the process is launched from is the source AD_Tree.
		p_Tree_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		// Inicializar mensajes
		StringBuilder resultMessage = new StringBuilder("Resumen de inserciones:\n");
		StringBuilder errorMessage = new StringBuilder("Errores encontrados:\n");
		
		// Obtener el AD_Tree actual
		MTree tree = new MTree(getCtx(), p_Tree_ID, get_TrxName());
		// Description is the cross-client match key, so a tree without one cannot be paired with
		// its copies.
		if (tree.getDescription() == null) {
			return "Descripcion Vacia: descripcion debe tener nombre del nodo sin codigo de la compañia";
		}

		// SQL para obtener los AD_Client_ID relevantes excluyendo condiciones específicas
		List<Integer> client_ids = new ArrayList<>();
		// Clients 0 and 11 and the source tree's own client are never targets.
		String sqlClientIds = "SELECT ad_client_id FROM ad_client WHERE ad_client_id NOT IN (11, 0, ?)";

		try (PreparedStatement pstmt = DB.prepareStatement(sqlClientIds, get_TrxName())) {
			// Binds the source client so the tree is never copied onto itself.
			pstmt.setInt(1, tree.getAD_Client_ID());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				client_ids.add(rs.getInt("ad_client_id"));
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error al obtener ad_client_id", e);
			return "Error al obtener ad_client_id: " + e.getMessage();
		}

		// With no target clients the method returns before any commit or rollback is reached.
		if (client_ids.isEmpty()) {
			return "No se encontraron ad_client_id para copiar.";
		}

		String trxName = get_TrxName();

		// Insertar nodos en ad_treenodemm para cada que cumpla con las condiciones y no exista un registro relacionado, en caso de error continuar con el siguiente
		for (Integer Client_ID : client_ids) {
			try {
				// No match by Description yields a value of zero or less, which the branch below
				// treats as "create a new tree".
				int to_tree_id = DB.getSQLValue(trxName,
						"SELECT AD_Tree_ID FROM AD_Tree WHERE Description = ? AND AD_Client_ID = ?",
						new Object[] { tree.getDescription(), Client_ID });

				// Only read here for an existing tree; a newly created tree forces isekcopy to "Y"
				// further down.
				String isekcopy = DB.getSQLValueString(trxName, "SELECT isekcopy FROM ad_tree WHERE ad_tree_id = ? AND ad_client_id = ?", to_tree_id, Client_ID);
				// A same-named tree without Description in any target client aborts the whole run,
				// including clients already processed, and skips the final commit or rollback.
				String isdescription = DB.getSQLValueString(get_TrxName(), "SELECT 'Y' FROM ad_tree WHERE description is null and name = ? AND ad_client_id = ?", tree.getName(), Client_ID);
				if ("Y".equals(isdescription)) {
					String cliente = DB.getSQLValueString(get_TrxName(), "select name from ad_client where ad_client_id= ?", Client_ID);
					return "cliente "+cliente+" tiene árbol con el mismo nombre, pero sin descripcion";
				}
				// Si no tiene registro relacionado, crear el registro
				if (to_tree_id <= 0) {
					String clientValue = DB.getSQLValueString(trxName,
							"SELECT value FROM ad_client WHERE ad_client_id = ?", tree.getAD_Client_ID());
					String to_ClientValue = DB.getSQLValueString(trxName,
							"SELECT value FROM ad_client WHERE ad_client_id = ?", Client_ID);
					
					
					// Checks the renamed form too, for example source name "ACME Menu" with client
					// values ACME and BETA becomes "BETA Menu". The client value is used as a
					// regex prefix, so regex characters in it change the match.
					String isdescription2 = DB.getSQLValueString(get_TrxName(), "SELECT 'Y' FROM ad_tree WHERE description is null and name = ? AND ad_client_id = ?", tree.getName().replaceFirst("^" + clientValue, to_ClientValue), Client_ID);
					if ("Y".equals(isdescription2)) {
						String cliente = DB.getSQLValueString(get_TrxName(), "select name from ad_client where ad_client_id= ?", Client_ID);
						return "cliente "+cliente+" tiene árbol con el nombre "+tree.getName().replaceFirst("^" + clientValue, to_ClientValue)+", pero sin descripcion, si no desea actualizar este menu, debe quitar check Copia Centralizado";
					}
					// Copiar el AD_Tree directamente en su modelo
					MTree to_tree = new MTree(getCtx(), 0, trxName);

					// Copiar todos los valores del AD_Tree original
					PO.copyValues(tree, to_tree);

					// Cambiar el Cliente_ID al destino
					to_tree.set_ValueOfColumn("AD_Client_ID", Client_ID);
					to_tree.set_ValueOfColumn("AD_Org_ID", 0);

					// Reemplazar el valor del cliente actual en el nombre con el valor del
					// `to_Client_ID`
					String newTreeName = tree.getName().replaceFirst("^" + clientValue, to_ClientValue);
					to_tree.setName(newTreeName);

					// Guardar la copia en la base de datos
					to_tree.saveEx();
					// The id exists only after saveEx, and the node copy below depends on it.
					to_tree_id = to_tree.getAD_Tree_ID();
					isekcopy = "Y";
					resultMessage.append("Nuevo árbol creado: " + newTreeName + " con AD_Tree_ID = " + to_tree_id)
							.append("->");
					log.info("Nuevo árbol creado: " + newTreeName + " con AD_Tree_ID = " + to_tree_id);

				} else {
					// Si el árbol existe y debe copiarse nuevamente, eliminar los nodos existentes
					// en ad_treenodemm
					if ("Y".equals(isekcopy)) {
						try {
							// Eliminar registros de ad_treenodemm relacionados con este AD_Tree
							String deleteSql = "DELETE FROM ad_treenodemm WHERE ad_tree_id = ?";
							// Existing nodes are cleared first so the INSERT below does not
							// duplicate node rows for the tree.
							int rowsDeleted = DB.executeUpdate(deleteSql, new Object[] { to_tree_id }, false, trxName);
							log.info("Nodos eliminados en ad_treenodemm para AD_Tree_ID = " + to_tree_id + ": "
									+ rowsDeleted);
						} catch (Exception e) {
							log.log(Level.SEVERE, "Error al eliminar nodos en ad_treenodemm para AD_Client_ID = "+Client_ID, e);
							errorMessage.append("Error al eliminar nodos para AD_Client_ID = ").append(Client_ID)
									.append(": ").append(e.getMessage()).append("\n");
							// A failed delete skips this client but still counts as an error, so
							// the whole run rolls back at the end.
							continue; // Si hay error, continuar con el siguiente cliente
						}

					} else {
						// Trees flagged 'N' keep their own menu layout and are left untouched.
						log.info("El árbol ya existe y `isekcopy` es 'N'. No se realiza la copia de nodos.");
						continue; // Saltar si isekcopy es 'N'
					}
				}

				if ("Y".equals(isekcopy)) {
					// Node ids, parents and order are copied as they are; only tree, client, org
					// 0, audit columns and a fresh uuid are replaced.
					String sql_node = "INSERT INTO ad_treenodemm (ad_tree_id, node_id, ad_client_id, ad_org_id, isactive, created, createdby, updated, updatedby, parent_id, seqno, uuid) "
							+ "SELECT ?, node_id, ?, 0, isactive, NOW(), ?, NOW(), ?, parent_id, seqno, gen_random_uuid() "
							+ "FROM ad_treenodemm " + "WHERE ad_tree_id = ?";

					Object[] params = new Object[] { to_tree_id, Client_ID, Env.getAD_User_ID(getCtx()),
							Env.getAD_User_ID(getCtx()), tree.getAD_Tree_ID() };

					try {
						// Ejecutar el SQL de inserción
						int rowsInserted = DB.executeUpdateEx(sql_node, params, trxName);
						resultMessage.append("ad_treenodemm: ").append(rowsInserted)
								.append(" registros insertados para AD_Client_ID = ").append(Client_ID).append(", \n");
					} catch (Exception e) {
						log.log(Level.SEVERE, "Error al insertar en ad_treenodemm", e);
						errorMessage.append("Error en ad_treenodemm para AD_Client_ID = ").append(Client_ID)
								.append(": ").append(e.getMessage()).append("\n");
						// Continuar con el siguiente cliente en caso de error
					}
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "Error al copiar árbol para AD_Client_ID = "+Client_ID, e);
				errorMessage.append("Error para AD_Client_ID = ").append(Client_ID).append(": ").append(e.getMessage())
						.append("\n");
			}
		}

		// Verificar si hay errores después del bucle
		if (errorMessage.length() > "Errores encontrados:\n".length()) {
			// Si hay errores, hacer rollback
			DB.rollback(true, trxName);
			resultMessage.append("\nRollback realizado debido a errores.");
		} else {
			// Si no hay errores, hacer commit
			DB.commit(true, trxName);
			resultMessage.append("\nCopia completada con éxito para todos los clientes.");
		}

		// Combinar los resúmenes
		return resultMessage.append("\n").append(errorMessage).toString();
	}
}
