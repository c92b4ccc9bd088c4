-- Tables, views and dictionary rows of the workshop, cost review, cost management and regression
-- ledger parts (org.telnolia.workshop, costreview, costmanagement, regression).

-- Element (proper-case column name) of every column below, so the dictionary rows registered from the
-- live tables carry the names the code reads.
INSERT INTO adempiere.AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT adempiere.ad_next_id('AD_Element'), e.name, e.name, e.name, 'U'
FROM (VALUES
	('AJ_TestFlow_ID'),
	('AD_Client_ID'),
	('AD_Org_ID'),
	('IsActive'),
	('Created'),
	('CreatedBy'),
	('Updated'),
	('UpdatedBy'),
	('UUID'),
	('Value'),
	('Name'),
	('Description'),
	('VersionNo'),
	('IsPublished'),
	('FlowDefinition'),
	('MailMode'),
	('TestRecipient'),
	('SiiMode'),
	('AJ_TestRun_ID'),
	('AD_User_ID'),
	('AD_Role_ID'),
	('RunKey'),
	('Status'),
	('SelectionSnapshot'),
	('EnvironmentKey'),
	('AuthorizationStamp'),
	('StartedAt'),
	('FinishedAt'),
	('Summary'),
	('ErrorMessage'),
	('AJ_TestResult_ID'),
	('FlowValue'),
	('StepKey'),
	('Expected'),
	('Actual'),
	('Detail'),
	('AJ_TestDocument_ID'),
	('AD_Table_ID'),
	('Record_ID'),
	('DocumentRole'),
	('DocumentNo'),
	('Metadata'),
	('ExternalState'),
	('CreatedAt'),
	('AJ_Brand_ID'),
	('AJ_Flavor_ID'),
	('AJ_WorkshopConfig_ID'),
	('WorkshopOrg_ID'),
	('C_BP_Group_ID'),
	('C_Country_ID'),
	('C_Region_ID'),
	('C_City_ID'),
	('C_DocType_ID'),
	('ConsumptionDocType_ID'),
	('SalesInvoiceDocType_ID'),
	('M_Warehouse_ID'),
	('M_PriceList_ID'),
	('C_Charge_ID'),
	('SalesCharge_ID'),
	('C_UOM_ID'),
	('M_Product_ID'),
	('AJ_BaseLaborRate'),
	('AJ_HideReceptionStandardJob'),
	('AJ_OrderOrangeDays'),
	('AJ_OrderRedDays'),
	('AJ_WorkshopStage_ID'),
	('SeqNo'),
	('AJ_WorkshopVehicle_ID'),
	('VIN'),
	('Brand'),
	('Model'),
	('ModelYear'),
	('Color'),
	('C_BPartner_ID'),
	('AJ_WorkshopOrder_ID'),
	('DateDoc'),
	('DatePromised'),
	('KmReading'),
	('InternalComments'),
	('WorkshopStatus'),
	('IsApproved'),
	('IsDelivered'),
	('C_Invoice_ID'),
	('VehicleSnapshot'),
	('ClientSnapshot'),
	('AJ_VehicleInspection'),
	('AJ_WorkshopActivity_ID'),
	('SubArea'),
	('SubActivity'),
	('Area'),
	('StandardHours'),
	('IsDone'),
	('Qty'),
	('PriceActual'),
	('AJ_WorkshopMaterial_ID'),
	('QtyPlanned'),
	('QtyUsed'),
	('M_Locator_ID'),
	('M_AttributeSetInstance_ID'),
	('IsConsumed'),
	('M_InventoryLine_ID'),
	('M_RequisitionLine_ID'),
	('AJ_WorkshopJob_ID'),
	('Category'),
	('AJ_WorkshopJobLine_ID'),
	('MaterialName'),
	('AJ_WorkshopEvent_ID'),
	('AD_Ref_List_ID'),
	('AD_Language'),
	('IsTranslated'),
	('AJ_CostReviewRun_ID'),
	('DateFrom'),
	('DateTo'),
	('ReviewMode'),
	('AccessStamp'),
	('AIModel'),
	('ElapsedMs'),
	('DetectionMs'),
	('AJ_CostReviewMonth_ID'),
	('ScopeKey'),
	('DateAcct'),
	('ValidLines'),
	('SkippedLines'),
	('Evidence'),
	('Margin'),
	('RulesVersion'),
	('AverageCost'),
	('ClosingCost'),
	('CostSamples'),
	('CostVariance'),
	('MaximumCost'),
	('MinimumCost'),
	('SalesAmt'),
	('ShipmentCost'),
	('C_AcctSchema_ID'),
	('M_CostType_ID'),
	('AJ_CostReviewIssue_ID'),
	('IssueType'),
	('SourceTable'),
	('ActualValue'),
	('ReferenceValue'),
	('PercentChange'),
	('IsResolved'),
	('AnalysisStatus'),
	('CorrectionStatus'),
	('CorrectionNote'),
	('ClaimUUID'),
	('ClaimedAt'),
	('ContextHash'),
	('AnalysisMs'),
	('CorrectionMs'),
	('Diagnosis'),
	('SuggestedAction'),
	('AJ_CostReviewHistory_ID'),
	('EventType'),
	('AfterData'),
	('BeforeData'),
	('AJ_CostReviewCase_ID'),
	('RequestedAt'),
	('AnalyzedAt'),
	('AnalyzedBy'),
	('FinishedBy'),
	('IssueDate'),
	('Reason'),
	('RequestedBy'),
	('ReviewedThrough'),
	('SeenAt'),
	('SeenBy'),
	('AJ_CostReviewAnalystRole_ID'),
	('AJ_CostReviewRule_ID'),
	('RuleText'),
	('IsAIContext'),
	('UOMSymbol'),
	('PrintName'),
	('DocumentNote'),
	('IsTaxExempt'),
	('EK_SiiCode'),
	('EK_IncomeStatement'),
	('IsCostReviewEnabled'),
	('CostReviewMonths'),
	('CostReviewCostPct'),
	('CostReviewMarginPct'),
	('CostReviewProductionPct'),
	('CostReviewMinHistory'),
	('CostReviewMaxCases'),
	('CostReviewMaxProducts'),
	('CostReviewTimeout'),
	('CostReviewModel_ID'),
	('IsCostReviewAutoCorrect'),
	('IsCostReviewMissingCost'),
	('IsCostReviewAutoAnalyze'),
	('IsCostReviewIncludePending'),
	('AJ_IsCostReviewExcluded')) e(name)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Element x WHERE lower(x.ColumnName) = lower(e.name));
UPDATE adempiere.AD_Element x SET ColumnName = e.name, Name = e.name, PrintName = e.name
FROM (VALUES ('Area'), ('Detail'), ('EnvironmentKey'), ('ErrorMessage'), ('ExternalState'), ('FinishedAt'),
	('FinishedBy'), ('RequestedBy'), ('CorrectionMs')) e(name)
WHERE lower(x.ColumnName) = lower(e.name) AND x.ColumnName = lower(x.ColumnName);

-- Regression ledger
CREATE TABLE adempiere.AJ_TestFlow (
    AJ_TestFlow_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(120) NOT NULL,
    Name varchar(255) NOT NULL,
    Description varchar(2000),
    VersionNo numeric(10) NOT NULL DEFAULT 1,
    IsPublished char(1) NOT NULL DEFAULT 'N',
    FlowDefinition text,
    MailMode varchar(20),
    TestRecipient varchar(255),
    SiiMode varchar(20)
);
SELECT adempiere.ad_register_table('AJ_TestFlow', '3');

CREATE TABLE adempiere.AJ_TestRun (
    AJ_TestRun_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AD_User_ID numeric(10),
    AD_Role_ID numeric(10),
    AJ_TestFlow_ID numeric(10) NOT NULL,
    RunKey varchar(36) NOT NULL,
    Status varchar(20) NOT NULL,
    SelectionSnapshot text,
    EnvironmentKey varchar(64),
    AuthorizationStamp text,
    StartedAt timestamp,
    FinishedAt timestamp,
    Summary text,
    ErrorMessage text
);
SELECT adempiere.ad_register_table('AJ_TestRun', '3');

CREATE TABLE adempiere.AJ_TestResult (
    AJ_TestResult_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AD_User_ID numeric(10),
    AD_Role_ID numeric(10),
    AJ_TestRun_ID numeric(10) NOT NULL,
    FlowValue varchar(120),
    Status varchar(20) NOT NULL,
    StepKey varchar(120),
    Expected text,
    Actual text,
    Detail text,
    Summary text,
    StartedAt timestamp,
    FinishedAt timestamp
);
SELECT adempiere.ad_register_table('AJ_TestResult', '3');

CREATE TABLE adempiere.AJ_TestDocument (
    AJ_TestDocument_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AD_User_ID numeric(10),
    AD_Role_ID numeric(10),
    AJ_TestRun_ID numeric(10) NOT NULL,
    AJ_TestResult_ID numeric(10),
    AD_Table_ID numeric(10) NOT NULL,
    Record_ID numeric(10) NOT NULL,
    DocumentRole varchar(20) NOT NULL,
    DocumentNo varchar(120),
    Metadata text,
    ExternalState varchar(20) NOT NULL DEFAULT 'BLOCKED',
    CreatedAt timestamp
);
SELECT adempiere.ad_register_table('AJ_TestDocument', '3');

-- Workshop (taller): configuration, stages, brand/model catalogue, vehicles, orders, activities,
-- materials, standard jobs and the order's event log.
CREATE TABLE adempiere.AJ_Brand (
    AJ_Brand_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(60) NOT NULL,
    Name varchar(120) NOT NULL,
    Description varchar(255)
);
SELECT adempiere.ad_register_table('AJ_Brand', '3');

CREATE TABLE adempiere.AJ_Flavor (
    AJ_Flavor_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(40) NOT NULL,
    Name varchar(120) NOT NULL,
    Description varchar(255),
    AJ_Brand_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_Flavor', '3');
-- Their maintenance windows: a role creates brands and models from the intake only where it may open one.
SELECT adempiere.ad_register_window('AJ_Brand');
SELECT adempiere.ad_register_window('AJ_Flavor');

CREATE TABLE adempiere.AJ_WorkshopConfig (
    AJ_WorkshopConfig_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Name varchar(120),
    WorkshopOrg_ID numeric(10),
    C_BP_Group_ID numeric(10),
    C_Country_ID numeric(10),
    C_Region_ID numeric(10),
    C_City_ID numeric(10),
    C_DocType_ID numeric(10),
    ConsumptionDocType_ID numeric(10),
    SalesInvoiceDocType_ID numeric(10),
    M_Warehouse_ID numeric(10),
    M_PriceList_ID numeric(10),
    C_Charge_ID numeric(10),
    SalesCharge_ID numeric(10),
    C_UOM_ID numeric(10),
    M_Product_ID numeric(10),
    AJ_BaseLaborRate numeric,
    AJ_HideReceptionStandardJob char(1) DEFAULT 'N',
    AJ_OrderOrangeDays numeric(10),
    AJ_OrderRedDays numeric(10)
);
SELECT adempiere.ad_register_table('AJ_WorkshopConfig', '3');

CREATE TABLE adempiere.AJ_WorkshopStage (
    AJ_WorkshopStage_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(20) NOT NULL,
    Name varchar(120) NOT NULL,
    Description varchar(255),
    SeqNo numeric(10) NOT NULL DEFAULT 0,
    AD_User_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_WorkshopStage', '3');

CREATE TABLE adempiere.AJ_WorkshopVehicle (
    AJ_WorkshopVehicle_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(40),
    VIN varchar(40),
    Brand varchar(120),
    Model varchar(120),
    ModelYear numeric(10),
    Color varchar(60),
    C_BPartner_ID numeric(10),
    AJ_Brand_ID numeric(10),
    AJ_Flavor_ID numeric(10),
    Description varchar(255)
);
SELECT adempiere.ad_register_table('AJ_WorkshopVehicle', '3');

CREATE TABLE adempiere.AJ_WorkshopOrder (
    AJ_WorkshopOrder_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    DocumentNo varchar(30),
    AJ_WorkshopVehicle_ID numeric(10),
    C_BPartner_ID numeric(10),
    DateDoc timestamp,
    DatePromised timestamp,
    KmReading numeric(10),
    Description varchar(2000),
    InternalComments varchar(2000),
    WorkshopStatus varchar(20) NOT NULL DEFAULT 'R',
    IsApproved char(1) NOT NULL DEFAULT 'N',
    IsDelivered char(1) NOT NULL DEFAULT 'N',
    M_Warehouse_ID numeric(10),
    M_PriceList_ID numeric(10),
    M_Product_ID numeric(10),
    C_UOM_ID numeric(10),
    C_Charge_ID numeric(10),
    SalesCharge_ID numeric(10),
    C_Invoice_ID numeric(10),
    VehicleSnapshot text,
    ClientSnapshot text,
    AD_User_ID numeric(10),
    AJ_VehicleInspection jsonb
);
SELECT adempiere.ad_register_table('AJ_WorkshopOrder', '3');

CREATE TABLE adempiere.AJ_WorkshopActivity (
    AJ_WorkshopActivity_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_WorkshopOrder_ID numeric(10) NOT NULL,
    Name varchar(255),
    SubArea varchar(120),
    SubActivity varchar(255),
    Area varchar(120),
    AD_User_ID numeric(10),
    StandardHours numeric NOT NULL DEFAULT 0,
    IsDone char(1) NOT NULL DEFAULT 'N',
    M_Product_ID numeric(10),
    Qty numeric,
    PriceActual numeric
);
SELECT adempiere.ad_register_table('AJ_WorkshopActivity', '3');

CREATE TABLE adempiere.AJ_WorkshopMaterial (
    AJ_WorkshopMaterial_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_WorkshopActivity_ID numeric(10) NOT NULL,
    M_Product_ID numeric(10),
    Description varchar(255),
    QtyPlanned numeric NOT NULL DEFAULT 0,
    QtyUsed numeric NOT NULL DEFAULT 0,
    M_Locator_ID numeric(10),
    M_AttributeSetInstance_ID numeric(10),
    IsConsumed char(1) NOT NULL DEFAULT 'N',
    M_InventoryLine_ID numeric(10),
    M_RequisitionLine_ID numeric(10),
    C_BPartner_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_WorkshopMaterial', '3');

CREATE TABLE adempiere.AJ_WorkshopJob (
    AJ_WorkshopJob_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Name varchar(255) NOT NULL,
    Value varchar(60),
    Category varchar(120),
    Area varchar(120),
    M_Product_ID numeric(10),
    StandardHours numeric
);
SELECT adempiere.ad_register_table('AJ_WorkshopJob', '3');

CREATE TABLE adempiere.AJ_WorkshopJobLine (
    AJ_WorkshopJobLine_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_WorkshopJob_ID numeric(10) NOT NULL,
    Name varchar(255),
    SubArea varchar(120),
    SubActivity varchar(255),
    Area varchar(120),
    MaterialName varchar(255),
    M_Product_ID numeric(10),
    StandardHours numeric,
    PriceActual numeric,
    SeqNo numeric(10)
);
SELECT adempiere.ad_register_table('AJ_WorkshopJobLine', '3');

CREATE TABLE adempiere.AJ_WorkshopEvent (
    AJ_WorkshopEvent_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_WorkshopOrder_ID numeric(10) NOT NULL,
    Description varchar(2000)
);
SELECT adempiere.ad_register_table('AJ_WorkshopEvent', '3');

-- Core tables: the workshop order that an invoice and its lines bill.
ALTER TABLE adempiere.C_Invoice ADD COLUMN IF NOT EXISTS AJ_WorkshopOrder_ID numeric(10);
SELECT adempiere.ad_register_table('C_Invoice', '1');
ALTER TABLE adempiere.C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_WorkshopActivity_ID numeric(10);
ALTER TABLE adempiere.C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_WorkshopMaterial_ID numeric(10);
SELECT adempiere.ad_register_table('C_InvoiceLine', '1');
-- The sales invoice type the workshop bills with: its SII code and whether it is exempt.
ALTER TABLE adempiere.C_DocType ADD COLUMN IF NOT EXISTS IsTaxExempt char(1) DEFAULT 'N';
ALTER TABLE adempiere.C_DocType ADD COLUMN IF NOT EXISTS EK_SiiCode varchar(10);
SELECT adempiere.ad_register_table('C_DocType', '6');
-- Tax lookup of an invoice line joins C_BPartner.AD_OrgBP_ID to an organisation id: numeric as in
-- ADempiere's own schema.
ALTER TABLE adempiere.C_BPartner ALTER COLUMN AD_OrgBP_ID TYPE numeric(10) USING NULLIF(AD_OrgBP_ID::text, '')::numeric;
-- The unit of an internal-use line, set from the workshop order's unit.
ALTER TABLE adempiere.M_InventoryLine ADD COLUMN IF NOT EXISTS C_UOM_ID numeric(10);
SELECT adempiere.ad_register_table('M_InventoryLine', '1');

SELECT adempiere.ad_register_validator('org.telnolia.workshop.WorkshopStageValidator', 100);

-- The forms whose access the workshop, cost review and cost management services check (their
-- web classes are not in this repository), read-write for the client's administrator role.
INSERT INTO adempiere.AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType, IsBetaFunctionality)
SELECT adempiere.ad_next_id('AD_Form'), f.Name, f.Classname, '3', 'U', 'N'
FROM (VALUES ('Taller', 'org.telnolia.workshop.web.WorkshopForm'),
	('Taller - Equipo', 'org.telnolia.workshop.web.WorkshopTeamForm'),
	('Monitor de costos', 'org.telnolia.apps.form.WCostReview'),
	('Gestión de costos', 'org.telnolia.apps.form.WCostManagement')) f(Name, Classname);
INSERT INTO adempiere.AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT f.AD_Form_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Form f
WHERE f.Classname IN ('org.telnolia.workshop.web.WorkshopForm', 'org.telnolia.workshop.web.WorkshopTeamForm',
	'org.telnolia.apps.form.WCostReview', 'org.telnolia.apps.form.WCostManagement');

-- ADempiere windows (seed ids) over the documents and master data the workshop reads and writes;
-- its services grant access to a record through the role's access to a window showing it.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
SELECT w.id, w.name, 'T', w.sotrx, 'D', 'N', 'N'
FROM (VALUES (123, 'Business Partner', 'Y'), (139, 'Warehouse & Locators', 'Y'), (140, 'Product', 'Y'),
	(143, 'Sales Order', 'Y'), (167, 'Invoice (Customer)', 'Y'), (181, 'Purchase Order', 'N'),
	(322, 'Requisition', 'N'), (341, 'Internal Use Inventory', 'N'), (146, 'Price List', 'Y'),
	(120, 'Unit of Measure', 'Y'), (161, 'Charge', 'Y'), (135, 'Document Type', 'Y'),
	(117, 'Calendar Year and Period', 'Y'), (169, 'Shipment (Customer)', 'Y'), (162, 'Accounting Fact Details', 'Y'),
	(125, 'Accounting Schema', 'Y'), (344, 'Product Costs', 'Y'), (191, 'Production', 'Y'), (223, 'Material Transactions', 'Y'),
	(109, 'Client', 'Y'), (326, 'Cost Type', 'Y'), (144, 'Product Category', 'Y'), (137, 'Tax Rate', 'Y'),
	(116, 'Currency Rate', 'Y')) w(id, name, sotrx)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window x WHERE x.AD_Window_ID = w.id);
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType,
	IsSingleRow, IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT adempiere.ad_next_id('AD_Tab'), w.id, t.AD_Table_ID, t.TableName, 10, 0, 'D', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM (VALUES (123, 'C_BPartner'), (139, 'M_Warehouse'), (140, 'M_Product'), (143, 'C_Order'),
	(167, 'C_Invoice'), (181, 'C_Order'), (322, 'M_Requisition'), (341, 'M_Inventory'), (146, 'M_PriceList'),
	(120, 'C_UOM'), (161, 'C_Charge'), (135, 'C_DocType'), (117, 'C_Calendar'), (169, 'M_InOut'),
	(162, 'Fact_Acct'), (125, 'C_AcctSchema'), (344, 'M_CostDetail'), (191, 'M_Production'), (223, 'M_Transaction'),
	(109, 'AD_Client'), (326, 'M_CostType'), (144, 'M_Product_Category'), (137, 'C_Tax'), (116, 'C_Conversion_Rate'))
	w(id, tablename)
JOIN adempiere.AD_Table t ON t.TableName = w.tablename;
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT w.AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window w
WHERE w.AD_Window_ID IN (109, 116, 117, 120, 123, 125, 135, 137, 139, 140, 143, 144, 146, 161, 162, 167, 169, 181, 191, 223, 322,
	326, 341, 344)
ON CONFLICT DO NOTHING;
-- Each table's own (sales) and purchase window, as in ADempiere's dictionary.
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.id, PO_Window_ID = w.po
FROM (VALUES ('C_BPartner', 123, NULL), ('M_Warehouse', 139, NULL), ('M_Product', 140, NULL),
	('C_Order', 143, 181), ('C_OrderLine', 143, 181), ('C_Invoice', 167, 183), ('C_InvoiceLine', 167, 183),
	('M_Requisition', 322, NULL), ('M_Inventory', 341, NULL), ('M_InventoryLine', 341, NULL),
	('M_PriceList', 146, NULL), ('C_UOM', 120, NULL), ('C_Charge', 161, NULL), ('C_DocType', 135, NULL),
	('C_Calendar', 117, NULL), ('C_Year', 117, NULL), ('C_Period', 117, NULL),
	('C_PeriodControl', 117, NULL), ('M_InOut', 169, 184), ('M_InOutLine', 169, 184), ('Fact_Acct', 162, NULL),
	('C_AcctSchema', 125, NULL), ('M_CostDetail', 344, NULL), ('M_Production', 191, NULL), ('M_ProductionLine', 191, NULL),
	('M_Transaction', 223, NULL), ('M_Locator', 139, NULL), ('AD_Client', 109, NULL), ('AD_ClientInfo', 109, NULL),
	('M_CostType', 326, NULL), ('M_Product_Category', 144, NULL), ('M_Product_Category_Acct', 144, NULL),
	('C_Tax', 137, NULL), ('C_Conversion_Rate', 116, NULL), ('C_ConversionType', 116, NULL)) w(tablename, id, po)
WHERE t.TableName = w.tablename;

-- The regression tests window (catalogue, runs and their documents), read-write for the
-- administrator role: the ledger lets only such roles run tests.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
VALUES (adempiere.ad_next_id('AD_Window'), 'Pruebas de regresión', 'M', 'Y', 'U', 'N', 'N', 'a6159360-2c46-43ad-9132-5f163f1697bd');
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType,
	IsSingleRow, IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT adempiere.ad_next_id('AD_Tab'), w.AD_Window_ID, t.AD_Table_ID, t.TableName, s.seq, s.lvl, 'U', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM adempiere.AD_Window w, (VALUES ('AJ_TestFlow', 10, 0), ('AJ_TestRun', 20, 1), ('AJ_TestResult', 30, 2),
	('AJ_TestDocument', 40, 2)) s(tablename, seq, lvl)
JOIN adempiere.AD_Table t ON t.TableName = s.tablename
WHERE w.UUID = 'a6159360-2c46-43ad-9132-5f163f1697bd';
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window WHERE UUID = 'a6159360-2c46-43ad-9132-5f163f1697bd';

-- ADempiere's Open/Close Period process: the cost management form closes and reopens months only for
-- roles with access to it.
SELECT adempiere.ad_register_process('C_Period_Process', 'org.compiere.process.PeriodStatus', 'Open/Close Period');

-- Cost management: the saved monthly reconciliation per client, organisation, user, role and year.
CREATE TABLE adempiere.AJCM_ReconciliationRun (
    ajcm_reconciliationrun_id bigserial PRIMARY KEY,
    ad_client_id integer NOT NULL,
    ad_org_id integer NOT NULL,
    ad_user_id integer NOT NULL,
    ad_role_id integer NOT NULL,
    fiscalyear integer NOT NULL,
    full_run_at timestamp,
    UNIQUE (ad_client_id, ad_org_id, ad_user_id, ad_role_id, fiscalyear)
);
CREATE TABLE adempiere.AJCM_ReconciliationMonth (
    ajcm_reconciliationrun_id bigint NOT NULL REFERENCES adempiere.AJCM_ReconciliationRun ON DELETE CASCADE,
    month_no integer NOT NULL,
    accounting_cost numeric,
    billing_cost numeric,
    transaction_cost numeric,
    calculated_at timestamp,
    purchase_accounting_cost numeric,
    purchase_capitalized_cost numeric,
    purchase_case_count integer,
    purchase_pending_count integer,
    purchase_calculated_at timestamp,
    purchase_access_stamp text,
    PRIMARY KEY (ajcm_reconciliationrun_id, month_no)
);

-- Cost of sales invoiced: each line of a completed invoice with the cost its shipment line carried,
-- and its net amount (credit notes negative) for the home desktop sales figures.
-- and its net amount (credit notes negative) for the home desktop's sales figures.
CREATE VIEW adempiere.RJC_InvoiceDetail AS
SELECT il.C_InvoiceLine_ID AS RJC_InvoiceDetail_ID, i.AD_Client_ID, i.AD_Org_ID, i.IsActive, i.Created, i.CreatedBy,
	i.Updated, i.UpdatedBy, i.C_Invoice_ID, il.C_InvoiceLine_ID, i.DocumentNo, i.C_DocType_ID, i.C_BPartner_ID,
	i.DateAcct, i.DateInvoiced, i.IsSOTrx, il.M_Product_ID, il.QtyInvoiced,
	CASE WHEN dt.DocBaseType IN ('ARC', 'APC') THEN -il.LineNetAmt ELSE il.LineNetAmt END AS CalculatedNetAmt,
	COALESCE((SELECT SUM(cd.Amt) FROM adempiere.M_CostDetail cd
		WHERE cd.M_InOutLine_ID = il.M_InOutLine_ID AND cd.M_Product_ID = il.M_Product_ID), 0) AS LineCost
FROM adempiere.C_InvoiceLine il
JOIN adempiere.C_Invoice i ON i.C_Invoice_ID = il.C_Invoice_ID
LEFT JOIN adempiere.C_DocType dt ON dt.C_DocType_ID = i.C_DocTypeTarget_ID
WHERE i.DocStatus IN ('CO', 'CL');
SELECT adempiere.ad_register_table('RJC_InvoiceDetail', '3');

-- Stock transactions with their document and the cost their cost details carried.
CREATE VIEW adempiere.rjl_transaction AS
SELECT t.M_Transaction_ID AS rjl_transaction_id, t.AD_Client_ID, t.AD_Org_ID, t.IsActive, t.Created, t.CreatedBy,
	t.Updated, t.UpdatedBy, t.M_Transaction_ID, t.M_Product_ID, t.MovementType, t.MovementDate, t.MovementQty,
	COALESCE(io.DocumentNo, inv.DocumentNo, mv.DocumentNo) AS DocumentNo,
	COALESCE(io.C_DocType_ID, inv.C_DocType_ID, mv.C_DocType_ID) AS C_DocType_ID,
	CASE WHEN COALESCE(io.DocStatus, inv.DocStatus, mv.DocStatus) IN ('VO', 'RE') THEN 'Y' ELSE 'N' END AS doc_void_y_n,
	COALESCE((SELECT SUM(cd.Amt) FROM adempiere.M_CostDetail cd WHERE cd.M_Transaction_ID = t.M_Transaction_ID), 0)
		AS product_total_cost
FROM adempiere.M_Transaction t
LEFT JOIN adempiere.M_InOutLine iol ON iol.M_InOutLine_ID = t.M_InOutLine_ID
LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID = iol.M_InOut_ID
LEFT JOIN adempiere.M_InventoryLine invl ON invl.M_InventoryLine_ID = t.M_InventoryLine_ID
LEFT JOIN adempiere.M_Inventory inv ON inv.M_Inventory_ID = invl.M_Inventory_ID
LEFT JOIN adempiere.M_MovementLine mvl ON mvl.M_MovementLine_ID = t.M_MovementLine_ID
LEFT JOIN adempiere.M_Movement mv ON mv.M_Movement_ID = mvl.M_Movement_ID;
SELECT adempiere.ad_register_table('rjl_transaction', '3');

-- The cost ledger (kardex): each cost detail with its transaction, document and running balances.
CREATE VIEW adempiere.RV_M_Transaction_Costing AS
SELECT cd.M_CostDetail_ID AS RV_M_Transaction_Costing_ID, cd.AD_Client_ID, cd.AD_Org_ID, cd.IsActive, cd.Created,
	cd.CreatedBy, cd.Updated, cd.UpdatedBy, cd.SeqNo, cd.DateAcct, t.MovementType, cd.M_Product_ID,
	cd.C_AcctSchema_ID, cd.M_CostType_ID, cd.M_CostElement_ID, cd.M_CostDetail_ID, cd.M_Transaction_ID,
	cd.CumulatedQty - cd.Qty AS BeginningQtyBalance, cd.Qty, cd.CumulatedQty AS EndingQtyBalance,
	cd.CumulatedAmt - cd.CostAmt AS BeginningBalance, cd.CostAmt, cd.CostAdjustment,
	cd.CumulatedAmt AS EndingBalance, cd.CurrentCostPrice,
	CASE WHEN cd.CumulatedQty <> 0 THEN cd.CumulatedAmt / cd.CumulatedQty END AS CalculatedAvgeCost,
	COALESCE(io.DocumentNo, inv.DocumentNo, mv.DocumentNo, pr.DocumentNo) AS DocumentNo,
	iol.M_InOut_ID, prl.M_Production_ID, invl.M_Inventory_ID, mvl.M_Movement_ID, cd.PP_Cost_Collector_ID,
	cd.C_ProjectIssue_ID
FROM adempiere.M_CostDetail cd
LEFT JOIN adempiere.M_Transaction t ON t.M_Transaction_ID = cd.M_Transaction_ID
LEFT JOIN adempiere.M_InOutLine iol ON iol.M_InOutLine_ID = cd.M_InOutLine_ID
LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID = iol.M_InOut_ID
LEFT JOIN adempiere.M_InventoryLine invl ON invl.M_InventoryLine_ID = cd.M_InventoryLine_ID
LEFT JOIN adempiere.M_Inventory inv ON inv.M_Inventory_ID = invl.M_Inventory_ID
LEFT JOIN adempiere.M_MovementLine mvl ON mvl.M_MovementLine_ID = cd.M_MovementLine_ID
LEFT JOIN adempiere.M_Movement mv ON mv.M_Movement_ID = mvl.M_Movement_ID
LEFT JOIN adempiere.M_ProductionLine prl ON prl.M_ProductionLine_ID = cd.M_ProductionLine_ID
LEFT JOIN adempiere.M_Production pr ON pr.M_Production_ID = prl.M_Production_ID;
SELECT adempiere.ad_register_table('RV_M_Transaction_Costing', '3');
UPDATE adempiere.AD_Table SET IsView = 'Y'
WHERE TableName IN ('RJC_InvoiceDetail', 'rjl_transaction', 'RV_M_Transaction_Costing');

-- The financial cost reconciliation report the form's access rests on, and the income statement
-- class of an account (list 2000016: "Costo de Venta" marks the cost of sales accounts).
SELECT adempiere.ad_register_process('rja_fincostreconciliation', NULL, 'Cuadratura financiera contable de costos');
ALTER TABLE adempiere.C_ElementValue ADD COLUMN IF NOT EXISTS EK_IncomeStatement varchar(10);
SELECT adempiere.ad_register_table('C_ElementValue', '2');
CREATE TABLE IF NOT EXISTS adempiere.AD_Ref_List_Trl (
    AD_Ref_List_ID integer NOT NULL,
    AD_Language varchar(6) NOT NULL,
    AD_Client_ID integer NOT NULL DEFAULT 0,
    AD_Org_ID integer NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy integer NOT NULL DEFAULT 0,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy integer NOT NULL DEFAULT 0,
    Name varchar(60) NOT NULL,
    Description varchar(255),
    IsTranslated char(1) NOT NULL DEFAULT 'Y',
    PRIMARY KEY (AD_Ref_List_ID, AD_Language)
);

-- Cost review monitor: runs, monthly product summaries, findings (issues) with their AI analysis and
-- correction state, their history, human review cases, analyst roles and the rules given to the AI.
CREATE TABLE adempiere.AJ_CostReviewRun (
    AJ_CostReviewRun_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(60),
    Name varchar(255),
    DateFrom timestamp,
    DateTo timestamp,
    ReviewMode varchar(10),
    Status varchar(20),
    StartedAt timestamp,
    FinishedAt timestamp,
    Summary text,
    ErrorMessage text,
    AccessStamp text,
    AIModel varchar(255),
    AD_User_ID numeric(10),
    AD_Role_ID numeric(10),
    ElapsedMs numeric,
    DetectionMs numeric,
    AnalysisMs numeric,
    CorrectionMs numeric
);
SELECT adempiere.ad_register_table('AJ_CostReviewRun', '3');

CREATE TABLE adempiere.AJ_CostReviewMonth (
    AJ_CostReviewMonth_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_CostReviewRun_ID numeric(10),
    Name varchar(255),
    ScopeKey varchar(128),
    DateAcct timestamp,
    M_Product_ID numeric(10),
    ValidLines numeric(10),
    SkippedLines numeric(10),
    Evidence text,
    Margin numeric,
    RulesVersion varchar(128),
    AccessStamp text,
    ElapsedMs numeric,
    AverageCost numeric,
    ClosingCost numeric,
    CostSamples numeric(10),
    CostVariance numeric,
    MaximumCost numeric,
    MinimumCost numeric,
    SalesAmt numeric,
    ShipmentCost numeric,
    M_Warehouse_ID numeric(10),
    M_AttributeSetInstance_ID numeric(10),
    C_AcctSchema_ID numeric(10),
    M_CostType_ID numeric(10),
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_CostReviewMonth', '3');

CREATE TABLE adempiere.AJ_CostReviewIssue (
    AJ_CostReviewIssue_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_CostReviewRun_ID numeric(10),
    Value varchar(128),
    Name varchar(255),
    IssueType varchar(60),
    SourceTable varchar(60),
    AD_Table_ID numeric(10),
    Record_ID numeric(10),
    M_Product_ID numeric(10),
    DateAcct timestamp,
    DateFrom timestamp,
    ScopeKey varchar(128),
    Description text,
    Evidence text,
    ActualValue numeric,
    ReferenceValue numeric,
    PercentChange numeric,
    AccessStamp text,
    IsResolved char(1) DEFAULT 'N',
    AnalysisStatus varchar(20),
    CorrectionStatus varchar(20),
    CorrectionNote text,
    ClaimUUID varchar(36),
    ClaimedAt timestamp,
    ContextHash varchar(128),
    AIModel varchar(255),
    AnalysisMs numeric,
    Diagnosis text,
    SuggestedAction text,
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10),
    M_Warehouse_ID numeric(10),
    M_AttributeSetInstance_ID numeric(10),
    C_AcctSchema_ID numeric(10),
    M_CostType_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_CostReviewIssue', '3');

CREATE TABLE adempiere.AJ_CostReviewHistory (
    AJ_CostReviewHistory_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_CostReviewIssue_ID numeric(10),
    AJ_CostReviewRun_ID numeric(10),
    Name varchar(255),
    Description text,
    Evidence text,
    AccessStamp text,
    EventType varchar(40),
    AfterData text,
    BeforeData text,
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10),
    ElapsedMs numeric
);
SELECT adempiere.ad_register_table('AJ_CostReviewHistory', '3');

CREATE TABLE adempiere.AJ_CostReviewCase (
    AJ_CostReviewCase_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AJ_CostReviewIssue_ID numeric(10),
    Status varchar(20),
    RequestedAt timestamp,
    AD_User_ID numeric(10),
    Description text,
    AnalyzedAt timestamp,
    AnalyzedBy numeric(10),
    FinishedAt timestamp,
    FinishedBy numeric(10),
    IssueDate timestamp,
    M_Product_ID numeric(10),
    Reason text,
    RequestedBy numeric(10),
    ReviewedThrough timestamp,
    SeenAt timestamp,
    SeenBy numeric(10),
    AD_Role_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_CostReviewCase', '3');

CREATE TABLE adempiere.AJ_CostReviewAnalystRole (
    AJ_CostReviewAnalystRole_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    AD_Role_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_CostReviewAnalystRole', '3');

CREATE TABLE adempiere.AJ_CostReviewRule (
    AJ_CostReviewRule_ID numeric(10) NOT NULL PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 11,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    UUID varchar(36),
    Value varchar(60),
    Name varchar(255),
    IssueType varchar(60),
    Description text,
    SeqNo numeric(10),
    RuleText text,
    IsAIContext char(1) DEFAULT 'Y'
);
SELECT adempiere.ad_register_table('AJ_CostReviewRule', '3');

-- The monitor's settings on the company row (a new company starts on the defaults the monitor's settings accept:
-- 6 months, 15% cost and margin, 20% production, 3 months of history, 20 cases, 10 products, 60 s, pending
-- reviews included), products excluded from the review.
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsCostReviewEnabled char(1) DEFAULT 'N';
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewMonths integer DEFAULT 6;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewCostPct numeric DEFAULT 15;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewMarginPct numeric DEFAULT 15;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewProductionPct numeric DEFAULT 20;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewMinHistory integer DEFAULT 3;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewMaxCases integer DEFAULT 20;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewMaxProducts integer DEFAULT 10;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewTimeout integer DEFAULT 60;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS CostReviewModel_ID integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsCostReviewAutoCorrect char(1) DEFAULT 'N';
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsCostReviewMissingCost char(1) DEFAULT 'N';
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsCostReviewAutoAnalyze char(1) DEFAULT 'N';
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsCostReviewIncludePending char(1) DEFAULT 'Y';
SELECT adempiere.ad_register_table('AJ_ClientCustomization', '6');
ALTER TABLE adempiere.M_Product ADD COLUMN IF NOT EXISTS AJ_IsCostReviewExcluded char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('M_Product', '3');

-- The monitor's process (run from its form; access to it lets a role run the monitor) and the System
-- process of its two weekly schedules: analysis on Saturday 01:00, correction at 03:00.
SELECT adempiere.ad_register_process('AJ_CostReview', NULL, 'Monitor de costos');
SELECT adempiere.ad_register_process('AJ_CostReviewScheduled', 'org.telnolia.process.CostReviewScheduledProcess',
	'Monitor de costos - agenda', '4');
INSERT INTO adempiere.AD_Scheduler (AD_Scheduler_ID, AD_Client_ID, AD_Org_ID, Name, AD_Process_ID, ScheduleType,
	CronPattern, KeepLogDays, Supervisor_ID, IsActive, IsIgnoreProcessingTime, Processing)
SELECT adempiere.ad_next_id('AD_Scheduler'), 0, 0, s.name, p.AD_Process_ID, 'C', s.cron, 7, 100, 'Y', 'N', 'N'
FROM adempiere.AD_Process p, (VALUES ('Monitor costos - análisis', '0 1 * * 6'),
	('Monitor costos - corrección', '0 3 * * 6')) s(name, cron)
WHERE p.Value = 'AJ_CostReviewScheduled';

-- The cost review monitor's window over its result tables, read-write for the administrator role.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
VALUES (adempiere.ad_next_id('AD_Window'), 'Monitor de costos', 'M', 'Y', 'U', 'N', 'N');
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType,
	IsSingleRow, IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT adempiere.ad_next_id('AD_Tab'), w.AD_Window_ID, t.AD_Table_ID, t.TableName, 10 * row_number() OVER (ORDER BY t.AD_Table_ID),
	0, 'U', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM adempiere.AD_Window w JOIN adempiere.AD_Table t ON t.TableName LIKE 'AJ\_CostReview%'
WHERE w.Name = 'Monitor de costos';
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.AD_Window_ID FROM adempiere.AD_Window w
WHERE w.Name = 'Monitor de costos' AND t.TableName LIKE 'AJ\_CostReview%';
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window WHERE Name = 'Monitor de costos';

-- Translations of units and document types the monitor's evidence names (ADempiere's *_Trl tables).
CREATE TABLE IF NOT EXISTS adempiere.C_UOM_Trl (
    C_UOM_ID integer NOT NULL,
    AD_Language varchar(6) NOT NULL,
    AD_Client_ID integer NOT NULL DEFAULT 0,
    AD_Org_ID integer NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy integer NOT NULL DEFAULT 0,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy integer NOT NULL DEFAULT 0,
    UOMSymbol varchar(10),
    Name varchar(60) NOT NULL,
    Description varchar(255),
    IsTranslated char(1) NOT NULL DEFAULT 'Y',
    PRIMARY KEY (C_UOM_ID, AD_Language)
);
CREATE TABLE IF NOT EXISTS adempiere.C_DocType_Trl (
    C_DocType_ID integer NOT NULL,
    AD_Language varchar(6) NOT NULL,
    AD_Client_ID integer NOT NULL DEFAULT 0,
    AD_Org_ID integer NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy integer NOT NULL DEFAULT 0,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy integer NOT NULL DEFAULT 0,
    Name varchar(60) NOT NULL,
    PrintName varchar(60),
    DocumentNote text,
    IsTranslated char(1) NOT NULL DEFAULT 'Y',
    PRIMARY KEY (C_DocType_ID, AD_Language)
);

-- The document windows whose copy action (org.compiere.model.DocumentClone) copies a document with its lines,
-- under ADempiere's tab ids, read-write for role 102: the header tabs made above and in the seed take their ids,
-- their line tabs follow (Material Receipt's lines are generated, not entered); Physical Inventory and Import
-- Loader Format as ADempiere ships them, and the company's production window (tabs 2000022/2000023). The line
-- tabs carry no where clause: the copy refuses a filtered line tab.
UPDATE adempiere.AD_Tab t SET AD_Tab_ID = v.tab, Name = v.name
FROM (VALUES (181, 'C_Order', 294, 'Purchase Order'), (183, 'C_Invoice', 290, 'Invoice'), (184, 'M_InOut', 296, 'Receipt'),
	(170, 'M_Movement', 259, 'Move'), (341, 'M_Inventory', 682, 'Internal Use'), (191, 'M_Production', 319, 'Production')) v(win, tablename, tab, name)
JOIN adempiere.AD_Table tb ON tb.TableName = v.tablename
WHERE t.AD_Window_ID = v.win AND t.AD_Table_ID = tb.AD_Table_ID AND t.TabLevel = 0;
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
VALUES (168, 'Physical Inventory', 'T', 'N', 'D', 'N', 'N', gen_random_uuid()),
	(189, 'Import Loader Format', 'M', 'Y', 'D', 'N', 'N', gen_random_uuid()),
	(adempiere.ad_next_id('AD_Window'), 'Producción', 'T', 'N', 'U', 'N', 'N', gen_random_uuid());
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow, IsInsertRecord)
SELECT v.tab, COALESCE(v.win, w.AD_Window_ID), tb.AD_Table_ID, v.name, v.seq, v.lvl, CASE WHEN v.tab < 2000000 THEN 'D' ELSE 'U' END,
	CASE WHEN v.lvl = 0 THEN 'Y' ELSE 'N' END, CASE WHEN v.tab = 297 THEN 'N' ELSE 'Y' END
FROM (VALUES (293, 181, 'C_OrderLine', 'PO Line', 20, 1), (291, 183, 'C_InvoiceLine', 'Invoice Line', 20, 1),
	(297, 184, 'M_InOutLine', 'Receipt Line', 20, 1), (260, 170, 'M_MovementLine', 'Move Line', 20, 1),
	(683, 341, 'M_InventoryLine', 'Internal Use Line', 20, 1), (255, 168, 'M_Inventory', 'Inventory Count', 10, 0),
	(256, 168, 'M_InventoryLine', 'Count Line', 20, 1), (320, 191, 'M_ProductionPlan', 'Production Plan', 20, 1),
	(321, 191, 'M_ProductionLine', 'Production Line', 30, 2), (315, 189, 'AD_ImpFormat', 'Format', 10, 0),
	(316, 189, 'AD_ImpFormat_Row', 'Format Field', 20, 1), (2000022, NULL, 'M_Production', 'Producción', 10, 0),
	(2000023, NULL, 'M_ProductionLine', 'Línea de producción', 20, 1)) v(tab, win, tablename, name, seq, lvl)
JOIN adempiere.AD_Table tb ON tb.TableName = v.tablename
LEFT JOIN adempiere.AD_Window w ON w.Name = 'Producción' AND w.EntityType = 'U';
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT w.AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window w
WHERE w.AD_Window_ID IN (168, 189) OR w.Name = 'Producción' AND w.EntityType = 'U';
