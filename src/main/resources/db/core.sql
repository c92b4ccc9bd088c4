-- Core area: the company's classes in ADempiere's packages (processes, validators, callout, hooks and
-- services), their tables, custom columns and registrations.
SET search_path TO adempiere;

-- ---------------------------------------------------------------------------------------------
-- Process execution supervision (ProcessExecutionLease, ExecutionStaleCleanup, RemoteExecutionControl)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_ProcessExecution (
	aj_processexecution_id bigserial PRIMARY KEY, lease_token uuid NOT NULL, ad_client_id integer NOT NULL,
	ad_user_id integer NOT NULL, ad_process_id integer NOT NULL, ad_pinstance_id integer,
	server_name varchar(120), started_at timestamp NOT NULL DEFAULT now(), deadline_at timestamp NOT NULL,
	status varchar(20) NOT NULL DEFAULT 'ACTIVE', cancel_requested_at timestamp, finished_at timestamp,
	host_identity varchar(255), installation_identity varchar(255), process_namespace varchar(255),
	jvm_pid bigint, jvm_started_exact varchar(64), fence_protocol integer, recovery_fenced boolean DEFAULT false
);
CREATE TABLE IF NOT EXISTS AJ_ExecutionParticipant (
	call_id uuid PRIMARY KEY, execution_id bigint NOT NULL, lease_token uuid NOT NULL, ad_client_id integer,
	ad_user_id integer, ad_process_id integer, ad_pinstance_id integer, ad_role_id integer, ad_org_id integer,
	node varchar(255), state varchar(20) NOT NULL, started_at timestamp, stopped_at timestamp, Created timestamp NOT NULL DEFAULT now()
);

-- Scheduler columns read by MScheduler, SystemAutomationSchedule and the server Scheduler.
ALTER TABLE AD_Scheduler ADD COLUMN IF NOT EXISTS ABI_QueueType varchar(10),
	ADD COLUMN IF NOT EXISTS AJ_DateNextRun timestamp, ADD COLUMN IF NOT EXISTS LastTimeoutCancelAt timestamp;
SELECT ad_register_table('AD_Scheduler', '6');

-- The scheduled pulse of the execution supervision: a System process and its System schedule.
UPDATE AD_Process SET AD_Client_ID = 0 WHERE Value = 'EurekaExecutionSupervision';
SELECT ad_register_process('EurekaExecutionSupervision', 'org.compiere.process.ExecutionSupervisionProcess',
	'Execution supervision', '4');

-- ---------------------------------------------------------------------------------------------
-- Manufacturing cost (GenerateCostDetail)
-- ---------------------------------------------------------------------------------------------
ALTER TABLE PP_Cost_Collector ADD COLUMN IF NOT EXISTS M_AttributeSetInstanceTo_ID integer;
SELECT ad_register_table('PP_Cost_Collector', '3');
SELECT ad_register_process('GenerateCostDetail', 'org.eevolution.manufacturing.process.GenerateCostDetail',
	'Generate cost transactions');
SELECT ad_register_process_para('GenerateCostDetail', 'C_AcctSchema_ID', 19, 10);
SELECT ad_register_process_para('GenerateCostDetail', 'M_CostType_ID', 19, 20);
SELECT ad_register_process_para('GenerateCostDetail', 'M_CostElement_ID', 19, 30);
SELECT ad_register_process_para('GenerateCostDetail', 'M_Product_Category_ID', 19, 40);
SELECT ad_register_process_para('GenerateCostDetail', 'M_Product_ID', 30, 50);
SELECT ad_register_process_para('GenerateCostDetail', 'DateAcct', 15, 60);
SELECT ad_register_process_para('GenerateCostDetail', 'IsPostImmediate', 20, 70);

-- ---------------------------------------------------------------------------------------------
-- Customer shipment date change (on M_InOut)
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_process('AJ_ChangeCustomerShipmentDate', 'org.compiere.process.ChangeCustomerShipmentDate',
	'Change customer shipment date');
SELECT ad_register_process_para('AJ_ChangeCustomerShipmentDate', 'MovementDate', 15, 10);
SELECT ad_register_process_para('AJ_ChangeCustomerShipmentDate', 'DateAcct', 15, 20);

-- ---------------------------------------------------------------------------------------------
-- Validators
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_validator('org.compiere.model.CustomerCreditModelValidator', 800);
SELECT ad_register_validator('org.compiere.model.CustomerCreditPendingValidator', 801);
SELECT ad_register_validator('org.compiere.model.AttributeLookupValidator', 802);
SELECT ad_register_validator('org.compiere.model.custody.CustodyModelValidator', 803);
SELECT ad_register_validator('org.compiere.model.production.ProductionModelValidator', 804);

-- Role type ('0'/'1' administrator types) read by the shipment date change.
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS Type varchar(1);
SELECT ad_register_table('AD_Role', '6');
UPDATE AD_Process SET AD_Client_ID = 0 WHERE Value = 'AJ_ChangeCustomerShipmentDate';

-- ---------------------------------------------------------------------------------------------
-- Customer credit (CustomerCreditService, CustomerCreditPolicy, CustomerCreditModelValidator)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_CreditConfiguration (
	AJ_CreditConfiguration_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), Name varchar(120) NOT NULL, Description varchar(255), IsStandard char(1) NOT NULL DEFAULT 'N',
	AJ_CreditOrderControl char(1) DEFAULT 'B', AJ_CreditDeliveryControl char(1) DEFAULT 'B',
	AJ_CreditCashTerm char(1) DEFAULT 'N', AJ_CreditAutoBlock char(1) DEFAULT 'N', AJ_CreditOverdueDays integer DEFAULT 0,
	AJ_CreditCheckRelease varchar(10) DEFAULT 'C', AJ_CreditEmails varchar(2000), AJ_DefaultCreditLimit numeric DEFAULT 0
);
CREATE TABLE IF NOT EXISTS AJ_CreditConfigurationRole (
	AJ_CreditConfigurationRole_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), AJ_CreditConfiguration_ID integer NOT NULL, AD_Role_ID integer NOT NULL
);
CREATE TABLE IF NOT EXISTS AJ_CreditConfigurationEditor (
	AJ_CreditConfigurationEditor_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), AJ_CreditConfiguration_ID integer NOT NULL, AD_Role_ID integer NOT NULL
);
CREATE TABLE IF NOT EXISTS AJ_CreditApprovalRole (
	AJ_CreditApprovalRole_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), C_BP_SalesGroup_ID integer NOT NULL, AD_Role_ID integer NOT NULL
);
CREATE TABLE IF NOT EXISTS AJ_CreditApprovalAudit (
	AD_Client_ID integer NOT NULL, AD_Org_ID integer NOT NULL DEFAULT 0, AD_User_ID integer, AD_Role_ID integer,
	TableName varchar(60), Record_ID integer, Reason varchar(4000), OperationUUID varchar(36),
	Created timestamp NOT NULL DEFAULT now()
);
SELECT ad_register_table('AJ_CreditConfiguration', '3');
SELECT ad_register_table('AJ_CreditConfigurationRole', '3');
SELECT ad_register_table('AJ_CreditConfigurationEditor', '3');
SELECT ad_register_table('AJ_CreditApprovalRole', '3');

ALTER TABLE C_BP_SalesGroup ADD COLUMN IF NOT EXISTS AJ_CreditConfiguration_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_CreditOrderControl char(1), ADD COLUMN IF NOT EXISTS AJ_CreditDeliveryControl char(1),
	ADD COLUMN IF NOT EXISTS AJ_CreditCashTerm char(1), ADD COLUMN IF NOT EXISTS AJ_CreditAutoBlock char(1),
	ADD COLUMN IF NOT EXISTS AJ_CreditOverdueDays integer, ADD COLUMN IF NOT EXISTS AJ_CreditCheckRelease varchar(10),
	ADD COLUMN IF NOT EXISTS AJ_CreditEmails varchar(2000);
SELECT ad_register_table('C_BP_SalesGroup', '3');
-- The order and delivery controls are a list: N (no control), A (alert), B (block).
INSERT INTO AD_Reference (AD_Reference_ID, Name, ValidationType, EntityType)
SELECT ad_next_id('AD_Reference'), 'AJ_CreditControl', 'L', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name = 'AJ_CreditControl');
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType)
SELECT ad_next_id('AD_Ref_List'), r.AD_Reference_ID, v, n, 'U'
FROM AD_Reference r, (VALUES ('N', 'Sin control'), ('A', 'Alertar'), ('B', 'Bloquear')) l(v, n)
WHERE r.Name = 'AJ_CreditControl'
	AND NOT EXISTS (SELECT 1 FROM AD_Ref_List x WHERE x.AD_Reference_ID = r.AD_Reference_ID AND x.Value = l.v);
UPDATE AD_Column SET AD_Reference_ID = 17,
	AD_Reference_Value_ID = (SELECT AD_Reference_ID FROM AD_Reference WHERE Name = 'AJ_CreditControl')
WHERE ColumnName IN ('AJ_CreditOrderControl', 'AJ_CreditDeliveryControl')
	AND AD_Table_ID IN (SELECT AD_Table_ID FROM AD_Table WHERE TableName IN ('AJ_CreditConfiguration', 'C_BP_SalesGroup'));
-- The configuration and sales group windows (the credit access checks require a window on each table).
SELECT ad_register_window('AJ_CreditConfiguration');
SELECT ad_register_window('C_BP_SalesGroup');
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT ad_next_id('AD_Element'), 'AJ_RequestCredit', 'AJ_RequestCredit', 'AJ_RequestCredit', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Element WHERE lower(ColumnName) = 'aj_requestcredit');
ALTER TABLE C_BPartner ADD COLUMN IF NOT EXISTS AJ_CreditConfiguration_ID integer,
	ADD COLUMN IF NOT EXISTS C_BP_SalesGroup_ID integer, ADD COLUMN IF NOT EXISTS AJ_RequestCredit char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS AJ_IsProspect char(1) DEFAULT 'N';
SELECT ad_register_table('C_BPartner', '3');

-- The credit policy in force for each partner: its own configuration, else its sales group's, else the
-- company's standard configuration, else the built-in defaults (control B, no cash term, no auto block).
CREATE OR REPLACE VIEW AJ_CreditPolicyEffective AS
SELECT bp.AD_Client_ID, bp.C_BPartner_ID, COALESCE(bp.C_BP_SalesGroup_ID, 0) AS C_BP_SalesGroup_ID,
	COALESCE(c.AJ_CreditConfiguration_ID, 0) AS AJ_CreditConfiguration_ID, COALESCE(c.AD_Client_ID, 0) AS PolicyClient_ID,
	CASE WHEN c.AJ_CreditConfiguration_ID IS NULL THEN 'DEFAULT'
		WHEN c.AJ_CreditConfiguration_ID = bp.AJ_CreditConfiguration_ID THEN 'PARTNER'
		WHEN c.AJ_CreditConfiguration_ID = g.AJ_CreditConfiguration_ID THEN 'GROUP' ELSE 'STANDARD' END AS PolicySource,
	c.Name AS ConfigurationName, COALESCE(c.AJ_CreditOrderControl, 'B') AS AJ_CreditOrderControl,
	COALESCE(c.AJ_CreditDeliveryControl, 'B') AS AJ_CreditDeliveryControl, COALESCE(c.AJ_CreditCashTerm, 'N') AS AJ_CreditCashTerm,
	COALESCE(c.AJ_CreditAutoBlock, 'N') AS AJ_CreditAutoBlock, COALESCE(c.AJ_CreditOverdueDays, 0) AS AJ_CreditOverdueDays,
	COALESCE(c.AJ_CreditCheckRelease, 'C') AS AJ_CreditCheckRelease, COALESCE(c.AJ_CreditEmails, '') AS AJ_CreditEmails
FROM C_BPartner bp
LEFT JOIN C_BP_SalesGroup g ON g.C_BP_SalesGroup_ID = bp.C_BP_SalesGroup_ID
LEFT JOIN LATERAL (SELECT * FROM AJ_CreditConfiguration x WHERE x.IsActive = 'Y' AND x.AD_Client_ID = bp.AD_Client_ID
	AND (x.AJ_CreditConfiguration_ID = bp.AJ_CreditConfiguration_ID OR x.AJ_CreditConfiguration_ID = g.AJ_CreditConfiguration_ID
		OR x.IsStandard = 'Y')
	ORDER BY CASE WHEN x.AJ_CreditConfiguration_ID = bp.AJ_CreditConfiguration_ID THEN 0
		WHEN x.AJ_CreditConfiguration_ID = g.AJ_CreditConfiguration_ID THEN 1 ELSE 2 END, x.AJ_CreditConfiguration_ID
	LIMIT 1) c ON true;

-- Credit requests and documents held for credit (CustomerCreditPendingService): Kind C = credit
-- request of a partner, O/I/D = sales order, invoice or delivery waiting for approval. Status P
-- pending, A approved, C closed.
CREATE SEQUENCE IF NOT EXISTS AJ_CreditPending_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_CreditPending (
	AJ_CreditPending_ID integer PRIMARY KEY DEFAULT nextval('AJ_CreditPending_Seq'),
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), Kind char(1) NOT NULL,
	C_BPartner_ID integer, C_Order_ID integer, C_Invoice_ID integer, M_InOut_ID integer,
	AJ_CreditConfiguration_ID integer, Amount numeric, ApprovedAmt numeric, RequestedLimitBefore numeric,
	Description varchar(2000), AD_Table_ID integer, Record_ID integer, Status char(1) NOT NULL DEFAULT 'P',
	Reason varchar(2000), Amt numeric, ResolvedAt timestamp
);
CREATE UNIQUE INDEX IF NOT EXISTS AJ_CreditPending_Request ON AJ_CreditPending (AD_Client_ID, C_BPartner_ID)
	WHERE Status = 'P' AND Kind = 'C';
-- The user who resolved the request (CustomerCreditPendingService sets it with the status).
ALTER TABLE AJ_CreditPending ADD COLUMN IF NOT EXISTS ResolvedBy integer;

-- Credit views. Amounts are in the client's accounting currency (the document currency when the
-- client has no accounting schema); a document in another currency has no base amount and counts
-- as a missing conversion, which the credit services refuse to guess.
CREATE OR REPLACE FUNCTION currencyRound(p_amt numeric, p_currency_id numeric, p_costing varchar) RETURNS numeric
LANGUAGE sql STABLE AS $$
	SELECT round(p_amt, COALESCE((SELECT CASE WHEN p_costing = 'Y' THEN CostingPrecision ELSE StdPrecision END
		FROM adempiere.C_Currency WHERE C_Currency_ID = p_currency_id), 2)::integer)
$$;
CREATE OR REPLACE VIEW RJC_CreditOrderLine AS
SELECT o.AD_Client_ID, o.C_Order_ID, l.C_OrderLine_ID, COALESCE(NULLIF(o.Bill_BPartner_ID, 0), o.C_BPartner_ID) AS bill_bpartner_id,
	o.DocStatus, (o.IsSOTrx = 'Y' AND COALESCE(dt.DocSubTypeSO, '') NOT IN ('ON', 'OB') AND COALESCE(dt.IsSOTrx, 'Y') = 'Y'
		AND o.IsActive = 'Y') AS is_credit_eligible,
	b.currency_id AS base_currency_id, l.QtyOrdered AS qtyordered, COALESCE(l.QtyInvoiced, 0) AS qty_invoiced, u.per_unit AS credit_per_unit_base,
	CASE WHEN o.DocStatus = 'CO' THEN GREATEST(l.QtyOrdered - COALESCE(l.QtyInvoiced, 0), 0) * u.per_unit ELSE 0 END AS current_reserved_base,
	GREATEST(l.QtyOrdered - COALESCE(l.QtyInvoiced, 0), 0) * u.per_unit AS projected_reserved_base
FROM C_Order o
JOIN C_OrderLine l ON l.C_Order_ID = o.C_Order_ID AND l.IsActive = 'Y'
LEFT JOIN C_DocType dt ON dt.C_DocType_ID = COALESCE(NULLIF(o.C_DocTypeTarget_ID, 0), o.C_DocType_ID)
CROSS JOIN LATERAL (SELECT COALESCE((SELECT a.C_Currency_ID FROM AD_ClientInfo ci JOIN C_AcctSchema a
	ON a.C_AcctSchema_ID = ci.C_AcctSchema1_ID WHERE ci.AD_Client_ID = o.AD_Client_ID), o.C_Currency_ID) AS currency_id) b
CROSS JOIN LATERAL (SELECT CASE WHEN o.C_Currency_ID = b.currency_id THEN
	CASE WHEN l.QtyOrdered <> 0 THEN l.LineNetAmt / l.QtyOrdered ELSE 0 END END AS per_unit) u
WHERE o.IsSOTrx = 'Y';
CREATE OR REPLACE VIEW RJC_CreditInvoice AS
SELECT i.AD_Client_ID, i.C_Invoice_ID, i.C_BPartner_ID,
	CASE WHEN i.C_Currency_ID = b.currency_id THEN s.sign * i.GrandTotal END AS prospective_open_base,
	CASE WHEN i.C_Currency_ID = b.currency_id THEN
		CASE WHEN i.DocStatus IN ('CO', 'CL') AND i.IsPaid = 'N' THEN s.sign * i.GrandTotal ELSE 0 END END AS current_open_base
FROM C_Invoice i
LEFT JOIN C_DocType dt ON dt.C_DocType_ID = COALESCE(NULLIF(i.C_DocTypeTarget_ID, 0), i.C_DocType_ID)
CROSS JOIN LATERAL (SELECT CASE WHEN dt.DocBaseType = 'ARC' THEN -1 ELSE 1 END AS sign) s
CROSS JOIN LATERAL (SELECT COALESCE((SELECT a.C_Currency_ID FROM AD_ClientInfo ci JOIN C_AcctSchema a
	ON a.C_AcctSchema_ID = ci.C_AcctSchema1_ID WHERE ci.AD_Client_ID = i.AD_Client_ID), i.C_Currency_ID) AS currency_id) b
WHERE i.IsSOTrx = 'Y';
CREATE OR REPLACE VIEW RJC_CreditUsed AS
SELECT bp.AD_Client_ID, bp.C_BPartner_ID,
	COALESCE(ord.amt, 0) AS Ordenes_Sin_Facturar, COALESCE(inv.amt, 0) AS Facturas_Pendientes,
	COALESCE(cm.amt, 0) AS Notas_Credito_Sin_Asignar, COALESCE(pay.amt, 0) AS Pagos_No_Asignados,
	0::numeric AS Cheq_Concil_Sin_Asignar, 0::numeric AS Cheq_No_Concil_Asignados, 0::numeric AS Cheques_Protestados,
	COALESCE(ord.amt, 0) + COALESCE(inv.amt, 0) - COALESCE(cm.amt, 0) - COALESCE(pay.amt, 0) AS SO_CreditUsed,
	COALESCE(bp.SO_CreditLimit, 0) AS SO_CreditLimit,
	COALESCE(bp.SO_CreditLimit, 0) - (COALESCE(ord.amt, 0) + COALESCE(inv.amt, 0) - COALESCE(cm.amt, 0) - COALESCE(pay.amt, 0))
		AS SO_CreditAvailable,
	COALESCE(od.overdue_days, 0) AS overdue_days, COALESCE(od.C_Invoice_ID, 0) AS overdue_invoice_id,
	COALESCE(ord.missing, 0) + COALESCE(inv.missing, 0) AS missing_conversion
FROM C_BPartner bp
LEFT JOIN (SELECT bill_bpartner_id, SUM(current_reserved_base) AS amt, COUNT(*) FILTER (WHERE credit_per_unit_base IS NULL) AS missing
	FROM RJC_CreditOrderLine WHERE DocStatus = 'CO' AND is_credit_eligible GROUP BY bill_bpartner_id) ord
	ON ord.bill_bpartner_id = bp.C_BPartner_ID
LEFT JOIN (SELECT C_BPartner_ID, SUM(current_open_base) FILTER (WHERE current_open_base > 0) AS amt,
	COUNT(*) FILTER (WHERE current_open_base IS NULL) AS missing FROM RJC_CreditInvoice GROUP BY C_BPartner_ID) inv
	ON inv.C_BPartner_ID = bp.C_BPartner_ID
LEFT JOIN (SELECT C_BPartner_ID, -SUM(current_open_base) AS amt FROM RJC_CreditInvoice WHERE current_open_base < 0
	GROUP BY C_BPartner_ID) cm ON cm.C_BPartner_ID = bp.C_BPartner_ID
LEFT JOIN (SELECT C_BPartner_ID, SUM(PayAmt) AS amt FROM C_Payment WHERE IsReceipt = 'Y' AND IsAllocated = 'N'
	AND DocStatus IN ('CO', 'CL') GROUP BY C_BPartner_ID) pay ON pay.C_BPartner_ID = bp.C_BPartner_ID
LEFT JOIN LATERAL (SELECT i.C_Invoice_ID, (current_date - (i.DateInvoiced::date + COALESCE(pt.NetDays, 0)))::integer AS overdue_days
	FROM C_Invoice i LEFT JOIN C_PaymentTerm pt ON pt.C_PaymentTerm_ID = i.C_PaymentTerm_ID
	WHERE i.C_BPartner_ID = bp.C_BPartner_ID AND i.IsSOTrx = 'Y' AND i.IsPaid = 'N' AND i.DocStatus IN ('CO', 'CL')
		AND i.DateInvoiced::date + COALESCE(pt.NetDays, 0) < current_date
	ORDER BY i.DateInvoiced::date + COALESCE(pt.NetDays, 0), i.C_Invoice_ID LIMIT 1) od ON true;

-- ---------------------------------------------------------------------------------------------
-- Payment callout: the standard payment callouts, with the amounts in the bank account's currency
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_table('C_Payment', '1');
UPDATE AD_Column c SET Callout = 'org.compiere.model.CalloutPaymentBankCurrency.' || m.method
FROM (VALUES ('C_BankAccount_ID', 'selectAccount'), ('C_Invoice_ID', 'selectInvoice'), ('C_Order_ID', 'selectOrder'),
	('C_Currency_ID', 'align')) m(column_name, method), AD_Table t
WHERE t.AD_Table_ID = c.AD_Table_ID AND t.TableName = 'C_Payment' AND c.ColumnName = m.column_name;

-- ---------------------------------------------------------------------------------------------
-- Product attributes: table-lookup attributes (AttributeLookupValidator, AttributeLookupService),
-- formula attributes (FormulaDefinitionService) and identity roles
-- ---------------------------------------------------------------------------------------------
ALTER TABLE M_Attribute ADD COLUMN IF NOT EXISTS AJ_LookupReference_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_FormulaJSON text, ADD COLUMN IF NOT EXISTS AJ_IdentityRole varchar(10);
SELECT ad_register_table('M_Attribute', '3');
ALTER TABLE M_AttributeInstance ADD COLUMN IF NOT EXISTS AJ_ReferenceRecord_ID integer;
SELECT ad_register_table('M_AttributeInstance', '3');

-- ---------------------------------------------------------------------------------------------
-- Custody of third-party goods and production management (org.compiere.model.custody, .production)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_CustodyAcct (
	AJ_CustodyAcct_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	C_AcctSchema_ID integer,
	C_Charge_ID integer,
	C_ValidCombination_ID integer,
	Ch_Expense_Acct integer,
	CustodyAsset_Acct integer,
	CustodyLiability_Acct integer,
	CustodyOffset_Acct integer,
	M_Warehouse_ID integer
);
SELECT ad_register_table('AJ_CustodyAcct', '3');
CREATE TABLE IF NOT EXISTS AJ_CustodyLot (
	AJ_CustodyLot_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_CustodyType varchar(10),
	Author_BPartner_ID integer,
	C_Currency_ID integer,
	C_InvoiceLine_ID integer,
	C_Invoice_ID integer,
	DeclaredValue numeric,
	DocStatus varchar(10),
	M_AttributeSetInstance_ID integer,
	M_InOutLine_ID integer,
	M_InOut_ID integer,
	M_Locator_ID integer,
	M_Product_ID integer,
	M_ProductionLine_ID integer,
	M_Production_ID integer,
	MovementQty numeric,
	MovementType varchar(10),
	Owner_BPartner_ID integer,
	Qty numeric,
	QtyBalance numeric,
	QtyConsumed numeric,
	QtyInvoiced numeric,
	QtyReceived numeric,
	QtyShipped numeric,
	QtySold numeric,
	RequestKey varchar(4000),
	Status varchar(4000)
);
SELECT ad_register_table('AJ_CustodyLot', '3');
CREATE TABLE IF NOT EXISTS AJ_CustodyMovement (
	AJ_CustodyMovement_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_CustodyLot_ID integer,
	C_InvoiceLine_ID integer,
	Description varchar(4000),
	M_InOutLine_ID integer,
	M_ProductionLine_ID integer,
	MovementQty numeric,
	MovementType varchar(10),
	RequestKey varchar(4000)
);
SELECT ad_register_table('AJ_CustodyMovement', '3');
CREATE TABLE IF NOT EXISTS AJ_CustodyTaxValidated (
	AJ_CustodyTaxValidated_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	C_Invoice_ID integer,
	C_Order_ID integer,
	Payload varchar(4000)
);
SELECT ad_register_table('AJ_CustodyTaxValidated', '3');
CREATE TABLE IF NOT EXISTS AJ_CustodyType (
	AJ_CustodyType_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Description varchar(4000),
	Name varchar(4000),
	Value varchar(4000)
);
SELECT ad_register_table('AJ_CustodyType', '3');
CREATE TABLE IF NOT EXISTS AJ_ManufacturingFlow (
	AJ_ManufacturingFlow_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Description varchar(4000),
	Help varchar(4000),
	Name varchar(4000),
	Value varchar(4000)
);
SELECT ad_register_table('AJ_ManufacturingFlow', '3');
CREATE TABLE IF NOT EXISTS AJ_ManufacturingStage (
	AJ_ManufacturingStage_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_ManufacturingFlow_ID integer,
	Description varchar(4000),
	ExecutionScope varchar(4000),
	FieldRules varchar(4000),
	Help varchar(4000),
	Name varchar(4000),
	SeqNo integer,
	StageType varchar(4000),
	Value varchar(4000)
);
SELECT ad_register_table('AJ_ManufacturingStage', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductASI (
	AJ_ProductASI_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	IsConflict char(1),
	Lot varchar(4000),
	M_AttributeSetInstance_ID integer,
	M_Product_ID integer,
	SerNo varchar(4000)
);
SELECT ad_register_table('AJ_ProductASI', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionCalc (
	AJ_ProductionCalc_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	Inputs varchar(4000),
	M_Production_ID integer,
	PP_Product_BOM_ID integer,
	Results varchar(4000),
	Revision integer
);
SELECT ad_register_table('AJ_ProductionCalc', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionCheckLine (
	AJ_ProductionCheckLine_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_ProductionChecklist_ID integer,
	SeqNo integer
);
SELECT ad_register_table('AJ_ProductionCheckLine', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionChecklist (
	AJ_ProductionChecklist_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	M_Product_ID integer,
	Revision integer
);
SELECT ad_register_table('AJ_ProductionChecklist', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionFlow (
	AJ_ProductionFlow_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	Configuration varchar(4000),
	CountOrder integer,
	Density numeric,
	IsComplete varchar(10),
	IsMaceration varchar(10),
	KgConsumed numeric,
	M_Product_ID integer,
	M_Production_ID integer,
	MixtureRequirement_ID integer,
	PP_Product_BOM_ID integer,
	PlannedQty numeric,
	QtyPacked numeric,
	RequiredQty numeric,
	Revision integer,
	Stage varchar(4000),
	TankCapacity numeric,
	TheoreticalMassKg numeric,
	TolerancePercent numeric,
	UnitVolumeMl numeric,
	WeighKg numeric
);
SELECT ad_register_table('AJ_ProductionFlow', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionIncident (
	AJ_ProductionIncident_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	AJ_ProductionLot_ID integer,
	ActiveASI_ID integer,
	C_UOM_ID integer,
	ClosedAt timestamp,
	CompletedAt timestamp,
	IsClosed varchar(10),
	IsResolved varchar(10),
	M_Product_ID integer,
	Qty numeric,
	Reason varchar(4000),
	ResolutionRecord_ID integer,
	ResolutionTable_ID integer,
	Stage varchar(4000)
);
SELECT ad_register_table('AJ_ProductionIncident', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionInspection (
	AJ_ProductionInspection_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	AJ_ProductionLot_ID integer,
	AttemptNo integer,
	Kind varchar(10),
	TheoreticalDensity numeric,
	TolerancePercent numeric
);
SELECT ad_register_table('AJ_ProductionInspection', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionLot (
	AJ_ProductionLot_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	AttemptNo integer,
	IsClosed varchar(10),
	Kind varchar(10),
	LotKind varchar(10),
	M_AttributeSetInstance_ID integer,
	M_Locator_ID integer,
	M_MovementLine_ID integer,
	M_Movement_ID integer,
	M_Product_ID integer,
	M_Warehouse_ID integer,
	OpenedAt timestamp,
	QtyApproved numeric,
	QtyProduced numeric,
	QtyRejected numeric,
	Status varchar(4000),
	TheoreticalDensity numeric,
	TolerancePercent numeric
);
SELECT ad_register_table('AJ_ProductionLot', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionMoveAllocation (
	AJ_ProductionMoveAllocation_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	AJ_ProductionLot_ID integer,
	AJ_ProductionRequirement_ID integer,
	M_MovementLine_ID integer,
	M_Production_ID integer,
	MovementKind varchar(10),
	Qty numeric,
	SourceLine_ID integer
);
SELECT ad_register_table('AJ_ProductionMoveAllocation', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionOperation (
	AJ_ProductionOperation_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_Flow_ID integer,
	Action varchar(4000),
	M_Production_ID integer,
	PayloadHash varchar(4000),
	RequestKey varchar(4000),
	Result varchar(4000)
);
SELECT ad_register_table('AJ_ProductionOperation', '3');
CREATE TABLE IF NOT EXISTS AJ_ProductionRequirement (
	AJ_ProductionRequirement_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_BOMLine_ID integer,
	AJ_Requirement_ID integer,
	AJ_SubProduction_ID integer,
	C_UOM_ID integer,
	M_Product_ID integer,
	M_Production_ID integer,
	PP_Product_BOMLine_ID integer,
	PP_Product_BOM_ID integer,
	RequiredQty numeric,
	SourceLine_ID integer,
	SubProduction_ID integer,
	SubproductionMode varchar(10)
);
SELECT ad_register_table('AJ_ProductionRequirement', '3');
CREATE TABLE IF NOT EXISTS AJ_TaxSnapshot (
	AJ_TaxSnapshot_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_TaxTreatment varchar(4000),
	C_InvoiceLine_ID integer,
	C_Invoice_ID integer,
	C_OrderLine_ID integer,
	C_Order_ID integer,
	Payload varchar(4000)
);
SELECT ad_register_table('AJ_TaxSnapshot', '3');
CREATE TABLE IF NOT EXISTS AJ_TaxTreatment (
	AJ_TaxTreatment_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Description varchar(4000),
	Name varchar(4000),
	Value varchar(4000)
);
SELECT ad_register_table('AJ_TaxTreatment', '3');
ALTER TABLE M_Warehouse ADD COLUMN IF NOT EXISTS AJ_IsCustody char(1) DEFAULT 'N';
SELECT ad_register_table('M_Warehouse', '3');
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS AJ_CustodyType varchar(10), ADD COLUMN IF NOT EXISTS AJ_CustodyCharge_ID integer;
SELECT ad_register_table('C_DocType', '6');
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS AJ_CustodyLot_ID integer, ADD COLUMN IF NOT EXISTS Author_BPartner_ID integer;
SELECT ad_register_table('M_InOutLine', '1');
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS AJ_CustodyLot_ID integer, ADD COLUMN IF NOT EXISTS AJ_CustodyProduction_ID integer;
SELECT ad_register_table('C_OrderLine', '1');
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_CustodyLot_ID integer, ADD COLUMN IF NOT EXISTS Author_BPartner_ID integer;
SELECT ad_register_table('C_InvoiceLine', '1');
ALTER TABLE M_ProductionLine ADD COLUMN IF NOT EXISTS AJ_CustodyLot_ID integer, ADD COLUMN IF NOT EXISTS AJ_Requirement_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_BOMLine_ID integer, ADD COLUMN IF NOT EXISTS AJ_SubProduction_ID integer;
SELECT ad_register_table('M_ProductionLine', '1');
ALTER TABLE M_Production ADD COLUMN IF NOT EXISTS AJ_Flow_ID integer, ADD COLUMN IF NOT EXISTS AJ_IsSubproduction char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS AJ_GenerationMode varchar(10), ADD COLUMN IF NOT EXISTS AJ_ParentProductionLine_ID integer,
	ADD COLUMN IF NOT EXISTS PP_Product_BOM_ID integer, ADD COLUMN IF NOT EXISTS AJ_Requirement_ID integer;
SELECT ad_register_table('M_Production', '1');
ALTER TABLE PP_Product_BOMLine ADD COLUMN IF NOT EXISTS AJ_SubproductionMode varchar(10), ADD COLUMN IF NOT EXISTS AJ_SubBOM_ID integer;
ALTER TABLE PP_Product_BOM ADD COLUMN IF NOT EXISTS AJ_VisibilityRole_ID integer;
SELECT ad_register_table('PP_Product_BOM', '3');
SELECT ad_register_table('PP_Product_BOMLine', '3');

-- ---------------------------------------------------------------------------------------------
-- Per-company print format variants (PrintFormatResolver, PrintFormatCustomizationService,
-- PrintFormatFilterCustomizationService, MPrintFormatCustomization)
-- ---------------------------------------------------------------------------------------------
CREATE SEQUENCE IF NOT EXISTS ad_printformatcustomization_seq START 1000000;
CREATE SEQUENCE IF NOT EXISTS ad_printformatitemcustomization_seq START 1000000;
CREATE TABLE IF NOT EXISTS AD_PrintFormatCustomization (
	AD_PrintFormatCustomization_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), Name varchar(120), Description varchar(255), AD_PrintFormat_ID integer, AD_Table_ID integer,
	AD_ReportView_ID integer, IsDefault char(1) DEFAULT 'N', IsEkCopy char(1) DEFAULT 'N'
);
CREATE TABLE IF NOT EXISTS AD_PrintFormatItemCustomization (
	AD_PFItemCustomization_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	AD_PrintFormatCustomization_ID integer NOT NULL, AD_PrintFormatItem_ID integer, AD_Column_ID integer, ItemIsActive char(1),
	IsPrinted char(1), SeqNo integer, IsRelativePosition char(1), IsNextLine char(1), IsNextPage char(1), XPosition integer,
	YPosition integer, XSpace integer, YSpace integer, MaxWidth integer, MaxHeight integer, IsFixedWidth char(1),
	IsHeightOneLine char(1), FieldAlignmentType char(1), LineAlignmentType char(1), AD_PrintColor_ID integer,
	AD_PrintFont_ID integer, FormatPattern varchar(60), PrintName varchar(2000), PrintNameSuffix varchar(60),
	BelowColumn integer, LineWidth integer, ArcDiameter integer, ShapeType char(1), IsFilledRectangle char(1),
	BarcodeType varchar(3), IsOrderBy char(1), SortNo integer, IsDesc char(1), IsGroupBy char(1), IsSummarized char(1),
	IsCounted char(1), IsMinCalc char(1), IsMaxCalc char(1), IsAveraged char(1), AJ_HeaderBG_PrintColor_ID integer,
	AJ_RangeColor1_ID integer, AJ_RangeColor2_ID integer, AJ_RangeMax1 numeric, AJ_RangeMin2 numeric, AJ_RangeMin1 numeric,
	AJ_RangeMax2 numeric
);
CREATE TABLE IF NOT EXISTS AD_PrintFormatFilter (
	AD_PrintFormatFilter_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), AD_PrintFormat_ID integer, Template_AD_PrintFormatFilter_ID integer, AD_Process_Para_ID integer,
	Name varchar(120), Description varchar(255), FilterType varchar(20), SeqNo integer, DefaultValue varchar(2000),
	IsRequired char(1) DEFAULT 'N', IsVisible char(1) DEFAULT 'Y'
);
SELECT ad_register_table('AD_PrintFormatCustomization', '3');
SELECT ad_register_table('AD_PrintFormatItemCustomization', '3');
SELECT ad_register_table('AD_PrintFormatFilter', '3');

-- ---------------------------------------------------------------------------------------------
-- Quick login grants (QuickLogin) and technical issues (EurekaTechnicalIssues)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_QuickLogin (
	UUID uuid PRIMARY KEY, TokenHash varchar(128) NOT NULL, PasswordFingerprint varchar(128) NOT NULL,
	ExpiresAt timestamp NOT NULL, AD_User_ID integer NOT NULL, AD_Client_ID integer NOT NULL, AD_Role_ID integer NOT NULL,
	AD_Org_ID integer NOT NULL, M_Warehouse_ID integer, AD_Language varchar(6) NOT NULL, Destination varchar(255),
	UIMode varchar(20), IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS aj_issues (
	aj_issues_id bigserial PRIMARY KEY, category varchar(60) NOT NULL, severity varchar(20), issuestatus varchar(20),
	firstseen timestamp, lastseen timestamp, occurrencecount integer NOT NULL DEFAULT 0, originclientid integer,
	originuserid integer, originroleid integer, originorgid integer, originsessionid integer, ad_process_id integer,
	ad_pinstance_id integer, originclass varchar(255), servername varchar(120), runtimeversion varchar(60),
	capacitylimit integer, activecount integer, capacityscope varchar(60), summary varchar(4000),
	fingerprint varchar(128) NOT NULL, timebucket timestamp NOT NULL, created timestamp NOT NULL DEFAULT now(),
	updated timestamp NOT NULL DEFAULT now(), UNIQUE (fingerprint, timebucket)
);

-- ---------------------------------------------------------------------------------------------
-- Payment window (one tab with its fields), so the payment callouts run when a field changes
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_window('C_Payment');
-- Hooks of the patched core joined through a validator (CoreHooksValidator): execution
-- supervision at server start, period auto-open before a document's prepare
SELECT ad_register_validator('org.compiere.model.CoreHooksValidator', 805);

-- ---------------------------------------------------------------------------------------------
-- Movement validation responsible (MovementValidationService, ProductionPickingService)
-- ---------------------------------------------------------------------------------------------
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT ad_next_id('AD_Element'), 'AJ_ValidationUser_ID', 'AJ_ValidationUser_ID', 'AJ_ValidationUser_ID', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Element WHERE lower(ColumnName) = 'aj_validationuser_id');
ALTER TABLE M_Movement ADD COLUMN IF NOT EXISTS AJ_ValidationUser_ID integer;
SELECT ad_register_table('M_Movement', (SELECT AccessLevel FROM AD_Table WHERE TableName = 'M_Movement'));

-- ---------------------------------------------------------------------------------------------
-- Per-client preferences (ClientDefaultPreferences): an organization row over the company row (org 0)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_ClientPreference (
	AJ_ClientPreference_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36), AJ_OrderCloneASIAction varchar(1), AJ_OrderConsumptionCharge_ID integer,
	AJ_RequireReadyForProduction char(1), IsEstimateProductionCost char(1), AJ_DefaultExportFormat varchar(10)
);
SELECT ad_register_table('AJ_ClientPreference', '3');

-- ---------------------------------------------------------------------------------------------
-- Mobile configuration of the client customization (ClientCustomizationAdministrationService,
-- MobileConfiguration) and the tab customizations (TabCustomizationService, MobilePhotoService)
-- ---------------------------------------------------------------------------------------------
ALTER TABLE AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MobileConfiguration text;
SELECT ad_register_table('AJ_ClientCustomization', '6');
-- ScopeType G (global, client 0) or C (company); the targets left null apply to any value.
CREATE SEQUENCE IF NOT EXISTS AJ_Tab_Customization_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_Tab_Customization (
	AJ_Tab_Customization_ID integer PRIMARY KEY DEFAULT nextval('AJ_Tab_Customization_Seq'),
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), AD_Tab_ID integer NOT NULL, ScopeType char(1) NOT NULL,
	TargetOrg_ID integer, RoleType varchar(10), AD_Role_ID integer, AD_User_ID integer, FieldConfig jsonb NOT NULL,
	DefaultFontSize integer, Revision bigint NOT NULL DEFAULT 1
);
-- One active customization per exact scope: a concurrent second insert fails as a conflict.
CREATE UNIQUE INDEX IF NOT EXISTS AJ_Tab_Customization_Scope ON AJ_Tab_Customization (AD_Tab_ID, ScopeType, AD_Client_ID,
	COALESCE(TargetOrg_ID, -1), COALESCE(RoleType, ''), COALESCE(AD_Role_ID, -1), COALESCE(AD_User_ID, -1)) WHERE IsActive = 'Y';

-- The print formats' fallback template client 1000062 (PrintFormatResolver.FALLBACK_TEMPLATE_CLIENT_ID), which holds the
-- copies a table's first System template is promoted from.
INSERT INTO adempiere.AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, IsServerEMail,
	IsPostImmediate, IsCostImmediate, IsUseBetaFunctions, IsUseASP, AutoArchive, MMPolicy,
	StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem)
VALUES (1000062, 'Plantillas', 'Plantillas', 'en_US', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'F', 'N', 'N');
INSERT INTO adempiere.AD_ClientInfo (AD_Client_ID, AD_Org_ID, C_Calendar_ID, IsDiscountLineAmt, KeepLogDays)
VALUES (1000062, 0, 100, 'N', 7);

-- The production author (ProductionAuthorService) on productions, their lines and the lots they make.
ALTER TABLE M_Production ADD COLUMN IF NOT EXISTS Author_BPartner_ID integer;
ALTER TABLE M_ProductionLine ADD COLUMN IF NOT EXISTS Author_BPartner_ID integer;
ALTER TABLE M_AttributeSetInstance ADD COLUMN IF NOT EXISTS Author_BPartner_ID integer;
SELECT ad_register_table(t, (SELECT AccessLevel FROM AD_Table WHERE TableName = t))
FROM unnest(ARRAY['M_Production', 'M_ProductionLine', 'M_AttributeSetInstance']) t;

-- Print format filters (PrintFormatFilterCustomizationService): the variant a filter belongs to (none for the
-- template's own filters) and the sequence of their ids.
ALTER TABLE AD_PrintFormatFilter ADD COLUMN IF NOT EXISTS AD_PrintFormatCustomization_ID integer;
SELECT ad_register_table('AD_PrintFormatFilter', '3');
CREATE SEQUENCE IF NOT EXISTS ad_printformatfilter_seq START 1000000;
