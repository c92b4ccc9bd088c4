/*
 * Sets the given context on a copied PO and returns the same instance for chaining; a null
 * argument is rejected.
 */
package org.compiere.model;

import java.util.Objects;
import java.util.Properties;

/** Attaches an application context to a copied PO instance. */
public final class DictionaryMetadataCopy {
    private DictionaryMetadataCopy() { }

    public static <T extends PO> T withContext(T duplicate, Properties context) {
        Objects.requireNonNull(duplicate, "duplicate").p_ctx = Objects.requireNonNull(context, "context");
        return duplicate;
    }
}
