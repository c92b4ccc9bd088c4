/*
 * Mutable record of one link, holding its institution and the FintocAccount list it exposes; the
 * no-argument constructor leaves references null and active false, and setters store values as
 * given. A FintocAccount reached through getAccounts may itself carry a FintocBalance, so one link
 * object leads to every balance of the accounts it lists.
 */
package org.telnolia.model.utils.fintoc;

import java.time.LocalDateTime;
import java.util.List;

/** Enlace de Fintoc con la institución y las cuentas que da a leer. */
public class FintocLink {
    private String id;
    private String object;
    private String username;
    private String holderId;
    private String linkToken;
    private String mode;
    /**
     * active and status are set independently; nothing here keeps the two consistent with each
     * other.
     */
    private boolean active;
    private String status;
    private String holderType;
    private LocalDateTime createdAt;
    private FintocInstitution institution;
    /**
     * Null until setAccounts runs, so code iterating getAccounts must handle null; an empty list
     * is kept as empty.
     */
    private List<FintocAccount> accounts;

    public FintocLink() {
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHolderId() {
        return holderId;
    }

    public void setHolderId(String holderId) {
        this.holderId = holderId;
    }

    public String getLinkToken() {
        return linkToken;
    }

    public void setLinkToken(String linkToken) {
        this.linkToken = linkToken;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHolderType() {
        return holderType;
    }

    public void setHolderType(String holderType) {
        this.holderType = holderType;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public FintocInstitution getInstitution() {
        return institution;
    }

    public void setInstitution(FintocInstitution institution) {
        this.institution = institution;
    }

    public List<FintocAccount> getAccounts() {
        return accounts;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getAccounts.
     */
    public void setAccounts(List<FintocAccount> accounts) {
        this.accounts = accounts;
    }
}
