/*
 * Builds a one-line description of an attribute set instance. It starts with the serial number and
 * the lot when they are set, then adds each attribute as Name:Value, ordered by the attribute use
 * sequence of the instance's set. Every part ends with the same separator, so the result keeps a
 * trailing one. For example, serial A1, no lot and Color Red give "N°Serie:A1  |  Color:Red  |  ".
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/**
 * Generates a readable Spanish description for an attribute set instance.
 */
public final class AttributeSetInstanceDescription
{
	private AttributeSetInstanceDescription() {}

	/** Builds a description from serial number, lot and attribute values. */
	public static String format(Properties ctx, int asiId, String trxName)
	{
		if (asiId <= 0) return "";
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, asiId, trxName);
		// A non-positive ID, or an ID whose instance does not load, gives an empty description
		// instead of an error.
		if (asi.get_ID() <= 0) return "";
		String description = (asi.getSerNo() == null ? "" : "N°Serie:" + asi.getSerNo() + "  |  ")
			+ (asi.getLot() == null ? "" : "Lote:" + asi.getLot() + "  |  ");
		String sql = "SELECT ma.Name||':'||mai.Value AS e_MAttribute FROM M_AttributeInstance mai "
			+ "INNER JOIN M_Attribute ma ON (ma.M_Attribute_ID=mai.M_Attribute_ID) "
			+ "INNER JOIN M_AttributeUse mau ON (mau.M_Attribute_ID=ma.M_Attribute_ID AND mau.M_AttributeSet_ID=?) "
			+ "WHERE mai.M_AttributeSetInstance_ID=? ORDER BY mau.SeqNo";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName))
		{
			statement.setInt(1, asi.getM_AttributeSet_ID());
			statement.setInt(2, asi.getM_AttributeSetInstance_ID());
			try (ResultSet result = statement.executeQuery())
			{
				while (result.next())
					description += result.getString("e_MAttribute") + "  |  ";
			}
		}
		catch (Exception failure)
		{
			// Any failure while querying is rethrown wrapped, never returned as a partial
			// description.
			throw new AdempiereException(
				"No fue posible generar la descripción del conjunto de atributos.", failure);
		}
		return description;
	}
}
