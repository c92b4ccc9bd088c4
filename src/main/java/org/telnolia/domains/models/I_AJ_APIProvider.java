/*
 * Declares the columns and accessors of the AJ_APIProvider table. A provider is identified by
 * Value and carries default connection type, auth type, base URL, key names, key location, content
 * type and timeout. MAJAPIAuthentication.applyProviderDefaults copies these defaults into an
 * authentication record. MAJAPIAuthentication looks providers up by Value, and on save it accepts
 * only one that is active and belongs to client 0.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MTable;
import org.compiere.util.KeyNamePair;

/**
 * Interface para el modelo de la tabla AJ_APIProvider
 */
public interface I_AJ_APIProvider {

    String Table_Name = "AJ_APIProvider";
    
    /**
     * Resolved by name through MTable when the interface is initialised.
     */
    int Table_ID = MTable.getTable_ID(Table_Name);
    
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);
    
    BigDecimal accessLevel = BigDecimal.valueOf(4);
    
    String COLUMNNAME_AD_Client_ID = "AD_Client_ID";
    String COLUMNNAME_AD_Org_ID = "AD_Org_ID";
    String COLUMNNAME_AJ_APIProvider_ID = "AJ_APIProvider_ID";
    /**
     * MAJAPIAuthentication.get finds the provider through this value, and validateCredentials
     * compares it with HUB_SHOPIFY.
     */
    String COLUMNNAME_Value = "Value";
    String COLUMNNAME_Name = "Name";
    String COLUMNNAME_Description = "Description";
    String COLUMNNAME_ConnectionType = "ConnectionType";
    String COLUMNNAME_AuthType = "AuthType";
    String COLUMNNAME_DefaultBaseURL = "DefaultBaseURL";
    String COLUMNNAME_DefaultAPIKeyName = "DefaultAPIKeyName";
    String COLUMNNAME_DefaultUserKeyName = "DefaultUserKeyName";
    String COLUMNNAME_DefaultAPIKeyLocation = "DefaultAPIKeyLocation";
    String COLUMNNAME_DefaultContentType = "DefaultContentType";
    /**
     * Copied into the authentication timeout when that is zero or less, or always when
     * overwriting.
     */
    String COLUMNNAME_DefaultTimeout = "DefaultTimeout";
    String COLUMNNAME_IsActive = "IsActive";
    String COLUMNNAME_Created = "Created";
    String COLUMNNAME_CreatedBy = "CreatedBy";
    String COLUMNNAME_Updated = "Updated";
    String COLUMNNAME_UpdatedBy = "UpdatedBy";
    String COLUMNNAME_UUID = "UUID";
    
    // Métodos de acceso
    
    int getAD_Client_ID();
    
    /**
     * Only a getter exists for the client; MAJAPIAuthentication.beforeSave rejects providers whose
     * client is not 0.
     */
    void setAD_Org_ID(int AD_Org_ID);
    int getAD_Org_ID();
    
    void setAJ_APIProvider_ID(int AJ_APIProvider_ID);
    int getAJ_APIProvider_ID();
    
    void setValue(String Value);
    String getValue();
    
    void setName(String Name);
    String getName();
    
    void setDescription(String Description);
    String getDescription();
    
    void setConnectionType(String ConnectionType);
    String getConnectionType();
    
    void setAuthType(String AuthType);
    String getAuthType();
    
    /**
     * Copied into BaseURL, which beforeSave then passes through MAJAPIProvider.normalizeBaseURL.
     */
    void setDefaultBaseURL(String DefaultBaseURL);
    String getDefaultBaseURL();
    
    void setDefaultAPIKeyName(String DefaultAPIKeyName);
    String getDefaultAPIKeyName();
    
    void setDefaultUserKeyName(String DefaultUserKeyName);
    String getDefaultUserKeyName();
    
    void setDefaultAPIKeyLocation(String DefaultAPIKeyLocation);
    String getDefaultAPIKeyLocation();
    
    void setDefaultContentType(String DefaultContentType);
    String getDefaultContentType();
    
    void setDefaultTimeout(int DefaultTimeout);
    int getDefaultTimeout();
    
    /**
     * MAJAPIAuthentication.beforeSave refuses to reference an inactive provider.
     */
    void setIsActive(boolean IsActive);
    boolean isActive();
    
    Timestamp getCreated();
    int getCreatedBy();
    
    Timestamp getUpdated();
    int getUpdatedBy();
    
    void setUUID(String UUID);
    String getUUID();
}
