/*
 * Immutable group of three balance amounts fixed by the constructor; with no setters, a changed
 * balance needs a new object.
 */
package org.telnolia.model.utils.fintoc;

/** Saldos disponible, contable y límite de una cuenta de Fintoc. */
public class FintocBalance {
    private double available;
    private double current;
    private double limit;

    /**
     * Arguments are stored unchecked, in the order available, current, limit.
     */
    public FintocBalance(double available, double current, double limit) {
        this.available = available;
        this.current = current;
        this.limit = limit;
    }

    public double getAvailable() {
        return available;
    }

    public double getCurrent() {
        return current;
    }

    public double getLimit() {
        return limit;
    }
}
