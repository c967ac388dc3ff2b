package uk.co.galrolia;

/**
 * An internal class 
 * 
 *
 */
class BlackfinPacketDefines 
{
	/// <summary>
	/// Generic commands that should be supported through out a application
	/// </summary>
    public class Commands
    {
        // BEFLAG_MUST_HANDLE Handelers for the below subcommands must be added to the application layer 


        public static final byte PING                  = (byte)00;           ///< BEFLAG_MUST_HANDLE Marabu has received frame


        /**
         * Codes 00 to 07 are octal literals; they equal their decimal values only because each is
         * below 8. An 08 literal would not compile.
         */
        public static final byte DISCOVERY_REQUEST     = (byte)01;           ///< BEFLAG_MUST_HANDLE Who is out there?


        public static final byte REPORT_EXISTENCE      = (byte)02;           ///< BEFLAG_MUST_HANDLE Here I am


        public static final byte PONG                  = (byte)03;           ///< Response to a MODFRAME_PING (i.e. recieved and processed OK)


        public static final byte LIST_DEVICES          = (byte)04;           ///< What devices do you support? 


        public static final byte DEBUG                 = (byte)05;           ///< BEFLAG_MUST_HANDLE These are commands to aid in the debugging process


        public static final byte RESET_UNIT            = (byte)06;           ///< BEFLAG_MUST_HANDLE Totally reset the entire controller


        public static final byte STREAM_REQUEST        = (byte)07;           ///< BEFLAG_MUST_HANDLE Manages continuous asynchronous data streaming between Marabu and client


        /**
         * From here on the codes are written in decimal.
         */
        public static final byte NESTED_COMMAND        = (byte)8;            ///< BEFLAG_MUST_HANDLE Allows one command to contain other packets to handle


        public static final byte ENCAPSULATED          = (byte)9;            ///< Used for commands that encapuslate other data


        /**
         * Codes 11 to 15 are unassigned. Device-specific commands start at 16.
         */
        public static final byte DATETIME              = (byte)10;           ///< BEFLAG_MUST_HANDLE Set and/or get the date and time


        // Device-specific commands

        public static final byte DIAGNOSTICS           = (byte)16;           ///< BEFLAG_MUST_HANDLE Device diagnostics


        /**
         * Codes 17 to 25 are unassigned.
         */
        public static final byte PROGRAM               = (byte)26;           ///< BEFLAG_MUST_HANDLE Load a program


        public static final byte FLASH_TABLE           = (byte)27;           ///< BEFLAG_MUST_HANDLE Download, modify and upload of the flash table


        public static final byte COLDFIRE              = (byte)28;           ///< Commands for coldfireintellibox


        public static final byte PRODUCTION_DATA       = (byte)29;           ///< BEFLAG_MUST_HANDLE Device production history


        // byte arrays

        public static final byte ARRAY_PREDOC          = (byte)33;           ///< Raw byte array


        public static final byte ARRAY_DOC             = (byte)34;           ///< Doccing byte array


        public static final byte ARRAY_TRACKED         = (byte)35;           ///< Tracked array


        public static final byte COUNTS                = (byte)36;           ///< Counts logging, retrieval and reset


        public static final byte WORLD_INFO            = (byte)37;           ///< Outputs lists of objects


        public static final byte CONTOUR_TGT           = (byte)38;           ///< Foreground target data structures


        public static final byte MAPPED_TGT            = (byte)39;           ///< Mapper target data structures


        public static final byte RETRACKER_TGT         = (byte)40;           ///< Retracker version


        /**
         * PEOPLE_COUNTER is 48, which leaves 41 to 47 unused.
         */
        public static final byte PEOPLE_COUNTER        = (byte)48;           ///< Used by the people counter


        public static final byte TEST_PKT              = (byte)62;           ///< Test packet for modconserver


        /**
         * MAXIMUM is 63, the upper bound of the command codes. Every code above is at or below it.
         */
        public static final byte MAXIMUM               = (byte)63;
    }
    
	/// ------------------------------------------------------------------------------
	/// Command: DIAGNOSTICS: Subcommands
	/// ------------------------------------------------------------------------------
    public class DiagnosticTableSubCommands
    {
	    /**
	     * The diagnostic subcommands are grouped in blocks of 16: memory dump 0, log 16, table 32,
	     * timings 48.
	     */
	    public static final byte MEMDUMP_REQUEST           = (byte)0;


	    public static final byte MEMDUMP_DATA              = (byte)1;


	    /**
	     * The log subcommands run consecutively from 16 to 20.
	     */
	    public static final byte LOG_GETBYINDEX            = (byte)16;


	    public static final byte LOG_GETMSGCOUNTS          = (byte)17;


	    public static final byte LOG_GETINDEXRANGE         = (byte)18;


	    public static final byte LOG_GETMSGSTRING          = (byte)19;


	    public static final byte LOG_RESET                 = (byte)20;


	    /**
	     * The table subcommands run 32 to 35.
	     */
	    public static final byte TABLE_GETACTIVE           = (byte)32;


	    public static final byte TABLE_SETACTIVE           = (byte)33;


	    public static final byte TABLE_GETDEFS             = (byte)34;


	    public static final byte TABLE_STREAM              = (byte)35;


	    public static final byte TIMINGS_GETDEFS           = (byte)48;


	    public static final byte TIMINGS_GETLIST           = (byte)49;
	}

	/// ------------------------------------------------------------------------------
	/// Command: PROGRAM
	/// ------------------------------------------------------------------------------
    public class ProgramSubCommands
    {
	    /**
	     * These constants fit in a byte without a cast.
	     */
	    public static final byte PROGRAM_INIT              = 0;


	    public static final byte PROGRAM_BLOCK_LOAD        = 1;


	    public static final byte PROGRAM_ABORT             = 2;


	    public static final byte PROGRAM_COMMIT            = 3;


	    public static final byte PROGRAM_STATUS            = 4;


	    public static final byte PROGRAM_GET               = 5;
	}

	/// ------------------------------------------------------------------------------
	/// Command: FLASH_TABLE
	/// ------------------------------------------------------------------------------
    public class FlashTableSubCommands
    {
	    /**
	     * These are used under the FLASH_TABLE command (27). A subcommand value only has meaning
	     * together with its command.
	     */
	    public static final byte GETTABLE                  = (byte)0;


	    public static final byte GETENTRY                  = (byte)1;


	    public static final byte SETENTRY                  = (byte)2;


	    public static final byte WRITETABLE                = (byte)3;


	    public static final byte RESET                     = (byte)4;
	}

	/// ------------------------------------------------------------------------------
	/// Command: COLDFIRE
	/// ------------------------------------------------------------------------------
    public class ColdfireSubCommands   
    {
	    /**
	     * Only 4 and 5 are defined here. Lower numbers are not listed.
	     */
	    public static final byte GET_NET_CONFIG_FILE       = (byte)4;


	    public static final byte SET_NET_CONFIG_FILE       = (byte)5;
	}

    public class ProductionDataSubCommands
    {
	    /**
	     * These are used with PRODUCTION_DATA (29).
	     */
	    public static final byte GET                       = 0;


	    public static final byte SET                       = 1;


	    public static final byte CLEAR                     = 2;
	}

	/// ------------------------------------------------------------------------------
	/// Command: ARRAY_DOC
	/// ------------------------------------------------------------------------------
    public class ArraySubCommands
    {


        // Subcommands array compression levels, use these for ARRAY_DOC (defined in ARRAY_PREDOC, ARRAY_DOC, ARRAY_TRACKED)


    public static final byte COMPRESSION_NONE          = (byte)0x00;


    public static final byte COMPRESSION_LOSSLESS_DIFF = (byte)0x01;


    public static final byte COMPRESSION_LOSSLESS      = (byte)0x02;


    public static final byte COMPRESSION_MEDIUM        = (byte)0x03;


    public static final byte COMPRESSION_HIGH          = (byte)0x04;


    public static final byte COMPRESSION_VERY_HIGH     = (byte)0x05;
    }

	/// ------------------------------------------------------------------------------
	/// Command: COUNTS
	/// ------------------------------------------------------------------------------
    public class CountsSubCommand
    {


        // These do the same as their Default.Log messages


    public static final byte LOG_GETBYINDEX            = (byte)0;


    public static final byte LOG_GETINDEXRANGE         = (byte)1;


    public static final byte LOG_RESET                 = (byte)2;


    /**
     * LOG_GETBYTIME has no counterpart under DIAGNOSTICS.
     */
    public static final byte LOG_GETBYTIME             = (byte)3;
    }

	/// ------------------------------------------------------------------------------
	/// Command: PEOPLE_COUNTER
	/// ------------------------------------------------------------------------------
    public class PeopleCounterSubCommands
    {
    /**
     * These are used with PEOPLE_COUNTER (48).
     */
    public static final byte COUNTS                    = (byte)0;


    public static final byte RESET_COUNTS              = (byte)1;
    }

	/// ------------------------------------------------------------------------------
	/// Command: WORLD_INFO
	/// ------------------------------------------------------------------------------
    public class WorldInfoSubCommands
    {
    /**
     * These are used with WORLD_INFO (37) and select how much object detail is returned.
     */
    public static final byte ALL                       = (byte)0;


    public static final byte SMALL                     = (byte)1;


    public static final byte EXTENDED                  = (byte)2;
    }

	/// ------------------------------------------------------------------------------
	/// Command: CONTOUR_TGT
	/// ------------------------------------------------------------------------------
    public class ContourTgtSubCommands
    {
    /**
     * CONTOUR_TGT (38) defines only LIST.
     */
    public static final byte LIST                      = (byte)0;
    }

	/// ------------------------------------------------------------------------------
	/// Command: MAPPED_TGT
	/// ------------------------------------------------------------------------------
    public class MappedTgtSubCommands
    {
    /**
     * These are used with MAPPED_TGT (39).
     */
    public static final byte LIST                      = (byte)0;


    public static final byte IND                       = (byte)1;
    }

	/// ------------------------------------------------------------------------------
	/// Command: RETRACKER_TGT
	/// ------------------------------------------------------------------------------
    public class RetrackerTgtSubCommands
    {
    /**
     * These are used with RETRACKER_TGT (40).
     */
    public static final byte LIST                      = (byte)0;


    public static final byte POSLIST                   = (byte)1;
    }

	/// ------------------------------------------------------------------------------
	/// Command: REPORT_EXISTENCE, Indicates whether the existence report came from power on
	/// ------------------------------------------------------------------------------
    public class ReportExistenceSubCommands
    {
        /**
         * This value is carried with REPORT_EXISTENCE (2) to give the reason for the report.
         */
        public static final byte FROM_REQUEST = 0;
        public static final byte FROM_POWERUP = 1;
        public static final byte FROM_FLASH   = 2;
        public static final byte FROM_LOCAL   = 3;
        public static final byte FROM_TOOL    = 4;
    }
    
	/// ------------------------------------------------------------------------------
	/// Command: DEBUG
	/// ------------------------------------------------------------------------------
    public class DebugSubCommands
    {
        /**
         * These are used with DEBUG (5).
         */
        public static final byte TEXT         = 0;
        public static final byte LEDCTRL      = 1;
        public static final byte BUILDVERSION = 2;
    }
    
	/// ------------------------------------------------------------------------------
	/// Command: STREAM_REQUEST
	/// ------------------------------------------------------------------------------
    public class StreamSubCommands
    {
    /**
     * These are used with STREAM_REQUEST (7).
     */
    public static final byte ACK                       = (byte)0;      ///< Acknowledge a streaming request


    public static final byte POLL                      = (byte)1;      ///< Poll client okay to stream data to


    public static final byte SINGLESHOT                = (byte)2;      ///< Stream data to client until signalled to stop
    }
    
    public class MultiPacketStatus
    {
        /**
         * A message split across packets goes START_OF_MANY, then zero or more ONE_OF_MANY, then
         * END_OF_MANY. A whole message in one packet is SINGLE.
         */
        public static final byte SINGLE = 0;            ///< a complete self-contained packet


        public static final byte START_OF_MANY = 1;     ///< first packet of many


        public static final byte ONE_OF_MANY = 2;       ///< packet part of many


        public static final byte END_OF_MANY = 3;       ///< last packet of many  
    }
}
