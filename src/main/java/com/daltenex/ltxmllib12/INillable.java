package com.daltenex.ltxmllib12;

/**
 * Implemented by elements that can be marked nil instead of carrying a value.
 */
public interface INillable
{
	/** Gets a flag indicating whether the element is nill or not. */
	public boolean getIsNil();

	/** Sets a flag indicating whether the element is nill or not. */
	public void setIsNil(boolean isNill);
}
