/*
 * Resolves one audio entry into a playable reference and records whether it is usable. An entry is
 * valid as is when it starts with the configured text-to-speech prefix or, once resolved to an
 * absolute path, when it contains variables. Otherwise it is valid only if the file exists and can
 * be turned into a WAV with a whole-kHz sample rate. MP3 input is decoded to a WAV beside it, and
 * unsupported rates are fixed by re-encoding and decoding again.
 */
package com.garvovia.echovoicemail.audio;

import com.garvovia.echovoicemail.configuration.Settings;
import com.garvovia.echovoicemail.configuration.VariablesParser;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.shared.logs.LoggerHelper;
import com.sun.voip.DotWavAudioSource;

import java.io.File;
import java.io.IOException;

public class AudioFile {

	private LoggerHelper m_log;
	private String m_audioFile;
	private String m_path;
	private boolean m_isValid;

	/**
	 * Compares against the prefix from Settings, not the literal used by hasTextToSpeechPrefix.
	 */
	public boolean isTts() {
		return m_audioFile.startsWith(Settings.getInstance().getTtsPrefix());
	}

	public boolean isValid() {
		return m_isValid;
	}

	public String getFile() {
		return m_audioFile;
	}

	public AudioFile(String path, String audioFile, LoggerHelper log) {
		m_log = log;
		m_audioFile = audioFile;
		m_path = path;
		validate();
	}

	public static boolean hasTextToSpeechPrefix(String file) {
		return file.startsWith("tts=");
	}
	
	/**
	 * Each assignment inside a condition both stores the flag and tests it. A missing file
	 * therefore leaves m_isValid false, and a failed conversion leaves m_audioFile null.
	 */
	private void validate() {		
		if (!(m_isValid = isTts())) {
			m_audioFile = FileUtilities.getAbsolutePath(m_path, m_audioFile, false);			
			if(!(m_isValid = VariablesParser.containsVariables(m_audioFile))) {
				File audioFile = new File(m_audioFile);
				if (audioFile.exists()) {
					m_isValid = (m_audioFile = convertFile(m_audioFile)) != null;
				}
			}
		}			
	}	
	
	/**
	 * Returns the WAV path to play, or null on any exception. For an MP3, an existing WAV of the
	 * same name is reused unless the modification check asks for a fresh decode.
	 */
	private String convertFile(String audioFile) {
		String wavPath = audioFile;
		try {
			if (FileUtilities.getFileExtension(audioFile).equalsIgnoreCase("mp3")) {
				wavPath = FileUtilities.changeFileExtension(audioFile, "wav");

				File wavFile = new File(wavPath);

				boolean decode = true;
				if (wavFile.exists())
					decode = FileUtilities.checkForModification(FileUtilities.changeFileExtension(wavPath, "mp3"));

				if (decode) {
					wavPath = decodeMp3File(audioFile);
					FileUtilities.updateTimeStamp(wavPath);
				}
			}

			DotWavAudioSource wavAudio = new DotWavAudioSource(wavPath);
			int channels = wavAudio.getChannels();
			int sampleRate = wavAudio.getSampleRate();

			m_log.doSummaryLog(String.format("File: %s, sampling freq: %dHz, channels: %d", wavPath, sampleRate, channels));
			
			// A rate must be a whole number of kHz. For example, 44100 gives 44100 % 1000 = 100,
			// so it is rejected; 44100 / 1000 = 44 > 10, so the target is 16, while 11025 also
			// maps to 16 and a hypothetical 9500 maps to 8.
			if (sampleRate % 1000 != 0) {
				m_log.doErrorLog(String.format("Unsupported sampling frequency of file: %s", wavPath));
				int newSampleRate = sampleRate / 1000 > 10 ? 16 : 8;

				// The WAV is encoded to MP3 at the target rate, then decoded back, so the returned
				// path is the re-decoded WAV.
				wavPath = decodeMp3File(encodeWavFile(wavPath, newSampleRate));
				FileUtilities.updateTimeStamp(wavPath);
				wavAudio = new DotWavAudioSource(wavPath);

				m_log.doSummaryLog(String.format("New sampling frequency: %dHz [%s]", wavAudio.getSampleRate(), wavPath));				
			}						
		} catch(Exception e) {
			m_log.doErrorLog(String.format("Unable to convert audio file %s", e.getMessage()));	
			wavPath = null;
		}
		
		return wavPath;
	}
	
	/**
	 * The codec's working directory is the input file's own folder, or the Settings path when the
	 * name has no separator.
	 */
	private String decodeMp3File(String inputFile) throws IOException {
		int i = inputFile.lastIndexOf(Settings.getInstance().getFileSeparator());
		String workingDir = Settings.getInstance().getPath();
		
		if (i != -1)
			workingDir = inputFile.substring(0, i);
		
		return Mp3Codec.decodeMp3File(inputFile, Settings.getInstance().getLameDestination(), workingDir);
	}
	
	private String encodeWavFile(String inputFile, float samplingFrequency) throws IOException {
		int i = inputFile.lastIndexOf(Settings.getInstance().getFileSeparator());
		String workingDir = Settings.getInstance().getPath();
		
		if (i != -1)
			workingDir = inputFile.substring(0, i);
		
		return Mp3Codec.encodeWavFile(inputFile, samplingFrequency, Settings.getInstance().getLameDestination(), workingDir);
	}

}
