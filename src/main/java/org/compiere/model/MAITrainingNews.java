/*
 * Concrete model class that only passes its constructor arguments to MAJAITrainingNews, where all
 * save and delete rules live.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

public class MAITrainingNews extends MAJAITrainingNews
{
	private static final long serialVersionUID = 20261115L;

	public MAITrainingNews(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MAITrainingNews(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}
}
