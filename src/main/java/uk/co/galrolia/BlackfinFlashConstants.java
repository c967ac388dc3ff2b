/*
 * Holds fixed short keys for locations in a device flash table, grouped into nested classes by
 * section, plus a separate set of seven data-type values. There are no methods or state; every
 * member is a compile-time constant, so it is read straight through the nested class name, as in
 * BlackfinFlashConstants.Flash_Counter.FKE_COUNTER_RULE05, with no instance needed even though the
 * groups are inner classes. In every location section the base constant equals the section's first
 * key, and the bases are consecutive multiples of 0x400. The class is package-private, so only
 * code in uk.co.galrolia can name it.
 */
package uk.co.galrolia;

/**
 * An internal class, do not use
 * 
 *
 */
class BlackfinFlashConstants
{
	/**
	 * All possible flash location data types
	 * 
	 */
	public class Flash_Data_Types 
	{
		/**
		 * Each type value is a multiple of 4096 (1 << 12): SHORT is 1 × 4096, up to BYTE at 7 ×
		 * 4096 = 28672. All seven differ only in bits 12 to 14 and leave the low 12 bits zero, and
		 * the largest stays below Short.MAX_VALUE of 32767, so none wraps negative as a short.
		 */
		public static final short SHORT     = 4096;
		public static final short LONG      = 8192;
		public static final short FLOAT     = 12288;	
		public static final short STRING    = 16384;
		public static final short TIME      = 20480;	
		public static final short CHAR      = 24576;
		public static final short BYTE      = 28672;
	}

	/**
	 * General flash location enums
	 * 
	 */
	public class Flash_General 
	{
		/**
		 * The section base and its first key are both 0x0000, so a comparison of values cannot
		 * tell GENERAL from GENERAL_NAME. The same holds for every section base in this class.
		 */
		public static final short GENERAL               = 0x0000;
		public static final short GENERAL_NAME          = 0x0000;
		public static final short GENERAL_COMMS_ID      = 0x0001;
		public static final short GENERAL_DEVICE_ID     = 0x0002;
		public static final short GENERAL_SITE_NAME     = 0x0003;
		public static final short GENERAL_SITE_ID       = 0x0004;
		public static final short GENERAL_LOCALE        = 0x0005;
		public static final short GENERAL_SERIALNUM     = 0x0006;
		public static final short GENERAL_HWDISABLE     = 0x0007;
		public static final short GENERAL_COMMSTEST     = 0x0008;
		public static final short GENERAL_MAX_VOLTS     = 0x0009;
		public static final short GENERAL_ALLOWED_BACK_BOARD = 0x000A;
		public static final short GENERAL_APP_VARIANT   = 0x000B;
		/**
		 * Offsets 0x000C and 0x000D are not defined, so the General keys run from 0x0000 to 0x000B
		 * and then resume at 0x000E.
		 */
		public static final short GENERAL_TIMEZONE      = 0x000E;
		public static final short GENERAL_USERSTRING    = 0x000F;
	}

	/**
	 * Array flash table locations 
	 * 
	 */
	public class Flash_Array 
	{
		/**
		 * Sections step by 0x400 (1024), from General at 0x0000 to Q2 at 0x2800. Integer division
		 * by 0x400 gives a key's section index in declaration order; for example, ARRAY_DOCSHIFT
		 * 0x0403 / 0x400 = 1, which is Array.
		 */
		public static final short ARRAY                 = 0x0400;
		public static final short ARRAY_OPMODE          = 0x0400;
		public static final short ARRAY_AOMENABLE       = 0x0401;
		public static final short ARRAY_LIVEDOCCTRL     = 0x0402;
		public static final short ARRAY_DOCSHIFT        = 0x0403;
		public static final short ARRAY_FAKEMODE        = 0x0404;
		public static final short ARRAY_DISABLEPROC     = 0x0405;
	}
	
	/**
	 * Uart flash table locations
	 * 
	 */
	public class Flash_Uart 
	{
		/**
		 * Uart has just two keys, at 0x0800 and 0x0801.
		 */
		public static final short UART                  = 0x0800;
		public static final short UART0_SPEED           = 0x0800;
		public static final short UART1_SPEED           = 0x0801;
	}

	/**
	 * Can bus coms table locations
	 * 
	 */
	public class Flash_Can0
	{
		/**
		 * CAN0 has four keys, 0x0C00 to 0x0C03. The second bus below stops at its bias factor and
		 * has no PARAMS entry.
		 */
		public static final short CAN0                 = 0x0C00;
		public static final short CAN0_SPEED           = 0x0C00;
		public static final short CAN0_TESTMODE        = 0x0C01;
		public static final short CAN0_BIASFACTOR      = 0x0C02;
		public static final short CAN0_PARAMS          = 0x0C03;
	}

	/**
	 * Second can bus coms location 
	 */
	public class Flash_Can1
	{
		/**
		 * 0x1000 is also the value of Flash_Data_Types.SHORT (4096), so a bare short does not say
		 * which of the two sets it came from.
		 */
		public static final short CAN1                 = 0x1000;
		public static final short CAN1_SPEED           = 0x1000;
		public static final short CAN1_TESTMODE        = 0x1001;
		public static final short CAN1_BIASFACTOR      = 0x1002;
	}

	/**
	 * Tracker flash table locations
	 * 
	 */
	public class Flash_Tracker 
	{
		/**
		 * Tracker keys use only offsets 0 to 2 of the 0x1400 section.
		 */
		public static final short TRACKER               = 0x1400;
		public static final short TRACKER_PEAKONLY      = 0x1400;
		public static final short TRACKER_POSONLY       = 0x1401;
		public static final short TRACKER_MOTIONVAL     = 0x1402;
	}

	/**
	 * Retracker sorter values
	 * 
	 */
	public class Flash_ReTracker 
	{
		/**
		 * All ten offsets from 0 to 9 are used without gaps, ending at RETRACKER_DISCPRESET
		 * 0x1809.
		 */
		public static final short RETRACKER               = 0x1800;
		public static final short RETRACKER_HEIGHT        = 0x1800;
		public static final short RETRACKER_X             = 0x1801;
		public static final short RETRACKER_Y             = 0x1802;
		public static final short RETRACKER_LENS          = 0x1803;
		public static final short RETRACKER_SPREAD        = 0x1804;
		public static final short RETRACKER_NODELIST      = 0x1805;
		public static final short RETRACKER_DETECTFLAG    = 0x1806;
		public static final short RETRACKER_COUPLEDETECT  = 0x1807;
		public static final short RETRACKER_COUPLESIZE    = 0x1808;
		public static final short RETRACKER_DISCPRESET	  = 0x1809;
	}

	/**
	 * Data locations for people counting
	 * 
	 */
	public class Flash_Counter
	{
		/**
		 * Counter keys fill several blocks inside 0x1C00 to 0x1FFF: eight line definitions and two
		 * settings at 0x1C00 to 0x1C09, sixteen counter line definitions from 0x1C10, sixteen line
		 * strings from 0x1D00, one status key at 0x1E00, and thirty-two rules from 0x1E10 to
		 * 0x1E2F.
		 */
		public static final short FKS_COUNTER                    = 0x1C00;
		public static final short FKE_LINEDEF0                   = 0x1C00;
		public static final short FKE_LINEDEF1                   = 0x1C01;
		public static final short FKE_LINEDEF2                   = 0x1C02;
		public static final short FKE_LINEDEF3                   = 0x1C03;
		public static final short FKE_LINEDEF4                   = 0x1C04;
		public static final short FKE_LINEDEF5                   = 0x1C05;
		public static final short FKE_LINEDEF6                   = 0x1C06;
		public static final short FKE_LINEDEF7                   = 0x1C07;
		public static final short FKE_LOGPERIOD                  = 0x1C08;
		public static final short FKE_OPMODE                     = 0x1C09;
		/**
		 * Offsets 0x1C0A to 0x1C0F are unused, so this block starts at the next multiple of 16.
		 */
		public static final short FKE_COUNTER_LINEDEF00          = 0x1C10;
		public static final short FKE_COUNTER_LINEDEF01          = 0x1C11;
		public static final short FKE_COUNTER_LINEDEF02          = 0x1C12;
		public static final short FKE_COUNTER_LINEDEF03          = 0x1C13;
		public static final short FKE_COUNTER_LINEDEF04          = 0x1C14;
		public static final short FKE_COUNTER_LINEDEF05          = 0x1C15;
		public static final short FKE_COUNTER_LINEDEF06          = 0x1C16;
		public static final short FKE_COUNTER_LINEDEF07          = 0x1C17;
		public static final short FKE_COUNTER_LINEDEF08          = 0x1C18;
		public static final short FKE_COUNTER_LINEDEF09          = 0x1C19;
		/**
		 * The two-digit suffix is decimal while the value is hex, so FKE_COUNTER_LINEDEFnn is
		 * 0x1C10 + nn. For example, LINEDEF10 is 0x1C10 + 10 = 0x1C1A, and LINEDEF15 is 0x1C1F.
		 */
		public static final short FKE_COUNTER_LINEDEF10          = 0x1C1A;
		public static final short FKE_COUNTER_LINEDEF11          = 0x1C1B;
		public static final short FKE_COUNTER_LINEDEF12          = 0x1C1C;
		public static final short FKE_COUNTER_LINEDEF13          = 0x1C1D;
		public static final short FKE_COUNTER_LINEDEF14          = 0x1C1E;
		public static final short FKE_COUNTER_LINEDEF15          = 0x1C1F;
		/**
		 * Line strings follow the same decimal-index rule from 0x1D00, so LINESTR12 is 0x1D00 + 12
		 * = 0x1D0C.
		 */
		public static final short FKE_COUNTER_LINESTR00          = 0x1D00;
		public static final short FKE_COUNTER_LINESTR01          = 0x1D01;
		public static final short FKE_COUNTER_LINESTR02          = 0x1D02;
		public static final short FKE_COUNTER_LINESTR03          = 0x1D03;
		public static final short FKE_COUNTER_LINESTR04          = 0x1D04;
		public static final short FKE_COUNTER_LINESTR05          = 0x1D05;
		public static final short FKE_COUNTER_LINESTR06          = 0x1D06;
		public static final short FKE_COUNTER_LINESTR07          = 0x1D07;
		public static final short FKE_COUNTER_LINESTR08          = 0x1D08;
		public static final short FKE_COUNTER_LINESTR09          = 0x1D09;
		public static final short FKE_COUNTER_LINESTR10          = 0x1D0A;
		public static final short FKE_COUNTER_LINESTR11          = 0x1D0B;
		public static final short FKE_COUNTER_LINESTR12          = 0x1D0C;
		public static final short FKE_COUNTER_LINESTR13          = 0x1D0D;
		public static final short FKE_COUNTER_LINESTR14          = 0x1D0E;
		public static final short FKE_COUNTER_LINESTR15          = 0x1D0F;
		/**
		 * The status key sits alone at 0x1E00, with 0x1E01 to 0x1E0F left free before the rules.
		 */
		public static final short FKE_COUNTER_STATUS             = 0x1E00;
		public static final short FKE_COUNTER_RULE00             = 0x1E10;
		public static final short FKE_COUNTER_RULE01             = 0x1E11;
		public static final short FKE_COUNTER_RULE02             = 0x1E12;
		public static final short FKE_COUNTER_RULE03             = 0x1E13;
		public static final short FKE_COUNTER_RULE04             = 0x1E14;
		public static final short FKE_COUNTER_RULE05             = 0x1E15;
		public static final short FKE_COUNTER_RULE06             = 0x1E16;
		public static final short FKE_COUNTER_RULE07             = 0x1E17;
		public static final short FKE_COUNTER_RULE08             = 0x1E18;
		public static final short FKE_COUNTER_RULE09             = 0x1E19;
		public static final short FKE_COUNTER_RULE10             = 0x1E1A;
		public static final short FKE_COUNTER_RULE11             = 0x1E1B;
		public static final short FKE_COUNTER_RULE12             = 0x1E1C;
		public static final short FKE_COUNTER_RULE13             = 0x1E1D;
		public static final short FKE_COUNTER_RULE14             = 0x1E1E;
		public static final short FKE_COUNTER_RULE15             = 0x1E1F;
		/**
		 * Rules continue past 0x1E1F into the next sixteen: RULE16 is 0x1E10 + 16 = 0x1E20, and
		 * RULE31 is 0x1E10 + 31 = 0x1E2F, the highest Counter key.
		 */
		public static final short FKE_COUNTER_RULE16             = 0x1E20;
		public static final short FKE_COUNTER_RULE17             = 0x1E21;
		public static final short FKE_COUNTER_RULE18             = 0x1E22;
		public static final short FKE_COUNTER_RULE19             = 0x1E23;
		public static final short FKE_COUNTER_RULE20             = 0x1E24;
		public static final short FKE_COUNTER_RULE21             = 0x1E25;
		public static final short FKE_COUNTER_RULE22             = 0x1E26;
		public static final short FKE_COUNTER_RULE23             = 0x1E27;
		public static final short FKE_COUNTER_RULE24             = 0x1E28;
		public static final short FKE_COUNTER_RULE25             = 0x1E29;
		public static final short FKE_COUNTER_RULE26             = 0x1E2A;
		public static final short FKE_COUNTER_RULE27             = 0x1E2B;
		public static final short FKE_COUNTER_RULE28             = 0x1E2C;
		public static final short FKE_COUNTER_RULE29             = 0x1E2D;
		public static final short FKE_COUNTER_RULE30             = 0x1E2E;
		public static final short FKE_COUNTER_RULE31             = 0x1E2F;
	}

	/**
	 * Data locations for loitering
	 * 
	 */
	public class Flash_Snaky
	{
		/**
		 * Snaky holds five consecutive keys from 0x2000 to 0x2004, with QPATH_NPOINTS placed just
		 * before QPATH_POINTS.
		 */
		public static final short FKS_SNAKY                       = 0x2000;
		public static final short FKE_SNAKY_TILLS                 = 0x2000;
		public static final short FKE_SNAKY_EXCLUSIONS            = 0x2001;
		public static final short FKE_SNAKY_OUTPUT_FLAGS          = 0x2002;
		public static final short FKE_SNAKY_QPATH_NPOINTS         = 0x2003;
		public static final short FKE_SNAKY_QPATH_POINTS          = 0x2004;
	}

	/**
	 * <summary>
	 * Data locations for queue-o-matic
	 * </summary>
	 */
	public class Flash_Q1
	{
		/**
		 * Q1 uses every offset from 0 to 9 of its section, 0x2400 to 0x2409.
		 */
		public static final short FKS_Q1                          = 0x2400;
		public static final short FKE_Q1_PRIOR_TYPE               = 0x2400;
		public static final short FKE_Q1_TILL_IDS                 = 0x2401;
		public static final short FKE_Q1_Y_OFFSET                 = 0x2402;
		public static final short FKE_Q1_LEFT_OFFSET              = 0x2403;
		public static final short FKE_Q1_RIGHT_OFFSET             = 0x2404;
		public static final short FKE_Q1_X_SPLIT                  = 0x2405;
		public static final short FKE_Q1_LEFT_IGNORE              = 0x2406;
		public static final short FKE_Q1_RIGHT_IGNORE             = 0x2407;
		public static final short FKE_Q1_TILL1QPOS                = 0x2408;
		public static final short FKE_Q1_TILL2QPOS                = 0x2409;
	}

	/**
	 * <summary>
	 * Data locations off queue queue-o-matic
	 * </summary>
	 */
	public class Flash_Q2
	{
		/**
		 * Q2 keys run without gaps from 0x2800 to 0x2806, the highest location key in this class.
		 * It is still well inside the positive short range.
		 */
		public static final short FKS_Q2                          = 0x2800;
		public static final short FKE_Q2_QAW                      = 0x2800;
		public static final short FKE_Q2_QAW2                     = 0x2801;
		public static final short FKE_Q2_COW_L                    = 0x2802;
		public static final short FKE_Q2_COW_R                    = 0x2803;
		public static final short FKE_Q2_D2A                      = 0x2804;
		public static final short FKE_Q2_ROY                      = 0x2805;
		/**
		 * FKE_PAYPOINTS has no Q2_ in its name, but its value 0x2806 places it in the Q2 range.
		 */
		public static final short FKE_PAYPOINTS                   = 0x2806;
	}
}
