package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.print.MPrintFormat;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Pushes one print format to every other client, creating it where no format shares its
 * Description (or, when it has none, its Name among the formats without one) and rebuilding it
 * where isekcopy is 'Y'.
 */
public class EKProcess_CopyPrintFormat extends SvrProcess {

    private int p_PrintFormat_ID;

    @Override
    protected void prepare() {
		p_PrintFormat_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        StringBuilder sqlReturnBuilder = new StringBuilder();

		   MPrintFormat pf = new MPrintFormat(getCtx(), p_PrintFormat_ID, get_TrxName());
        if (pf.get_ID() <= 0)
				return "No se encontró el PrintFormat con ID: " + p_PrintFormat_ID;


        // SQL para obtener los AD_Client_ID relevantes excluyendo condiciones específicas
		   List<Integer> client_ids = new ArrayList<>();
        // Unlike the menu copy, client 0 is not excluded here.
        String sqlClientIds = "SELECT ad_client_id FROM ad_client WHERE ad_client_id NOT IN (11, ?)";

        try (PreparedStatement pstmt = DB.prepareStatement(sqlClientIds, get_TrxName())) {
		     pstmt.setInt(1, pf.getAD_Client_ID());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
				client_ids.add(rs.getInt("ad_client_id"));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al obtener ad_client_id", e);
            return "Error al obtener ad_client_id: " + e.getMessage();
        }

        if (client_ids.isEmpty()) {
            return "No se encontraron ad_client_id para copiar.";
        }

        int totalCopied = 0;

		for (Integer Client_ID : client_ids) {
			log.info("Copying from AD_Client_ID=" + Client_ID);

			// Matching is by Description, or by Name among the formats without one when the
			// Description is empty; two formats sharing one matched value in a client make the
			// chosen row undefined.
			boolean noDescription = pf.getDescription() == null || pf.getDescription().trim().isEmpty();
			String match = noDescription ? "name= ? and coalesce(trim(description),'')=''" : "description= ?";
			String matchValue = noDescription ? pf.getName() : pf.getDescription();
			String isekcopy = DB.getSQLValueString(get_TrxName(), "select isekcopy from AD_PrintFormat where " + match + " and ad_client_id= ?", matchValue, Client_ID);
			int to_AD_PrintFormat_ID = DB.getSQLValue(get_TrxName(), "select AD_PrintFormat_ID from AD_PrintFormat where " + match + " and ad_client_id= ?", matchValue, Client_ID);

			// Nuevo Formato
			if (to_AD_PrintFormat_ID <= 0) {
				log.info("Copying PrintFormat '" + pf.getDescription() + "' to AD_Client_ID=" + Client_ID);

				try {
					MPrintFormat to_pf = MPrintFormat.copyToClient(getCtx(), p_PrintFormat_ID, Client_ID);
					// Eliminar el prefijo hasta el primer "->" y los espacios que le siguen
					to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
					to_pf.saveEx();
					sqlReturnBuilder.append("Copiado: ").append(to_pf.getName()).append(" #").append(to_pf.getItemCount()).append("\n");
					totalCopied++;
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al copiar AD_PrintFormat", e);
					// Returns without a rollback, so earlier copies stay pending in the
					// transaction and are never explicitly committed.
					return "Error al copiar AD_PrintFormat: " + e.getMessage();
				}

			}

			// Formato Existe y se debe Actualizar
			if (to_AD_PrintFormat_ID > 0 && "Y".equals(isekcopy)) {
				log.info("Updating PrintFormat '" + pf.getDescription() + "' for AD_Client_ID=" + Client_ID);

				try {

					// Item translations go first so no translation row points to an item that has
					// been deleted.
					DB.executeUpdate("DELETE FROM AD_PrintFormatItem_Trl WHERE AD_PrintFormatItem_ID in(select AD_PrintFormatItem_ID from AD_PrintFormatItem where AD_PrintFormat_ID=?)", to_AD_PrintFormat_ID, false, get_TrxName());
					DB.executeUpdate("DELETE FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID= ?",to_AD_PrintFormat_ID, false, get_TrxName());

					// Copies the source items into the existing format, keeping its id and any
					// references to it.
					MPrintFormat to_pf = MPrintFormat.copy(getCtx(), p_PrintFormat_ID, to_AD_PrintFormat_ID);
					to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
					to_pf.saveEx();
					sqlReturnBuilder.append("actualizado: ").append(to_pf.getName()).append(" #").append(to_pf.getItemCount()).append("\n");
					totalCopied++;
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al actualizado AD_PrintFormat", e);
					DB.rollback(true, get_TrxName());
					return "Error al copiar AD_PrintFormat: " + e.getMessage();
				}

			}
        }

		// Commits only after every client has succeeded; an update failure has already rolled all
		// of them back.
		DB.commit(true, get_TrxName());
        sqlReturnBuilder.append("Total de AD_PrintFormat copiados/actualizados: ").append(totalCopied).append("\n");
        return sqlReturnBuilder.toString();
    }

    // Elimina el prefijo <nombre_cliente>-> al inicio del nombre
    private static String stripClientArrowPrefix(String name) {
        // Removes everything up to the first "->" and the spaces after it, for example "Client A->
        // Invoice" becomes "Invoice". If there is no "->" before any '>', the name is left
        // unchanged.
        return name.replaceFirst("^[^>]+->\\s*", "");
    }
}
