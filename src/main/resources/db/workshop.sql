-- Tables, views and dictionary rows of the workshop, cost review, cost management and regression
-- ledger parts (org.telnolia.workshop, costreview, costmanagement, regression).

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
	(117, 'Calendar Year and Period', 'Y')) w(id, name, sotrx)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window x WHERE x.AD_Window_ID = w.id);
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType,
	IsSingleRow, IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT adempiere.ad_next_id('AD_Tab'), w.id, t.AD_Table_ID, t.TableName, 10, 0, 'D', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM (VALUES (123, 'C_BPartner'), (139, 'M_Warehouse'), (140, 'M_Product'), (143, 'C_Order'),
	(167, 'C_Invoice'), (181, 'C_Order'), (322, 'M_Requisition'), (341, 'M_Inventory'), (146, 'M_PriceList'),
	(120, 'C_UOM'), (161, 'C_Charge'), (135, 'C_DocType'), (117, 'C_Calendar')) w(id, tablename)
JOIN adempiere.AD_Table t ON t.TableName = w.tablename;
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT w.AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window w
WHERE w.AD_Window_ID IN (117, 120, 123, 135, 139, 140, 143, 146, 161, 167, 181, 322, 341)
ON CONFLICT DO NOTHING;
-- Each table's own (sales) and purchase window, as in ADempiere's dictionary.
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.id, PO_Window_ID = w.po
FROM (VALUES ('C_BPartner', 123, NULL), ('M_Warehouse', 139, NULL), ('M_Product', 140, NULL),
	('C_Order', 143, 181), ('C_OrderLine', 143, 181), ('C_Invoice', 167, NULL), ('C_InvoiceLine', 167, NULL),
	('M_Requisition', 322, NULL), ('M_Inventory', 341, NULL), ('M_InventoryLine', 341, NULL),
	('M_PriceList', 146, NULL), ('C_UOM', 120, NULL), ('C_Charge', 161, NULL), ('C_DocType', 135, NULL),
	('C_Calendar', 117, NULL), ('C_Year', 117, NULL), ('C_Period', 117, NULL)) w(tablename, id, po)
WHERE t.TableName = w.tablename;

-- ADempiere's price functions (the product's own price in a price list version; BOM roll-up is not
-- kept here), used by the core pricing of the lines the workshop creates.
CREATE OR REPLACE FUNCTION adempiere.bompricestd(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceStd FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;
CREATE OR REPLACE FUNCTION adempiere.bompricelist(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceList FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;
CREATE OR REPLACE FUNCTION adempiere.bompricelimit(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceLimit FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;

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
