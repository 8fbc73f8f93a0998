/*
 * Builds and reads the byte frames exchanged with the device: byte 0 holds the total frame length,
 * byte 1 the header (0xAA for requests, 0x55 for responses), byte 2 the command id, then the
 * payload, and a last checksum byte. Public builders put their payload bytes in a shared scratch
 * array and pass them through buildCommand or buildResponse to buildMessage, which takes the frame
 * length from the per-command tables. Incoming frames go through parseIsValid, which also records
 * its outcome for getLastError, and then through fixed-offset getters. All state is static and
 * shared, and no method here is synchronized.
 */
package com.zenrarex.android.airbee.bt;

public class AirbeeProtocol {
	/**
	 * Upper bound on the length byte that isValidChecksum accepts, and the size of the scratch
	 * payload array.
	 */
	private static final int MAX_BUFFER_LENGTH = 16;

	/**
	 * Codes returned by parseIsValid and kept in mLastError.
	 */
	public static final int ERROR_NONE			= 0;
	public static final int ERROR_LENGTH		= 1;
	public static final int ERROR_HEADER		= 2;
	public static final int ERROR_COMMAND		= 3;
	public static final int ERROR_INVALID_DATA	= 4;
	public static final int ERROR_CHKSUM		= 5;
	public static final int ERROR_TIMEOUT		= 6;
	public static final int ERROR_ETC			= 7;
	
	/**
	 * Reused output frames picked by allocBuffer by length, so a returned array is overwritten by
	 * the next build of the same length; callers must send or copy it first.
	 */
	private static final byte[] mRequestBuffer5 = new byte[5];
	private static final byte[] mRequestBuffer6 = new byte[6];
	private static final byte[] mRequestBuffer7 = new byte[7];
	private static final byte[] mRequstBuffer16 = new byte[16];

	/**
	 * Scratch payload passed to buildMessage; each builder overwrites only the bytes it uses.
	 */
	private static final byte[] mDataField = new byte[MAX_BUFFER_LENGTH];
	
	/**
	 * Outcome of the most recent parseIsValid call, read back by getLastError.
	 */
	private static int mLastError = 0;
	
	public static final int CMD_INVALID					= 0;
	
	/**
	 * CMD_COMM_MIN and CMD_COMM_MAX bound the ids accepted by parseCommandId and parseIsValid;
	 * they must match the last index of both length tables.
	 */
	private static final int CMD_COMM_MIN				= 0x01;
	public static final int CMD_COMM_CHECK_AIRBEE		= 0x01;
	public static final int CMD_COMM_MEASURE_START		= 0x02;
	public static final int CMD_COMM_MEASURE_END		= 0x03;
	public static final int CMD_COMM_KEGEL_START		= 0x04;
	public static final int CMD_COMM_KEGEL_END			= 0x05;
	public static final int CMD_COMM_MASSAGE_START		= 0x06;
	public static final int CMD_COMM_MASSAGE_END		= 0x07;
	public static final int CMD_COMM_PRESSURE_DATA_TRANSMIT	= 0x08;
	public static final int CMD_COMM_PRESSURE_DATA_REQUEST	= 0x09;
	public static final int CMD_COMM_BATTERY_STATUS_TRANSMIT= 0x0A;
	public static final int CMD_COMM_BATTERY_STATUS_REQUEST	= 0x0B;
	public static final int CMD_COMM_VERSION_INFO		= 0x0C;
	public static final int CMD_COMM_SET_PRODUCT_NAME	= 0x0D;
	public static final int CMD_COMM_REPAIRING_START	= 0x0E;
	public static final int CMD_COMM_AIRBEE_STATUS_REQUEST = 0x0F;
	public static final int CMD_COMM_KEGEL_VIB_REQUEST = 0x10;
	public static final int CMD_COMM_AIRBEE_ALIVE = 0x11;
	public static final int CMD_COMM_MUSIC_START = 0x12;
	public static final int CMD_COMM_MUSIC_END = 0x13;
	public static final int CMD_COMM_MUSIC_VIB_REQUEST = 0x14;
	private static final int CMD_COMM_MAX				= 0x14;

	/**
	 * Header byte that buildMessage writes at index 1 and that also selects which length table is
	 * used.
	 */
	private static final int REQUEST_HEAD				= 0xAA;
	private static final int RESPONSE_HEAD				= 0x55;

	/**
	 * Total frame length of each request, indexed by command id with slot 0 unused; adding a
	 * command needs an entry here and in aryResponseLength plus a raised CMD_COMM_MAX.
	 */
	private static final byte aryRequestLength[] = new byte[] {
		0,// invalid
    	5,// = 0x01, #define CMD_COMM_CHECK_AIRBEE
    	5,// = 0x02, #define CMD_COMM_MEASURE_START 
    	5,// = 0x03, #define CMD_COMM_MEASURE_END 
    	5,// = 0x04, #define CMD_COMM_KEGEL_START 
    	5,// = 0x05, #define CMD_COMM_KEGEL_END 
    	7,// = 0x06, #define CMD_COMM_MASSAGE_START 
    	5,// = 0x07, #define CMD_COMM_MASSAGE_END
    	5,// = 0x08, #define CMD_COMM_PRESSURE_DATA_TRANSMIT
    	5,// = 0x09, #define CMD_COMM_PRESSURE_DATA_REQUEST
    	5,// = 0x0A, #define CMD_COMM_BATTERY_STATUS_TRANSMIT
    	5,// = 0x0B, #define CMD_COMM_BATTERY_STATUS_REQUEST
    	5,// = 0x0C, #define CMD_COMM_VERSION_INFO
    	16,// = 0x0D, #define CMD_COMM_SET_PRODUCT_NAME
    	5,// = 0x0E, #define CMD_COMM_REPAIRING_START
    	5,// = 0x0F, #define CMD_COMM_AIRBEE_STATUS_REQUEST
    	6,// = 0x10, #define CMD_COMM_KEGEL_VIB_REQUEST
    	5,// #define CMD_COMM_AIRBEE_ALIVE
    	5,// #define CMD_COMM_MUSIC_START
    	5,// #define CMD_COMM_MUSIC_END
    	5,// #define CMD_COMM_MUSIC_VIB_REQUEST
		};
	/**
	 * Total frame length of each response, indexed the same way, e.g. 8 for massage start so the
	 * getters can read bytes 4 to 6.
	 */
	private static final byte aryResponseLength[] = new byte[] {
		0,// invalid
    	5,// = 0x01, #define CMD_COMM_CHECK_AIRBEE
    	5,// = 0x02, #define CMD_COMM_MEASURE_START 
    	5,// = 0x03, #define CMD_COMM_MEASURE_END
    	5,// = 0x04, #define CMD_COMM_KEGEL_START 
    	5,// = 0x05, #define CMD_COMM_KEGEL_END
    	8,// = 0x06, #define CMD_COMM_MASSAGE_START
    	5,// = 0x07, #define CMD_COMM_MASSAGE_END
    	5,// = 0x08, #define CMD_COMM_PRESSURE_DATA_TRANSMIT
    	6,// = 0x09, #define CMD_COMM_PRESSURE_DATA_REQUEST
    	5,// = 0x0A, #define CMD_COMM_BATTERY_STATUS_TRANSMIT
    	6,// = 0x0B, #define CMD_COMM_BATTERY_STATUS_REQUEST
    	16,// = 0x0C, #define CMD_COMM_VERSION_INFO
    	5,// = 0x0D, #define CMD_COMM_SET_PRODUCT_NAME
    	5,// = 0x0E, #define CMD_COMM_REPAIRING_START
    	6,// = 0x0F, #define CMD_COMM_AIRBEE_STATUS_REQUEST
    	7,// = 0x10, #define CMD_COMM_KEGEL_VIB_REQUEST
    	5,// #define CMD_COMM_AIRBEE_ALIVE
    	5,// #define CMD_COMM_MUSIC_START
    	5,// #define CMD_COMM_MUSIC_END
    	5,// #define CMD_COMM_MUSIC_VIB_REQUEST
		};
///////////////////////////////////////////////////////////////////////////////

	private static byte calcChecksum(byte[] inmsg, int length) {
		// Sums bytes as unsigned values and keeps the low 8 bits, e.g. 0x05 + 0xAA + 0x02 + 0x00 =
		// 0xB1.
		int iSum = 0;
		for (int i = 0; i < length; i++) {
			iSum += (inmsg[i] & 0xff);
		}
		return (byte)iSum;
	}

	private static boolean isValidChecksum(byte[] inmsg) {
		boolean result = false;
		// The frame's own length byte picks the checksum position, so inmsg must hold at least
		// that many bytes; lengths outside 5 to 16 are rejected before any indexing.
		int datalen = (inmsg[0] & 0xFF);
		if (datalen < aryRequestLength[1] || datalen > MAX_BUFFER_LENGTH) {
		} else {
			byte chksum = calcChecksum(inmsg, datalen-1);
			if (chksum != inmsg[datalen-1]) {
			} else {
				result = true;
			}
		}
		return result;
	}

	private static byte[] allocBuffer(int length) {
		// Only lengths 5, 6, 7 and 16 reuse a static buffer; any other length gets a fresh array.
		byte[] buffer = null;
		switch (length) {
		case 16:
			buffer = mRequstBuffer16;
			break;
		case 7:
			buffer = mRequestBuffer7;
			break;
		case 6:
			buffer = mRequestBuffer6;
			break;
		case 5:
			buffer = mRequestBuffer5;
			break;
		default:
			buffer = new byte[length];
			break;
		}
		return buffer;
	}
	
	private static byte[] buildMessage(int cmd, byte[] data, int data_len, int header) {
		// An id outside 0 to 0x14 throws here, since it indexes the table directly.
		int length = header == REQUEST_HEAD ? aryRequestLength[cmd] : aryResponseLength[cmd];
		byte[] request = allocBuffer(length);

		int idx = 0;
		// The table length is written as given; data_len + 4 must not exceed it or the writes run
		// past the buffer.
		request[idx++] = (byte)length;
		request[idx++] = (byte)header;
		request[idx++] = (byte)cmd;
		for (int i = 0; i < data_len; ++i) {
			request[idx++] = data[i];
		}

		// The checksum goes right after the payload and covers the length, header, command and
		// data bytes.
		byte chksum = calcChecksum(request, idx);
		request[idx++] = chksum;
		return request;
	}

	private static byte[] buildCommand(int cmd) {
		// Commands without arguments still carry one zero data byte, e.g. measure start becomes 05
		// AA 02 00 B1.
		mDataField[0] = 0;
		return buildMessage(cmd, mDataField, 1, REQUEST_HEAD);
	}

	private static byte[] buildCommand(int cmd, byte[] data, int len) {
		return buildMessage(cmd, data, len, REQUEST_HEAD);
	}

	private static byte[] buildResponse(int cmd) {
		mDataField[0] = 0;
		return buildMessage(cmd, mDataField, 1, RESPONSE_HEAD);
	}
	
	private static byte[] buildResponse(int cmd, byte[] data, int len) {
		return buildMessage(cmd, data, len, RESPONSE_HEAD);
	}
	
///////////////////////////////////////////////////////////////////////////////

	public static byte[] buildAirbeeCheckCommand() {
		mDataField[0] = (byte)0xb5;
		return buildCommand(CMD_COMM_CHECK_AIRBEE, mDataField, 1);
	}

	public static byte[] buildMeasureStartCommand() {
		return buildCommand(CMD_COMM_MEASURE_START);
	}
	
	public static byte[] buildMeasureEndCommand() {
		return buildCommand(CMD_COMM_MEASURE_END);
	}

	public static byte[] buildPressureDataCommand() {
		return buildCommand(CMD_COMM_PRESSURE_DATA_REQUEST);
	}

///////////////////////////////////////////////////////////////////////////////
	
	public static byte[] buildKegelStartCommand() {
		return buildCommand(CMD_COMM_KEGEL_START);
	}

	public static byte[] buildKegelEndCommand() {
		return buildCommand(CMD_COMM_KEGEL_END);
	}
	
	public static byte[] buildKegelVibCommand(int strength, int period) {
		// Both values are cut to their low 8 bits, giving the 6-byte frame 06 AA 10 strength
		// period checksum.
		mDataField[0] = (byte)strength;
		mDataField[1] = (byte)period;
		return buildCommand(CMD_COMM_KEGEL_VIB_REQUEST, mDataField, 2);
	}

	public static byte[] buildMassageStartCommand(int strength, int period, int mode) {
		// Three payload bytes fill the 7-byte massage start request: 07 AA 06 strength period mode
		// checksum.
		mDataField[0] = (byte)strength;
		mDataField[1] = (byte)period;
		mDataField[2] = (byte)mode;
		return buildCommand(CMD_COMM_MASSAGE_START, mDataField, 3);
	}

	public static byte[] buildMassageEndCommand() {
		return buildCommand(CMD_COMM_MASSAGE_END);
	}

///////////////////////////////////////////////////////////////////////////////
	public static byte[] buildAirbeeStatusCommand() {
		return buildCommand(CMD_COMM_AIRBEE_STATUS_REQUEST);
	}
	
	public static byte[] buildBatteryStatusRequeset() {
		return buildCommand(CMD_COMM_BATTERY_STATUS_REQUEST);
	}
	
	public static byte[] buildBatteryStatusResponse(int code) {
		// Sent with the 0x55 header, so the frame length comes from aryResponseLength (5 for this
		// command).
		mDataField[0] = (byte)code;
		return buildResponse(CMD_COMM_BATTERY_STATUS_TRANSMIT, mDataField, 1);
	}
	
///////////////////////////////////////////////////////////////////////////////
	public static byte[] buildPressureDataResponse(int code) {
		mDataField[0] = (byte)code;
		return buildResponse(CMD_COMM_PRESSURE_DATA_TRANSMIT, mDataField, 1);
	}
	
///////////////////////////////////////////////////////////////////////////////
	public static byte[] buildAirbeeAliveResponse(int code) {
		mDataField[0] = (byte)code;
		return buildResponse(CMD_COMM_AIRBEE_ALIVE, mDataField, 1);
	}
	
	public static byte[] buildMusicStart() {
		return buildCommand(CMD_COMM_MUSIC_START);
	}

	public static byte[] buildMusicEnd() {
		return buildCommand(CMD_COMM_MUSIC_END);
	}

	public static byte[] buildMusicVibCommand(int level) {
		mDataField[0] = (byte)level;
		return buildCommand(CMD_COMM_MUSIC_VIB_REQUEST, mDataField, 1);
	}

///////////////////////////////////////////////////////////////////////////////
	
	public static int getMassageStrength(byte[] inmsg) {
		// These three offsets assume the 8-byte massage start response, where byte 3 comes before
		// the three echoed settings.
		return inmsg[4] & 0xFF;
	}

	public static int getMassagePeriod(byte[] inmsg) {
		return inmsg[5] & 0xFF;
	}
	
	public static int getMassageMode(byte[] inmsg) {
		return inmsg[6] & 0xFF;
	}
	
	/**
	 * An indication frame carries the level at byte 3, while a response carries it at byte 4 after
	 * the code at byte 3.
	 */
	public static int getBatteryLevelFromInd(byte[] inmsg) {
		return inmsg[3] & 0xFF;
	}

	public static int getBatteryLevelFromRsp(byte[] inmsg) {
		return inmsg[4] & 0xFF;
	}

	public static int getPressureDataFromInd(byte[] inmsg) {
		return inmsg[3] & 0xFF;
	}

	public static int getPressureDataFromRsp(byte[] inmsg) {
		// Returns byte 4 only when the code at byte 3 is zero; a nonzero code also yields 0, so a
		// 0 result alone cannot tell the two cases apart.
		return inmsg[3] == 0 ? inmsg[4] & 0xFF : 0;
	}

	public static int parseCommandId(byte[] inmsg) {
		// Ids outside CMD_COMM_MIN to CMD_COMM_MAX map to CMD_INVALID (0).
		int cid = inmsg[2] & 0xFF;
		return ((cid < CMD_COMM_MIN || cid > CMD_COMM_MAX) ? CMD_INVALID: cid);
	}
	
	public static byte parseIsValid(byte[] inmsg) {
		int result = 0;
		int datalen = inmsg[0] & 0XFF;
		int header = inmsg[1] & 0XFF;
		int commandid = inmsg[2] & 0XFF;
		// An out-of-range id sets ERROR_COMMAND and skips every other check.
		if (commandid < CMD_COMM_MIN || commandid > CMD_COMM_MAX) {
			result = ERROR_COMMAND;
			mLastError = ERROR_COMMAND;
		} else {
			switch (commandid) {
			case CMD_COMM_BATTERY_STATUS_TRANSMIT:
			case CMD_COMM_PRESSURE_DATA_TRANSMIT:
				// Only these two device-initiated frames must carry the request header and the
				// exact request-table length (5); other ids get no header or length check.
				if (header != REQUEST_HEAD) {
					mLastError = ERROR_HEADER;
					return ERROR_HEADER;
				} else if (datalen != aryRequestLength[commandid]) {
					mLastError = ERROR_LENGTH;
					return ERROR_LENGTH;
				}
			// Passing frames from the two cases above fall through to here, so they too get the
			// checksum check.
			default:
				// Any length byte outside 5 to 16 also ends up as ERROR_CHKSUM, because
				// isValidChecksum returns false for it.
				if (isValidChecksum(inmsg) == false) {
					mLastError = ERROR_CHKSUM;
					result = ERROR_CHKSUM;
				} else {
					mLastError = ERROR_NONE;
				}
			}
		}
		return (byte)result;
	}
	
	/**
	 * Holds the value from the last parseIsValid call and stays at ERROR_NONE until one has run.
	 */
	public static int getLastError() {
		return mLastError;
	}
	
	public static int getResponseCode(byte[] inmsg) {
		// Byte 3 is the first byte after the command id, where the responses read above keep their
		// code.
		return inmsg[3] & 0XFF;
	}
}
