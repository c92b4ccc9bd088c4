-- Eureka Tasks help desk, Gmail connection and mail delivery: the EKT_* tables, the shared API
-- credential tables, the FAQ, the views the jobs read, and the registration of the help-desk
-- processes with their System schedules.
SET search_path TO adempiere;

-- Custom columns on core tables: AD_User.PrintName (display name), AD_Role.Type (role kind,
-- '0'/'1' administrators), AD_Scheduler.ABI_QueueType (automation lane).
ALTER TABLE adempiere.AD_User ADD COLUMN IF NOT EXISTS PrintName varchar(255);
ALTER TABLE adempiere.AD_Role ADD COLUMN IF NOT EXISTS Type varchar(10);
ALTER TABLE adempiere.AD_Scheduler ADD COLUMN IF NOT EXISTS ABI_QueueType varchar(10);
SELECT adempiere.ad_register_table('AD_User', '7');
SELECT adempiere.ad_register_table('AD_Role', '6');
SELECT adempiere.ad_register_table('AD_Scheduler', '4');
-- The token kind of the password recovery links (PasswordRecoveryService). Token tables are
-- modelled in org.spin.model (MADToken, MADTokenDefinition), found through their entity type.
INSERT INTO adempiere.AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing)
SELECT adempiere.ad_next_id('AD_EntityType'), 'ECA02', 'Spin', 'org.spin.model', 'N'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_EntityType WHERE EntityType = 'ECA02');
UPDATE adempiere.AD_Table SET EntityType = 'ECA02' WHERE TableName IN ('AD_Token', 'AD_TokenDefinition');
INSERT INTO adempiere.AD_TokenDefinition (AD_TokenDefinition_ID, Value, Name, TokenType, IsHasExpireDate)
SELECT adempiere.ad_next_id('AD_TokenDefinition'), 'URL', 'Password recovery link', 'URL', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_TokenDefinition WHERE TokenType = 'URL');

-- Translations of list values (the requester types are read with their es_CL names).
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
	Name varchar(60),
	Description varchar(255),
	IsTranslated char(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Ref_List_ID, AD_Language)
);

-- AD_Role.Type is a list: the requester type of a ticket is one of its values.
INSERT INTO adempiere.AD_Reference (AD_Reference_ID, Name, ValidationType, EntityType)
SELECT adempiere.ad_next_id('AD_Reference'), 'AD_Role Type', 'L', 'U'
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Reference WHERE Name = 'AD_Role Type');
INSERT INTO adempiere.AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType)
SELECT adempiere.ad_next_id('AD_Ref_List'), r.AD_Reference_ID, v, n, 'U'
FROM adempiere.AD_Reference r, (VALUES ('0', 'Administrador general'), ('1', 'Administrador de compañía')) l(v, n)
WHERE r.Name = 'AD_Role Type';
UPDATE adempiere.AD_Column SET AD_Reference_ID = 17,
	AD_Reference_Value_ID = (SELECT AD_Reference_ID FROM adempiere.AD_Reference WHERE Name = 'AD_Role Type')
WHERE ColumnName = 'Type' AND AD_Table_ID = (SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName = 'AD_Role');

-- The project's SQL uses PostgreSQL's LIMIT; this validator keeps the host's SQL converter from
-- quoting it (see NativeLimitValidator).
SELECT adempiere.ad_register_validator('org.telnolia.model.NativeLimitValidator', 1);

-- API credentials (shared with the marketplace connections): created here when absent, columns
-- added one by one so another area's definition of the same table stays valid.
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
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS Description varchar(255);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS ConnectionType varchar(20);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS AuthType varchar(20);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultBaseURL varchar(255);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultAPIKeyName varchar(120);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultUserKeyName varchar(120);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultAPIKeyLocation varchar(20);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultContentType varchar(120);
ALTER TABLE adempiere.AJ_APIProvider ADD COLUMN IF NOT EXISTS DefaultTimeout integer;
SELECT adempiere.ad_register_table('AJ_APIProvider', '4');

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
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS Password varchar(2000);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS AccessToken varchar(4000);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS APIKey varchar(2000);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS UserKey varchar(2000);
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS ValidTo timestamp;
ALTER TABLE adempiere.AJ_APIAuthentication ADD COLUMN IF NOT EXISTS IsHubCredential char(1) NOT NULL DEFAULT 'N';
SELECT adempiere.ad_register_table('AJ_APIAuthentication', '3');

-- The two Google providers: the global help-desk mailbox and the per-company sending mailbox.
INSERT INTO adempiere.AJ_APIProvider (AJ_APIProvider_ID, Value, Name, ConnectionType, AuthType, DefaultBaseURL)
SELECT adempiere.ad_next_id('AJ_APIProvider'), v, n, 'OAUTH', 'OAUTH', 'https://gmail.googleapis.com/gmail/v1/users/me'
FROM (VALUES ('GOOGLE_GMAIL', 'Google Gmail'), ('GOOGLE_GMAIL_COMPANY', 'Google Gmail corporativo')) p(v, n)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AJ_APIProvider x WHERE x.Value = p.v);

-- Per-client settings the help desk reads (the table belongs to the client customisation).
CREATE TABLE IF NOT EXISTS adempiere.AJ_ClientCustomization (
	AJ_ClientCustomization_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0
);
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS PIALevel varchar(20);
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS EKT_TrashRetentionDays integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IsTaskConsultationsEnabled char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('AJ_ClientCustomization', '6');

-- Frequently asked questions of the support chat.
CREATE TABLE adempiere.AJ_ChatFAQ (
	AJ_ChatFAQ_ID integer NOT NULL PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	Question text,
	Answer text,
	RoleType varchar(20)
);
SELECT adempiere.ad_register_table('AJ_ChatFAQ', '6');

-- Help desk tables. Ids come from the ekt_<table>_seq sequences the code calls nextval on.
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_ticketno_seq START 1;
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_board_seq START 1;
CREATE TABLE adempiere.EKT_Board (
	EKT_Board_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_board_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	Value varchar(255),
	Name varchar(255),
	Description text,
	BoardType varchar(255),
	SeqNo integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_status_seq START 1;
CREATE TABLE adempiere.EKT_Status (
	EKT_Status_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_status_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Board_ID integer,
	Value varchar(255),
	Name varchar(255),
	Color varchar(255),
	SeqNo integer,
	IsClosed char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_ticket_seq START 1;
CREATE TABLE adempiere.EKT_Ticket (
	EKT_Ticket_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_ticket_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	TicketNo varchar(255),
	TicketType varchar(255),
	Title text,
	Description text,
	DescriptionFormat varchar(255),
	Priority varchar(255),
	Area varchar(255),
	IsImportant char(1) NOT NULL DEFAULT 'N',
	IsUrgent char(1) NOT NULL DEFAULT 'N',
	EKT_Board_ID integer,
	EKT_Status_ID integer,
	Source_AD_Client_ID integer,
	Source_AD_Org_ID integer,
	RequesterName varchar(255),
	RequesterEmail varchar(255),
	RequesterRoleType varchar(255),
	RequesterUser_ID integer,
	AssignedUser_ID integer,
	OwnerUser_ID integer,
	C_BPartner_ID integer,
	DueDate timestamp,
	IsRead char(1) NOT NULL DEFAULT 'N',
	ResolutionState varchar(255),
	AutoFinishAt timestamp,
	ClosedAt timestamp,
	ClosedBy integer,
	FinishedAt timestamp,
	FinishedBy integer,
	FinishReason varchar(255),
	ReminderSentAt timestamp,
	ReminderStatus varchar(255),
	UnansweredAlertEligibleAt timestamp,
	UnansweredAlertSentAt timestamp,
	PIAOptOut char(1) NOT NULL DEFAULT 'N',
	PIAFiveMinuteMessage_ID integer,
	OriginChannel varchar(255),
	OriginGroupValue varchar(255),
	Origin_EKT_Role_ID integer,
	ContextTitle varchar(255),
	ContextSnapshot text,
	Sales_C_Order_ID integer,
	IsNoSalesOrder char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_ticketevent_seq START 1;
CREATE TABLE adempiere.EKT_TicketEvent (
	EKT_TicketEvent_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_ticketevent_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	EventType varchar(255),
	OldValue text,
	NewValue text,
	Description text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_ticketlink_seq START 1;
CREATE TABLE adempiere.EKT_TicketLink (
	EKT_TicketLink_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_ticketlink_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	AD_Table_ID integer,
	Record_ID integer,
	AD_Window_ID integer,
	LinkType varchar(255),
	Source_AD_Client_ID integer,
	Source_AD_Org_ID integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_conversation_seq START 1;
CREATE TABLE adempiere.EKT_Conversation (
	EKT_Conversation_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_conversation_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	Channel varchar(255),
	ConversationKey varchar(255),
	GmailThreadId varchar(255),
	Subject text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_chatmessage_seq START 1;
CREATE TABLE adempiere.EKT_ChatMessage (
	EKT_ChatMessage_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_chatmessage_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Conversation_ID integer,
	EKT_GmailMessage_ID integer,
	AuthorSide varchar(255),
	Author_AD_User_ID integer,
	AuthorName varchar(255),
	BodyText text,
	BodyFormat varchar(255),
	ClientMessageKey varchar(255),
	IsAI char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_chatparticipant_seq START 1;
CREATE TABLE adempiere.EKT_ChatParticipant (
	EKT_ChatParticipant_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_chatparticipant_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	AD_User_ID integer,
	FirstParticipatedAt timestamp,
	LastReadMessage_ID integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_chatattachment_seq START 1;
CREATE TABLE adempiere.EKT_ChatAttachment (
	EKT_ChatAttachment_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_chatattachment_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Conversation_ID integer,
	EKT_ChatMessage_ID integer,
	EKT_GmailMessage_ID integer,
	EKT_GmailAttachment_ID integer,
	FileName text,
	ContentType varchar(255),
	FileSize integer,
	RelativePath text,
	Content bytea
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_gmailmessage_seq START 1;
CREATE TABLE adempiere.EKT_GmailMessage (
	EKT_GmailMessage_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_gmailmessage_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Conversation_ID integer,
	EKT_ChatMessage_ID integer,
	GmailMessageId varchar(255),
	GmailThreadId varchar(255),
	Direction varchar(255),
	FromAddress varchar(255),
	ToAddress text,
	CcAddress text,
	Subject text,
	BodyText text,
	MessageDate timestamp,
	IsRead char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_gmailattachment_seq START 1;
CREATE TABLE adempiere.EKT_GmailAttachment (
	EKT_GmailAttachment_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_gmailattachment_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_GmailMessage_ID integer,
	EKT_Conversation_ID integer,
	EKT_ChatMessage_ID integer,
	EKT_ChatAttachment_ID integer,
	FileName text,
	ContentType varchar(255),
	FileSize integer,
	RelativePath text,
	Content bytea
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_gmailinbox_seq START 1;
CREATE TABLE adempiere.EKT_GmailInbox (
	EKT_GmailInbox_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_gmailinbox_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EnvironmentKey varchar(255),
	GmailMessageId varchar(255),
	GmailThreadId varchar(255),
	FromAddress varchar(255),
	ToAddress text,
	CcAddress text,
	Subject text,
	BodyText text,
	MessageDate timestamp,
	Status varchar(255),
	AttemptCount integer,
	LastError text,
	TicketCode varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_emailclientrule_seq START 1;
CREATE TABLE adempiere.EKT_EmailClientRule (
	EKT_EmailClientRule_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_emailclientrule_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	MatchType varchar(255),
	MatchValue varchar(255),
	Target_AD_Client_ID integer,
	Description text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_googlemailbox_seq START 1;
CREATE TABLE adempiere.EKT_GoogleMailbox (
	EKT_GoogleMailbox_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_googlemailbox_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EnvironmentKey varchar(255),
	MailboxAddress varchar(255),
	Mode varchar(255),
	GmailQuery text,
	MaxMessages integer,
	AJ_APIAuthentication_ID integer,
	SyncUser_ID integer,
	LastHistoryId varchar(255),
	IsProcessing char(1) NOT NULL DEFAULT 'N',
	ProcessingSince timestamp,
	LastSync timestamp,
	LastSuccess timestamp,
	LastStatus varchar(255),
	LastError text,
	LastImported integer,
	LastUnmatched integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_googleaccesslog_seq START 1;
CREATE TABLE adempiere.EKT_GoogleAccessLog (
	EKT_GoogleAccessLog_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_googleaccesslog_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EnvironmentKey varchar(255),
	AJ_APIAuthentication_ID integer,
	AccessType varchar(255),
	Detail text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_mailconfiguration_seq START 1;
CREATE TABLE adempiere.EKT_MailConfiguration (
	EKT_MailConfiguration_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_mailconfiguration_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	IsLiveDeliveryEnabled char(1) NOT NULL DEFAULT 'N',
	OverrideRecipients text,
	IsAutomaticEmailEnabled char(1) NOT NULL DEFAULT 'N',
	Description text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_maildelivery_seq START 1;
CREATE TABLE adempiere.EKT_MailDelivery (
	EKT_MailDelivery_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_maildelivery_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	OriginType varchar(255),
	RequestedBy integer,
	ToAddress text,
	CcAddress text,
	BccAddress text,
	OriginalToAddress text,
	OriginalCcAddress text,
	OriginalBccAddress text,
	WasRedirected char(1) NOT NULL DEFAULT 'N',
	Subject text,
	BodyHTML text,
	Status varchar(255),
	SenderAddress varchar(255),
	MessageID text,
	ErrorMessage text,
	AttemptCount integer,
	SentAt timestamp
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_maildeliveryattachment_seq START 1;
CREATE TABLE adempiere.EKT_MailDeliveryAttachment (
	EKT_MailDeliveryAttachment_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_maildeliveryattachment_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_MailDelivery_ID integer,
	FileName text,
	ContentType varchar(255),
	FileSize integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_taskdraft_seq START 1;
CREATE TABLE adempiere.EKT_TaskDraft (
	EKT_TaskDraft_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_taskdraft_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	StageKey varchar(255),
	Subject text,
	BodyHTML text,
	Status varchar(255) NOT NULL DEFAULT 'PENDING',
	Revision integer NOT NULL DEFAULT 1,
	DeliveryMode varchar(255),
	PIAMode varchar(255),
	PIAStatus varchar(255),
	PIAError text,
	PIAProcessedAt timestamp,
	MessageID text,
	ErrorMessage text,
	SentAt timestamp
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_composerdraft_seq START 1;
CREATE TABLE adempiere.EKT_ComposerDraft (
	EKT_ComposerDraft_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_composerdraft_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	AD_User_ID integer,
	DraftMode varchar(255),
	Subject text,
	DraftBody text,
	Revision integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_tasknote_seq START 1;
CREATE TABLE adempiere.EKT_TaskNote (
	EKT_TaskNote_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_tasknote_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	BodyHTML text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_subtask_seq START 1;
CREATE TABLE adempiere.EKT_Subtask (
	EKT_Subtask_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_subtask_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	UUID varchar(36),
	EKT_Ticket_ID integer,
	Title text,
	AssignedUser_ID integer,
	IsComplete char(1) NOT NULL DEFAULT 'N',
	SeqNo integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_tasktechnician_seq START 1;
CREATE TABLE adempiere.EKT_TaskTechnician (
	EKT_TaskTechnician_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_tasktechnician_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Ticket_ID integer,
	AD_User_ID integer
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_entityvisibility_seq START 1;
CREATE TABLE adempiere.EKT_EntityVisibility (
	EKT_EntityVisibility_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_entityvisibility_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	Scope_AD_Client_ID integer,
	Scope_AD_Org_ID integer,
	EntityType varchar(255),
	Entity_ID integer,
	IsVisible char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_recurringtemplate_seq START 1;
CREATE TABLE adempiere.EKT_RecurringTemplate (
	EKT_RecurringTemplate_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_recurringtemplate_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	Title text,
	Description text,
	Source_AD_Client_ID integer,
	Source_AD_Org_ID integer,
	AD_Role_ID integer,
	AssignedUser_ID integer,
	FrequencyType varchar(255),
	FrequencyInterval integer,
	AnchorDay integer,
	TimeZone varchar(255),
	StartAt timestamp,
	NextRunAt timestamp,
	LastRunAt timestamp,
	LastAttemptAt timestamp,
	LastError text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_recurringcycle_seq START 1;
CREATE TABLE adempiere.EKT_RecurringCycle (
	EKT_RecurringCycle_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_recurringcycle_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_RecurringTemplate_ID integer,
	CycleAt timestamp,
	Status varchar(255),
	EKT_Ticket_ID integer,
	AttemptCount integer,
	LastAttemptAt timestamp,
	ErrorMessage text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_piaconfiguration_seq START 1;
CREATE TABLE adempiere.EKT_PIAConfiguration (
	EKT_PIAConfiguration_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_piaconfiguration_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	TimeZone varchar(255),
	WorkStart time,
	WorkEnd time,
	LunchEnabled char(1) NOT NULL DEFAULT 'N',
	LunchStart time,
	LunchEnd time,
	OutOfHoursMessage text,
	LunchMessage text,
	IsPIASuggestionEnabled char(1) NOT NULL DEFAULT 'N'
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_role_seq START 1;
CREATE TABLE adempiere.EKT_Role (
	EKT_Role_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_role_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	AD_Role_ID integer,
	TaskRole varchar(255),
	Description text
);
CREATE SEQUENCE IF NOT EXISTS adempiere.ekt_rolegroupaccess_seq START 1;
CREATE TABLE adempiere.EKT_RoleGroupAccess (
	EKT_RoleGroupAccess_ID integer NOT NULL DEFAULT nextval('adempiere.ekt_rolegroupaccess_seq') PRIMARY KEY,
	AD_Client_ID integer NOT NULL DEFAULT 0,
	AD_Org_ID integer NOT NULL DEFAULT 0,
	IsActive char(1) NOT NULL DEFAULT 'Y',
	Created timestamp NOT NULL DEFAULT now(),
	CreatedBy integer NOT NULL DEFAULT 0,
	Updated timestamp NOT NULL DEFAULT now(),
	UpdatedBy integer NOT NULL DEFAULT 0,
	EKT_Role_ID integer,
	VisibleGroupValue varchar(255)
);

SELECT adempiere.ad_register_table('EKT_Board', '6');
SELECT adempiere.ad_register_table('EKT_Status', '6');
SELECT adempiere.ad_register_table('EKT_Ticket', '6');
SELECT adempiere.ad_register_table('EKT_TicketEvent', '6');
SELECT adempiere.ad_register_table('EKT_TicketLink', '6');
SELECT adempiere.ad_register_table('EKT_Conversation', '6');
SELECT adempiere.ad_register_table('EKT_ChatMessage', '6');
SELECT adempiere.ad_register_table('EKT_ChatParticipant', '6');
SELECT adempiere.ad_register_table('EKT_ChatAttachment', '6');
SELECT adempiere.ad_register_table('EKT_GmailMessage', '6');
SELECT adempiere.ad_register_table('EKT_GmailAttachment', '6');
SELECT adempiere.ad_register_table('EKT_GmailInbox', '6');
SELECT adempiere.ad_register_table('EKT_EmailClientRule', '6');
SELECT adempiere.ad_register_table('EKT_GoogleMailbox', '6');
SELECT adempiere.ad_register_table('EKT_GoogleAccessLog', '6');
SELECT adempiere.ad_register_table('EKT_MailConfiguration', '6');
SELECT adempiere.ad_register_table('EKT_MailDelivery', '6');
SELECT adempiere.ad_register_table('EKT_MailDeliveryAttachment', '6');
SELECT adempiere.ad_register_table('EKT_TaskDraft', '6');
SELECT adempiere.ad_register_table('EKT_ComposerDraft', '6');
SELECT adempiere.ad_register_table('EKT_TaskNote', '6');
SELECT adempiere.ad_register_table('EKT_Subtask', '6');
SELECT adempiere.ad_register_table('EKT_TaskTechnician', '6');
SELECT adempiere.ad_register_table('EKT_EntityVisibility', '6');
SELECT adempiere.ad_register_table('EKT_RecurringTemplate', '6');
SELECT adempiere.ad_register_table('EKT_RecurringCycle', '6');
SELECT adempiere.ad_register_table('EKT_PIAConfiguration', '6');
SELECT adempiere.ad_register_table('EKT_Role', '6');
SELECT adempiere.ad_register_table('EKT_RoleGroupAccess', '6');

-- Keys the code's upserts (ON CONFLICT) rely on.
CREATE UNIQUE INDEX ekt_googlemailbox_env ON adempiere.EKT_GoogleMailbox (EnvironmentKey);
CREATE UNIQUE INDEX ekt_piaconfiguration_client ON adempiere.EKT_PIAConfiguration (AD_Client_ID);
CREATE UNIQUE INDEX ekt_mailconfiguration_client ON adempiere.EKT_MailConfiguration (AD_Client_ID);
CREATE UNIQUE INDEX ekt_recurringcycle_cycle ON adempiere.EKT_RecurringCycle (EKT_RecurringTemplate_ID, CycleAt);
CREATE UNIQUE INDEX ekt_chatmessage_key ON adempiere.EKT_ChatMessage (EKT_Conversation_ID, ClientMessageKey);
CREATE UNIQUE INDEX ekt_entityvisibility_entity ON adempiere.EKT_EntityVisibility
	(Scope_AD_Client_ID, Scope_AD_Org_ID, EntityType, Entity_ID);
CREATE UNIQUE INDEX ekt_gmailinbox_message ON adempiere.EKT_GmailInbox (EnvironmentKey, GmailMessageId);
CREATE UNIQUE INDEX ekt_gmailmessage_message ON adempiere.EKT_GmailMessage (GmailMessageId);

-- Work queue of the workbench: the ticket with its names, stage and chat/draft state.
CREATE VIEW adempiere.EKT_WorkQueue AS
SELECT t.*, au.Name AS AssignedName, ou.Name AS OwnerName, c.Name AS ClientName,
	s.Name AS StageName, s.Value AS StageKey, s.IsClosed AS StatusClosed, b.Name AS BoardName,
	(SELECT gm.Direction FROM adempiere.EKT_Conversation cv JOIN adempiere.EKT_GmailMessage gm
		ON gm.EKT_Conversation_ID = cv.EKT_Conversation_ID AND gm.IsActive = 'Y'
		WHERE cv.EKT_Ticket_ID = t.EKT_Ticket_ID
		ORDER BY COALESCE(gm.MessageDate, gm.Created) DESC, gm.EKT_GmailMessage_ID DESC LIMIT 1) AS LastDirection,
	last.Created AS LastMessageAt,
	CASE WHEN t.TicketType = 'CHAT' AND last.AuthorSide = 'CLIENT'
		AND last.Created < now() - interval '5 minutes' THEN 'Y' ELSE 'N' END AS ChatOverdue,
	(SELECT COUNT(*) FROM adempiere.EKT_TaskDraft d WHERE d.EKT_Ticket_ID = t.EKT_Ticket_ID
		AND d.IsActive = 'Y' AND d.Status = 'PENDING') AS PendingDrafts
FROM adempiere.EKT_Ticket t
JOIN adempiere.EKT_Status s ON s.EKT_Status_ID = t.EKT_Status_ID
JOIN adempiere.EKT_Board b ON b.EKT_Board_ID = t.EKT_Board_ID
LEFT JOIN adempiere.AD_User au ON au.AD_User_ID = t.AssignedUser_ID
LEFT JOIN adempiere.AD_User ou ON ou.AD_User_ID = t.OwnerUser_ID
LEFT JOIN adempiere.AD_Client c ON c.AD_Client_ID = t.Source_AD_Client_ID
LEFT JOIN LATERAL (SELECT m.Created, m.AuthorSide FROM adempiere.EKT_Conversation cv
	JOIN adempiere.EKT_ChatMessage m ON m.EKT_Conversation_ID = cv.EKT_Conversation_ID AND m.IsActive = 'Y'
	WHERE cv.EKT_Ticket_ID = t.EKT_Ticket_ID ORDER BY m.Created DESC, m.EKT_ChatMessage_ID DESC LIMIT 1) last ON true;

-- Weekly user activity for the management summary mail (EKProcessSendGerencialSummaryStatus):
-- the first row holds the column titles, then one row per week and user with the user's partner,
-- sessions opened, sales/purchase orders created and physical inventories recorded.
CREATE VIEW adempiere.RJG_MailAP1 AS
SELECT ad_client_id, columna1, columna2, columna3, columna4, columna5 FROM (
	SELECT NULL::integer AS ad_client_id, 'Semana'::varchar AS columna1, 'Usuario'::varchar AS columna2,
		'Sesiones'::varchar AS columna3, 'Documentos'::varchar AS columna4, 'Inventarios'::varchar AS columna5,
		0 AS sortorder, NULL::date AS week, NULL::varchar AS username
	UNION ALL
	SELECT u.AD_Client_ID, to_char(w.week, 'YYYY-MM-DD'), COALESCE(bp.TaxID || ' ' || bp.Name, u.Name),
		(SELECT COUNT(*) FROM adempiere.AD_Session s WHERE s.CreatedBy = u.AD_User_ID
			AND s.Created >= w.week AND s.Created < w.week + 7)::varchar,
		(SELECT COUNT(*) FROM adempiere.C_Order o WHERE o.CreatedBy = u.AD_User_ID
			AND o.Created >= w.week AND o.Created < w.week + 7)::varchar,
		(SELECT COUNT(*) FROM adempiere.M_Inventory i WHERE i.CreatedBy = u.AD_User_ID
			AND i.Created >= w.week AND i.Created < w.week + 7)::varchar,
		1, w.week, u.Name
	FROM adempiere.AD_User u
	CROSS JOIN (SELECT (date_trunc('week', now()) - interval '7 days')::date AS week) w
	LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID = u.C_BPartner_ID
	WHERE u.IsActive = 'Y' AND u.IsLoginUser = 'Y'
) r ORDER BY sortorder, week, username;

-- Help-desk processes: System-only (they check a System schedule). Each runs from the System schedule
-- SystemAutomationSchedule requires (client 0, fixed frequency in minutes, its queue type), which the
-- administrator makes in the Process Scheduler window (README: the start).
SELECT adempiere.ad_register_process('EurekaTasksGmailSync', 'org.telnolia.process.EurekaTasksGmailSyncProcess',
	'Eureka Tasks: sincronizar Gmail', '4');
SELECT adempiere.ad_register_process_para('EurekaTasksGmailSync', 'EnvironmentKey', 10, 10);
SELECT adempiere.ad_register_process('EurekaTasksChatAutomation', 'org.telnolia.process.EurekaTasksChatReviewProcess',
	'Eureka Tasks: revisión de chats', '4');
SELECT adempiere.ad_register_process('EurekaTasksRecurrence', 'org.telnolia.process.EurekaTasksRecurrenceProcess',
	'Eureka Tasks: requerimientos recurrentes', '4');
SELECT adempiere.ad_register_process('EurekaTasksAttachmentRetention',
	'org.telnolia.process.EurekaTasksAttachmentRetentionProcess', 'Eureka Tasks: retención de adjuntos', '4');
SELECT adempiere.ad_register_process('EKSendGerencialSummaryStatus',
	'org.telnolia.process.email.EKProcessSendGerencialSummaryStatus', 'Resumen semanal gerencial');
SELECT adempiere.ad_register_process_para('EKSendGerencialSummaryStatus', 'R_MailText_ID', 19, 10);
SELECT adempiere.ad_register_process_para('EKSendGerencialSummaryStatus', 'IsTest', 20, 20);
SELECT adempiere.ad_register_process_para('EKSendGerencialSummaryStatus', 'AD_User_ID', 19, 30);
SELECT adempiere.ad_register_process_para('EKSendGerencialSummaryStatus', 'EMail', 10, 40);
SELECT adempiere.ad_register_process('TestSendMail', 'org.telnolia.process.TestSendMailProcess', 'Correo de prueba');

-- The System role as Tasks administrator: the scheduled runs (System login) empty the trash as one.
INSERT INTO adempiere.EKT_Role (AD_Client_ID, AD_Role_ID, TaskRole) VALUES (0, 0, 'ADMIN');

-- The FAQ's form (the web client's WChatFAQForm); ChatFAQService refuses roles without access to it.
INSERT INTO adempiere.AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
VALUES (adempiere.ad_next_id('AD_Form'), 'Preguntas frecuentes', 'org.telnolia.apps.form.WChatFAQForm', '3', 'U');
INSERT INTO adempiere.AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT AD_Form_ID, 102, 11, 'Y' FROM adempiere.AD_Form WHERE Classname = 'org.telnolia.apps.form.WChatFAQForm';

-- Norvale, the sales client 1000057 where a finished task becomes a sales order
-- (EurekaTasksSalesOrderService): an organization with a warehouse, a sales role of user 100 with the
-- windows of the order and of what it is made of, the standard order type, a sales price list, IVA and a charge, on client 11's
-- calendar. Its orders are completed as made, without EKModelValidOrder's "ready for approval" check.
INSERT INTO adempiere.AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, IsServerEMail,
	IsPostImmediate, IsCostImmediate, IsUseBetaFunctions, IsUseASP, AutoArchive, MMPolicy,
	StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem)
VALUES (1000057, 'Norvale', 'Norvale', 'en_US', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'F', 'N', 'N');
INSERT INTO adempiere.AD_ClientInfo (AD_Client_ID, AD_Org_ID, C_Calendar_ID, IsDiscountLineAmt, KeepLogDays)
VALUES (1000057, 0, 100, 'N', 7);
INSERT INTO adempiere.AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary)
VALUES (adempiere.ad_next_id('AD_Org'), 1000057, 'NV', 'Norvale', 'N');
INSERT INTO adempiere.AD_OrgInfo (AD_Org_ID, AD_Client_ID, C_Calendar_ID, C_Location_ID, TaxID, DUNS)
SELECT AD_Org_ID, 1000057, 100, 100, '-', '-' FROM adempiere.AD_Org WHERE AD_Client_ID = 1000057;
INSERT INTO adempiere.AD_Role SELECT (jsonb_populate_record(NULL::adempiere.AD_Role, to_jsonb(r)
	|| jsonb_build_object('ad_role_id', adempiere.ad_next_id('AD_Role'), 'ad_client_id', 1000057, 'name', 'Ventas Norvale',
	'ad_tree_menu_id', NULL))).* FROM adempiere.AD_Role r WHERE r.AD_Role_ID = 102;
INSERT INTO adempiere.AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly)
SELECT r.AD_Role_ID, o.AD_Org_ID, 1000057, 'N' FROM adempiere.AD_Role r, adempiere.AD_Org o
WHERE r.AD_Client_ID = 1000057 AND o.AD_Client_ID = 1000057;
INSERT INTO adempiere.AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID)
SELECT 100, AD_Role_ID, 1000057, 0 FROM adempiere.AD_Role WHERE AD_Client_ID = 1000057;
SELECT adempiere.ad_register_window(t, 'Y') FROM unnest(ARRAY['C_Order', 'AD_Org', 'C_BPartner', 'C_BPartner_Location',
	'M_PriceList', 'M_Warehouse', 'C_Charge', 'C_DocType']) t;
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT DISTINCT t.AD_Window_ID, r.AD_Role_ID, 1000057, 0, 'Y' FROM adempiere.AD_Tab t
JOIN adempiere.AD_Table tb ON tb.AD_Table_ID = t.AD_Table_ID JOIN adempiere.AD_Role r ON r.AD_Client_ID = 1000057
WHERE tb.TableName IN ('C_Order', 'AD_Org', 'C_BPartner', 'C_BPartner_Location', 'M_PriceList', 'M_Warehouse', 'C_Charge', 'M_Product',
	'C_DocType');
INSERT INTO adempiere.C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx,
	IsDocNoControlled, IsDefault, IsCreateCounter, IsDefaultCounterDoc, IsInTransit, IsPickQAConfirm,
	IsShipConfirm, IsSplitWhenDifference, IsIndexed, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete,
	IsPrepareSplitDocument, HasCharges, HasProforma, DocumentCopies)
VALUES (adempiere.ad_next_id('C_DocType'), 1000057, 'Standard Order', 'Order', 'SOO', 'SO', 'Y', 'Y', 'Y', 'N', 'N', 'N',
	'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1);
INSERT INTO adempiere.M_Warehouse (M_Warehouse_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_Location_ID, Separator, IsInTransit)
SELECT adempiere.ad_next_id('M_Warehouse'), 1000057, AD_Org_ID, 'NV', 'Norvale', 100, '*', 'N'
FROM adempiere.AD_Org WHERE AD_Client_ID = 1000057;
INSERT INTO adempiere.M_Locator (M_Locator_ID, AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, X, Y, Z, PriorityNo, IsDefault)
SELECT adempiere.ad_next_id('M_Locator'), 1000057, AD_Org_ID, M_Warehouse_ID, 'Default', '0', '0', '0', 50, 'Y'
FROM adempiere.M_Warehouse WHERE AD_Client_ID = 1000057;
INSERT INTO adempiere.M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsDefault, IsSOPriceList,
	IsTaxIncluded, EnforcePriceLimit, PricePrecision, IsMandatory)
VALUES (adempiere.ad_next_id('M_PriceList'), 1000057, 'Ventas', 228, 'Y', 'Y', 'N', 'N', 0, 'N');
INSERT INTO adempiere.C_TaxCategory (C_TaxCategory_ID, AD_Client_ID, AD_Org_ID, Name, IsDefault)
VALUES (adempiere.ad_next_id('C_TaxCategory'), 1000057, 0, 'Afecto', 'Y');
INSERT INTO adempiere.C_Tax (C_Tax_ID, AD_Client_ID, AD_Org_ID, Name, C_TaxCategory_ID, Rate, ValidFrom, SOPOType, IsSummary,
	IsDocumentLevel, IsTaxExempt, IsSalesTax, IsDefault, RequiresTaxCertificate)
SELECT adempiere.ad_next_id('C_Tax'), 1000057, 0, 'IVA', C_TaxCategory_ID, 19, '2020-01-01', 'B', 'N', 'Y', 'N', 'Y', 'Y', 'N'
FROM adempiere.C_TaxCategory WHERE AD_Client_ID = 1000057;
INSERT INTO adempiere.C_Charge (C_Charge_ID, AD_Client_ID, AD_Org_ID, Name, ChargeAmt, C_TaxCategory_ID, IsSameTax,
	IsSameCurrency, IsTaxIncluded)
SELECT adempiere.ad_next_id('C_Charge'), 1000057, 0, 'Soporte', 0, C_TaxCategory_ID, 'N', 'N', 'N'
FROM adempiere.C_TaxCategory WHERE AD_Client_ID = 1000057;
INSERT INTO adempiere.C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase)
VALUES (adempiere.ad_next_id('C_BP_Group'), 1000057, 'Clientes', 'Clientes', 'Y', 'N', 'S');
INSERT INTO adempiere.AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType)
VALUES (adempiere.ad_next_id('AD_SysConfig'), 1000057, 0, 'EKModelValidOrder.validateReadyForApproval', 'N', 'C', 'U');
