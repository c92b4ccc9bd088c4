-- Integrations: API access catalog and assignments, marketplace hub connections and their import
-- ledgers, validator and process registrations.
SET search_path TO adempiere;

-- Proper-case column names of this area's tables (ad_register_table takes them from AD_Element).
INSERT INTO adempiere.AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
SELECT adempiere.ad_next_id('AD_Element'), n, n, n, 'U'
FROM (VALUES
	('ProviderCode'),
	('Category'),
	('CountryCode'),
	('CallbackURL'),
	('SettingsJSON'),
	('Revision'),
	('LastStatus'),
	('LastMessage'),
	('LastTestAt'),
	('DurationMs'),
	('RunLease'),
	('OAuthLease'),
	('OAuthLeaseAt'),
	('IsDraft'),
	('DraftAuthType'),
	('IsDeleted'),
	('BcnValidatedRevision'),
	('HTTPMethod'),
	('Endpoint'),
	('IsTest'),
	('RoleType'),
	('IsTestAllowed'),
	('Action'),
	('Result'),
	('SourceAccount'),
	('ExternalOrderID'),
	('GroupKey'),
	('SnapshotHash'),
	('PurchaseOrderId'),
	('OrderId'),
	('OrderNumber'),
	('SellerId'),
	('SubOrderNumber'),
	('IsAuditEnabled'),
	('IsSensitive'),
	('AuditRetentionDays'),
	('AJ_APIToken'),
	('AJ_IsAPITokenRevoked'),
	('AJ_APITokenValidTo'),
	('IsDTEProvider'),
	('DTEAdapterCode'),
	('DefaultBaseURL'),
	('IsHubCredential'),
	('AJ_APIOperation_ID'),
	('AJ_APIAuthentication_ID'),
	('AJ_APIProvider_ID'),
	('AJ_HubConnection_ID'),
	('RecordID'),
	('DeliveryID'),
	('TransactionKey'),
	('EventType'),
	('DefinitionRevision'),
	('EncryptedPayload'),
	('AuthorizationStamp'),
	('EncryptedChanges'),
	('ChangesAuthorizationStamp'),
	('Attempts'),
	('HTTPStatus'),
	('AJ_DataEvent_ID'),
	('DefinitionJSON'),
	('ObservedTables'),
	('IsAPIEnabled'),
	('APIRole_ID'),
	('IsCreate'),
	('IsUpdate'),
	('IsDelete'),
	('IsRefresh'),
	('IntervalMinutes'),
	('NextRunAt'),
	('ScanCursor'),
	('RefreshRunKey'),
	('ScheduleLeaseAt'),
	('DefaultPageSize'),
	('AJ_DataDefinition_ID'),
	('AJC_ShopifyPayment'),
	('AJC_ShopifyFinancialStatus'),
	('AJ_TenderTypeRef'),
	('OrderGID'),
	('AuditExpiresAt'),
	('APIKey'),
	('APIKeyName'),
	('APIKeyLocation'),
	('AccessToken'),
	('UserKey'),
	('UserKeyName'),
	('AuthType'),
	('ConnectionType'),
	('ContentType'),
	('BaseURL'),
	('Timeout'),
	('ValidTo'),
	('Environment')) e(n)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Element x WHERE lower(x.ColumnName) = lower(e.n));
-- A name an earlier file registered in lower case takes the case the code reads it with.
UPDATE adempiere.AD_Element x SET ColumnName = e.n, Name = e.n, PrintName = e.n
FROM (VALUES
	('ProviderCode'),
	('Category'),
	('CountryCode'),
	('CallbackURL'),
	('SettingsJSON'),
	('Revision'),
	('LastStatus'),
	('LastMessage'),
	('LastTestAt'),
	('DurationMs'),
	('RunLease'),
	('OAuthLease'),
	('OAuthLeaseAt'),
	('IsDraft'),
	('DraftAuthType'),
	('IsDeleted'),
	('BcnValidatedRevision'),
	('HTTPMethod'),
	('Endpoint'),
	('IsTest'),
	('RoleType'),
	('IsTestAllowed'),
	('Action'),
	('Result'),
	('SourceAccount'),
	('ExternalOrderID'),
	('GroupKey'),
	('SnapshotHash'),
	('PurchaseOrderId'),
	('OrderId'),
	('OrderNumber'),
	('SellerId'),
	('SubOrderNumber'),
	('IsAuditEnabled'),
	('IsSensitive'),
	('AuditRetentionDays'),
	('AJ_APIToken'),
	('AJ_IsAPITokenRevoked'),
	('AJ_APITokenValidTo'),
	('IsDTEProvider'),
	('DTEAdapterCode'),
	('DefaultBaseURL'),
	('IsHubCredential'),
	('AJ_APIOperation_ID'),
	('AJ_APIAuthentication_ID'),
	('AJ_APIProvider_ID'),
	('AJ_HubConnection_ID'),
	('DefinitionJSON'),
	('ObservedTables'),
	('IsAPIEnabled'),
	('APIRole_ID'),
	('IsCreate'),
	('IsUpdate'),
	('IsDelete'),
	('IsRefresh'),
	('IntervalMinutes'),
	('NextRunAt'),
	('ScanCursor'),
	('RefreshRunKey'),
	('ScheduleLeaseAt'),
	('DefaultPageSize'),
	('AJ_DataDefinition_ID'),
	('AJC_ShopifyPayment'),
	('AJC_ShopifyFinancialStatus'),
	('AJ_TenderTypeRef'),
	('APIKey'),
	('APIKeyName'),
	('APIKeyLocation'),
	('AccessToken'),
	('UserKey'),
	('UserKeyName'),
	('AuthType'),
	('ConnectionType'),
	('ContentType'),
	('BaseURL'),
	('Timeout'),
	('ValidTo'),
	('Environment')) e(n)
WHERE x.ColumnName = lower(e.n) AND x.ColumnName <> e.n;
UPDATE adempiere.AD_Column x SET ColumnName = e.n
FROM (VALUES
	('ProviderCode'),
	('Category'),
	('CountryCode'),
	('CallbackURL'),
	('SettingsJSON'),
	('Revision'),
	('LastStatus'),
	('LastMessage'),
	('LastTestAt'),
	('DurationMs'),
	('RunLease'),
	('OAuthLease'),
	('OAuthLeaseAt'),
	('IsDraft'),
	('DraftAuthType'),
	('IsDeleted'),
	('BcnValidatedRevision'),
	('HTTPMethod'),
	('Endpoint'),
	('IsTest'),
	('RoleType'),
	('IsTestAllowed'),
	('Action'),
	('Result'),
	('SourceAccount'),
	('ExternalOrderID'),
	('GroupKey'),
	('SnapshotHash'),
	('PurchaseOrderId'),
	('OrderId'),
	('OrderNumber'),
	('SellerId'),
	('SubOrderNumber'),
	('IsAuditEnabled'),
	('IsSensitive'),
	('AuditRetentionDays'),
	('AJ_APIToken'),
	('AJ_IsAPITokenRevoked'),
	('AJ_APITokenValidTo'),
	('IsDTEProvider'),
	('DTEAdapterCode'),
	('DefaultBaseURL'),
	('IsHubCredential'),
	('AJ_APIOperation_ID'),
	('AJ_APIAuthentication_ID'),
	('AJ_APIProvider_ID'),
	('AJ_HubConnection_ID'),
	('DefinitionJSON'),
	('ObservedTables'),
	('IsAPIEnabled'),
	('APIRole_ID'),
	('IsCreate'),
	('IsUpdate'),
	('IsDelete'),
	('IsRefresh'),
	('IntervalMinutes'),
	('NextRunAt'),
	('ScanCursor'),
	('RefreshRunKey'),
	('ScheduleLeaseAt'),
	('DefaultPageSize'),
	('AJ_DataDefinition_ID'),
	('AJC_ShopifyPayment'),
	('AJC_ShopifyFinancialStatus'),
	('AJ_TenderTypeRef'),
	('APIKey'),
	('APIKeyName'),
	('APIKeyLocation'),
	('AccessToken'),
	('UserKey'),
	('UserKeyName'),
	('AuthType'),
	('ConnectionType'),
	('ContentType'),
	('BaseURL'),
	('Timeout'),
	('ValidTo'),
	('Environment')) e(n)
WHERE x.ColumnName = lower(e.n) AND x.ColumnName <> e.n;

-- REST operation catalog (client 0; Value = org.telnolia.api.ApiOperation name) and per-user grants.
CREATE TABLE IF NOT EXISTS adempiere.AJ_APIOperation (
	AJ_APIOperation_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	Value varchar(60) NOT NULL,
	Name varchar(120) NOT NULL,
	HTTPMethod varchar(10) NOT NULL,
	Endpoint varchar(255) NOT NULL
);
SELECT adempiere.ad_register_table('AJ_APIOperation', '4');
INSERT INTO adempiere.AJ_APIOperation (AJ_APIOperation_ID, Value, Name, HTTPMethod, Endpoint)
SELECT adempiere.ad_next_id('AJ_APIOperation'), v, n, m, e
FROM (VALUES ('STOCK_READ', 'Stock de producto', 'GET', '/api/v1/products/{value}/stock'),
	('STOCK_QUERY', 'Consulta de stock', 'POST', '/api/v1/products/stock'),
	('CREDIT_READ', 'Estado de crédito', 'POST', '/api/v1/business-partners/credit-status'),
	('PURCHASE_ORDER_READ', 'Órdenes de compra', 'GET', '/api/v1/purchase-orders'),
	('PURCHASE_INVOICE_READ', 'Facturas de compra', 'GET', '/api/v1/purchase-invoices'),
	('PURCHASE_INVOICE_CREATE', 'Crear factura de compra', 'POST', '/api/v1/purchase-invoices'),
	('SALES_ORDER_CREATE', 'Crear nota de venta', 'POST', '/api/v1/sales-orders'),
	('TASKS_GMAIL_CREATE', 'Tareas desde Gmail', 'POST', '/api/v1/tasks/gmail/messages'),
	('CONFIGURED_DATA_READ', 'Datos configurados', 'GET', '/api/v1/data/{code}')) o(v, n, m, e)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AJ_APIOperation x WHERE x.Value = o.v);

CREATE TABLE IF NOT EXISTS adempiere.AJ_UserAPIAccess (
	AJ_UserAPIAccess_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	AD_User_ID integer NOT NULL,
	AJ_APIOperation_ID integer NOT NULL,
	IsAuditEnabled char(1) NOT NULL DEFAULT 'N',
	IsSensitive char(1) NOT NULL DEFAULT 'N',
	AuditRetentionDays integer
);
SELECT adempiere.ad_register_table('AJ_UserAPIAccess', '3');

-- Calls of the published API; ApiAuditRetention.purgeExpired deletes the expired ones.
CREATE TABLE IF NOT EXISTS adempiere.AJ_APIAccessLog (
	AJ_APIAccessLog_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AD_User_ID integer,
	AJ_APIOperation_ID integer NOT NULL,
	HTTPStatus integer,
	DurationMs numeric NOT NULL DEFAULT 0,
	IsSensitive char(1) NOT NULL DEFAULT 'N',
	AuditExpiresAt timestamp
);
SELECT adempiere.ad_register_table('AJ_APIAccessLog', '3');
SELECT adempiere.ad_register_validator('org.telnolia.api.ApiAccessValidator', 40);

-- API token columns of AD_User read by ApiAccessPolicy.hasValidToken.
ALTER TABLE adempiere.AD_User ADD COLUMN IF NOT EXISTS AJ_APIToken varchar(255);
ALTER TABLE adempiere.AD_User ADD COLUMN IF NOT EXISTS AJ_IsAPITokenRevoked char(1) NOT NULL DEFAULT 'N';
ALTER TABLE adempiere.AD_User ADD COLUMN IF NOT EXISTS AJ_APITokenValidTo timestamp;
SELECT adempiere.ad_register_table('AD_User', '7');

-- Credentials of hub connections (the table itself is shared with the help desk's mailboxes).
CREATE TABLE IF NOT EXISTS adempiere.AJ_APIProvider (
	AJ_APIProvider_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0
);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS UUID varchar(36);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS Value varchar(60);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS Name varchar(120);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS IsDTEProvider char(1) NOT NULL DEFAULT 'N';
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DTEAdapterCode varchar(20);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultBaseURL varchar(255);
SELECT adempiere.ad_register_table('AJ_APIProvider', '4');
INSERT INTO adempiere.AJ_APIProvider (AJ_APIProvider_ID, Value, Name)
SELECT adempiere.ad_next_id('AJ_APIProvider'), 'HUB_' || c, 'Hub ' || c
FROM (VALUES ('SHOPIFY'), ('MELI'), ('WALMART'), ('PARIS'), ('LOKAL'), ('FALABELLA'), ('FLAPP'), ('VENDOR')) p(c)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AJ_APIProvider x WHERE x.Value = 'HUB_' || p.c);

CREATE TABLE IF NOT EXISTS adempiere.AJ_APIAuthentication (
	AJ_APIAuthentication_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0
);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS UUID varchar(36);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS AJ_APIProvider_ID integer;
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS Environment varchar(20);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS ConnectionType varchar(20);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS AuthType varchar(20);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS BaseURL varchar(255);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS APIKeyName varchar(120);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS UserKeyName varchar(120);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS APIKeyLocation varchar(20);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS ContentType varchar(120);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS Timeout integer;
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS UserName varchar(255);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS Password varchar(4096);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS AccessToken varchar(4096);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS APIKey varchar(4096);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS UserKey varchar(4096);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS ValidTo timestamp;
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS IsHubCredential char(1) NOT NULL DEFAULT 'N';
SELECT adempiere.ad_register_table('AJ_APIAuthentication', '3');

-- Hub connections, their operations, role permissions and audit.
CREATE TABLE IF NOT EXISTS adempiere.AJ_HubConnection (
	AJ_HubConnection_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	Name varchar(120) NOT NULL,
	ProviderCode varchar(20) NOT NULL,
	Category varchar(20) NOT NULL,
	Environment varchar(20) NOT NULL,
	BaseURL varchar(500) NOT NULL,
	AJ_APIAuthentication_ID integer NOT NULL,
	CountryCode varchar(2),
	CallbackURL varchar(500),
	SettingsJSON text NOT NULL DEFAULT '{}',
	Revision integer NOT NULL DEFAULT 0,
	LastStatus varchar(30) NOT NULL DEFAULT 'UNTESTED',
	LastMessage varchar(2000),
	LastTestAt timestamp,
	DurationMs numeric NOT NULL DEFAULT 0,
	RunLease varchar(64),
	OAuthLease varchar(64),
	OAuthLeaseAt timestamp,
	IsDraft char(1) NOT NULL DEFAULT 'N',
	DraftAuthType varchar(20),
	IsDeleted char(1) NOT NULL DEFAULT 'N',
	BcnValidatedRevision integer
);
SELECT adempiere.ad_register_table('AJ_HubConnection', '3');

CREATE TABLE IF NOT EXISTS adempiere.AJ_HubOperation (
	AJ_HubOperation_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	Name varchar(120),
	HTTPMethod varchar(10),
	Endpoint varchar(500),
	IsTest char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('AJ_HubOperation', '3');

CREATE TABLE IF NOT EXISTS adempiere.AJ_HubPermission (
	AJ_HubPermission_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	RoleType varchar(20) NOT NULL,
	IsTestAllowed char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('AJ_HubPermission', '3');

CREATE TABLE IF NOT EXISTS adempiere.AJ_HubAudit (
	AJ_HubAudit_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	Action varchar(30) NOT NULL,
	Result varchar(30) NOT NULL,
	DurationMs numeric NOT NULL DEFAULT 0
);
SELECT adempiere.ad_register_table('AJ_HubAudit', '3');

-- Shopify order notices (HubShopifyWebhook), one per connection and delivery; the result check
-- names the Flapp statuses (ShopifyFlappRouting.requireWebhookSchema).
CREATE TABLE IF NOT EXISTS adempiere.AJ_HubWebhook (
	AJ_HubWebhook_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	DeliveryID varchar(36) NOT NULL,
	OrderGID varchar(60) NOT NULL,
	Revision integer NOT NULL,
	Result varchar(20) NOT NULL CONSTRAINT aj_hubwebhook_result_check CHECK (Result IN ('PENDING', 'RUNNING',
		'DONE', 'ERROR', 'IGNORED', 'FLAPP_CODE', 'FLAPP_CONFLICT', 'FLAPP_MAPPING', 'FLAPP_WAREHOUSE', 'FLAPP_CHANGED')),
	UNIQUE (AJ_HubConnection_ID, DeliveryID)
);
SELECT adempiere.ad_register_table('AJ_HubWebhook', '3');

-- Shopify privacy requests (HubShopifyPrivacy), one per topic, shop and event.
CREATE TABLE IF NOT EXISTS adempiere.AJ_ShopifyPrivacyRequest (
	EventId varchar(128) NOT NULL,
	Topic varchar(30) NOT NULL,
	ShopDomain varchar(255) NOT NULL,
	ShopId varchar(20) NOT NULL,
	RequestEncrypted text,
	Received timestamp NOT NULL DEFAULT now(),
	Resolved timestamp,
	ResolvedBy integer,
	Resolution varchar(20),
	PRIMARY KEY (Topic, ShopId, EventId)
);

-- The earlier Flapp integration's credential of a client, copied by HubFlappCredentials.
CREATE TABLE IF NOT EXISTS adempiere.AJ_FlappCredential (
	AJ_FlappCredential_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_APIAuthentication_ID integer NOT NULL
);
SELECT adempiere.ad_register_table('AJ_FlappCredential', '3');

-- Orders brought in by the hub: sale links (Mercado Libre, Lokal) and per-marketplace ledgers.
CREATE TABLE IF NOT EXISTS adempiere.AJ_HubSaleLink (
	AJ_HubSaleLink_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer,
	ProviderCode varchar(20) NOT NULL,
	SourceAccount varchar(60) NOT NULL,
	ExternalOrderID varchar(60) NOT NULL,
	GroupKey varchar(120),
	SnapshotHash varchar(128),
	C_Order_ID integer NOT NULL
);
SELECT adempiere.ad_register_table('AJ_HubSaleLink', '3');
CREATE SEQUENCE IF NOT EXISTS adempiere.aj_hubsalelink_seq START 1000000;

CREATE TABLE IF NOT EXISTS adempiere.AJ_WalmartImportedOrder (
	AJ_WalmartImportedOrder_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	PurchaseOrderId varchar(60) NOT NULL,
	C_Order_ID integer NOT NULL
);
SELECT adempiere.ad_register_table('AJ_WalmartImportedOrder', '3');

CREATE TABLE IF NOT EXISTS adempiere.AJ_FalabellaImportedOrder (
	AJ_FalabellaImportedOrder_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	OrderId varchar(20) NOT NULL,
	OrderNumber varchar(20) NOT NULL,
	C_Order_ID integer NOT NULL
);
SELECT adempiere.ad_register_table('AJ_FalabellaImportedOrder', '3');

-- Paris inserts without an id column, so its key takes a database default.
CREATE SEQUENCE IF NOT EXISTS adempiere.aj_parisimportedorder_seq START 1000000;
CREATE TABLE IF NOT EXISTS adempiere.AJ_ParisImportedOrder (
	AJ_ParisImportedOrder_ID integer NOT NULL PRIMARY KEY DEFAULT nextval('adempiere.aj_parisimportedorder_seq'),
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_HubConnection_ID integer NOT NULL,
	SellerId varchar(36) NOT NULL,
	SubOrderNumber varchar(80) NOT NULL,
	C_Order_ID integer NOT NULL
);
SELECT adempiere.ad_register_table('AJ_ParisImportedOrder', '3');

-- Order import processes the hub runs (looked up by class name). Their dates are text (yyyy-MM-dd),
-- as prepare parses them and the hub passes them.
SELECT adempiere.ad_register_process('AJ_NewImportShopifyOrdersPOS', 'org.telnolia.process.commercial.NewImportShopifyOrdersPOS', 'Importar órdenes Shopify', '3');
SELECT adempiere.ad_register_process('AJ_NewImportWalmartOrdersPOS', 'org.telnolia.process.commercial.NewImportWalmartOrdersPOS', 'Importar pedidos Walmart', '3');
SELECT adempiere.ad_register_process('AJ_NewImportParisOrdersPOS', 'org.telnolia.process.commercial.NewImportParisOrdersPOS', 'Importar subórdenes Paris', '3');
SELECT adempiere.ad_register_process('AJ_NewImportFalabellaOrdersPOS', 'org.telnolia.process.commercial.NewImportFalabellaOrdersPOS', 'Importar pedidos Falabella', '3');
SELECT adempiere.ad_register_process_para('AJ_NewImportFalabellaOrdersPOS', 'AJ_HubConnection_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_NewImportFalabellaOrdersPOS', 'FromDate', 10, 20);
SELECT adempiere.ad_register_process_para('AJ_NewImportFalabellaOrdersPOS', 'ToDate', 10, 30);
SELECT adempiere.ad_register_process_para('AJ_NewImportParisOrdersPOS', 'AJ_HubConnection_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_NewImportParisOrdersPOS', 'FromDate', 10, 20);
SELECT adempiere.ad_register_process_para('AJ_NewImportParisOrdersPOS', 'ToDate', 10, 30);
SELECT adempiere.ad_register_process_para('AJ_NewImportWalmartOrdersPOS', 'AJ_HubConnection_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_NewImportWalmartOrdersPOS', 'FromDate', 10, 20);
SELECT adempiere.ad_register_process_para('AJ_NewImportWalmartOrdersPOS', 'ToDate', 10, 30);

-- ApiAccessPolicy.canManage reads the User window through its tab (AD_Tab 118 on AD_User, table 114
-- in ADempiere's dictionary): the User window, that tab and read-write access of the stand-in role.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, EntityType)
SELECT 108, 'User', 'M', 'D' WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window WHERE AD_Window_ID = 108);
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType)
SELECT 118, 108, 114, 'User', 10, 0, 'D' WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Tab WHERE AD_Tab_ID = 118);
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT 108, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Role r WHERE r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Window_Access a WHERE a.AD_Window_ID = 108 AND a.AD_Role_ID = r.AD_Role_ID);

-- The hub is one form (HubPolicy.FORM): services refuse roles without access to it.
INSERT INTO adempiere.AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
SELECT adempiere.ad_next_id('AD_Form'), 'Integration Hub', 'org.telnolia.integration.hub.web.IntegrationHubForm', '3', 'U'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Form WHERE Classname = 'org.telnolia.integration.hub.web.IntegrationHubForm');
INSERT INTO adempiere.AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Form f, adempiere.AD_Role r
WHERE f.Classname = 'org.telnolia.integration.hub.web.IntegrationHubForm' AND r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);

-- Mercado Libre and Lokal imports (HubMercadoLibre.run, HubLokal.run): the hub checks the role's
-- access to these AD_Process rows by class name; from the menu they run the same import.
SELECT adempiere.ad_register_process('AJ_ImportMercadoLibreOrders', 'org.telnolia.process.commercial.ImportMercadoLibreOrders', 'Importar ventas Mercado Libre', '3');
SELECT adempiere.ad_register_process('AJ_ImportLokalOrders', 'org.telnolia.process.commercial.ImportLokalOrders', 'Importar pedidos Somos Lokal', '3');
SELECT adempiere.ad_register_process_para('AJ_ImportMercadoLibreOrders', 'AJ_HubConnection_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_ImportMercadoLibreOrders', 'FromDate', 15, 20);
SELECT adempiere.ad_register_process_para('AJ_ImportMercadoLibreOrders', 'ToDate', 15, 30);
SELECT adempiere.ad_register_process_para('AJ_ImportLokalOrders', 'AJ_HubConnection_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_ImportLokalOrders', 'FromDate', 15, 20);
SELECT adempiere.ad_register_process_para('AJ_ImportLokalOrders', 'ToDate', 15, 30);

-- Records are read through a window of their table (AssistantSecurity): each table the hub jobs
-- read or write without a window yet gets its maintenance window, one tab and read-write access
-- for the stand-in roles.
DO $$
DECLARE
	t varchar;
	v_table integer;
	v_window integer;
BEGIN
	FOREACH t IN ARRAY ARRAY['AD_User', 'C_BPartner', 'C_BPartner_Location', 'C_DocType', 'C_Order', 'C_OrderLine',
		'C_Invoice', 'C_InvoiceLine', 'M_InOut', 'M_InOutLine', 'M_Product', 'M_PriceList', 'M_PriceList_Version',
		'M_ProductPrice', 'M_Warehouse', 'M_Locator', 'M_Storage', 'C_City', 'AJ_HubConnection', 'AJ_APIAuthentication',
		'AJ_HubOperation', 'AJ_HubPermission', 'AJ_HubAudit', 'AJ_HubSaleLink', 'AJ_APIOperation', 'AJ_UserAPIAccess', 'AJ_APIAccessLog']
	LOOP
		SELECT AD_Table_ID INTO v_table FROM adempiere.AD_Table WHERE TableName = t AND AD_Window_ID IS NULL;
		CONTINUE WHEN v_table IS NULL;
		v_window := adempiere.ad_next_id('AD_Window');
		INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, EntityType) VALUES (v_window, t, 'M', 'U');
		INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType)
		VALUES (adempiere.ad_next_id('AD_Tab'), v_window, v_table, t, 10, 0, 'U');
		INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
		SELECT v_window, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Role r WHERE r.AD_Role_ID IN (0, 102);
		UPDATE adempiere.AD_Table SET AD_Window_ID = v_window WHERE AD_Table_ID = v_table;
	END LOOP;
END $$;

-- Shopify order import: payment id, financial status and tender type on the sales order, and the
-- contact type (WEB) of the buyer it adds to the seller's partner.
ALTER TABLE adempiere.C_Order ADD COLUMN IF NOT EXISTS AJC_ShopifyPayment varchar(255);
ALTER TABLE adempiere.C_Order ADD COLUMN IF NOT EXISTS AJC_ShopifyFinancialStatus varchar(60);
ALTER TABLE adempiere.C_Order ADD COLUMN IF NOT EXISTS AJ_TenderTypeRef varchar(60);
SELECT adempiere.ad_register_table('C_Order', '1');
ALTER TABLE adempiere.AD_User ADD COLUMN IF NOT EXISTS Type varchar(20);
SELECT adempiere.ad_register_table('AD_User', '7');

-- Configurable data definitions (HubData): the published API /api/v1/data/{code} and the vendor
-- webhooks read them.
CREATE TABLE IF NOT EXISTS adempiere.AJ_DataDefinition (
	AJ_DataDefinition_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	Value varchar(60) NOT NULL,
	Name varchar(120) NOT NULL,
	DefinitionJSON text NOT NULL,
	ObservedTables varchar(2000),
	Revision integer NOT NULL DEFAULT 1,
	IsAPIEnabled char(1) NOT NULL DEFAULT 'N',
	APIRole_ID integer,
	IsCreate char(1) NOT NULL DEFAULT 'Y',
	IsUpdate char(1) NOT NULL DEFAULT 'Y',
	IsDelete char(1) NOT NULL DEFAULT 'N',
	IsRefresh char(1) NOT NULL DEFAULT 'N',
	IntervalMinutes integer NOT NULL DEFAULT 0,
	NextRunAt timestamp,
	ScanCursor numeric NOT NULL DEFAULT 0,
	RefreshRunKey varchar(64),
	ScheduleLeaseAt timestamp,
	LastMessage varchar(2000),
	DefaultPageSize integer NOT NULL DEFAULT 100000,
	IsDeleted char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('AJ_DataDefinition', '3');
SELECT adempiere.ad_register_validator('org.telnolia.integration.hub.HubDataValidator', 50);
SELECT adempiere.ad_register_validator('org.telnolia.integration.flapp.FlappStockValidator', 60);
SELECT adempiere.ad_register_validator('org.telnolia.payment.PaySelectionTypeValidator', 70);

-- Outbound data events of the vendor webhooks (HubDataEvents writes, HubDataWebhook delivers).
CREATE SEQUENCE IF NOT EXISTS adempiere.aj_dataevent_seq START 1000000;
CREATE TABLE IF NOT EXISTS adempiere.AJ_DataEvent (
	AJ_DataEvent_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AJ_DataDefinition_ID integer NOT NULL,
	AJ_HubConnection_ID integer NOT NULL,
	RecordID numeric NOT NULL,
	DeliveryID varchar(36) NOT NULL,
	TransactionKey varchar(64) NOT NULL,
	EventType varchar(10) NOT NULL,
	Revision integer NOT NULL,
	DefinitionRevision integer NOT NULL,
	EncryptedPayload text,
	AuthorizationStamp varchar(255),
	EncryptedChanges text,
	ChangesAuthorizationStamp varchar(255),
	Result varchar(20) NOT NULL DEFAULT 'PENDING',
	Attempts integer NOT NULL DEFAULT 0,
	HTTPStatus integer,
	LastMessage varchar(2000),
	UNIQUE (AJ_HubConnection_ID, AJ_DataDefinition_ID, RecordID, TransactionKey)
);
SELECT adempiere.ad_register_table('AJ_DataEvent', '3');

-- Element translations: POInfo joins them when a context is not in the base language, as the
-- automation context of the vendor webhooks and Shopify receiver is (es_CL). Empty here.
CREATE TABLE IF NOT EXISTS adempiere.AD_Element_Trl (
	AD_Element_ID integer NOT NULL,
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
	Description varchar(255),
	Help varchar(2000),
	IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Element_ID, AD_Language)
);

-- Flapp stock projection: the warehouses a company publishes, the stock movements still to
-- capture (FlappStockValidator on M_Transaction) and the captured on-hand per product.
CREATE TABLE IF NOT EXISTS adempiere.AJ_FlappStockConfig (
	AD_Client_ID integer NOT NULL,
	M_Warehouse_ID integer NOT NULL,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	StockThreshold numeric NOT NULL DEFAULT 0,
	PRIMARY KEY (AD_Client_ID, M_Warehouse_ID)
);
CREATE TABLE IF NOT EXISTS adempiere.AJ_FlappStockEvent (
	M_Transaction_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL,
	M_Warehouse_ID integer NOT NULL,
	M_Product_ID integer NOT NULL
);
CREATE TABLE IF NOT EXISTS adempiere.AJ_FlappStockCurrent (
	AD_Client_ID integer NOT NULL,
	M_Warehouse_ID integer NOT NULL,
	M_Product_ID integer NOT NULL,
	QtyOnHand numeric NOT NULL,
	StockThreshold numeric NOT NULL,
	CapturedAt timestamp NOT NULL,
	PRIMARY KEY (AD_Client_ID, M_Warehouse_ID, M_Product_ID)
);

-- The payment selection service (PaySelectionInvoiceService) names ADempiere's ids: tables C_Invoice 318
-- and C_Payment 335 (each id moved wherever a table refers to it), the windows Invoice (Vendor) 183,
-- Payment 195, Cash Journal 198 and Payment Selection 206 read-write for the stand-in roles, and its
-- draft mode runs under the create-from process on C_PaySelection.CreateFromInvoice.
DO $$
DECLARE
	v record;
	c record;
	v_old integer;
BEGIN
	FOR v IN SELECT * FROM (VALUES ('C_Invoice', 318), ('C_Payment', 335)) x(name, id) LOOP
		SELECT AD_Table_ID INTO v_old FROM adempiere.AD_Table WHERE TableName = v.name;
		CONTINUE WHEN v_old = v.id;
		FOR c IN SELECT k.table_name FROM information_schema.columns k JOIN information_schema.tables t
			ON t.table_schema = k.table_schema AND t.table_name = k.table_name AND t.table_type = 'BASE TABLE'
			WHERE k.table_schema = 'adempiere' AND k.column_name = 'ad_table_id' LOOP
			EXECUTE format('UPDATE adempiere.%I SET AD_Table_ID = $1 WHERE AD_Table_ID = $2', c.table_name) USING v.id, v_old;
		END LOOP;
	END LOOP;
END $$;
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, EntityType)
SELECT w.id, w.name, 'T', 'D' FROM (VALUES (183, 'Invoice (Vendor)'), (195, 'Payment'), (198, 'Cash Journal'),
	(206, 'Payment Selection')) w(id, name)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window x WHERE x.AD_Window_ID = w.id);
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT w.id, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Role r, (VALUES (183), (195), (198), (206)) w(id)
WHERE r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Window_Access a WHERE a.AD_Window_ID = w.id AND a.AD_Role_ID = r.AD_Role_ID);
UPDATE adempiere.AD_Column SET AD_Process_ID = adempiere.ad_register_process('C_PaySelection_CreateFrom',
	'org.compiere.process.PaySelectionCreateFrom', 'Create From Invoices')
WHERE ColumnName = 'CreateFromInvoice' AND AD_Table_ID = (SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName = 'C_PaySelection');
-- ADempiere's term discount function, where the core stand-in has none: the amount times the term's
-- first (or second) discount percent while the pay date is within its discount (plus grace) days of
-- the document date, else 0, at the currency's precision.
DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
			WHERE n.nspname = 'adempiere' AND p.proname = 'paymenttermdiscount') THEN
		CREATE FUNCTION adempiere.paymenttermdiscount(p_amount numeric, p_currency_id numeric,
			p_paymentterm_id numeric, p_docdate timestamptz, p_paydate timestamptz) RETURNS numeric
		LANGUAGE sql STABLE AS $f$
			SELECT COALESCE((SELECT ROUND(p_amount * CASE
				WHEN p_paydate::date <= p_docdate::date + COALESCE(t.DiscountDays, 0) + COALESCE(t.GraceDays, 0) THEN COALESCE(t.Discount, 0)
				WHEN p_paydate::date <= p_docdate::date + COALESCE(t.DiscountDays2, 0) + COALESCE(t.GraceDays, 0) THEN COALESCE(t.Discount2, 0)
				ELSE 0 END / 100, COALESCE((SELECT c.StdPrecision FROM adempiere.C_Currency c
					WHERE c.C_Currency_ID = p_currency_id), 2)::integer)
				FROM adempiere.C_PaymentTerm t WHERE t.C_PaymentTerm_ID = p_paymentterm_id), 0)
		$f$;
	END IF;
END $$;
-- daysBetween of a time with time zone (the invoice search passes CURRENT_TIMESTAMP), as ADempiere has it.
CREATE OR REPLACE FUNCTION adempiere.daysbetween(p_date1 timestamptz, p_date2 timestamptz) RETURNS integer
LANGUAGE sql STABLE AS $$ SELECT adempiere.daysbetween(p_date1::timestamp, p_date2::timestamp) $$;

-- ===== integrations2: DTE provider catalog =====
-- BCN (GetOne PLUS) in the system catalog of invoicing providers (DTEConfiguration.handler, the
-- preview's HUB_BCN lookup and the hub's BCN connections).
INSERT INTO adempiere.AJ_APIProvider (AJ_APIProvider_ID, Value, Name, IsDTEProvider, DTEAdapterCode)
SELECT adempiere.ad_next_id('AJ_APIProvider'), 'HUB_BCN', 'BCN GetOne PLUS', 'Y', 'BCN'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AJ_APIProvider x WHERE x.Value = 'HUB_BCN');
-- The receiver's line of business (Giro_Receptor) the BCN document text carries.
ALTER TABLE adempiere.C_BPartner ADD COLUMN IF NOT EXISTS EK_BusinessType varchar(255);
SELECT adempiere.ad_register_table('C_BPartner', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_BPartner'));
-- The PDF a BCN emission returns, kept on the invoice with the dispatch it came from (DTEInvoicePdf).
ALTER TABLE adempiere.C_Invoice ADD COLUMN IF NOT EXISTS DTE_PDFBase64 text, ADD COLUMN IF NOT EXISTS DTE_PDFDispatch_ID integer;
SELECT adempiere.ad_register_table('C_Invoice', (SELECT AccessLevel FROM adempiere.AD_Table WHERE TableName = 'C_Invoice'));
