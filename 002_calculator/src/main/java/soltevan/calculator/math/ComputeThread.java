/*
 * Runs background computations one after another, each handing off to a single pending successor
 * when it ends. addNewThread starts a request at once when idle, and otherwise stores it as the
 * running thread's successor, replacing any earlier one. When compute returns, is cancelled or
 * throws, run promotes the successor under the class lock. With no successor, run turns the
 * refresh indicator off, records the run as successful and calls done. cancel drops the successor
 * and interrupts the running thread, and nothing is queued while disabled.
 */
package soltevan.calculator.math;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;

public abstract class ComputeThread extends Thread {

    /**
     * The running thread, or null when idle; it is replaced under the class lock in addNewThread
     * and at the end of run.
     */
    private static ComputeThread currentThread = null;
    private static boolean enabled = false;

    /**
     * Only one successor is held: for requests A, B, C arriving while A runs, B is stored and then
     * overwritten by C, so C runs after A and B never runs.
     */
    private ComputeThread nextThread;
    /** Set by interrupt: apfloat clears the interrupt status when it throws its own exception for it. */
    volatile boolean cancelled;

    public static synchronized void addNewThread(ComputeThread newThread) {
        if (!enabled) {
            return;
        }
        if (currentThread == null) {
            currentThread = newThread;
            currentThread.start();
        } else {
            currentThread.nextThread = newThread;
        }
    }

    public static void setEnabled(boolean enabled) {
        ComputeThread.enabled = enabled;
    }

    public ComputeThread() {
        super("SMC Compute Thread");
    }

    /**
     * When a successor is already set, that successor is started in place of this thread.
     */
    @Override
    public synchronized void start() {
        if (nextThread == null) {
            super.start();
        } else {
            nextThread.start();
        }
    }

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    /**
     * The same hand-off runs after a normal return, after a CancelException (swallowed) and after
     * any other throwable (rethrown once the hand-off is done), so the next request starts in
     * every case.
     */
    @Override
    public void run() {
        try {
            Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(true));
            compute();
        } catch (CancelException e) {
            // Do not re-throw cancel exception.
            synchronized (ComputeThread.class) {
                currentThread = nextThread;
                nextThread = null;
                if (currentThread != null) {
                    currentThread.start();
                } else {
                    Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                    Config.getInstance().setLastRunSuccessful(true);
                    done();
                }
            }
            return;
        } catch (Throwable e) {
            synchronized (ComputeThread.class) {
                currentThread = nextThread;
                nextThread = null;
                if (currentThread != null) {
                    currentThread.start();
                } else {
                    Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                    Config.getInstance().setLastRunSuccessful(true);
                    done();
                }
            }
            throw e;
        }
        synchronized (ComputeThread.class) {
            currentThread = nextThread;
            nextThread = null;
            if (currentThread != null) {
                currentThread.start();
            } else {
                Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                Config.getInstance().setLastRunSuccessful(true);
                done();
            }
        }
    }

    protected abstract void compute();

    protected void done() {}

    public void setNextThread(ComputeThread nextThread) {
        this.nextThread = nextThread;
    }

    /**
     * Clearing the successor before interrupting makes the interrupted thread's hand-off find
     * none, so the chain ends and the refresh indicator is switched off.
     */
    public static void cancel() {
        if (currentThread != null) {
            currentThread.setNextThread(null);
        }
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }
}
