/*
 * Checks the app's pure helpers against fixed inputs: byte encoding and checksums, the Hijri
 * calendar, splitting a payload into big chunks and MTU-sized packets, input patterns and duration
 * text. Each test needs no Android runtime, so the class runs as plain JUnit.
 */
package com.pelratec.earphone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelratec.earphone.model.entity.GregorianDate;
import com.pelratec.earphone.utils.image.BigChunk;
import com.pelratec.earphone.utils.image.HierarchicalByteSplitter;
import com.pelratec.earphone.utils.image.SmallChunk;

import org.junit.Test;

import java.util.List;

public class UtilsRulesTest {

    @Test
    public void hexConversionsAndChecksum() {
        // -1 prints as FF, so bytes are formatted unsigned, and `true` puts a space between them.
        assertEquals("0A FF 00", HexUtil.formatHexString(new byte[]{10, -1, 0}, true));
        assertArrayEquals(new byte[]{0x34, 0x12}, HexUtil.intToTwoBytesLittleEndian(0x1234));
        assertArrayEquals(new byte[]{0x12, 0x34}, HexUtil.intToTwoBytesBigEndian(0x1234));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, HexUtil.intToFourBytesLittleEndian(0x12345678));
        // The high byte 0xFF is read unsigned, giving 65534 and not a negative int.
        assertEquals(0xFFFE, HexUtil.twoBytesToIntLittleEndian(new byte[]{(byte) 0xFE, (byte) 0xFF}));
        assertEquals(0x12345678, HexUtil.fourBytesToIntLittleEndian(new byte[]{0x78, 0x56, 0x34, 0x12}));
        // A null argument is skipped, not treated as an error.
        assertArrayEquals(new byte[]{1, 2, 3}, HexUtil.mergeBytes(new byte[]{1}, null, new byte[]{2, 3}));
        // unsigned byte sum, 16 bits, little-endian: 0xFF * 3 + 1 = 0x02FE
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x02}, HexUtil.sum(new byte[]{-1, -1, -1, 1}));
        // 258 bytes of 0xFF sum to 258 * 255 = 65790 = 0x100FE, more than 16 bits can hold.
        byte[] many = new byte[258];
        java.util.Arrays.fill(many, (byte) 0xFF);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x00}, HexUtil.sum(many)); // 0x100FE wraps to 16 bits
    }

    @Test
    public void hijriCalendarMatchesUmmAlQura() {
        // These are starts of months late in the year, so they check month lengths accumulated
        // across the year, not only where the year begins.
        assertGregorian(2024, 3, 11, MuslimCalendarUtils.getGregorianDateFromHijri(1445, 9, 1));
        assertGregorian(2024, 4, 10, MuslimCalendarUtils.getGregorianDateFromHijri(1445, 10, 1));
        assertGregorian(2024, 7, 7, MuslimCalendarUtils.getGregorianDateFromHijri(1446, 1, 1));
        // Month 1 has 29 days and month 2 has 30, the reverse of the arithmetic calendar's
        // odd-30/even-29 rule, so lengths must come from a table.
        assertEquals(29, MuslimCalendarUtils.getDaysInHijriMonth(1445, 1));
        assertEquals(30, MuslimCalendarUtils.getDaysInHijriMonth(1445, 2));
        assertEquals(30, MuslimCalendarUtils.getDaysInHijriMonth(1445, 12));
        // 1 Ramadan 1445 was a Monday: Sunday = 1, so Monday = 2
        assertEquals(2, MuslimCalendarUtils.getFirstDayOfWeek(1445, 9));
        assertEquals("开斋节", MuslimCalendarUtils.getSpecialDayName(10, 1));
        assertEquals("古尔邦节", MuslimCalendarUtils.getSpecialDayName(12, 10));
        // Only the month and day are needed; no year is involved in special days.
        assertTrue(MuslimCalendarUtils.isSpecialDay(9, 27));
        assertFalse(MuslimCalendarUtils.isSpecialDay(9, 2));
        // An ordinary day gives null, not an empty name.
        assertNull(MuslimCalendarUtils.getSpecialDayName(2, 2));
    }

    @Test
    public void splitterCutsBigChunksThenMtuPackets() {
        // 4096 * 2 + 100 = 8292 bytes, with each byte set to its index mod 256, so copied offsets
        // can be checked by value.
        byte[] data = new byte[4096 * 2 + 100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Cuts into 4096-byte big chunks, then each big chunk into packets of 200.
        List<BigChunk> chunks = HierarchicalByteSplitter.splitHierarchically(data, 4096, 200);
        assertEquals(3, chunks.size());
        assertEquals(4096, chunks.get(1).getData().length);
        // The remainder, 8292 - 8192 = 100, becomes a short final chunk.
        assertEquals(100, chunks.get(2).getData().length);
        List<SmallChunk> small = chunks.get(1).getSmallChunks();
        assertEquals(21, small.size()); // 20 x 200 + 96
        assertEquals(96, small.get(20).getLength());
        // Positions restart in each big chunk: 20 full packets * 200 = 4000.
        assertEquals(4000, small.get(20).getPositionInBig());
        // The position in the whole payload adds the chunk's start, 1 * 4096.
        assertEquals(4096 + 4000, small.get(20).getPositionInTotal());
        // The last packet's first byte is payload byte 8096, which proves the copy starts at the
        // right offset.
        assertEquals(data[4096 + 4000], small.get(20).getData()[0]);
        // no MTU reported yet: 20-byte packets
        assertEquals(5, HierarchicalByteSplitter.splitHierarchically(new byte[100], 4096, 0).get(0).getSmallChunks().size());
    }

    @Test
    public void regexAndDurationText() {
        assertTrue(RegexUtils.isMobile("13812345678"));
        // The number is rejected for its second digit 2, not for its length.
        assertFalse(RegexUtils.isMobile("12812345678"));
        // Null gives false rather than throwing.
        assertFalse(RegexUtils.isMobile(null));
        assertTrue(RegexUtils.isEmail("a.b+c@mail.example.com"));
        // A domain without a dot is rejected.
        assertFalse(RegexUtils.isEmail("a@b"));
        assertFalse(RegexUtils.isEmail("a b@mail.com"));
        // Exactly four digits are required, and a leading zero is allowed.
        assertTrue(RegexUtils.isCode4("0123"));
        assertFalse(RegexUtils.isCode4("123"));
        // 3665 s = 3600 + 60 + 5, so it shows as 01:01:05.
        assertEquals("01:01:05", DateUtil.convertSecondsToTimeString(3665));
    }

    private static void assertGregorian(int y, int m, int d, GregorianDate date) {
        // The date is compared as one string, so a failure shows all three fields at once.
        assertEquals(y + "-" + m + "-" + d, date.getYear() + "-" + date.getMonth() + "-" + date.getDay());
    }
}
