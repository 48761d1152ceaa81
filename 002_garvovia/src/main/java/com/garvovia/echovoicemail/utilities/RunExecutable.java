/*
 * Runs an external program with space-separated parameters and returns its exit code. It keeps the
 * program's combined console output for later reading. The constructor builds the command list
 * once, wrapping ".bat" files in cmd /C and ".sh" files in bash. Each run call starts a new
 * process from that list. It then stores the output that getOutput returns.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.utilities.ApplicationLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RunExecutable {

	private Logger log = ApplicationLogger.getLogger();
	private String executable;
	private List<String>  commands;
	private int numberOfRuns;
	private boolean isBat;
	private boolean isShell;
	private String output;
	
	public RunExecutable(String executable, String parameters){
		this.executable = executable;
		// Splits on single spaces: "a  b" gives "a", "", "b", and an empty parameters string adds
		// one empty argument.
		String[] params = parameters.split(" ");
		commands = new LinkedList<String> ();
		numberOfRuns = 0;
		isBat = false;
		isShell = false;
		// The suffix checks are case-sensitive, so a file ending ".BAT" is started directly with
		// no cmd wrapper.
		if (executable.endsWith(".bat")) {
			isBat = true;
			commands.add("cmd");
			commands.add("/C");
		} else if (executable.endsWith(".sh")) {
			isShell = true;
			commands.add("bash");
		}
		commands.add(executable);
		commands.addAll(Arrays.asList(params));
		
		log.info("ProcessBuilder will be called with following commands " + commands.toString());
	}
	
	public int run() throws IOException {
		log.debug("About to start the ProcessBuilder");
		ProcessBuilder processBuilder =  new ProcessBuilder(commands);
		numberOfRuns++;
		processBuilder.redirectErrorStream(true);
		Process p = null;
		try {
			p = processBuilder.start();
			log.info("ProcessBuilder started");
		} catch (IOException e) {
			log.error("Could not run the executable file \"" + executable + "\"" , e);
			// The start failure is logged and then rethrown with the same message, keeping the
			// cause.
			throw new IOException("Could not run the executable file \"" + executable + "\"" , e);
		}
		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String inputLine;
		StringBuilder sb = new StringBuilder();
		// Lines are joined with no separator, so the output "ok\ndone" is stored as "okdone".
		// Stderr is included because of the redirect above.
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine);
		}
		br.close();
		output = sb.toString();
		
		int exitCode = -1;
		try {
			exitCode = p.waitFor();
		} catch (InterruptedException e) {
			// Interruption is turned into an IOException rather than returning a made-up exit
			// code.
			throw new IOException("Could not determine the exit code", e);
		}
		p.destroy();
		return exitCode;
	}
	
	/**
	 * Null until run has read a process's output, and replaced on every later run.
	 */
	public String getOutput(){
		return output;
	}
}
