/*
 * Mutable holder for one bank account's fields, filled through setters after the no-argument
 * constructor; each getter returns the stored value or reference as is, with no check or
 * conversion.
 */
package org.telnolia.model.utils.fintoc;

import java.time.LocalDateTime;

/** Cuenta bancaria de un enlace de Fintoc. */
public class FintocAccount {
    private String id;
    private String object;
    private String name;
    private String officialName;
    private String number;
    private String holderId;
    private String holderName;
    private String type;
    private String currency;
    /**
     * A LocalDateTime carries no zone or offset, so the time is kept exactly as set.
     */
    private LocalDateTime refreshedAt;
    /**
     * Null until setBalance runs; the balance is replaced as a whole object, since FintocBalance
     * has no setters.
     */
    private FintocBalance balance;

    /**
     * Leaves every field null, so no getter can be assumed to return a value before its setter has
     * been called.
     */
    public FintocAccount() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOfficialName() {
        return officialName;
    }

    public void setOfficialName(String officialName) {
        this.officialName = officialName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public LocalDateTime getRefreshedAt() {
        return refreshedAt;
    }

    public void setRefreshedAt(LocalDateTime refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public FintocBalance getBalance() {
        return balance;
    }

    /**
     * Stores the reference given, so later reads return that same FintocBalance instance.
     */
    public void setBalance(FintocBalance balance) {
        this.balance = balance;
    }
}
