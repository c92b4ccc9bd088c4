/*
 * Decides whether a business partner group is a prospect: a null group never is, while a
 * case-sensitive match in its value or the boolean flag is enough.
 */
package org.compiere.model;

/** Centralizes the rule that identifies commercial prospects. */
public final class BusinessPartnerProspectPolicy
{
	private BusinessPartnerProspectPolicy() {}

	/** Accepts BP groups whose value contains "Prospecto" or that are flagged AJ_IsProspect. */
	public static boolean isProspect(MBPGroup group)
	{
		return group != null
			&& ((group.getValue() != null && group.getValue().contains("Prospecto"))
			|| group.get_ValueAsBoolean("AJ_IsProspect"));
	}
}
