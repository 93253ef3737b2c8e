/*
 * Exercises the shared helpers under Robolectric: a nested-state machine driven through a
 * recording subclass, a message thread, a counting semaphore, string and number parsing, hex
 * output, preferences and file helpers. The state-machine tests drive Fsm, whose handler logs
 * every call and triggers extra transitions or an exception in chosen states. They then compare
 * that log with the expected order of entries and exits. The timeout and thread tests rely on
 * Robolectric's main looper and on latches, so their order is fixed by the code rather than by
 * timing. The semaphore test measures real elapsed time instead.
 */
package com.syrovia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the shared utility layer that the protocol and the driver rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    /**
     * Event codes that the handler compares against to label entry, exit and timeout calls in the
     * log; any other event is logged as its decimal number.
     */
    static final int ENTER = 2130706673, EXIT = 2130706674, TIMEOUT = 2130706675;

    /** Records every call; state 0x02000000 moves on to 0x01010000 as soon as it is entered. */
    static class Fsm extends MiniFsm {
        /**
         * Each entry is the state as eight hex digits plus the event label, so one transition
         * shows up as the exits and entries it caused, in order.
         */
        final List<String> log = new ArrayList<>();
        Fsm() { super("test"); }
        @Override
        public int handleStateEvent(int state, int evt, int arg1, Object arg) {
            log.add(String.format("%08X:%s", state, evt == ENTER ? "enter" : evt == EXIT ? "exit" : evt == TIMEOUT ? "timeout" : Integer.toString(evt)));
            if (evt == ENTER && state == 0x02000000) sendEvent(0x01010000);
            // Event 8 in 0x01010000 asks for 0x03000000, whose entry then throws, so the test can
            // check that the machine recovers from a failing entry.
            if (evt == 8 && state == 0x01010000) sendEvent(0x03000000);
            if (evt == ENTER && state == 0x03000000) throw new IllegalStateException("entry fails");
            // Only event 7 in 0x01000000 gives a nonzero result, which lets dispatchEventForResult
            // show that a parent's answer comes back when the child returned 0.
            return (evt == 7 && state == 0x01000000) ? 5 : 0;
        }
    }

    @Test
    public void miniFsmEntersAndExitsNestedStatesAndRunsDeferredTransitions() {
        Fsm fsm = new Fsm();
        // Starting from no state, every ancestor is entered before the target, outermost first;
        // the expected log shows 0x01000000 and 0x01020000 as the parents of 0x01020300.
        fsm.sendEvent(0x01020300);
        assertEquals(List.of("01000000:enter", "01020000:enter", "01020300:enter"), fsm.log);
        fsm.log.clear();
        // Moving to a sibling branch exits only up to the shared ancestor 0x01000000, which stays
        // entered and is not re-entered.
        fsm.sendEvent(0x01050000);
        assertEquals(List.of("01020300:exit", "01020000:exit", "01050000:enter"), fsm.log);
        // an event goes to the deepest state first; the parent's nonzero result is returned
        fsm.log.clear();
        assertEquals(5, fsm.dispatchEventForResult(7));
        assertEquals(List.of("01050000:7", "01000000:7"), fsm.log);
        // a transition asked for while entering runs after the entry has finished
        fsm.log.clear();
        // Entering 0x02000000 requests 0x01010000 from inside its own entry; that move waits until
        // the entry returns, then exits 0x02000000 and enters 0x01000000 and 0x01010000.
        fsm.sendEvent(0x02000000);
        assertEquals(List.of("01050000:exit", "01000000:exit", "02000000:enter",
                "02000000:exit", "01000000:enter", "01010000:enter"), fsm.log);
        // a handler that throws while a transition runs leaves the machine able to move on
        assertEquals(1, fsm.dispatchEvent(8, 0));
        fsm.log.clear();
        // The next move begins by exiting 0x03000000, so the failed state counts as current, and
        // 0x01000000 is entered again from the top.
        fsm.sendEvent(0x01050000);
        assertEquals(List.of("03000000:exit", "01000000:enter", "01050000:enter"), fsm.log);
    }

    @Test
    public void miniFsmTimeoutFiresOnceAndCanBeCancelled() {
        Fsm fsm = new Fsm();
        // A state is entered first so that the timeout is logged against 0x01000000; the log is
        // then cleared to drop that entry.
        fsm.sendEvent(0x01000000);
        fsm.log.clear();
        fsm.scheduleTimeout(100);
        fsm.scheduleTimeout(500); // restarts the countdown
        // 200 ms is past the first 100 ms delay but short of 500 ms, so an empty log shows that
        // the second call replaced the first.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(fsm.log.isEmpty());
        // Another 400 ms brings the total to 600 ms, past the 500 ms delay, and exactly one
        // timeout entry appears.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(List.of("01000000:timeout"), fsm.log);
        fsm.scheduleRetry(100);
        assertTrue(fsm.hasRetryPending());
        fsm.cancelRetry();
        assertFalse(fsm.hasRetryPending());
    }

    @Test
    public void workThreadDispatchesInOrderWithFrontOfQueueFirst() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<>();
        // busy tells the test that the worker is inside message 9, gate lets that handler finish,
        // and done waits for all four messages.
        final CountDownLatch busy = new CountDownLatch(1), gate = new CountDownLatch(1), done = new CountDownLatch(4);
        WorkThread t = new WorkThread() {
            @Override
            protected boolean handleMessage(Message msg) {
                // Message 9 blocks the worker inside its handler, so the later sends pile up in
                // the queue and only the queue decides their order.
                if (msg.what == 9) {
                    busy.countDown();
                    try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                got.add(msg.what + ":" + msg.arg1 + ":" + msg.obj);
                done.countDown();
                return true;
            }
        };
        assertTrue(t.start(0));
        assertTrue(t.isRunning());
        t.sendEmpty(9); // holds the queue until the others are queued
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        t.sendWithArg(3, 4, "x");
        t.sendObject(5, "y");
        Message front = Message.obtain(null, 1);
        // Although it is queued last, it is placed at the head, so it runs right after 9 and
        // before 3 and 5.
        assertTrue(t.sendMessageAtFront(front));
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // sendEmpty leaves arg1 at 0 and obj null, and sendObject leaves arg1 at 0.
        assertEquals(List.of("9:0:null", "1:0:null", "3:4:x", "5:0:y"), got);
        t.quit();
        assertFalse(t.isRunning());
        // Once quit, the thread accepts no new messages and the send reports false.
        assertFalse(t.sendEmpty(2));
    }

    @Test
    public void semaphoreWaitsWithTimeoutAndCountsReleases() throws Exception {
        final Semaphore s = new Semaphore();
        long t0 = System.nanoTime();
        // Nothing has been released, so the wait runs out and returns false; the check allows a 5
        // ms margin below the 50 ms asked for.
        assertFalse(s.acquire(50));
        assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(45));
        // Another thread releases after about 30 ms, so the long wait returns true well before its
        // 5 s limit.
        new Thread(() -> { sleep(30); s.release(); }).start();
        assertTrue(s.acquire(5000));
        // Two releases are counted, so exactly two acquires succeed and a third times out.
        s.release();
        s.release();
        assertTrue(s.acquire(10));
        assertTrue(s.acquire(10));
        assertFalse(s.acquire(10));
        // Signals do not accumulate: two signals allow only one acquire, unlike two releases.
        s.signal();
        s.signal(); // a signal does not add to one already there
        assertTrue(s.acquire(10));
        assertFalse(s.acquire(10));
    }

    @Test
    public void parsingAndHexRulesUsedByTheProtocol() throws Exception {
        byte[] name = {'D', 'P', '-', (byte) 0xD6, (byte) 0xD0, 0, 'x'};
        // Decoding stops at the NUL byte, so the trailing 'x' never reaches the string.
        assertEquals("DP-中", StringUtils.decode(name)); // GBK, cut at NUL
        // A range reaching past the seven-byte array gives null rather than throwing.
        assertNull(StringUtils.decode(name, 5, 9));
        // Each of ',', ';' and '|' separates fields; the empty field between ',' and ';' is kept,
        // while the trailing empty one after '|' is dropped.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.splitAny("a,;b|"));
        // Entries are trimmed, and duplicates that differ only in case are dropped, keeping the
        // first spelling.
        assertEquals(List.of("A", "b"), StringUtils.splitUnique("A, a ,b"));

        assertEquals(255, IntValue.parse("0xff").value);
        assertEquals(5, IntValue.parse("0b101").value);
        // Hex is taken as 32 bits, so eight F digits wrap to -1 instead of failing.
        assertEquals(-1, IntValue.parse("0xFFFFFFFF").value);
        assertEquals(12, IntValue.parse(" 12 ").value);
        // A trailing non-digit makes the whole parse return null; it does not give a partial 12.
        assertNull(IntValue.parse("12a"));
        assertEquals("fe", IntValue.toHexString((byte) 0xFE));
        assertEquals("fe", IntValue.toHexString((byte) 0xFE, false));
        assertEquals("FE", IntValue.toHexString((byte) 0xFE, true));
        assertEquals("0x0123", IntValue.toHexString(0x123, false, ByteUtils.HexStyle.WithOx));
        // The first argument is the low byte: 0x34 low and 0x12 high give 0x1234.
        assertEquals(0x1234, IntValue.combineBytes((byte) 0x34, (byte) 0x12));

        byte[] data = {1, (byte) 0xAB, 0x10};
        assertEquals("0x01, 0xab, 0x10", ByteUtils.toHexString(data));
        assertEquals("01 ab 10", ByteUtils.toHexString(data, ByteUtils.HexStyle.Space));
        assertEquals("0x01, 0xab, 0x10", HexUtils.toHexString(data));
        assertEquals("0xab, 0x10", HexUtils.toHexString(data, 1, 3));
        byte[] move = {1, 2, 3, 0};
        // The three bytes starting at index 0 land at indexes 1 to 3 with the overlap handled; a
        // naive forward copy would give {1, 1, 1, 1}.
        ByteUtils.copyRange(move, 1, move, 0, 3);
        assertArrayEquals(new byte[] {1, 1, 2, 3}, move);

        assertTrue(BooleanParser.parseBoolean(" on", false));
        assertFalse(BooleanParser.parseBoolean("off", true));
        // A word that is neither on nor off returns the given default.
        assertTrue(BooleanParser.parseBoolean("?", true));
        // A digit string is taken as an index into the values: NEW is 0, RUNNABLE 1, BLOCKED 2.
        assertEquals(Thread.State.BLOCKED, ByteUtils.parseEnum(Thread.State.values(), "2", null));
        // Otherwise the text is matched against constant names, ignoring case.
        assertEquals(Thread.State.NEW, ByteUtils.parseEnum(Thread.State.values(), "new", null));
    }

    @Test
    public void settingsAndFilesHelpers() throws Exception {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("DzPrefConfig", android.content.Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are there before the singleton reads them.
        prefs.edit().putString("state", "blocked").putString("bad", "nonsense").commit();
        // After the clear, getInstance builds a new instance that reads the preferences just
        // written.
        org.robolectric.util.ReflectionHelpers.setStaticField(PrefConfig.class, "instance", null); // made for an earlier test's application
        PrefConfig config = PrefConfig.getInstance();
        assertEquals(Thread.State.BLOCKED, config.getEnumPref(Thread.State.values(), "state", Thread.State.NEW));
        // A stored value that names no constant falls back to the default, the same as a missing
        // key.
        assertEquals(Thread.State.NEW, config.getEnumPref(Thread.State.values(), "bad", Thread.State.NEW));
        assertEquals(Thread.State.RUNNABLE, config.getEnumPref(Thread.State.values(), "missing", Thread.State.RUNNABLE));

        java.io.File dir = java.nio.file.Files.createTempDirectory("files").toFile();
        String path = new java.io.File(dir, "label.png").getPath();
        assertTrue(FileUtils.copyToFile(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}), path));
        assertEquals(3, new java.io.File(path).length());
        assertTrue(FileUtils.isFile(path));
        assertEquals(".png", FileUtils.getExtension(path));
        // rename keeps the directory and swaps both the base name and the extension.
        assertEquals("/labels/final.png", FileUtils.rename("/labels/draft.txt", "final", ".png"));
        // A null name keeps the old base name, and an empty extension removes the old one.
        assertEquals("/labels/draft", FileUtils.rename("/labels/draft.txt", null, ""));
        // Deleting a directory that still holds a file succeeds and removes both.
        assertTrue(FileUtils.deleteFile(dir.getPath()));
        assertFalse(dir.exists());
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
