/*
 * Thread that takes its factory's priority when it starts running.
 */
package app.threadpool;

public class PriorityThread extends Thread {
    public final PriorityThreadFactory factory;
    public PriorityThread(PriorityThreadFactory factory, Runnable r, String name) {
        super(r, name);
        this.factory = factory;
    }

    @Override
    public void run() {
        // Process.setThreadPriority changes the calling thread, so it runs here; the factory value
        // is read at start, not at construction.
        android.os.Process.setThreadPriority(PriorityThreadFactory.getPriority(factory));
        super.run();
    }
}
