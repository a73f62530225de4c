package com.dorsario.lock.library;

import static org.junit.Assert.assertEquals;

import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.stub.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void pairs() throws Exception {
        LockTestSupport.host();
        StandInLock.at(LockTestSupport.LOCK);
        PairLockResponse r = LockTestSupport.pair(LockTestSupport.LOCK, "123456");
        assertEquals("123456", TerminusKeysDB.getInstance(LockTestSupport.host()).getKeyBean(LockTestSupport.LOCK).getSecret());
    }
}
