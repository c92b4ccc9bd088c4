/*
 * Generated persistence class for AJ_APIProvider, the base that MAJAPIProvider extends with its
 * lookup and save rules. It declares the ConnectionType, AuthType and DefaultAPIKeyLocation list
 * codes that MAJAPIProvider's validation compares against. It maps each column to a plain getter
 * and setter through PO's get_Value and set_Value. Setters store values as given: trimming,
 * uppercasing and the default timeout come only from the subclass's beforeSave.
 */
package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.I_Persistent;
import org.compiere.model.PO;
import org.compiere.model.POInfo;

/** Model for AJ_APIProvider */
public class X_AJ_APIProvider extends PO implements I_AJ_APIProvider, I_Persistent 
{

	private static final long serialVersionUID = 20260814L;

	/** ConnectionType list values */
	public static final String CONNECTIONTYPE_REST = "REST";
	public static final String CONNECTIONTYPE_SOAP = "SOAP";
	public static final String CONNECTIONTYPE_GRAPHQL = "GRAPHQL";
	public static final String CONNECTIONTYPE_OAuth = "OAUTH";
	/** AuthType list values */
	public static final String AUTHTYPE_None = "NONE";
	public static final String AUTHTYPE_Bearer = "BEARER";
	/**
	 * APIKEY and APIUSER are the only auth types for which MAJAPIProvider requires key-name and
	 * location defaults.
	 */
	public static final String AUTHTYPE_APIKey = "APIKEY";
	public static final String AUTHTYPE_Basic = "BASIC";
	public static final String AUTHTYPE_APIKeyAndUserKey = "APIUSER";
	public static final String AUTHTYPE_OAuth = "OAUTH";
	/** DefaultAPIKeyLocation list values */
	public static final String DEFAULTAPIKEYLOCATION_Header = "H";
	/**
	 * With H above, these are the only locations MAJAPIProvider accepts when a key-based auth type
	 * is set.
	 */
	public static final String DEFAULTAPIKEYLOCATION_Query = "Q";

    /** Standard Constructor */
    public X_AJ_APIProvider (Properties ctx, int AJ_APIProvider_ID, String trxName)
    {
      super (ctx, AJ_APIProvider_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_APIProvider (Properties ctx, ResultSet rs, String trxName)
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
      StringBuffer sb = new StringBuffer ("X_AJ_APIProvider[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

    @Override
	public void setAJ_APIProvider_ID (int AJ_APIProvider_ID)
	{
		// IDs below 1 clear the key, which goes through set_ValueNoCheck and so skips the
		// updatable-column check of set_Value.
		if (AJ_APIProvider_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJ_APIProvider_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJ_APIProvider_ID, Integer.valueOf(AJ_APIProvider_ID));
	}

	@Override
	public int getAJ_APIProvider_ID () 
	{
		return getInt(COLUMNNAME_AJ_APIProvider_ID);
	}

	@Override
	public void setValue (String Value)
	{
		// No normalization happens here. MAJAPIProvider.beforeSave uppercases the value, and
		// getByValue matches it without regard to case.
		set_Value (COLUMNNAME_Value, Value);
	}

	@Override
	public String getValue () 
	{
		return (String)get_Value(COLUMNNAME_Value);
	}

	@Override
	public void setName (String Name)
	{
		set_Value (COLUMNNAME_Name, Name);
	}

	@Override
	public String getName () 
	{
		return (String)get_Value(COLUMNNAME_Name);
	}

	@Override
	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	@Override
	public String getDescription () 
	{
		return (String)get_Value(COLUMNNAME_Description);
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
	public void setDefaultBaseURL (String DefaultBaseURL)
	{
		// Stored as passed. Only records saved through MAJAPIProvider have their trailing slashes
		// stripped.
		set_Value (COLUMNNAME_DefaultBaseURL, DefaultBaseURL);
	}

	@Override
	public String getDefaultBaseURL () 
	{
		return (String)get_Value(COLUMNNAME_DefaultBaseURL);
	}

	@Override
	public void setDefaultAPIKeyName (String DefaultAPIKeyName)
	{
		set_Value (COLUMNNAME_DefaultAPIKeyName, DefaultAPIKeyName);
	}

	@Override
	public String getDefaultAPIKeyName () 
	{
		return (String)get_Value(COLUMNNAME_DefaultAPIKeyName);
	}

	@Override
	public void setDefaultUserKeyName (String DefaultUserKeyName)
	{
		set_Value (COLUMNNAME_DefaultUserKeyName, DefaultUserKeyName);
	}

	@Override
	public String getDefaultUserKeyName () 
	{
		return (String)get_Value(COLUMNNAME_DefaultUserKeyName);
	}

	@Override
	public void setDefaultAPIKeyLocation (String DefaultAPIKeyLocation)
	{
		set_Value (COLUMNNAME_DefaultAPIKeyLocation, DefaultAPIKeyLocation);
	}

	@Override
	public String getDefaultAPIKeyLocation () 
	{
		return (String)get_Value(COLUMNNAME_DefaultAPIKeyLocation);
	}

	@Override
	public void setDefaultContentType (String DefaultContentType)
	{
		set_Value (COLUMNNAME_DefaultContentType, DefaultContentType);
	}

	@Override
	public String getDefaultContentType () 
	{
		return (String)get_Value(COLUMNNAME_DefaultContentType);
	}

	@Override
	public void setDefaultTimeout (int DefaultTimeout)
	{
		// A value of 0 or less is replaced with 30000 when the record is saved through
		// MAJAPIProvider.
		set_Value (COLUMNNAME_DefaultTimeout, DefaultTimeout);
	}

	@Override
	public int getDefaultTimeout () 
	{
		// An unset column reads as 0 through getInt, which is the case beforeSave replaces.
		return getInt(COLUMNNAME_DefaultTimeout);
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
		// Null column values become 0, and the cast expects the column to hold an Integer.
		Integer value = (Integer)get_Value(columnName);
		return value == null ? 0 : value.intValue();
	}
}
