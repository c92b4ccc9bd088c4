/*
 * Copies the document action permissions of one role into a role of another client. The target
 * role is matched by description, and each document type by name and base type. prepare reads the
 * target client and takes the source role from the record the process runs on. doIt validates both
 * sides, resolves the target role, clears that role's existing permissions, inserts the mapped
 * rows in one INSERT ... SELECT, and lists the document types that could not be mapped. Every
 * statement runs in the process transaction, which the temporary table used for the report depends
 * on.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

public class EKProcessCloneDocActionAccess extends SvrProcess {

	/**
	 * Zero means not supplied, and doIt rejects it.
	 */
	private int p_Dest_AD_Client_ID  = 0;
    // Indicador de purgar previos del rol destino
	private boolean p_DeleteExisting = true;

    private int m_Src_Role_ID = 0;
 	private int m_Src_Client_ID = 0;
    private int m_Dest_Role_ID = 0;

	@Override
	protected void prepare() {
		for (ProcessInfoParameter p : getParameter()) {
			if (p == null) continue;
			String name = p.getParameterName();
			if (name == null) continue;

			// The parameter name is compared ignoring case, so any capitalisation of it matches.
			if ("AD_client_ID_Target".equalsIgnoreCase(name)) 
                p_Dest_AD_Client_ID = p.getParameterAsInt();
			else
				log.warning("Parámetro desconocido: " + name);
		}
		// Origen: rol actual
		m_Src_Role_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		String trxName = get_TrxName();
		Properties ctx = getCtx();

        // Valida que el rol origen esté informado
		if (m_Src_Role_ID <= 0) 
            throw new AdempiereUserError("No se pudo determinar el AD_Role_ID origen.");
        // Valida destino informado
		if (p_Dest_AD_Client_ID <= 0) 
            throw new AdempiereUserError("Debe indicar el AD_Client_ID destino."); 
        MRole Src = new MRole(ctx, m_Src_Role_ID, trxName);
	    // A source role whose client is 0, or that did not load, is rejected here.
	    m_Src_Client_ID = Src.getAD_Client_ID();
		if (m_Src_Client_ID <= 0) 
            throw new AdempiereUserError("No existe el rol origen" + m_Src_Role_ID);

			// Resuelve el rol destino por descripción (trim + upper) dentro del cliente destino
		String srcdes = Src.getDescription();
		if (srcdes == null || srcdes.trim().isEmpty()) 
            throw new AdempiereUserError("El rol origen no tiene Description");
		// The stored description is trimmed and upper-cased, and the source description is trimmed
		// and then upper-cased, so "Sales Manager " matches "SALES MANAGER". Exactly one row must
		// match; reading a second row detects duplicates.
		final String sqlFindDestRole =
				"SELECT AD_Role_ID FROM AD_Role "
				+ "WHERE AD_Client_ID = ? "
				+ "  AND UPPER(TRIM(COALESCE(Description,''))) = UPPER(?) "
				+ "ORDER BY AD_Role_ID";
		try (PreparedStatement ps = DB.prepareStatement(sqlFindDestRole, trxName)) {
			ps.setInt(1, p_Dest_AD_Client_ID);
			ps.setString(2, srcdes.trim());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) 
                    throw new AdempiereUserError("No se encontró rol destino con Description='" 
                        + srcdes + "' en AD_Client_ID=" + p_Dest_AD_Client_ID);
				m_Dest_Role_ID = rs.getInt(1);
				if (rs.next()) 
                    throw new AdempiereUserError("Existen múltiples roles con Description='" 
                        + srcdes + "' en AD_Client_ID=" + p_Dest_AD_Client_ID + "."
                        + " Asegure unicidad de la descripción.");
			}
		}
        // The role with ID 0 is refused as a target. The source role itself is also refused, since
        // the purge below would delete its rows before they could be copied.
        if (m_Dest_Role_ID == 0) throw new AdempiereUserError("El rol destino es system.");
        if (m_Dest_Role_ID == m_Src_Role_ID) throw new AdempiereUserError("El rol origen y destino no pueden ser el mismo");

		// 1) Purga previos 
		int deleted = 0;
		if (p_DeleteExisting) {
			// The purge runs before the insert, so the rows copied in this run are not removed.
			deleted = DB.executeUpdate("DELETE FROM AD_Document_Action_Access WHERE AD_Role_ID = ?",
							new Object[]{m_Dest_Role_ID}, false, trxName);
			addLog("Eliminados " + deleted + " accesos previos del rol destino.");
		}

		// 2) Insert: clona DocActions desde el cliente origen a un rol del cliente destino, 
		// mapeando C_DocType por (Name, DocBaseType).
		//    Esto permite clonar entre empresas con distintos C_DocType_ID.
		// INSERT into AD_Document_Action_Access con cada uno de los valores correspondientes 	
	    final String insertSQL =
			  "INSERT INTO AD_Document_Action_Access "
              + "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, "
              + " C_DocType_ID, AD_Role_ID, AD_Ref_List_ID, uuid) "
              + "SELECT "
              + " ?, 0, adaa.IsActive, now(), ?, now(), ?, "
              + " dt_dst.C_DocType_ID, ?, adaa.AD_Ref_List_ID, NULL "
              + "FROM AD_Document_Action_Access adaa "
              + "JOIN C_DocType dt_src ON (dt_src.C_DocType_ID = adaa.C_DocType_ID) "
              + "JOIN C_DocType dt_dst ON (dt_dst.AD_Client_ID = ?) "
              + "                    AND (dt_dst.Name = dt_src.Name) "
              + "                    AND (dt_dst.DocBaseType = dt_src.DocBaseType) "
              + "WHERE adaa.AD_Role_ID = ? "
              + "  AND dt_src.AD_Client_ID = ? ";

        // Placeholders bind in order: target client, creating user, updating user, target role,
        // target client again for the destination doc type join, then source role and source
        // client. Each source row produces one row per destination doc type with the same name and
        // base type. Source rows with no match are dropped, and the report below lists them.
        int inserted = DB.executeUpdate(insertSQL,
                new Object[]{
                        p_Dest_AD_Client_ID,
                        getAD_User_ID(),
                        getAD_User_ID(),
                        m_Dest_Role_ID,
                        p_Dest_AD_Client_ID,// para dt_dst.AD_Client_ID
                        m_Src_Role_ID,                 // filtro por rol origen en src
                        m_Src_Client_ID                // filtro por cliente origen en src
                },
                false, trxName);

		// 3) Reporte de faltantes: DocTypes presentes en el rol ORIGEN (y cliente origen) que NO
		// tienen un doc type con mismo (Name, DocBaseType) en el cliente DESTINO.
		//    Se usa una tabla temporal para listar Name + DocBaseType.
		String tmpTable = "tmp_missing_doctypes_" + System.currentTimeMillis();
		// The LEFT JOIN combined with the IS NULL test keeps only the source name and base-type
		// pairs that have no counterpart in the target client. These are the same pairs the insert
		// skipped. The table is dropped at commit, so the count and listing must run in this same
		// transaction.
		String createTmp =
			"CREATE TEMP TABLE " + tmpTable + " ON COMMIT DROP AS "
			+ "SELECT DISTINCT dt_src.Name, dt_src.DocBaseType "
			+ "FROM AD_Document_Action_Access adaa "
			+ "JOIN C_DocType dt_src ON (dt_src.C_DocType_ID = adaa.C_DocType_ID) "
			+ "LEFT JOIN C_DocType dt_dst "
			+ "  ON (dt_dst.AD_Client_ID = ?) "
			+ " AND (dt_dst.Name = dt_src.Name) "
			+ " AND (dt_dst.DocBaseType = dt_src.DocBaseType) "
			+ "WHERE adaa.AD_Role_ID = ? "
			+ "  AND dt_src.AD_Client_ID = ? "
			+ "  AND dt_dst.C_DocType_ID IS NULL";
		DB.executeUpdate(createTmp, new Object[]{p_Dest_AD_Client_ID, m_Src_Role_ID, m_Src_Client_ID}, false, trxName);

		// The rows are read only when the count is positive, and each output line gives a name
		// with its base type.
		int missing = DB.getSQLValue(trxName, "SELECT COUNT(*) FROM " + tmpTable);
		StringBuilder detail = new StringBuilder();
			if (missing > 0) {
			String q = "SELECT Name, DocBaseType FROM " + tmpTable + " ORDER BY Name";
			try (PreparedStatement ps = DB.prepareStatement(q, trxName); 
                ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					String dbt = rs.getString(2);
					detail.append(" - ").append(name).append(" (DocBaseType=").append(dbt).append(")\n");
				}
			}
		}

		String msg = "Clonado de AD_Document_Action_Access completado.\n"
				+ "Origen: AD_Role_ID=" + m_Src_Role_ID + " (AD_Client_ID=" + m_Src_Client_ID + ")\n"
				+ "Destino: AD_Role_ID=" + m_Dest_Role_ID + " (AD_Client_ID=" + p_Dest_AD_Client_ID + ")\n"
				+ "Insertados: " + inserted + (p_DeleteExisting ? (", Eliminados previos: " + deleted) : "") + "\n"
				+ (missing > 0 
					? ("Faltantes (" + missing + "):\n" + detail)
					: "Sin faltantes por Name/DocBaseType.");

		return msg;
	} // doIt

} // EKProcessCloneDocActionAccess
