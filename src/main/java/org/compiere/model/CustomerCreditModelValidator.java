/*
 * Enforces and reacts to credit policy edits on sales groups, business partners, approval roles
 * and credit configurations, routing every event in modelChange by table and timing. Before-change
 * events that alter policy, and inserts of standard configurations, lock the client's
 * reservations; after-change events re-evaluate automatic blocks through reevaluateCreditSource.
 * After-new events apply default credit to new partners or save pending roles for new
 * configurations. Before new, change and delete events check rights, normalize the policy columns
 * through controlValue, yesNoValue and value, validate them with CustomerCreditService and write
 * the normalized values back. The only instance state is adClientID.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.DocAction;
import org.compiere.util.Env;

public final class CustomerCreditModelValidator implements ModelValidator
{
	/**
	 * Client captured in initialize, 0 when no client is given, and returned unchanged by
	 * getAD_Client_ID.
	 */
	private int adClientID;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		adClientID = client == null ? 0 : client.getAD_Client_ID();
		engine.addModelChange("C_BP_SalesGroup", this);
		engine.addModelChange(MBPartner.Table_Name, this);
		engine.addModelChange("AJ_CreditApprovalRole", this);
		engine.addModelChange("AJ_CreditConfiguration", this);
		engine.addModelChange("AJ_CreditConfigurationRole", this);
		engine.addModelChange("AJ_CreditConfigurationEditor", this);
		// Credit control on the completion of sales orders, invoices and customer shipments.
		engine.addDocValidate(MOrder.Table_Name, this);
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addDocValidate(MInOut.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type)
	{
		// Computed for every timing; requiresCreditReevaluation relies on is_ValueChanged, so it
		// only means something on change events.
		boolean policyChange = requiresCreditReevaluation(po);
		// Inserting a standard configuration changes which policy customers fall back to, so it
		// takes the same client lock as a policy edit.
		boolean newStandard = type == TYPE_BEFORE_NEW
				&& "AJ_CreditConfiguration".equals(po.get_TableName())
				&& po.get_ValueAsBoolean("IsStandard");
		// Serialize reservations of the client while the credit policy changes
		if ((type == TYPE_BEFORE_CHANGE && policyChange) || newStandard)
		{
			// Records of client 0 are never locked or re-evaluated here.
			if (po.getAD_Client_ID() > 0)
				SalesReservationService.lockClient(po.getAD_Client_ID(), true, po.get_TrxName());
		}
		// For client above 0 the re-evaluation replaces all other handling; for client 0 the event
		// falls through and is dropped by the timing filter below.
		if (type == TYPE_AFTER_CHANGE && policyChange)
		{
			if (po.getAD_Client_ID() > 0)
			{
				reevaluateCreditSource(po);
				return null;
			}
		}
		else if (po instanceof MBPartner && type == TYPE_AFTER_NEW)
		{
			// Every new partner gets default credit, whatever its client.
			CustomerCreditPendingService.applyDefaultCreditToNewCustomer((MBPartner) po);
			return null;
		}
		else if (po != null && type == TYPE_AFTER_NEW
				&& "AJ_CreditConfiguration".equals(po.get_TableName()))
		{
			// Pairs with capturePending, which runs for the same record at before-new, so that
			// what was captured is saved once the row exists.
			CustomerCreditDraftRoles.savePending(po);
			if (po.getAD_Client_ID() > 0 && po.get_ValueAsBoolean("IsStandard"))
				CustomerCreditStatusService.reevaluateAutomaticBlocks(po.getCtx(), 0, 0, 0, po.get_TrxName());
			return null;
		}
		// Only before-new, before-change and before-delete events continue past this point.
		if (type != TYPE_BEFORE_CHANGE && type != TYPE_BEFORE_NEW && type != TYPE_BEFORE_DELETE)
			return null;
		String table = po.get_TableName();
		// The configuration reference is checked on every insert, and on a change only when the
		// configuration or client column moved.
		if ((MBPartner.Table_Name.equals(table) || "C_BP_SalesGroup".equals(table))
				&& (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)
				&& (type == TYPE_BEFORE_NEW
					|| po.is_ValueChanged("AJ_CreditConfiguration_ID")
					|| po.is_ValueChanged("AD_Client_ID")))
			CustomerCreditService.validateConfigurationReference(po, po.get_TrxName());
		// Partners need no further checks.
		if (MBPartner.Table_Name.equals(table))
			return null;
		// Sales group and approval role membership
		if (!"AJ_CreditConfiguration".equals(po.get_TableName())
				&& !"AJ_CreditConfigurationRole".equals(po.get_TableName())
				&& !"AJ_CreditConfigurationEditor".equals(po.get_TableName()))
		{
			// On a sales group, modified is true for new and delete; on a change it is true only
			// when one of the policy columns changed, otherwise the change is accepted untouched.
			boolean membership = "AJ_CreditApprovalRole".equals(po.get_TableName());
			boolean modified = membership || type != TYPE_BEFORE_CHANGE;
			if (!membership && !modified)
				for (String column : CustomerCreditService.policyColumns())
					modified |= po.is_ValueChanged(column);
			if (!modified)
				return null;
			// Any change of policy columns on an existing sales group is rejected, so here a sales
			// group is always being created or deleted.
			if (!membership && type == TYPE_BEFORE_CHANGE)
				throw new AdempiereException("La configuración de crédito se administra en Configuración de crédito; no edite los campos antiguos del grupo de ventas.");
			// An approval role row points to its group through C_BP_SalesGroup_ID; a sales group
			// uses its own ID.
			int group = membership ? po.get_ValueAsInt("C_BP_SalesGroup_ID") : po.get_ID();
			// A non-null return vetoes the save, so a record of another client is refused without
			// an exception.
			if (po.getAD_Client_ID() != Env.getAD_Client_ID(po.getCtx()))
				return "No puede configurar crédito de otra compañía.";
			if (membership)
			{
				// Approval role rows are never saved through this path: after the configure check
				// a message is always returned.
				CustomerCreditService.requireConfigure(po.getCtx(), group, po.get_TrxName());
				return "Utilice Asignar roles de aprobación para modificar esta configuración.";
			}
			if (type == TYPE_BEFORE_DELETE)
			{
				CustomerCreditService.requireConfigure(po.getCtx(), group, po.get_TrxName());
				return null;
			}
			// Controls collapse to N, A or B, for example "a" gives "A", "x" gives "B" and null
			// gives "B".
			String order = controlValue(po, "AJ_CreditOrderControl");
			String delivery = controlValue(po, "AJ_CreditDeliveryControl");
			// yesNoValue returns any other text uppercased, so a value such as "1" is rejected
			// here.
			String cashTerm = yesNoValue(po, "AJ_CreditCashTerm", "N");
			if (!"Y".equals(cashTerm) && !"N".equals(cashTerm))
				throw new AdempiereException("AJ_CreditCashTerm debe ser Y o N.");
			String automatic = yesNoValue(po, "AJ_CreditAutoBlock", "N");
			if (!"Y".equals(automatic) && !"N".equals(automatic))
				throw new AdempiereException("AJ_CreditAutoBlock debe ser Y o N.");
			boolean autoBlock = "Y".equals(automatic);
			String release = value(po, "AJ_CreditCheckRelease", "C");
			// The returned email string is the one tested for emptiness below and stored at the
			// end.
			String emails = CustomerCreditService.validatePolicy(po.getCtx(), order, delivery,
					"Y".equals(cashTerm), autoBlock,
					po.get_ValueAsInt("AJ_CreditOverdueDays"), release,
					po.get_ValueAsString("AJ_CreditEmails"),
					po.getAD_Client_ID(), po.get_TrxName());
			if (type == TYPE_BEFORE_NEW)
			{
				// A group with the default policy only needs the right to create standard groups
				boolean standard = "B".equals(order) && "B".equals(delivery) && "N".equals(cashTerm)
						&& !autoBlock && po.get_ValueAsInt("AJ_CreditOverdueDays") == 0
						&& "C".equals(release) && emails.isEmpty();
				if (standard)
					CustomerCreditService.requireCreateStandardGroup(po.getCtx(), po.getAD_Org_ID(), po.get_TrxName());
				else
					CustomerCreditService.requireConfigureNew(po.getCtx(), po.getAD_Org_ID(), po.get_TrxName());
			}
			else
			{
				CustomerCreditService.requireConfigure(po.getCtx(), group, po.get_TrxName());
				CustomerCreditService.requireConfigureTargetOrg(po.getCtx(), po.getAD_Org_ID(), po.get_TrxName());
				String trxName = po.get_TrxName();
				if (trxName != null && !trxName.trim().isEmpty())
					CustomerCreditService.lockGroup(po.getCtx(), group, trxName);
			}
			CustomerCreditService.validatePolicy(po.getCtx(), order, delivery,
					"Y".equals(cashTerm), autoBlock,
					po.get_ValueAsInt("AJ_CreditOverdueDays"), release,
					emails, po.getAD_Client_ID(), po.get_TrxName());
			// Stores the canonical form, so "true" in the cash term column is saved as "Y".
			po.set_ValueOfColumn("AJ_CreditOrderControl", order);
			po.set_ValueOfColumn("AJ_CreditDeliveryControl", delivery);
			po.set_ValueOfColumn("AJ_CreditCashTerm", cashTerm);
			po.set_ValueOfColumn("AJ_CreditAutoBlock", automatic);
			po.set_ValueOfColumn("AJ_CreditCheckRelease", release);
			po.set_ValueOfColumn("AJ_CreditEmails", emails);
			return null;
		}
		// From here only configuration, configuration role and configuration editor rows arrive,
		// and a foreign client throws instead of returning a message.
		if (po.getAD_Client_ID() != Env.getAD_Client_ID(po.getCtx()))
			throw new AdempiereException("No puede configurar crédito de otra compañía.");
		// On an insert the old value is not a Number, so only a real client change is refused.
		Object oldClient = po.get_ValueOld("AD_Client_ID");
		if (oldClient instanceof Number && ((Number) oldClient).intValue() != po.getAD_Client_ID())
			throw new AdempiereException("La compañía de una configuración de crédito es inmutable.");
		// Role and editor rows are always rejected, but only after the client checks above.
		if ("AJ_CreditConfigurationRole".equals(po.get_TableName())
				|| "AJ_CreditConfigurationEditor".equals(po.get_TableName()))
			throw new AdempiereException("Utilice Asignar roles para modificar esta configuración.");
		if (type == TYPE_BEFORE_NEW)
			CustomerCreditService.requireConfigurationConfigureNew(po.getCtx(), po.getAD_Org_ID(), po.get_TrxName());
		else
		{
			CustomerCreditService.requireConfigurationConfigure(po.getCtx(), po.get_ID(), po.get_TrxName());
			// Deactivating a configuration is checked like retiring it; the flag tells the service
			// whether it is an actual delete.
			if (type == TYPE_BEFORE_DELETE
					|| (po.is_ValueChanged("IsActive") && !po.isActive()))
				CustomerCreditService.requireConfigurationRetireAllowed(po.getCtx(), po.get_ID(),
						type == TYPE_BEFORE_DELETE, po.get_TrxName());
			// Moving a configuration to another organization needs create rights in the target
			// organization.
			if (po.is_ValueChanged("AD_Org_ID"))
				CustomerCreditService.requireConfigurationConfigureNew(po.getCtx(), po.getAD_Org_ID(), po.get_TrxName());
		}
		if (type == TYPE_BEFORE_DELETE)
			return null;
		// The column may be absent, which gives null and skips the check; "-5" is refused, while 0
		// is allowed.
		Object defaultCredit = po.get_ColumnIndex(
				"AJ_DefaultCreditLimit") < 0 ? null
						: po.get_Value("AJ_DefaultCreditLimit");
		if (defaultCredit != null && new BigDecimal(defaultCredit.toString()).signum() < 0)
			throw new AdempiereException("El crédito predeterminado no puede ser negativo.");
		String order = controlValue(po, "AJ_CreditOrderControl");
		String delivery = controlValue(po, "AJ_CreditDeliveryControl");
		String cashTerm = yesNoValue(po, "AJ_CreditCashTerm", "N");
		String automatic = yesNoValue(po, "AJ_CreditAutoBlock", "N");
		String release = value(po, "AJ_CreditCheckRelease", "C");
		String emails = CustomerCreditService.validatePolicy(po.getCtx(), order, delivery,
				"Y".equals(cashTerm), "Y".equals(automatic),
				po.get_ValueAsInt("AJ_CreditOverdueDays"), release,
				po.get_ValueAsString("AJ_CreditEmails"), po.getAD_Client_ID(), po.get_TrxName());
		po.set_ValueOfColumn("AJ_CreditOrderControl", order);
		po.set_ValueOfColumn("AJ_CreditDeliveryControl", delivery);
		po.set_ValueOfColumn("AJ_CreditCashTerm", cashTerm);
		po.set_ValueOfColumn("AJ_CreditAutoBlock", automatic);
		po.set_ValueOfColumn("AJ_CreditCheckRelease", release);
		po.set_ValueOfColumn("AJ_CreditEmails", emails);
		// Captured only on insert; savePending picks it up at after-new.
		if (type == TYPE_BEFORE_NEW)
			CustomerCreditDraftRoles.capturePending(po);
		return null;
	}

	@Override
	public String docValidate(PO po, int timing)
	{
		String key = po.get_TableName() + ":" + po.get_ID();
		String action = po.get_ValueAsString("DocAction");
		// The document is locked and checked against its stored version before prepare, while its
		// stored status still equals the one in memory; the partners found then are resynchronized
		// after the action.
		if (timing == TIMING_BEFORE_PREPARE || timing == TIMING_BEFORE_VOID || timing == TIMING_BEFORE_CLOSE
				|| timing == TIMING_BEFORE_REACTIVATE || timing == TIMING_BEFORE_REVERSECORRECT
				|| timing == TIMING_BEFORE_REVERSEACCRUAL)
			PARTNERS.put(key, CustomerCreditService.beforeDocument(po,
					timing == TIMING_BEFORE_PREPARE ? DocAction.ACTION_Complete : action));
		else if (timing == TIMING_BEFORE_COMPLETE)
			CustomerCreditService.validateCompletion(po);
		else if (timing == TIMING_AFTER_COMPLETE || timing == TIMING_AFTER_VOID || timing == TIMING_AFTER_CLOSE
				|| timing == TIMING_AFTER_REACTIVATE || timing == TIMING_AFTER_REVERSECORRECT
				|| timing == TIMING_AFTER_REVERSEACCRUAL)
		{
			Set<Integer> before = PARTNERS.remove(key);
			CustomerCreditService.afterDocument(po, timing == TIMING_AFTER_COMPLETE ? DocAction.ACTION_Complete : action,
					before == null ? Set.of() : before);
		}
		return null;
	}

	/** Partners of a document found before its action, by table and record id. */
	private static final Map<String, Set<Integer>> PARTNERS = new ConcurrentHashMap<>();

	@Override
	public int getAD_Client_ID()
	{
		return adClientID;
	}

	@Override
	public String login(int orgId, int roleId, int userId)
	{
		return null;
	}

	/**
	 * Column changes that can alter automatic blocking; for example, an edit of only the email
	 * list returns false, as does any change on other tables.
	 */
	private static boolean requiresCreditReevaluation(PO po)
	{
		String table = po.get_TableName();
		if ("AJ_CreditConfiguration".equals(table))
			return po.is_ValueChanged("AJ_CreditAutoBlock")
					|| po.is_ValueChanged("AJ_CreditOverdueDays")
					|| po.is_ValueChanged("IsStandard")
					|| po.is_ValueChanged("IsActive");
		if ("C_BP_SalesGroup".equals(table))
			return po.is_ValueChanged("AJ_CreditConfiguration_ID");
		return MBPartner.Table_Name.equals(table)
				&& (po.is_ValueChanged("AJ_CreditConfiguration_ID")
					|| po.is_ValueChanged("C_BP_SalesGroup_ID"));
	}

	/**
	 * Sets at most one of configuration, group and partner, for example a partner with ID 1000
	 * gives 0, 0, 1000; all stay 0 when the standard or active flag of a configuration changed.
	 */
	private static void reevaluateCreditSource(PO po)
	{
		String table = po.get_TableName();
		int configuration = 0;
		int group = 0;
		int partner = 0;
		if ("AJ_CreditConfiguration".equals(table))
		{
			// A changed standard flag or activity affects all customers, so no single configuration is passed
			if (!po.is_ValueChanged("IsStandard")
					&& !po.is_ValueChanged("IsActive"))
				configuration = po.get_ID();
		}
		else if ("C_BP_SalesGroup".equals(table))
		{
			group = po.get_ID();
		}
		else
		{
			partner = po.get_ID();
		}
		CustomerCreditStatusService.reevaluateAutomaticBlocks(
				po.getCtx(),
				configuration,
				group,
				partner,
				po.get_TrxName());
	}

	/**
	 * Null or blank gives the default, and other values are trimmed, so " A " gives "A".
	 */
	private static String value(PO po, String column, String defaultValue)
	{
		Object value = po.get_Value(column);
		return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
	}

	private static String controlValue(PO po, String column)
	{
		// Case-insensitive; anything other than N or A becomes B.
		String control = value(po, column, "B").toUpperCase(Locale.ROOT);
		if ("N".equals(control))
			return "N";
		return "A".equals(control) ? "A" : "B";
	}

	/**
	 * Boolean true and "TRUE" give "Y", "false" gives "N", and other text is returned trimmed and
	 * uppercased, for example "n" gives "N".
	 */
	private static String yesNoValue(PO po, String column, String defaultValue)
	{
		Object value = po.get_Value(column);
		if (value == null || value.toString().trim().isEmpty())
			return defaultValue;
		if (value instanceof Boolean)
			return (Boolean) value ? "Y" : "N";
		if ("true".equalsIgnoreCase(value.toString()))
			return "Y";
		if ("false".equalsIgnoreCase(value.toString()))
			return "N";
		return value.toString().trim().toUpperCase(Locale.ROOT);
	}
}
