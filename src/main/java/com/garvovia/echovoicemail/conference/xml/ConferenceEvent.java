/*
 * Holds the conference-specific fields of an event on top of the common fields it inherits from
 * Event, with plain getters and setters. Equality and hashing both start from the Event results
 * and then mix in every field declared here. Two instances are therefore equal only when the
 * inherited part and all seven local fields agree. toString prints only the local fields.
 */
package com.garvovia.echovoicemail.conference.xml;

import com.garvovia.shared.utilities.StringUtils;

public class ConferenceEvent extends Event
{
    protected String 	m_createdBy;
    protected String 	m_mode;
    protected String 	m_status;
    protected String 	m_url;
    protected String 	m_organizer;
    protected String 	m_summary;
    protected boolean 	m_started;   // 1 is started, 0 not started
    
	public String getCreatedBy()
	{
		return m_createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.m_createdBy = createdBy;
	}

	public String getMode()
	{
		return m_mode;
	}

	public void setMode(String mode)
	{
		this.m_mode = mode;
	}

	public String getStatus()
	{
		return m_status;
	}

	public void setStatus(String status)
	{
		this.m_status = status;
	}

	public String getUrl()
	{
		return m_url;
	}

	public void setUrl(String url)
	{
		this.m_url = url;
	}

	public String getOrganizer()
	{
		return m_organizer;
	}

	public void setOrganizer(String organizer)
	{
		this.m_organizer = organizer;
	}

	public String getSummary()
	{
		return m_summary;
	}

	public void setSummary(String summary)
	{
		this.m_summary = summary;
	}

	public boolean isStarted()
	{
		return m_started;
	}

	public void setStarted(boolean started)
	{
		this.m_started = started;
	}
    
	@Override
	public String toString()
	{
		// Only the fields declared in this class appear here; the inherited Event fields are not
		// printed.
		return "ConferenceEvent [createdBy=" + m_createdBy + ", mode=" + m_mode + ", status=" + m_status + ", url=" + m_url + ", organizer=" + m_organizer + ", summary=" + m_summary + ", started=" + m_started + "]";
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Seeding with super.hashCode keeps hashing in step with equals, which also starts from
		// super.equals.
		int result = super.hashCode();
		result = prime * result + ((m_createdBy == null) ? 0 : m_createdBy.hashCode());
		result = prime * result + ((m_mode == null) ? 0 : m_mode.hashCode());
		result = prime * result + ((m_organizer == null) ? 0 : m_organizer.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (m_started ? 1231 : 1237);
		result = prime * result + ((m_status == null) ? 0 : m_status.hashCode());
		result = prime * result + ((m_summary == null) ? 0 : m_summary.hashCode());
		result = prime * result + ((m_url == null) ? 0 : m_url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		// instanceof also accepts subclasses, so a subclass instance whose compared fields all
		// match counts as equal.
		if (obj != null && obj instanceof ConferenceEvent)
		{
			ConferenceEvent objEvent = (ConferenceEvent)obj;
			// Compares the Event fields and those declared in this class, as hashCode mixes both.
			isEqual = super.equals(obj) &&
					StringUtils.isEqual(getCreatedBy(), objEvent.getCreatedBy()) &&
					StringUtils.isEqual(getMode(), objEvent.getMode()) &&
					StringUtils.isEqual(getOrganizer(), objEvent.getOrganizer()) &&
					isStarted() == objEvent.isStarted() &&
					StringUtils.isEqual(getStatus(), objEvent.getStatus()) &&
					StringUtils.isEqual(getSummary(), objEvent.getSummary()) &&
					StringUtils.isEqual(getUrl(), objEvent.getUrl());
		}
		
		// A null or non-ConferenceEvent argument leaves this false.
		return isEqual;
	}

	
}
