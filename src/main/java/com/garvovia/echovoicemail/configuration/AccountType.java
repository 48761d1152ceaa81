/*
 * Declares four account kinds as enum constants named in lower case.
 */
package com.garvovia.echovoicemail.configuration;

public enum AccountType 
{
	voicemail,
	echo,
	conference,
	autoattendant
}
