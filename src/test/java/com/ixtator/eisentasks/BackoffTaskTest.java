/*
 * Checks BackoffTask's retry loop with a Callable that fails a set number of times before it
 * succeeds. One failure followed by success takes two calls. Constant failure stops after five
 * calls and about 30 seconds of pauses, with BackOffExceededException. A failure that interrupts
 * the thread stops after its first call with BackOffInterruptedException and leaves the interrupt
 * flag set.
 */
package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BackoffTaskTest {

    /**
     * Shared by all three runs and reset by hand between them.
     */
    private int calls;

    private BackoffTask failing(final int failures, final boolean interrupt) {
        return new BackoffTask(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The call numbered failures + 1 succeeds. With failures 1, call 1 throws and call
                // 2 returns null.
                if (++calls > failures) {
                    return null;
                }
                if (interrupt) {
                    // The flag is set before throwing, so the pause that follows is interrupted at
                    // once.
                    Thread.currentThread().interrupt();
                }
                throw new IOException("attempt " + calls);
            }
        });
    }

    @Test
    public void retriesWithGrowingPausesUntilSuccessOrFiveAttemptsAndStopsWhenInterrupted() throws Exception {
        failing(1, false).execute();
        assertEquals(2, calls);

        calls = 0;
        // The asserted 30000 ms is 2000 + 4000 + 8000 + 16000, the four pauses between five
        // attempts.
        long start = System.currentTimeMillis();
        try {
            failing(9, false).execute();
            fail("no BackOffExceededException");
        } catch (BackoffTask.BackOffExceededException e) {
            assertEquals(5, calls);
            // Four pauses, doubling from at least 2000 ms.
            assertTrue(System.currentTimeMillis() - start >= 30000);
        }

        calls = 0;
        try {
            failing(9, true).execute();
            fail("no BackOffInterruptedException");
        } catch (BackoffTask.BackOffInterruptedException e) {
            assertEquals(1, calls);
            // Thread.interrupted also clears the flag, so the runner thread is not left
            // interrupted.
            assertTrue(Thread.interrupted());
        }
    }
}
