package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * (Programa Proceso) Copia accesos de un rol origen a un rol destino por dos claves
 * 1) Rol origen seleccionado (Record_ID o param "AD_Role_ID_Source")
 * 2) AD_client_ID ingresado manualmente ("AD_client_ID_Target")
 *
 */
public class EKProcessCloneRoleAccess extends SvrProcess {

	// Parámetros
	private int p_RoleSource_ID = 0;
	private int p_ClientTarget_ID = 0;

	// Resueltos
	private int roleTarget_ID;
	private String trxName;
	private int userId;
	private int srcClientId;
	private int dstClientId;
	private boolean dashboardTableExists;

	// Conteos
	private int delWin, insWin;
	private int delProc, insProc;
	private int delForm, insForm;
	private int delBrowse, insBrowse;
	private int delWf, insWf;
	private int delDash, insDash;

	/**
	 * Leer parámetros del proceso. Ajusta los nombres si quieres otros.
	 */
	@Override
	protected void prepare() {
		this.trxName = get_TrxName();
		this.userId = getAD_User_ID();

		// Record_ID is the default source role; a positive AD_Role_ID_Source parameter below
		// overrides it.
		this.p_RoleSource_ID = getRecord_ID();

		for (ProcessInfoParameter p : getParameter()) {
			if (p == null || p.getParameterName() == null)
				continue;
			String name = p.getParameterName();

			if ("AD_Role_ID_Source".equalsIgnoreCase(name)) {
				int val = p.getParameterAsInt();
				if (val > 0)
					this.p_RoleSource_ID = val; // permite override manual si viene parámetro
			} else if ("AD_client_ID_Target".equalsIgnoreCase(name)) {
				// Unlike the source parameter, this value is taken as given, even 0 or negative,
				// and later used as the AD_Client_ID filter for the target role lookup.
				this.p_ClientTarget_ID = p.getParameterAsInt(); // destino único
			} else {
				log.warning("Parámetro desconocido: " + name);
			}
		}
	}

	/**
	 * Ejecución principal:
	 * 1) Valida ROL ORIGEN por ID y toma su AD_Client.
	 * 2) Busca el rol destino en el AD_Client destino usando la descripcion del rol de origen.
	 * 3) Valida que el rol destino exista y sea distinto del origen.
	 * 4) Borra e inserta accesos para cada tabla de acceso usando subselect filtrado por el role origen.
	 */
	@Override
	protected String doIt() throws Exception {
		Properties ctx = getCtx();

		// Rol ORIGEN
		MRole src = new MRole(ctx, p_RoleSource_ID, trxName);
		
		if (src.get_ID() <= 0) {
			throw new AdempiereUserError("Rol ORIGEN no existe: " + p_RoleSource_ID);
		}
		
		srcClientId = src.getAD_Client_ID();

		// The source role's Description is the search text for the target role, so it must be
		// present and not blank.
		String srcdes = src.getDescription();

		if (srcdes == null || srcdes.trim().isEmpty())
		{
			throw new AdempiereUserError("El rol origen no tiene Description");
		}
		
		// Exactly one role containing the description must exist in the target client, or, among
		// several, exactly one whose name or description is the description itself.
		roleTarget_ID = resolveRoleIdByClientAndQuery(p_ClientTarget_ID, srcdes);
		if (roleTarget_ID == -1)
		{
			throw new AdempiereUserError("No existe rol destino en el client " + p_ClientTarget_ID + " para: " + srcdes);
		}
		if (roleTarget_ID == -2)
		{
			throw new AdempiereUserError("Varios roles destino coinciden con: " + srcdes);
		}
		
		// A result of 0 means the matched role has AD_Role_ID 0.
		if (roleTarget_ID == 0)
		{
			throw new AdempiereUserError("El rol destino es system.");
		}

		// No permitimos que origen=destino
		if (p_RoleSource_ID == roleTarget_ID) {
			throw new AdempiereUserError("El rol origen y destino no pueden ser el mismo.");
		}

		// Rol DESTINO
		MRole dst = new MRole(ctx, roleTarget_ID, trxName);
		if (dst.get_ID() <= 0) {
			throw new AdempiereUserError("Rol DESTINO no existe: " + roleTarget_ID);
		}
		dstClientId = dst.getAD_Client_ID();


		// Clonados
		dashboardTableExists = checkDashboardTable();

		// Each clone step deletes the target's rows first and then inserts from the source, all in
		// the process transaction, so a failure in a later table rolls back the earlier ones as
		// well.
		cloneWindowAccess();
		cloneProcessAccess();
		cloneFormAccess();
		cloneBrowseAccess();
		cloneWorkflowAccess();
		if (dashboardTableExists)
			cloneDashboardAccess();

		// Resumen
		StringBuilder sb = new StringBuilder();
		sb.append("Clonado de accesos completado.\n").append("Roles: ").append(p_RoleSource_ID).append(" → ")
				.append(roleTarget_ID).append("  | Clients: ").append(srcClientId).append(" → ").append(dstClientId)
				.append("\n").append("AD_Window_Access:   DELETE=").append(delWin).append(", INSERT=").append(insWin)
				.append("\n").append("AD_Process_Access:  DELETE=").append(delProc).append(", INSERT=").append(insProc)
				.append("\n").append("AD_Form_Access:     DELETE=").append(delForm).append(", INSERT=").append(insForm)
				.append("\n").append("AD_Browse_Access:   DELETE=").append(delBrowse).append(", INSERT=")
				.append(insBrowse).append("\n").append("AD_Workflow_Access: DELETE=").append(delWf).append(", INSERT=")
				.append(insWf);

		if (dashboardTableExists) {
			sb.append("\nAD_Dashboard_Access: DELETE=").append(delDash).append(", INSERT=").append(insDash);
		} else {
			sb.append("\nAD_Dashboard_Access: (tabla no existe)");
		}

		return sb.toString();
	}

	/**
	 * Devuelve el AD_Role_ID de un rol cuyo Client Especifico y patron de busqueda dados.
	 */
	private int resolveRoleIdByClientAndQuery(int clientId, String query)
	{
		// The description is trimmed and wrapped in wildcards, so "Ventas" also matches "Ventas
		// Norte" and similar names.
		String like = "%" + query.trim() + "%";

		final String sql ="SELECT AD_Role_ID, Name, Description " +
			    "FROM AD_Role " +
			    "WHERE AD_Client_ID=? AND (Name ILIKE ? OR COALESCE(Description,'') ILIKE ?) " +
			    "ORDER BY IsActive DESC, Name ";

		PreparedStatement ps = null;
		ResultSet rs = null;

		List<Integer> ids = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		List<Integer> exactIds = new ArrayList<Integer>();

		try {
			ps = DB.prepareStatement(sql, get_TrxName());

			int i = 1;
			ps.setInt(i++, clientId);
			ps.setString(i++, like); // like en Name
			ps.setString(i++, like); // like en Description
			rs = ps.executeQuery();

			while (rs.next()) {
				ids.add(rs.getInt(1));
				names.add(rs.getString(2));
				if (query.trim().equalsIgnoreCase(rs.getString(2)) || query.trim().equalsIgnoreCase(rs.getString(3)))
					exactIds.add(rs.getInt(1));
			}
		} catch (Exception e) {
			throw new RuntimeException("Error buscando rol por cliente: " + e.getMessage(), e);
		} finally {
			DB.close(rs, ps);
			rs = null;
			ps = null;
		}
		// Sin coincidencias devuelve -1; con varias coincidencias gana la única cuyo nombre o
		// descripción es igual al texto, y si no la hay devuelve -2.
		if (ids.isEmpty())
			return -1;
		if (exactIds.size() == 1)
			return exactIds.get(0);
		if (ids.size() > 1) {
			log.warning("Roles destino coincidentes: " + names);
			return -2;
		}
		return ids.get(0);
	}


	/**
	 * Clona AD_Window_Access desde el rol origen hacia el rol destino.
	 * 1) DELETE de accesos del AD_Role_ID destino
	 * 2) INSERT SELECT con subselect filtrando por AD_Role_ID origen.
	 */
	private void cloneWindowAccess() {
		delWin = DB.executeUpdate("DELETE FROM AD_Window_Access WHERE AD_Role_ID=?", new Object[] { roleTarget_ID },
				false, trxName);

		final String sql =
			    "INSERT INTO AD_Window_Access " +
			    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			    " AD_Role_ID, AD_Window_ID, IsReadWrite) " +
			    "SELECT ?, 0, awa.IsActive, now(), ?, now(), ?, " +
			    "       ?, awa.AD_Window_ID, awa.IsReadWrite " +
			    "FROM AD_Window_Access awa WHERE awa.AD_Role_ID=?";

		insWin = DB.executeUpdate(sql, new Object[] {
		        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
		    }, false, trxName);
	}

	/**
	 * Clona AD_Process_Access.
	 * 1) DELETE destino
	 * 2) INSERT SELECT filtrado por AD_Role_ID origen.
	 */
	private void cloneProcessAccess() {
		delProc = DB.executeUpdate("DELETE FROM AD_Process_Access WHERE AD_Role_ID=?", new Object[] { roleTarget_ID },
				false, trxName);

		final String sql =
			    "INSERT INTO AD_Process_Access " +
			    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			    " AD_Role_ID, AD_Process_ID, IsReadWrite) " +
			    "SELECT ?, 0, apa.IsActive, now(), ?, now(), ?, " +
			    "       ?, apa.AD_Process_ID, apa.IsReadWrite " +
			    "FROM AD_Process_Access apa WHERE apa.AD_Role_ID=?";

		insProc = DB.executeUpdate(sql, new Object[] {
		        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
		    }, false, trxName);
	}

	/**
	 * Clona AD_Form_Access (formularios accesibles desde el rol).
	 * 1) DELETE destino
	 * 2) INSERT SELECT filtrado por AD_Role_ID origen
	 * 3) Compatibilidad: si el INSERT con IsReadWrite falla, se reintenta sin esa columna.
	 */
	private void cloneFormAccess() {
		delForm = DB.executeUpdate("DELETE FROM AD_Form_Access WHERE AD_Role_ID=?", new Object[] { roleTarget_ID },
				false, trxName);

		final String sqlWithRW =
			    "INSERT INTO AD_Form_Access " +
			    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			    " AD_Role_ID, AD_Form_ID, IsReadWrite) " +
			    "SELECT ?, 0, afa.IsActive, now(), ?, now(), ?, " +
			    "       ?, afa.AD_Form_ID, COALESCE(afa.IsReadWrite,'Y') " +
			    "FROM AD_Form_Access afa WHERE afa.AD_Role_ID=?";

			
		try {
			insForm = DB.executeUpdate(sqlWithRW, new Object[] {
			        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
			    }, false, trxName);
		} catch (Exception ex) {
			String sqlNoRW =
			        "INSERT INTO AD_Form_Access " +
			        "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			        " AD_Role_ID, AD_Form_ID) " +
			        "SELECT ?, 0, afa.IsActive, now(), ?, now(), ?, " +
			        "       ?, afa.AD_Form_ID " +
			        "FROM AD_Form_Access afa WHERE afa.AD_Role_ID=?";
			insForm = DB.executeUpdate(sqlNoRW, new Object[] {
			        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
			    }, false, trxName);
		}
	}

	/**
	 * Clona AD_Browse_Access.
	 * 1) DELETE destino
	 * 2) INSERT SELECT filtrado por AD_Role_ID origen
	 */
	private void cloneBrowseAccess() {
		delBrowse = DB.executeUpdate("DELETE FROM AD_Browse_Access WHERE AD_Role_ID=?", new Object[] { roleTarget_ID },
				false, trxName);
		final String sql =
			    "INSERT INTO AD_Browse_Access " +
			    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			    " AD_Role_ID, AD_Browse_ID, IsReadWrite) " +
			    "SELECT ?, 0, aba.IsActive, now(), ?, now(), ?, " +
			    "       ?, aba.AD_Browse_ID, COALESCE(aba.IsReadWrite,'Y') " +
			    "FROM AD_Browse_Access aba WHERE aba.AD_Role_ID=?";

		insBrowse = DB.executeUpdate(sql, new Object[] {
		        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
		    }, false, trxName);

	}

	/**
	 * Clona AD_Workflow_Access.
	 * 1) DELETE destino
	 * 2) INSERT SELECT filtrado por AD_Role_ID origen
	 */
	private void cloneWorkflowAccess() {
		delWf = DB.executeUpdate("DELETE FROM AD_Workflow_Access WHERE AD_Role_ID=?", new Object[] { roleTarget_ID },
				false, trxName);

		final String sql =
			    "INSERT INTO AD_Workflow_Access " +
			    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
			    " AD_Role_ID, AD_Workflow_ID) " +
			    "SELECT ?, 0, awa.IsActive, now(), ?, now(), ?, " +
			    "       ?, awa.AD_Workflow_ID " +
			    "FROM AD_Workflow_Access awa WHERE awa.AD_Role_ID=?";

		insWf = DB.executeUpdate(sql, new Object[] {
		        dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
		    }, false, trxName);
	}
	
	/**
	 * Clona AD_Dashboard_Access (accesos de dashboards por rol)
	 * 1) DELETE destino
	 * 2) INSERT SELECT filtrado por AD_Role_ID origen.
	 */
	private void cloneDashboardAccess() {
		
	    delDash = DB.executeUpdate("DELETE FROM AD_Dashboard_Access WHERE AD_Role_ID=?",
	            new Object[] { roleTarget_ID }, false, trxName);
	    
	    final String sql =
	    	    "INSERT INTO AD_Dashboard_Access " +
	    	    "(AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, " +
	    	    " AD_Role_ID, PA_DashboardContent_ID) " +
	    	    "SELECT ?, 0, ada.IsActive, now(), ?, now(), ?, " +
	    	    "       ?, ada.PA_DashboardContent_ID " +
	    	    "FROM AD_Dashboard_Access ada WHERE ada.AD_Role_ID=?";

	    	insDash = DB.executeUpdate(sql, new Object[] {
	    	    dstClientId, userId, userId, roleTarget_ID, p_RoleSource_ID
	    	}, false, trxName);
	}

	/**
	 * Verifica si existe la tabla AD_Dashboard_Access en el esquema actual.
	 */
	private boolean checkDashboardTable() {
		final String sql =
		        "SELECT COUNT(*) " +
		        "FROM information_schema.tables " +
		        "WHERE table_schema = current_schema() AND LOWER(table_name) = 'ad_dashboard_access'";
		    int cnt = org.compiere.util.DB.getSQLValue(trxName, sql); 
		    return cnt > 0;
	}
}
