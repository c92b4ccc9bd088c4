/*
 * Generated persistence class for AJ_APIAuthentication, a set of connection and credential
 * settings linked to an AJ_APIProvider. It declares list codes for Environment, ConnectionType,
 * AuthType and APIKeyLocation, with the same connection, auth and location values as
 * X_AJ_APIProvider. Every accessor maps one column through PO's get_Value and set_Value, and the
 * private getInt helper turns null integer columns into 0. Setters store strings exactly as
 * passed, with no trimming, uppercasing or list checks.
 */
package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.model.I_Persistent;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;

/** Model for AJ_APIAuthentication */
public class X_AJ_APIAuthentication extends PO implements I_AJ_APIAuthentication, I_Persistent 
{

	private static final long serialVersionUID = 20260814L;

	/** Environment list values */
	public static final String ENVIRONMENT_Production = "PROD";
	/**
	 * With PROD above, these are the stored codes for Environment. setEnvironment accepts any
	 * string, so only these two values match the constants.
	 */
	public static final String ENVIRONMENT_Test = "TEST";
	/** ConnectionType list values */
	public static final String CONNECTIONTYPE_REST = "REST";
	public static final String CONNECTIONTYPE_SOAP = "SOAP";
	public static final String CONNECTIONTYPE_GRAPHQL = "GRAPHQL";
	/**
	 * OAUTH appears both as a connection type and as an auth type, and the two constants are
	 * compared against different columns.
	 */
	public static final String CONNECTIONTYPE_OAuth = "OAUTH";
	/** AuthType list values */
	public static final String AUTHTYPE_None = "NONE";
	public static final String AUTHTYPE_Bearer = "BEARER";
	public static final String AUTHTYPE_APIKey = "APIKEY";
	public static final String AUTHTYPE_Basic = "BASIC";
	/**
	 * The constant for key plus user key is stored as "APIUSER", so compare through the constant
	 * and not a literal built from its name.
	 */
	public static final String AUTHTYPE_APIKeyAndUserKey = "APIUSER";
	public static final String AUTHTYPE_OAuth = "OAUTH";
	/** APIKeyLocation list values */
	public static final String APIKEYLOCATION_Header = "H";
	/**
	 * With H above, these one-letter codes are the same as the provider's DefaultAPIKeyLocation
	 * codes.
	 */
	public static final String APIKEYLOCATION_Query = "Q";

    /** Standard Constructor */
    public X_AJ_APIAuthentication (Properties ctx, int AJ_APIAuthentication_ID, String trxName)
    {
      super (ctx, AJ_APIAuthentication_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_APIAuthentication (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    /** String representation */
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer ("X_AJ_APIAuthentication[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

    @Override
	public void setAJ_APIAuthentication_ID (int AJ_APIAuthentication_ID)
	{
		// IDs below 1 clear the key, and set_ValueNoCheck skips the updatable-column check that
		// set_Value applies.
		if (AJ_APIAuthentication_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJ_APIAuthentication_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJ_APIAuthentication_ID, Integer.valueOf(AJ_APIAuthentication_ID));
	}

	@Override
	public int getAJ_APIAuthentication_ID () 
	{
		return getInt(COLUMNNAME_AJ_APIAuthentication_ID);
	}

	@Override
	public void setAJ_APIProvider_ID (int AJ_APIProvider_ID)
	{
		// The provider link goes through set_Value, so normal column checks apply, and IDs below 1
		// clear it to null.
		if (AJ_APIProvider_ID < 1) 
			set_Value (COLUMNNAME_AJ_APIProvider_ID, null);
		else 
			set_Value (COLUMNNAME_AJ_APIProvider_ID, Integer.valueOf(AJ_APIProvider_ID));
	}

	@Override
	public int getAJ_APIProvider_ID () 
	{
		return getInt(COLUMNNAME_AJ_APIProvider_ID);
	}

	@Override
	public I_AJ_APIProvider getAJ_APIProvider() throws RuntimeException
    {
		// Looks up the provider through MTable on every call, in the record's transaction, and
		// returns it as I_AJ_APIProvider.
		return (I_AJ_APIProvider) MTable.get(getCtx(), I_AJ_APIProvider.Table_Name)
			.getPO(getAJ_APIProvider_ID(), get_TrxName());	}

	@Override
	public void setEnvironment (String Environment)
	{

		set_Value (COLUMNNAME_Environment, Environment);
	}

	@Override
	public String getEnvironment () 
	{
		return (String)get_Value(COLUMNNAME_Environment);
	}

	@Override
	public void setConnectionType (String ConnectionType)
	{

		set_Value (COLUMNNAME_ConnectionType, ConnectionType);
	}

	@Override
	public String getConnectionType () 
	{
		return (String)get_Value(COLUMNNAME_ConnectionType);
	}

	@Override
	public void setAuthType (String AuthType)
	{

		set_Value (COLUMNNAME_AuthType, AuthType);
	}

	@Override
	public String getAuthType () 
	{
		return (String)get_Value(COLUMNNAME_AuthType);
	}

	@Override
	public void setBaseURL (String BaseURL)
	{
		set_Value (COLUMNNAME_BaseURL, BaseURL);
	}

	@Override
	public String getBaseURL () 
	{
		return (String)get_Value(COLUMNNAME_BaseURL);
	}

	@Override
	public void setAPIKeyName (String APIKeyName)
	{
		set_Value (COLUMNNAME_APIKeyName, APIKeyName);
	}

	@Override
	public String getAPIKeyName () 
	{
		return (String)get_Value(COLUMNNAME_APIKeyName);
	}

	@Override
	public void setUserKeyName (String UserKeyName)
	{
		set_Value (COLUMNNAME_UserKeyName, UserKeyName);
	}

	@Override
	public String getUserKeyName () 
	{
		return (String)get_Value(COLUMNNAME_UserKeyName);
	}

	@Override
	public void setAPIKeyLocation (String APIKeyLocation)
	{
		set_Value (COLUMNNAME_APIKeyLocation, APIKeyLocation);
	}

	@Override
	public String getAPIKeyLocation () 
	{
		return (String)get_Value(COLUMNNAME_APIKeyLocation);
	}

	@Override
	public void setContentType (String ContentType)
	{
		set_Value (COLUMNNAME_ContentType, ContentType);
	}

	@Override
	public String getContentType () 
	{
		return (String)get_Value(COLUMNNAME_ContentType);
	}

	@Override
	public void setTimeout (int Timeout)
	{
		// The int is autoboxed to Integer, which getInt later casts back. A timeout that was never
		// set reads as 0.
		set_Value (COLUMNNAME_Timeout, Timeout);
	}

	@Override
	public int getTimeout () 
	{
		return getInt(COLUMNNAME_Timeout);
	}

	@Override
	public void setUserName (String UserName)
	{
		set_Value (COLUMNNAME_UserName, UserName);
	}

	@Override
	public String getUserName () 
	{
		return (String)get_Value(COLUMNNAME_UserName);
	}

	@Override
	public void setPassword (String Password)
	{
		set_Value (COLUMNNAME_Password, Password);
	}

	@Override
	public String getPassword () 
	{
		return (String)get_Value(COLUMNNAME_Password);
	}

	@Override
	public void setAccessToken (String AccessToken)
	{
		set_Value (COLUMNNAME_AccessToken, AccessToken);
	}

	@Override
	public String getAccessToken () 
	{
		return (String)get_Value(COLUMNNAME_AccessToken);
	}

	@Override
	public void setAPIKey (String APIKey)
	{
		set_Value (COLUMNNAME_APIKey, APIKey);
	}

	@Override
	public String getAPIKey () 
	{
		return (String)get_Value(COLUMNNAME_APIKey);
	}

	@Override
	public void setUserKey (String UserKey)
	{
		set_Value (COLUMNNAME_UserKey, UserKey);
	}

	@Override
	public String getUserKey () 
	{
		return (String)get_Value(COLUMNNAME_UserKey);
	}

	@Override
	public void setValidTo (Timestamp ValidTo)
	{
		set_Value (COLUMNNAME_ValidTo, ValidTo);
	}

	@Override
	public Timestamp getValidTo () 
	{
		// An unset expiry returns null, which callers must handle apart from a date in the past.
		return (Timestamp)get_Value(COLUMNNAME_ValidTo);
	}

	@Override
	public void setUUID (String UUID)
	{
		set_Value (COLUMNNAME_UUID, UUID);
	}

	@Override
	public String getUUID () 
	{
		return (String)get_Value(COLUMNNAME_UUID);
	}

	private int getInt(String columnName)
	{
		// Shared null-to-zero read for the ID, provider and timeout columns. The cast expects the
		// column value to be an Integer.
		Integer value = (Integer)get_Value(columnName);
		return value == null ? 0 : value.intValue();
	}
}
