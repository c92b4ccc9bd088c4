/*
 * Computes promotion discounts for a sale entirely in memory. Sale lines become per-line working
 * state keyed by line id. Eligible promotions are ranked, and each usable rule repeatedly claims
 * whole units from the lines' remaining quantities until it can no longer be filled or stops
 * saving. Each claim is priced either as a percentage or as a fixed combo total, and the priced
 * applications are summed back onto each line. Rules left unmet are reported as incomplete, with
 * optional suggestions. When an explicitly selected promotion ends up unapplied, a second
 * untouched copy of the lines is used to explain why.
 */
package org.telnolia.promotion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telnolia.promotion.PromotionDtos.Application;
import org.telnolia.promotion.PromotionDtos.BenefitType;
import org.telnolia.promotion.PromotionDtos.CandidateDiagnostic;
import org.telnolia.promotion.PromotionDtos.CandidateReason;
import org.telnolia.promotion.PromotionDtos.Evaluation;
import org.telnolia.promotion.PromotionDtos.EvaluationContext;
import org.telnolia.promotion.PromotionDtos.Incomplete;
import org.telnolia.promotion.PromotionDtos.LineResult;
import org.telnolia.promotion.PromotionDtos.MatchKind;
import org.telnolia.promotion.PromotionDtos.Missing;
import org.telnolia.promotion.PromotionDtos.Participant;
import org.telnolia.promotion.PromotionDtos.PromotionDefinition;
import org.telnolia.promotion.PromotionDtos.RequirementDefinition;
import org.telnolia.promotion.PromotionDtos.RuleDefinition;
import org.telnolia.promotion.PromotionDtos.RuleFilters;
import org.telnolia.promotion.PromotionDtos.SaleLine;
import org.telnolia.promotion.PromotionDtos.Suggestion;

/** Pure promotion engine; it performs no database access and writes nothing. */
public final class PromotionCalculator {
	/**
	 * Divides percentages into fractions and is the upper bound every percentage must respect.
	 */
	private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

	private PromotionCalculator() {
	}

	/**
	 * Runs in a fixed order. It validates the input, applies promotions against a shared mutable
	 * work map, explains unmet rules against whatever quantity that map still holds, and finally
	 * folds the applications into per-line totals. The explanation pass must run after the
	 * application pass, because it reads the already consumed quantities.
	 */
	public static Evaluation evaluate(EvaluationContext context, List<SaleLine> saleLines,
			List<PromotionDefinition> promotions, Integer selectedPromotionId) {
		if (context == null) {
			throw new IllegalArgumentException("Falta el contexto de evaluación.");
		}
		// Precision is checked before any amount is rounded, because every later setScale call
		// uses it as the number of decimals.
		requirePrecision(context.currencyPrecision);
		List<SaleLine> lines = saleLines == null ? Collections.<SaleLine>emptyList() : saleLines;
		// Throws on the first invalid line, so nothing is evaluated for a partly bad sale. The map
		// keeps the callers' line order, and greedy allocation and residual placement both depend
		// on that order.
		Map<String, LineWork> work = validateLines(lines, context.currencyPrecision);
		// Separate copy so the selected promotion is diagnosed against the original
		// quantities, untouched by the applications consumed below.
		Map<String, LineWork> candidateWork = selectedPromotionId == null ? Collections.<String, LineWork>emptyMap()
				: validateLines(lines, context.currencyPrecision);
		// The sale gross is the sum of the already rounded line amounts. Promotion minimum and
		// maximum checks compare against this figure.
		BigDecimal saleGross = BigDecimal.ZERO;
		for (LineWork line : work.values()) {
			saleGross = saleGross.add(line.originalAmount);
		}
		// The selected promotion is sorted first, so its rules get the first claim on line
		// quantities ahead of automatic ones.
		List<PromotionDefinition> eligible = eligiblePromotions(context, promotions, selectedPromotionId, saleGross);
		List<Application> applications = new ArrayList<Application>();
		for (PromotionDefinition promotion : eligible) {
			List<RuleDefinition> rules = sortedRules(promotion.rules);
			for (RuleDefinition rule : rules) {
				if (!isEvaluableRule(rule) || !matchesContext(rule, context)) {
					continue;
				}
				// Each pass claims one full set of the rule's requirements. For a rule needing 2
				// of a product on a single line of quantity 5, passes claim 2, then 2, and the
				// third finds only 1 left, so allocateOnce returns null and the rule applies
				// twice.
				while (true) {
					Allocation allocation = allocateOnce(rule, work);
					if (allocation == null) {
						break;
					}
					Application application = price(promotion, rule, allocation,
							selectedPromotionId != null && promotion.id == selectedPromotionId,
							context.currencyPrecision);
					// A set that prices to no saving stops the rule without being consumed, so
					// those units stay free for later rules and promotions.
					if (application == null || application.discountAmount.signum() <= 0) {
						break;
					}
					// Quantities are consumed only after the application is accepted. This is why
					// later rules see reduced remaining counts.
					consume(work, allocation.quantities);
					applications.add(application);
				}
			}
		}
		List<Incomplete> incomplete = new ArrayList<Incomplete>();
		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		// A rule that applied at least once is keyed as promotion id and rule id, so the
		// explanation pass skips it even if leftover units could not fill another set.
		Set<String> appliedRules = new HashSet<String>();
		for (Application application : applications) {
			appliedRules.add(application.promotionId + ":" + application.ruleId);
		}
		// Suggest-only promotions join this list but never the application list, so they can only
		// produce incomplete entries and suggestions.
		List<PromotionDefinition> explainable = eligibleForExplanation(context, promotions, selectedPromotionId,
				saleGross);
		for (PromotionDefinition promotion : explainable) {
			for (RuleDefinition rule : sortedRules(promotion.rules)) {
				// Only the active flag and the rule's context are checked here, not the full
				// evaluable test used when applying.
				if (!rule.active || !matchesContext(rule, context)
						|| appliedRules.contains(promotion.id + ":" + rule.id)) {
					continue;
				}
				// Shortfalls are measured against the remaining quantities after all applications.
				// A rule counts as incomplete if the units it needs were taken by earlier rules.
				List<Missing> missing = missing(rule, work);
				// An empty result means the leftovers could fill the rule, for example when it was
				// skipped for producing no saving. Such a rule is neither incomplete nor
				// suggested.
				if (missing.isEmpty()) {
					continue;
				}
				incomplete.add(new Incomplete(promotion.id, rule.id, promotion.code, promotion.name, missing));
				if (promotion.suggest) {
					suggestions.add(new Suggestion(promotion.id, rule.id, promotion.code, promotion.name,
							suggestionText(missing)));
				}
			}
		}
		// Every line starts at zero, so lines untouched by any application still get a result. The
		// map keeps line order for the output.
		Map<String, BigDecimal> discounts = new LinkedHashMap<String, BigDecimal>();
		for (String lineId : work.keySet()) {
			discounts.put(lineId, BigDecimal.ZERO);
		}
		for (Application application : applications) {
			for (Participant participant : application.participants) {
				discounts.put(participant.lineId, discounts.get(participant.lineId).add(participant.discountAmount));
			}
		}
		Map<String, LineResult> results = new LinkedHashMap<String, LineResult>();
		BigDecimal originalTotal = BigDecimal.ZERO;
		BigDecimal discountTotal = BigDecimal.ZERO;
		for (LineWork line : work.values()) {
			// Participant discounts are already at currency scale. UNNECESSARY only confirms that,
			// and it would throw ArithmeticException if a finer scale reached this point.
			BigDecimal discount = discounts.get(line.line.lineId).setScale(context.currencyPrecision,
					RoundingMode.UNNECESSARY);
			// Clamps a line's summed discount to its original amount, so a final amount is never
			// negative.
			if (discount.compareTo(line.originalAmount) > 0) {
				discount = line.originalAmount;
			}
			BigDecimal finalAmount = line.originalAmount.subtract(discount);
			results.put(line.line.lineId, new LineResult(line.line.lineId, line.originalAmount, discount, finalAmount));
			originalTotal = originalTotal.add(line.originalAmount);
			discountTotal = discountTotal.add(discount);
		}
		// Uses the untouched copy of the lines so the selected promotion is judged on full
		// quantities. Passing the applications lets it return null when the selection actually
		// applied.
		CandidateDiagnostic candidate = selectedCandidate(context, promotions, selectedPromotionId, saleGross,
				candidateWork, applications);
		return new Evaluation(results, originalTotal, discountTotal, originalTotal.subtract(discountTotal),
				applications, incomplete, suggestions, candidate);
	}

	/** Raw parallel lists must already be aligned by line index. */
	public static List<BigDecimal> allocateDiscount(List<BigDecimal> baseAmounts, List<BigDecimal> percentages,
			int precision) {
		// Each base gets its own rounded share. The shares are then corrected so their sum equals
		// the rounded sum of the exact shares. Example at precision 2: three bases of 1.00 at
		// 33.5% give 0.335 each, rounded to 0.34 each, which sums to 1.02. The exact total 1.005
		// rounds to 1.01, so the residual of -0.01 is taken from the last line, giving 0.34, 0.34,
		// 0.33.
		requireParallelLists(baseAmounts, percentages);
		requirePrecision(precision);
		if (baseAmounts.isEmpty()) {
			return Collections.emptyList();
		}
		List<BigDecimal> normalizedBases = new ArrayList<BigDecimal>(baseAmounts.size());
		List<BigDecimal> result = new ArrayList<BigDecimal>(baseAmounts.size());
		BigDecimal unroundedTotal = BigDecimal.ZERO;
		BigDecimal roundedLinesTotal = BigDecimal.ZERO;
		for (int index = 0; index < baseAmounts.size(); index++) {
			BigDecimal base = requireNonNegative(baseAmounts.get(index), "El monto base");
			BigDecimal percentage = requirePercentage(percentages.get(index));
			// Dividing by 100 always terminates, so this division cannot throw for a
			// non-terminating decimal expansion.
			BigDecimal unrounded = base.multiply(percentage).divide(ONE_HUNDRED);
			BigDecimal rounded = unrounded.setScale(precision, RoundingMode.HALF_UP);
			// A line's discount may never exceed its base rounded to currency scale. That rounded
			// base is also the capacity used when placing the residual.
			BigDecimal maximum = base.setScale(precision, RoundingMode.HALF_UP);
			if (rounded.compareTo(maximum) > 0) {
				rounded = maximum;
			}
			normalizedBases.add(maximum);
			result.add(rounded);
			unroundedTotal = unroundedTotal.add(unrounded);
			roundedLinesTotal = roundedLinesTotal.add(rounded);
		}
		BigDecimal target = unroundedTotal.setScale(precision, RoundingMode.HALF_UP);
		BigDecimal allocatableBaseTotal = BigDecimal.ZERO;
		for (BigDecimal normalizedBase : normalizedBases) {
			allocatableBaseTotal = allocatableBaseTotal.add(normalizedBase);
		}
		// The target is clamped to the total of the rounded bases, so the residual can always be
		// absorbed by the lines' capacities.
		if (target.compareTo(allocatableBaseTotal) > 0) {
			target = allocatableBaseTotal;
		}
		distributeResidual(result, normalizedBases, target.subtract(roundedLinesTotal), precision);
		return Collections.unmodifiableList(result);
	}

	/** Raw requested final total; result preserves the original line order. */
	public static List<BigDecimal> allocateFixedFinal(List<BigDecimal> baseAmounts, BigDecimal requestedFinalTotal,
			int precision) {
		// Splits a requested final total across lines in proportion to their bases, then fixes the
		// rounding drift. Example at precision 2: bases of 10.00, 10.00 and 10.00 with a requested
		// 20.00 give 6.67 each, which sums to 20.01. The -0.01 residual is taken from the last
		// line, giving 6.67, 6.67, 6.66.
		if (baseAmounts == null) {
			throw new IllegalArgumentException("Faltan los montos base.");
		}
		requirePrecision(precision);
		// The request is rounded before the comparisons below, so a value like 20.004 at precision
		// 2 is treated as 20.00.
		BigDecimal requested = requireNonNegative(requestedFinalTotal, "El precio final").setScale(precision,
				RoundingMode.HALF_UP);
		if (baseAmounts.isEmpty()) {
			if (requested.signum() != 0) {
				throw new IllegalArgumentException("No hay líneas para distribuir el precio final.");
			}
			return Collections.emptyList();
		}
		List<BigDecimal> maxima = new ArrayList<BigDecimal>(baseAmounts.size());
		BigDecimal gross = BigDecimal.ZERO;
		for (BigDecimal amount : baseAmounts) {
			BigDecimal normalized = requireNonNegative(amount, "El monto base").setScale(precision,
					RoundingMode.HALF_UP);
			maxima.add(normalized);
			gross = gross.add(normalized);
		}
		// A final total above the participating gross would mean a surcharge, so it is rejected
		// rather than spread.
		if (requested.compareTo(gross) > 0) {
			throw new IllegalArgumentException("El precio final supera el monto bruto participante.");
		}
		// With a zero gross there is no proportion to use. Only a zero request is accepted, and it
		// returns the zero bases as the final amounts.
		if (gross.signum() == 0) {
			if (requested.signum() != 0) {
				throw new IllegalArgumentException("No se puede distribuir un precio sobre monto cero.");
			}
			return Collections.unmodifiableList(new ArrayList<BigDecimal>(maxima));
		}
		List<BigDecimal> result = new ArrayList<BigDecimal>(baseAmounts.size());
		BigDecimal allocated = BigDecimal.ZERO;
		for (int index = 0; index < maxima.size(); index++) {
			// Each share is base times request divided by gross, rounded half-up at currency
			// scale. The shares can overshoot or undershoot the request by a few units of the last
			// digit.
			BigDecimal value = maxima.get(index).multiply(requested).divide(gross, precision, RoundingMode.HALF_UP);
			result.add(value);
			allocated = allocated.add(value);
		}
		distributeResidual(result, maxima, requested.subtract(allocated), precision);
		return Collections.unmodifiableList(result);
	}

	/**
	 * Null counts as invalid, so callers get an IllegalArgumentException with the label instead of
	 * a NullPointerException later.
	 */
	private static BigDecimal requireNonNegative(BigDecimal value, String label) {
		if (value == null || value.signum() < 0) {
			throw new IllegalArgumentException(label + " debe ser mayor o igual a cero.");
		}
		return value;
	}

	private static BigDecimal requirePercentage(BigDecimal value) {
		if (value == null || value.signum() < 0 || value.compareTo(ONE_HUNDRED) > 0) {
			throw new IllegalArgumentException("El porcentaje debe estar entre 0 y 100.");
		}
		return value;
	}

	private static void requireParallelLists(List<BigDecimal> bases, List<BigDecimal> percentages) {
		if (bases == null || percentages == null || bases.size() != percentages.size()) {
			throw new IllegalArgumentException("Los montos y porcentajes deben corresponder línea a línea.");
		}
	}

	/**
	 * Allows from 0 up to 12 decimal places; the error is raised before any rounding happens.
	 */
	private static void requirePrecision(int precision) {
		if (precision < 0 || precision > 12) {
			throw new IllegalArgumentException("La precisión monetaria es inválida.");
		}
	}

	/**
	 * Pushes a rounding residual onto the values from the last index backwards. A positive
	 * residual raises values up to their maxima. A negative one lowers values down to zero. Each
	 * line takes as much as it can before the next earlier line is touched.
	 */
	private static void distributeResidual(List<BigDecimal> values, List<BigDecimal> maxima, BigDecimal residual,
			int precision) {
		// UNNECESSARY throws ArithmeticException if the residual carries more decimals than the
		// precision. Callers always build it from values already at that scale.
		BigDecimal remaining = residual.setScale(precision, RoundingMode.UNNECESSARY);
		for (int index = values.size() - 1; index >= 0 && remaining.signum() != 0; index--) {
			BigDecimal current = values.get(index);
			// When adding, the room is the gap to the line's maximum. When subtracting, the room
			// is the current value, so no value goes below zero.
			BigDecimal capacity = remaining.signum() > 0 ? maxima.get(index).subtract(current) : current;
			if (capacity.signum() <= 0) {
				continue;
			}
			BigDecimal magnitude = remaining.abs().min(capacity);
			BigDecimal adjustment = remaining.signum() > 0 ? magnitude : magnitude.negate();
			values.set(index, current.add(adjustment).setScale(precision, RoundingMode.UNNECESSARY));
			remaining = remaining.subtract(adjustment);
		}
		// Leftover residual means every line is already at its bound. This is reported as an error
		// instead of returning totals that do not add up.
		if (remaining.signum() != 0) {
			throw new IllegalArgumentException("El residual monetario no cabe en las líneas participantes.");
		}
	}

	/**
	 * Builds the working state keyed by line id. A line's original amount is its quantity times
	 * the gross unit price, rounded half-up at currency scale, for example 3 × 0.335 = 1.005,
	 * which becomes 1.01 at precision 2.
	 */
	private static Map<String, LineWork> validateLines(List<SaleLine> lines, int precision) {
		Map<String, LineWork> result = new LinkedHashMap<String, LineWork>();
		for (SaleLine line : lines) {
			// Reject null lines and missing identities before any other field is read.
			if (line == null || line.lineId == null || line.lineId.trim().isEmpty()) {
				throw new IllegalArgumentException("Cada línea de venta requiere identidad.");
			}
			// Line ids must be unique because every later map is keyed by them. A duplicate would
			// silently merge two lines.
			if (result.containsKey(line.lineId)) {
				throw new IllegalArgumentException("La identidad de línea está repetida: " + line.lineId);
			}
			// Product id must be positive, but a product type id of zero is accepted.
			if (line.productId <= 0 || line.productTypeId < 0) {
				throw new IllegalArgumentException("La línea contiene una referencia de producto inválida.");
			}
			BigDecimal quantity = requirePositiveInteger(line.quantity,
					"La cantidad de venta debe ser un entero positivo.");
			BigDecimal unitPrice = requireNonNegative(line.grossUnitPrice, "El precio bruto unitario");
			BigDecimal original = quantity.multiply(unitPrice).setScale(precision, RoundingMode.HALF_UP);
			result.put(line.lineId, new LineWork(line, quantity, original));
		}
		return result;
	}

	/**
	 * Keeps header-eligible promotions that are automatic or explicitly selected. The comparator
	 * puts the selection first, then orders by ascending priority and then by id, for a
	 * deterministic order.
	 */
	private static List<PromotionDefinition> eligiblePromotions(EvaluationContext context,
			List<PromotionDefinition> promotions, Integer selectedId, BigDecimal saleGross) {
		List<PromotionDefinition> result = new ArrayList<PromotionDefinition>();
		if (promotions != null) {
			for (PromotionDefinition promotion : promotions) {
				if (promotion == null || !isEligible(promotion, context, saleGross)) {
					continue;
				}
				if (promotion.automatic || (selectedId != null && promotion.id == selectedId)) {
					result.add(promotion);
				}
			}
		}
		Collections.sort(result, promotionComparator(selectedId));
		return result;
	}

	/**
	 * Same filter as eligiblePromotions, but suggest-enabled promotions are also admitted, so they
	 * can be explained even though they never apply.
	 */
	private static List<PromotionDefinition> eligibleForExplanation(EvaluationContext context,
			List<PromotionDefinition> promotions, Integer selectedId, BigDecimal saleGross) {
		List<PromotionDefinition> result = new ArrayList<PromotionDefinition>();
		if (promotions != null) {
			for (PromotionDefinition promotion : promotions) {
				if (promotion == null || !isEligible(promotion, context, saleGross)) {
					continue;
				}
				if (promotion.automatic || promotion.suggest || (selectedId != null && promotion.id == selectedId)) {
					result.add(promotion);
				}
			}
		}
		Collections.sort(result, promotionComparator(selectedId));
		return result;
	}

	private static boolean isEligible(PromotionDefinition promotion, EvaluationContext context, BigDecimal saleGross) {
		return promotionFailure(promotion, context, saleGross) == null;
	}

	/**
	 * Checks run in a fixed order and the first failure wins. A promotion of another client
	 * reports NOT_AVAILABLE, the same reason used when the selection is not found at all.
	 */
	private static CandidateReason promotionFailure(PromotionDefinition promotion, EvaluationContext context,
			BigDecimal saleGross) {
		if (promotion.clientId != context.clientId) {
			return CandidateReason.NOT_AVAILABLE;
		}
		if (!promotion.active) {
			return CandidateReason.INACTIVE;
		}
		// An organization or partner id of zero or less on the promotion means no restriction.
		if (promotion.orgId > 0 && promotion.orgId != context.orgId) {
			return CandidateReason.ORGANIZATION_MISMATCH;
		}
		if (promotion.partnerId > 0 && promotion.partnerId != context.partnerId) {
			return CandidateReason.PARTNER_MISMATCH;
		}
		// A non-positive minimum or maximum disables that bound. Only positive amounts are
		// compared with the sale gross.
		if (promotion.minimumAmount.signum() > 0 && saleGross.compareTo(promotion.minimumAmount) < 0) {
			return CandidateReason.BELOW_MINIMUM;
		}
		if (promotion.maximumAmount.signum() > 0 && saleGross.compareTo(promotion.maximumAmount) > 0) {
			return CandidateReason.ABOVE_MAXIMUM;
		}
		// Without an explicit evaluation instant the current clock is used, so results can change
		// between calls.
		long instant = context.at == null ? System.currentTimeMillis() : context.at.getTime();
		if (promotion.validFrom != null && instant < promotion.validFrom.getTime()) {
			return CandidateReason.NOT_STARTED;
		}
		// The end date covers a full day after its instant. A validTo at midnight keeps the
		// promotion valid until just before the following midnight.
		if (promotion.validTo != null && instant >= exclusiveDayAfter(promotion.validTo.getTime())) {
			return CandidateReason.EXPIRED;
		}
		return null;
	}

	/**
	 * Adds one day in milliseconds, saturating at Long.MAX_VALUE instead of overflowing into a
	 * negative instant.
	 */
	private static long exclusiveDayAfter(long value) {
		final long day = 24L * 60L * 60L * 1000L;
		return value > Long.MAX_VALUE - day ? Long.MAX_VALUE : value + day;
	}

	private static Comparator<PromotionDefinition> promotionComparator(final Integer selectedId) {
		return new Comparator<PromotionDefinition>() {
			@Override
			public int compare(PromotionDefinition left, PromotionDefinition right) {
				boolean leftSelected = selectedId != null && left.id == selectedId;
				boolean rightSelected = selectedId != null && right.id == selectedId;
				if (leftSelected != rightSelected) {
					return leftSelected ? -1 : 1;
				}
				int priority = Integer.compare(left.priority, right.priority);
				return priority != 0 ? priority : Integer.compare(left.id, right.id);
			}
		};
	}

	/**
	 * Sorts a copy, leaving the promotion's own list untouched. A null list becomes empty, so the
	 * promotion contributes nothing.
	 */
	private static List<RuleDefinition> sortedRules(List<RuleDefinition> source) {
		List<RuleDefinition> result = source == null ? new ArrayList<RuleDefinition>()
				: new ArrayList<RuleDefinition>(source);
		Collections.sort(result, new Comparator<RuleDefinition>() {
			@Override
			public int compare(RuleDefinition left, RuleDefinition right) {
				int sequence = Integer.compare(left.seqNo, right.seqNo);
				return sequence != 0 ? sequence : Integer.compare(left.id, right.id);
			}
		});
		return result;
	}

	private static boolean matchesContext(RuleDefinition rule, EvaluationContext context) {
		return ruleContextFailure(rule, context) == null;
	}

	/**
	 * A rule's organization or partner filter of zero means any. Unlike the promotion header,
	 * negative values are still compared.
	 */
	private static CandidateReason ruleContextFailure(RuleDefinition rule, EvaluationContext context) {
		if (rule.filters.orgId != 0 && rule.filters.orgId != context.orgId) {
			return CandidateReason.RULE_ORGANIZATION_MISMATCH;
		}
		return rule.filters.partnerId != 0 && rule.filters.partnerId != context.partnerId
				? CandidateReason.RULE_PARTNER_MISMATCH
				: null;
	}

	/**
	 * Tries to fill every requirement once from a snapshot of remaining quantities. Any invalid
	 * requirement or any shortfall returns null, so a rule is either claimed whole or not at all.
	 */
	private static Allocation allocateOnce(RuleDefinition rule, Map<String, LineWork> work) {
		if (rule.requirements == null || rule.requirements.isEmpty()) {
			return null;
		}
		// Works on a copy so a failed attempt consumes nothing. Requirements in the same rule
		// share this copy, so two requirements cannot both count the same unit.
		Map<String, BigDecimal> available = new LinkedHashMap<String, BigDecimal>();
		for (LineWork line : work.values()) {
			available.put(line.line.lineId, line.remaining);
		}
		Map<String, BigDecimal> allocated = new LinkedHashMap<String, BigDecimal>();
		List<RequirementDefinition> requirements = new ArrayList<RequirementDefinition>(rule.requirements);
		Collections.sort(requirements, new Comparator<RequirementDefinition>() {
			@Override
			public int compare(RequirementDefinition left, RequirementDefinition right) {
				int sequence = Integer.compare(left.seqNo, right.seqNo);
				return sequence != 0 ? sequence : Integer.compare(left.id, right.id);
			}
		});
		for (RequirementDefinition requirement : requirements) {
			if (requirement == null || requirement.kind == null || requirement.targetId <= 0) {
				return null;
			}
			BigDecimal needed;
			try {
				needed = requirePositiveInteger(requirement.quantity,
						"La cantidad requerida debe ser un entero positivo.");
			} catch (IllegalArgumentException invalid) {
				return null;
			}
			// Fills greedily in line order. With a need of 3 and matching lines holding 2 and 5,
			// it takes 2 from the first and 1 from the second.
			for (LineWork line : work.values()) {
				if (needed.signum() == 0) {
					break;
				}
				if (!matches(requirement, line.line, rule)) {
					continue;
				}
				BigDecimal free = available.get(line.line.lineId);
				if (free.signum() <= 0) {
					continue;
				}
				BigDecimal take = free.min(needed);
				allocated.put(line.line.lineId, value(allocated.get(line.line.lineId)).add(take));
				available.put(line.line.lineId, free.subtract(take));
				needed = needed.subtract(take);
			}
			if (needed.signum() > 0) {
				return null;
			}
		}
		// The quantities map is keyed by line id in the order lines were first claimed. price
		// follows that order, so the residual lands on the last claimed line.
		return allocated.isEmpty() ? null : new Allocation(allocated, work);
	}

	/**
	 * Returns null to signal that a set cannot be priced: an unknown line, a percentage above 100,
	 * a combo price not below the set's gross, or an unsupported benefit type.
	 */
	private static Application price(PromotionDefinition promotion, RuleDefinition rule, Allocation allocation,
			boolean selected, int precision) {
		List<String> ids = new ArrayList<String>(allocation.quantities.keySet());
		List<BigDecimal> bases = new ArrayList<BigDecimal>();
		for (String id : ids) {
			LineWork line = allocation.work.get(id);
			if (line == null) {
				return null;
			}
			// Prices only the next claimed units of each line, so the slices from successive
			// applications add up exactly to the line's original amount.
			bases.add(line.amountForNext(allocation.quantities.get(id), precision));
		}
		List<BigDecimal> finalAmounts;
		if (rule.benefit.type == BenefitType.PERCENT) {
			if (rule.benefit.value.compareTo(ONE_HUNDRED) > 0) {
				return null;
			}
			List<BigDecimal> percentages = new ArrayList<BigDecimal>();
			for (int index = 0; index < bases.size(); index++) {
				percentages.add(rule.benefit.value);
			}
			List<BigDecimal> discounts = allocateDiscount(bases, percentages, precision);
			finalAmounts = new ArrayList<BigDecimal>();
			for (int index = 0; index < bases.size(); index++) {
				finalAmounts.add(bases.get(index).subtract(discounts.get(index)));
			}
		} else if (rule.benefit.type == BenefitType.FIXED_TOTAL) {
			BigDecimal gross = sum(bases);
			BigDecimal requested = rule.benefit.value.setScale(precision, RoundingMode.HALF_UP);
			// A combo price at or above the set's gross gives no saving. Returning null makes
			// evaluate stop the rule and makes the candidate report NO_SAVING.
			if (requested.compareTo(gross) >= 0) {
				return null;
			}
			finalAmounts = allocateFixedFinal(bases, requested, precision);
		} else {
			return null;
		}
		List<Participant> participants = new ArrayList<Participant>();
		BigDecimal gross = BigDecimal.ZERO;
		BigDecimal totalFinal = BigDecimal.ZERO;
		for (int index = 0; index < ids.size(); index++) {
			// Each participant's discount is its base minus its final amount. Both are at currency
			// scale, so the application's totals add up exactly.
			BigDecimal discount = bases.get(index).subtract(finalAmounts.get(index));
			participants.add(new Participant(ids.get(index), allocation.quantities.get(ids.get(index)),
					bases.get(index), discount, finalAmounts.get(index)));
			gross = gross.add(bases.get(index));
			totalFinal = totalFinal.add(finalAmounts.get(index));
		}
		return new Application(promotion.id, rule.id, promotion.code, promotion.name, selected, participants, gross,
				gross.subtract(totalFinal), totalFinal);
	}

	/**
	 * The only step that changes remaining. It assumes every key came from this same work map.
	 */
	private static void consume(Map<String, LineWork> work, Map<String, BigDecimal> quantities) {
		for (Map.Entry<String, BigDecimal> entry : quantities.entrySet()) {
			LineWork line = work.get(entry.getKey());
			line.remaining = line.remaining.subtract(entry.getValue());
		}
	}

	/**
	 * Repeats the greedy fill of allocateOnce, but it does not fail: each requirement left short
	 * reports the units still needed, and invalid requirements are skipped instead of aborting.
	 */
	private static List<Missing> missing(RuleDefinition rule, Map<String, LineWork> work) {
		List<Missing> result = new ArrayList<Missing>();
		Map<String, BigDecimal> available = new LinkedHashMap<String, BigDecimal>();
		for (LineWork line : work.values()) {
			available.put(line.line.lineId, line.remaining);
		}
		List<RequirementDefinition> requirements = new ArrayList<RequirementDefinition>(rule.requirements);
		Collections.sort(requirements, new Comparator<RequirementDefinition>() {
			@Override
			public int compare(RequirementDefinition left, RequirementDefinition right) {
				int sequence = Integer.compare(left.seqNo, right.seqNo);
				return sequence != 0 ? sequence : Integer.compare(left.id, right.id);
			}
		});
		for (RequirementDefinition requirement : requirements) {
			if (requirement == null || requirement.kind == null || requirement.targetId <= 0 || requirement.quantity == null
					|| !isPositiveInteger(requirement.quantity)) {
				continue;
			}
			BigDecimal needed = requirement.quantity;
			for (LineWork line : work.values()) {
				if (needed.signum() == 0) {
					break;
				}
				if (!matches(requirement, line.line, rule)) {
					continue;
				}
				BigDecimal free = available.get(line.line.lineId);
				// A line with nothing left yields a zero take. That is why no positive-quantity
				// check is needed here.
				BigDecimal take = free.min(needed);
				available.put(line.line.lineId, free.subtract(take));
				needed = needed.subtract(take);
			}
			if (needed.signum() > 0) {
				result.add(new Missing(requirement.kind, requirement.targetId, requirement.targetCode,
						requirement.targetName, needed));
			}
		}
		return result;
	}

	/**
	 * A line serves a requirement only if it is the requirement's target and also passes every
	 * product and group filter of the rule.
	 */
	private static boolean matches(RequirementDefinition requirement, SaleLine line, RuleDefinition rule) {
		if (!matchesTarget(requirement, line)) {
			return false;
		}
		RuleFilters filter = rule.filters;
		return matchesProductFilters(filter, line) && matchesGroupFilters(filter, line);
	}

	/**
	 * A zero filter id means any value.
	 */
	private static boolean matchesProductFilters(RuleFilters filter, SaleLine line) {
		return (filter.productId == 0 || filter.productId == line.productId)
				&& (filter.productCategoryId == 0
				|| filter.productCategoryId == line.productCategoryId);
	}

	/**
	 * Text filters compare trimmed values, ignoring case, through textMatches.
	 */
	private static boolean matchesGroupFilters(RuleFilters filter, SaleLine line) {
		return (filter.productGroupId == 0 || filter.productGroupId == line.productGroupId)
				&& (filter.productClassId == 0
				|| filter.productClassId == line.productClassId)
				&& (filter.productClassificationId == 0
				|| filter.productClassificationId == line.productClassificationId)
				&& textMatches(filter.classification, line.classification)
				&& textMatches(filter.group1, line.group1)
				&& textMatches(filter.group2, line.group2);
	}

	/**
	 * Explains an unapplied selection. Rules are judged on the untouched lines and nothing is
	 * consumed, so each rule sees full quantities. The first rule that allocates but saves nothing
	 * ends the search with NO_SAVING. Otherwise an incomplete rule is reported first, then a
	 * filter mismatch, then a rule context mismatch, with NO_RULES as the fallback.
	 */
	private static CandidateDiagnostic selectedCandidate(EvaluationContext context,
			List<PromotionDefinition> promotions, Integer selectedId, BigDecimal saleGross,
			Map<String, LineWork> work, List<Application> applications) {
		if (selectedId == null) {
			return null;
		}
		for (Application application : applications) {
			if (application.promotionId == selectedId) {
				return null;
			}
		}
		// The lookup also requires the client to match, so a promotion of another client is
		// reported as unavailable.
		PromotionDefinition promotion = findSelected(promotions, selectedId, context.clientId);
		if (promotion == null) {
			return diagnostic(selectedId, null, null, CandidateReason.NOT_AVAILABLE,
					"La promoción seleccionada no está disponible para esta venta.", null);
		}
		CandidateReason headerFailure = promotionFailure(promotion, context, saleGross);
		if (headerFailure != null) {
			return diagnostic(promotion.id, promotion, null, headerFailure,
					candidateMessage(headerFailure, promotion, null, null), null);
		}
		CandidateReason contextFailure = null;
		RuleDefinition contextRule = null;
		CandidateReason filterFailure = null;
		RuleDefinition filterRule = null;
		List<Missing> incomplete = null;
		RuleDefinition incompleteRule = null;
		boolean evaluableRule = false;
		for (RuleDefinition rule : sortedRules(promotion.rules)) {
			if (!isEvaluableRule(rule)) {
				continue;
			}
			evaluableRule = true;
			CandidateReason currentContextFailure = ruleContextFailure(rule, context);
			if (currentContextFailure != null) {
				// Only the first failure of each kind is kept, so the report names the lowest rule
				// in sequence order.
				if (contextFailure == null) {
					contextFailure = currentContextFailure;
					contextRule = rule;
				}
				continue;
			}
			CandidateReason currentFilterFailure = ruleFilterFailure(rule, work);
			if (currentFilterFailure != null) {
				if (filterFailure == null) {
					filterFailure = currentFilterFailure;
					filterRule = rule;
				}
				continue;
			}
			Allocation allocation = allocateOnce(rule, work);
			if (allocation == null) {
				List<Missing> currentMissing = missing(rule, work);
				if (!currentMissing.isEmpty() && incomplete == null) {
					incomplete = currentMissing;
					incompleteRule = rule;
				}
				continue;
			}
			Application priced = price(promotion, rule, allocation, true, context.currencyPrecision);
			if (priced == null || priced.discountAmount.signum() <= 0) {
				return diagnostic(promotion.id, promotion, rule, CandidateReason.NO_SAVING,
						candidateMessage(CandidateReason.NO_SAVING, promotion, rule, null), null);
			}
		}
		if (!evaluableRule) {
			return diagnostic(promotion.id, promotion, null, CandidateReason.NO_RULES,
					candidateMessage(CandidateReason.NO_RULES, promotion, null, null), null);
		}
		if (incomplete != null) {
			return diagnostic(promotion.id, promotion, incompleteRule, CandidateReason.INSUFFICIENT_COMPONENTS,
					candidateMessage(CandidateReason.INSUFFICIENT_COMPONENTS, promotion, incompleteRule, incomplete),
					incomplete);
		}
		// A filter mismatch outranks a context mismatch. When a rule could save yet the selection
		// was not applied, neither failure is set and NO_RULES is reported.
		CandidateReason reason = filterFailure != null ? filterFailure
				: contextFailure != null ? contextFailure : CandidateReason.NO_RULES;
		RuleDefinition failedRule = filterFailure != null ? filterRule : contextRule;
		return diagnostic(promotion.id, promotion, failedRule, reason,
				candidateMessage(reason, promotion, failedRule, null), null);
	}

	private static PromotionDefinition findSelected(List<PromotionDefinition> promotions, int selectedId,
			int clientId) {
		if (promotions == null) {
			return null;
		}
		for (PromotionDefinition promotion : promotions) {
			if (promotion != null && promotion.id == selectedId && promotion.clientId == clientId) {
				return promotion;
			}
		}
		return null;
	}

	/**
	 * A rule is usable only when it is active, has a typed non-negative benefit value and has at
	 * least one requirement.
	 */
	private static boolean isEvaluableRule(RuleDefinition rule) {
		return rule != null && rule.active && rule.benefit != null && rule.benefit.type != null
				&& rule.benefit.value != null && rule.benefit.value.signum() >= 0 && rule.requirements != null
				&& !rule.requirements.isEmpty();
	}

	/**
	 * Distinguishes why target lines were rejected. It reports a product filter failure when
	 * target lines exist but none pass the product filters. It reports a group failure when some
	 * pass the product filters but none pass the group filters. Requirements are checked in list
	 * order, and the first failing one decides.
	 */
	private static CandidateReason ruleFilterFailure(RuleDefinition rule, Map<String, LineWork> work) {
		boolean productFilter = hasProductFilter(rule.filters);
		boolean groupFilter = hasGroupFilter(rule.filters);
		if (!productFilter && !groupFilter) {
			return null;
		}
		for (RequirementDefinition requirement : rule.requirements) {
			if (requirement == null || requirement.kind == null || requirement.targetId <= 0) {
				continue;
			}
			boolean hasTarget = false;
			boolean productMatch = false;
			boolean groupMatch = false;
			for (LineWork line : work.values()) {
				if (!matchesTarget(requirement, line.line)) {
					continue;
				}
				hasTarget = true;
				if (!matchesProductFilters(rule.filters, line.line)) {
					continue;
				}
				// Set even when no product filter is configured, since zero filters pass every
				// line. This lets group-only failures be detected.
				productMatch = true;
				if (matchesGroupFilters(rule.filters, line.line)) {
					groupMatch = true;
				}
			}
			if (hasTarget && productFilter && !productMatch) {
				return CandidateReason.PRODUCT_FILTER_MISMATCH;
			}
			if (productMatch && groupFilter && !groupMatch) {
				return CandidateReason.GROUP_FILTER_MISMATCH;
			}
		}
		return null;
	}

	/**
	 * Product requirements match the line's product id. Every other kind matches the product type
	 * id.
	 */
	private static boolean matchesTarget(RequirementDefinition requirement, SaleLine line) {
		return requirement.kind == MatchKind.PRODUCT ? requirement.targetId == line.productId
				: requirement.targetId == line.productTypeId;
	}

	private static boolean hasProductFilter(RuleFilters filter) {
		return filter.productId != 0 || filter.productCategoryId != 0;
	}

	private static boolean hasGroupFilter(RuleFilters filter) {
		return filter.productGroupId != 0 || filter.productClassId != 0
				|| filter.productClassificationId != 0 || hasText(filter.classification)
				|| hasText(filter.group1) || hasText(filter.group2);
	}

	private static boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * A missing promotion or rule becomes null text and zero ids, so a diagnostic can always be
	 * built.
	 */
	private static CandidateDiagnostic diagnostic(int promotionId, PromotionDefinition promotion,
			RuleDefinition rule, CandidateReason reason, String message, List<Missing> missing) {
		return new CandidateDiagnostic(promotionId, promotion == null ? null : promotion.code,
				promotion == null ? null : promotion.name, rule == null ? 0 : rule.id,
				rule == null ? 0 : rule.seqNo, reason, message, missing);
	}

	/**
	 * Header reasons arrive with a null rule, so the prefix falls back to the generic
	 * selected-rule wording.
	 */
	private static String candidateMessage(CandidateReason reason, PromotionDefinition promotion, RuleDefinition rule,
			List<Missing> missing) {
		switch (reason) {
		case INACTIVE:
			return "La promoción seleccionada está inactiva.";
		case ORGANIZATION_MISMATCH:
			return rulePrefix(rule) + "no corresponde a la organización de esta venta.";
		case RULE_ORGANIZATION_MISMATCH:
			return rulePrefix(rule) + "no corresponde a la organización de esta venta.";
		case PARTNER_MISMATCH:
			return rulePrefix(rule) + "no corresponde al socio de negocio de esta venta.";
		case RULE_PARTNER_MISMATCH:
			return rulePrefix(rule) + "no corresponde al socio de negocio de esta venta.";
		case BELOW_MINIMUM:
			return "La venta debe alcanzar el importe mínimo de " + amountText(promotion.minimumAmount)
					+ " para aplicar esta promoción.";
		case ABOVE_MAXIMUM:
			return "La venta supera el importe máximo de " + amountText(promotion.maximumAmount)
					+ " permitido por esta promoción.";
		case NOT_STARTED:
			return "La promoción seleccionada entra en vigencia el " + timestampText(promotion.validFrom) + ".";
		case EXPIRED:
			return "La promoción seleccionada estuvo vigente hasta el " + timestampText(promotion.validTo) + ".";
		case NO_RULES:
			return "La promoción seleccionada no tiene reglas activas aplicables.";
		case PRODUCT_FILTER_MISMATCH:
			return rulePrefix(rule) + "no cumple la combinación de filtros configurados: "
					+ configuredProductFilters(rule.filters) + ".";
		case GROUP_FILTER_MISMATCH:
			return rulePrefix(rule) + "no cumple la combinación de filtros configurados: "
					+ configuredGroupFilters(rule.filters) + ".";
		case INSUFFICIENT_COMPONENTS:
			return missingComponentText(rule, missing);
		case NO_SAVING:
			return noSavingText(rule);
		case NOT_AVAILABLE:
		default:
			return "La promoción seleccionada no está disponible para esta venta.";
		}
	}

	private static String rulePrefix(RuleDefinition rule) {
		return rule == null ? "La regla seleccionada " : "La regla " + rule.seqNo + " ";
	}

	/**
	 * Drops trailing zeros and avoids exponent notation, so 150.00 prints as 150.
	 */
	private static String amountText(BigDecimal amount) {
		return amount.stripTrailingZeros().toPlainString();
	}

	private static String timestampText(Timestamp timestamp) {
		return timestamp == null ? "la fecha configurada" : timestamp.toString();
	}

	private static String configuredProductFilters(RuleFilters filter) {
		List<String> names = new ArrayList<String>();
		if (filter.productId != 0) {
			names.add("producto");
		}
		if (filter.productCategoryId != 0) {
			names.add("categoría de producto");
		}
		return joinFilterNames(names);
	}

	private static String configuredGroupFilters(RuleFilters filter) {
		List<String> names = new ArrayList<String>();
		if (filter.productGroupId != 0) {
			names.add("familia de producto");
		}
		if (filter.productClassId != 0) {
			names.add("clase de producto");
		}
		if (filter.productClassificationId != 0) {
			names.add("clasificación de producto");
		}
		if (hasText(filter.classification)) {
			names.add("clasificación requerida " + filter.classification.trim());
		}
		if (hasText(filter.group1)) {
			names.add("grupo 1 requerido " + filter.group1.trim());
		}
		if (hasText(filter.group2)) {
			names.add("grupo 2 requerido " + filter.group2.trim());
		}
		return joinFilterNames(names);
	}

	/**
	 * With no configured names it returns a generic filter label, so the message is never left
	 * dangling.
	 */
	private static String joinFilterNames(List<String> names) {
		if (names.isEmpty()) {
			return "filtro de producto";
		}
		StringBuilder result = new StringBuilder();
		for (String name : names) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(name);
		}
		return result.toString();
	}

	private static String noSavingText(RuleDefinition rule) {
		if (rule != null && rule.benefit != null && rule.benefit.value != null) {
			if (rule.benefit.type == BenefitType.FIXED_TOTAL) {
				return rulePrefix(rule) + "define un precio de combo de " + amountText(rule.benefit.value)
						+ " que no produce ahorro frente al total actual de sus componentes.";
			}
			if (rule.benefit.type == BenefitType.PERCENT) {
				return rulePrefix(rule) + "define un descuento de " + amountText(rule.benefit.value) + "% que no produce ahorro.";
			}
		}
		return rulePrefix(rule) + "no produce ahorro frente al total actual de sus componentes.";
	}

	/**
	 * Names only the first missing component. It prefers the name, then the code, then a generic
	 * label.
	 */
	private static String missingComponentText(RuleDefinition rule, List<Missing> missing) {
		if (missing == null || missing.isEmpty()) {
			return rulePrefix(rule) + "requiere componentes que faltan en la venta.";
		}
		Missing first = missing.get(0);
		String label = first.targetName == null || first.targetName.trim().isEmpty() ? first.targetCode
				: first.targetName;
		if (label == null || label.trim().isEmpty()) {
			label = "el componente requerido";
		}
		return rulePrefix(rule) + "requiere " + first.quantity.stripTrailingZeros().toPlainString() + " más de "
				+ label + ".";
	}

	/**
	 * A blank expected value accepts any line, including one whose value is null. Otherwise both
	 * sides are trimmed and compared ignoring case.
	 */
	private static boolean textMatches(String expected, String actual) {
		return expected == null || expected.trim().isEmpty()
				|| (actual != null && expected.trim().equalsIgnoreCase(actual.trim()));
	}

	/**
	 * Expects at least one missing entry; evaluate only calls it after checking the list is
	 * non-empty.
	 */
	private static String suggestionText(List<Missing> missing) {
		Missing first = missing.get(0);
		String label = first.targetName == null || first.targetName.trim().isEmpty() ? first.targetCode
				: first.targetName;
		if (label == null || label.trim().isEmpty()) {
			label = "el componente requerido";
		}
		return "Agrega " + first.quantity.stripTrailingZeros().toPlainString() + " de " + label + ".";
	}

	/**
	 * Normalizes exponent forms such as 1E+1 to a plain 10. Values like 2.00 keep their scale.
	 */
	private static BigDecimal requirePositiveInteger(BigDecimal value, String message) {
		if (!isPositiveInteger(value)) {
			throw new IllegalArgumentException(message);
		}
		return value.stripTrailingZeros().scale() < 0 ? value.setScale(0) : value;
	}

	/**
	 * Accepts any positive value without a fractional part, so 2.00 passes and 2.5 fails.
	 */
	private static boolean isPositiveInteger(BigDecimal value) {
		return value != null && value.signum() > 0 && value.stripTrailingZeros().scale() <= 0;
	}

	/**
	 * Treats an absent map entry as zero when adding to running totals.
	 */
	private static BigDecimal value(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	private static BigDecimal sum(List<BigDecimal> values) {
		BigDecimal result = BigDecimal.ZERO;
		for (BigDecimal value : values) {
			result = result.add(value);
		}
		return result;
	}

	/**
	 * Per-line working state. The original quantity and amount stay fixed, while remaining shrinks
	 * as applications consume units.
	 */
	private static final class LineWork {
		private final SaleLine line;
		private final BigDecimal initialQuantity;
		private final BigDecimal originalAmount;
		private BigDecimal remaining;

		private LineWork(SaleLine line, BigDecimal quantity, BigDecimal originalAmount) {
			this.line = line;
			this.initialQuantity = quantity;
			this.remaining = quantity;
			this.originalAmount = originalAmount;
		}

		/**
		 * Computes the rounded cost of the next units as the difference of two rounded cumulative
		 * amounts. Example at price 0.335 and precision 2: units give 0.34, then 0.67 - 0.34 =
		 * 0.33, then 1.01 - 0.67 = 0.34, which sums to the line's 1.01.
		 */
		private BigDecimal amountForNext(BigDecimal quantity, int precision) {
			BigDecimal consumed = initialQuantity.subtract(remaining);
			BigDecimal before = consumed.multiply(line.grossUnitPrice).setScale(precision, RoundingMode.HALF_UP);
			BigDecimal after = consumed.add(quantity).multiply(line.grossUnitPrice).setScale(precision,
					RoundingMode.HALF_UP);
			return after.subtract(before);
		}
	}

	/**
	 * Pairs the claimed quantities with the work map they were claimed from, so price can look up
	 * the lines' unit prices and consumed counts.
	 */
	private static final class Allocation {
		private final Map<String, BigDecimal> quantities;
		private final Map<String, LineWork> work;

		private Allocation(Map<String, BigDecimal> quantities, Map<String, LineWork> work) {
			this.quantities = quantities;
			this.work = work;
		}
	}
}
