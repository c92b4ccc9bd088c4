-- Foundation: the sequence check process and the landed cost date validator.
SET search_path TO adempiere;

-- org.compiere.process.RegularizeIdSequences: System only (AccessLevel 4), as its role check needs.
SELECT adempiere.ad_register_process('AJ_RegularizeIdSequences', 'org.compiere.process.RegularizeIdSequences',
	'Regularize ID Sequences', '4');
SELECT adempiere.ad_register_process_para('AJ_RegularizeIdSequences', 'AD_Table_ID', 19, 10);
SELECT adempiere.ad_register_process_para('AJ_RegularizeIdSequences', 'IsApplyCorrection', 20, 20);
SELECT adempiere.ad_register_process_para('AJ_RegularizeIdSequences', 'IsMaintenanceWindow', 20, 30);

-- org.compiere.model.LandedCostDateValidator checks C_LandedCost.AJ_ForcedCostDate against the receipt.
ALTER TABLE adempiere.C_LandedCost ADD COLUMN IF NOT EXISTS AJ_ForcedCostDate timestamp;
SELECT adempiere.ad_register_table('C_LandedCost', '3');
SELECT adempiere.ad_register_validator('org.compiere.model.LandedCostDateValidator', 10);
