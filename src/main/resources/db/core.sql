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
SELECT ad_register_process('GenerateCostDetail', 'org.talneria.manufacturing.process.GenerateCostDetail',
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

-- Role type ('0'/'1' administrator types) read by the shipment date change.
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS Type varchar(1);
SELECT ad_register_table('AD_Role', '6');
UPDATE AD_Process SET AD_Client_ID = 0 WHERE Value = 'AJ_ChangeCustomerShipmentDate';
