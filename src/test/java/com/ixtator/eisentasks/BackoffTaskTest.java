package com.ixtator.eisentasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class BackoffTaskTest {

    private int calls;

    private BackoffTask failing(final int failures, final boolean interrupt) {
        return new BackoffTask(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (++calls > failures) {
                    return null;
                }
                if (interrupt) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("attempt " + calls);
            }
        });
    }

    @Test
    public void retriesWithGrowingPausesUntilSuccessOrFiveAttemptsAndStopsWhenInterrupted() throws Exception {
        // The pauses are 2000 ms plus the class's random jitter, doubled each time: a jitter of -1990 makes them 10, 20, 40, 80 ms.
        Field random = Class.forName(BackoffTask.class.getName()).getDeclaredField("random");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(random), unsafe.staticFieldOffset(random), new Random() {
            @Override
            public int nextInt(int bound) {
                return -1990;
            }
        });

        failing(2, false).execute();
        assertEquals(3, calls);

        calls = 0;
        long start = System.currentTimeMillis();
        try {
            failing(9, false).execute();
            fail("no BackOffExceededException");
        } catch (BackoffTask.BackOffExceededException e) {
            assertEquals(5, calls);
            assertTrue(System.currentTimeMillis() - start >= 150);
        }

        calls = 0;
        try {
            failing(9, true).execute();
            fail("no BackOffInterruptedException");
        } catch (BackoffTask.BackOffInterruptedException e) {
            assertEquals(1, calls);
            assertTrue(Thread.interrupted());
        }
    }
}
