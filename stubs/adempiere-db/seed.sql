-- Stand-in for ADempiere's seed rows: the system, the System client (0) and one client (11) with its
-- organisation, user, role, calendar, currency and defaults, enough to log in and to save and
-- complete documents. Loaded after the generated core tables.
SET search_path TO adempiere;

INSERT INTO AD_System (AD_System_ID, Name, Version, ReleaseNo, SystemStatus, ReplicationType, IsAllowStatistics,
	IsAutoErrorReport, IsFailOnBuildDiffer, IsFailOnMissingModelValidator, IsJustMigrated, Processing)
VALUES (0, 'System', '3.9.4', '3.9.4', 'E', 'L', 'N', 'N', 'N', 'N', 'N', 'N');

INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing) VALUES
	(10, 'D', 'Dictionary', 'org.compiere.model', 'N'),
	(20, 'U', 'User maintained', NULL, 'N');

INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, IsServerEMail,
	IsPostImmediate, IsCostImmediate, IsUseBetaFunctions, IsUseASP, AutoArchive, MMPolicy,
	StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem) VALUES
	(0, 'SYSTEM', 'System', 'en_US', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'F', 'N', 'N'),
	(11, 'GardenWorld', 'GardenWorld', 'en_US', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'F', 'N', 'N');

INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary) VALUES
	(0, 0, '0', '*', 'N'),
	(11, 11, 'HQ', 'HQ', 'N');

INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Value, Name, Password, EMail, IsLoginUser,
	IsInternalUser, IsFullBPAccess, NotificationType) VALUES
	(0, 0, 0, 'System', 'System', 'System', NULL, 'N', 'Y', 'Y', 'X'),
	(100, 0, 0, 'SuperUser', 'SuperUser', 'System', 'superuser@localhost', 'Y', 'Y', 'Y', 'X');

INSERT INTO AD_Role (AD_Role_ID, AD_Client_ID, AD_Org_ID, Name, UserLevel, IsAccessAllOrgs, IsManual,
	PreferenceType, IsCanExport, IsCanReport, IsCanLoad, IsShowAcct, IsPersonalAccess, IsPersonalLock,
	IsChangeLog, IsCanApproveOwnDoc, IsUseUserOrgAccess, IsDiscountAllowedOnTotal, IsDiscountUptoLimitPrice,
	OverwritePriceLimit, Allow_Info_Account, Allow_Info_Asset, Allow_Info_BPartner, Allow_Info_CashJournal,
	Allow_Info_InOut, Allow_Info_Invoice, Allow_Info_Order, Allow_Info_Payment, Allow_Info_Product,
	Allow_Info_Resource, Allow_Info_Schedule, Allow_Info_CRP, Allow_Info_MRP, Allow_HTML_View, Allow_XLS_View,
	ConfirmQueryRecords, MaxQueryRecords, AmtApproval, C_Currency_ID) VALUES
	(0, 0, 0, 'System Administrator', 'S  ', 'Y', 'N', 'S', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'Y', 'N', 'N', 'N',
	 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 0, 0, 0, 100),
	(102, 11, 0, 'GardenWorld Admin', ' CO', 'Y', 'N', 'C', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'Y', 'N', 'N', 'N',
	 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 0, 0, 0, 100);

INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsDefault) VALUES
	(0, 0, 0, 0, 'N'), (100, 0, 0, 0, 'N'), (100, 102, 11, 0, 'Y');
INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly) VALUES
	(0, 0, 0, 'N'), (102, 0, 11, 'N'), (102, 11, 11, 'N');

-- Currencies (ids as the code names them: 100 USD, 228 CLP).
INSERT INTO C_Currency (C_Currency_ID, AD_Client_ID, ISO_Code, CurSymbol, Description, StdPrecision,
	CostingPrecision, IsEuro, IsEMUMember, RoundOffFactor) VALUES
	(100, 0, 'USD', '$', 'US Dollar', 2, 4, 'N', 'N', 1),
	(228, 0, 'CLP', '$', 'Chilean Peso', 0, 4, 'N', 'N', 1);
INSERT INTO C_Country (C_Country_ID, AD_Client_ID, CountryCode, Name, C_Currency_ID, HasRegion, HasPostal_Add,
	IsAddressLinesReverse, IsAddressLinesLocalReverse, IsPostcodeLookup, AllowCitiesOutOfList, AD_Language,
	DisplaySequence) VALUES
	(100, 0, 'US', 'United States', 100, 'N', 'N', 'N', 'N', 'N', 'Y', 'en_US', '@C@, @R@ @P@'),
	(152, 0, 'CL', 'Chile', 228, 'N', 'N', 'N', 'N', 'N', 'Y', 'es_CL', '@C@, @R@ @P@');
INSERT INTO C_UOM (C_UOM_ID, AD_Client_ID, X12DE355, UOMSymbol, Name, StdPrecision, CostingPrecision, IsDefault)
VALUES (100, 0, 'EA', 'Ea', 'Each', 0, 0, 'Y');
INSERT INTO C_Location (C_Location_ID, AD_Client_ID, AD_Org_ID, C_Country_ID, City, Address1)
VALUES (100, 11, 0, 152, 'Santiago', 'Alameda 100');

-- Calendar 100 with one year per calendar year and monthly periods 2024-2027, all open.
INSERT INTO C_Calendar (C_Calendar_ID, AD_Client_ID, Name) VALUES (100, 11, 'GardenWorld Calendar');
INSERT INTO C_Year (C_Year_ID, AD_Client_ID, C_Calendar_ID, FiscalYear, Processing)
SELECT 100 + y - 2024, 11, 100, y::varchar, 'N' FROM generate_series(2024, 2027) y;
INSERT INTO C_Period (C_Period_ID, AD_Client_ID, C_Year_ID, Name, PeriodNo, PeriodType, StartDate, EndDate, Processing)
SELECT 100 + (y - 2024) * 12 + m - 1, 11, 100 + y - 2024, to_char(make_date(y, m, 1), 'Mon-YYYY'), m, 'S',
	make_date(y, m, 1)::timestamp, (make_date(y, m, 1) + interval '1 month' - interval '1 day')::timestamp, 'N'
FROM generate_series(2024, 2027) y, generate_series(1, 12) m;
INSERT INTO C_PeriodControl (C_PeriodControl_ID, AD_Client_ID, C_Period_ID, DocBaseType, PeriodStatus, PeriodAction, Processing)
SELECT row_number() OVER (ORDER BY p.C_Period_ID, d) + 99, 11, p.C_Period_ID, d, 'O', 'N', 'N'
FROM C_Period p, unnest(ARRAY['API', 'APC', 'APP', 'ARI', 'ARC', 'ARR', 'ARF', 'CMA', 'CMB', 'CMC', 'GLD', 'GLJ',
	'MMI', 'MMM', 'MMP', 'MMR', 'MMS', 'MOP', 'MQO', 'MXI', 'MXP', 'PJI', 'POO', 'POR', 'SOO', 'MOF', 'MCC',
	'PPO', 'HRP', 'MPO']) d;

INSERT INTO AD_ClientInfo (AD_Client_ID, AD_Org_ID, C_Calendar_ID, C_UOM_Length_ID, C_UOM_Time_ID,
	C_UOM_Volume_ID, C_UOM_Weight_ID, IsDiscountLineAmt, KeepLogDays) VALUES
	(0, 0, NULL, NULL, NULL, NULL, NULL, 'N', 7),
	(11, 0, 100, 100, 100, 100, 100, 'N', 7);
INSERT INTO AD_OrgInfo (AD_Org_ID, AD_Client_ID, C_Calendar_ID, C_Location_ID, TaxID, DUNS) VALUES
	(0, 0, NULL, NULL, '-', '-'),
	(11, 11, 100, 100, '76000000-0', '-');

-- Defaults: business partner group, price list, warehouse and locator of client 11.
INSERT INTO C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase)
VALUES (100, 11, 'Standard', 'Standard', 'Y', 'N', 'S');
INSERT INTO M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsDefault, IsSOPriceList,
	IsTaxIncluded, EnforcePriceLimit, PricePrecision, IsMandatory) VALUES
	(100, 11, 'Standard', 228, 'Y', 'Y', 'N', 'N', 0, 'N'),
	(101, 11, 'Purchase', 228, 'N', 'N', 'N', 'N', 0, 'N');
INSERT INTO M_Warehouse (M_Warehouse_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_Location_ID, Separator,
	IsInTransit) VALUES (100, 11, 11, 'HQ', 'HQ Warehouse', 100, '*', 'N');
INSERT INTO M_Locator (M_Locator_ID, AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, X, Y, Z, PriorityNo, IsDefault)
VALUES (100, 11, 11, 100, 'Default', '0', '0', '0', 50, 'Y');

-- Document types of client 11, one per document base type the documents use.
INSERT INTO C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx,
	IsDocNoControlled, IsDefault, IsCreateCounter, IsDefaultCounterDoc, IsInTransit, IsPickQAConfirm,
	IsShipConfirm, IsSplitWhenDifference, IsIndexed, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete,
	IsPrepareSplitDocument, HasCharges, HasProforma, DocumentCopies) VALUES
	(100, 11, 'Standard Order', 'Order', 'SOO', 'SO', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(101, 11, 'Purchase Order', 'Purchase Order', 'POO', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(102, 11, 'AR Invoice', 'Invoice', 'ARI', NULL, 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(103, 11, 'AP Invoice', 'Vendor Invoice', 'API', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(104, 11, 'AR Credit Memo', 'Credit Memo', 'ARC', NULL, 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(105, 11, 'AP Credit Memo', 'Vendor Credit Memo', 'APC', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(106, 11, 'MM Shipment', 'Delivery Note', 'MMS', NULL, 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(107, 11, 'MM Receipt', 'Vendor Delivery', 'MMR', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(108, 11, 'Material Movement', 'Movement', 'MMM', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(109, 11, 'Physical Inventory', 'Inventory', 'MMI', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(110, 11, 'Production', 'Production', 'MMP', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(111, 11, 'GL Journal', 'Journal', 'GLJ', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(112, 11, 'AR Receipt', 'Receipt', 'ARR', NULL, 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(113, 11, 'AP Payment', 'Payment', 'APP', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(114, 11, 'Purchase Requisition', 'Requisition', 'POR', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(116, 11, 'Matched Invoices', 'Matched Invoices', 'MXI', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1),
	(117, 11, 'Matched Purchase Orders', 'Matched Purchase Orders', 'MXP', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1);
UPDATE C_DocType SET C_DocTypeShipment_ID = 106, C_DocTypeInvoice_ID = 102 WHERE C_DocType_ID = 100;
UPDATE C_DocType SET C_DocTypeShipment_ID = 107, C_DocTypeInvoice_ID = 103 WHERE C_DocType_ID = 101;

-- ADempiere's invoice view C_Invoice_v (here, after the tables it reads): one row per valid pay
-- schedule (or per invoice without one), amounts signed by the document's multiplier (-1 for credit
-- memos), due date from the schedule or else the payment term's net days.
CREATE VIEW adempiere.C_Invoice_v AS
SELECT i.C_Invoice_ID, s.C_InvoicePaySchedule_ID, i.AD_Client_ID, i.AD_Org_ID, i.IsActive, i.Created,
	i.CreatedBy, i.Updated, i.UpdatedBy, i.IsSOTrx, i.DocumentNo, i.DocStatus, i.DocAction, i.Processed,
	i.C_DocType_ID, d.DocBaseType, i.C_Order_ID, i.Description, i.SalesRep_ID, i.DateInvoiced, i.DateAcct,
	i.C_BPartner_ID, i.C_BPartner_Location_ID, i.AD_User_ID, i.POReference, i.C_Currency_ID,
	i.C_ConversionType_ID, i.PaymentRule, i.C_PaymentTerm_ID, i.IsPaid, i.IsPayScheduleValid,
	m.Multiplier, m.Multiplier * CASE WHEN i.IsSOTrx = 'Y' THEN 1 ELSE -1 END AS MultiplierAP,
	i.TotalLines * m.Multiplier AS TotalLines, i.GrandTotal * m.Multiplier AS GrandTotal,
	COALESCE(s.DueAmt, i.GrandTotal) * m.Multiplier AS DueAmt,
	COALESCE(s.DueDate, i.DateInvoiced + COALESCE(t.NetDays, 0) * interval '1 day') AS DueDate
FROM C_Invoice i
JOIN C_DocType d ON d.C_DocType_ID = i.C_DocType_ID
CROSS JOIN LATERAL (SELECT CASE WHEN d.DocBaseType IN ('ARC', 'APC') THEN -1 ELSE 1 END AS Multiplier) m
LEFT JOIN C_PaymentTerm t ON t.C_PaymentTerm_ID = i.C_PaymentTerm_ID
LEFT JOIN C_InvoicePaySchedule s ON i.IsPayScheduleValid = 'Y' AND s.C_Invoice_ID = i.C_Invoice_ID
	AND s.IsValid = 'Y' AND s.IsActive = 'Y';

-- The trees of client 11, each on its table (ADempiere's tree cache loads the default tree and
-- recurses without end while the trees name fewer than three tables): the menu, with three System
-- menu entries (a folder with a window and a process) that role 102 shows, and the organisation,
-- business partner and product trees that take every new node.
INSERT INTO AD_Menu (AD_Menu_ID, AD_Client_ID, AD_Org_ID, Name, Action, IsSummary, IsSOTrx, IsReadOnly,
	IsCentrallyMaintained, EntityType) VALUES
	(100, 0, 0, 'System Admin', NULL, 'Y', 'N', 'N', 'Y', 'D'),
	(101, 0, 0, 'Role', 'W', 'N', 'N', 'N', 'Y', 'D'),
	(102, 0, 0, 'Copy Menu', 'P', 'N', 'N', 'N', 'Y', 'D');
INSERT INTO AD_Tree (AD_Tree_ID, AD_Client_ID, AD_Org_ID, Name, Description, TreeType, AD_Table_ID, IsAllNodes,
	IsDefault, Processing)
SELECT v.id, 11, 0, v.name, v.description, v.treetype, t.AD_Table_ID, 'Y', 'Y', 'N'
FROM (VALUES (100, 'GardenWorld Menu', 'Menu', 'MM', 'AD_Menu'), (101, 'GardenWorld Organization', NULL, 'OO', 'AD_Org'),
	(102, 'GardenWorld BPartner', NULL, 'BP', 'C_BPartner'), (103, 'GardenWorld Product', NULL, 'PR', 'M_Product'))
	v(id, name, description, treetype, tablename)
JOIN AD_Table t ON t.TableName = v.tablename;
INSERT INTO AD_TreeNodeMM (AD_Tree_ID, Node_ID, AD_Client_ID, AD_Org_ID, Parent_ID, SeqNo) VALUES
	(100, 100, 11, 0, 0, 0), (100, 101, 11, 0, 100, 0), (100, 102, 11, 0, 100, 1);
INSERT INTO AD_TreeNode (AD_Tree_ID, Node_ID, AD_Client_ID, AD_Org_ID, Parent_ID, SeqNo) VALUES (101, 11, 11, 0, 0, 0);
UPDATE AD_ClientInfo SET AD_Tree_Org_ID = 101, AD_Tree_BPartner_ID = 102, AD_Tree_Product_ID = 103 WHERE AD_Client_ID = 11;
UPDATE AD_Role SET AD_Tree_Menu_ID = 100 WHERE AD_Role_ID = 102;

-- ADempiere's view RV_RequestUpdates_Only (MRequest's notices after a save): the users subscribed to
-- a request's updates.
CREATE VIEW adempiere.RV_RequestUpdates_Only AS
SELECT AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, R_Request_ID, AD_User_ID,
	IsSelfService
FROM adempiere.R_RequestUpdates;

-- ADempiere's notification queue type (MRequest queues its notices through it after a save).
INSERT INTO adempiere.AD_QueueType (AD_QueueType_ID, AD_Client_ID, AD_Org_ID, Value, Name, QueueType, Classname)
VALUES (100, 0, 0, 'NTF', 'Default Notifier', 'NTF', 'org.spin.queue.notification.DefaultNotifier');
-- The queue and notification tables are modelled in org.spin.queue.model and
-- org.spin.queue.notification.model (MADQueueType, MADNotificationQueue, ...), found through their entity types.
INSERT INTO adempiere.AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing) VALUES
	(30, 'ECA46', 'Queue', 'org.spin.queue.model', 'N'),
	(31, 'ECA47', 'Queue notification', 'org.spin.queue.notification.model', 'N');
UPDATE adempiere.AD_Table SET EntityType = 'ECA46' WHERE TableName IN ('AD_Queue', 'AD_QueueType');
UPDATE adempiere.AD_Table SET EntityType = 'ECA47' WHERE TableName IN ('AD_NotificationQueue', 'AD_NotificationRecipient');

-- ADempiere's process 337 "Create PO from Requisition" (org.compiere.process.RequisitionPOCreate, its id,
-- value and name as RequisitionPOCreateAbstract gives them) with the parameters its prepare() reads
-- (DateDoc and DateRequired are From/To ranges), run by role 102.
INSERT INTO adempiere.AD_Process (AD_Process_ID, Value, Name, Classname, AccessLevel, EntityType, IsReport,
	IsDirectPrint, IsServerProcess, IsBetaFunctionality, ShowHelp, Statistic_Count, Statistic_Seconds)
VALUES (337, 'M_Requisition_POCreate', 'Create PO from Requisition', 'org.compiere.process.RequisitionPOCreate', '3', 'D',
	'N', 'N', 'N', 'N', 'Y', 0, 0);
SELECT adempiere.ad_register_process('M_Requisition_POCreate', 'org.compiere.process.RequisitionPOCreate',
	'Create PO from Requisition');
SELECT adempiere.ad_register_process_para('M_Requisition_POCreate', p.name, p.ref, p.seq)
FROM (VALUES ('M_Requisition_ID', 19, 10), ('AD_Org_ID', 19, 20), ('M_Warehouse_ID', 19, 30), ('DateDoc', 15, 40),
	('DateRequired', 15, 50), ('PriorityRule', 10, 60), ('AD_User_ID', 19, 70), ('M_Product_ID', 19, 80),
	('M_Product_Category_ID', 19, 90), ('C_BP_Group_ID', 19, 100), ('ConsolidateDocument', 20, 110)) p(name, ref, seq);
UPDATE adempiere.AD_Process_Para SET EntityType = 'D', IsRange = CASE WHEN ColumnName IN ('DateDoc', 'DateRequired') THEN 'Y' ELSE 'N' END
WHERE AD_Process_ID = 337;

-- ADempiere's languages (the base language en_US and Chile's es_CL), which a login or a quick-login
-- grant names.
INSERT INTO adempiere.AD_Language (AD_Language_ID, AD_Client_ID, AD_Org_ID, AD_Language, Name, LanguageISO,
	CountryCode, IsBaseLanguage, IsSystemLanguage, IsDecimalPoint, Processing) VALUES
	(192, 0, 0, 'en_US', 'English (USA)', 'en', 'US', 'Y', 'N', 'Y', 'N'),
	(140, 0, 0, 'es_CL', 'Spanish (Chile)', 'es', 'CL', 'N', 'N', 'N', 'N');

-- The payment allocation document type of client 11 (a completed payment allocates through it).
INSERT INTO adempiere.C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx,
	IsDocNoControlled, IsDefault, IsCreateCounter, IsDefaultCounterDoc, IsInTransit, IsPickQAConfirm,
	IsShipConfirm, IsSplitWhenDifference, IsIndexed, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete,
	IsPrepareSplitDocument, HasCharges, HasProforma, DocumentCopies) VALUES
	(115, 11, 'Payment Allocation', 'Allocation', 'CMA', NULL, 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1);

-- ADempiere's view RV_Transaction: the material transactions with the accounting date of their
-- shipment or receipt (else their movement date).
CREATE VIEW adempiere.RV_Transaction AS
SELECT t.M_Transaction_ID, t.AD_Client_ID, t.AD_Org_ID, t.IsActive, t.Created, t.CreatedBy, t.Updated,
	t.UpdatedBy, t.MovementType, t.M_Locator_ID, t.M_Product_ID, t.M_AttributeSetInstance_ID, t.MovementDate,
	t.MovementQty, t.M_InOutLine_ID, t.M_InventoryLine_ID, t.M_MovementLine_ID, t.M_ProductionLine_ID,
	t.C_ProjectIssue_ID, t.PP_Cost_Collector_ID, io.M_InOut_ID, COALESCE(io.DateAcct, t.MovementDate) AS DateAcct
FROM adempiere.M_Transaction t
LEFT JOIN adempiere.M_InOutLine iol ON iol.M_InOutLine_ID = t.M_InOutLine_ID
LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID = iol.M_InOut_ID;

-- ADempiere's windows that jobs ask the role's access to, each with its header tab, read-write for
-- role 102, and named as its tables' window: Material Receipt (M_InOut's PO window: re-posting a
-- receipt), Inventory Move (M_Movement's window: picking a production's components into a movement)
-- and Invoice (Vendor) (C_Invoice's PO window: purchase invoices are reached through it).
CREATE TEMP TABLE seed_window (id, name, tab, tablename, ispo) AS VALUES
	(184, 'Material Receipt', 'Receipt', 'M_InOut', true), (170, 'Inventory Move', 'Move', 'M_Movement', false),
	(183, 'Invoice (Vendor)', 'Invoice', 'C_Invoice', true);
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
SELECT id, name, 'T', 'N', 'D', 'N', 'N', gen_random_uuid() FROM seed_window;
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow,
	IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
SELECT adempiere.ad_next_id('AD_Tab'), w.id, t.AD_Table_ID, w.tab, 10, 0, 'D', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N'
FROM seed_window w JOIN adempiere.AD_Table t ON t.TableName = w.tablename;
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT id, 102, 11, 0, 'Y' FROM seed_window;
UPDATE adempiere.AD_Table t SET PO_Window_ID = w.id FROM seed_window w WHERE w.ispo AND t.TableName IN (w.tablename, w.tablename || 'Line');
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.id FROM seed_window w WHERE NOT w.ispo AND t.TableName IN (w.tablename, w.tablename || 'Line');
DROP TABLE seed_window;

-- ADempiere's translations of table and window names (no I_ classes in the jar): read with the
-- login language where a label names a record's window or table.
CREATE TABLE adempiere.AD_Table_Trl (
	AD_Table_ID integer NOT NULL, AD_Language varchar(6) NOT NULL, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	Name varchar(60) NOT NULL, IsTranslated char(1) NOT NULL DEFAULT 'N', PRIMARY KEY (AD_Table_ID, AD_Language)
);
CREATE TABLE adempiere.AD_Window_Trl (
	AD_Window_ID integer NOT NULL, AD_Language varchar(6) NOT NULL, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	Name varchar(60) NOT NULL, Description varchar(255), Help varchar(2000), IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Window_ID, AD_Language)
);

-- ADempiere's Sales Order window (143; its tabs come with the areas' SQL), a sales window with a
-- UUID as ADempiere ships it: the mobile configuration lists its windows by UUID.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
VALUES (143, 'Sales Order', 'T', 'Y', 'D', 'N', 'N', gen_random_uuid());


-- AD_User keeps ADempiere's table id 114, which the assistant names (IlwaConversationUsers.USER_TABLE_ID).
UPDATE adempiere.AD_Column SET AD_Table_ID = 114
WHERE AD_Table_ID = (SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName = 'AD_User' AND AD_Table_ID <> 114);
UPDATE adempiere.AD_Table SET AD_Table_ID = 114 WHERE TableName = 'AD_User';

-- AD_Tab's flags default as in ADempiere's dictionary: a tab takes new records and is editable
-- unless it says otherwise (tabs made without their flags get these).
ALTER TABLE adempiere.AD_Tab ALTER COLUMN IsReadOnly SET DEFAULT 'N', ALTER COLUMN IsInsertRecord SET DEFAULT 'Y',
	ALTER COLUMN IsSingleRow SET DEFAULT 'N', ALTER COLUMN IsSortTab SET DEFAULT 'N',
	ALTER COLUMN IsTranslationTab SET DEFAULT 'N', ALTER COLUMN IsInfoTab SET DEFAULT 'N',
	ALTER COLUMN IsAdvancedTab SET DEFAULT 'N', ALTER COLUMN HasTree SET DEFAULT 'N';

-- ADempiere's translations of tabs and fields (the window labels in es_CL). Empty here.
CREATE TABLE adempiere.AD_Tab_Trl (
	AD_Tab_ID integer NOT NULL,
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
	Help varchar(2000),
	CommitWarning varchar(2000),
	IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Tab_ID, AD_Language)
);
CREATE TABLE adempiere.AD_Field_Trl (
	AD_Field_ID integer NOT NULL,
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
	Help varchar(2000),
	IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Field_ID, AD_Language)
);
-- ADempiere's translations of process parameters, which the filters' parameter list reads (the jar has no model of it).
CREATE TABLE adempiere.AD_Process_Para_Trl (
	AD_Process_Para_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36), IsTranslated char(1) NOT NULL DEFAULT 'N',
	Name varchar(60) NOT NULL, Description varchar(255), Help varchar(2000),
	PRIMARY KEY (AD_Process_Para_ID, AD_Language)
);

-- ADempiere's User (108) and Business Partner (123) windows with their header tabs (118 on AD_User,
-- 220 on C_BPartner) and a field for each column of the table but the audit columns; the key is
-- hidden, the password encrypted.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
VALUES (108, 'User', 'M', 'Y', 'D', 'N', 'N'), (123, 'Business Partner', 'M', 'Y', 'D', 'N', 'N');
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow)
SELECT v.tab, v.win, t.AD_Table_ID, v.name, 10, 0, 'D', 'Y'
FROM (VALUES (118, 108, 'AD_User', 'User'), (220, 123, 'C_BPartner', 'Business Partner')) v(tab, win, tablename, name)
JOIN adempiere.AD_Table t ON t.TableName = v.tablename;
INSERT INTO adempiere.AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, IsDisplayed, IsDisplayedGrid,
	IsReadOnly, IsSameLine, IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsAllowCopy, IsQuickEntry,
	IsEmbedded, EntityType)
SELECT adempiere.ad_next_id('AD_Field'), tb.AD_Tab_ID, c.AD_Column_ID, c.Name,
	10 * row_number() OVER (PARTITION BY tb.AD_Tab_ID ORDER BY c.SeqNo, c.AD_Column_ID),
	CASE WHEN c.IsKey = 'Y' THEN 'N' ELSE 'Y' END, CASE WHEN c.IsKey = 'Y' THEN 'N' ELSE 'Y' END,
	'N', 'N', 'N', 'N', CASE WHEN c.ColumnName = 'Password' THEN 'Y' ELSE 'N' END, 'Y', 'Y', 'N', 'N', 'D'
FROM adempiere.AD_Tab tb JOIN adempiere.AD_Column c ON c.AD_Table_ID = tb.AD_Table_ID
WHERE tb.AD_Tab_ID IN (118, 220) AND c.ColumnName NOT IN ('Created', 'CreatedBy', 'Updated', 'UpdatedBy');
UPDATE adempiere.AD_Table t SET AD_Window_ID = tb.AD_Window_ID FROM adempiere.AD_Tab tb
WHERE tb.AD_Tab_ID IN (118, 220) AND t.AD_Table_ID = tb.AD_Table_ID;

-- Maintenance windows of ADempiere's POS terminals, tax categories and attribute set instances,
-- read-write for role 102 (the assistant reads them through a window: AssistantSecurity.requireTable).
SELECT adempiere.ad_register_window(n) FROM unnest(ARRAY['C_POS', 'C_TaxCategory', 'M_AttributeSetInstance']) n;
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.AD_Window_ID FROM adempiere.AD_Window w
WHERE w.Name = t.TableName AND t.TableName IN ('C_POS', 'C_TaxCategory', 'M_AttributeSetInstance');

-- The accounting schema of client 11 (101, GardenWorld's id), as ADempiere's client setup leaves it: a CLP
-- schema costing average PO at client level through cost type 100 (the cost engine costs by the cost
-- type's method) with the standard cost elements; its elements organisation and account; an account
-- (C_ElementValue, natural element 105) with its valid combination for each account column of the
-- schema's GL and Default rows, named after the column; and the accounting rows of the seed's warehouse
-- and partner group, copied from the Default row.
INSERT INTO adempiere.M_CostType (M_CostType_ID, AD_Client_ID, AD_Org_ID, Name, CostingMethod) VALUES (100, 11, 0, 'Average PO', 'A');
INSERT INTO adempiere.M_CostElement (M_CostElement_ID, AD_Client_ID, AD_Org_ID, Name, CostElementType, IsCalculated, IsDefault)
VALUES (100, 11, 0, 'Material', 'M', 'N', 'Y'), (101, 11, 0, 'Resource', 'R', 'N', 'N'), (102, 11, 0, 'Burden', 'B', 'N', 'N'),
	(103, 11, 0, 'Overhead', 'O', 'N', 'N'), (104, 11, 0, 'Outside Processing', 'X', 'N', 'N');
INSERT INTO adempiere.C_AcctSchema (C_AcctSchema_ID, AD_Client_ID, AD_Org_ID, Name, C_Currency_ID, GAAP, CostingMethod,
	CostingLevel, M_CostType_ID, CommitmentType, TaxCorrectionType, Separator, AutoPeriodControl, HasAlias, HasCombination,
	IsAccrual, IsAdjustCOGS, IsAllowNegativePosting, IsDiscountCorrectsTax, IsExplicitCostAdjustment, IsPostIfClearingEqual,
	IsPostServices, IsTradeDiscountPosted, Processing)
VALUES (101, 11, 0, 'GardenWorld CLP', 228, 'LO', 'A', 'C', 100, 'N', 'N', '-', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N',
	'N', 'N', 'N', 'N');
INSERT INTO adempiere.C_Element (C_Element_ID, AD_Client_ID, AD_Org_ID, Name, ElementType, IsBalancing, IsNaturalAccount)
VALUES (105, 11, 0, 'GardenWorld Account', 'A', 'N', 'Y');
INSERT INTO adempiere.C_ElementValue (C_ElementValue_ID, AD_Client_ID, AD_Org_ID, C_Element_ID, Value, Name, AccountType,
	AccountSign, IsSummary, PostActual, PostBudget, PostEncumbrance, PostStatistical, IsDocControlled, IsBankAccount,
	IsForeignCurrency)
SELECT 100 + row_number() OVER (ORDER BY c.name), 11, 0, 105, c.name, c.name,
	CASE WHEN c.name ~ 'revenue|gain' THEN 'R' WHEN c.name ~ 'expense|loss|cogs|variance|writeoff|discount' THEN 'E'
		WHEN c.name ~ 'liability|due|payable|prepayment|retained|summary|offset' THEN 'L' ELSE 'A' END,
	'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N'
FROM (SELECT DISTINCT column_name::varchar AS name FROM information_schema.columns WHERE table_schema = 'adempiere'
	AND table_name IN ('c_acctschema_gl', 'c_acctschema_default') AND column_name LIKE '%\_acct') c;
INSERT INTO adempiere.C_ValidCombination (C_ValidCombination_ID, AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, Account_ID,
	Combination, Description, IsFullyQualified)
SELECT C_ElementValue_ID, 11, 0, 101, C_ElementValue_ID, '*-' || Value, '*-' || Name, 'Y'
FROM adempiere.C_ElementValue WHERE C_Element_ID = 105;
INSERT INTO adempiere.C_AcctSchema_Element (C_AcctSchema_Element_ID, AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, Name,
	ElementType, SeqNo, IsMandatory, IsBalanced, Org_ID, C_Element_ID, C_ElementValue_ID)
VALUES (100, 11, 0, 101, 'Organization', 'OO', 10, 'Y', 'N', 11, NULL, NULL),
	(101, 11, 0, 101, 'Account', 'AC', 20, 'Y', 'N', NULL, 105, 101);
INSERT INTO adempiere.C_AcctSchema_GL (C_AcctSchema_ID, AD_Client_ID, AD_Org_ID, UseSuspenseBalancing, UseSuspenseError,
	UseCurrencyBalancing) VALUES (101, 11, 0, 'N', 'N', 'N');
INSERT INTO adempiere.C_AcctSchema_Default (C_AcctSchema_ID, AD_Client_ID, AD_Org_ID) VALUES (101, 11, 0);
INSERT INTO adempiere.M_Warehouse_Acct (M_Warehouse_ID, C_AcctSchema_ID, AD_Client_ID, AD_Org_ID) VALUES (100, 101, 11, 0);
INSERT INTO adempiere.C_BP_Group_Acct (C_BP_Group_ID, C_AcctSchema_ID, AD_Client_ID, AD_Org_ID) VALUES (100, 101, 11, 0);
DO $$
DECLARE c record;
BEGIN
	FOR c IN SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = 'adempiere'
		AND table_name IN ('c_acctschema_gl', 'c_acctschema_default', 'm_warehouse_acct', 'c_bp_group_acct')
		AND column_name LIKE '%\_acct' AND column_name IN (SELECT Value FROM adempiere.C_ElementValue) LOOP
		EXECUTE format('UPDATE adempiere.%I SET %I = (SELECT C_ValidCombination_ID FROM adempiere.C_ValidCombination v'
			|| ' JOIN adempiere.C_ElementValue e ON e.C_ElementValue_ID = v.Account_ID WHERE e.Value = %L) WHERE C_AcctSchema_ID = 101',
			c.table_name, c.column_name, c.column_name);
	END LOOP;
END $$;
UPDATE adempiere.AD_ClientInfo SET C_AcctSchema1_ID = 101 WHERE AD_Client_ID = 11;
-- The account columns are of reference Account (25), as in ADempiere's dictionary: a record's accounting rows
-- are copied through the columns of that reference.
UPDATE adempiere.AD_Column SET AD_Reference_ID = 25 WHERE ColumnName ILIKE '%\_Acct';

-- The GL categories of client 11 as ADempiere's client setup creates them: the default manual category
-- 'Standard' and the manual and document categories (a journal or a posting without one of its own takes
-- the default).
INSERT INTO adempiere.GL_Category (GL_Category_ID, AD_Client_ID, AD_Org_ID, Name, CategoryType, IsDefault)
SELECT adempiere.ad_next_id('GL_Category'), 11, 0, c.name, c.type, c.def
FROM (VALUES (1, 'Standard', 'M', 'Y'), (2, 'None', 'D', 'N'), (3, 'Manual', 'M', 'N'), (4, 'AR Invoice', 'D', 'N'),
	(5, 'AR Receipt', 'D', 'N'), (6, 'Material Management', 'D', 'N'), (7, 'AP Invoice', 'D', 'N'),
	(8, 'AP Payment', 'D', 'N'), (9, 'Cash/Payments', 'D', 'N')) c(seq, name, type, def) ORDER BY c.seq;

-- ADempiere's list translations (AD_Ref_List_Trl), its product type list (reference 270, M_Product.ProductType)
-- and its default conversion type 114 Spot: promotions list product types and price new rules with them.
CREATE TABLE IF NOT EXISTS adempiere.AD_Ref_List_Trl (
	AD_Ref_List_ID integer NOT NULL, AD_Language varchar(6) NOT NULL, AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0, IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	Name varchar(60), Description varchar(255), IsTranslated char(1) NOT NULL DEFAULT 'N', PRIMARY KEY (AD_Ref_List_ID, AD_Language)
);
SELECT adempiere.ad_register_table('AD_Ref_List_Trl', '4');
INSERT INTO adempiere.AD_Reference (AD_Reference_ID, Name, ValidationType, EntityType) VALUES (270, 'M_Product_ProductType', 'L', 'D');
INSERT INTO adempiere.AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType)
SELECT adempiere.ad_next_id('AD_Ref_List'), 270, v, n, 'D'
FROM (VALUES ('I', 'Item'), ('S', 'Service'), ('R', 'Resource'), ('E', 'Expense type'), ('O', 'Online')) l(v, n);
UPDATE adempiere.AD_Column SET AD_Reference_ID = 17, AD_Reference_Value_ID = 270
WHERE ColumnName = 'ProductType' AND AD_Table_ID = (SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName = 'M_Product');
INSERT INTO adempiere.C_ConversionType (C_ConversionType_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault)
VALUES (114, 0, 0, 'S', 'Spot', 'Y');

-- ADempiere's Bank Statement window (194) with its Bank Statement and Statement Line tabs, read-write for
-- role 102 and named as its tables' window, and client 11's Bank Statement document type (CMB), as the
-- client setup creates it (a statement takes it as its document type).
INSERT INTO adempiere.C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, IsSOTrx, IsDocNoControlled,
	IsDefault, IsCreateCounter, IsDefaultCounterDoc, IsInTransit, IsPickQAConfirm, IsShipConfirm, IsSplitWhenDifference,
	IsIndexed, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete, IsPrepareSplitDocument, HasCharges, HasProforma,
	DocumentCopies)
VALUES (adempiere.ad_next_id('C_DocType'), 11, 'Bank Statement', 'Bank Statement', 'CMB', 'N', 'N', 'Y', 'N', 'N', 'N',
	'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1);
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
VALUES (194, 'Bank Statement', 'T', 'Y', 'D', 'N', 'N', gen_random_uuid());
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow)
SELECT adempiere.ad_next_id('AD_Tab'), 194, t.AD_Table_ID, v.name, v.seq, v.level, 'D', 'Y'
FROM (VALUES ('C_BankStatement', 'Bank Statement', 10, 0), ('C_BankStatementLine', 'Statement Line', 20, 1)) v(tablename, name, seq, level)
JOIN adempiere.AD_Table t ON t.TableName = v.tablename ORDER BY v.seq;
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite) VALUES (194, 102, 11, 0, 'Y');
UPDATE adempiere.AD_Table SET AD_Window_ID = 194 WHERE TableName IN ('C_BankStatement', 'C_BankStatementLine');

-- ADempiere's Document Action list (reference 135); each non-manual role's access to every action of its client's
-- document types is granted at the end of the load (ad_grant_document_actions; one saved later gets its rows from
-- MDocType.afterSave).
INSERT INTO adempiere.AD_Reference (AD_Reference_ID, Name, ValidationType, EntityType) VALUES (135, '_Document Action', 'L', 'D');
INSERT INTO adempiere.AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType)
SELECT id, 135, v, n, 'D' FROM (VALUES (178, 'CO', 'Complete'), (179, 'AP', 'Approve'), (180, 'RJ', 'Reject'), (181, 'PO', 'Post'),
	(182, 'VO', 'Void'), (183, 'CL', 'Close'), (184, 'RC', 'Reverse - Correct'), (185, 'RA', 'Reverse - Accrual'),
	(186, 'IN', 'Invalidate'), (187, 'RE', 'Re-activate'), (188, '--', '<None>'), (189, 'PR', 'Prepare'), (190, 'XL', 'Unlock'),
	(191, 'WC', 'Wait Complete')) l(id, v, n);

-- ADempiere's payment view C_Payment_v (amounts signed by direction: negative for payments) and its function
-- paymentAvailable (the amount less its active allocations), read by MBPartner's open balance.
CREATE VIEW adempiere.C_Payment_v AS
SELECT p.C_Payment_ID, p.AD_Client_ID, p.AD_Org_ID, p.IsActive, p.Created, p.CreatedBy, p.Updated, p.UpdatedBy,
	p.DocumentNo, p.DateTrx, p.IsReceipt, p.C_DocType_ID, p.TrxType, p.C_BankAccount_ID, p.C_BPartner_ID, p.C_Invoice_ID,
	p.C_Order_ID, p.C_Charge_ID, p.TenderType, p.C_Currency_ID, p.C_ConversionType_ID, p.DocStatus, p.DocAction,
	p.IsAllocated, p.IsReconciled, p.IsPrepayment, p.IsOverUnderPayment, p.IsApproved, p.IsOnline, p.Processed, p.Posted,
	p.C_Project_ID, p.C_Campaign_ID, p.C_Activity_ID, m.Multiplier AS MultiplierAP, p.PayAmt * m.Multiplier AS PayAmt,
	p.DiscountAmt * m.Multiplier AS DiscountAmt, p.WriteOffAmt * m.Multiplier AS WriteOffAmt,
	p.TaxAmt * m.Multiplier AS TaxAmt, p.OverUnderAmt * m.Multiplier AS OverUnderAmt
FROM adempiere.C_Payment p
CROSS JOIN LATERAL (SELECT CASE WHEN p.IsReceipt = 'Y' THEN 1 ELSE -1 END AS Multiplier) m;
CREATE FUNCTION adempiere.paymentavailable(p_payment_id numeric) RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT ROUND(p.PayAmt - COALESCE((SELECT SUM(al.Amount) FROM adempiere.C_AllocationLine al
		JOIN adempiere.C_AllocationHdr a ON a.C_AllocationHdr_ID = al.C_AllocationHdr_ID
		WHERE al.C_Payment_ID = p.C_Payment_ID AND a.IsActive = 'Y'), 0), 2)
	FROM adempiere.C_Payment_v p WHERE p.C_Payment_ID = p_payment_id
$$;

-- Windows of ADempiere's product costs, cost elements, landed costs with their allocations and cost collectors,
-- read-write for role 102 (a cost rebuild reads and writes them through a window:
-- CostReviewCorrection.requireFullCorrectionScope).
SELECT adempiere.ad_register_window(n) FROM unnest(ARRAY['M_Cost', 'M_CostElement', 'C_LandedCost', 'C_LandedCostAllocation',
	'PP_Cost_Collector']) n;
