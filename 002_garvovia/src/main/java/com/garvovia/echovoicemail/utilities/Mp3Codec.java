/*
 * Converts audio between WAV and MP3 by running an external lame executable. The static helpers
 * build a codec for the given lame path and working directory, derive the output name, and run
 * lame. They return the output path when the exit code is 0 and throw IOException otherwise.
 * Before each run, deleteFile is called on the output path inside the working directory, and
 * lame's console output is drained until the process ends.
 */
package com.garvovia.echovoicemail.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Mp3Codec {

	
	private String lameLocation;
	private String workingDirectory;
	
	public static String encodeWavFile(String inputFile, String lameLocation,  String workingDirectory) throws IOException {
		Mp3Codec codec = new Mp3Codec(lameLocation,workingDirectory);
		// A final ".wav" in any case becomes ".mp3"; any other name gets ".mp3" appended, so the
		// output never equals the input.
		String outputFile = inputFile.replaceAll("(?i)\\.wav$", "") + ".mp3";
		int code = codec.encode(inputFile ,outputFile);
		System.out.println("MP3 compression ended with code " + code);
		if(code == 0){
			return outputFile;
		}else{
			throw new IOException("Unable to convert mp3 to WAVE");
		}
	}
	
	/**
	 * Same as the plain encode, but lame also gets --resample, with Float.toString giving a value
	 * such as "8000.0" for 8000f.
	 */
	public static String encodeWavFile(String inputFile, float samplingFrequency, String lameLocation,  String workingDirectory) throws IOException {
		Mp3Codec codec = new Mp3Codec(lameLocation,workingDirectory);
		String outputFile = inputFile.replaceAll("(?i)\\.wav$", "") + ".mp3";
		int code = codec.encode(inputFile ,outputFile, samplingFrequency);
		System.out.println("MP3 compression ended with code " + code);
		if(code == 0){
			return outputFile;
		}else{
			throw new IOException("Unable to convert mp3 to WAVE");
		}
	}
	
	public static String decodeMp3File(String inputFile, String lameLocation,  String workingDirectory) throws IOException {
		// The check is case-sensitive, so "a.MP3" comes back unchanged as if it were already a
		// WAV. For "msg.mp3", the output is "msg.wav".
		if(!inputFile.endsWith(".mp3")) return inputFile;
		Mp3Codec codec = new Mp3Codec(lameLocation,workingDirectory);
		String outputFile = inputFile.replace(".mp3", ".wav");
		int code = codec.decode(inputFile,outputFile);
		System.out.println("MP3 decompression ended with code " + code);
		if(code == 0){
			return outputFile;
		}else{
			throw new IOException("Unable to convert mp3 to WAVE");
		}
	}
	
	
	private Mp3Codec(String lameLocation,  String workingDirectory){
		this.lameLocation = lameLocation;
		this.workingDirectory = workingDirectory;
	}
	
	
	private int encode(String inputFile, String outputFile, float samplingFrequency) throws IOException{
		// Relative input and output names resolve against the working directory set on the next
		// line.
		ProcessBuilder processBuilder =  new ProcessBuilder(lameLocation,"--resample", Float.toString(samplingFrequency) ,"-h", "--abr", "192",inputFile, outputFile);
		processBuilder.directory(new File(workingDirectory));
		FileUtilities.deleteFile(workingDirectory + "/" + outputFile);
		return runProcess(processBuilder);
	}
	
	private int encode(String inputFile, String outputFile) throws IOException{
		ProcessBuilder processBuilder =  new ProcessBuilder(lameLocation,"-h", "--abr", "192",inputFile, outputFile);
		processBuilder.directory(new File(workingDirectory));
		FileUtilities.deleteFile(workingDirectory + "/" + outputFile);
		return runProcess(processBuilder);
	}
	
	private int decode(String inputFile, String outputFile) throws IOException {
		ProcessBuilder processBuilder =  new ProcessBuilder(lameLocation,"--decode", inputFile, outputFile);
		processBuilder.directory(new File(workingDirectory));
		FileUtilities.deleteFile(workingDirectory + "/" + outputFile);
		return runProcess(processBuilder);
	}

	/**
	 * Merging stderr into stdout lets a single read loop drain everything lame prints. If the wait
	 * is interrupted, -1 is returned, which the callers treat as a failed conversion.
	 */
	private int runProcess(ProcessBuilder processBuilder) throws IOException {
		processBuilder.redirectErrorStream(true);
		Process p = processBuilder.start();
		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 50);
		String inputLine;
		// drain the output so the process cannot block on a full pipe
		while ((inputLine = br.readLine()) != null) {
		}
		br.close();
		int exitCode = -1;
		try {
			exitCode = p.waitFor();
		} catch (InterruptedException e) {
		}
		p.destroy();
		return exitCode;
	}
	
	/**
	 * Runs a manual decode with fixed paths and prints the exit code.
	 */
	public static void main(String[] args){
		Mp3Codec codec = new Mp3Codec("E:/setups/Lame/lame.exe","F:/Dana/java");
		try {
			int code = codec.decode("message.mp3","message.wav");
			System.out.println(code);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
