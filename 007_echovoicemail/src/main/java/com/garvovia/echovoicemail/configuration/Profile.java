/*
 * Holds one profile of an account: the rule that chooses it for a call and the media and recording
 * options used when it is chosen. The regex is "Header: pattern" and time is "days from-to". Both
 * may be null, in which case Configuration applies its defaults, an every-day whole-day range and
 * a To-header match-all. After Configuration is built, playAudioFile and recordDirectory hold
 * absolute, resolved values, inherited from the account when they were not set here.
 */
package com.garvovia.echovoicemail.configuration;

public class Profile
{
	/**
	 * Form "Header: pattern", where Header is To, From or Contact; null means match every To
	 * address.
	 */
	private String regex;
	/**
	 * Form like "Mo,Fr 8:00-17:30"; a from-time later than the to-time means the range wraps past
	 * midnight.
	 */
	private String time;
	
	/**
	 * One or more file names separated by ";".
	 */
	private String playAudioFile;
	private String playByeAudioFile;
	private String playMiddleAudioFile;
	private String recordDirectory;
	
	private boolean keepRecordData;
	private int maxCallTime;	
	private MailSettings mailSettings;
	/**
	 * Read by Configuration only when the account type is AUTOATTENDANT.
	 */
	private AutoAttendant autoAttendant;

	public String getRegex() 
	{
		return regex;
	}

	public void setRegex(String regex) 
	{
		this.regex = regex;
	}
	
	public String getTime()
	{
		return time;
	}

	public void setTime(String time) 
	{
		this.time = time;
	}
	
	public boolean isKeepRecordData()
	{
		return keepRecordData;
	}

	public void setKeepRecordData(boolean keepRecordData) 
	{
		this.keepRecordData = keepRecordData;
	}

	public String getRecordDirectory() 
	{
		return recordDirectory;
	}

	public void setRecordDirectory(String recordDirectory)
	{
		this.recordDirectory = recordDirectory;
	}

	public String getPlayAudioFile() 
	{
		return playAudioFile;
	}

	public void setPlayAudioFile(String playAudioFile) 
	{
		this.playAudioFile = playAudioFile;
	}
	
	public String getPlayMiddleAudioFile() 
	{
		return playMiddleAudioFile;
	}
	
	public void setPlayMiddleAudioFile(String playMiddleAudioFile) 
	{
		this.playMiddleAudioFile = playMiddleAudioFile;
	}

	public String getPlayByeAudioFile() 
	{
		return playByeAudioFile;
	}

	public void setPlayByeAudioFile(String playByeAudioFile) 
	{
		this.playByeAudioFile = playByeAudioFile;
	}

	public int getMaxCallTime() 
	{
		return maxCallTime;
	}
	
	public void setMaxCallTime(int maxCallTime) 
	{
		this.maxCallTime = maxCallTime;
	}

	public MailSettings getMailSettings() 
	{
		return mailSettings;
	}

	public void setMailSettings(MailSettings mailSettings) 
	{
		this.mailSettings = mailSettings;
	}
	
	public AutoAttendant getAutoAttendant()
	{
		return autoAttendant;
	}
	
	public void setAutoAttendant(AutoAttendant autoAttendant)
	{
		this.autoAttendant = autoAttendant;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Profile [");
		
		sb.append("maxCallTime=");
		sb.append(maxCallTime);
		
		sb.append(", playAudioFile=");
		sb.append(playAudioFile);
		
		sb.append(", playByeAudioFile=");
		sb.append(playByeAudioFile);
		
		sb.append(", regex=");
		sb.append(regex);
		
		sb.append(", time=");
		sb.append(time);
		
		sb.append(", recorddirectory=");
		sb.append(recordDirectory);
		
		sb.append(", keepRecordData=");
		sb.append(keepRecordData);
		
		sb.append(mailSettings == null ? "" : " mailSettings=" + mailSettings.toString());
		sb.append(autoAttendant == null ? "" : " autoAttendant=" + autoAttendant.toString());
		
		sb.append("]");
		return sb.toString();
	}
}
