/*
 * Keeps one Emailer per server string and creates it on first request; synchronization stops
 * concurrent callers from creating two.
 */
package com.garvovia.echovoicemail.mail;

import java.util.HashMap;
import java.util.Map;

public class EmailerFactory
{
	private static Map<String, Emailer> m_emailers = new HashMap<String, Emailer>();
	
	public static synchronized Emailer getEmailer(String server)
	{
		if (!m_emailers.containsKey(server))
		{
			m_emailers.put(server, new Emailer(server));
		}
		
		return m_emailers.get(server);
	}
}
