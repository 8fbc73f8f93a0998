/*
 * Checks the frame codec byte by byte. Expected frames are built with frame() and compared with
 * what the build methods return, while parseIsValid and the getters are given hand-made frames.
 * parseIsValid also sets the static last error that getLastError reads, so the order of calls
 * inside a test matters.
 */
package com.zenrarex.android.airbee.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Frames [length][header][command][data..][checksum]: layout, checksum and the validity rules. */
public class AirbeeProtocolTest {
    /**
     * Each int is narrowed to its low byte, so header values such as 0xAA can be written unsigned.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    @Test
    public void requestsCarryLengthHeaderCommandDataAndTheLowByteOfTheirSum() {
        // 0x05 + 0xAA + 0x01 + 0xB5 = 357 = 0x165
        assertArrayEquals(frame(5, 0xAA, 1, 0xB5, 0x65), AirbeeProtocol.buildAirbeeCheckCommand());
        // commands without data carry one zero byte
        assertArrayEquals(frame(5, 0xAA, 0x0B, 0, 0xBA), AirbeeProtocol.buildBatteryStatusRequeset());
        // Worked sums: 6+0xAA+0x10+10+7 = 209 = 0xD1, and for the massage frame 7+0xAA+6+3+9+2 =
        // 197 = 0xC5. The length byte counts every byte of the frame, itself and the checksum
        // included.
        assertArrayEquals(frame(6, 0xAA, 0x10, 10, 7, 0xD1), AirbeeProtocol.buildKegelVibCommand(10, 7));
        assertArrayEquals(frame(7, 0xAA, 6, 3, 9, 2, 0xC5), AirbeeProtocol.buildMassageStartCommand(3, 9, 2));
        // 5+0xAA+0x14+8 = 203 = 0xCB.
        assertArrayEquals(frame(5, 0xAA, 0x14, 8, 0xCB), AirbeeProtocol.buildMusicVibCommand(8));
        // answers to the device's own frames use the response header
        assertArrayEquals(frame(5, 0x55, 8, 4, 0x66), AirbeeProtocol.buildPressureDataResponse(4));
        // The response header enters the sum the same way: 5+0x55+0x11+0 = 107 = 0x6B, just as
        // 5+0x55+8+4 = 102 = 0x66 above.
        assertArrayEquals(frame(5, 0x55, 0x11, 0, 0x6B), AirbeeProtocol.buildAirbeeAliveResponse(0));
    }

    @Test
    public void aFrameIsValidOnlyWithItsChecksum() {
        // 6+0x55+0x0B+0+7 = 109 = 0x6D. The level 7 sits at index 4, after the zero byte at index
        // 3.
        byte[] battery = frame(6, 0x55, 0x0B, 0, 7, 0x6D);
        assertEquals(AirbeeProtocol.ERROR_NONE, AirbeeProtocol.parseIsValid(battery));
        assertEquals(7, AirbeeProtocol.getBatteryLevelFromRsp(battery));
        // Only the data changes, so the sum becomes 110 while the checksum byte stays 0x6D, and
        // the frame fails.
        battery[4] = 8;
        assertEquals(AirbeeProtocol.ERROR_CHKSUM, AirbeeProtocol.parseIsValid(battery));
        // A failed parse leaves its error code in the static last error.
        assertEquals(AirbeeProtocol.ERROR_CHKSUM, AirbeeProtocol.getLastError());
        // a length byte outside 5..16 never checks out
        assertEquals(AirbeeProtocol.ERROR_CHKSUM, AirbeeProtocol.parseIsValid(frame(4, 0x55, 1, 0x5A, 0, 0)));
        // The 4-byte frame above would otherwise check out, since 4+0x55+1 = 0x5A sits at index 3.
        // Like it, a length of 17 is reported as a checksum error, not as a length error.
        assertEquals(AirbeeProtocol.ERROR_CHKSUM, AirbeeProtocol.parseIsValid(frame(17, 0x55, 1, 0, 0x6D)));
    }

    @Test
    public void commandsOutsideTheTableAreInvalid() {
        // 5+0x55+0x15+0 = 111 = 0x6F, so the command 0x15 alone makes the frame invalid, and
        // parseCommandId maps it to CMD_INVALID.
        assertEquals(AirbeeProtocol.ERROR_COMMAND, AirbeeProtocol.parseIsValid(frame(5, 0x55, 0x15, 0, 0x6F)));
        assertEquals(AirbeeProtocol.CMD_INVALID, AirbeeProtocol.parseCommandId(frame(5, 0x55, 0x15, 0, 0x6F)));
        // Command 0 fails the same way even though its checksum, 5+0x55 = 0x5A, matches.
        assertEquals(AirbeeProtocol.ERROR_COMMAND, AirbeeProtocol.parseIsValid(frame(5, 0x55, 0, 0, 0x5A)));
        assertEquals(AirbeeProtocol.ERROR_COMMAND, AirbeeProtocol.getLastError());
        // a valid frame clears the last error
        AirbeeProtocol.parseIsValid(frame(5, 0x55, 1, 0, 0x5B));
        // Every parse overwrites the static last error, so the ERROR_NONE read here comes from the
        // frame on the line above.
        assertEquals(AirbeeProtocol.ERROR_NONE, AirbeeProtocol.getLastError());
    }

    @Test
    public void theDevicesOwnFramesNeedTheRequestHeaderAndLength() {
        // pressure (8) and battery (10) transmitted by the device: [5][0xAA][cmd][level][chk]
        byte[] pressure = frame(5, 0xAA, 8, 6, 0xBD);
        // 5+0xAA+8+6 = 189 = 0xBD. The request header is accepted here for command 8, one the
        // device sends itself.
        assertEquals(AirbeeProtocol.ERROR_NONE, AirbeeProtocol.parseIsValid(pressure));
        assertEquals(6, AirbeeProtocol.getPressureDataFromInd(pressure));
        // The checksum, 5+0x55+0x0A+6 = 106 = 0x6A, matches, so the 0x55 header alone is what
        // makes command 0x0A fail.
        assertEquals(AirbeeProtocol.ERROR_HEADER, AirbeeProtocol.parseIsValid(frame(5, 0x55, 0x0A, 6, 0x6A)));
        // A 6-byte frame for command 0x0A fails on its length. Its last byte, 0xBE, also differs
        // from the sum 0xC0, yet the length is reported first.
        assertEquals(AirbeeProtocol.ERROR_LENGTH, AirbeeProtocol.parseIsValid(frame(6, 0xAA, 0x0A, 6, 0, 0xBE)));
        // header and length come before the checksum
        assertEquals(AirbeeProtocol.ERROR_LENGTH, AirbeeProtocol.parseIsValid(frame(6, 0xAA, 8, 6, 0, 0)));
    }

    @Test
    public void aPressureAnswerWithAnErrorCodeReadsZero() {
        // 6+0x55+9+0+9 = 109 = 0x6D. With response code 0 at index 3, the level at index 4 is
        // returned.
        assertEquals(9, AirbeeProtocol.getPressureDataFromRsp(frame(6, 0x55, 9, 0, 9, 0x6D)));
        // Response code 4 at index 3 makes the level read as 0, while getResponseCode still
        // returns the 4; 6+0x55+9+4+9 = 113 = 0x71.
        assertEquals(0, AirbeeProtocol.getPressureDataFromRsp(frame(6, 0x55, 9, 4, 9, 0x71)));
        assertEquals(4, AirbeeProtocol.getResponseCode(frame(6, 0x55, 9, 4, 9, 0x71)));
    }
}
