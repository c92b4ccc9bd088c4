/*
 * Holds the value objects that promotion code passes between layers: editable drafts, read-side
 * definitions and summaries, validation results, and the inputs and outputs of a sale evaluation.
 * Definitions turn into drafts through toDraft, which works down from promotion to rules to
 * requirements and drops the read-only fields at each level. Every list a constructor receives
 * goes through immutable and every Timestamp goes through copy. Later changes to the caller's list
 * or timestamp therefore do not show up here, and a null list becomes an empty one. None of the
 * constructors check their values.
 */
package org.telnolia.promotion;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable promotion contracts.
 */
public final class PromotionDtos {
	/**
	 * Private, so the class cannot be instantiated; it only groups the nested types and the two
	 * copy helpers at the end.
	 */
	private PromotionDtos() {
	}

	/**
	 * Tags what a requirement's or missing entry's targetId refers to; RequirementDraft,
	 * RequirementDefinition and Missing all carry it next to targetId.
	 */
	public enum MatchKind {
		PRODUCT, PRODUCT_TYPE
	}

	public enum BenefitType {
		PERCENT, FIXED_TOTAL
	}

	/**
	 * Carried by PromotionDefinition and PromotionSummary as given; nothing in this file computes
	 * a status from the validity dates or the active flag.
	 */
	public enum Status {
		ACTIVE, SCHEDULED, EXPIRED, PAUSED
	}

	public static final class Access {
		public final boolean canRead, canEdit;
		public final int couponWindowId;
		/**
		 * Stores the three values exactly as passed; no combination of the flags is rejected, so
		 * canEdit may be true while canRead is false.
		 */
		public Access(boolean canRead, boolean canEdit, int couponWindowId) { this.canRead=canRead; this.canEdit=canEdit; this.couponWindowId=couponWindowId; }
	}
	public static final class Benefit {
		public final BenefitType type; public final BigDecimal value;
		/**
		 * Neither the type nor the value is checked or rescaled; both may be null, and a negative
		 * value is kept as is.
		 */
		public Benefit(BenefitType type, BigDecimal value) { this.type=type; this.value=value; }
	}
	public static final class CatalogOption {
		public final int id; public final String code, name;
		public CatalogOption(int id, String code, String name) { this.id=id; this.code=code; this.name=name; }
	}
	public static final class RuleFilters {
		public final int orgId, partnerId, productId, productCategoryId, productGroupId, productClassId, productClassificationId;
		public final String classification, group1, group2;
		/**
		 * The parameter order differs from the field order: the three strings come between
		 * productCategoryId and productGroupId, so callers must pass them in that position.
		 */
		public RuleFilters(int orgId, int partnerId, int productId, int productCategoryId, String classification, String group1, String group2, int productGroupId, int productClassId, int productClassificationId) {
			this.orgId=orgId; this.partnerId=partnerId; this.productId=productId; this.productCategoryId=productCategoryId; this.classification=classification; this.group1=group1; this.group2=group2; this.productGroupId=productGroupId; this.productClassId=productClassId; this.productClassificationId=productClassificationId; }
		/**
		 * Every numeric filter is 0 and every string is null; both rule constructors substitute
		 * this value when they are given null filters.
		 */
		public static RuleFilters unrestricted() { return new RuleFilters(0,0,0,0,null,null,null,0,0,0); }
	}
	public static final class RequirementDraft {
		public final int id, seqNo, targetId; public final MatchKind kind; public final BigDecimal quantity;
		public RequirementDraft(int id, int seqNo, MatchKind kind, int targetId, BigDecimal quantity) {
			this.id=id; this.seqNo=seqNo; this.kind=kind; this.targetId=targetId; this.quantity=quantity; }
	}
	public static final class RequirementDefinition {
		public final int id, seqNo, targetId; public final MatchKind kind; public final String targetCode, targetName; public final BigDecimal quantity;
		public RequirementDefinition(int id, int seqNo, MatchKind kind, int targetId, String targetCode, String targetName, BigDecimal quantity) {
			this.id=id; this.seqNo=seqNo; this.kind=kind; this.targetId=targetId; this.targetCode=targetCode; this.targetName=targetName; this.quantity=quantity; }
		/**
		 * Keeps id, seqNo, kind, targetId and quantity and drops the display fields targetCode and
		 * targetName.
		 */
		public RequirementDraft toDraft() { return new RequirementDraft(id, seqNo, kind, targetId, quantity); }
	}
	public static final class RuleDraft {
		public final int id, seqNo; public final boolean active; public final Benefit benefit; public final RuleFilters filters; public final List<RequirementDraft> requirements;
		public RuleDraft(int id, int seqNo, boolean active, Benefit benefit, RuleFilters filters, List<RequirementDraft> requirements) {
			// Null filters become the unrestricted filters, and the requirements list is copied,
			// so a null list gives an empty one.
			this.id=id; this.seqNo=seqNo; this.active=active; this.benefit=benefit; this.filters=filters==null?RuleFilters.unrestricted():filters; this.requirements=immutable(requirements); }
	}
	public static final class RuleDefinition {
		public final int id, seqNo; public final boolean active; public final Benefit benefit; public final RuleFilters filters; public final List<RequirementDefinition> requirements;
		public RuleDefinition(int id, int seqNo, boolean active, Benefit benefit, RuleFilters filters, List<RequirementDefinition> requirements) {
			this.id=id; this.seqNo=seqNo; this.active=active; this.benefit=benefit; this.filters=filters==null?RuleFilters.unrestricted():filters; this.requirements=immutable(requirements); }
		/**
		 * Builds a fresh list with each requirement converted in order; the benefit and filters
		 * objects are shared with the draft rather than copied.
		 */
		public RuleDraft toDraft() {
			List<RequirementDraft> r=new ArrayList<>(); for(RequirementDefinition x:requirements) r.add(x.toDraft());
			return new RuleDraft(id, seqNo, active, benefit, filters, r);
		}
	}
	/** Editable promotion model with its rules and requirements. */
	public static final class PromotionDraft {
		public final int id, priority, orgId, partnerId; public final String code, name, description; public final boolean active, automatic, suggest;
		public final Timestamp validFrom, validTo; public final List<RuleDraft> rules;
		public PromotionDraft(int id,String code,String name,String description,boolean active,boolean automatic,boolean suggest,Timestamp from,Timestamp to,int priority,int orgId,int partnerId,List<RuleDraft> rules) {
			// Both validity timestamps are copied, so a caller that later calls setTime on its own
			// Timestamp does not change this draft.
			this.id=id; this.code=code; this.name=name; this.description=description; this.active=active; this.automatic=automatic; this.suggest=suggest; this.validFrom=copy(from); this.validTo=copy(to); this.priority=priority; this.orgId=orgId; this.partnerId=partnerId; this.rules=immutable(rules); }
	}
	/** Read model of a promotion, including status, amount limits and requirement names. */
	public static final class PromotionDefinition {
		public final int id, priority, orgId, partnerId, clientId; public final String code, name, description; public final boolean active, automatic, suggest;
		public final Timestamp validFrom, validTo; public final Status status; public final List<RuleDefinition> rules; public final BigDecimal minimumAmount, maximumAmount;
		public PromotionDefinition(int id,int clientId,String code,String name,String description,boolean active,boolean automatic,boolean suggest,Timestamp from,Timestamp to,int priority,int orgId,int partnerId,Status status,List<RuleDefinition> rules) {
			// Delegates with BigDecimal.ZERO for both amount limits, which gives the same result
			// as passing null to the full constructor.
			this(id,clientId,code,name,description,active,automatic,suggest,from,to,priority,orgId,partnerId,status,rules,BigDecimal.ZERO,BigDecimal.ZERO);
		}
		public PromotionDefinition(int id,int clientId,String code,String name,String description,boolean active,boolean automatic,boolean suggest,Timestamp from,Timestamp to,int priority,int orgId,int partnerId,Status status,List<RuleDefinition> rules,BigDecimal minimumAmount,BigDecimal maximumAmount) {
			// Null amount limits become ZERO, so readers never see a null limit; no check ensures
			// that minimumAmount is at most maximumAmount.
			this.id=id; this.clientId=clientId; this.code=code; this.name=name; this.description=description; this.active=active; this.automatic=automatic; this.suggest=suggest; this.validFrom=copy(from); this.validTo=copy(to); this.priority=priority; this.orgId=orgId; this.partnerId=partnerId; this.status=status; this.rules=immutable(rules); this.minimumAmount=minimumAmount==null?BigDecimal.ZERO:minimumAmount; this.maximumAmount=maximumAmount==null?BigDecimal.ZERO:maximumAmount; }
		/**
		 * The draft has no fields for clientId, status, minimumAmount or maximumAmount, so a round
		 * trip through toDraft loses them.
		 */
		public PromotionDraft toDraft() {
			List<RuleDraft> r=new ArrayList<>(); for(RuleDefinition x:rules) r.add(x.toDraft());
			return new PromotionDraft(id,code,name,description,active,automatic,suggest,validFrom,validTo,priority,orgId,partnerId,r);
		}
	}
	public static final class PromotionSummary {
		public final int id, priority, ruleCount; public final String code, name; public final boolean active, automatic, suggest; public final Timestamp validFrom, validTo; public final Status status; public final Benefit primaryBenefit;
		public PromotionSummary(int id,String code,String name,boolean active,boolean automatic,boolean suggest,Timestamp from,Timestamp to,int priority,Status status,Benefit benefit,int ruleCount) {
			// ruleCount and primaryBenefit are stored as passed; nothing here derives them from a
			// rule list.
			this.id=id; this.code=code; this.name=name; this.active=active; this.automatic=automatic; this.suggest=suggest; this.validFrom=copy(from); this.validTo=copy(to); this.priority=priority; this.status=status; this.primaryBenefit=benefit; this.ruleCount=ruleCount; }
	}
	public static final class Validation {
		public final boolean valid; public final String message; public final List<String> messages;
		/**
		 * messages is copied first and message is read from that copy: the first entry, or an
		 * empty string when there are none.
		 */
		public Validation(boolean valid, List<String> messages) { this.valid=valid; this.messages=immutable(messages); this.message=this.messages.isEmpty()?"":this.messages.get(0); }
		/**
		 * Gives valid true, an empty messages list and an empty message.
		 */
		public static Validation valid() { return new Validation(true, Collections.emptyList()); }
		public static Validation invalid(String...messages) {
			// A null array gives an empty list; for example, invalid("A","B") yields valid false,
			// message "A" and messages [A, B].
			List<String> m=new ArrayList<>(); if(messages!=null) Collections.addAll(m,messages); return new Validation(false,m); }
	}
	public static final class EvaluationContext {
		public final int clientId, orgId, partnerId, terminalId, currencyPrecision; public final Timestamp at;
		public EvaluationContext(int clientId, int orgId, int partnerId, int terminalId, Timestamp at, int currencyPrecision) {
			// The evaluation instant is copied like the promotion dates; currencyPrecision is
			// stored without any range check.
			this.clientId=clientId; this.orgId=orgId; this.partnerId=partnerId; this.terminalId=terminalId; this.at=copy(at); this.currencyPrecision=currencyPrecision; }
	}
	public static final class SaleLine {
		public final String lineId; public final int productId, productTypeId; public final BigDecimal quantity, grossUnitPrice;
		public final int productCategoryId, productGroupId, productClassId, productClassificationId;
		public final String classification, group1, group2;
		public SaleLine(String lineId, int productId, int productTypeId, BigDecimal quantity, BigDecimal grossUnitPrice) {
			// Fills the category and group fields with 0 and the strings with null, the same
			// values RuleFilters.unrestricted uses.
			this(lineId, productId, productTypeId, quantity, grossUnitPrice, 0, null, null, null, 0, 0, 0); }
		/**
		 * As in RuleFilters, the three strings come between productCategoryId and productGroupId
		 * in the parameter list.
		 */
		public SaleLine(String lineId, int productId, int productTypeId, BigDecimal quantity, BigDecimal grossUnitPrice, int productCategoryId, String classification, String group1, String group2, int productGroupId, int productClassId, int productClassificationId) {
			this.lineId=lineId; this.productId=productId; this.productTypeId=productTypeId; this.quantity=quantity; this.grossUnitPrice=grossUnitPrice; this.productCategoryId=productCategoryId; this.classification=classification; this.group1=group1; this.group2=group2; this.productGroupId=productGroupId; this.productClassId=productClassId; this.productClassificationId=productClassificationId; }
	}
	public static final class LineResult {
		public final String lineId; public final BigDecimal originalAmount, discountAmount, finalAmount;
		/**
		 * The three amounts are stored as given; nothing checks that originalAmount minus
		 * discountAmount equals finalAmount.
		 */
		public LineResult(String lineId, BigDecimal o, BigDecimal d, BigDecimal f) { this.lineId=lineId; originalAmount=o; discountAmount=d; finalAmount=f; }
	}
	public static final class Participant {
		public final String lineId; public final BigDecimal quantity, originalAmount, discountAmount, finalAmount;
		public Participant(String lineId,BigDecimal q,BigDecimal o,BigDecimal d,BigDecimal f) { this.lineId=lineId; quantity=q; originalAmount=o; discountAmount=d; finalAmount=f; }
	}
	public static final class Application {
		public final int promotionId, ruleId; public final String code,name; public final boolean selected; public final List<Participant> participants;
		public final BigDecimal originalAmount, discountAmount, finalAmount;
		public Application(int pid,int rule,String c,String n,boolean selected,List<Participant> p,BigDecimal o,BigDecimal d,BigDecimal f) {
			// The participants list is copied into an unmodifiable list, and a null list becomes
			// empty; the totals are not recomputed from the participants.
			promotionId=pid; ruleId=rule; code=c; name=n; this.selected=selected; participants=immutable(p); originalAmount=o; discountAmount=d; finalAmount=f; }
	}
	public static final class Missing {
		public final MatchKind kind; public final int targetId; public final String targetCode,targetName; public final BigDecimal quantity;
		public Missing(MatchKind k,int t,String c,String n,BigDecimal q) { kind=k; targetId=t; targetCode=c; targetName=n; quantity=q; }
	}
	public static final class Incomplete {
		public final int promotionId, ruleId; public final String code,name; public final List<Missing> missing;
		/**
		 * The missing list is copied, and a null list becomes empty.
		 */
		public Incomplete(int p,int r,String c,String n,List<Missing> m) { promotionId=p; ruleId=r; code=c; name=n; missing=immutable(m); }
	}
	public static final class Suggestion {
		public final int promotionId,ruleId; public final String code,name,message;
		public Suggestion(int p,int r,String c,String n,String m) { promotionId=p; ruleId=r; code=c; name=n; message=m; }
	}
	public enum CandidateReason {
		NOT_AVAILABLE, INACTIVE, ORGANIZATION_MISMATCH, PARTNER_MISMATCH, BELOW_MINIMUM, ABOVE_MAXIMUM,
		NOT_STARTED, EXPIRED, NO_RULES, RULE_ORGANIZATION_MISMATCH, RULE_PARTNER_MISMATCH, PRODUCT_FILTER_MISMATCH,
		GROUP_FILTER_MISMATCH, INSUFFICIENT_COMPONENTS, NO_SAVING
	}
	/** Diagnostic for a candidate rule of a promotion, with its reason and missing requirements. */
	public static final class CandidateDiagnostic {
		public final int promotionId,ruleId,ruleSeqNo; public final String code,name; public final CandidateReason reason; public final String message; public final List<Missing> missing;
		public CandidateDiagnostic(int promotionId,String code,String name,int ruleId,int ruleSeqNo,CandidateReason reason,String message,List<Missing> missing) {
			// The parameters run promotionId, code, name and then ruleId and ruleSeqNo, unlike the
			// field order; missing is copied, and a null list becomes empty.
			this.promotionId=promotionId; this.code=code; this.name=name; this.ruleId=ruleId; this.ruleSeqNo=ruleSeqNo; this.reason=reason; this.message=message; this.missing=immutable(missing); }
	}
	public static final class Evaluation {
		public final Map<String,LineResult> lines; public final BigDecimal totalOriginal,totalDiscount,totalFinal;
		public final List<Application> applications; public final List<Incomplete> incomplete; public final List<Suggestion> suggestions;
		public final CandidateDiagnostic candidate;
		public Evaluation(Map<String,LineResult> lines,BigDecimal o,BigDecimal d,BigDecimal f,List<Application> apps,List<Incomplete> inc,List<Suggestion> suggestions) { this(lines,o,d,f,apps,inc,suggestions,null); }
		public Evaluation(Map<String,LineResult> lines,BigDecimal o,BigDecimal d,BigDecimal f,List<Application> apps,List<Incomplete> inc,List<Suggestion> suggestions,CandidateDiagnostic candidate) {
			// lines is copied into a LinkedHashMap, which keeps the source map's iteration order.
			// A null lines map throws NullPointerException there, while null lists become empty.
			// candidate stays null when the seven-argument constructor is used.
			this.lines=Collections.unmodifiableMap(new LinkedHashMap<>(lines)); totalOriginal=o; totalDiscount=d; totalFinal=f; applications=immutable(apps); incomplete=immutable(inc); this.suggestions=immutable(suggestions); this.candidate=candidate; }
	}
	/**
	 * Null stays null. The new Timestamp is built from getTime, so only millisecond precision
	 * survives and any finer nanoseconds are dropped.
	 */
	private static Timestamp copy(Timestamp t) { return t==null?null:new Timestamp(t.getTime()); }
	/**
	 * Copies the elements into a new ArrayList before wrapping it, so later changes to the input
	 * list do not show; the element objects themselves are shared.
	 */
	private static <T> List<T> immutable(List<T> in) { return in==null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(in)); }
}
