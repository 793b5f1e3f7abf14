package com.ixtator.eisentasks;

import java.util.Random;
import java.util.concurrent.Callable;

import roboguice.util.Ln;

/**
 * 
 * This class retries a given task with an exponential backoff, e.g. for network
 * calls.
 */
public class BackoffTask {

    /**
     * Base pause before the first retry. Jitter of 0 to 999 ms is added once and then doubled, so
     * 2000 gives pauses of 2000, 4000, 8000 and 16000 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    private Callable<Void> mCallable;
    private final static int MAX_ATTEMPTS = 5;

    public BackoffTask(Callable<Void> callable) {
        this.mCallable = callable;
    }

    /**
     * Executes the command, retrying it up to MAX_ATTEMPTS times with an
     * exponentially growing pause between attempts.
     * 
     * @throws BackOffExceededException
     *             if all attempts failed
     * @throws BackOffInterruptedException
     *             if the thread was interrupted while waiting for a retry
     */
    public void execute() throws BackOffExceededException, BackOffInterruptedException {
        // first retry is always after random factor
        long backoffMillis = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Five attempts with four pauses between them. The worst case waits about 30 to 45 s in
        // total.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Ln.d("Backoff Attempt #" + i);

            try {
                // Any exception counts as a failed attempt. The first call that returns normally
                // ends the loop.
                mCallable.call();
                return;
            } catch (Exception e) {
                Ln.e(e, "Failed to run backoff task on attempt " + i);
            }

            // No pause after the last attempt, so failure is reported without a pointless final
            // wait.
            if (i == MAX_ATTEMPTS) {
                break;
            }

            try {
                Ln.d("Sleeping for " + backoffMillis + " ms before retry");
                Thread.sleep(backoffMillis);
            } catch (InterruptedException e1) {
                Ln.d("Thread interrupted: abort remaining retries!");
                // Restore the interrupt flag so callers further up can still see the interruption.
                Thread.currentThread().interrupt();
                throw new BackOffInterruptedException();
            }
            // increase backoff exponentially
            backoffMillis *= 2;
        }

        // Reached only when every attempt threw.
        throw new BackOffExceededException();
    }

    public static class BackOffExceededException extends Exception {
        private static final long serialVersionUID = 2748700925646692365L;

        public BackOffExceededException() {
            super("BackOffExceededException - failed to execute command");
        }
    }

    public static class BackOffInterruptedException extends Exception {

        private static final long serialVersionUID = 2745700925646692365L;

        public BackOffInterruptedException() {
            super("BackOffInterruptedException - failed to execute command");
        }

    }
}
