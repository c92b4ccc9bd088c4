/*
 * Mutable record of an institution's id, name and country, all null after the no-argument
 * constructor until their setters store the values unchanged.
 */
package org.telnolia.model.utils.fintoc;

/** Banco o institución financiera de un enlace o cuenta de Fintoc. */
public class FintocInstitution {
    private String id;
    private String name;
    /**
     * Stored as any string; no format is enforced here.
     */
    private String country;

    public FintocInstitution() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
