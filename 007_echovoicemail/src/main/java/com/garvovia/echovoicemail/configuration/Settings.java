/*
 * Holds the global defaults that Configuration resolves and then hands down to accounts.
 * Configuration overwrites path with a normalised absolute base path and lameDestination with an
 * absolute location, and replaces the play files and record directory with resolved, decoded
 * forms. Accounts without their own play files or record directory inherit these values.
 */
package com.garvovia.echovoicemail.configuration;

import java.util.LinkedList;
import java.util.List;

public class Settings
{
	/**
	 * Base folder against which relative file and directory names are resolved; if null or empty,
	 * the working directory is used.
	 */
	private String path;
	
	private String lameDestination;
	/**
	 * One or more file names separated by ";".
	 */
	private String playAudioFile;
	private String playByeAudioFile;
	
	private boolean keepRecordData;
	private String recordDirectory;
	
	/**
	 * Created empty, so it is never null; getAccounts returns this same list, not a copy.
	 */
	private List<Account> accounts = new LinkedList<Account>();

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public String getLameDestination() 
	{
		return lameDestination;
	}

	public void setLameDestination(String lameDestination) 
	{
		this.lameDestination = lameDestination;
	}

	public String getPlayAudioFile() 
	{
		return playAudioFile;
	}

	public void setPlayAudioFile(String playAudioFile) 
	{
		this.playAudioFile = playAudioFile;
	}
	
	public String getPlayByeAudioFile() 
	{
		return playByeAudioFile;
	}

	public void setPlayByeAudioFile(String playByeAudioFile) 
	{
		this.playByeAudioFile = playByeAudioFile;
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
	
	public void addAccount(Account account)
	{
		accounts.add(account);
	}
	
	public List<Account> getAccounts()
	{
		return accounts;
	}
	
	@Override
	public String toString()
	{
		return "Settings [path=" + path + ", lameDestination=" + lameDestination + ", playAudioFile="
				+ playAudioFile + ", playByeAudioFile=" + playByeAudioFile + ", recordDirectory=" + recordDirectory + ", keepRecordData="
				+ keepRecordData + "]";
	}
}
