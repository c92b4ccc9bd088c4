/*
 * Turns a liquid batch request (unit count, volume per unit, mass-percent formula with
 * per-ingredient densities) into total volume, theoretical mass, blend density, per-ingredient
 * masses rounded up to even hundredths of a kilogram, and a split of the weighed total across
 * tanks. The calculate method validates everything first, then derives the blend's specific volume
 * from the percents and densities, from which every mass and volume follows. The static helpers
 * can also be called on their own: partialConsumption apportions a weighed total across progress
 * reports, and densityRange builds a tolerance window for checking a measured density.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calculadora determinista de producción líquida.
 *
 * <p>Usa densidad como kg/L y entrega masa total en kg y volumen total en mL.</p>
 */
public final class LiquidProductionCalculator
{
	/**
	 * Used by the five-argument Request constructor when no tank capacity is given.
	 */
	public static final BigDecimal DEFAULT_TANK_CAPACITY_KG = new BigDecimal("168");

	private static final BigDecimal HUNDRED = new BigDecimal("100");
	private static final BigDecimal THOUSAND = new BigDecimal("1000");
	/**
	 * Upper bound on ingredient rows, checked in calculate.
	 */
	private static final int MAX_ITEMS = 10_000;
	/**
	 * Upper bound on the number of tanks tankLoads may produce.
	 */
	private static final int MAX_TANKS = 10_000;

	private LiquidProductionCalculator()
	{
	}

	public record Ingredient(
			String key,
			BigDecimal percent,
			BigDecimal density)
	{
	}

	/**
	 * Percents are mass percents out of 100, densities are in kg/L, and tank capacity is in kg.
	 */
	public record Request(
			BigDecimal units,
			BigDecimal unitVolumeMl,
			List<Ingredient> ingredients,
			BigDecimal tankCapacityKg,
			String traceId,
			String formulaVersion)
	{
		/**
		 * Null rows are rejected here so they raise IllegalArgumentException like every other
		 * validation failure, and the list is copied so later edits by the caller cannot change
		 * the request.
		 */
		public Request
		{
			if (ingredients == null)
				throw invalid("Ingredientes obligatorios");
			if (ingredients.stream().anyMatch(i -> i == null))
				throw invalid("Ingrediente nulo");
			ingredients = List.copyOf(ingredients);
		}

		public Request(
				BigDecimal units,
				BigDecimal unitVolumeMl,
				List<Ingredient> ingredients,
				String traceId,
				String formulaVersion)
		{
			this(units, unitVolumeMl, ingredients, DEFAULT_TANK_CAPACITY_KG, traceId, formulaVersion);
		}
	}

	public record IngredientResult(
			String key,
			BigDecimal percent,
			BigDecimal density,
			BigDecimal theoreticalMassKg,
			BigDecimal weighKg,
			BigDecimal volumeMl)
	{
	}

	public record Result(
			BigDecimal units,
			BigDecimal unitVolumeMl,
			BigDecimal totalVolumeMl,
			BigDecimal theoreticalMassKg,
			BigDecimal density,
			BigDecimal totalWeighKg,
			List<IngredientResult> ingredients,
			List<IngredientResult> operatingIngredients,
			BigDecimal tankCapacityKg,
			List<BigDecimal> tankLoadsKg,
			String traceId,
			String formulaVersion)
	{
		/**
		 * Stores unmodifiable copies of the three lists.
		 */
		public Result
		{
			ingredients = List.copyOf(ingredients);
			operatingIngredients = List.copyOf(operatingIngredients);
			tankLoadsKg = List.copyOf(tankLoadsKg);
		}
	}

	public record DensityRange(BigDecimal minimum, BigDecimal maximum)
	{
		/**
		 * Both bounds are inclusive, and a null, zero or negative reading throws rather than
		 * returning false.
		 */
		public boolean contains(BigDecimal measuredDensity)
		{
			requirePositive(measuredDensity, "Densidad medida");
			return measuredDensity.compareTo(minimum) >= 0
					&& measuredDensity.compareTo(maximum) <= 0;
		}
	}

	public static Result calculate(Request request)
	{
		if (request == null)
			throw invalid("Solicitud de cálculo obligatoria");
		requireIntegerPositive(request.units(), "Unidades");
		requirePositive(request.unitVolumeMl(), "Volumen unitario");
		requirePositive(request.tankCapacityKg(), "Capacidad de estanque");
		requireText(request.traceId(), "Traza");
		requireText(request.formulaVersion(), "Versión de fórmula");
		if (request.ingredients().isEmpty() || request.ingredients().size() > MAX_ITEMS)
			throw invalid("Cantidad de ingredientes fuera de rango [1,10000]");

		BigDecimal percentDomain = BigDecimal.ZERO;
		// Accumulates litres per kilogram of blend as the sum of (percent/100)/density; its
		// reciprocal is the blend density.
		BigDecimal specificVolumeLPerKg = BigDecimal.ZERO;
		Set<String> keys = new HashSet<>();
		for (Ingredient ingredient : request.ingredients())
		{
			if (ingredient == null)
				throw invalid("Ingrediente nulo");
			requireText(ingredient.key(), "Clave de ingrediente");
			// Keys must be unique by exact string match.
			if (!keys.add(ingredient.key()))
				throw invalid("Ingrediente duplicado: " + ingredient.key());
			requireNonnegative(ingredient.percent(), "Porcentaje de " + ingredient.key());
			percentDomain = percentDomain.add(ingredient.percent());
			if (ingredient.percent().signum() > 0)
			{
				requirePositive(ingredient.density(), "Densidad de " + ingredient.key());
				BigDecimal mass = divide(ingredient.percent(), HUNDRED);
				specificVolumeLPerKg = specificVolumeLPerKg.add(divide(mass, ingredient.density()), DecimalFormulaEngine.MATH_CONTEXT);
			}
			else if (ingredient.density() != null)
			{
				requireNonnegative(ingredient.density(), "Densidad de " + ingredient.key());
			}
		}
		// Uses compareTo, so 100.00 passes, and there is no tolerance: 99.99 fails.
		if (percentDomain.compareTo(HUNDRED) != 0)
			throw invalid("Los porcentajes de masa deben sumar 100");

		BigDecimal totalVolumeMl = multiply(request.units(), request.unitVolumeMl());
		// Example: water 60% at 1.0 and ethanol 40% at 0.8 give 0.6 + 0.5 = 1.1 L/kg, and 10 units
		// of 500 mL give 5000 mL, so the mass is 5000 / 1.1 / 1000 ≈ 4.545 kg and the density is
		// about 0.909 kg/L.
		BigDecimal theoreticalMassKg = divide(divide(totalVolumeMl, specificVolumeLPerKg), THOUSAND);
		BigDecimal density = divide(BigDecimal.ONE, specificVolumeLPerKg);
		List<IngredientResult> rows = new ArrayList<>();
		List<IngredientResult> operatingRows = new ArrayList<>();
		BigDecimal totalWeigh = BigDecimal.ZERO.setScale(2);
		for (Ingredient ingredient : request.ingredients())
		{
			BigDecimal theoretical = multiply(theoreticalMassKg, divide(ingredient.percent(), HUNDRED));
			// Rows whose rounded mass is 0.00 are kept in ingredients but left out of
			// operatingIngredients.
			BigDecimal weigh = evenHundredths(theoretical);
			// Converts kg to mL through the ingredient's own density; zero-percent rows skip the
			// division.
			BigDecimal volumeMl = ingredient.percent().signum() == 0
					? BigDecimal.ZERO
					: divide(multiply(theoretical, THOUSAND), ingredient.density());
			IngredientResult row = new IngredientResult(
					ingredient.key(), ingredient.percent(), ingredient.density(), theoretical, weigh, volumeMl);
			rows.add(row);
			if (weigh.signum() > 0)
				operatingRows.add(row);
			totalWeigh = totalWeigh.add(weigh);
		}
		return new Result(request.units(), request.unitVolumeMl(), totalVolumeMl,
				theoreticalMassKg, density, totalWeigh, rows, operatingRows, request.tankCapacityKg(),
				tankLoads(totalWeigh, request.tankCapacityKg()), request.traceId(), request.formulaVersion());
	}

	/**
	 * Scales to whole hundredths with HALF_UP, then bumps any odd count up by one, so the result
	 * is never below the rounded value. Examples: 1.234 becomes 123, then 124, giving 1.24; 1.245
	 * becomes 125, then 126, giving 1.26; 0.004 gives 0.00.
	 */
	public static BigDecimal evenHundredths(BigDecimal theoreticalMassKg)
	{
		requireNonnegative(theoreticalMassKg, "Masa teórica");
		BigDecimal hundredths = theoreticalMassKg.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP);
		if (hundredths.remainder(new BigDecimal("2")).signum() != 0)
			hundredths = hundredths.add(BigDecimal.ONE);
		return hundredths.movePointLeft(2).setScale(2);
	}

	/**
	 * Returns the amount still to book so that the cumulative consumption equals totalWeighKg ×
	 * accumulated/total, rounded HALF_UP to cents. Example: with 10.00 kg total, 3 of 7 units done
	 * and 2.14 kg already booked, the target is 4.29 and the result is 2.15. When accumulated
	 * equals total, the target is exactly totalWeighKg.
	 */
	public static BigDecimal partialConsumption(
			BigDecimal totalWeighKg,
			BigDecimal accumulatedUnits,
			BigDecimal totalUnits,
			BigDecimal alreadyConsumedKg)
	{
		requireNonnegative(totalWeighKg, "Masa a pesar");
		requireIntegerPositive(totalUnits, "Unidades totales");
		requireNonnegative(accumulatedUnits, "Unidades acumuladas");
		requireInteger(accumulatedUnits, "Unidades acumuladas");
		requireNonnegative(alreadyConsumedKg, "Consumo anterior");
		if (accumulatedUnits.compareTo(totalUnits) > 0)
			throw invalid("Unidades acumuladas exceden las unidades totales");
		// Both inputs are limited to two decimals, which makes the UNNECESSARY rescale below
		// exact, so it cannot throw.
		if (totalWeighKg.stripTrailingZeros().scale() > 2
				|| alreadyConsumedKg.stripTrailingZeros().scale() > 2)
			throw invalid("Pesada y consumo anterior deben tener como máximo dos decimales");
		BigDecimal target = totalWeighKg.multiply(accumulatedUnits)
				.divide(totalUnits, 2, RoundingMode.HALF_UP);
		BigDecimal delta = target.subtract(alreadyConsumedKg).setScale(2, RoundingMode.UNNECESSARY);
		// A negative delta means earlier bookings went past the current target.
		if (delta.signum() < 0)
			throw invalid("Consumo anterior excede el objetivo acumulado");
		return delta;
	}

	public static DensityRange densityRange(BigDecimal theoreticalDensity, BigDecimal tolerancePercent)
	{
		requirePositive(theoreticalDensity, "Densidad teórica");
		requireNonnegative(tolerancePercent, "Tolerancia de densidad");
		// Keeping the tolerance under 100 keeps the minimum positive. Example: density 0.9 with 5%
		// gives 0.855 to 0.945.
		if (tolerancePercent.compareTo(HUNDRED) >= 0)
			throw invalid("Tolerancia de densidad debe ser menor a 100");
		BigDecimal ratio = divide(tolerancePercent, HUNDRED);
		return new DensityRange(multiply(theoreticalDensity, BigDecimal.ONE.subtract(ratio)), multiply(theoreticalDensity, BigDecimal.ONE.add(ratio)));
	}

	/**
	 * Fills whole tanks first and puts the remainder in the last one. Example: 400.00 kg with
	 * capacity 168 gives 168, 168, 64.00. Zero mass gives an empty list.
	 */
	private static List<BigDecimal> tankLoads(BigDecimal mass, BigDecimal capacity)
	{
		// The tank count is checked with a ceiling division before the loop, so a tiny capacity
		// cannot build a huge list.
		BigDecimal required = mass.divide(capacity, 0, RoundingMode.CEILING);
		if (required.compareTo(BigDecimal.valueOf(MAX_TANKS)) > 0)
			throw invalid("Demasiados estanques: máximo " + MAX_TANKS);

		List<BigDecimal> loads = new ArrayList<>();
		BigDecimal remaining = mass;
		while (remaining.signum() > 0)
		{
			BigDecimal load = remaining.min(capacity);
			loads.add(load);
			remaining = remaining.subtract(load);
		}
		return loads;
	}

	private static BigDecimal multiply(BigDecimal left, BigDecimal right)
	{
		return left.multiply(right, DecimalFormulaEngine.MATH_CONTEXT);
	}

	private static BigDecimal divide(BigDecimal left, BigDecimal right)
	{
		return left.divide(right, DecimalFormulaEngine.MATH_CONTEXT);
	}

	private static void requireIntegerPositive(BigDecimal value, String label)
	{
		requirePositive(value, label);
		requireInteger(value, label);
	}

	private static void requireInteger(BigDecimal value, String label)
	{
		// Strips trailing zeros first so 5.00 and 1E+2 count as integers while 5.5 does not.
		if (value.stripTrailingZeros().scale() > 0)
			throw invalid(label + " debe ser entero");
	}

	private static void requirePositive(BigDecimal value, String label)
	{
		requireNonnegative(value, label);
		if (value.signum() == 0)
			throw invalid(label + " debe ser mayor a cero");
	}

	private static void requireNonnegative(BigDecimal value, String label)
	{
		if (value == null || value.signum() < 0)
			throw invalid(label + " debe ser no negativo");
		// Bounds digit count and scale so later arithmetic stays small. The scale is widened to
		// long before Math.abs so Integer.MIN_VALUE cannot overflow.
		if (value.precision() > 100 || Math.abs((long) value.scale()) > 100L)
			throw invalid(label + " excede los límites numéricos");
	}

	private static void requireText(String value, String label)
	{
		// The 255 limit counts UTF-16 chars.
		if (value == null || value.isBlank() || value.length() > 255)
			throw invalid(label + " obligatoria y de máximo 255 caracteres");
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw invalid(...).
	 */
	private static IllegalArgumentException invalid(String message)
	{
		return new IllegalArgumentException(message);
	}
}
