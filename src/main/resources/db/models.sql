-- Models & commerce area: the project's tables, the custom columns its validators, callouts and
-- services read on core tables, the credit view, and the registration of its model validators,
-- callouts, processes and the fixed-asset accounting document.
SET search_path TO adempiere;

-- ---------------------------------------------------------------------------------------------
-- Project tables
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJ_InvCostDist (
	AJ_InvCostDist_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	M_Inventory_ID integer, M_InventoryLine_ID integer, M_Product_ID integer,
	M_AttributeSetInstance_ID integer, C_AcctSchema_ID integer, M_CostType_ID integer,
	M_CostElement_ID integer, Amt numeric, Qty numeric, Processed char(1) DEFAULT 'N',
	Description varchar(2000), Source_Product_ID integer, Source_Qty numeric,
	Source_CurrentCostPrice numeric
);
SELECT ad_register_table('AJ_InvCostDist', '3');

CREATE TABLE IF NOT EXISTS AJ_FixedAssetProcess (
	AJ_FixedAssetProcess_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	DocumentNo varchar(30), DateDoc timestamp, DateAcct timestamp, C_DocType_ID integer, Description varchar(255),
	C_Period_ID integer, C_PeriodTo_ID integer, A_Asset_Group_ID integer, PostingType varchar(1) DEFAULT 'A',
	AJ_MonetaryCorrectionFactor numeric, GrandTotal numeric, AJ_TotalAccumulatedDepr numeric,
	AJ_TotalMonetaryCorr numeric, DocStatus varchar(2) DEFAULT 'DR', DocAction varchar(2) DEFAULT 'CO',
	Processed char(1) DEFAULT 'N', Processing char(1) DEFAULT 'N', Posted char(1) DEFAULT 'N'
);
SELECT ad_register_table('AJ_FixedAssetProcess', '3');

CREATE TABLE IF NOT EXISTS AJ_FixedAssetProcessLine (
	AJ_FixedAssetProcessLine_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJ_FixedAssetProcess_ID integer, A_Asset_ID integer, C_Period_ID integer, A_Expense_SL numeric,
	A_Accumulated_Depr numeric, A_Accumulated_Depr_Before numeric, AJ_MonetaryCorrectionAmt numeric,
	A_Asset_Cost numeric, A_Asset_Cost_Before numeric, A_Current_Period_Before numeric,
	A_Asset_Remaining_Before numeric, A_Asset_Remaining numeric, AJ_Depreciation_Quota_Before numeric,
	AJ_Depreciation_Quota numeric, AJ_MonetaryCorrectionFactor numeric, Processed char(1) DEFAULT 'N'
);
SELECT ad_register_table('AJ_FixedAssetProcessLine', '3');

CREATE TABLE IF NOT EXISTS AJP_ProjectPlanning (
	AJP_ProjectPlanning_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Value varchar(40), Name varchar(255), Description varchar(255), C_Project_ID integer,
	C_Cycle_ID integer, C_UOM_ID integer, M_Product_ID integer, M_RequisitionLine_ID integer,
	parentprojectplanning_id integer, DateAcct timestamp, IsSummary char(1) DEFAULT 'N',
	Amt numeric, Qty numeric, Factor numeric, TotalAmt numeric
);
SELECT ad_register_table('AJP_ProjectPlanning', '3');

CREATE TABLE IF NOT EXISTS AJC_Designs (
	AJC_Designs_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Value varchar(40), Name varchar(255), Description varchar(255), Help varchar(2000),
	Note varchar(2000), C_BPartner_ID integer, DateDoc timestamp, Amt numeric
);
SELECT ad_register_table('AJC_Designs', '3');

CREATE TABLE IF NOT EXISTS AJF_PaymentAllocation (
	AJF_PaymentAllocation_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	C_Payment_ID integer, Ref_Payment_ID integer, Amt numeric
);
SELECT ad_register_table('AJF_PaymentAllocation', '3');

-- The business-partner tab of a request (EKModelValidRequest creates the partner from it).
CREATE TABLE IF NOT EXISTS AJ_RequestBPartner (
	AJ_RequestBPartner_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	R_Request_ID integer, C_BPartner_ID integer, Value varchar(40), Name varchar(255),
	Name2 varchar(255), TaxID varchar(20), C_BP_Group_ID integer, Description varchar(255),
	C_PaymentTerm_ID integer, M_PriceList_ID integer, SOCreditStatus char(1), SO_CreditLimit numeric,
	SO_CreditUsed numeric, SO_CreditAvailable numeric, TotalOpenBalance numeric, Summary varchar(2000),
	Address1 varchar(60), C_City_ID integer, City varchar(60), C_Region_ID integer, C_Country_ID integer,
	Phone varchar(40), EMail varchar(60)
);
SELECT ad_register_table('AJ_RequestBPartner', '3');

-- Credit notices queued by the nightly credit process, one row per run and recipient, and the
-- partners (events) listed in each.
CREATE TABLE IF NOT EXISTS AJ_CreditNoticeQueue (
	Queue_UUID uuid PRIMARY KEY, Run_UUID uuid NOT NULL, AD_Client_ID integer NOT NULL,
	LogicalDate date NOT NULL, Recipient varchar(255) NOT NULL, Subject varchar(255),
	TemplateBody text, RowsHTML text NOT NULL DEFAULT '', Status varchar(20) NOT NULL DEFAULT 'PENDING',
	AttemptCount integer NOT NULL DEFAULT 0, Attempt_UUID uuid, ErrorMessage varchar(2000),
	SentAt timestamp, Created timestamp NOT NULL DEFAULT now(), Updated timestamp NOT NULL DEFAULT now()
);
CREATE TABLE IF NOT EXISTS AJ_CreditNoticeEvent (
	Run_UUID uuid NOT NULL, Queue_UUID uuid, AD_Client_ID integer NOT NULL, C_BPartner_ID integer NOT NULL,
	LogicalDate date NOT NULL, Cause varchar(20) NOT NULL, Recipient varchar(255) NOT NULL DEFAULT '',
	Status varchar(20) NOT NULL, Created timestamp NOT NULL DEFAULT now(),
	UNIQUE (Run_UUID, AD_Client_ID, C_BPartner_ID, Cause, Recipient)
);


-- The model classes of these tables live in org.telnolia.domains.models: an entity type with that
-- model package lets MTable find them (X_AJ_FixedAssetProcessLine for MAJFixedAssetProcess's lines).
INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing)
SELECT ad_next_id('AD_EntityType'), 'AJ', 'Telnolia domains', 'org.telnolia.domains.models', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_EntityType WHERE EntityType = 'AJ');
UPDATE AD_Table SET EntityType = 'AJ' WHERE TableName IN ('AJ_FixedAssetProcess', 'AJ_FixedAssetProcessLine',
	'AJ_InvCostDist', 'AJC_Designs', 'AJF_PaymentAllocation');

-- Mail templates by origin (CREDIT/NIGHTLY for the nightly credit notice, COLLECTION/SUMMARY for
-- collection mail) and the translations of R_MailText they are read with.
CREATE TABLE IF NOT EXISTS EKT_MailTemplateBinding (
	EKT_MailTemplateBinding_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	OriginType varchar(30) NOT NULL, OriginKey varchar(60) NOT NULL, R_MailText_ID integer NOT NULL,
	PIAMode varchar(10), DeliveryMode varchar(10)
);
SELECT ad_register_table('EKT_MailTemplateBinding', '6');
CREATE TABLE IF NOT EXISTS R_MailText_Trl (
	R_MailText_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, IsTranslated char(1) NOT NULL DEFAULT 'N',
	MailHeader varchar(2000), MailText varchar(4000), MailText2 varchar(4000), MailText3 varchar(4000),
	PRIMARY KEY (R_MailText_ID, AD_Language)
);
SELECT ad_register_table('R_MailText_Trl', '6');

-- The System template of the nightly credit notice ({compania}, {fecha} and {tabla_clientes} are
-- filled by CustomerCreditNoticeService).
INSERT INTO R_MailText (R_MailText_ID, AD_Client_ID, AD_Org_ID, Name, IsHtml, MailHeader, MailText)
SELECT ad_next_id('R_MailText'), 0, 0, 'Aviso de credito nocturno', 'Y', 'Aviso de credito',
	'<p>{compania}: clientes bloqueados por mora al {fecha}.</p>{tabla_clientes}'
WHERE NOT EXISTS (SELECT 1 FROM R_MailText WHERE AD_Client_ID = 0 AND Name = 'Aviso de credito nocturno');
INSERT INTO EKT_MailTemplateBinding (EKT_MailTemplateBinding_ID, AD_Client_ID, OriginType, OriginKey, R_MailText_ID)
SELECT ad_next_id('EKT_MailTemplateBinding'), 0, 'CREDIT', 'NIGHTLY', m.R_MailText_ID FROM R_MailText m
WHERE m.AD_Client_ID = 0 AND m.Name = 'Aviso de credito nocturno'
	AND NOT EXISTS (SELECT 1 FROM EKT_MailTemplateBinding WHERE OriginType = 'CREDIT' AND OriginKey = 'NIGHTLY');

-- ---------------------------------------------------------------------------------------------
-- Custom columns on core tables
-- ---------------------------------------------------------------------------------------------
-- C_BPartner.AD_OrgBP_ID is numeric in ADempiere (its I_ getter returns String); invoice and order
-- completion compare it with an integer.
DO $$ BEGIN
	IF (SELECT data_type FROM information_schema.columns WHERE table_schema = 'adempiere'
			AND table_name = 'c_bpartner' AND column_name = 'ad_orgbp_id') <> 'integer' THEN
		ALTER TABLE adempiere.C_BPartner ALTER COLUMN AD_OrgBP_ID TYPE integer USING NULLIF(AD_OrgBP_ID, '')::integer;
	END IF;
END $$;
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS AJC_Designs_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_AdjustmentAmt numeric, ADD COLUMN IF NOT EXISTS CurrentCostPrice numeric,
	ADD COLUMN IF NOT EXISTS CostAmt numeric, ADD COLUMN IF NOT EXISTS comision numeric,
	ADD COLUMN IF NOT EXISTS aj_percentagefrom numeric, ADD COLUMN IF NOT EXISTS AJ_AttributeSetInstance_ID integer;
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_AdjustmentAmt numeric,
	ADD COLUMN IF NOT EXISTS CurrentCostPrice numeric, ADD COLUMN IF NOT EXISTS comision numeric,
	ADD COLUMN IF NOT EXISTS aj_percentagefrom numeric, ADD COLUMN IF NOT EXISTS EK_ReturnDisposition varchar(10);
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_RefDoc_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_CodRef varchar(10), ADD COLUMN IF NOT EXISTS AJ_ReasonRef varchar(255),
	ADD COLUMN IF NOT EXISTS EK_DescriptionFEL varchar(2000), ADD COLUMN IF NOT EXISTS AJC_VendorInvoiceImport_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_IsMatched char(1) DEFAULT 'N';
ALTER TABLE C_Order ADD COLUMN IF NOT EXISTS IsReadyforApproval char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS DateProcessed timestamp, ADD COLUMN IF NOT EXISTS AJC_ScheduleSlots_ID integer;
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS C_InvoiceLine_ID integer,
	ADD COLUMN IF NOT EXISTS CurrentCostPrice numeric, ADD COLUMN IF NOT EXISTS EK_ReturnDisposition varchar(10),
	ADD COLUMN IF NOT EXISTS AJ_AttributeSetInstance_ID integer;
ALTER TABLE M_Product ADD COLUMN IF NOT EXISTS C_DocType_ID integer;
ALTER TABLE M_ProductionBatch ADD COLUMN IF NOT EXISTS MustBeStocked char(1) DEFAULT 'N';
ALTER TABLE M_Production ADD COLUMN IF NOT EXISTS M_AttributeSetInstance_ID integer,
	ADD COLUMN IF NOT EXISTS StartTime timestamp, ADD COLUMN IF NOT EXISTS EndTime timestamp,
	ADD COLUMN IF NOT EXISTS AJ_QtyHours numeric, ADD COLUMN IF NOT EXISTS Qty numeric,
	ADD COLUMN IF NOT EXISTS WorkingTime numeric, ADD COLUMN IF NOT EXISTS NumberEmployees numeric;
ALTER TABLE M_ProductionLine ADD COLUMN IF NOT EXISTS Lot varchar(40), ADD COLUMN IF NOT EXISTS GuaranteeDate timestamp,
	ADD COLUMN IF NOT EXISTS AJ_AttributeSetInstance_ID integer;
ALTER TABLE C_Payment ADD COLUMN IF NOT EXISTS AJ_TenderTypeRef varchar(10);
ALTER TABLE R_Request ADD COLUMN IF NOT EXISTS C_DocType_ID integer, ADD COLUMN IF NOT EXISTS AJ_AssociatedArticle varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_CustomerSatisfaction varchar(10), ADD COLUMN IF NOT EXISTS ResponseText varchar(2000),
	ADD COLUMN IF NOT EXISTS M_Product_Group_ID integer, ADD COLUMN IF NOT EXISTS M_Product_Class_ID integer;
ALTER TABLE R_Status ADD COLUMN IF NOT EXISTS AJ_ResponseTime numeric;
ALTER TABLE GL_Journal ADD COLUMN IF NOT EXISTS IsECBGenerated char(1) DEFAULT 'N';
ALTER TABLE C_Project ADD COLUMN IF NOT EXISTS AJ_PctAdvance numeric, ADD COLUMN IF NOT EXISTS AJ_PctRetention numeric,
	ADD COLUMN IF NOT EXISTS C_ProjectStatusCategory_ID integer;
ALTER TABLE C_ProjectLine ADD COLUMN IF NOT EXISTS AJ_PctAdvance numeric, ADD COLUMN IF NOT EXISTS AJ_PctRetention numeric;
ALTER TABLE C_CashBook ADD COLUMN IF NOT EXISTS EndingBalance numeric;
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS M_Product_ID integer, ADD COLUMN IF NOT EXISTS AJ_ConsumptionRequestKey varchar(255);
ALTER TABLE C_BPartner_Location ADD COLUMN IF NOT EXISTS C_City_ID integer;
ALTER TABLE M_Product_Acct ADD COLUMN IF NOT EXISTS User1_ID integer;
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS User1_ID integer;
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS C_DocTypeShipmentDTE_ID integer,
	ADD COLUMN IF NOT EXISTS EK_ReturnMaterial char(1) DEFAULT 'N';
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS EK_ReturnMaterial char(1) DEFAULT 'N';
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS EK_QtyReturnCancelled numeric DEFAULT 0;
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS EK_ReturnCancelledQty numeric;
SELECT ad_register_table('C_OrderLine', '1');
SELECT ad_register_table('C_InvoiceLine', '1');
SELECT ad_register_table('C_Invoice', '1');
SELECT ad_register_table('C_Order', '1');
SELECT ad_register_table('M_InOutLine', '1');
SELECT ad_register_table('M_Product', '3');
SELECT ad_register_table('M_ProductionBatch', '3');
SELECT ad_register_table('M_Production', '3');
SELECT ad_register_table('M_ProductionLine', '3');
SELECT ad_register_table('C_Payment', '1');
SELECT ad_register_table('R_Request', '7');
SELECT ad_register_table('R_Status', '6');
SELECT ad_register_table('GL_Journal', '1');
SELECT ad_register_table('C_Project', '3');
SELECT ad_register_table('C_ProjectLine', '3');
SELECT ad_register_table('C_CashBook', '3');
SELECT ad_register_table('M_Inventory', '1');
SELECT ad_register_table('C_BPartner_Location', '3');
SELECT ad_register_table('M_Product_Acct', '3');
SELECT ad_register_table('AD_User', '7');
SELECT ad_register_table('C_DocType', '6');
-- Columns the callouts read and write: a journal line's charge, a payment's open amount, a user's
-- project, a product's current cost, a recipe's document type, and the delivery slots' names.
ALTER TABLE GL_JournalLine ADD COLUMN IF NOT EXISTS C_Charge_ID integer;
ALTER TABLE C_Payment ADD COLUMN IF NOT EXISTS OpenAmt numeric;
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS C_Project_ID integer;
ALTER TABLE M_Product ADD COLUMN IF NOT EXISTS CurrentCostPrice numeric;
ALTER TABLE PP_Product_BOM ADD COLUMN IF NOT EXISTS C_DocType_ID integer;
CREATE TABLE IF NOT EXISTS AJC_ScheduleSlots (
	AJC_ScheduleSlots_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), Name varchar(255)
);
SELECT ad_register_table('AJC_ScheduleSlots', '3');
SELECT ad_register_table('GL_JournalLine', '1');
SELECT ad_register_table('C_Payment', '1');
SELECT ad_register_table('AD_User', '7');
SELECT ad_register_table('M_Product', '3');
SELECT ad_register_table('PP_Product_BOM', '3');
-- Cost centre of a partner and of a charge (EKModelCopyUser1 fills invoices from them).
ALTER TABLE C_BPartner ADD COLUMN IF NOT EXISTS User1_ID integer;
ALTER TABLE C_Charge ADD COLUMN IF NOT EXISTS User1_ID integer;
SELECT ad_register_table('C_BPartner', '3');
SELECT ad_register_table('C_Charge', '3');
-- A document type's tax kind: A taxed, E exempt, M mixed (EKModelValidInvoice checks the lines against it).
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS Type varchar(1);
SELECT ad_register_table('C_DocType', '6');


-- ---------------------------------------------------------------------------------------------
-- Cost and commission functions the validators call
-- ---------------------------------------------------------------------------------------------
-- Current cost of a product (highest non-zero current cost over its cost elements).
CREATE OR REPLACE FUNCTION adempiere.getcost(p_product_id integer, p_date timestamp) RETURNS numeric
LANGUAGE sql STABLE AS $$
	SELECT MAX(c.CurrentCostPrice) FROM adempiere.M_Cost c
	WHERE c.M_Product_ID = p_product_id AND c.IsActive = 'Y' AND c.CurrentCostPrice <> 0
$$;
-- Commission cost of an invoice line: the cost fixed on its order line, else the product's cost.
CREATE OR REPLACE FUNCTION adempiere.getcommissioncost(p_product_id integer, p_invoiceline_id integer)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE(NULLIF(ol.CurrentCostPrice, 0), adempiere.getcost(p_product_id, i.DateInvoiced))
	FROM adempiere.C_InvoiceLine il JOIN adempiere.C_Invoice i ON i.C_Invoice_ID = il.C_Invoice_ID
	LEFT JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID = il.C_OrderLine_ID
	WHERE il.C_InvoiceLine_ID = p_invoiceline_id
$$;
-- Cost of a label invoice line: the final unit cost (CostAmt) of its order line.
CREATE OR REPLACE FUNCTION adempiere.getlabelcostfrominvoiceline(p_invoiceline_id integer)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE(NULLIF(ol.CostAmt, 0), ol.CurrentCostPrice)
	FROM adempiere.C_InvoiceLine il JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID = il.C_OrderLine_ID
	WHERE il.C_InvoiceLine_ID = p_invoiceline_id
$$;
-- Commission of an invoice line: the order line's percentage applied to the line's net amount.
CREATE OR REPLACE FUNCTION adempiere.ajc_commission_from_invoiceline(p_invoiceline_id integer)
RETURNS TABLE (comision_pct numeric, comision_monto_total numeric) LANGUAGE sql STABLE AS $$
	SELECT COALESCE(ol.aj_percentagefrom, 0), ROUND(il.LineNetAmt * COALESCE(ol.aj_percentagefrom, 0) / 100, 0)
	FROM adempiere.C_InvoiceLine il LEFT JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID = il.C_OrderLine_ID
	WHERE il.C_InvoiceLine_ID = p_invoiceline_id
$$;

CREATE OR REPLACE FUNCTION adempiere.getcommissioncost_order(p_product_id integer, p_orderline_id integer)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT adempiere.getcost(p_product_id, o.DateOrdered)
	FROM adempiere.C_OrderLine ol JOIN adempiere.C_Order o ON o.C_Order_ID = ol.C_Order_ID
	WHERE ol.C_OrderLine_ID = p_orderline_id
$$;
CREATE OR REPLACE FUNCTION adempiere.getlabelcostfromorderline(p_orderline_id integer)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT adempiere.getcost(ol.M_Product_ID, o.DateOrdered)
	FROM adempiere.C_OrderLine ol JOIN adempiere.C_Order o ON o.C_Order_ID = ol.C_Order_ID
	WHERE ol.C_OrderLine_ID = p_orderline_id
$$;
CREATE OR REPLACE FUNCTION adempiere.ajc_commission_from_orderline(p_orderline_id integer)
RETURNS TABLE (comision_pct numeric, comision_monto_total numeric) LANGUAGE sql STABLE AS $$
	SELECT COALESCE(ol.aj_percentagefrom, 0), ROUND(ol.LineNetAmt * COALESCE(ol.aj_percentagefrom, 0) / 100, 0)
	FROM adempiere.C_OrderLine ol WHERE ol.C_OrderLine_ID = p_orderline_id
$$;

-- ADempiere's open-amount and due-date functions, where the core stand-in has none: the open
-- amount is the grand total (negative for credit memos) less the completed allocations, capped
-- at the installment's due amount when one is given.
DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
			WHERE n.nspname = 'adempiere' AND p.proname = 'invoiceopen') THEN
		CREATE FUNCTION adempiere.invoiceopen(p_invoice_id numeric, p_payschedule_id numeric) RETURNS numeric
		LANGUAGE sql STABLE AS $f$
			SELECT CASE WHEN COALESCE(p_payschedule_id, 0) > 0 THEN LEAST(o.amt,
				(SELECT s.DueAmt FROM adempiere.C_InvoicePaySchedule s WHERE s.C_InvoicePaySchedule_ID = p_payschedule_id))
				ELSE o.amt END
			FROM (SELECT i.GrandTotal * CASE WHEN dt.DocBaseType IN ('ARC', 'APC') THEN -1 ELSE 1 END
				- COALESCE((SELECT SUM(al.Amount + al.DiscountAmt + al.WriteOffAmt) FROM adempiere.C_AllocationLine al
					JOIN adempiere.C_AllocationHdr ah ON ah.C_AllocationHdr_ID = al.C_AllocationHdr_ID
					WHERE al.C_Invoice_ID = i.C_Invoice_ID AND ah.DocStatus IN ('CO', 'CL')), 0) AS amt
				FROM adempiere.C_Invoice i JOIN adempiere.C_DocType dt ON dt.C_DocType_ID = i.C_DocType_ID
				WHERE i.C_Invoice_ID = p_invoice_id) o
		$f$;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
			WHERE n.nspname = 'adempiere' AND p.proname = 'currencyconvert') THEN
		CREATE FUNCTION adempiere.currencyconvert(p_amount numeric, p_from numeric, p_to numeric,
			p_date timestamptz, p_type numeric, p_client numeric, p_org numeric) RETURNS numeric
		LANGUAGE sql STABLE AS $f$
			SELECT CASE WHEN p_from = p_to OR p_amount IS NULL OR p_amount = 0 THEN p_amount
				ELSE p_amount * (SELECT r.MultiplyRate FROM adempiere.C_Conversion_Rate r
					WHERE r.C_Currency_ID = p_from AND r.C_Currency_ID_To = p_to AND r.IsActive = 'Y'
					AND r.AD_Client_ID IN (0, p_client) AND p_date::date BETWEEN r.ValidFrom::date
					AND COALESCE(r.ValidTo::date, p_date::date)
					ORDER BY r.AD_Client_ID DESC, r.ValidFrom DESC LIMIT 1) END
		$f$;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
			WHERE n.nspname = 'adempiere' AND p.proname = 'currencybase') THEN
		CREATE FUNCTION adempiere.currencybase(p_amount numeric, p_from numeric, p_date timestamptz,
			p_client numeric, p_org numeric) RETURNS numeric LANGUAGE sql STABLE AS $f$
			SELECT adempiere.currencyconvert(p_amount, p_from, COALESCE((SELECT a.C_Currency_ID
				FROM adempiere.AD_ClientInfo ci JOIN adempiere.C_AcctSchema a ON a.C_AcctSchema_ID = ci.C_AcctSchema1_ID
				WHERE ci.AD_Client_ID = p_client), p_from), p_date, 0, p_client, p_org)
		$f$;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
			WHERE n.nspname = 'adempiere' AND p.proname = 'paymenttermduedate') THEN
		CREATE FUNCTION adempiere.paymenttermduedate(p_paymentterm_id numeric, p_docdate timestamptz)
		RETURNS timestamptz LANGUAGE sql STABLE AS $f$
			SELECT p_docdate + make_interval(days => COALESCE((SELECT NetDays FROM adempiere.C_PaymentTerm
				WHERE C_PaymentTerm_ID = p_paymentterm_id), 0))
		$f$;
	END IF;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Model validators
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_validator('org.telnolia.model.BlockMovementDateChangeValidator', 700);
SELECT ad_register_validator('org.telnolia.model.EKAutoInvoiceFromSalesOrder', 701);
SELECT ad_register_validator('org.telnolia.model.EKModelAddDesignToInvoiceLine', 702);
SELECT ad_register_validator('org.telnolia.model.EKModelAdjustmentAmt', 703);
SELECT ad_register_validator('org.telnolia.model.EKModelCopyAttributeInvoice', 704);
SELECT ad_register_validator('org.telnolia.model.EKModelCopyUser1', 705);
SELECT ad_register_validator('org.telnolia.model.EKModelCrediPaymentTerm', 706);
SELECT ad_register_validator('org.telnolia.model.EKModelCreditNoteAutoAllocator', 707);
SELECT ad_register_validator('org.telnolia.model.EKModelGLToBankStmtValidator', 708);
SELECT ad_register_validator('org.telnolia.model.EKModelLinkInvoiceShipment', 709);
SELECT ad_register_validator('org.telnolia.model.EKModelMovementValidator', 710);
SELECT ad_register_validator('org.telnolia.model.EKModelOrderCreditUsed', 711);
SELECT ad_register_validator('org.telnolia.model.EKModelProdQtySignValidator', 712);
SELECT ad_register_validator('org.telnolia.model.EKModelProductionLineOrg', 713);
SELECT ad_register_validator('org.telnolia.model.EKModelProjectPlanningPriceUpdate', 714);
SELECT ad_register_validator('org.telnolia.model.EKModelProyectOrderGenerate', 715);
SELECT ad_register_validator('org.telnolia.model.EKModelValidBPartner', 716);
SELECT ad_register_validator('org.telnolia.model.EKModelValidBankStatement', 717);
SELECT ad_register_validator('org.telnolia.model.EKModelValidInOut', 718);
SELECT ad_register_validator('org.telnolia.model.EKModelValidInventory', 719);
SELECT ad_register_validator('org.telnolia.model.EKModelValidInvoice', 720);
SELECT ad_register_validator('org.telnolia.model.EKModelValidInvoice2', 721);
SELECT ad_register_validator('org.telnolia.model.EKModelValidOrder', 722);
SELECT ad_register_validator('org.telnolia.model.EKModelValidOrderline', 723);
SELECT ad_register_validator('org.telnolia.model.EKModelValidProduction', 724);
SELECT ad_register_validator('org.telnolia.model.EKModelValidRequest', 725);
SELECT ad_register_validator('org.telnolia.model.InventoryCostDistribution', 726);
SELECT ad_register_validator('org.telnolia.model.InvoicePaidValidator', 727);
SELECT ad_register_validator('org.telnolia.model.MVProjectBudgetByCategory', 728);
SELECT ad_register_validator('org.telnolia.model.ModelUpdateCashBookOnCashComplete', 729);
SELECT ad_register_validator('org.telnolia.model.ModelValidInvoiceNC', 730);
SELECT ad_register_validator('org.telnolia.model.PeriodClosedVoidValidator', 731);
SELECT ad_register_validator('org.telnolia.model.ProjectLinePctValidator', 732);
SELECT ad_register_validator('org.telnolia.model.ValidateCash', 733);
SELECT ad_register_validator('org.telnolia.model.ValidateVAR00Commission', 734);
SELECT ad_register_validator('org.telnolia.model.ValidateVoidNegativeStock', 735);

-- ---------------------------------------------------------------------------------------------
-- Callouts (AD_Column.Callout; several on one column are separated by ';')
-- ---------------------------------------------------------------------------------------------
UPDATE AD_Column c SET Callout = v.callout
FROM (SELECT tablename, columnname, string_agg(callout, ';') AS callout FROM (VALUES
	('C_OrderLine', 'M_AttributeSetInstance_ID', 'org.telnolia.model.EKCallout.orderLineCopyAttributeDesc'),
	('C_OrderLine', 'AJ_AdjustmentAmt', 'org.telnolia.model.EKCallout.adjustmentAmt'),
	('C_InvoiceLine', 'AJ_AdjustmentAmt', 'org.telnolia.model.EKCallout.adjustmentAmt'),
	('M_ProductionBatch', 'MustBeStocked', 'org.telnolia.model.EKCallout.mustBeStockedReplication'),
	('M_Product', 'ProductType', 'org.telnolia.model.EKCallout.productTypeChanged'),
	('M_ProductionBatch', 'MustBeStocked', 'org.telnolia.model.EKCallout.MustBeStockedChanged'),
	('C_Cash', 'C_CashBook_ID', 'org.telnolia.model.EKCallout.beginningCashBalance'),
	('M_ProductionLine', 'M_AttributeSetInstance_ID', 'org.telnolia.model.EKCallout.setAttributeInstance'),
	('C_Invoice', 'DateInvoiced', 'org.telnolia.model.EKCallout.setDateAcct'),
	('AJF_PaymentAllocation', 'Ref_Payment_ID', 'org.telnolia.model.EKCallout.setAmtFromPaymentOpenAmt'),
	('GL_Journal', 'DateAcct', 'org.telnolia.model.EKCallout.onChange'),
	('C_Payment', 'DateTrx', 'org.telnolia.model.EKCallout.dateAcct'),
	('C_Payment', 'TenderType', 'org.telnolia.model.EKCallout.PaymentBankAccount'),
	('C_Payment', 'AJ_TenderTypeRef', 'org.telnolia.model.EKCallout.PaymentBankAccount'),
	('C_Order', 'AJC_ScheduleSlots_ID', 'org.telnolia.model.EKCallout.setScheduleSlotName'),
	('C_Order', 'DeliveryViaRule', 'org.telnolia.model.EKCallout.onDeliveryViaChange'),
	('C_Order', 'IsReadyforApproval', 'org.telnolia.model.EKCallout.onReadyForApprovalChange'),
	('C_OrderLine', 'QtyEntered', 'org.telnolia.model.EKCallout.lineWeightVolume'),
	('C_OrderLine', 'AJC_Designs_ID', 'org.telnolia.model.EKCallout.setDesignInDescription'),
	('C_InvoiceLine', 'M_AttributeSetInstance_ID', 'org.telnolia.model.EKCallout.setASIInDescription'),
	('C_InvoiceLine', 'aj_percentagefrom', 'org.telnolia.model.EKCallout.InvoiceLineApplyPercent'),
	('C_OrderLine', 'aj_percentagefrom', 'org.telnolia.model.EKCallout.recalcCommissionFromPct'),
	('M_ProductionLine', 'MovementQty', 'org.telnolia.model.EKCallout.validateMovementQty'),
	('M_InventoryLine', 'M_Product_ID', 'org.telnolia.model.EKCallout.CalloutInventoryLineCost'),
	('C_Order', 'SalesRep_ID', 'org.telnolia.model.EKCallout.projectFromSalesRep'),
	('C_Invoice', 'DateAcct', 'org.telnolia.model.EKCallout.syncDateInvoiced'),
	('C_OrderLine', 'PriceEntered', 'org.telnolia.model.EKCallout.CalloutAmountLineWarning'),
	('C_InvoiceLine', 'PriceEntered', 'org.telnolia.model.EKCallout.CalloutAmountInvoiceLineWarning'),
	('R_Request', 'PriorityUser', 'org.telnolia.model.EKCallout.priorityRequestType'),
	('R_Request', 'R_Category_ID', 'org.telnolia.model.EKCallout.categorySequence'),
	('R_Request', 'M_Product_Group_ID', 'org.telnolia.model.EKCallout.setGroup'),
	('R_Request', 'M_Product_Class_ID', 'org.telnolia.model.EKCallout.setGroup'),
	('M_ProductionLine', 'Lot', 'org.telnolia.model.EKCallout.setASIFromLotAndGuaranteeDate'),
	('M_ProductionLine', 'GuaranteeDate', 'org.telnolia.model.EKCallout.setASIFromLotAndGuaranteeDate'),
	('GL_JournalLine', 'C_Charge_ID', 'org.telnolia.model.EKCallout.setAccountFromCharge'),
	('C_Order', 'C_Project_ID', 'org.telnolia.model.EKCallout.setPriceListFromProyect'),
	('M_Production', 'StartTime', 'org.telnolia.model.EKCallout.calculateQtyHours'),
	('M_Production', 'EndTime', 'org.telnolia.model.EKCallout.calculateQtyHours'),
	('M_Production', 'Qty', 'org.telnolia.model.EKCallout.copyToProduction'),
	('AJ_RequestBPartner', 'C_BPartner_ID', 'org.telnolia.model.EKCallout.loadBPartnerRequest'),
	('R_Request', 'C_DocType_ID', 'org.telnolia.model.EKCallout.loadDocumentNoFromDocType'),
	('M_Production', 'C_DocType_ID', 'org.telnolia.model.EKCallout.loadProductBOMFromDocType'),
	('C_Order', 'C_BPartner_ID', 'org.telnolia.model.BusinessPartnerDocTypeCallout.bPartner'),
	('M_ProductionLine', 'MovementQty', 'org.telnolia.model.ProductionMovementQtyCallout.movementQty'),
	('AJ_APIAuthentication', 'AJ_APIProvider_ID', 'org.telnolia.model.CalloutAJAPIAuthentication.provider')
) AS l (tablename, columnname, callout) GROUP BY tablename, columnname) v, AD_Table t
WHERE t.TableName = v.tablename AND c.AD_Table_ID = t.AD_Table_ID AND lower(c.ColumnName) = lower(v.columnname);

-- ---------------------------------------------------------------------------------------------
-- Processes
-- ---------------------------------------------------------------------------------------------
SELECT ad_register_process('CustomerCreditNightly', 'org.telnolia.credit.CustomerCreditNightlyProcess',
	'Customer credit nightly');
SELECT ad_register_process('CustomerCreditPendingReconcile',
	'org.telnolia.credit.CustomerCreditPendingReconcileProcess', 'Customer credit pending reconcile');
SELECT ad_register_process_para('CustomerCreditPendingReconcile', 'C_BPartner_ID', 30, 10);
SELECT ad_register_process_para('CustomerCreditPendingReconcile', 'C_Invoice_ID', 30, 20);
SELECT ad_register_process_para('CustomerCreditPendingReconcile', 'C_Order_ID', 30, 30);
SELECT ad_register_process_para('CustomerCreditPendingReconcile', 'M_InOut_ID', 30, 40);
SELECT ad_register_process('CollectionMailAutomation', 'org.telnolia.collection.CollectionMailAutomationProcess',
	'Collection mail automation');

-- ---------------------------------------------------------------------------------------------
-- Windows of the tables whose callouts are run (one window and tab each, with their fields), and the
-- columns the callouts read and write: the partner's sales and purchase document types
-- (BusinessPartnerDocTypeCallout) and delivery slot, the order line's weight and volume, the request
-- category's document sequence (EKCallout)
-- ---------------------------------------------------------------------------------------------
ALTER TABLE R_Category ADD COLUMN IF NOT EXISTS AD_Sequence_ID integer;
SELECT ad_register_table('R_Category', '6');
-- The order's (and partner's) delivery slot under the name EKCallout.onDeliveryViaChange uses in the tab.
UPDATE AD_Element SET ColumnName = 'AJC_ScheduleSlots_ID', Name = 'AJC_ScheduleSlots_ID', PrintName = 'AJC_ScheduleSlots_ID'
WHERE lower(ColumnName) = 'ajc_scheduleslots_id';
UPDATE AD_Column SET ColumnName = 'AJC_ScheduleSlots_ID', Name = 'AJC_ScheduleSlots_ID' WHERE lower(ColumnName) = 'ajc_scheduleslots_id';
ALTER TABLE C_BPartner ADD COLUMN IF NOT EXISTS C_DocType_ID integer, ADD COLUMN IF NOT EXISTS C_DocTypePO integer,
	ADD COLUMN IF NOT EXISTS AJC_ScheduleSlots_ID integer;
SELECT ad_register_table('C_BPartner', '3');
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS Weight numeric, ADD COLUMN IF NOT EXISTS Volume numeric;
SELECT ad_register_table('C_OrderLine', '1');
SELECT ad_register_window(w.tablename, w.sotrx) FROM (VALUES ('C_Order', 'Y'), ('C_OrderLine', 'Y'), ('C_Invoice', 'Y'), ('C_Payment', 'Y'),
	('C_InvoiceLine', 'Y'), ('M_ProductionLine', 'N'), ('AJ_APIAuthentication', 'Y'), ('R_Request', 'Y'),
	('M_Product', 'Y'), ('C_Cash', 'Y')) w(tablename, sotrx);
-- The production's worked hours under the name EKCallout.calculateQtyHours uses in the tab.
UPDATE AD_Element SET ColumnName = 'AJ_QtyHours', Name = 'AJ_QtyHours', PrintName = 'AJ_QtyHours' WHERE lower(ColumnName) = 'aj_qtyhours';
UPDATE AD_Column SET ColumnName = 'AJ_QtyHours', Name = 'AJ_QtyHours' WHERE lower(ColumnName) = 'aj_qtyhours';
SELECT ad_register_window(w.tablename, w.sotrx) FROM (VALUES ('M_ProductionBatch', 'N'), ('M_Production', 'N'),
	('M_InventoryLine', 'N'), ('GL_Journal', 'Y'), ('GL_JournalLine', 'Y'), ('AJF_PaymentAllocation', 'Y'),
	('AJ_RequestBPartner', 'Y')) w(tablename, sotrx);
-- The manufacturing module's recipes and cost collectors load as its models (EKCallout.loadProductBOMFromDocType casts to
-- MPPProductBOM, EKProcessCreateProductionMovement queries MPPProductBOMLine, GenerateCostDetail casts to MPPCostCollector).
INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing)
SELECT ad_next_id('AD_EntityType'), 'EE01', 'Manufacturing', 'org.eevolution.manufacturing.model', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_EntityType WHERE EntityType = 'EE01');
UPDATE AD_Table SET EntityType = 'EE01' WHERE TableName IN ('PP_Product_BOM', 'PP_Product_BOMLine', 'PP_Cost_Collector');

-- ---------------------------------------------------------------------------------------------
-- Columns the stock validators read: the shipment's stock override (EKModelValidInOut) and the
-- consumption's sub-project (EKModelValidInventory); M_Locator.AJ_LocatorType comes with processes.sql
-- ---------------------------------------------------------------------------------------------
ALTER TABLE M_InOut ADD COLUMN IF NOT EXISTS Override char(1) DEFAULT 'N';
SELECT ad_register_table('M_InOut', '1');
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS C_ProjectLine_ID integer;
SELECT ad_register_table('M_Inventory', '1');
-- Purchase budget phases of a project, one per product category (MVProjectBudgetByCategory).
ALTER TABLE C_ProjectPhase ADD COLUMN IF NOT EXISTS M_Product_Category_ID integer, ADD COLUMN IF NOT EXISTS InvoicedAmt numeric DEFAULT 0;
SELECT ad_register_table('C_ProjectPhase', (SELECT AccessLevel FROM AD_Table WHERE TableName = 'C_ProjectPhase'));

-- ---------------------------------------------------------------------------------------------
-- Columns the cash, project and request validators read and write: the journal line's bank statement
-- and the statement line's journal line (EKModelGLToBankStmtValidator), the project line's order line,
-- asset and charge and the project's rate (EKModelProyectOrderGenerate)
-- ---------------------------------------------------------------------------------------------
ALTER TABLE GL_JournalLine ADD COLUMN IF NOT EXISTS C_BankStatement_ID integer;
SELECT ad_register_table('GL_JournalLine', '1');
ALTER TABLE C_BankStatementLine ADD COLUMN IF NOT EXISTS GL_JournalLine_ID integer;
SELECT ad_register_table('C_BankStatementLine', '3');
ALTER TABLE C_Project ADD COLUMN IF NOT EXISTS Rate numeric;
SELECT ad_register_table('C_Project', '3');
ALTER TABLE C_ProjectLine ADD COLUMN IF NOT EXISTS C_OrderLine_ID integer, ADD COLUMN IF NOT EXISTS A_Asset_ID integer,
	ADD COLUMN IF NOT EXISTS C_Charge_ID integer;
SELECT ad_register_table('C_ProjectLine', '3');
-- The request's status and sales-rep history rows and the standard response's fields (EKModelValidRequest)
ALTER TABLE R_IssueStatus ADD COLUMN IF NOT EXISTS R_Request_ID integer, ADD COLUMN IF NOT EXISTS R_Status_ID integer,
	ADD COLUMN IF NOT EXISTS SalesRep_ID integer, ADD COLUMN IF NOT EXISTS R_RequestType_ID integer,
	ADD COLUMN IF NOT EXISTS R_Group_ID integer, ADD COLUMN IF NOT EXISTS AJ_ResponseTime numeric,
	ADD COLUMN IF NOT EXISTS AJ_RemainingTime numeric;
SELECT ad_register_table('R_IssueStatus', '6');
ALTER TABLE R_IssueUser ADD COLUMN IF NOT EXISTS R_Request_ID integer, ADD COLUMN IF NOT EXISTS SalesRep_ID integer,
	ADD COLUMN IF NOT EXISTS R_Status_ID integer, ADD COLUMN IF NOT EXISTS R_RequestType_ID integer,
	ADD COLUMN IF NOT EXISTS R_Group_ID integer, ADD COLUMN IF NOT EXISTS AJ_ResponseTime numeric;
SELECT ad_register_table('R_IssueUser', '6');
ALTER TABLE R_StandardResponse ADD COLUMN IF NOT EXISTS AJ_AssociatedArticle varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_CustomerSatisfaction varchar(10);
SELECT ad_register_table('R_StandardResponse', '6');
ALTER TABLE R_RequestUpdate ADD COLUMN IF NOT EXISTS SalesRep_ID integer, ADD COLUMN IF NOT EXISTS R_Group_ID integer;
SELECT ad_register_table('R_RequestUpdate', '7');
-- The request's document status and action, moved to CO/CL when its partner is created (EKModelValidRequest)
ALTER TABLE R_Request ADD COLUMN IF NOT EXISTS DocStatus char(2) DEFAULT 'DR', ADD COLUMN IF NOT EXISTS DocAction char(2);
SELECT ad_register_table('R_Request', '7');

-- ---------------------------------------------------------------------------------------------
-- Implementation status (ImplementationStatusService): the System template of modules and each
-- client's JSON delta over it; its forms (the block history map, read access, and the
-- customization form, write access) granted to the stand-in roles
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJS_ImplementationStatus (
	AJS_ImplementationStatus_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	Value varchar(40), Name varchar(255), AJS_PendingColor varchar(20), AJS_CompletedColor varchar(20),
	SeqNo integer, PriorityNo integer, ReferenceNo varchar(40), Percentage numeric, Description varchar(255),
	Comments varchar(2000), Help varchar(2000), Summary varchar(2000), Text varchar(2000),
	IsComplete char(1) DEFAULT 'N', unusedprocess char(1) DEFAULT 'N'
);
SELECT ad_register_table('AJS_ImplementationStatus', '6');
CREATE SEQUENCE IF NOT EXISTS AJS_ImplementationCustom_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJS_ImplementationCustom (
	AJS_ImplementationCustom_ID integer PRIMARY KEY DEFAULT nextval('AJS_ImplementationCustom_Seq'),
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	AJS_ImplementationStatus_ID integer NOT NULL, CustomizationJSON jsonb,
	UNIQUE (AD_Client_ID, AJS_ImplementationStatus_ID)
);
SELECT ad_register_table('AJS_ImplementationCustom', '3');
INSERT INTO AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
SELECT ad_next_id('AD_Form'), f.name, f.classname, '3', 'U'
FROM (VALUES ('Block history map', 'org.telnolia.apps.form.WAJBlockHistoryMap'),
	('Implementation customization', 'org.telnolia.apps.form.WImplementationCustomization')) f(name, classname)
WHERE NOT EXISTS (SELECT 1 FROM AD_Form x WHERE x.Classname = f.classname);
INSERT INTO AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM AD_Form f, AD_Role r
WHERE f.Classname IN ('org.telnolia.apps.form.WAJBlockHistoryMap', 'org.telnolia.apps.form.WImplementationCustomization')
AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);

-- The vehicle consumption form (VehicleConsumptionService and VehicleSalesService refuse roles without it),
-- granted to the stand-in roles
INSERT INTO AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
SELECT ad_next_id('AD_Form'), 'Vehicle consumption', 'org.telnolia.apps.form.consumption.WVehicleConsumption', '3', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Form WHERE Classname = 'org.telnolia.apps.form.consumption.WVehicleConsumption');
INSERT INTO AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM AD_Form f, AD_Role r
WHERE f.Classname = 'org.telnolia.apps.form.consumption.WVehicleConsumption' AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);
-- The windows of the tables the vehicle consumption checks a window for (recipes, consumptions, projects)
SELECT ad_register_window(w.tablename, w.sotrx) FROM (VALUES ('PP_Product_BOM', 'N'), ('M_Inventory', 'N'),
	('C_Project', 'N')) w(tablename, sotrx);
-- ADempiere's translation tables of the recipes (VehicleConsumptionService upserts their es_CL rows)
CREATE TABLE IF NOT EXISTS PP_Product_BOM_Trl (
	PP_Product_BOM_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), IsTranslated char(1) DEFAULT 'N',
	Name varchar(255), Description varchar(255), Help varchar(2000),
	PRIMARY KEY (PP_Product_BOM_ID, AD_Language)
);
CREATE TABLE IF NOT EXISTS PP_Product_BOMLine_Trl (
	PP_Product_BOMLine_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), IsTranslated char(1) DEFAULT 'N',
	Description varchar(255), Help varchar(2000),
	PRIMARY KEY (PP_Product_BOMLine_ID, AD_Language)
);
-- The recipe a vehicle consumption was generated from (VehicleConsumptionService), and its request key,
-- under the names the service checks the role's column access by
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS AJ_ConsumptionBOM_ID integer;
SELECT ad_register_table('M_Inventory', '1');
UPDATE AD_Element SET ColumnName = v.name, Name = v.name, PrintName = v.name
FROM (VALUES ('AJ_ConsumptionBOM_ID'), ('AJ_ConsumptionRequestKey')) v(name) WHERE lower(ColumnName) = lower(v.name);
UPDATE AD_Column SET ColumnName = v.name, Name = v.name
FROM (VALUES ('AJ_ConsumptionBOM_ID'), ('AJ_ConsumptionRequestKey')) v(name) WHERE lower(ColumnName) = lower(v.name);
-- A purchase invoice window (VehicleConsumptionService requires one for the vehicle's purchase invoices)
INSERT INTO AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
SELECT ad_next_id('AD_Window'), 'Purchase Invoice', 'T', 'N', 'U', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_Window WHERE Name = 'Purchase Invoice');
INSERT INTO AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow, IsReadOnly,
	IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT ad_next_id('AD_Tab'), w.AD_Window_ID, t.AD_Table_ID, 'Invoice', 10, 0, 'U', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM AD_Window w, AD_Table t WHERE w.Name = 'Purchase Invoice' AND t.TableName = 'C_Invoice'
AND NOT EXISTS (SELECT 1 FROM AD_Tab x WHERE x.AD_Window_ID = w.AD_Window_ID);
INSERT INTO AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT w.AD_Window_ID, 102, 11, 0, 'Y' FROM AD_Window w WHERE w.Name = 'Purchase Invoice'
AND NOT EXISTS (SELECT 1 FROM AD_Window_Access a WHERE a.AD_Window_ID = w.AD_Window_ID AND a.AD_Role_ID = 102);
-- Fixed-asset depreciation (MAJFixedAssetProcess, Doc_FixedAssetDepreciation): the workfile's current
-- balances and remaining periods the document keeps, the asset group's monetary correction account,
-- and the depreciation periods still to be processed.
ALTER TABLE A_Depreciation_Workfile ADD COLUMN IF NOT EXISTS AJ_CurrentAssetCost numeric,
	ADD COLUMN IF NOT EXISTS AJ_CurrentAccumulatedDepr numeric, ADD COLUMN IF NOT EXISTS AJ_RemainingPeriods integer;
SELECT ad_register_table('A_Depreciation_Workfile', (SELECT AccessLevel FROM AD_Table WHERE TableName = 'A_Depreciation_Workfile'));
ALTER TABLE A_Asset_Group_Acct ADD COLUMN IF NOT EXISTS A_MonetaryCorrection_Acct integer;
SELECT ad_register_table('A_Asset_Group_Acct', (SELECT AccessLevel FROM AD_Table WHERE TableName = 'A_Asset_Group_Acct'));
UPDATE AD_Element SET ColumnName = v.name, Name = v.name, PrintName = v.name
FROM (VALUES ('AJ_CurrentAssetCost'), ('AJ_CurrentAccumulatedDepr'), ('AJ_RemainingPeriods'), ('A_MonetaryCorrection_Acct')) v(name)
WHERE lower(ColumnName) = lower(v.name);
UPDATE AD_Column SET ColumnName = v.name, Name = v.name
FROM (VALUES ('AJ_CurrentAssetCost'), ('AJ_CurrentAccumulatedDepr'), ('AJ_RemainingPeriods'), ('A_MonetaryCorrection_Acct')) v(name)
WHERE lower(ColumnName) = lower(v.name);
-- The asset and its workfile load as the asset module's models (MAJFixedAssetProcess casts to
-- MDepreciationWorkfile, which reads its asset as MAsset).
INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing)
SELECT ad_next_id('AD_EntityType'), 'FA', 'Fixed assets', 'org.compiere.asset.model', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_EntityType WHERE EntityType = 'FA');
UPDATE AD_Table SET EntityType = 'FA' WHERE TableName IN ('A_Asset', 'A_Depreciation_Workfile');
CREATE OR REPLACE VIEW rvaj_fixedasset_depr_pending AS
SELECT w.AD_Client_ID, w.AD_Org_ID, w.A_Asset_ID, a.A_Asset_Group_ID, w.PostingType,
	s.C_Period_ID AS A_Period_Start, p.C_Period_ID AS A_Period_Posted, p.Life_Period_No, w.UseLifeMonths,
	w.A_Current_Period, w.A_Asset_Cost, w.A_Salvage_Value, w.A_Accumulated_Depr, w.AJ_RemainingPeriods
FROM A_Depreciation_Workfile w
JOIN A_Asset a ON a.A_Asset_ID = w.A_Asset_ID
JOIN C_Period s ON s.AD_Client_ID = w.AD_Client_ID AND s.PeriodType = 'S'
	AND a.AssetServiceDate BETWEEN s.StartDate AND s.EndDate
JOIN LATERAL (SELECT cp.C_Period_ID, row_number() OVER (ORDER BY cp.StartDate) AS Life_Period_No
	FROM C_Period cp WHERE cp.AD_Client_ID = w.AD_Client_ID AND cp.PeriodType = 'S' AND cp.StartDate >= s.StartDate) p
	ON p.Life_Period_No > w.A_Current_Period AND p.Life_Period_No <= w.A_Current_Period + w.AJ_RemainingPeriods
WHERE w.IsActive = 'Y' AND a.IsActive = 'Y';
COMMENT ON VIEW rvaj_fixedasset_depr_pending IS 'One row per asset, posting type and pending period. The asset''s '
	'life starts with the period of its service date (life period 1); the workfile''s A_Current_Period counts the life '
	'periods already depreciated, so the pending periods are the ones after it, as many as its AJ_RemainingPeriods.';
-- The depreciation document's base type FDP, posted by Doc_FixedAssetDepreciation (DocFactory finds the
-- class by the table's base type), and its periods of client 11, open like the other base types.
INSERT INTO C_DocBaseType (C_DocBaseType_ID, AD_Client_ID, AD_Org_ID, DocBaseType, Name, AD_Table_ID,
	AccountingClassname, IsDefault, EntityType)
SELECT ad_next_id('C_DocBaseType'), 0, 0, 'FDP', 'Fixed Asset Depreciation', t.AD_Table_ID,
	'org.telnolia.acct.Doc_FixedAssetDepreciation', 'Y', 'AJ'
FROM AD_Table t WHERE t.TableName = 'AJ_FixedAssetProcess'
AND NOT EXISTS (SELECT 1 FROM C_DocBaseType WHERE DocBaseType = 'FDP');
INSERT INTO C_PeriodControl (C_PeriodControl_ID, AD_Client_ID, C_Period_ID, DocBaseType, PeriodStatus, PeriodAction, Processing)
SELECT ad_next_id('C_PeriodControl'), p.AD_Client_ID, p.C_Period_ID, 'FDP', 'O', 'N', 'N' FROM C_Period p
WHERE p.AD_Client_ID = 11 AND NOT EXISTS (SELECT 1 FROM C_PeriodControl c WHERE c.C_Period_ID = p.C_Period_ID AND c.DocBaseType = 'FDP');

-- ---------------------------------------------------------------------------------------------
-- Collection mail (CollectionMailAutomation, CollectionMailDraftService, CollectionFollowUpService,
-- CollectionMailConfigurationService): each run's batch (stored under client 0, one scheduled batch
-- per day), the drafts (one per batch, client, org, partner and pattern), the follow-ups a sent mail
-- records, the company's JSON configuration, the partner contacts mailed, and the follow-up form
-- the pass authorizes with, granted to the stand-in roles
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS AJC_CollectionMailBatch (
	AJC_CollectionMailBatch_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	Batch_UUID varchar(36) NOT NULL UNIQUE, Run_Mode varchar(20), Occurrence_Date date, Status varchar(20),
	AD_Scheduler_ID integer, Actor_User_ID integer, Actor_Role_ID integer,
	Draft_Count integer DEFAULT 0, Sent_Count integer DEFAULT 0, Failed_Count integer DEFAULT 0,
	Uncertain_Count integer DEFAULT 0, Detail varchar(2000)
);
CREATE UNIQUE INDEX IF NOT EXISTS AJC_CollectionMailBatch_Scheduled ON AJC_CollectionMailBatch (Occurrence_Date)
	WHERE Run_Mode = 'SCHEDULED';
SELECT ad_register_table('AJC_CollectionMailBatch', '6');
CREATE TABLE IF NOT EXISTS AJC_CollectionMailDraft (
	AJC_CollectionMailDraft_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	C_BPartner_ID integer NOT NULL, Batch_UUID varchar(36) NOT NULL, Draft_UUID varchar(36) NOT NULL UNIQUE,
	Pattern_ID varchar(60) NOT NULL, Include_Future char(1) DEFAULT 'N', Status varchar(20),
	To_Address varchar(2000), Cc_Address varchar(2000), Bcc_Address varchar(2000), Subject varchar(255),
	Html_Body text, Snapshot_Hash varchar(64), Snapshot_Data text, Snapshot_At timestamp, PIA_Status varchar(60),
	MessageID varchar(255), Detail varchar(2000), Claim_Token varchar(36), Claimed_At timestamp,
	UNIQUE (Batch_UUID, AD_Client_ID, AD_Org_ID, C_BPartner_ID, Pattern_ID)
);
SELECT ad_register_table('AJC_CollectionMailDraft', '3');
CREATE TABLE IF NOT EXISTS AJC_BusinessFollowUp (
	AJC_BusinessFollowUp_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AD_User_ID integer, track_type varchar(10), C_Invoice_ID integer, C_BPartner_ID integer,
	event_type varchar(10), contact_type varchar(10), next_followup_at timestamp, observations varchar(2000)
);
SELECT ad_register_table('AJC_BusinessFollowUp', '3');
ALTER TABLE AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CollectionMailConfiguration text;
SELECT ad_register_table('AJ_ClientCustomization', '6');
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS AJ_IsCollectionUser char(1) DEFAULT 'N';
SELECT ad_register_table('AD_User', '7');
-- Under the names the services check the dictionary for.
UPDATE AD_Element SET ColumnName = v.n, Name = v.n, PrintName = v.n
FROM (VALUES ('CollectionMailConfiguration'), ('AJ_IsCollectionUser')) v(n) WHERE lower(ColumnName) = lower(v.n);
UPDATE AD_Column SET ColumnName = v.n, Name = v.n
FROM (VALUES ('CollectionMailConfiguration'), ('AJ_IsCollectionUser')) v(n) WHERE lower(ColumnName) = lower(v.n);
-- The follow-up's observations keep their lower-case name on an element of their own (the element
-- Observations is spelled capitalized for other tables).
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT ad_next_id('AD_Element'), 'AJC_FollowUpObservations', 'observations', 'observations', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Element WHERE ColumnName = 'AJC_FollowUpObservations');
UPDATE AD_Column SET ColumnName = 'observations', Name = 'observations',
	AD_Element_ID = (SELECT AD_Element_ID FROM AD_Element WHERE ColumnName = 'AJC_FollowUpObservations')
WHERE lower(ColumnName) = 'observations' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'AJC_BusinessFollowUp');
INSERT INTO AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
SELECT ad_next_id('AD_Form'), 'Invoice business follow-up', 'org.telnolia.apps.form.WInvoiceBusinessFollowUp', '3', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Form WHERE Classname = 'org.telnolia.apps.form.WInvoiceBusinessFollowUp');
INSERT INTO AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM AD_Form f, AD_Role r
WHERE f.Classname = 'org.telnolia.apps.form.WInvoiceBusinessFollowUp' AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);
-- The System template of the collection summary mail, the one a company falls back to (its tables and
-- totals are filled by CollectionSummaryMailService).
INSERT INTO R_MailText (R_MailText_ID, AD_Client_ID, AD_Org_ID, Name, IsHtml, MailHeader, MailText)
SELECT ad_next_id('R_MailText'), 0, 0, 'Resumen de cobranza', 'Y', 'Estado de cuenta de {cliente}',
	'<p>Estimado(a) {contacto}:</p><p>{empresa} le informa el estado de sus documentos.</p>{tabla_vencidas}{tabla_por_vencer}{totales}'
WHERE NOT EXISTS (SELECT 1 FROM R_MailText WHERE AD_Client_ID = 0 AND Name = 'Resumen de cobranza');
INSERT INTO EKT_MailTemplateBinding (EKT_MailTemplateBinding_ID, AD_Client_ID, OriginType, OriginKey, R_MailText_ID)
SELECT ad_next_id('EKT_MailTemplateBinding'), 0, 'COLLECTION', 'SUMMARY', m.R_MailText_ID FROM R_MailText m
WHERE m.AD_Client_ID = 0 AND m.Name = 'Resumen de cobranza'
	AND NOT EXISTS (SELECT 1 FROM EKT_MailTemplateBinding WHERE OriginType = 'COLLECTION' AND OriginKey = 'SUMMARY');

-- Promotions (org.telnolia.promotion.PromotionService): a promotion's columns on M_DiscountSchema and its rules'
-- product type on M_DiscountSchemaLine, the rules' requirements (key AJC_DiscountSchemaReq_ID, with its sequence),
-- and the window on them that the service resolves and grants role 102 through.
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT ad_next_id('AD_Element'), n, n, n, 'U'
FROM (VALUES ('AJC_CouponCode'), ('AJC_FinalPrice'), ('AJC_PromotionMode'), ('AJC_AutoPromote'), ('AJC_SuggestPromotion'),
	('AJC_Priority'), ('AJC_MinimumAmt'), ('AJC_MaximumAmt'), ('AJC_IsCumulative'), ('AJC_ProductType'),
	('AJC_DiscountSchemaReq_ID')) e(n)
WHERE NOT EXISTS (SELECT 1 FROM AD_Element x WHERE lower(x.ColumnName) = lower(e.n));
ALTER TABLE M_DiscountSchema ADD COLUMN IF NOT EXISTS ValidTo timestamp, ADD COLUMN IF NOT EXISTS AJC_CouponCode varchar(60),
	ADD COLUMN IF NOT EXISTS AJC_FinalPrice numeric, ADD COLUMN IF NOT EXISTS AJC_PromotionMode varchar(1),
	ADD COLUMN IF NOT EXISTS AJC_AutoPromote char(1) DEFAULT 'N', ADD COLUMN IF NOT EXISTS AJC_SuggestPromotion char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS AJC_Priority integer DEFAULT 0, ADD COLUMN IF NOT EXISTS AJC_MinimumAmt numeric,
	ADD COLUMN IF NOT EXISTS AJC_MaximumAmt numeric, ADD COLUMN IF NOT EXISTS AJC_IsCumulative char(1) DEFAULT 'N';
ALTER TABLE M_DiscountSchemaLine ADD COLUMN IF NOT EXISTS AJC_ProductType varchar(1);
CREATE TABLE IF NOT EXISTS AJC_DiscountSchemaRequirement (
	AJC_DiscountSchemaReq_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	M_DiscountSchemaLine_ID integer NOT NULL, M_Product_ID integer, ProductType varchar(1), Qty numeric, SeqNo integer
);
SELECT ad_register_table(t, '3') FROM unnest(ARRAY['M_DiscountSchema', 'M_DiscountSchemaLine', 'AJC_DiscountSchemaRequirement']) t;
UPDATE AD_Column SET IsKey = 'Y', IsParent = 'N', AD_Reference_ID = 13 WHERE ColumnName = 'AJC_DiscountSchemaReq_ID';
SELECT ad_table_sequence('AJC_DiscountSchemaRequirement');
SELECT ad_register_window('AJC_DiscountSchemaRequirement');

-- The request groups and the product categories/subcategories EKCallout.setGroup names by id (107 Repuestos, 108 Venta,
-- 109 Mantenciones - KM; each category and subcategory named after the group its pair gives).
INSERT INTO adempiere.R_Group (R_Group_ID, AD_Client_ID, AD_Org_ID, Name)
VALUES (107, 11, 0, 'Repuestos'), (108, 11, 0, 'Venta'), (109, 11, 0, 'Mantenciones - KM');
INSERT INTO adempiere.M_Product_Group (M_Product_Group_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault)
SELECT c.id, 11, 0, c.id::varchar, g.Name, 'N' FROM adempiere.R_Group g JOIN (VALUES (1000493, 109), (1000002, 109),
	(1000495, 107), (1000496, 108), (1000497, 108), (1000006, 108), (1000499, 107), (1000500, 107), (1000501, 107)) c(id, grp)
	ON c.grp = g.R_Group_ID;
INSERT INTO adempiere.M_Product_Class (M_Product_Class_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault)
SELECT c.id, 11, 0, c.id::varchar, g.Name, 'N' FROM adempiere.R_Group g JOIN (VALUES (1000470, 109), (1000002, 109),
	(1000472, 107), (1000471, 108), (1000473, 108), (1000474, 108), (1000475, 107), (1000476, 107), (1000477, 107)) c(id, grp)
	ON c.grp = g.R_Group_ID;

-- M_Production.Processing: 3.9.4's table lacks it, yet Doc's posting lock and the accounting batches set and read it.
ALTER TABLE M_Production ADD COLUMN IF NOT EXISTS Processing char(1) DEFAULT 'N';
SELECT ad_register_table('M_Production', '3');
