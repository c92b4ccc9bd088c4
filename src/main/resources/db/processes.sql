-- ERP menu processes of org.telnolia.process and org.telnolia.processInvoiceAdvance: AD_Process + AD_Process_Para as prepare() reads them.

-- Proper-case column names of this area's tables and columns (ad_register_table takes them from AD_Element).
WITH e(n) AS (VALUES
	('AD_Language'),
	('AJC_VendorInvoiceImport_ID'),
	('AJ_APIProvider_ID'),
	('AJ_Button'),
	('AJ_Button2'),
	('AJ_CodRef'),
	('AJ_DTEBoxEnvironment'),
	('AJ_DTECAF_ID'),
	('AJ_DTEDispatch_ID'),
	('AJ_DescriptionGDE'),
	('AJ_DocNo'),
	('AJ_DriverName'),
	('AJ_DriverValue'),
	('AJ_Forecast_ID'),
	('AJ_GDExpressCode'),
	('AJ_HubConnection_ID'),
	('AJ_IsMatched'),
	('AJ_MatchType'),
	('AJ_NameOverride'),
	('AJ_OfflineCAF_ID'),
	('AJ_OfflineHash'),
	('AJ_OfflineStatus'),
	('AJ_OfflineTED'),
	('AJ_PDFGDE'),
	('AJ_ReasonRef'),
	('AJ_RefDoc_ID'),
	('AJ_RefInOut_ID'),
	('AJ_ReferenceHES'),
	('AJ_ReferenceType'),
	('AJ_TrailerPlate'),
	('AJ_Transaction_ID'),
	('AJ_TransferType'),
	('AJ_TransporterValue'),
	('AJ_VehiclePlate'),
	('Action'),
	('Address1'),
	('Anio'),
	('Articulo'),
	('ArtifactsPending'),
	('BPName'),
	('CAF_XML'),
	('C_BPartner_ID'),
	('C_DocType_ID'),
	('C_Invoice_ID'),
	('C_UOM_ID'),
	('CheckedAt'),
	('ClaimAction'),
	('Codigo_DJ'),
	('CommercialCode'),
	('CommercialDescription'),
	('ConnectionRevision'),
	('ContactEmail'),
	('ContactName'),
	('DTE_APIProvider_ID'),
	('DTE_HubConnection_ID'),
	('DateAcct'),
	('DateInvoiced'),
	('DateTrx'),
	('Decision'),
	('Description'),
	('DocumentType'),
	('Domain'),
	('DueDate'),
	('DurationMs'),
	('EK_Address'),
	('EK_BusinessType'),
	('EK_City'),
	('EK_Commune'),
	('EK_CreateXML'),
	('EK_DescriptionFEL'),
	('EK_EconomicActivityCode'),
	('EK_ExportPath'),
	('EK_SIICode'),
	('EK_URLXML'),
	('EK_Value'),
	('Environment'),
	('ExemptAmt'),
	('ExternalId'),
	('FiscalCode'),
	('FiscalDescription'),
	('Folio'),
	('FolioDesde'),
	('FolioHasta'),
	('Forecast'),
	('GrandTotal'),
	('HTTPStatus'),
	('I_AJ_Forecast_ID'),
	('I_ErrorMsg'),
	('I_IsImported'),
	('IsDisplayed'),
	('IsReconciled'),
	('IsTranslated'),
	('LastAttemptAt'),
	('LastError'),
	('LocalDecidedAt'),
	('LocalDecidedBy'),
	('LocalDecision'),
	('LocalReason'),
	('M_Product_ID'),
	('M_ProductionBatchHeader_ID'),
	('Mes'),
	('Message'),
	('Name'),
	('Observations'),
	('OperationKey'),
	('PaymentTerm'),
	('PriorityNo'),
	('Processed'),
	('Producto'),
	('ProviderCode'),
	('RUTEmisor'),
	('Reason'),
	('RecipientRut'),
	('RequestHash'),
	('SeqNo'),
	('SerNo'),
	('Status'),
	('SupplierRut'),
	('TaxAmt'),
	('TotalLines'),
	('UOMSymbol'),
	('Value')
), fixed AS (
	UPDATE adempiere.AD_Element x SET ColumnName = e.n, Name = e.n, PrintName = e.n
	FROM e WHERE lower(x.ColumnName) = lower(e.n) AND x.ColumnName <> e.n
)
INSERT INTO adempiere.AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT adempiere.ad_next_id('AD_Element'), n, n, n, 'U'
FROM e
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Element x WHERE lower(x.ColumnName) = lower(e.n));

-- CAF (folio authorisation files) the offline TED generators sign with: one row per SII type and folio range.
CREATE TABLE IF NOT EXISTS adempiere.AJ_DTECAF (
	AJ_DTECAF_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100, UUID varchar(36),
	EK_SIICode varchar(10) NOT NULL, FolioDesde numeric(10) NOT NULL, FolioHasta numeric(10) NOT NULL,
	CAF_XML text NOT NULL, RUTEmisor varchar(20) NOT NULL
);
SELECT adempiere.ad_register_table('AJ_DTECAF', '3');

-- Vendor documents received at GDExpress (EKProcessGDExpressVendorInvoice) and their match to C_Invoice.
CREATE TABLE IF NOT EXISTS adempiere.AJC_VendorInvoiceImport (
	AJC_VendorInvoiceImport_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100, UUID varchar(36),
	EK_SIICode varchar(10), Value varchar(40), Name varchar(255), Address1 varchar(255), DateInvoiced timestamp,
	DateAcct timestamp, DueDate timestamp, PaymentTerm varchar(60), AJ_GDExpressCode varchar(60), AJ_DocNo varchar(30),
	TotalLines numeric, ExemptAmt numeric, TaxAmt numeric, GrandTotal numeric, C_BPartner_ID integer, C_Invoice_ID integer,
	C_DocType_ID integer, AJ_MatchType varchar(2), AJ_IsMatched char(1) NOT NULL DEFAULT 'N',
	IsDisplayed char(1) NOT NULL DEFAULT 'Y', IsReconciled char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('AJC_VendorInvoiceImport', '3');

-- Commercial/SII state of an imported vendor document (VendorInvoiceStateService), its claims and local decisions.
CREATE TABLE IF NOT EXISTS adempiere.AJ_VendorInvoiceState (
	AD_Client_ID integer NOT NULL, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	AJC_VendorInvoiceImport_ID integer NOT NULL, ExternalId varchar(60),
	CommercialCode varchar(64), CommercialDescription varchar(2000), FiscalCode varchar(64), FiscalDescription varchar(2000),
	ClaimAction varchar(64), CheckedAt timestamp, LastAttemptAt timestamp, LastError varchar(2000),
	LocalDecision varchar(20), LocalReason varchar(2000), LocalDecidedAt timestamp, LocalDecidedBy integer,
	UNIQUE (AD_Client_ID, AJC_VendorInvoiceImport_ID)
);
CREATE TABLE IF NOT EXISTS adempiere.AJ_VendorInvoiceClaim (
	OperationKey uuid PRIMARY KEY,
	AD_Client_ID integer NOT NULL, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	AJC_VendorInvoiceImport_ID integer NOT NULL, Environment varchar(2), SupplierRut varchar(20), RecipientRut varchar(20),
	DocumentType integer, Folio numeric, Action integer, ContactName varchar(120), ContactEmail varchar(254),
	Observations varchar(1000), Status varchar(20) NOT NULL, ProviderCode integer, Message varchar(2000)
);
-- One claim in flight or confirmed per imported document.
CREATE UNIQUE INDEX IF NOT EXISTS AJ_VendorInvoiceClaim_Open ON adempiere.AJ_VendorInvoiceClaim
	(AD_Client_ID, AJC_VendorInvoiceImport_ID) WHERE Status IN ('SENDING', 'UNCERTAIN', 'CONFIRMED');
CREATE TABLE IF NOT EXISTS adempiere.AJ_VendorInvoiceDecisionLog (
	OperationKey uuid PRIMARY KEY,
	AD_Client_ID integer NOT NULL, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	AJC_VendorInvoiceImport_ID integer, ExternalId varchar(60), Decision varchar(20), Reason varchar(2000)
);

-- Header grouping production batches (EKProcessCompleteMasiveProduction).
CREATE TABLE IF NOT EXISTS adempiere.M_ProductionBatchHeader (
	M_ProductionBatchHeader_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100, UUID varchar(36),
	DateTrx timestamp, Description varchar(255), AJ_Button varchar(1), AJ_Button2 varchar(1), Processed char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('M_ProductionBatchHeader', '6');

-- SII data of the issuing organisation, the document type's SII code, and the DTE state on the documents.
ALTER TABLE adempiere.AD_Org ADD COLUMN IF NOT EXISTS EK_Value varchar(20), ADD COLUMN IF NOT EXISTS EK_BusinessType varchar(255),
	ADD COLUMN IF NOT EXISTS EK_Address varchar(255), ADD COLUMN IF NOT EXISTS EK_Commune varchar(60),
	ADD COLUMN IF NOT EXISTS EK_City varchar(60), ADD COLUMN IF NOT EXISTS EK_EconomicActivityCode varchar(20),
	ADD COLUMN IF NOT EXISTS EK_ExportPath varchar(255), ADD COLUMN IF NOT EXISTS AJ_DTEBoxEnvironment varchar(2),
	ADD COLUMN IF NOT EXISTS SeqNo integer;
SELECT adempiere.ad_register_table('AD_Org', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AD_Org'));
ALTER TABLE adempiere.C_DocType ADD COLUMN IF NOT EXISTS EK_SIICode varchar(10), ADD COLUMN IF NOT EXISTS EK_CreateXML char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS SerNo varchar(20), ADD COLUMN IF NOT EXISTS PriorityNo integer,
	ADD COLUMN IF NOT EXISTS AJ_TransferType varchar(2);
SELECT adempiere.ad_register_table('C_DocType', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_DocType'));
ALTER TABLE adempiere.C_Invoice ADD COLUMN IF NOT EXISTS AJ_OfflineStatus varchar(1), ADD COLUMN IF NOT EXISTS AJ_OfflineTED text,
	ADD COLUMN IF NOT EXISTS AJ_OfflineCAF_ID integer, ADD COLUMN IF NOT EXISTS AJ_OfflineHash varchar(64),
	ADD COLUMN IF NOT EXISTS EK_DescriptionFEL varchar(2000), ADD COLUMN IF NOT EXISTS AJ_DescriptionGDE varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_PDFGDE varchar(255), ADD COLUMN IF NOT EXISTS EK_URLXML varchar(255),
	ADD COLUMN IF NOT EXISTS AJ_CodRef varchar(2), ADD COLUMN IF NOT EXISTS AJ_ReasonRef varchar(90),
	ADD COLUMN IF NOT EXISTS AJ_RefDoc_ID integer, ADD COLUMN IF NOT EXISTS AJ_RefInOut_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_ReferenceType varchar(10), ADD COLUMN IF NOT EXISTS AJ_ReferenceHES varchar(30),
	ADD COLUMN IF NOT EXISTS AJ_VehiclePlate varchar(20), ADD COLUMN IF NOT EXISTS AJ_TrailerPlate varchar(20),
	ADD COLUMN IF NOT EXISTS AJ_DriverName varchar(60), ADD COLUMN IF NOT EXISTS AJ_DriverValue varchar(20),
	ADD COLUMN IF NOT EXISTS AJ_TransporterValue varchar(20), ADD COLUMN IF NOT EXISTS AJC_VendorInvoiceImport_ID integer,
	ADD COLUMN IF NOT EXISTS AJ_MatchType varchar(2), ADD COLUMN IF NOT EXISTS AJ_IsMatched char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('C_Invoice', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Invoice'));
ALTER TABLE adempiere.C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_NameOverride varchar(255);
SELECT adempiere.ad_register_table('C_InvoiceLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_InvoiceLine'));
ALTER TABLE adempiere.M_InOut ADD COLUMN IF NOT EXISTS AJ_OfflineStatus varchar(1), ADD COLUMN IF NOT EXISTS AJ_OfflineTED text,
	ADD COLUMN IF NOT EXISTS AJ_OfflineCAF_ID integer, ADD COLUMN IF NOT EXISTS AJ_OfflineHash varchar(64),
	ADD COLUMN IF NOT EXISTS EK_DescriptionFEL varchar(2000), ADD COLUMN IF NOT EXISTS AJ_DescriptionGDE varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_PDFGDE varchar(255), ADD COLUMN IF NOT EXISTS EK_URLXML varchar(255),
	ADD COLUMN IF NOT EXISTS AJ_ReasonRef varchar(90), ADD COLUMN IF NOT EXISTS AJ_TransferType varchar(2),
	ADD COLUMN IF NOT EXISTS AJ_VehiclePlate varchar(20), ADD COLUMN IF NOT EXISTS AJ_TrailerPlate varchar(20),
	ADD COLUMN IF NOT EXISTS AJ_DriverName varchar(60), ADD COLUMN IF NOT EXISTS AJ_DriverValue varchar(20),
	ADD COLUMN IF NOT EXISTS AJ_TransporterValue varchar(20);
SELECT adempiere.ad_register_table('M_InOut', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_InOut'));
ALTER TABLE adempiere.M_InOutLine ADD COLUMN IF NOT EXISTS AJ_NameOverride varchar(255);
SELECT adempiere.ad_register_table('M_InOutLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_InOutLine'));
ALTER TABLE adempiere.M_Movement ADD COLUMN IF NOT EXISTS AJ_OfflineStatus varchar(1), ADD COLUMN IF NOT EXISTS AJ_OfflineTED text,
	ADD COLUMN IF NOT EXISTS AJ_OfflineCAF_ID integer, ADD COLUMN IF NOT EXISTS AJ_OfflineHash varchar(64),
	ADD COLUMN IF NOT EXISTS EK_DescriptionFEL varchar(2000), ADD COLUMN IF NOT EXISTS AJ_DescriptionGDE varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_PDFGDE varchar(255), ADD COLUMN IF NOT EXISTS EK_URLXML varchar(255);
SELECT adempiere.ad_register_table('M_Movement', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Movement'));
ALTER TABLE adempiere.M_Inventory ADD COLUMN IF NOT EXISTS AJ_OfflineStatus varchar(1), ADD COLUMN IF NOT EXISTS AJ_OfflineTED text,
	ADD COLUMN IF NOT EXISTS AJ_OfflineCAF_ID integer, ADD COLUMN IF NOT EXISTS AJ_OfflineHash varchar(64),
	ADD COLUMN IF NOT EXISTS EK_DescriptionFEL varchar(2000), ADD COLUMN IF NOT EXISTS AJ_DescriptionGDE varchar(2000),
	ADD COLUMN IF NOT EXISTS AJ_PDFGDE varchar(255), ADD COLUMN IF NOT EXISTS EK_URLXML varchar(255);
SELECT adempiere.ad_register_table('M_Inventory', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Inventory'));

-- The DTE Box provider endpoint and key (the stand-in's start() points DTEBoxServer at 127.0.0.1).
SELECT adempiere.ad_set_sysconfig('DTEBoxServer', 'http://127.0.0.1:1/api/Core.svc/Core');
SELECT adempiere.ad_set_sysconfig('DTEBoxPass', 'YOUR_DTEBOX_API_KEY');

SELECT adempiere.ad_register_process('ABIRefreshMaterializedViews', 'org.telnolia.process.ABIRefreshMaterializedViews', 'ABIRefreshMaterializedViews');
SELECT adempiere.ad_register_process('EKDeactivateOldAsiNoStock', 'org.telnolia.process.EKDeactivateOldAsiNoStock', 'EKDeactivateOldAsiNoStock');
SELECT adempiere.ad_register_process_para('EKDeactivateOldAsiNoStock', 'DaysOld', 11, 10);
SELECT adempiere.ad_register_process_para('EKDeactivateOldAsiNoStock', 'AD_Client_ID', 19, 20);
SELECT adempiere.ad_register_process('EKProcessAddAdvanceRetention', 'org.telnolia.process.EKProcessAddAdvanceRetention', 'EKProcessAddAdvanceRetention');
SELECT adempiere.ad_register_process_para('EKProcessAddAdvanceRetention', 'OnlyRefreshDescription', 20, 10);
SELECT adempiere.ad_register_process('EKProcessAssignASIToInOutLines', 'org.telnolia.process.EKProcessAssignASIToInOutLines', 'EKProcessAssignASIToInOutLines');
SELECT adempiere.ad_register_process_para('EKProcessAssignASIToInOutLines', 'M_InOut_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessAssociateShipmentToInvoice', 'org.telnolia.process.EKProcessAssociateShipmentToInvoice', 'EKProcessAssociateShipmentToInvoice');
SELECT adempiere.ad_register_process('EKProcessBulkWebhookByUrls', 'org.telnolia.process.EKProcessBulkWebhookByUrls', 'EKProcessBulkWebhookByUrls');
SELECT adempiere.ad_register_process('EKProcessCalcFinishSchedule', 'org.telnolia.process.EKProcessCalcFinishSchedule', 'EKProcessCalcFinishSchedule');
SELECT adempiere.ad_register_process_para('EKProcessCalcFinishSchedule', 'Dias', 11, 10);
SELECT adempiere.ad_register_process_para('EKProcessCalcFinishSchedule', 'PlazoDias', 11, 20);
SELECT adempiere.ad_register_process('EKProcessCentralBankIndicators', 'org.telnolia.process.EKProcessCentralBankIndicators', 'EKProcessCentralBankIndicators');
SELECT adempiere.ad_register_process_para('EKProcessCentralBankIndicators', 'C_Currency_ID', 19, 10);
SELECT adempiere.ad_register_process_para('EKProcessCentralBankIndicators', 'DateTrx', 15, 20);
SELECT adempiere.ad_register_process('EKProcessCloneDocActionAccess', 'org.telnolia.process.EKProcessCloneDocActionAccess', 'EKProcessCloneDocActionAccess');
SELECT adempiere.ad_register_process_para('EKProcessCloneDocActionAccess', 'AD_client_ID_Target', 11, 10);
SELECT adempiere.ad_register_process('EKProcessCloneRoleAccess', 'org.telnolia.process.EKProcessCloneRoleAccess', 'EKProcessCloneRoleAccess');
SELECT adempiere.ad_register_process_para('EKProcessCloneRoleAccess', 'AD_Role_ID_Source', 11, 10);
SELECT adempiere.ad_register_process_para('EKProcessCloneRoleAccess', 'AD_client_ID_Target', 11, 20);
SELECT adempiere.ad_register_process('EKProcessCompleteMasiveProduction', 'org.telnolia.process.EKProcessCompleteMasiveProduction', 'EKProcessCompleteMasiveProduction');
SELECT adempiere.ad_register_process('EKProcessCompleteMasiveProductionOrder', 'org.telnolia.process.EKProcessCompleteMasiveProductionOrder', 'EKProcessCompleteMasiveProductionOrder');
SELECT adempiere.ad_register_process('EKProcessCompletePaySelection', 'org.telnolia.process.EKProcessCompletePaySelection', 'EKProcessCompletePaySelection');
SELECT adempiere.ad_register_process_para('EKProcessCompletePaySelection', 'C_PaySelection_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessCopyFromAjah', 'org.telnolia.process.EKProcessCopyFromAjah', 'EKProcessCopyFromAjah');
SELECT adempiere.ad_register_process_para('EKProcessCopyFromAjah', 'AD_Client_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessCreateAdvanceInvoiceFromProject', 'org.telnolia.process.EKProcessCreateAdvanceInvoiceFromProject', 'EKProcessCreateAdvanceInvoiceFromProject');
SELECT adempiere.ad_register_process_para('EKProcessCreateAdvanceInvoiceFromProject', 'ChargeKey', 10, 10);
SELECT adempiere.ad_register_process('EKProcessCreateCombinations', 'org.telnolia.process.EKProcessCreateCombinations', 'EKProcessCreateCombinations');
SELECT adempiere.ad_register_process('EKProcessCreateInventoryFromOrderline', 'org.telnolia.process.EKProcessCreateInventoryFromOrderline', 'EKProcessCreateInventoryFromOrderline');
SELECT adempiere.ad_register_process_para('EKProcessCreateInventoryFromOrderline', 'C_OrderLine_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessCreateNewClient2_menu', 'org.telnolia.process.EKProcessCreateNewClient2_menu', 'EKProcessCreateNewClient2_menu');
SELECT adempiere.ad_register_process_para('EKProcessCreateNewClient2_menu', 'AD_Client_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessCreateProductionBatchFromNV', 'org.telnolia.process.EKProcessCreateProductionBatchFromNV', 'EKProcessCreateProductionBatchFromNV');
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionBatchFromNV', 'DateFrom', 15, 10);
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionBatchFromNV', 'DateTo', 15, 20);
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionBatchFromNV', 'MovementDate', 15, 30);
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionBatchFromNV', 'M_Warehouse_ID', 19, 40);
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionBatchFromNV', 'IsComplete', 20, 50);
SELECT adempiere.ad_register_process('EKProcessCreateProductionMovement', 'org.telnolia.process.EKProcessCreateProductionMovement', 'EKProcessCreateProductionMovement');
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionMovement', 'AutoComplete', 20, 10);
SELECT adempiere.ad_register_process('EKProcessCreateProductionOrder', 'org.telnolia.process.EKProcessCreateProductionOrder', 'EKProcessCreateProductionOrder');
SELECT adempiere.ad_register_process_para('EKProcessCreateProductionOrder', 'M_Locator_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessCreditNoteFromInvoice', 'org.telnolia.process.EKProcessCreditNoteFromInvoice', 'EKProcessCreditNoteFromInvoice');
SELECT adempiere.ad_register_process_para('EKProcessCreditNoteFromInvoice', 'AJ_CodRef', 10, 10);
SELECT adempiere.ad_register_process_para('EKProcessCreditNoteFromInvoice', 'AJ_ReasonRef', 10, 20);
SELECT adempiere.ad_register_process_para('EKProcessCreditNoteFromInvoice', 'EK_ReturnDisposition', 10, 30);
SELECT adempiere.ad_register_process_para('EKProcessCreditNoteFromInvoice', 'EK_ReturnMaterial', 20, 40);
SELECT adempiere.ad_register_process('EKProcessCurrencyConvertion', 'org.telnolia.process.EKProcessCurrencyConvertion', 'EKProcessCurrencyConvertion');
SELECT adempiere.ad_register_process_para('EKProcessCurrencyConvertion', 'Rate', 22, 10);
SELECT adempiere.ad_register_process('EKProcessCurrencyConvertionOrder', 'org.telnolia.process.EKProcessCurrencyConvertionOrder', 'EKProcessCurrencyConvertionOrder');
SELECT adempiere.ad_register_process_para('EKProcessCurrencyConvertionOrder', 'Rate', 22, 10);
SELECT adempiere.ad_register_process('EKProcessDTEPreview', 'org.telnolia.process.EKProcessDTEPreview', 'EKProcessDTEPreview');
SELECT adempiere.ad_register_process('EKProcessFixIPaymentFromShopifyDirect', 'org.telnolia.process.EKProcessFixIPaymentFromShopifyDirect', 'EKProcessFixIPaymentFromShopifyDirect');
SELECT adempiere.ad_register_process_para('EKProcessFixIPaymentFromShopifyDirect', 'AD_Client_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessGDExpressDTEInvoice', 'org.telnolia.process.EKProcessGDExpressDTEInvoice', 'EKProcessGDExpressDTEInvoice');
-- EKProcessSendBoletasGDExpressByDate runs the sender by its fixed id 2000039.
UPDATE adempiere.AD_Process_Access SET AD_Process_ID = 2000039
	WHERE AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'EKProcessGDExpressDTEInvoice');
UPDATE adempiere.AD_Process SET AD_Process_ID = 2000039 WHERE Value = 'EKProcessGDExpressDTEInvoice';
SELECT adempiere.ad_register_process('EKProcessGDExpressDTEInOut', 'org.telnolia.process.EKProcessGDExpressDTEInOut', 'EKProcessGDExpressDTEInOut');
SELECT adempiere.ad_register_process('EKProcessGDExpressDTEMovement', 'org.telnolia.process.EKProcessGDExpressDTEMovement', 'EKProcessGDExpressDTEMovement');
SELECT adempiere.ad_register_process('EKProcessGDExpressDownloadPDF', 'org.telnolia.process.EKProcessGDExpressDownloadPDF', 'EKProcessGDExpressDownloadPDF');
SELECT adempiere.ad_register_process('EKProcessGDExpressDownloadXML', 'org.telnolia.process.EKProcessGDExpressDownloadXML', 'EKProcessGDExpressDownloadXML');
SELECT adempiere.ad_register_process('EKProcessGDExpressGetPDF', 'org.telnolia.process.EKProcessGDExpressGetPDF', 'EKProcessGDExpressGetPDF');
SELECT adempiere.ad_register_process('EKProcessGDExpressGetPDFInOut', 'org.telnolia.process.EKProcessGDExpressGetPDFInOut', 'EKProcessGDExpressGetPDFInOut');
SELECT adempiere.ad_register_process('EKProcessGenerateOfflineDTEInOut', 'org.telnolia.process.EKProcessGenerateOfflineDTEInOut', 'EKProcessGenerateOfflineDTEInOut');
SELECT adempiere.ad_register_process('EKProcessGenerateOfflineDTEInventory', 'org.telnolia.process.EKProcessGenerateOfflineDTEInventory', 'EKProcessGenerateOfflineDTEInventory');
SELECT adempiere.ad_register_process('EKProcessGenerateOfflineDTEInvoice', 'org.telnolia.process.EKProcessGenerateOfflineDTEInvoice', 'EKProcessGenerateOfflineDTEInvoice');
SELECT adempiere.ad_register_process('EKProcessGenerateOfflineDTEMovement', 'org.telnolia.process.EKProcessGenerateOfflineDTEMovement', 'EKProcessGenerateOfflineDTEMovement');
SELECT adempiere.ad_register_process('EKProcessImportProductClasses', 'org.telnolia.process.EKProcessImportProductClasses', 'EKProcessImportProductClasses');
SELECT adempiere.ad_register_process('EKProcessImportProductGroups', 'org.telnolia.process.EKProcessImportProductGroups', 'EKProcessImportProductGroups');
SELECT adempiere.ad_register_process('EKProcessInventoryMoveFromProduction', 'org.telnolia.process.EKProcessInventoryMoveFromProduction', 'EKProcessInventoryMoveFromProduction');
SELECT adempiere.ad_register_process('EKProcessRefreshPrintFormats', 'org.telnolia.process.EKProcessRefreshPrintFormats', 'EKProcessRefreshPrintFormats');
SELECT adempiere.ad_register_process('EKProcessResetCreditLimit', 'org.telnolia.process.EKProcessResetCreditLimit', 'EKProcessResetCreditLimit');
SELECT adempiere.ad_register_process('EKProcessRunSchedulerNow', 'org.telnolia.process.EKProcessRunSchedulerNow', 'EKProcessRunSchedulerNow', '4');
SELECT adempiere.ad_register_process('EKProcessSendBoletasGDExpressByDate', 'org.telnolia.process.EKProcessSendBoletasGDExpressByDate', 'EKProcessSendBoletasGDExpressByDate');
SELECT adempiere.ad_register_process_para('EKProcessSendBoletasGDExpressByDate', 'DateFrom', 15, 10);
SELECT adempiere.ad_register_process_para('EKProcessSendBoletasGDExpressByDate', 'DateTo', 15, 20);
SELECT adempiere.ad_register_process_para('EKProcessSendBoletasGDExpressByDate', 'AD_Org_ID', 19, 30);
SELECT adempiere.ad_register_process_para('EKProcessSendBoletasGDExpressByDate', 'OnlyPaid', 20, 40);
SELECT adempiere.ad_register_process('EKProcessSendOfflineDTEInOut', 'org.telnolia.process.EKProcessSendOfflineDTEInOut', 'EKProcessSendOfflineDTEInOut');
SELECT adempiere.ad_register_process('EKProcessSendOfflineDTEInventory', 'org.telnolia.process.EKProcessSendOfflineDTEInventory', 'EKProcessSendOfflineDTEInventory');
SELECT adempiere.ad_register_process('EKProcessSendOfflineDTEInvoice', 'org.telnolia.process.EKProcessSendOfflineDTEInvoice', 'EKProcessSendOfflineDTEInvoice');
SELECT adempiere.ad_register_process('EKProcessSendOfflineDTEMovement', 'org.telnolia.process.EKProcessSendOfflineDTEMovement', 'EKProcessSendOfflineDTEMovement');
SELECT adempiere.ad_register_process('AJ_SendPendingGDExpressInvoices', 'org.telnolia.process.EKProcessSendPendingGDExpressInvoices', 'AJ_SendPendingGDExpressInvoices');
SELECT adempiere.ad_register_process_para('AJ_SendPendingGDExpressInvoices', 'DateFrom', 15, 10);
SELECT adempiere.ad_register_process_para('AJ_SendPendingGDExpressInvoices', 'DateTo', 15, 20);
SELECT adempiere.ad_register_process_para('AJ_SendPendingGDExpressInvoices', 'AD_Org_ID', 19, 30);
SELECT adempiere.ad_register_process_para('AJ_SendPendingGDExpressInvoices', 'OnlyPaid', 20, 40);
SELECT adempiere.ad_register_process('EKProcessSwitchProductionProductByWidth', 'org.telnolia.process.EKProcessSwitchProductionProductByWidth', 'EKProcessSwitchProductionProductByWidth');
SELECT adempiere.ad_register_process_para('EKProcessSwitchProductionProductByWidth', 'TokenDocumentNote', 10, 10);
SELECT adempiere.ad_register_process_para('EKProcessSwitchProductionProductByWidth', 'WidthAttribute_ID', 19, 20);
SELECT adempiere.ad_register_process_para('EKProcessSwitchProductionProductByWidth', 'ToleranceMM', 22, 30);
SELECT adempiere.ad_register_process_para('EKProcessSwitchProductionProductByWidth', 'DryRun', 20, 40);
SELECT adempiere.ad_register_process('EKProcessUnlinkInvoiceLineRefs', 'org.telnolia.process.EKProcessUnlinkInvoiceLineRefs', 'EKProcessUnlinkInvoiceLineRefs');
SELECT adempiere.ad_register_process('EKProcessUpdatePriceList', 'org.telnolia.process.EKProcessUpdatePriceList', 'EKProcessUpdatePriceList');
SELECT adempiere.ad_register_process('EKProcessUpdateSchedulerDateNextRun', 'org.telnolia.process.EKProcessUpdateSchedulerDateNextRun', 'EKProcessUpdateSchedulerDateNextRun');
SELECT adempiere.ad_register_process('EKProcessUpdateSingleLinePrice', 'org.telnolia.process.EKProcessUpdateSingleLinePrice', 'EKProcessUpdateSingleLinePrice');
SELECT adempiere.ad_register_process_para('EKProcessUpdateSingleLinePrice', 'NewPrice', 22, 10);
SELECT adempiere.ad_register_process('EKProcessUpdate_DocumentActionAccess', 'org.telnolia.process.EKProcessUpdate_DocumentActionAccess', 'EKProcessUpdate_DocumentActionAccess');
SELECT adempiere.ad_register_process_para('EKProcessUpdate_DocumentActionAccess', 'AD_Client_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessVoidInvoice', 'org.telnolia.process.EKProcessVoidInvoice', 'EKProcessVoidInvoice');
SELECT adempiere.ad_register_process('EKProcess_CopyMenu', 'org.telnolia.process.EKProcess_CopyMenu', 'EKProcess_CopyMenu');
SELECT adempiere.ad_register_process('EKProcess_CopyMenuToClient', 'org.telnolia.process.EKProcess_CopyMenuToClient', 'EKProcess_CopyMenuToClient');
SELECT adempiere.ad_register_process_para('EKProcess_CopyMenuToClient', 'AD_Client_ID_Destination', 11, 10);
SELECT adempiere.ad_register_process_para('EKProcess_CopyMenuToClient', 'CheckOrphans', 20, 20);
SELECT adempiere.ad_register_process('EKProcess_CopyPrintFormat', 'org.telnolia.process.EKProcess_CopyPrintFormat', 'EKProcess_CopyPrintFormat');
SELECT adempiere.ad_register_process('EKProcess_CopyRole', 'org.telnolia.process.EKProcess_CopyRole', 'EKProcess_CopyRole');
SELECT adempiere.ad_register_process('EKProcess__CopyAllPrintFormatsBetweenClients', 'org.telnolia.process.EKProcess__CopyAllPrintFormatsBetweenClients', 'EKProcess__CopyAllPrintFormatsBetweenClients');
SELECT adempiere.ad_register_process_para('EKProcess__CopyAllPrintFormatsBetweenClients', 'AD_Client_ID_Target', 11, 10);
SELECT adempiere.ad_register_process('GenerateInvoiceFromOrderPercent', 'org.telnolia.process.GenerateInvoiceFromOrderPercent', 'GenerateInvoiceFromOrderPercent');
SELECT adempiere.ad_register_process_para('GenerateInvoiceFromOrderPercent', 'Percentage', 22, 10);
SELECT adempiere.ad_register_process('ImportAJForecast', 'org.telnolia.process.ImportAJForecast', 'ImportAJForecast');
SELECT adempiere.ad_register_process_para('ImportAJForecast', 'AD_Client_ID', 19, 10);
SELECT adempiere.ad_register_process_para('ImportAJForecast', 'AD_Org_ID', 19, 20);
SELECT adempiere.ad_register_process_para('ImportAJForecast', 'DeleteOldImported', 20, 30);
SELECT adempiere.ad_register_process('InOutCreateInvoiceAJAH', 'org.telnolia.process.InOutCreateInvoiceAJAH', 'InOutCreateInvoiceAJAH');
SELECT adempiere.ad_register_process_para('InOutCreateInvoiceAJAH', 'M_PriceList_ID', 19, 10);
SELECT adempiere.ad_register_process_para('InOutCreateInvoiceAJAH', 'InvoiceDocumentNo', 10, 20);
SELECT adempiere.ad_register_process_para('InOutCreateInvoiceAJAH', 'CompleteInvoice', 20, 30);
SELECT adempiere.ad_register_process('InvoiceExtension', 'org.telnolia.process.InvoiceExtension', 'InvoiceExtension');
SELECT adempiere.ad_register_process_para('InvoiceExtension', 'AdditionalDays', 11, 10);
SELECT adempiere.ad_register_process_para('InvoiceExtension', 'FinalDueDate', 15, 20);
SELECT adempiere.ad_register_process('PIACommentaryReview', 'org.telnolia.process.PIACommentaryReviewProcess', 'PIACommentaryReviewProcess', '4');
SELECT adempiere.ad_register_process('SyncProductActiveStatus', 'org.telnolia.process.SyncProductActiveStatus', 'SyncProductActiveStatus');
SELECT adempiere.ad_register_process_para('SyncProductActiveStatus', 'DateFrom', 15, 10);
SELECT adempiere.ad_register_process_para('SyncProductActiveStatus', 'DateTo', 15, 20);
SELECT adempiere.ad_register_process('TestSendMailProcess', 'org.telnolia.process.TestSendMailProcess', 'TestSendMailProcess');
SELECT adempiere.ad_register_process('UpdateProductFromAJTransaction', 'org.telnolia.process.UpdateProductFromAJTransaction', 'UpdateProductFromAJTransaction');
SELECT adempiere.ad_register_process('RepostUnpostedDocuments', 'org.telnolia.process.acct.RepostUnpostedDocuments', 'RepostUnpostedDocuments');
SELECT adempiere.ad_register_process_para('RepostUnpostedDocuments', 'DateAcct', 10, 10);
SELECT adempiere.ad_register_process_para('RepostUnpostedDocuments', 'DateTrx', 15, 20);
SELECT adempiere.ad_register_process_para('RepostUnpostedDocuments', 'AD_Client_ID', 19, 30);
SELECT adempiere.ad_register_process_para('RepostUnpostedDocuments', 'AD_Org_ID', 19, 40);
SELECT adempiere.ad_register_process('EKProcessBankStatementCorrection', 'org.telnolia.process.financial.EKProcessBankStatementCorrection', 'EKProcessBankStatementCorrection');
SELECT adempiere.ad_register_process('EKProcessCreditUsedUpdate', 'org.telnolia.process.financial.EKProcessCreditUsedUpdate', 'EKProcessCreditUsedUpdate');
SELECT adempiere.ad_register_process_para('EKProcessCreditUsedUpdate', 'C_BPartner_ID', 19, 10);
SELECT adempiere.ad_register_process('EKProcessPSCreateFromCashJournal', 'org.telnolia.process.financial.EKProcessPSCreateFromCashJournal', 'EKProcessPSCreateFromCashJournal');
SELECT adempiere.ad_register_process('EKProcessPaymentOperation', 'org.telnolia.process.financial.EKProcessPaymentOperation', 'EKProcessPaymentOperation');
SELECT adempiere.ad_register_process_para('EKProcessPaymentOperation', 'AJF_OperationType', 10, 10);
SELECT adempiere.ad_register_process_para('EKProcessPaymentOperation', 'SplitAmount', 22, 20);
SELECT adempiere.ad_register_process('EKProcessProtested', 'org.telnolia.process.financial.EKProcessProtested', 'EKProcessProtested');
SELECT adempiere.ad_register_process('EKProcessGDExpressDTEInventory', 'org.telnolia.process.gdexpress.EKProcessGDExpressDTEInventory', 'EKProcessGDExpressDTEInventory');
SELECT adempiere.ad_register_process('EKProcessGDExpressGetPDFInventory', 'org.telnolia.process.gdexpress.EKProcessGDExpressGetPDFInventory', 'EKProcessGDExpressGetPDFInventory');
SELECT adempiere.ad_register_process('EKProcessGDExpressMatchInvoiceVendor', 'org.telnolia.process.gdexpress.EKProcessGDExpressMatchInvoiceVendor', 'EKProcessGDExpressMatchInvoiceVendor');
SELECT adempiere.ad_register_process('EKProcessGDExpressVendorInvoice', 'org.telnolia.process.gdexpress.EKProcessGDExpressVendorInvoice', 'EKProcessGDExpressVendorInvoice');
SELECT adempiere.ad_register_process_para('EKProcessGDExpressVendorInvoice', 'DateFrom', 15, 10);
SELECT adempiere.ad_register_process_para('EKProcessGDExpressVendorInvoice', 'DateTo', 15, 20);
SELECT adempiere.ad_register_process_para('EKProcessGDExpressVendorInvoice', 'FixedQty', 11, 30);
SELECT adempiere.ad_register_process_para('EKProcessGDExpressVendorInvoice', 'AD_Org_ID', 19, 40);
SELECT adempiere.ad_register_process('EKProcessUpdateQtyReserved', 'org.telnolia.process.logistics.EKProcessUpdateQtyReserved', 'EKProcessUpdateQtyReserved');
SELECT adempiere.ad_register_process_para('EKProcessUpdateQtyReserved', 'IsPreview', 10, 10);
SELECT adempiere.ad_register_process_para('EKProcessUpdateQtyReserved', 'IsTechnicalReconciliation', 20, 20);
SELECT adempiere.ad_register_process('EKProcessAddWithholding', 'org.telnolia.process.purchases.EKProcessAddWithholding', 'EKProcessAddWithholding');
SELECT adempiere.ad_register_process('ProcessUploadHtml', 'org.telnolia.process.statistics.ProcessUploadHtml', 'ProcessUploadHtml');
SELECT adempiere.ad_register_process_para('ProcessUploadHtml', 'FileName', 10, 10);
SELECT adempiere.ad_register_process_para('ProcessUploadHtml', 'UploadFile', 10, 20);
SELECT adempiere.ad_register_process('EKProcessPercentInvoiceQty', 'org.telnolia.processInvoiceAdvance.EKProcessPercentInvoiceQty', 'EKProcessPercentInvoiceQty');
SELECT adempiere.ad_register_process_para('EKProcessPercentInvoiceQty', 'Percent', 22, 10);

-- The vendor invoice match form (the ERP client's screen) the claim and state services authorise against.
INSERT INTO adempiere.AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
SELECT adempiere.ad_next_id('AD_Form'), 'Vendor Invoice Match', 'org.telnolia.apps.form.WVendorInvoiceMatch', '3', 'U'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Form WHERE Classname = 'org.telnolia.apps.form.WVendorInvoiceMatch');
INSERT INTO adempiere.AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Form f, adempiere.AD_Role r
WHERE f.Classname = 'org.telnolia.apps.form.WVendorInvoiceMatch' AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);

-- Economic indicator sources of EKProcessCentralBankIndicators (the stand-in's start() points them at 127.0.0.1).
SELECT adempiere.ad_set_sysconfig('EK_MINDICADOR_API_URL', 'https://mindicador.cl/api/');
SELECT adempiere.ad_set_sysconfig('EK_FINDIC_API_URL', 'https://findic.cl/api/');

-- Price webhook of EKProcessBulkWebhookByUrls (the stand-in's start() points the URL at 127.0.0.1).
SELECT adempiere.ad_set_sysconfig('WEBHOOK_FORWARD_URL', 'http://127.0.0.1:1/webhook/prices');
SELECT adempiere.ad_set_sysconfig('WEBHOOK_FORWARD_TOKEN', 'local-webhook');

-- Production batches grouped under a batch header (EKProcessCompleteMasiveProduction(Order)).
ALTER TABLE adempiere.M_ProductionBatch ADD COLUMN IF NOT EXISTS M_ProductionBatchHeader_ID integer;
SELECT adempiere.ad_register_table('M_ProductionBatch', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_ProductionBatch'));

-- Forecast import (ImportAJForecast): staging rows and the forecast they land in.
CREATE TABLE IF NOT EXISTS adempiere.I_AJ_Forecast (
	I_AJ_Forecast_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	Articulo varchar(60), Codigo_DJ varchar(60), Producto varchar(255), Forecast numeric, Mes integer, Anio integer,
	BPName varchar(255), I_IsImported char(1) NOT NULL DEFAULT 'N', I_ErrorMsg varchar(2000), AJ_Forecast_ID integer
);
SELECT adempiere.ad_register_table('I_AJ_Forecast', '3');
CREATE TABLE IF NOT EXISTS adempiere.AJ_Forecast (
	AJ_Forecast_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	Articulo varchar(60), Codigo_DJ varchar(60), Producto varchar(255), Forecast numeric, Mes integer, Anio integer,
	BPName varchar(255)
);
SELECT adempiere.ad_register_table('AJ_Forecast', '3');
CREATE SEQUENCE IF NOT EXISTS adempiere.AJ_Forecast_Seq START 1000000;

-- Transactions whose product is resolved by Value (UpdateProductFromAJTransaction).
CREATE TABLE IF NOT EXISTS adempiere.AJ_Transaction (
	AJ_Transaction_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	Value varchar(60), M_Product_ID integer
);
SELECT adempiere.ad_register_table('AJ_Transaction', '3');

-- Days added to a timestamp with + (ADempiere's PostgreSQL seed has this operator; the host's SQL converter turns
-- EKProcessSendBoletasGDExpressByDate's "?::date + 1" into timestamp + integer).
DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_operator WHERE oprname = '+' AND oprleft = 'timestamp'::regtype AND oprright = 'integer'::regtype) THEN
		CREATE FUNCTION adempiere.ad_timestamp_add_days(p_date timestamp, p_days integer) RETURNS timestamp
			LANGUAGE sql IMMUTABLE AS 'SELECT p_date + p_days * interval ''1 day''';
		CREATE OPERATOR adempiere.+ (LEFTARG = timestamp, RIGHTARG = integer, FUNCTION = adempiere.ad_timestamp_add_days);
	END IF;
END $$;

-- Unit names in Spanish for the DTE detail lines (GDExpressInvoiceProductData reads es_CL); the jar has no model of this
-- translation table.
CREATE TABLE IF NOT EXISTS adempiere.C_UOM_Trl (
	C_UOM_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	Name varchar(60), UOMSymbol varchar(10), Description varchar(255), IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (C_UOM_ID, AD_Language)
);
-- The vendor's own name of a product (GDExpressInvoiceProductData's supplier fields).
ALTER TABLE adempiere.M_Product_PO ADD COLUMN IF NOT EXISTS Name varchar(255);
SELECT adempiere.ad_register_table('M_Product_PO', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Product_PO'));

-- The company's DTE provider choice DTEConfiguration reads (no provider row: GDExpress).
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS DTE_APIProvider_ID integer,
	ADD COLUMN IF NOT EXISTS DTE_HubConnection_ID integer;
SELECT adempiere.ad_register_table('AJ_ClientCustomization', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AJ_ClientCustomization'));
-- Emissions through a DTE provider connection (DTEBillingService); the GDExpress send checks none is in flight.
CREATE TABLE IF NOT EXISTS adempiere.AJ_DTEDispatch (
	AJ_DTEDispatch_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	C_Invoice_ID integer NOT NULL, AJ_APIProvider_ID integer, AJ_HubConnection_ID integer, Action varchar(20) NOT NULL,
	Status varchar(20) NOT NULL, Environment varchar(20), Domain varchar(255), DocumentType varchar(10), Folio varchar(30),
	RequestHash varchar(64), ConnectionRevision varchar(64), HTTPStatus integer, DurationMs integer, Message varchar(2000),
	ArtifactsPending char(1) DEFAULT 'N'
);
-- The PDF link a BCN answer carries (DTEBillingService.finish).
ALTER TABLE adempiere.AJ_DTEDispatch ADD COLUMN IF NOT EXISTS PdfURL varchar(2000);
SELECT adempiere.ad_register_table('AJ_DTEDispatch', '3');

-- Columns an earlier file registered in lower case take their element's case (MColumn.getColumn_ID matches it exactly).
UPDATE adempiere.AD_Column c SET ColumnName = e.ColumnName FROM adempiere.AD_Element e
WHERE c.AD_Element_ID = e.AD_Element_ID AND c.ColumnName <> e.ColumnName AND lower(c.ColumnName) = lower(e.ColumnName);

-- ===== processes2: tables and columns the sales, production, copy and scheduler processes read and write =====
-- Control text of a credit note (CreditNoteFromInvoice).
ALTER TABLE adempiere.C_Invoice ADD COLUMN IF NOT EXISTS AJ_ControlNC varchar(255);
SELECT adempiere.ad_register_table('C_Invoice', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Invoice'));
-- The project line an order, invoice or advance invoice line bills (EKProcessCreateAdvanceInvoiceFromProject, InOutCreateInvoiceAJAH).
ALTER TABLE adempiere.C_Order ADD COLUMN IF NOT EXISTS C_ProjectLine_ID integer;
SELECT adempiere.ad_register_table('C_Order', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Order'));
ALTER TABLE adempiere.C_Invoice ADD COLUMN IF NOT EXISTS C_ProjectLine_ID integer;
SELECT adempiere.ad_register_table('C_Invoice', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Invoice'));
ALTER TABLE adempiere.C_InvoiceLine ADD COLUMN IF NOT EXISTS C_ProjectLine_ID integer;
SELECT adempiere.ad_register_table('C_InvoiceLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_InvoiceLine'));
-- The Process Scheduler window over AD_Scheduler (System only here, as tasks.sql registers the table): EKProcessRunSchedulerNow
-- checks the role's access to it (EKProcessRunSchedulerNow is registered System only above).
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
SELECT adempiere.ad_next_id('AD_Window'), 'Process Scheduler', 'M', 'N', 'U', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window WHERE Name = 'Process Scheduler');
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.AD_Window_ID FROM adempiere.AD_Window w
WHERE w.Name = 'Process Scheduler' AND t.TableName = 'AD_Scheduler';
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT w.AD_Window_ID, r.AD_Role_ID, r.AD_Client_ID, 0, 'Y' FROM adempiere.AD_Window w, adempiere.AD_Role r
WHERE w.Name = 'Process Scheduler' AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Window_Access a WHERE a.AD_Window_ID = w.AD_Window_ID AND a.AD_Role_ID = r.AD_Role_ID);
-- Withholding and prepayment rates of a purchase requisition (EKProcessAddWithholding).
ALTER TABLE adempiere.M_Requisition ADD COLUMN IF NOT EXISTS AJ_PrepaymentRate numeric, ADD COLUMN IF NOT EXISTS AJ_WithholdingRate numeric;
SELECT adempiere.ad_register_table('M_Requisition', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Requisition'));
-- Print formats copied between clients (EKProcess_CopyPrintFormat, EKProcess__CopyAllPrintFormatsBetweenClients,
-- EKProcessRefreshPrintFormats): the copy flag, and the item translations the copy clears (the jar has no model of it).
ALTER TABLE adempiere.AD_PrintFormat ADD COLUMN IF NOT EXISTS IsEkCopy char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('AD_PrintFormat', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AD_PrintFormat'));
CREATE TABLE IF NOT EXISTS adempiere.AD_PrintFormatItem_Trl (
	AD_PrintFormatItem_ID integer NOT NULL, AD_Language varchar(6) NOT NULL,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 100,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 100,
	PrintName varchar(2000), PrintNameSuffix varchar(60), IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_PrintFormatItem_ID, AD_Language)
);
-- The production batch made for a sales order line (EKProcessCreateProductionBatchFromNV, EKProcessInventoryMoveFromProduction).
ALTER TABLE adempiere.C_OrderLine ADD COLUMN IF NOT EXISTS M_ProductionBatch_ID integer;
SELECT adempiere.ad_register_table('C_OrderLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_OrderLine'));
-- The price list a project is planned with (EKProcessUpdatePriceList).
ALTER TABLE adempiere.C_Project ADD COLUMN IF NOT EXISTS M_PriceList_ID integer;
SELECT adempiere.ad_register_table('C_Project', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Project'));
-- The internal-use inventory made for a sales order line (EKProcessCreateInventoryFromOrderline), linked both ways.
ALTER TABLE adempiere.C_OrderLine ADD COLUMN IF NOT EXISTS M_Inventory_ID integer;
SELECT adempiere.ad_register_table('C_OrderLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_OrderLine'));
ALTER TABLE adempiere.M_Inventory ADD COLUMN IF NOT EXISTS C_OrderLine_ID integer;
SELECT adempiere.ad_register_table('M_Inventory', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Inventory'));
-- A production made from a sales order line (EKProcessCreateProductionOrder): the design of the line, and the
-- machine (asset of the product's category, A_Asset_Product) with its queue position. EKModelValidOrder runs
-- the process in-process by its fixed id 2000061.
ALTER TABLE adempiere.M_Production ADD COLUMN IF NOT EXISTS AJC_Designs_ID integer, ADD COLUMN IF NOT EXISTS A_Asset_ID integer,
	ADD COLUMN IF NOT EXISTS PriorityNo integer;
SELECT adempiere.ad_register_table('M_Production', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Production'));
-- A production made from an order line leaves its document status to the column defaults.
ALTER TABLE adempiere.M_Production ALTER COLUMN DocStatus SET DEFAULT 'DR', ALTER COLUMN DocAction SET DEFAULT 'CO';
ALTER TABLE adempiere.A_Asset_Product ADD COLUMN IF NOT EXISTS M_Product_Category_ID integer;
SELECT adempiere.ad_register_table('A_Asset_Product', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'A_Asset_Product'));
UPDATE adempiere.AD_Process_Access SET AD_Process_ID = 2000061
	WHERE AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'EKProcessCreateProductionOrder');
UPDATE adempiere.AD_Process_Para SET AD_Process_ID = 2000061
	WHERE AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'EKProcessCreateProductionOrder');
UPDATE adempiere.AD_Process SET AD_Process_ID = 2000061 WHERE Value = 'EKProcessCreateProductionOrder';
-- The company keeps product widths in mm with decimals (EKProcessSwitchProductionProductByWidth, ProductionMaterialAdjuster).
ALTER TABLE adempiere.M_Product ALTER COLUMN ShelfWidth TYPE numeric;
UPDATE adempiere.AD_Column SET AD_Reference_ID = 22
	WHERE ColumnName = 'ShelfWidth' AND AD_Table_ID = (SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName = 'M_Product');
-- Unpacking a moved product into its components (EKProcessCreateProductionMovement, EKProcessCreateProductionBatchFromNV
-- and EKModelMovementValidator's automatic run): the locator kind ('w' line locator, 'F' family), the production made
-- for a movement or shipment line, and the quantity unpacked.
ALTER TABLE adempiere.M_Locator ADD COLUMN IF NOT EXISTS AJ_LocatorType varchar(1);
SELECT adempiere.ad_register_table('M_Locator', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Locator'));
ALTER TABLE adempiere.M_MovementLine ADD COLUMN IF NOT EXISTS M_Production_ID integer;
SELECT adempiere.ad_register_table('M_MovementLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_MovementLine'));
ALTER TABLE adempiere.M_InOutLine ADD COLUMN IF NOT EXISTS M_Production_ID integer;
SELECT adempiere.ad_register_table('M_InOutLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_InOutLine'));
ALTER TABLE adempiere.M_Production ADD COLUMN IF NOT EXISTS PackOutQty numeric;
SELECT adempiere.ad_register_table('M_Production', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'M_Production'));
-- Pay selections paid in one payment, with cash journals as lines (EKProcessCompletePaySelection,
-- EKProcessPSCreateFromCashJournal), and protested cheques (EKProcessProtested).
ALTER TABLE adempiere.C_PaySelection ADD COLUMN IF NOT EXISTS C_BPartner_ID integer, ADD COLUMN IF NOT EXISTS C_Payment_ID integer;
SELECT adempiere.ad_register_table('C_PaySelection', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_PaySelection'));
ALTER TABLE adempiere.C_PaySelectionLine ADD COLUMN IF NOT EXISTS C_Cash_ID integer;
SELECT adempiere.ad_register_table('C_PaySelectionLine', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_PaySelectionLine'));
ALTER TABLE adempiere.C_Payment ADD COLUMN IF NOT EXISTS C_PaySelection_ID integer, ADD COLUMN IF NOT EXISTS AJF_IsProtested char(1) DEFAULT 'N',
	ADD COLUMN IF NOT EXISTS OpenAmt numeric;
SELECT adempiere.ad_register_table('C_Payment', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Payment'));
ALTER TABLE adempiere.C_CashBook ADD COLUMN IF NOT EXISTS C_BPartner_ID integer;
SELECT adempiere.ad_register_table('C_CashBook', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_CashBook'));
-- The payment summary (estado de pago) EKProcessAddAdvanceRetention writes into the invoice description:
-- one line per active invoice line, its name and net amount.
CREATE OR REPLACE FUNCTION adempiere.AJC_invoice_ep_summary(p_c_invoice_id integer) RETURNS TABLE (descripcion text)
LANGUAGE sql STABLE AS $$
	SELECT string_agg(COALESCE(p.Name, c.Name, l.Description, '') || ': ' || l.LineNetAmt, E'\n' ORDER BY l.Line)
	FROM adempiere.C_InvoiceLine l LEFT JOIN adempiere.M_Product p ON p.M_Product_ID = l.M_Product_ID
	LEFT JOIN adempiere.C_Charge c ON c.C_Charge_ID = l.C_Charge_ID
	WHERE l.C_Invoice_ID = p_c_invoice_id AND l.IsActive = 'Y'
$$;
-- The materialized views an ABI scheduler refreshes (ABIRefreshMaterializedViews, run by its System scheduler).
CREATE TABLE IF NOT EXISTS adempiere.ABI_SchedulerMV (
	ABI_SchedulerMV_ID integer PRIMARY KEY, AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(), CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(), UpdatedBy integer NOT NULL DEFAULT 0,
	AD_Scheduler_ID integer NOT NULL, Name varchar(60) NOT NULL, SeqNo integer NOT NULL DEFAULT 0,
	ABI_RefreshStatus char(1), ErrorMsg varchar(2000), ABI_LastDurationSeconds numeric, DateLastRun timestamp
);
SELECT adempiere.ad_register_process('ABIRefreshMaterializedViews', 'org.telnolia.process.ABIRefreshMaterializedViews', 'ABIRefreshMaterializedViews', '4');
-- RepostUnpostedDocuments reads DateAcct and DateTrx as date ranges (getParameter/getParameter_To).
SELECT adempiere.ad_register_process_para('RepostUnpostedDocuments', 'DateAcct', 15, 10);
UPDATE adempiere.AD_Process_Para SET IsRange = 'Y' WHERE ColumnName IN ('DateAcct', 'DateTrx')
	AND AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'RepostUnpostedDocuments');
-- Menu trees and roles copied between clients (EKProcess_CopyMenu, EKProcess_CopyMenuToClient, EKProcess_CopyRole,
-- EKProcessCreateNewClient2_menu): the copy flags and the tree's copy columns; the rows these jobs and
-- EKProcessCopyFromAjah insert by plain SQL without an id take it from the column default.
ALTER TABLE adempiere.AD_Tree ADD COLUMN IF NOT EXISTS IsEkCopy char(1) DEFAULT 'N', ADD COLUMN IF NOT EXISTS CopyFrom char(1),
	ADD COLUMN IF NOT EXISTS DeleteOld char(1);
SELECT adempiere.ad_register_table('AD_Tree', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AD_Tree'));
ALTER TABLE adempiere.AD_Role ADD COLUMN IF NOT EXISTS IsEkCopy char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('AD_Role', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AD_Role'));
ALTER TABLE adempiere.AD_Tree ALTER COLUMN AD_Tree_ID SET DEFAULT adempiere.ad_next_id('AD_Tree');
ALTER TABLE adempiere.PA_DocumentStatus ALTER COLUMN PA_DocumentStatus_ID SET DEFAULT adempiere.ad_next_id('PA_DocumentStatus');
ALTER TABLE adempiere.PA_Measure ALTER COLUMN PA_Measure_ID SET DEFAULT adempiere.ad_next_id('PA_Measure');
ALTER TABLE adempiere.PA_Goal ALTER COLUMN PA_Goal_ID SET DEFAULT adempiere.ad_next_id('PA_Goal');
ALTER TABLE adempiere.AD_SysConfig ALTER COLUMN AD_SysConfig_ID SET DEFAULT adempiere.ad_next_id('AD_SysConfig');
ALTER TABLE adempiere.M_CostType ALTER COLUMN M_CostType_ID SET DEFAULT adempiere.ad_next_id('M_CostType');
-- The invoice report EKProcessSendOfflineDTEInvoice.InvoiceReportRequest opens by its fixed id after a confirmed
-- send (a Jasper report of the web client; its report file is not in this repository).
INSERT INTO adempiere.AD_Process (AD_Process_ID, Value, Name, AccessLevel, EntityType, IsReport, IsDirectPrint, IsServerProcess,
	IsBetaFunctionality, ShowHelp, Statistic_Count, Statistic_Seconds)
VALUES (2000064, 'Factura V jasper header', 'Factura V jasper header', '3', 'U', 'Y', 'N', 'N', 'N', 'Y', 0, 0) ON CONFLICT DO NOTHING;
SELECT adempiere.ad_register_process('Factura V jasper header', NULL, 'Factura V jasper header');
-- The menu parameters of the Shopify order import (NewImportShopifyOrdersPOS, registered in integrations.sql), as its
-- prepare() reads them; Date is a From/To range.
SELECT adempiere.ad_register_process_para('AJ_NewImportShopifyOrdersPOS', p.name, p.ref, p.seq)
FROM (VALUES ('Date', 15, 10), ('C_DocTypeTarget_ID', 18, 20), ('M_PriceList_ID', 19, 30), ('M_Warehouse_ID', 19, 40),
	('SalesRep_ID', 18, 50), ('C_Country_ID', 19, 60), ('C_Region_ID', 19, 70), ('C_City_ID', 19, 80),
	('AutoAddToPriceList', 20, 90), ('IsComplete', 20, 100), ('C_BP_Segment_ID', 19, 110), ('C_BP_SalesGroup_ID', 19, 120),
	('BP_SalesRep_ID', 18, 130), ('AJ_HubConnection_ID', 19, 140), ('AJ_ShopifyOrderGID', 10, 150), ('ShopifyConfig', 10, 160)) p(name, ref, seq);
UPDATE adempiere.AD_Process_Para SET IsRange = 'Y' WHERE ColumnName = 'Date'
AND AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'AJ_NewImportShopifyOrdersPOS');
-- Order lines typed into the order's Script text (EKProcessCreateLinesFromScript).
ALTER TABLE adempiere.C_Order ADD COLUMN IF NOT EXISTS Script varchar(4000);
SELECT adempiere.ad_register_table('C_Order', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Order'));
SELECT adempiere.ad_register_process('EKProcessCreateLinesFromScript', 'org.telnolia.process.commercial.EKProcessCreateLinesFromScript', 'EKProcessCreateLinesFromScript');
-- The earlier Shopify order import (ImportShopifyOrdersPOS): store token and domain from the AD_Ref_List entries of
-- reference AJ_Shopify_Config chosen by ShopifyConfig.
SELECT adempiere.ad_register_process('ImportShopifyOrdersPOS', 'org.telnolia.process.commercial.ImportShopifyOrdersPOS', 'ImportShopifyOrdersPOS');
SELECT adempiere.ad_register_process_para('ImportShopifyOrdersPOS', p.name, p.ref, p.seq)
FROM (VALUES ('Date', 15, 10), ('C_DocTypeTarget_ID', 18, 20), ('M_PriceList_ID', 19, 30), ('M_Warehouse_ID', 19, 40),
	('SalesRep_ID', 18, 50), ('C_Country_ID', 19, 60), ('C_Region_ID', 19, 70), ('C_City_ID', 19, 80),
	('AutoAddToPriceList', 20, 90), ('IsComplete', 20, 100), ('C_BP_Segment_ID', 19, 110), ('C_BP_SalesGroup_ID', 19, 120),
	('BP_SalesRep_ID', 18, 130), ('ShopifyConfig', 10, 140)) p(name, ref, seq);
UPDATE adempiere.AD_Process_Para SET IsRange = 'Y' WHERE ColumnName = 'Date'
AND AD_Process_ID = (SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value = 'ImportShopifyOrdersPOS');
ALTER TABLE adempiere.AD_Ref_List ADD COLUMN IF NOT EXISTS Help varchar(2000);
SELECT adempiere.ad_register_table('AD_Ref_List', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'AD_Ref_List'));

-- ---------------------------------------------------------------------------------------------
-- Raptor vehicle purchase (RaptorVehicleInvoiceService): the import's vehicle lines (Description)
-- and generation snapshot, the purchase defaults it reads from AJ_VehConsumptionDefault (ViewKey
-- 'purchase'), and the product description widened to unlimited text, as the service requires
-- ---------------------------------------------------------------------------------------------
ALTER TABLE AJC_VendorInvoiceImport ADD COLUMN IF NOT EXISTS Description text, ADD COLUMN IF NOT EXISTS AJ_VehicleData text;
SELECT ad_register_table('AJC_VendorInvoiceImport', '3');
CREATE TABLE IF NOT EXISTS AJ_VehConsumptionDefault (
	AJ_VehConsumptionDefault_ID integer PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0, AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y', Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0, Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0, UUID varchar(36),
	ViewKey varchar(20), C_BPartner_ID integer, Category_ID integer, M_Warehouse_ID integer
);
SELECT ad_register_table('AJ_VehConsumptionDefault', '3');
ALTER TABLE M_Product ALTER COLUMN Description TYPE text;
UPDATE AD_Column SET AD_Reference_ID = 14, FieldLength = 0
WHERE ColumnName = 'Description' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'M_Product');
UPDATE AD_Element SET ColumnName = 'ViewKey', Name = 'ViewKey', PrintName = 'ViewKey' WHERE ColumnName = 'viewkey';
UPDATE AD_Column SET ColumnName = 'ViewKey', Name = 'ViewKey' WHERE ColumnName = 'viewkey';

-- Northwind, client 1000053 (RaptorVehicleInvoiceService's vehicle purchases; the template EKProcessCopyFromAjah and
-- EKProcessCreateNewClient2_menu copy from): an organization with a warehouse and locator, the purchase role 'RP Compras'
-- of user 100 on the menu tree 'RP Menu', a CLP accounting schema with its cost type, the purchase invoice (API), order
-- (POO, numbered), receipt (MMR) and matching types, the default CLP purchase list, IVA, a default payment term, the
-- vendors' group, the vehicle category with the purchase defaults row, on client 11's calendar; and one row of each
-- kind the copies read (the role's document status, goal with its measure and dashboard, a setting, the cost type).
INSERT INTO adempiere.AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, IsServerEMail,
	IsPostImmediate, IsCostImmediate, IsUseBetaFunctions, IsUseASP, AutoArchive, MMPolicy,
	StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem)
VALUES (1000053, 'Northwind', 'Northwind', 'en_US', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'F', 'N', 'N');
INSERT INTO adempiere.M_CostType (AD_Client_ID, AD_Org_ID, Name, CostingMethod) VALUES (1000053, 0, 'Estándar', 'S');
INSERT INTO adempiere.C_AcctSchema (C_AcctSchema_ID, AD_Client_ID, AD_Org_ID, Name, C_Currency_ID, GAAP, CostingMethod,
	CostingLevel, M_CostType_ID, CommitmentType, TaxCorrectionType, Separator, AutoPeriodControl, HasAlias, HasCombination,
	IsAccrual, IsAdjustCOGS, IsAllowNegativePosting, IsDiscountCorrectsTax, IsExplicitCostAdjustment, IsPostIfClearingEqual,
	IsPostServices, IsTradeDiscountPosted, Processing)
SELECT adempiere.ad_next_id('C_AcctSchema'), 1000053, 0, 'Northwind CLP', 228, 'LO', 'S', 'C', M_CostType_ID, 'N', 'N', '-',
	'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N' FROM adempiere.M_CostType WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_ClientInfo (AD_Client_ID, AD_Org_ID, C_Calendar_ID, C_AcctSchema1_ID, IsDiscountLineAmt, KeepLogDays)
SELECT 1000053, 0, 100, C_AcctSchema_ID, 'N', 7 FROM adempiere.C_AcctSchema WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary)
VALUES (adempiere.ad_next_id('AD_Org'), 1000053, 'NW', 'Northwind', 'N');
INSERT INTO adempiere.AD_OrgInfo (AD_Org_ID, AD_Client_ID, C_Calendar_ID, C_Location_ID, TaxID, DUNS)
SELECT AD_Org_ID, 1000053, 100, 100, '-', '-' FROM adempiere.AD_Org WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_Tree (AD_Client_ID, Name, TreeType, AD_Table_ID, IsAllNodes, IsDefault, Processing)
SELECT 1000053, 'RP Menu', 'MM', AD_Table_ID, 'N', 'N', 'N' FROM adempiere.AD_Table WHERE TableName = 'AD_Menu';
INSERT INTO adempiere.AD_TreeNodeMM (AD_Tree_ID, Node_ID, AD_Client_ID, AD_Org_ID, Parent_ID, SeqNo)
SELECT AD_Tree_ID, n.node, 1000053, 0, n.parent, 0 FROM adempiere.AD_Tree, (VALUES (100, 0), (101, 100)) n(node, parent)
WHERE AD_Client_ID = 1000053 AND Name = 'RP Menu';
INSERT INTO adempiere.AD_Role SELECT (jsonb_populate_record(NULL::adempiere.AD_Role, to_jsonb(r)
	|| jsonb_build_object('ad_role_id', adempiere.ad_next_id('AD_Role'), 'ad_client_id', 1000053, 'name', 'RP Compras',
	'ad_tree_menu_id', (SELECT AD_Tree_ID FROM adempiere.AD_Tree WHERE AD_Client_ID = 1000053 AND Name = 'RP Menu')))).*
FROM adempiere.AD_Role r WHERE r.AD_Role_ID = 102;
INSERT INTO adempiere.AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly)
SELECT r.AD_Role_ID, o.AD_Org_ID, 1000053, 'N' FROM adempiere.AD_Role r, adempiere.AD_Org o
WHERE r.AD_Client_ID = 1000053 AND o.AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID)
SELECT 100, AD_Role_ID, 1000053, 0 FROM adempiere.AD_Role WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_Sequence (AD_Sequence_ID, AD_Client_ID, AD_Org_ID, Name, IsTableID, IsAutoSequence, IncrementNo,
	StartNo, CurrentNext, CurrentNextSys)
VALUES (adempiere.ad_next_id('AD_Sequence'), 1000053, 0, 'Orden de compra', 'N', 'Y', 1, 1000, 1000, 1000);
INSERT INTO adempiere.C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, IsSOTrx, DocNoSequence_ID,
	IsDocNoControlled, IsDefault, IsCreateCounter, IsDefaultCounterDoc, IsInTransit, IsPickQAConfirm,
	IsShipConfirm, IsSplitWhenDifference, IsIndexed, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete,
	IsPrepareSplitDocument, HasCharges, HasProforma, DocumentCopies)
SELECT adempiere.ad_next_id('C_DocType'), 1000053, d.name, d.name, d.base, 'N',
	CASE WHEN d.base = 'POO' THEN (SELECT AD_Sequence_ID FROM adempiere.AD_Sequence WHERE AD_Client_ID = 1000053) END,
	'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1
FROM (VALUES ('Factura de compra', 'API'), ('Orden de compra', 'POO'), ('Recepción', 'MMR'), ('Match Invoice', 'MXI'),
	('Match PO', 'MXP')) d(name, base);
INSERT INTO adempiere.M_Warehouse (M_Warehouse_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_Location_ID, Separator, IsInTransit)
SELECT adempiere.ad_next_id('M_Warehouse'), 1000053, AD_Org_ID, 'NW', 'Northwind', 100, '*', 'N'
FROM adempiere.AD_Org WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.M_Locator (M_Locator_ID, AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, X, Y, Z, PriorityNo, IsDefault)
SELECT adempiere.ad_next_id('M_Locator'), 1000053, AD_Org_ID, M_Warehouse_ID, 'Default', '0', '0', '0', 50, 'Y'
FROM adempiere.M_Warehouse WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsDefault, IsSOPriceList,
	IsTaxIncluded, EnforcePriceLimit, PricePrecision, IsMandatory)
VALUES (adempiere.ad_next_id('M_PriceList'), 1000053, 'Compras', 228, 'Y', 'N', 'N', 'N', 0, 'N');
INSERT INTO adempiere.M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, AD_Org_ID, M_PriceList_ID, Name, ValidFrom)
SELECT adempiere.ad_next_id('M_PriceList_Version'), 1000053, 0, M_PriceList_ID, '2020', '2020-01-01'
FROM adempiere.M_PriceList WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.C_TaxCategory (C_TaxCategory_ID, AD_Client_ID, AD_Org_ID, Name, IsDefault)
VALUES (adempiere.ad_next_id('C_TaxCategory'), 1000053, 0, 'Afecto', 'Y');
INSERT INTO adempiere.C_Tax (C_Tax_ID, AD_Client_ID, AD_Org_ID, Name, C_TaxCategory_ID, Rate, ValidFrom, SOPOType, IsSummary,
	IsDocumentLevel, IsTaxExempt, IsSalesTax, IsDefault, RequiresTaxCertificate, TaxIndicator)
SELECT adempiere.ad_next_id('C_Tax'), 1000053, 0, 'IVA', C_TaxCategory_ID, 19, '2020-01-01', 'B', 'N', 'N', 'N', 'N', 'Y', 'N', 'IVA'
FROM adempiere.C_TaxCategory WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.C_PaymentTerm (C_PaymentTerm_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault, NetDays, GraceDays,
	DiscountDays, DiscountDays2, Discount, Discount2, IsDueFixed, IsValid, AfterDelivery, IsNextBusinessDay)
VALUES (adempiere.ad_next_id('C_PaymentTerm'), 1000053, 0, '30', '30 días', 'Y', 30, 0, 0, 0, 0, 0, 'N', 'Y', 'N', 'N');
INSERT INTO adempiere.C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase)
VALUES (adempiere.ad_next_id('C_BP_Group'), 1000053, 'Proveedores', 'Proveedores', 'Y', 'N', 'S');
INSERT INTO adempiere.M_Product_Category (M_Product_Category_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault, PlannedMargin,
	MMPolicy) VALUES (adempiere.ad_next_id('M_Product_Category'), 1000053, 0, 'VEH', 'Vehículos', 'N', 0, 'F');
INSERT INTO adempiere.AJ_VehConsumptionDefault (AJ_VehConsumptionDefault_ID, AD_Client_ID, AD_Org_ID, ViewKey, Category_ID,
	M_Warehouse_ID)
SELECT adempiere.ad_next_id('AJ_VehConsumptionDefault'), 1000053, 0, 'purchase', c.M_Product_Category_ID, w.M_Warehouse_ID
FROM adempiere.M_Product_Category c, adempiere.M_Warehouse w WHERE c.AD_Client_ID = 1000053 AND w.AD_Client_ID = 1000053;
-- Vehicle purchases carry no project: the client switches that invoice check off.
INSERT INTO adempiere.AD_SysConfig (AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType)
VALUES (1000053, 0, 'EKModelValidInvoice2.ValidOrderProject', 'N', 'C', 'U');
INSERT INTO adempiere.PA_DocumentStatus (AD_Client_ID, AD_Role_ID, Name, AD_Table_ID, SeqNo)
SELECT 1000053, r.AD_Role_ID, 'Facturas de compra', t.AD_Table_ID, 10 FROM adempiere.AD_Role r, adempiere.AD_Table t
WHERE r.AD_Client_ID = 1000053 AND t.TableName = 'C_Invoice';
INSERT INTO adempiere.PA_Measure (AD_Client_ID, Name, MeasureType, ManualActual, MeasureDataType)
VALUES (1000053, 'Vehículos comprados', 'M', 0, 'T');
INSERT INTO adempiere.PA_Goal (AD_Client_ID, AD_Role_ID, SeqNo, Name, PA_Measure_ID, IsSummary, RelativeWeight, MeasureTarget,
	MeasureScope, MeasureDisplay, MeasureActual, GoalPerformance)
SELECT 1000053, r.AD_Role_ID, 10, 'Compras de vehículos', m.PA_Measure_ID, 'N', 1, 10, 'M', 'M', 0, 0
FROM adempiere.AD_Role r, adempiere.PA_Measure m WHERE r.AD_Client_ID = 1000053 AND m.AD_Client_ID = 1000053;
INSERT INTO adempiere.PA_DashboardContent (PA_DashboardContent_ID, AD_Client_ID, AD_Org_ID, Name, PA_Goal_ID)
SELECT adempiere.ad_next_id('PA_DashboardContent'), 1000053, 0, 'Compras de vehículos', PA_Goal_ID FROM adempiere.PA_Goal
WHERE AD_Client_ID = 1000053;
INSERT INTO adempiere.AD_Dashboard_Access (AD_Client_ID, AD_Org_ID, AD_Role_ID, PA_DashboardContent_ID)
SELECT 1000053, 0, r.AD_Role_ID, c.PA_DashboardContent_ID FROM adempiere.AD_Role r, adempiere.PA_DashboardContent c
WHERE r.AD_Client_ID = 1000053 AND c.AD_Client_ID = 1000053;

-- The price list versions EKProcessBulkWebhookByUrls updates by id: 1000519 of the list 'Ventas Falabella', 1000518 of
-- 'Ventas Paris' (the list's name picks the marketplace) and 1000517 of the standard list, which names neither.
INSERT INTO adempiere.M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsDefault, IsSOPriceList,
	IsTaxIncluded, EnforcePriceLimit, PricePrecision, IsMandatory)
SELECT adempiere.ad_next_id('M_PriceList'), 11, n, 228, 'N', 'Y', 'N', 'N', 0, 'N' FROM unnest(ARRAY['Ventas Falabella', 'Ventas Paris']) n;
INSERT INTO adempiere.M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, AD_Org_ID, M_PriceList_ID, Name, ValidFrom)
SELECT v.id, 11, 0, l.M_PriceList_ID, v.name, '2020-01-01' FROM adempiere.M_PriceList l
JOIN (VALUES (1000517, 'Standard'), (1000518, 'Ventas Paris'), (1000519, 'Ventas Falabella')) v(id, name) ON v.name = l.Name
WHERE l.AD_Client_ID = 11;
-- The price list EKProcessUpdateSingleLinePrice changes orders of (1000469), with a version.
INSERT INTO adempiere.M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsDefault, IsSOPriceList,
	IsTaxIncluded, EnforcePriceLimit, PricePrecision, IsMandatory)
VALUES (1000469, 11, 'Lista 1000469', 228, 'N', 'Y', 'N', 'N', 0, 'N');
INSERT INTO adempiere.M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, AD_Org_ID, M_PriceList_ID, Name, ValidFrom)
VALUES (adempiere.ad_next_id('M_PriceList_Version'), 11, 0, 1000469, '1000469', '2000-01-01');

-- One blocking BCN emission per invoice, and per organisation, type and folio (DTEBillingService.reserve's ON CONFLICT, as reservationConflict reads it).
CREATE UNIQUE INDEX IF NOT EXISTS AJ_DTEDispatch_Invoice ON adempiere.AJ_DTEDispatch (AD_Client_ID, Environment, C_Invoice_ID)
	WHERE Action = 'EMIT' AND Status IN ('SENDING', 'SENT', 'UNCERTAIN');
CREATE UNIQUE INDEX IF NOT EXISTS AJ_DTEDispatch_Folio ON adempiere.AJ_DTEDispatch (AD_Client_ID, Environment, AD_Org_ID, DocumentType, (Folio::numeric))
	WHERE Action = 'EMIT' AND Status IN ('SENDING', 'SENT', 'UNCERTAIN');
