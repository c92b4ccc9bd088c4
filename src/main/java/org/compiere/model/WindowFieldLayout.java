/*
 * load checks the catalog through physicalProfileCount, then queries the columns that match the
 * profile's suffix. It parses each row's strings through integer and decimal and lets
 * Layout.validate reject out-of-range values. Valid rows go into an ordered, unmodifiable map
 * keyed by AD_Field_ID. One invalid value in any row aborts the whole load rather than skipping
 * that field.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Loads per-field column position, span and text rows of a tab for a 2 or 3 column
 * profile.
 */
public final class WindowFieldLayout
{
	private WindowFieldLayout()
	{
	}

	/**
	 * Loads the layout columns from client zero. Returns an empty map when none of the
	 * layout columns exist in AD_Field and fails when only some of them exist.
	 */
	public static Map<Integer, Layout> load(Properties ctx, int tabId, int columnCount)
	{
		// ctx is only tested for null, since the queries run without a transaction and do not use
		// it.
		if (ctx == null || tabId <= 0)
			return Collections.emptyMap();
		if (columnCount != 2 && columnCount != 3)
			throw new AdempiereException(
				"La distribución de escritorio debe tener 2 o 3 columnas.");
		int physicalColumns = physicalProfileCount();
		if (physicalColumns == 0)
			return Collections.emptyMap();
		if (physicalColumns != 6)
			throw new AdempiereException(
				"La configuración física de distribución está incompleta ("
					+ physicalColumns + "/6 campos).");
		// The suffix is one of two fixed values, never caller text: 3 selects AJ_ColumnPosition3
		// and its siblings, 2 the ones ending in 2.
		String suffix = columnCount == 3 ? "3" : "2";
		final String sql = "SELECT AD_Field_ID, AJ_ColumnPosition" + suffix
			+ ", AJ_ColumnSpan" + suffix + ", AJ_TextRows" + suffix
			+ " FROM adempiere.AD_Field WHERE AD_Tab_ID=? AND AD_Client_ID=0 "
			+ "AND IsActive='Y' ORDER BY SeqNo, AD_Field_ID";
		// The LinkedHashMap keeps the SeqNo, AD_Field_ID order for callers that iterate.
		Map<Integer, Layout> result = new LinkedHashMap<Integer, Layout>();
		try (PreparedStatement preparedStatement = DB.prepareStatement(sql, null))
		{
			preparedStatement.setInt(1, tabId);
			try (ResultSet resultSet = preparedStatement.executeQuery())
			{
				while (resultSet.next())
				{
					// Values are read as strings so malformed ones are rejected rather
					// than coerced.
					Layout layout = new Layout(
						integer(resultSet.getString(2), "AJ_ColumnPosition" + suffix),
						decimal(resultSet.getString(3), "AJ_ColumnSpan" + suffix),
						integer(resultSet.getString(4), "AJ_TextRows" + suffix));
					layout.validate(columnCount);
					result.put(Integer.valueOf(resultSet.getInt(1)), layout);
				}
			}
		}
		catch (SQLException e)
		{
			throw new AdempiereException(
				"No fue posible leer la distribución de campos de la pestaña.", e);
		}
		return Collections.unmodifiableMap(result);
	}

	private static int physicalProfileCount()
	{
		// Names are compared in lowercase, the form in which PostgreSQL stores unquoted
		// identifiers, and dropped columns are not counted.
		final String sql = "SELECT count(*) FROM pg_attribute "
			+ "WHERE attrelid='adempiere.ad_field'::regclass AND NOT attisdropped "
			+ "AND attname IN ('aj_columnposition2','aj_columnposition3',"
			+ "'aj_columnspan2','aj_columnspan3','aj_textrows2','aj_textrows3')";
		try (PreparedStatement preparedStatement = DB.prepareStatement(sql, null);
			ResultSet resultSet = preparedStatement.executeQuery())
		{
			return resultSet.next() ? resultSet.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			throw new AdempiereException(
				"No fue posible comprobar los campos físicos de distribución.", e);
		}
	}

	public static Map<Integer, Layout> load(int tabId, int columnCount)
	{
		// Same as the other overload, using the global context.
		return load(Env.getCtx(), tabId, columnCount);
	}

	private static Integer integer(String value, String column)
	{
		// Blank means unset and skips the matching check in validate. A value such as "1.0" fails
		// here even though decimal would accept it.
		if (value == null || value.trim().isEmpty())
			return null;
		try
		{
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new AdempiereException("Valor inválido en " + column + ".", e);
		}
	}

	private static Double decimal(String value, String column)
	{
		if (value == null || value.trim().isEmpty())
			return null;
		try
		{
			// Accepts fractional text such as "0.5", leaving the allowed values to validate.
			return Double.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new AdempiereException("Valor inválido en " + column + ".", e);
		}
	}

	public static final class Layout
	{
		private final Integer column;
		private final Double span;
		private final Integer rows;

		private Layout(Integer column, Double span, Integer rows)
		{
			this.column = column;
			this.span = span;
			this.rows = rows;
		}

		public Integer column()
		{
			return column;
		}

		public Double span()
		{
			return span;
		}

		public Integer rows()
		{
			return rows;
		}

		private void validate(int columnCount)
		{
			if (column != null && (column.intValue() < 1 || column.intValue() > columnCount))
				throw new AdempiereException(
					"La columna inicial está fuera de la distribución activa.");
			// Only 0.5, 1, 2 and 3 pass, and never more than the column count, so with 2 columns a
			// span of 3 fails.
			if (span != null
				&& ((span.doubleValue() != 0.5d && span.doubleValue() != 1d
					&& span.doubleValue() != 2d && span.doubleValue() != 3d)
					|| span.doubleValue() > columnCount || span.doubleValue() < 0.5d))
				throw new AdempiereException(
					"El ancho de columna no es válido para la distribución activa.");
			// Requires column + span ≤ columnCount + 1. With 3 columns, column 2 span 2 gives 4
			// and passes, column 3 span 2 gives 5 and fails, and column 3 span 0.5 gives 3.5 and
			// passes.
			if (column != null && span != null
				&& column.doubleValue() + span.doubleValue() > columnCount + 1d)
				throw new AdempiereException(
					"El ancho de columna supera el espacio restante.");
			if (rows != null && (rows.intValue() < 1 || rows.intValue() > 20))
				throw new AdempiereException(
					"La altura de texto debe estar entre 1 y 20 filas.");
		}
	}
}
