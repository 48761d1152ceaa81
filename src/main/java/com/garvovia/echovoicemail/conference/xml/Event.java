/*
 * Holds the fields shared by every parsed calendar entry (type, numeric id, start, end, created,
 * last-modified and an active-before count) behind plain getters and setters, and gives them value
 * equality. ConferenceEvent calls super.equals and super.hashCode before adding its own fields, so
 * changing the fields here changes equality and hashing for it too.
 */
package com.garvovia.echovoicemail.conference.xml;

import com.garvovia.shared.utilities.StringUtils;

/**
 * Base calendar entry; start, end, created and last-modified values are kept as the raw strings
 * from the feed.
 */
public class Event
{
    protected String    m_type;
    /**
     * Stays 0 until setID is called.
     */
    protected int       m_ID;
    protected String    m_dtstart;
    protected String    m_dtend;
    protected String    m_created;
    protected String    m_lastModified;
    /**
     * Stays 30 when no active-before element is parsed.
     */
    protected int		m_activeBefore = 30;
    
	public String getType()
	{
		return m_type;
	}
	
	/**
	 * EventTagParser sets "conference" here for each event element it opens.
	 */
	public void setType(String type)
	{
		this.m_type = type;
	}
	
	public int getID()
	{
		return m_ID;
	}
	
	public void setID(int id)
	{
		this.m_ID = id;
	}
	
	public String getDtstart()
	{
		return m_dtstart;
	}
	
	public void setDtstart(String dtstart)
	{
		this.m_dtstart = dtstart;
	}
	
	public String getDtend()
	{
		return m_dtend;
	}
	
	public void setDtend(String dtend)
	{
		this.m_dtend = dtend;
	}
	
	public String getCreated()
	{
		return m_created;
	}
	
	public void setCreated(String created)
	{
		this.m_created = created;
	}
	
	public String getLastModified()
	{
		return m_lastModified;
	}
	
	public void setLastModified(String lastModified)
	{
		this.m_lastModified = lastModified;
	}

	public int getActiveBefore()
	{
		return m_activeBefore;
	}

	public void setActiveBefore(int activeBefore)
	{
		this.m_activeBefore = activeBefore;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		// Null or any object that is not an Event yields false.
		if (obj != null && obj instanceof Event)
		{
			Event objEvent = (Event)obj;
			// Every field that feeds hashCode is compared here, so equal events hash alike.
			isEqual = StringUtils.isEqual(getCreated(), objEvent.getCreated()) &&
			StringUtils.isEqual(getDtend(), objEvent.getDtend()) &&
			StringUtils.isEqual(getDtstart(), objEvent.getDtstart()) &&
			StringUtils.isEqual(getDtend(), objEvent.getDtend()) &&
			getID() == objEvent.getID() &&
			getActiveBefore() == objEvent.getActiveBefore() &&
			StringUtils.isEqual(getLastModified(), objEvent.getLastModified()) &&
			StringUtils.isEqual(getType(), objEvent.getType());
		}
		
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Mixes all fields that equals compares, null strings counting as 0.
		int result = 1;
		// Starts from 1, and each step multiplies by 31 before adding the next field's hash, so
		// field order matters and overflow simply wraps. For example, id 5 with active-before 30
		// gives 31*1+5=36, then 31*36+30=1146 before the strings are mixed in.
		result = prime * result + m_ID;
		result = prime * result + m_activeBefore;
		result = prime * result + ((m_created == null) ? 0 : m_created.hashCode());
		result = prime * result + ((m_dtend == null) ? 0 : m_dtend.hashCode());
		result = prime * result + ((m_dtstart == null) ? 0 : m_dtstart.hashCode());
		result = prime * result + ((m_lastModified == null) ? 0 : m_lastModified.hashCode());
		result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
		return result;
	}  
}
