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
