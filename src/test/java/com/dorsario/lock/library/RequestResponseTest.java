package com.dorsario.lock.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsario.lock.library.command.ModifyPasswordCommand;
import com.dorsario.lock.library.command.UnlockCommand;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The wire format: request frames cut into packets, reply frames parsed. */
public class RequestResponseTest {
    private static final String UID = "1A2B3C4D5E6F708192A3B4C5";
    private static final String END = "\u000B|}~";

    private static List<byte[]> packets(Request request) {
        List<byte[]> packets = new ArrayList<>();
        request.forEach(packets::add);
        return packets;
    }

    private static String frame(Request request) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        packets(request).forEach(frame::writeBytes);
        return frame.toString();
    }

    @Test
    public void requestFrameIsCutInto20BytePacketsAnewEachTime() {
        UnlockCommand unlock = new UnlockCommand("BC:14:EF:00:00:01");
        unlock.setUUID(UID);
        unlock.setSecret("123456");
        unlock.setMacAddressIndex("000001");
        List<byte[]> packets = packets(unlock);
        assertEquals(List.of(20, 20, 2), List.of(packets.get(0).length, packets.get(1).length, packets.get(2).length));
        assertEquals("05" + UID + "123456000001" + END, frame(unlock));
        assertEquals(frame(unlock), frame(unlock));

        ModifyPasswordCommand modify = new ModifyPasswordCommand("BC:14:EF:00:00:01", "654321");
        modify.setUUID(UID);
        modify.setSecret("123456");
        assertEquals("03" + UID + "123456654321" + END, frame(modify));
    }

    @Test
    public void replyParsesOnlyAWholeFrame() {
        Response response = new Response();
        assertFalse(response.canParse("FAIL3001"));
        assertTrue(response.canParse("FAIL3001" + END));
        response.parse("FAIL3001" + END);
        assertEquals(3001, response.getErrCode());
        assertFalse(response.isSuccess());

        OpenLockResponse open = new OpenLockResponse();
        open.parse("SUCC" + UID + "087012" + END);
        assertTrue(open.isSuccess());
        assertEquals(0, open.getErrCode());
        assertEquals(UID, open.getAuthId());
        assertEquals(87, open.getBatteryLife());
        assertEquals(12, open.getAuthCount());

        PairLockResponse pair = new PairLockResponse();
        pair.parse("SUCC" + "C0FFEE0000000000000000A1" + UID + "08706" + "123456" + "005" + "0001" + "001" + END);
        assertEquals(6, pair.getLockCategory());
        assertEquals("123456", pair.getSecret());
        assertEquals(5, pair.getLocalAuthCount());
        assertEquals("0001", pair.getMacAddressIndex());
        assertEquals("001", pair.getLockType());
    }
}
