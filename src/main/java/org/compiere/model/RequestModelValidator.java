package org.compiere.model;

/**
 *	Model Validator implementation for Requests.
 */
public class RequestModelValidator extends org.compiere.request.model.validator.RequestModelValidator
{
}
