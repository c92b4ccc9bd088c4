/*
 * Declares the column-name constants and accessors of the AJ_APIAuthentication table, which
 * MAJAPIAuthentication builds on. A row ties a client to an API provider and an environment. It
 * holds the endpoint, the key names and their location, the content type, the timeout and the
 * credentials. The constants let queries and value lookups name columns without repeating literal
 * strings.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MTable;
import org.compiere.util.KeyNamePair;

/**
 * Interface para el modelo de la tabla AJ_APIAuthentication
 */
public interface I_AJ_APIAuthentication {

    String Table_Name = "AJ_APIAuthentication";
    
    /**
     * Resolved by name through MTable once, when the interface is initialised.
     */
    int Table_ID = MTable.getTable_ID(Table_Name);
    
    /**
     * Pairs the table ID with its name for callers that need both together.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);
    
    BigDecimal accessLevel = BigDecimal.valueOf(2);
    
    String COLUMNNAME_AD_Client_ID = "AD_Client_ID";
    String COLUMNNAME_AD_Org_ID = "AD_Org_ID";
    String COLUMNNAME_AJ_APIAuthentication_ID = "AJ_APIAuthentication_ID";
    String COLUMNNAME_AJ_APIProvider_ID = "AJ_APIProvider_ID";
    String COLUMNNAME_Environment = "Environment";
    String COLUMNNAME_ConnectionType = "ConnectionType";
    String COLUMNNAME_AuthType = "AuthType";
    String COLUMNNAME_BaseURL = "BaseURL";
    String COLUMNNAME_APIKeyName = "APIKeyName";
    String COLUMNNAME_UserKeyName = "UserKeyName";
    String COLUMNNAME_APIKeyLocation = "APIKeyLocation";
    String COLUMNNAME_ContentType = "ContentType";
    String COLUMNNAME_Timeout = "Timeout";
    String COLUMNNAME_UserName = "UserName";
    String COLUMNNAME_Password = "Password";
    String COLUMNNAME_AccessToken = "AccessToken";
    String COLUMNNAME_APIKey = "APIKey";
    String COLUMNNAME_UserKey = "UserKey";
    String COLUMNNAME_ValidTo = "ValidTo";
    String COLUMNNAME_IsActive = "IsActive";
    String COLUMNNAME_Created = "Created";
    String COLUMNNAME_CreatedBy = "CreatedBy";
    String COLUMNNAME_Updated = "Updated";
    String COLUMNNAME_UpdatedBy = "UpdatedBy";
    String COLUMNNAME_UUID = "UUID";
    
    // Métodos de acceso
    
    int getAD_Client_ID();
    
    /**
     * The client has only a getter; the organisation can be set, but
     * MAJAPIAuthentication.beforeSave always stores 0 there.
     */
    void setAD_Org_ID(int AD_Org_ID);
    int getAD_Org_ID();
    
    void setAJ_APIAuthentication_ID(int AJ_APIAuthentication_ID);
    int getAJ_APIAuthentication_ID();
    
    void setAJ_APIProvider_ID(int AJ_APIProvider_ID);
    int getAJ_APIProvider_ID();
    /**
     * Loads the provider referenced by AJ_APIProvider_ID; declared with throws RuntimeException,
     * so callers face no checked exception.
     */
    I_AJ_APIProvider getAJ_APIProvider() throws RuntimeException;
    
    /**
     * MAJAPIAuthentication upper-cases this code and falls back to PROD when it is blank.
     */
    void setEnvironment(String Environment);
    String getEnvironment();
    
    void setConnectionType(String ConnectionType);
    String getConnectionType();
    
    void setAuthType(String AuthType);
    String getAuthType();
    
    void setBaseURL(String BaseURL);
    String getBaseURL();
    
    void setAPIKeyName(String APIKeyName);
    String getAPIKeyName();
    
    void setUserKeyName(String UserKeyName);
    String getUserKeyName();
    
    /**
     * For the APIKEY and APIUSER auth types, validateCredentials accepts only H or Q here.
     */
    void setAPIKeyLocation(String APIKeyLocation);
    String getAPIKeyLocation();
    
    void setContentType(String ContentType);
    String getContentType();
    
    /**
     * MAJAPIAuthentication treats zero or less as unset, filling it first from the provider
     * default and then with 30000 ms.
     */
    void setTimeout(int Timeout);
    int getTimeout();
    
    void setUserName(String UserName);
    String getUserName();
    
    void setPassword(String Password);
    String getPassword();
    
    void setAccessToken(String AccessToken);
    String getAccessToken();
    
    void setAPIKey(String APIKey);
    String getAPIKey();
    
    void setUserKey(String UserKey);
    String getUserKey();
    
    /**
     * A null value never expires in MAJAPIAuthentication.isExpired.
     */
    void setValidTo(Timestamp ValidTo);
    Timestamp getValidTo();
    
    void setIsActive(boolean IsActive);
    boolean isActive();
    
    /**
     * Audit columns are read-only here; no setters are declared.
     */
    Timestamp getCreated();
    int getCreatedBy();
    
    Timestamp getUpdated();
    int getUpdatedBy();
    
    void setUUID(String UUID);
    String getUUID();
}
