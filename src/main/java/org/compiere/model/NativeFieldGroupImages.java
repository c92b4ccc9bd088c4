/*
 * Reads small PNG icons attached to Client/Org 0 field groups for the native GUI, keyed by group
 * name and by its es_CL translation. The public overloads narrow into the full load, which
 * authorizes the tab, filters optional well-known and requested group names, and runs one
 * parameterized query selecting each group's newest active attachment. The last entry of each
 * attachment must pass validPng before being wrapped in ImageData. The returned map is
 * unmodifiable and ImageData copies bytes in and out, so callers cannot alter the results.
 */
package org.compiere.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/**
 * Lee los íconos PNG adjuntos a AD_FieldGroup (Client/Org 0) para la GUI nativa.
 */
public final class NativeFieldGroupImages
{
	/**
	 * Icons over 64 KiB (65,536 bytes) are skipped without decoding.
	 */
	private static final int MAX_BYTES = 64 * 1024;

	private NativeFieldGroupImages()
	{
	}

	/** Imagen inmutable de un grupo de campos. */
	public static final class ImageData
	{
		private final byte[] bytes;
		private final String name;
		private final boolean custom;

		private ImageData(byte[] bytes, String name, boolean custom)
		{
			this.bytes = bytes.clone();
			this.name = name;
			this.custom = custom;
		}

		/** Devuelve una copia para que el consumidor no pueda mutar el catálogo. */
		public byte[] bytes()
		{
			return bytes.clone();
		}

		public String name()
		{
			return name;
		}

		public boolean custom()
		{
			return custom;
		}
	}

	/** Carga solo los grupos presentes en la pestaña. */
	public static Map<String, ImageData> load(Properties ctx, int AD_Tab_ID, String trxName)
	{
		// An empty well-known set adds no extra groups, and null group keys mean no name filter.
		return load(ctx, AD_Tab_ID, trxName, Collections.emptySet());
	}

	public static Map<String, ImageData> load(Properties ctx, int AD_Tab_ID, String trxName,
		Set<String> wellKnownGroups)
	{
		// Null group keys return every matching group, unlike an empty key set, which returns
		// nothing.
		return load(ctx, AD_Tab_ID, trxName, wellKnownGroups, null);
	}

	/**
	 * Carga los adjuntos de AD_FieldGroup de Client/Org 0 para los grupos de la pestaña.
	 *
	 * <p>Además de los grupos reales de la pestaña, acepta una lista interna de grupos transversales
	 * (Document, General, Business Partner, Contact, Dates). Si se indican claves de grupo, solo se
	 * devuelven los grupos cuyo nombre o traducción coincide; un grupo sin adjunto omite su ícono.</p>
	 */
	public static Map<String, ImageData> load(Properties ctx, int AD_Tab_ID, String trxName,
		Set<String> wellKnownGroups, Set<String> groupKeys)
	{
		TabCustomizationService.authorizeTab(ctx, AD_Tab_ID);
		// Caller-supplied well-known names are trimmed and kept only if they are in this fixed
		// list, so unknown names are dropped.
		Set<String> allowedWellKnown = new LinkedHashSet<String>(Arrays.asList(
			"Document", "General", "Business Partner", "Contact", "Dates"));
		Set<String> wellKnown = new LinkedHashSet<String>();
		if (wellKnownGroups != null)
		{
			for (String value : wellKnownGroups)
			{
				if (value != null && allowedWellKnown.contains(value.trim()))
					wellKnown.add(value.trim());
			}
		}
		Set<String> requested = new LinkedHashSet<String>();
		if (groupKeys != null)
		{
			for (String key : groupKeys)
				if (key != null && !key.trim().isEmpty())
					requested.add(key.trim());
		}
		// Keys were given but all were blank, so nothing can match and the query is skipped.
		if (groupKeys != null && requested.isEmpty())
			return Collections.emptyMap();
		Map<String, ImageData> result = new LinkedHashMap<String, ImageData>();
		// The lateral subquery picks one attachment per group: latest Updated, ties broken by
		// highest ID, limited to active Client/Org 0 rows.
		StringBuilder sql = new StringBuilder(
			"SELECT trim(fg.Name),COALESCE(trim(fgt.Name),trim(fg.Name)),a.AD_Attachment_ID "
				+ "FROM adempiere.AD_FieldGroup fg "
				+ "LEFT JOIN adempiere.AD_FieldGroup_Trl fgt ON fgt.AD_FieldGroup_ID=fg.AD_FieldGroup_ID "
				+ "AND fgt.AD_Language='es_CL' "
				+ "LEFT JOIN adempiere.AD_Table t ON t.TableName='AD_FieldGroup' "
				+ "LEFT JOIN LATERAL (SELECT a1.AD_Attachment_ID FROM adempiere.AD_Attachment a1 "
				+ "WHERE a1.AD_Table_ID=t.AD_Table_ID AND a1.Record_ID=fg.AD_FieldGroup_ID "
				+ "AND a1.AD_Client_ID=0 AND a1.AD_Org_ID=0 AND a1.IsActive='Y' "
				+ "ORDER BY a1.Updated DESC,a1.AD_Attachment_ID DESC LIMIT 1) a ON true "
				+ "WHERE fg.AD_Client_ID=0 AND fg.AD_Org_ID=0 "
				+ "AND (EXISTS (SELECT 1 FROM adempiere.AD_Field f WHERE f.AD_FieldGroup_ID=fg.AD_FieldGroup_ID "
				+ "AND f.AD_Tab_ID=? AND f.IsActive='Y')");
		// One placeholder is appended per value so binding order below matches: tab ID, well-known
		// names, requested names for fg.Name, then the same names again for fgt.Name.
		if (!wellKnown.isEmpty())
		{
			sql.append(" OR trim(fg.Name) IN (");
			for (int i = 0; i < wellKnown.size(); i++)
			{
				if (i > 0)
					sql.append(',');
				sql.append('?');
			}
			sql.append(')');
		}
		sql.append(')');
		if (!requested.isEmpty())
		{
			sql.append(" AND (trim(fg.Name) IN (");
			for (int i = 0; i < requested.size(); i++)
			{
				if (i > 0) sql.append(',');
				sql.append('?');
			}
			sql.append(") OR trim(fgt.Name) IN (");
			for (int i = 0; i < requested.size(); i++)
			{
				if (i > 0) sql.append(',');
				sql.append('?');
			}
			sql.append("))");
		}
		sql.append(" ORDER BY trim(fg.Name)");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql.toString(), trxName);
			pstmt.setInt(1, AD_Tab_ID);
			int p = 2;
			for (String group : wellKnown)
				pstmt.setString(p++, group);
			for (String key : requested)
				pstmt.setString(p++, key);
			for (String key : requested)
				pstmt.setString(p++, key);
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				String name = rs.getString(1);
				String translated = rs.getString(2);
				int attachmentId = rs.getInt(3);
				// A group with no attachment yields SQL NULL, which getInt reads as 0; wasNull
				// skips it.
				if (rs.wasNull())
					continue;
				MAttachment attachment = new MAttachment(ctx, attachmentId, trxName);
				MAttachmentEntry[] entries = attachment.getEntries();
				if (entries == null || entries.length == 0)
					continue;
				// Only the last entry is used, and an invalid PNG skips the group instead of
				// failing the whole load.
				MAttachmentEntry entry = entries[entries.length - 1];
				byte[] bytes = entry.getData();
				if (!validPng(bytes))
					continue;
				ImageData data = new ImageData(bytes, entry.getName(), false);
				// The same ImageData is stored under both names; COALESCE makes the translation
				// equal the name when none exists, so the second put then just replaces it.
				result.put(name, data);
				if (translated != null)
					result.put(translated, data);
			}
		}
		catch (SQLException e)
		{
			throw new org.adempiere.exceptions.AdempiereException(
				"No se pudieron leer iconos de grupos.", e);
		}
		finally
		{
			DB.close(rs, pstmt);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Acepta solo un PNG acotado con dimensiones declaradas y legibles. La firma por sí sola no basta:
	 * también se valida la cabecera IHDR y que la imagen se pueda decodificar.
	 */
	private static boolean validPng(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES)
			return false;
		try
		{
			// Checks four signature bytes, then the header dimensions, then a full ImageIO decode;
			// a null decode result rejects the icon.
			return bytes.length >= 8 && (bytes[0] & 0xff) == 0x89
				&& bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47
				&& headerDimension(bytes) && ImageIO.read(new ByteArrayInputStream(bytes)) != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static boolean headerDimension(byte[] bytes)
	{
		// The first chunk type is expected at bytes 12-15; width and height are read as big-endian
		// ints from bytes 16-19 and 20-23.
		if (bytes.length < 24 || bytes[12] != 'I' || bytes[13] != 'H'
				|| bytes[14] != 'D' || bytes[15] != 'R')
			return false;
		int width = ((bytes[16] & 0xff) << 24) | ((bytes[17] & 0xff) << 16)
			| ((bytes[18] & 0xff) << 8) | (bytes[19] & 0xff);
		int height = ((bytes[20] & 0xff) << 24) | ((bytes[21] & 0xff) << 16)
			| ((bytes[22] & 0xff) << 8) | (bytes[23] & 0xff);
		// Icons must be 1 to 128 pixels each way; a set high bit makes the int negative and fails
		// width > 0.
		return width > 0 && height > 0 && width <= 128 && height <= 128;
	}
}
