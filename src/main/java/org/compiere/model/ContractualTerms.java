/*
 * Loads, checks and prices a per-client contract held as JSON in the client's organization-0
 * customization row. canRead is the gate: it checks the session context, that the user holds an
 * active role in the client, and that the role can read both the column and the row; read and
 * latestUf call requireAccess before querying. parse validates the whole document before wrapping
 * it, so the pricing methods read fields without checking their shape again. Amounts are UF
 * values, and monthlyClp turns the estimated gross into CLP with a rate from latestUf.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Validated access layer for the versioned {@code ContractualTerms} JSON document. */
public final class ContractualTerms
{
	public static final String COLUMN = "ContractualTerms";
	/**
	 * Holds a document that has passed parse; json() hands out copies instead of this object.
	 */
	private final JSONObject definition;

	/**
	 * Private, so every instance comes from parse and holds a validated document.
	 */
	private ContractualTerms(JSONObject definition)
	{
		this.definition = definition;
	}

	/** True when the current user holds the role and it has column and record access to the client's customization row. */
	public static boolean canRead(Properties context)
	{
		// Missing keys or non-positive ids deny access before any query runs.
		if (context == null || !context.containsKey("#AD_Client_ID") || !context.containsKey("#AD_Role_ID")
			|| Env.getAD_Client_ID(context) <= 0 || Env.getAD_User_ID(context) <= 0 || Env.getAD_Role_ID(context) <= 0)
			return false;
		// The count must be exactly one: an active role of this client with Type '0' or '1',
		// linked by an active user-role row to an active user of the system client or the same
		// client. Zero rows deny access, and so do duplicate links.
		if (DB.getSQLValueEx(null, """
SELECT COUNT(*) FROM adempiere.AD_Role r
JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.IsActive='Y'
JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y'
WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y' AND r.Type IN ('0','1')
AND ur.AD_User_ID=? AND u.AD_Client_ID IN (0,r.AD_Client_ID)
""", Env.getAD_Role_ID(context), Env.getAD_Client_ID(context), Env.getAD_User_ID(context)) != 1)
			return false;
		MRole role = MRole.get(context, Env.getAD_Role_ID(context), Env.getAD_User_ID(context), true);
		int tableId = MTable.getTable_ID("AJ_ClientCustomization");
		int columnId = DB.getSQLValueEx(null, """
SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'
""", tableId, COLUMN);
		// Finds the client's active organization-0 row; the return below requires a positive id,
		// so a missing row denies access.
		int recordId = DB.getSQLValueEx(null, """
SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization
WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'
""", Env.getAD_Client_ID(context));
		// Access needs both the column grant and the record grant on that one row.
		return role != null && columnId > 0 && recordId > 0
			&& role.isColumnAccess(tableId, columnId, true) && role.isRecordAccess(tableId, recordId, true);
	}

	/** Reads the client's contractual document after checking access; null when it is empty. */
	public static ContractualTerms read(Properties context)
	{
		requireAccess(context);
		try (PreparedStatement ps = DB.prepareStatement("""
SELECT AJ_ClientCustomization_ID,ContractualTerms FROM adempiere.AJ_ClientCustomization
WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'
""", null))
		{
			ps.setInt(1, Env.getAD_Client_ID(context));
			try (ResultSet rs = ps.executeQuery())
			{
				// A missing row is an error, while a row with an empty column returns null below.
				if (!rs.next())
					throw new AdempiereException("La compañía no tiene configuración contractual.");
				String json = rs.getString(2);
				if (json == null || json.trim().isEmpty())
					return null;
				return parse(json);
			}
		}
		catch (SQLException e)
		{
			throw new AdempiereException("No fue posible leer los términos contractuales.", e);
		}
	}

	/**
	 * Fails with SecurityException rather than AdempiereException, so callers can tell a denial
	 * from bad data.
	 */
	public static void requireAccess(Properties context)
	{
		if (!canRead(context))
			throw new SecurityException("Solo el administrador de esta compañía puede consultar sus términos contractuales.");
	}

	/** Strict schema and range validation, including the Business-only advanced-module rule. */
	public static ContractualTerms parse(String source)
	{
		try
		{
			// Malformed JSON and missing keys raise runtime exceptions that the last catch wraps
			// in one generic message.
			JSONObject value = new JSONObject(source);
			// Numeric comparison, so 1 and 1.0 both pass; number() has already ruled out negatives
			// and more than four decimals.
			if (number(value, "version").compareTo(BigDecimal.ONE) != 0)
				invalid("Versión contractual no soportada.");
			String plan = value.getString("plan");
			if (!"CORE".equals(plan) && !"BUSINESS".equals(plan))
				invalid("Plan contractual inválido.");
			text(value, "company");
			text(value, "reference");
			// Needs a JSON boolean; the string "true" fails.
			if (!(value.get("demo") instanceof Boolean))
				invalid("demo debe ser booleano.");

			BigDecimal vat = number(value, "vatPercent");
			// Together with number(), this holds VAT to the range 0 to 100.
			if (vat.compareTo(new BigDecimal("100")) > 0)
				invalid("IVA contractual inválido.");

			for (String key : new String[] {"monthlyServices", "oneTimeServices"})
			{
				JSONArray rows = value.getJSONArray(key);
				if (rows.length() > 100)
					invalid("Demasiados servicios contractuales.");
				for (int i = 0; i < rows.length(); i++)
				{
					JSONObject row = rows.getJSONObject(i);
					text(row, "name");
					text(row, "capacity");
					String category = row.getString("category");
					if (!"BASE".equals(category) && !"ADVANCED".equals(category) && !"DEVELOPMENT".equals(category))
						invalid("Categoría inválida.");
					BigDecimal quantity = number(row, "quantity");
					// stripTrailingZeros lets 3.00 pass with scale 0, while 2.5 has scale 1 and
					// fails.
					if (quantity.stripTrailingZeros().scale() > 0)
						invalid("La cantidad debe ser entera.");
					BigDecimal price = number(row, "unitPriceUf");
					// Under BUSINESS, any ADVANCED row priced above zero is rejected.
					if ("BUSINESS".equals(plan) && "ADVANCED".equals(category) && price.signum() != 0)
						invalid("Business incluye las funcionalidades avanzadas sin cargo adicional.");
					// overage is optional; when present, it is checked in full.
					if (row.has("overage"))
					{
						JSONObject extra = row.getJSONObject("overage");
						BigDecimal block = number(extra, "blockSize");
						if (block.signum() <= 0 || block.stripTrailingZeros().scale() > 0)
							invalid("El bloque adicional debe ser entero positivo.");
						// Only validated here; no pricing method reads it.
						number(extra, "blockPriceUf");
						text(extra, "unit");
					}
				}
			}
			JSONArray conditions = value.getJSONArray("conditions");
			if (conditions.length() > 100)
				invalid("Demasiadas condiciones contractuales.");
			for (int i = 0; i < conditions.length(); i++)
			{
				text(conditions.getJSONObject(i), "title");
				text(conditions.getJSONObject(i), "detail");
			}
			JSONArray installments = value.getJSONArray("installments");
			if (installments.length() > 100)
				invalid("Demasiados pagos en cuotas.");
			for (int i = 0; i < installments.length(); i++)
			{
				JSONObject row = installments.getJSONObject(i);
				text(row, "name");
				text(row, "detail");
				number(row, "monthlyUf");
				BigDecimal remaining = number(row, "remainingPayments");
				// Zero remaining payments is allowed; installmentsNet skips such rows.
				if (remaining.stripTrailingZeros().scale() > 0)
					invalid("Las cuotas pendientes deben ser enteras.");
			}
			return new ContractualTerms(value);
		}
		catch (AdempiereException e)
		{
			// Rethrown first, because AdempiereException is a RuntimeException and would otherwise
			// lose its specific message to the generic one.
			throw e;
		}
		catch (RuntimeException e)
		{
			throw new AdempiereException("ContractualTerms contiene información incompleta o JSON inválido.", e);
		}
	}

	/** Returns a copy of the document. */
	public JSONObject json()
	{
		// Serializing and parsing again gives callers an object whose changes cannot reach the
		// stored document.
		return new JSONObject(definition.toString());
	}

	public static BigDecimal subtotal(JSONObject row)
	{
		// Checks both numbers again, for rows from any source; quantity 3 at 1.5 UF gives 4.5.
		return number(row, "quantity").multiply(number(row, "unitPriceUf"));
	}

	public BigDecimal total(String key)
	{
		if (!"monthlyServices".equals(key) && !"oneTimeServices".equals(key))
			invalid("Tipo de total inválido.");
		BigDecimal total = BigDecimal.ZERO;
		JSONArray rows = definition.getJSONArray(key);
		for (int i = 0; i < rows.length(); i++)
			total = total.add(subtotal(rows.getJSONObject(i)));
		return total;
	}

	public BigDecimal monthlyVat()
	{
		// Services of 10 UF at 19% give 190 / 100 = 1.9000, kept to four decimals with HALF_UP.
		return total("monthlyServices").multiply(number(definition, "vatPercent"))
			.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
	}

	public BigDecimal monthlyGross()
	{
		// Leaves out installments; estimatedGross includes them.
		return total("monthlyServices").add(monthlyVat());
	}

	/** Sums the monthly UF of installments that still have pending payments. */
	public BigDecimal installmentsNet()
	{
		BigDecimal result = BigDecimal.ZERO;
		JSONArray rows = definition.getJSONArray("installments");
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			if (number(row, "remainingPayments").signum() > 0)
				result = result.add(number(row, "monthlyUf"));
		}
		return result;
	}

	public BigDecimal estimatedGross()
	{
		// Services of 10 and installments of 2 at 19% give net 12, VAT 2.2800 and gross 14.2800.
		BigDecimal net = total("monthlyServices").add(installmentsNet());
		return net.add(net.multiply(number(definition, "vatPercent"))
			.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
	}

	/** UF to CLP conversion rate and the date it is valid from. */
	public static final class UfRate
	{
		public final BigDecimal clp;
		public final Timestamp date;

		private UfRate(BigDecimal clp, Timestamp date)
		{
			this.clp = clp;
			this.date = date;
		}
	}

	/** Latest active UF conversion valid on the current calendar date in Chile, or null when none. */
	public static UfRate latestUf(Properties context)
	{
		requireAccess(context);
		// Takes a CUF to CLP spot ('S') rate valid on today's Santiago date. Newest ValidFrom
		// wins, then the client's own rate over the system one, then the highest id.
		String sql = """
SELECT cr.MultiplyRate,cr.ValidFrom
FROM adempiere.C_Conversion_Rate cr
JOIN adempiere.C_Currency f ON f.C_Currency_ID=cr.C_Currency_ID AND f.ISO_Code='CUF' AND f.IsActive='Y'
JOIN adempiere.C_Currency t ON t.C_Currency_ID=cr.C_Currency_ID_To AND t.ISO_Code='CLP' AND t.IsActive='Y'
JOIN adempiere.C_ConversionType ct ON ct.C_ConversionType_ID=cr.C_ConversionType_ID AND ct.Value='S'
WHERE cr.IsActive='Y' AND cr.AD_Client_ID IN (0,?) AND cr.AD_Org_ID=0 AND cr.MultiplyRate>0
AND cr.ValidFrom::date<=(CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date
AND (cr.ValidTo IS NULL OR cr.ValidTo::date>=(CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')::date)
ORDER BY cr.ValidFrom DESC,cr.AD_Client_ID DESC,cr.C_Conversion_Rate_ID DESC LIMIT 1
""";
		try (PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setInt(1, Env.getAD_Client_ID(context));
			try (ResultSet rs = ps.executeQuery())
			{
				UfRate rate = rs.next() ? new UfRate(rs.getBigDecimal(1), rs.getTimestamp(2)) : null;
				return rate;
			}
		}
		catch (SQLException e)
		{
			throw new AdempiereException("No fue posible consultar la UF registrada en Eureka.", e);
		}
	}

	public BigDecimal monthlyClp(UfRate rate)
	{
		// rate must not be null, and latestUf can return null; the result is rounded to whole
		// pesos, so 14.28 UF at 37000 gives 528360.
		return estimatedGross().multiply(rate.clp).setScale(0, RoundingMode.HALF_UP);
	}

	private static BigDecimal number(JSONObject o, String key)
	{
		Object raw = o.get(key);
		// JSON strings such as "5" are rejected even when numeric.
		if (!(raw instanceof Number))
			invalid(key + " debe ser numérico.");
		// Parses the number's text, so a double 0.1 becomes exactly 0.1 rather than its binary
		// expansion.
		BigDecimal value = new BigDecimal(raw.toString());
		// Allows 0 to 1,000,000,000 with at most four decimals; 1.23456 has scale 5 and fails.
		if (value.signum() < 0 || value.scale() > 4 || value.compareTo(new BigDecimal("1000000000")) > 0)
			invalid(key + " está fuera de rango.");
		return value;
	}

	private static void text(JSONObject o, String key)
	{
		String value = o.getString(key);
		// Checks only that the text is non-blank and at most 4000 characters; its value is not
		// returned.
		if (value.trim().isEmpty() || value.length() > 4000)
			invalid(key + " debe contener texto de hasta 4000 caracteres.");
	}

	private static void invalid(String message)
	{
		// Always throws; callers that go on after invalid(...) rely on this, as number() does
		// before parsing.
		throw new AdempiereException(message);
	}
}
