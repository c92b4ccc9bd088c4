-- Tables and dictionary rows of the LLM assistant (org.telnolia.ai: Ilwa, Pia, Fawzi, knowledge
-- base and RAG). Columns as the code reads and writes them; keys default to the table's sequence,
-- which the code also draws from with nextval.

CREATE SEQUENCE adempiere.abi_chart_seq START 1000000;
CREATE TABLE adempiere.ABI_Chart (
    ABI_Chart_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.abi_chart_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    abi_dashboard_id numeric(10),
    charttype text,
    configurationjson text,
    description text,
    heightunits numeric(10),
    itemtype text,
    name text,
    rowno numeric(10),
    seqno numeric(10),
    title text,
    uuid text,
    widthunits numeric(10)
);
SELECT adempiere.ad_register_table('ABI_Chart', '3');

CREATE SEQUENCE adempiere.abi_chartcustomization_seq START 1000000;
CREATE TABLE adempiere.ABI_ChartCustomization (
    ABI_ChartCustomization_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.abi_chartcustomization_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    abi_dashboard_id numeric(10),
    abi_dashboardtab_id numeric(10),
    customizationtype text,
    local_abi_chart_id numeric(10),
    propertyname text,
    rowno numeric(10),
    seqno numeric(10),
    template_abi_chart_id numeric(10),
    template_abi_dashboard_id numeric(10),
    uuid text,
    valuestring text,
    widthunits numeric(10)
);
SELECT adempiere.ad_register_table('ABI_ChartCustomization', '3');

CREATE SEQUENCE adempiere.abi_dashboard_seq START 1000000;
CREATE TABLE adempiere.ABI_Dashboard (
    ABI_Dashboard_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.abi_dashboard_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    configurationjson text,
    dashboardtype text,
    description text,
    gridcolumns numeric(10),
    isshowfilterbar char(1) NOT NULL DEFAULT 'N',
    maxitemsperrow numeric(10),
    name text,
    template_abi_dashboard_id numeric(10),
    uuid text
);
SELECT adempiere.ad_register_table('ABI_Dashboard', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwaevent_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaEvent (
    AJ_AI_IlwaEvent_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwaevent_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    ActivityAt timestamp,
    AD_Form_ID numeric(10),
    AD_Table_ID numeric(10),
    AD_Window_ID numeric(10),
    C_Invoice_ID numeric(10),
    C_Order_ID numeric(10),
    Description text,
    DocStatus text,
    EventType text,
    Record_ID numeric(10),
    SelectedRecord_ID numeric(10),
    TargetKey text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaEvent', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwaevolutionhistory_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaEvolutionHistory (
    AJ_AI_IlwaEvolutionHistory_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwaevolutionhistory_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_IlwaEvolutionProposal_ID numeric(10),
    FromStatus text,
    NoteText text,
    ToStatus text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaEvolutionHistory', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwaevolutionproposal_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaEvolutionProposal (
    AJ_AI_IlwaEvolutionProposal_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwaevolutionproposal_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    CourseValue text,
    EvidenceFingerprint text,
    EvidenceText text,
    ProposalStatus text,
    ProposalType text,
    RevisionNo numeric(10),
    SourceRef text,
    Title text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaEvolutionProposal', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwaevolutionsnapshot_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaEvolutionSnapshot (
    AJ_AI_IlwaEvolutionSnapshot_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwaevolutionsnapshot_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingGuide_ID numeric(10),
    CourseValue text,
    DictionaryHash text,
    SourceHash text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaEvolutionSnapshot', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwamemory_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaMemory (
    AJ_AI_IlwaMemory_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwamemory_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Confidence numeric,
    ExpiresAt timestamp,
    IsShared char(1) NOT NULL DEFAULT 'N',
    LastObserved timestamp,
    ObservationCount numeric(10),
    SelectedRecord_ID numeric(10),
    TargetKey text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaMemory', '3');

CREATE SEQUENCE adempiere.aj_ai_ilwamemoryevidence_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_IlwaMemoryEvidence (
    AJ_AI_IlwaMemoryEvidence_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_ilwamemoryevidence_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_IlwaMemory_ID numeric(10),
    ObservedOn timestamp,
    SelectedRecord_ID numeric(10),
    SourceRecord_ID numeric(10),
    SourceTable_ID numeric(10),
    TargetKey text
);
SELECT adempiere.ad_register_table('AJ_AI_IlwaMemoryEvidence', '3');

CREATE SEQUENCE adempiere.aj_ai_knowledge_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_Knowledge (
    AJ_AI_Knowledge_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_knowledge_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Description text,
    FunctionalArea text,
    GeneratedByAI char(1) NOT NULL DEFAULT 'N',
    GenerationModel text,
    GenerationPrompt text,
    GenerationSource text,
    Help text,
    IsPublic char(1) NOT NULL DEFAULT 'N',
    IsVerified char(1) NOT NULL DEFAULT 'N',
    KnowledgeStatus text,
    KnowledgeType text,
    Name text,
    Priority numeric(10),
    ReviewedAt timestamp,
    ReviewedBy numeric(10),
    SourceReference text,
    SourceType text,
    TechnicalArea text,
    Value text
);
SELECT adempiere.ad_register_table('AJ_AI_Knowledge', '3');

CREATE SEQUENCE adempiere.aj_ai_knowledgechunk_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_KnowledgeChunk (
    AJ_AI_KnowledgeChunk_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_knowledgechunk_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_Knowledge_ID numeric(10),
    ChunkNo numeric(10),
    Content text,
    Embedding public.vector,
    EmbeddingCreated timestamp,
    EmbeddingModel text,
    GeneratedByAI char(1) NOT NULL DEFAULT 'N',
    IsEmbedded char(1) NOT NULL DEFAULT 'N',
    IsVerified char(1) NOT NULL DEFAULT 'N',
    KnowledgeStatus text,
    Language text,
    ReviewedAt timestamp,
    ReviewedBy numeric(10),
    Title text
);
SELECT adempiere.ad_register_table('AJ_AI_KnowledgeChunk', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingassignment_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingAssignment (
    AJ_AI_TrainingAssignment_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingassignment_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingCatalogNode_ID numeric(10),
    OpenedAt timestamp,
    Recipient_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingAssignment', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingcatalognode_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingCatalogNode (
    AJ_AI_TrainingCatalogNode_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingcatalognode_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingGuide_ID numeric(10),
    Description text,
    Guide_ID numeric(10),
    IsPublished char(1) NOT NULL DEFAULT 'N',
    Name text,
    NodeType text,
    Parent_ID numeric(10),
    SeqNo numeric(10),
    Value text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingCatalogNode', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingchapter_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingChapter (
    AJ_AI_TrainingChapter_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingchapter_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingGuide_ID numeric(10),
    Name text,
    Objective text,
    PreparationType text,
    SeqNo numeric(10),
    SourceRecord_ID numeric(10),
    Value text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingChapter', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingcurrent_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingCurrent (
    AJ_AI_TrainingCurrent_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingcurrent_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    BodyText text,
    Category text,
    ContentKey text,
    FetchedAt timestamp,
    IsPublished char(1) NOT NULL DEFAULT 'N',
    PublishedAt timestamp,
    SourceName text,
    SourceURL text,
    SummaryText text,
    Title text,
    ValidUntil timestamp
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingCurrent', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingevent_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingEvent (
    AJ_AI_TrainingEvent_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingevent_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingChapter_ID numeric(10),
    AJ_AI_TrainingSession_ID numeric(10),
    AJ_AI_TrainingStep_ID numeric(10),
    Details text,
    EventType text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingEvent', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingguide_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingGuide (
    AJ_AI_TrainingGuide_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingguide_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_Form_ID numeric(10),
    AD_Window_ID numeric(10),
    AJ_AI_Knowledge_ID numeric(10),
    AJ_AI_TrainingCatalogNode_ID numeric(10),
    ContentHash text,
    DraftOf_ID numeric(10),
    GuideStatus text,
    IlwaObjective text,
    IlwaReady char(1) NOT NULL DEFAULT 'N',
    IlwaSourceHash text,
    Introduction text,
    IsPublished char(1) NOT NULL DEFAULT 'N',
    Name text,
    RevisionNo numeric(10),
    Value text,
    VersionNo numeric(10)
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingGuide', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingnews_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingNews (
    AJ_AI_TrainingNews_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingnews_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingCatalogNode_ID numeric(10),
    BodyText text,
    Description text,
    EndDate timestamp,
    IsPublished char(1) NOT NULL DEFAULT 'N',
    LaunchDate timestamp,
    Subtitle text,
    Title text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingNews', '3');
-- The novelty each login session acknowledged (TrainingNewsService.confirm).
ALTER TABLE adempiere.AD_Session ADD COLUMN IF NOT EXISTS AJ_AI_TrainingNews_ID numeric(10);
SELECT adempiere.ad_register_table('AD_Session', '6');
-- Days taken from a timestamp with - (ADempiere's PostgreSQL seed has this operator; the host's SQL converter turns
-- TrainingNewsService's "::date-29" launch window into timestamp - integer).
DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_operator WHERE oprname = '-' AND oprleft = 'timestamp'::regtype AND oprright = 'integer'::regtype) THEN
		CREATE FUNCTION adempiere.ad_timestamp_subtract_days(p_date timestamp, p_days integer) RETURNS timestamp
			LANGUAGE sql IMMUTABLE AS 'SELECT p_date - p_days * interval ''1 day''';
		CREATE OPERATOR adempiere.- (LEFTARG = timestamp, RIGHTARG = integer, FUNCTION = adempiere.ad_timestamp_subtract_days);
	END IF;
END $$;

CREATE SEQUENCE adempiere.aj_ai_trainingremoteconfig_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingRemoteConfig (
    AJ_AI_TrainingRemoteConfig_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingremoteconfig_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Audience text,
    Destination text,
    EncryptedPrivateKey text,
    Issuer text,
    Mode text,
    Origin text,
    Profile text,
    SigningPublicKey text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingRemoteConfig', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingremoteorigin_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingRemoteOrigin (
    AJ_AI_TrainingRemoteOrigin_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingremoteorigin_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingRemoteConfig_ID numeric(10),
    Origin text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingRemoteOrigin', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingremotereceipt_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingRemoteReceipt (
    AJ_AI_TrainingRemoteReceipt_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingremotereceipt_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_User_ID numeric(10),
    AJ_AI_TrainingGuide_ID numeric(10),
    Issuer text,
    Nonce text,
    SourceGuide_ID numeric(10),
    SourceVersionNo numeric(10)
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingRemoteReceipt', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingremotetrust_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingRemoteTrust (
    AJ_AI_TrainingRemoteTrust_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingremotetrust_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AJ_AI_TrainingRemoteConfig_ID numeric(10),
    Issuer text,
    Origin text,
    PublicKeyPem text,
    TrustId text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingRemoteTrust', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingsession_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingSession (
    AJ_AI_TrainingSession_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingsession_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10),
    AJ_AI_TrainingChapter_ID numeric(10),
    AJ_AI_TrainingGuide_ID numeric(10),
    C_Order_ID numeric(10),
    CurrentStep text,
    CurrentStep_ID numeric(10),
    FinishedAt timestamp,
    GuideVersionNo numeric(10),
    SourceClient_ID numeric(10),
    SourceOrg_ID numeric(10),
    SourceRecord_ID numeric(10),
    SourceRole_ID numeric(10),
    TrainingStatus text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingSession', '3');

CREATE SEQUENCE adempiere.aj_ai_trainingstep_seq START 1000000;
CREATE TABLE adempiere.AJ_AI_TrainingStep (
    AJ_AI_TrainingStep_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ai_trainingstep_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_Tab_ID numeric(10),
    AdvanceMode text,
    AIHelp text,
    AIInstruction text,
    AJ_AI_TrainingChapter_ID numeric(10),
    AJ_AI_TrainingGuide_ID numeric(10),
    ConditionExpression text,
    ConditionType text,
    Enforcement text,
    IlwaActionKey text,
    IlwaInstruction text,
    IlwaSuggestionKey text,
    Instruction text,
    MascotPose text,
    PIAQuery text,
    SceneType text,
    SeqNo numeric(10),
    StepTitle text,
    SuggestionSQL text,
    TargetKey text,
    TargetKind text,
    TargetName text,
    Value text
);
SELECT adempiere.ad_register_table('AJ_AI_TrainingStep', '3');

CREATE SEQUENCE adempiere.aj_ilwacommercialsource_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaCommercialSource (
    AJ_IlwaCommercialSource_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwacommercialsource_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    ContentHash text,
    ExtractionJson jsonb,
    Revision numeric(10),
    SourceKey uuid,
    SourceKind text,
    SourceReference text,
    Status text
);
SELECT adempiere.ad_register_table('AJ_IlwaCommercialSource', '3');

CREATE SEQUENCE adempiere.aj_ilwadocumentoperation_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaDocumentOperation (
    AJ_IlwaDocumentOperation_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwadocumentoperation_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    ActionRevision numeric(10),
    ApprovalHash text,
    Approved timestamp,
    ApprovedBy numeric(10),
    AttemptCount numeric(10),
    CommercialSource_ID numeric(10),
    DocumentHash text,
    DocumentUpdated timestamp,
    ExternalReference text,
    ExternalState text,
    LastError text,
    NextAttempt timestamp,
    OperationKey uuid,
    OperationType text,
    PreviewHash text,
    RequestHash text,
    ResultDocument_ID numeric(10),
    ResultRecord_ID numeric(10),
    ResultTable text,
    Status text DEFAULT 'PENDING'
);
SELECT adempiere.ad_register_table('AJ_IlwaDocumentOperation', '3');

CREATE SEQUENCE adempiere.aj_ilwadocumentpreview_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaDocumentPreview (
    AJ_IlwaDocumentPreview_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwadocumentpreview_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Document_ID numeric(10),
    DocumentHash text,
    DocumentTable text,
    ExpiresAt timestamp,
    PdfHash text,
    PreviewKey uuid
);
SELECT adempiere.ad_register_table('AJ_IlwaDocumentPreview', '3');

CREATE SEQUENCE adempiere.aj_ilwadraft_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaDraft (
    AJ_IlwaDraft_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwadraft_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    baseversion text,
    definitionjson jsonb,
    DraftType text,
    Published_ID numeric(10),
    PublishedRevision numeric(10),
    Revision numeric(10),
    target_id numeric(10)
);
SELECT adempiere.ad_register_table('AJ_IlwaDraft', '3');

CREATE SEQUENCE adempiere.aj_ilwaknowledgeaudit_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaKnowledgeAudit (
    AJ_IlwaKnowledgeAudit_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaknowledgeaudit_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Action text,
    ActorClient_ID numeric(10),
    AJ_IlwaUserKnowledge_ID numeric(10),
    Revision numeric(10),
    SourceKnowledge_ID numeric(10)
);
SELECT adempiere.ad_register_table('AJ_IlwaKnowledgeAudit', '3');

CREATE SEQUENCE adempiere.aj_ilwaprocedure_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaProcedure (
    AJ_IlwaProcedure_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaprocedure_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_User_ID numeric(10),
    ExecutionReceiptRef uuid,
    PromotedAt timestamp,
    PromotedBy numeric(10),
    RecipeHash text,
    RecipeJSON jsonb,
    Scope text,
    SourceCourse text,
    SourceHash text,
    SourceProcedure_ID numeric(10),
    TargetClient_ID numeric(10),
    UserAccepted char(1) NOT NULL DEFAULT 'N',
    VersionNo numeric(10)
);
SELECT adempiere.ad_register_table('AJ_IlwaProcedure', '3');

CREATE SEQUENCE adempiere.aj_ilwaquery_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaQuery (
    AJ_IlwaQuery_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaquery_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    abi_dashboard_id numeric(10),
    metadatajson jsonb,
    querykey text,
    revision numeric(10),
    sqltext text
);
SELECT adempiere.ad_register_table('AJ_IlwaQuery', '3');

CREATE SEQUENCE adempiere.aj_ilwareport_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaReport (
    AJ_IlwaReport_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwareport_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AccessRoles jsonb,
    DefinitionJSON jsonb,
    Name text,
    Revision numeric(10) NOT NULL DEFAULT 1,
    SQLText text
);
SELECT adempiere.ad_register_table('AJ_IlwaReport', '3');

CREATE SEQUENCE adempiere.aj_ilwaskill_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaSkill (
    AJ_IlwaSkill_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaskill_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_User_ID numeric(10),
    ApprovedAt timestamp,
    ApprovedBy numeric(10),
    ContentHash text,
    DefinitionJSON jsonb,
    Instructions text,
    Name text,
    RevisionNo numeric(10),
    RoleType text,
    Scope text,
    SkillKey text,
    SourceCourse text,
    SourceHash text,
    SourceReference text,
    SourceSkill_ID numeric(10),
    Status text,
    TargetClient_ID numeric(10),
    ToolsJSON jsonb,
    VersionNo numeric(10)
);
SELECT adempiere.ad_register_table('AJ_IlwaSkill', '3');

CREATE SEQUENCE adempiere.aj_ilwaskillexecution_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaSkillExecution (
    AJ_IlwaSkillExecution_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaskillexecution_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10),
    CompletedAt timestamp,
    ExecutionToken text,
    ProposalHash text,
    ResultJSON jsonb,
    SkillContentHash text,
    SkillKey text,
    Status text
);
SELECT adempiere.ad_register_table('AJ_IlwaSkillExecution', '3');

CREATE SEQUENCE adempiere.aj_ilwaskillrequest_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaSkillRequest (
    AJ_IlwaSkillRequest_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwaskillrequest_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_User_ID numeric(10),
    AJ_IlwaSkill_ID numeric(10),
    CapabilityTitle text,
    ContextText text,
    Fingerprint text,
    QuestionText text,
    ResolutionNote text,
    ResolvedAt timestamp,
    ResolvedBy numeric(10),
    RevisionNo numeric(10),
    RoleType text,
    Status text
);
SELECT adempiere.ad_register_table('AJ_IlwaSkillRequest', '3');

CREATE SEQUENCE adempiere.aj_ilwasocialresponse_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaSocialResponse (
    AJ_IlwaSocialResponse_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwasocialresponse_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    ResponseText text,
    SocialType text,
    Value text
);
SELECT adempiere.ad_register_table('AJ_IlwaSocialResponse', '3');

CREATE SEQUENCE adempiere.aj_ilwauserknowledge_seq START 1000000;
CREATE TABLE adempiere.AJ_IlwaUserKnowledge (
    AJ_IlwaUserKnowledge_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_ilwauserknowledge_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_Role_ID numeric(10),
    AD_User_ID numeric(10),
    Content text,
    KnowledgeType text,
    Name text,
    PromotedAt timestamp,
    PromotedBy numeric(10),
    Revision numeric(10),
    RoleType text,
    Scope text,
    SourceKnowledge_ID numeric(10),
    SourceRevision numeric(10),
    TargetRoleType text,
    Value text
);
SELECT adempiere.ad_register_table('AJ_IlwaUserKnowledge', '3');

CREATE SEQUENCE adempiere.aj_pia_model_seq START 1000000;
CREATE TABLE adempiere.AJ_PIA_Model (
    AJ_PIA_Model_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.aj_pia_model_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    Alias text,
    Endpoint text,
    IlwaEscalationOrder numeric(10),
    InstalledSizeGB numeric,
    IsDefault char(1) NOT NULL DEFAULT 'N',
    LastSeen timestamp,
    TechnicalName text,
    ThinkingEnabled char(1) NOT NULL DEFAULT 'N'
);
SELECT adempiere.ad_register_table('AJ_PIA_Model', '3');

CREATE TABLE adempiere.AJ_PiaCommentState (
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    AD_User_ID numeric(10),
    LastContextHash text,
    LastShownAt timestamp,
    ReservationToken uuid,
    ReservedUntil timestamp,
    PRIMARY KEY (AD_Client_ID, AD_User_ID)
);

CREATE SEQUENCE adempiere.abi_dashboard_access_seq START 1000000;
CREATE TABLE adempiere.ABI_Dashboard_Access (
    ABI_Dashboard_Access_ID numeric(10) NOT NULL DEFAULT nextval('adempiere.abi_dashboard_access_seq') PRIMARY KEY,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    abi_dashboard_id numeric(10),
    ad_role_id numeric(10),
    configurationjson text,
    uuid text
);
SELECT adempiere.ad_register_table('ABI_Dashboard_Access', '3');

CREATE TABLE adempiere.AJ_IlwaSocialResponse_Trl (
    AJ_IlwaSocialResponse_ID numeric(10) NOT NULL,
    AD_Language varchar(6) NOT NULL,
    AD_Client_ID numeric(10) NOT NULL DEFAULT 0,
    AD_Org_ID numeric(10) NOT NULL DEFAULT 0,
    IsActive char(1) NOT NULL DEFAULT 'Y',
    Created timestamp NOT NULL DEFAULT now(),
    CreatedBy numeric(10) NOT NULL DEFAULT 100,
    Updated timestamp NOT NULL DEFAULT now(),
    UpdatedBy numeric(10) NOT NULL DEFAULT 100,
    ResponseText text,
    IsTranslated char(1) NOT NULL DEFAULT 'N',
    PRIMARY KEY (AJ_IlwaSocialResponse_ID, AD_Language)
);

-- Keys the code's ON CONFLICT clauses name.
CREATE UNIQUE INDEX aj_ai_ilwaevolutionproposal_evidence ON adempiere.AJ_AI_IlwaEvolutionProposal (EvidenceFingerprint);
CREATE UNIQUE INDEX aj_ai_trainingassignment_open ON adempiere.AJ_AI_TrainingAssignment (AD_Client_ID, CreatedBy, Recipient_ID, AJ_AI_TrainingCatalogNode_ID) WHERE OpenedAt IS NULL;
CREATE UNIQUE INDEX aj_ai_trainingcurrent_content ON adempiere.AJ_AI_TrainingCurrent (AD_Client_ID, AD_Org_ID, ContentKey);
CREATE UNIQUE INDEX aj_ai_trainingremotereceipt_nonce ON adempiere.AJ_AI_TrainingRemoteReceipt (Issuer, Nonce);
CREATE UNIQUE INDEX aj_ilwadocumentoperation_key ON adempiere.AJ_IlwaDocumentOperation (AD_Client_ID, OperationKey);
CREATE UNIQUE INDEX aj_ilwacommercialsource_key ON adempiere.AJ_IlwaCommercialSource (AD_Client_ID, SourceKey);
CREATE UNIQUE INDEX aj_ilwaskillexecution_token ON adempiere.AJ_IlwaSkillExecution (AD_Client_ID, ExecutionToken);
CREATE UNIQUE INDEX aj_ilwaprocedure_receipt ON adempiere.AJ_IlwaProcedure (AD_Client_ID, AD_User_ID, ExecutionReceiptRef) WHERE ExecutionReceiptRef IS NOT NULL;
CREATE UNIQUE INDEX aj_ilwaprocedure_promotion ON adempiere.AJ_IlwaProcedure (SourceProcedure_ID, Scope, TargetClient_ID) WHERE SourceProcedure_ID IS NOT NULL;
CREATE UNIQUE INDEX aj_ai_ilwamemory_target ON adempiere.AJ_AI_IlwaMemory (AD_Client_ID, AD_Org_ID, CreatedBy, TargetKey, SelectedRecord_ID);
CREATE UNIQUE INDEX aj_ai_ilwamemoryevidence_source ON adempiere.AJ_AI_IlwaMemoryEvidence (AJ_AI_IlwaMemory_ID, SourceTable_ID, SourceRecord_ID, ObservedOn);
CREATE UNIQUE INDEX aj_pia_model_endpoint ON adempiere.AJ_PIA_Model (AD_Client_ID, AD_Org_ID, Endpoint, TechnicalName);

-- Per-client assistant levels, the initial Ilwa model and the limits of reports and dashboards (the table belongs to the client
-- customisation; created here the same way as by the other areas that add columns to it).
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
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS FawziLevel varchar(20);
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IlwaLevel varchar(20);
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS IlwaInitialModel_ID integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxActiveDashboards integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxChartsPerDashboard integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxActiveReports integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxDashboardDrafts integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxReportDrafts integer;
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS MaxDashboardQueries integer;
SELECT adempiere.ad_register_table('AJ_ClientCustomization', '6');

-- Default font, colour, paper and table format of the print engine (Ilwa's report previews).
INSERT INTO adempiere.AD_PrintFont (AD_PrintFont_ID, AD_Client_ID, AD_Org_ID, Name, Code, IsDefault)
VALUES (100, 0, 0, 'SansSerif 10', 'SansSerif-PLAIN-10', 'Y');
INSERT INTO adempiere.AD_PrintColor (AD_PrintColor_ID, AD_Client_ID, AD_Org_ID, Name, Code, IsDefault)
VALUES (100, 0, 0, 'Black', '0', 'Y');
INSERT INTO adempiere.AD_PrintPaper (AD_PrintPaper_ID, AD_Client_ID, AD_Org_ID, Name, Code, IsLandscape, IsDefault,
    MarginTop, MarginLeft, MarginRight, MarginBottom, DimensionUnits, SizeX, SizeY)
VALUES (100, 0, 0, 'Letter', 'MediaSize.NA.LETTER', 'N', 'Y', 36, 36, 36, 36, 'I', 8.5, 11);
INSERT INTO adempiere.AD_PrintTableFormat (AD_PrintTableFormat_ID, AD_Client_ID, AD_Org_ID, Name, IsDefault,
    IsPaintBoundaryLines, IsPaintHeaderLines, IsPaintHLines, IsPaintVLines, IsPrintFunctionSymbols, IsMultiLineHeader,
    HdrStroke, LineStroke, HdrStrokeType, LineStrokeType, ImageIsAttached)
VALUES (100, 0, 0, 'Default', 'Y', 'Y', 'Y', 'N', 'N', 'Y', 'N', 2, 1, 'S', 'D', 'N');

-- Report category of native print formats (ReportQuotaPolicy, ReportClassificationService): the
-- ANALYTICAL ones count toward the company's report quota when Ilwa publishes a report.
ALTER TABLE adempiere.AD_PrintFormat ADD COLUMN IF NOT EXISTS AJ_ReportCategory varchar(20);

-- The line discount (%) of an invoice line, as the order line has it (IlwaCommercialDocuments reads
-- it in the assistant's invoice view, preview and completion).
ALTER TABLE adempiere.C_InvoiceLine ADD COLUMN IF NOT EXISTS Discount numeric;
SELECT adempiere.ad_register_table('C_InvoiceLine', '1');

-- The assistant authorizes tables through their windows (AssistantSecurity): the sales windows of
-- the documents and master data it reads and writes, their tabs, and read-write access of the
-- stand-in roles.
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, EntityType)
SELECT w.id, w.name, 'T', 'D' FROM (VALUES (123, 'Business Partner'), (140, 'Product'), (143, 'Sales Order'),
    (146, 'Price List'), (144, 'Product Category'), (167, 'Invoice (Customer)'), (169, 'Shipment (Customer)')) w(id, name)
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Window x WHERE x.AD_Window_ID = w.id);
INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType)
SELECT t.id, t.win, tb.AD_Table_ID, t.name, t.seq, t.lvl, 'D'
FROM (VALUES (220, 123, 'C_BPartner', 'Business Partner', 10, 0), (180, 140, 'M_Product', 'Product', 10, 0),
    (186, 143, 'C_Order', 'Order', 10, 0), (187, 143, 'C_OrderLine', 'Order Line', 20, 1),
    (191, 146, 'M_PriceList', 'Price List', 10, 0), (192, 146, 'M_PriceList_Version', 'Version', 20, 1),
    (193, 146, 'M_ProductPrice', 'Product Price', 30, 2), (189, 144, 'M_Product_Category', 'Category', 10, 0),
    (263, 167, 'C_Invoice', 'Invoice', 10, 0), (270, 167, 'C_InvoiceLine', 'Invoice Line', 20, 1),
    (257, 169, 'M_InOut', 'Shipment', 10, 0), (258, 169, 'M_InOutLine', 'Shipment Line', 20, 1))
    t(id, win, tablename, name, seq, lvl)
JOIN adempiere.AD_Table tb ON tb.TableName = t.tablename
WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Tab x WHERE x.AD_Tab_ID = t.id);
UPDATE adempiere.AD_Table tb SET AD_Window_ID = t.AD_Window_ID FROM adempiere.AD_Tab t
WHERE t.AD_Table_ID = tb.AD_Table_ID AND t.AD_Tab_ID IN (220, 180, 186, 191, 192, 193, 189, 263, 257) AND tb.AD_Window_ID IS NULL;
-- The social responses' window (IlwaSocialResponses reads the company's rows through it).
SELECT adempiere.ad_register_window('AJ_IlwaSocialResponse');
UPDATE adempiere.AD_Table t SET AD_Window_ID = w.AD_Window_ID FROM adempiere.AD_Window w
WHERE w.Name = t.TableName AND t.TableName = 'AJ_IlwaSocialResponse';
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT w.id, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Role r, (VALUES (123), (140), (143), (144), (146), (167), (169)) w(id)
WHERE r.AD_Role_ID IN (0, 102)
AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Window_Access a WHERE a.AD_Window_ID = w.id AND a.AD_Role_ID = r.AD_Role_ID);

-- The DocAction buttons of the documents the assistant prepares and completes run ADempiere's
-- document processes (IlwaCommercialDocuments.requireDocumentAction checks the role's access).
UPDATE adempiere.AD_Column c SET AD_Process_ID = adempiere.ad_register_process(t.TableName || ' Process', NULL, t.TableName || ' Process')
FROM adempiere.AD_Table t WHERE c.AD_Table_ID = t.AD_Table_ID AND c.ColumnName = 'DocAction'
AND t.TableName IN ('C_Order', 'M_InOut', 'C_Invoice');

-- Processes (run from AJ_AI_Knowledge / AJ_AI_KnowledgeChunk records, or from System) and the
-- practice-session guard; the assistant services start with the validators.
SELECT adempiere.ad_register_process('AJ_ApproveAIKnowledge', 'org.telnolia.ai.process.ApproveAIKnowledge', 'Aprobar conocimiento IA');
SELECT adempiere.ad_register_process('AJ_GenerateAIKnowledgeEmbedding', 'org.telnolia.ai.process.GenerateAIKnowledgeEmbedding', 'Generar embedding de conocimiento IA');
SELECT adempiere.ad_register_process('AJ_RefreshTrainingWeather', 'org.telnolia.ai.process.RefreshTrainingWeatherForecast', 'Actualizar pronóstico de Fawzi', '4');
SELECT adempiere.ad_register_process('FAWZI_REFRESH_CURRENT', 'org.telnolia.ai.process.RefreshTrainingCurrent', 'Actualizar actualidad de Fawzi', '4');
SELECT adempiere.ad_register_validator('org.telnolia.ai.training.TrainingAcmeIdentityGuard', 100);
SELECT adempiere.ad_register_validator('org.telnolia.ai.AssistantStartup', 101);

-- Outside services on this machine (the stand-ins rewrite the ports when they start).
SELECT adempiere.ad_set_sysconfig('EUREKA_AI_OLLAMA_URL', 'http://127.0.0.1:11434');
SELECT adempiere.ad_set_sysconfig('EUREKA_TRAINING_FORECAST_URL', 'http://127.0.0.1:8080/weatherapi/locationforecast/2.0/compact?lat=-33.4378&lon=-70.6503');
SELECT adempiere.ad_set_sysconfig('EUREKA_TRAINING_METAR_URL', 'http://127.0.0.1:8080/api/data/metar?ids=SCEL&format=json');

-- PIA model catalog of that server: a chat model (the default) and an embedding model.
INSERT INTO adempiere.AJ_PIA_Model (AD_Client_ID, AD_Org_ID, Endpoint, TechnicalName, Alias, IsActive, IsDefault, ThinkingEnabled)
VALUES (0, 0, 'http://127.0.0.1:11434', 'llama3.1:8b', '', 'Y', 'Y', 'N'),
       (0, 0, 'http://127.0.0.1:11434', 'nomic-embed-text:latest', '', 'Y', 'N', 'N');

-- The assistant's form and window that its access checks name, open to role 102: the ABI dashboard
-- designer (IlwaDrafts publishes through it) and the company's knowledge administration window
-- (IlwaKnowledgeNotes.requireCompanyAdministrator).
INSERT INTO adempiere.AD_Form (AD_Form_ID, Name, Classname, AccessLevel, EntityType)
VALUES (adempiere.ad_next_id('AD_Form'), 'ABI Dashboard Designer', 'org.telnolia.apps.form.dashboard.WABIDashboardDesigner', '3', 'U');
INSERT INTO adempiere.AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT AD_Form_ID, 102, 11, 'Y' FROM adempiere.AD_Form WHERE Classname = 'org.telnolia.apps.form.dashboard.WABIDashboardDesigner';
INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality)
VALUES (adempiere.ad_next_id('AD_Window'), 'AJ - Administración de conocimiento Ilwa', 'M', 'Y', 'U', 'N', 'N');
INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
SELECT AD_Window_ID, 102, 11, 0, 'Y' FROM adempiere.AD_Window WHERE Name = 'AJ - Administración de conocimiento Ilwa';

-- The company configuration: its window (read-write for role 102, where CostReviewScheduling saves the monitor's
-- settings), and the System row's defaults that a company without a row of its own inherits (MClientCustomization:
-- ConfigurationDefaults, with the advanced-UI flag they carry), all levels off and room for 10 of each.
ALTER TABLE adempiere.AJ_ClientCustomization ADD COLUMN IF NOT EXISTS ConfigurationDefaults text,
	ADD COLUMN IF NOT EXISTS IsAdvancedUIEnabled char(1) DEFAULT 'N';
SELECT adempiere.ad_register_table('AJ_ClientCustomization', '6');
SELECT adempiere.ad_register_window('AJ_ClientCustomization');
INSERT INTO adempiere.AJ_ClientCustomization (AJ_ClientCustomization_ID, AD_Client_ID, AD_Org_ID, ConfigurationDefaults)
VALUES (100, 0, 0, '{"PIALevel": "OFF", "FawziLevel": "OFF", "IlwaLevel": "OFF",
	"IsTaskConsultationsEnabled": "N", "IsAdvancedUIEnabled": "N", "MaxActiveDashboards": 10, "MaxChartsPerDashboard": 10,
	"MaxActiveReports": 10, "MaxDashboardDrafts": 10, "MaxReportDrafts": 10, "MaxDashboardQueries": 10, "IlwaInitialModel_ID": 0}');
