/*
 * Mutable record of one account movement with its amount, dates, description and optional
 * counterparty; the no-argument constructor leaves references null, amount 0.0 and pending false,
 * and setters store values unchanged.
 */
package org.telnolia.model.utils.fintoc;

import java.time.LocalDateTime;

/** Movimiento de una cuenta de Fintoc. */
public class FintocMovement {
    private String id;
    /**
     * A primitive double, so an amount never set reads as 0.0 and cannot be told apart from a real
     * zero.
     */
    private double amount;
    private LocalDateTime postDate;
    /**
     * Kept separate from postDate; nothing here orders the two dates or requires both to be set.
     */
    private LocalDateTime transactionDate;
    private String description;
    private String currency;
    private String referenceId;
    private String type;
    /**
     * Defaults to false, so a movement never given setPending(true) reads as not pending.
     */
    private boolean pending;
    private String comment;
    /**
     * Null when no counterparty was set; its institution is one more nullable level, so code
     * walking from holderAccount to institution must check both.
     */
    private FintocHolderAccount holderAccount;

    public FintocMovement() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public LocalDateTime getPostDate() {
        return postDate;
    }

    public void setPostDate(LocalDateTime postDate) {
        this.postDate = postDate;
    }

    public LocalDateTime getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(LocalDateTime transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public FintocHolderAccount getHolderAccount() {
        return holderAccount;
    }

    public void setHolderAccount(FintocHolderAccount holderAccount) {
        this.holderAccount = holderAccount;
    }
}
