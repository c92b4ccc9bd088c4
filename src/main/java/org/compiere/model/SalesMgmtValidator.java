package org.compiere.model;

import org.compiere.crm.model.validator.CustomerRelationshipManagement;

/**
 *	Model Validator implementation for Sales Management.
 */
public class SalesMgmtValidator extends CustomerRelationshipManagement
{
}
