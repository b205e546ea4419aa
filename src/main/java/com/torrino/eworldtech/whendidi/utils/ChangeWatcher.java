/*
 * A mutable boolean flag, false unless it is set through the constructor or setHasChanged, that
 * callers pass around to record whether something changed.
 */
package com.torrino.eworldtech.whendidi.utils;

public class ChangeWatcher {

	public ChangeWatcher()
	{
		
	}

	public ChangeWatcher(boolean hasChanged)
	{
		m_hasChanged = hasChanged;
	}
	
	private boolean m_hasChanged = false;
	
	public boolean hasChanged()
	{
		return m_hasChanged;
	}
	
	public void setHasChanged(boolean hasChanged)
	{
		m_hasChanged = hasChanged;
	}
	
	@Override
	public String toString()
	{
		return "ChangeWatcher [m_hasChanged=" + m_hasChanged + "]";
	}
}
