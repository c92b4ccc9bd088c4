/*
 * Mutable counterparty record, filled through setters after the no-argument constructor; fields
 * are stored and returned as given, with no validation.
 */
package org.telnolia.model.utils.fintoc;

/** Cuenta de contraparte (emisor o destinatario) de un movimiento de Fintoc. */
public class FintocHolderAccount {
    private String holderId;
    private String holderName;
    private String number;
    /**
     * Null until setInstitution runs; the setter keeps the reference it receives, so changes made
     * to that FintocInstitution object are visible here.
     */
    private FintocInstitution institution;

    public FintocHolderAccount() {
    }

    public String getHolderId() {
        return holderId;
    }

    public void setHolderId(String holderId) {
        this.holderId = holderId;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FintocInstitution getInstitution() {
        return institution;
    }

    public void setInstitution(FintocInstitution institution) {
        this.institution = institution;
    }
}
