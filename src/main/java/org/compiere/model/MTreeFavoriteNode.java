/*
 * Model for AD_Tree_Favorite_Node rows; it adds nothing to the generated base class beyond the ID
 * and ResultSet constructors used to create or load records.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_AD_Tree_Favorite_Node;

public class MTreeFavoriteNode extends X_AD_Tree_Favorite_Node {
    private static final long serialVersionUID = -4823162681404075816L;

    /** Constructor estandar. */
    public MTreeFavoriteNode(final Properties ctx, final int nodeId, final String trxName) {
        super(ctx, nodeId, trxName);
    }

    /** Constructor from ResultSet. */
    public MTreeFavoriteNode(final Properties ctx, final ResultSet rs, final String trxName) {
        // The object is built from the current row of rs, with no further query.
        super(ctx, rs, trxName);
    }

}
