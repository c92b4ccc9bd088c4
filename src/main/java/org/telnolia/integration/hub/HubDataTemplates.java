/*
 * Builds the JSON data definition that describes how supplier records and their related rows are
 * read. source makes a node holding a table, its key columns, name/column field pairs and an empty
 * children array. child adds a name, a many flag and a single parent-to-child column link to such
 * a node, and add appends one node to another's children array. suppliers assembles these nodes
 * into a tree rooted at C_BPartner and returns it together with a parameters map.
 */
package org.telnolia.integration.hub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubDataTemplates {
    private HubDataTemplates() {
    }

    /**
     * The root keeps business partners whose IsVendor is 'Y'. It has four branches: addresses
     * (many), each with one flattened location that has region and comuna lookups; users (many); a
     * cost centre joined through User1_ID; and charges with their accounts. The flatten and
     * observe flags are only stored in the JSON here, and whatever reads the definition gives them
     * their effect.
     */
    public static JSONObject suppliers() {
        JSONObject root = source("C_BPartner", "C_BPartner_ID",
                "id", "C_BPartner_ID", "rut", "Value", "nombre", "Name", "giro", "EK_BusinessType",
                "activo", "IsActive");
        root.put("where", "IsVendor = 'Y'");
        JSONObject location = child("localizacion", "C_Location", "C_Location_ID", false, "C_Location_ID",
                "C_Location_ID", "direccion", "Address1", "direccion2", "Address2",
                "direccion3", "Address3", "direccion4", "Address4", "ciudad", "City", "region", "RegionName")
                .put("flatten", true);
        add(location, child("region", "C_Region", "C_Region_ID", false, "C_Region_ID", "C_Region_ID",
                "region", "Name").put("flatten", true).put("observe", false));
        add(location, child("comuna", "C_City", "C_City_ID", false, "C_City_ID", "C_City_ID",
                "comuna", "Name").put("flatten", true).put("observe", false));
        JSONObject addresses = child("direcciones", "C_BPartner_Location", "C_BPartner_Location_ID", true,
                "C_BPartner_ID", "C_BPartner_ID", "id", "C_BPartner_Location_ID", "activo", "IsActive");
        add(addresses, location);
        add(root, addresses);
        add(root, child("usuarios", "AD_User", "AD_User_ID", true, "C_BPartner_ID", "C_BPartner_ID", "id",
                "AD_User_ID", "nombre", "Name", "email", "EMail", "telefono", "Phone",
                "movil", "Phone2", "activo", "IsActive"));
        add(root, child("centro_costo", "C_ElementValue", "C_ElementValue_ID", false, "User1_ID",
                "C_ElementValue_ID", "id", "C_ElementValue_ID", "codigo", "Value", "nombre", "Name").put("observe", false));
        // Charges are built with source instead of child because they need three links rather than
        // one, so name, many and links are set by hand.
        JSONObject charges = source("C_Charge", "C_Charge_ID", "id", "C_Charge_ID",
                "nombre", "Name", "activo", "IsActive").put("name", "cargos").put("many", true);
        charges.put("links", new JSONArray()
                .put(link("C_Charge_ID", "C_Charge_ID"))
                .put(link("C_ChargeRef_ID", "C_Charge_ID")).put(link("C_BPartner_ID", "C_BPartner_ID")));
        // source first puts the single key C_Charge_ID; the following put replaces that array with
        // the composite key C_Charge_ID plus C_AcctSchema_ID.
        JSONObject accounts = source("C_Charge_Acct", "C_Charge_ID", "esquema_id", "C_AcctSchema_ID",
                "activo", "IsActive").put("keys", new JSONArray().put("C_Charge_ID").put("C_AcctSchema_ID"))
                .put("name", "cuentas").put("many", true)
                .put("links", new JSONArray().put(link("C_Charge_ID", "C_Charge_ID")));
        add(accounts, account("gasto", "Ch_Expense_Acct"));
        add(accounts, account("ingreso", "Ch_Revenue_Acct"));
        add(charges, accounts);
        add(root, charges);
        return new JSONObject().put("root", root).put("parameters", new JSONObject()
                .put("rut", "Value").put("id", "C_BPartner_ID"));
    }

    /**
     * Links the parent column, for example Ch_Expense_Acct, to C_ValidCombination_ID and nests the
     * flattened C_ElementValue reached through Account_ID, so both account nodes have the same
     * shape.
     */
    private static JSONObject account(String name, String parent) {
        JSONObject account = child(name, "C_ValidCombination", "C_ValidCombination_ID", false, parent,
                "C_ValidCombination_ID", "combinacion_id", "C_ValidCombination_ID",
                "combinacion", "Combination").put("observe", false);
        add(account, child("cuenta", "C_ElementValue", "C_ElementValue_ID", false, "Account_ID",
                "C_ElementValue_ID", "cuenta_id", "C_ElementValue_ID",
                "codigo", "Value", "nombre", "Name").put("flatten", true).put("observe", false));
        return account;
    }

    /**
     * fields must alternate name and column, so its length must be even; an odd trailing name
     * would make fields[i + 1] index past the end. For example, "id","C_BPartner_ID" becomes
     * {"name":"id","column":"C_BPartner_ID"}. children starts empty so that add can always find
     * it.
     */
    private static JSONObject source(String table, String key, String... fields) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < fields.length; i += 2) {
            output.put(new JSONObject().put("name", fields[i]).put("column", fields[i + 1]));
        }
        return new JSONObject().put("table", table).put("keys", new JSONArray().put(key))
                .put("fields", output).put("children", new JSONArray());
    }

    private static JSONObject child(String name, String table, String key, boolean many,
                                    String from, String to, String... fields) {
        return source(table, key, fields).put("name", name).put("many", many).put("links",
                new JSONArray().put(link(from, to)));
    }

    private static JSONObject link(String parent, String child) {
        return new JSONObject().put("parent", parent).put("child", child);
    }

    /**
     * parent must come from source or child; a node without a children array makes getJSONArray
     * throw.
     */
    private static void add(JSONObject parent, JSONObject child) {
        parent.getJSONArray("children").put(child);
    }
}
