/*
 * Holds fallback configuration values, grouped in nested classes by section: main, account, mail,
 * profile, call and registration, with further nesting for conference, echo, auto attendant and
 * voicemail. Every field is a public static final literal, so callers read values such as
 * SettingsDefault.Main.SIP_PORT through the class names alone and never create an instance, even
 * though the nested classes are inner classes rather than static ones.
 */
package com.garvovia.echovoicemail.configuration;

public class SettingsDefault
{

    /**
     * Each field here is a constant variable, the kind of static field an inner class may declare,
     * which is why none of these classes needs an enclosing instance to be read.
     */
    public class Main
    {
        public final static boolean KEEP_RECORDED_DATA = false;
        public final static String RECORD_DIRECTORY = "data/";
        /**
         * Two audio paths joined by a semicolon, the first of which contains a space.
         */
        public final static String PLAY_AUDIO_FILE = "audio/call test.wav;audio/beep.wav";
        public final static String PLAY_BYE_AUDIO_FILE = "audio/endcall.wav";
        public final static String LAME_LOCATION = "../lame";
        public final static String TEXT_TO_SPEECH_DIR = "audio/auto";
        /**
         * The standard SIP port.
         */
        public final static int SIP_PORT = 5060;
    }

    public class Account
    {
        public final static boolean IS_ACTIVE = false;
        public final static boolean OVERRIDE_LOGIN = false;
        public final static String DESCRIPTION = "VOIP Service";
        /**
         * The default proxy is the loopback address.
         */
        public final static String PROXY = "127.0.0.1";

        public class Conference
        {
            /**
             * Unlike the audio defaults, this path, like LAME_LOCATION, climbs out of its base
             * directory through "..".
             */
            public final static String STORE = "../config/conferences.xml";
            public final static String NAME = "GarvoVia Conference Service";
        }
        
        public class AutoAttendant
        {
            public final static String NAME = "GarvoVia Auto Attendant";
        }
        
        public class Echo
        {
            public final static String NAME = "GarvoVia Echo Service";
        }
        
        public class Voicemail
        {
            public final static String NAME = "GarvoVia Voice Mail";
        }
    }

    public class SendMail
    {
        public final static boolean IS_HTML = false;        
    }

    public class Profile
    {
        /**
         * Comma-separated day abbreviations, a space, then an hour range; this default covers
         * every day and the whole day.
         */
        public final static String TIME = "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59";
        /**
         * A regular expression: the literal "To: " followed by any characters.
         */
        public final static String REGEX = "To: .*";
        public final static String ID = "Unknown ID";
        public final static int MAX_CALL_TIME = -1;

        public class Conference
        {
            public final static String ID_INCORRECT_AUDIO_FILE = "audio/incorrectid.wav";
            public final static String OK_AUDIO_FILE = "audio/okaudio.wav";
            public final static String ERROR_AUDIO_FILE = "audio/erroraudio.wav";
            public final static String NOT_ACTIVE_AUDIO_FILE = "audio/notactiveaudio.wav";
            /**
             * Six numbered files with suffixes 0 to 5, and PARTICIPANTS_AUDIO_MORE kept as a
             * separate entry.
             */
            public final static String PARTICIPANTS_AUDIO_0 = "audio/participantsaudio_0.wav";
            public final static String PARTICIPANTS_AUDIO_1 = "audio/participantsaudio_1.wav";
            public final static String PARTICIPANTS_AUDIO_2 = "audio/participantsaudio_2.wav";
            public final static String PARTICIPANTS_AUDIO_3 = "audio/participantsaudio_3.wav";
            public final static String PARTICIPANTS_AUDIO_4 = "audio/participantsaudio_4.wav";
            public final static String PARTICIPANTS_AUDIO_5 = "audio/participantsaudio_5.wav";
            public final static String NEW_PARTICIPANT_AUDIO = "audio/newparticipantaudio.wav";
            public final static String PARTICIPANTS_AUDIO_MORE = "audio/moreparticipantsaudio.wav";
            public final static String ENTER_ID_AUDIO_FILE = "audio/enterid.wav";
            public final static String WELCOME_AUDIO_FILE = "audio/welcome.wav";
            public final static String CONFERENCE_FULL_AUDIO_FILE = "audio/full.wav";
            public final static String TRY_AGAIN_AUDIO_FILE = "audio/tryagain.wav";
            public final static String CONFERENCE_STARTED_AUDIO_FILE = "audio/started.wav";
            public final static String DMTF = "#";
            public final static int MAX_USERS = 25;
        }
        
        public class Echo
        {
            public final static String PLAY_MIDDLE_AUDIO_FILE = "audio/beep2.wav";
        }
    }
    
    public class Call
    {      
        /**
         * Bare file names with no directory prefix, unlike the Profile audio paths.
         */
        public final static String SILENCE = "comfort_noise.1s.au";
        public final static String SILENCE_100_MS = "silence.100ms.au";
        public final static String ERROR_TREATMENT = "not_configured.wav";
        public final static String RING_TONE = "ring_tone.au";
        
        public class AutoAttendant
        {
            public final static int MAX_RECORDING_TIME = 60;
            public final static int DEFAULT_CROP_TIME = 1500;
        }
        
        public class Conference
        {
            public final static int INACTIVITY_TIME = 60000;
            public final static int REPEATING_BEEP_TIME = 30000;
            public final static int MAX_INCORRECT_ID_ATTEMPTS = 5;
            public final static String BEEP_SOUND = "dtmfpound.au";
        }
        
        public class Echo
        {
            public final static int DEFAULT_RECORDING_TIME = 10000;
        }        
    }
    
    public class Registrator
    {
        public final static int MAX_REGISTER_ATTEMPTS = 3;
        public final static int DEFAULT_REGISTRATION_PERIOD = 60;
    }
}
