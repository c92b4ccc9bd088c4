/*
 * Reacts to a business partner being picked in a window by reading that partner's sales or
 * purchase document type from the database. When one is found it is placed in the tab's target
 * document type field. bPartner rejects re-entry, null, non-numeric and non-positive values before
 * it calls loadDocumentTypeId.
 */
package org.telnolia.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class BusinessPartnerDocTypeCallout extends CalloutEngine {

	/**
	 * Always returns an empty string, so the window never sees an error; when no document type is
	 * found the field is simply left as it was.
	 */
	public String bPartner(Properties ctx, int windowNo, GridTab mTab, GridField mField, Object value){
		
		if(isCalloutActive() || mTab == null || value == null)
			return "";
		
		if(!(value instanceof Number))
			return "";

		int C_BPartner_ID = ((Number) value).intValue();
		
		if(C_BPartner_ID <= 0)
			return "";
		
		int AD_Client_ID = Env.getAD_Client_ID(ctx);
		// Only the exact context value Y counts as a sales transaction; if the flag is unset, the
		// purchase document type is used.
		boolean isSOTrx = "Y".equals(Env.getContext(ctx, windowNo, "IsSOTrx"));
		int C_DocType_ID = loadDocumentTypeId(C_BPartner_ID,
											  AD_Client_ID, 
											  isSOTrx);
		
		if(C_DocType_ID > 0) 
			mTab.setValue("C_DocTypeTarget_ID", C_DocType_ID);
		
		return "";
	}
	
	private int loadDocumentTypeId(int C_BPartner_ID, 
								   int AD_Client_ID, 
								   boolean isSOTrx)
	{
		// The bound Y or N picks C_DocType_ID for sales and C_DocTypePO otherwise; the client
		// filter also accepts partners owned by client 0, and no matching row yields 0.
		String sql = "SELECT CASE WHEN ?='Y' THEN C_DocType_ID ELSE C_DocTypePO END "
				+ "FROM adempiere.C_BPartner "
				+ "WHERE C_BPartner_ID=? AND AD_Client_ID IN (?,0)";
		
		try (PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setString(1, isSOTrx ? "Y" : "N");
			ps.setInt(2, C_BPartner_ID);
			ps.setInt(3, AD_Client_ID);
			
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
		catch (SQLException e) 
		{
			throw new AdempiereException("No fue posible consultar el tipo documental del socio de negocio.", e);
		}
	}
}
