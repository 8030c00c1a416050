package app.threadpool;

import static org.junit.Assert.assertEquals;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PriorityThreadFactoryTest {

    @Test
    public void namesThreadsInTurnAndRunsThemAtItsPriority() throws InterruptedException {
        PriorityThreadFactory factory = new PriorityThreadFactory("io", Process.THREAD_PRIORITY_BACKGROUND);
        // MIN_VALUE marks "never set", so a runnable that never ran fails the priority check.
        AtomicInteger priority = new AtomicInteger(Integer.MIN_VALUE);
        // Read inside the started thread, where the priority in force while the task runs is what
        // counts.
        Thread first = factory.newThread(() -> priority.set(Process.getThreadPriority(Process.myTid())));
        // Never started; its name alone shows the counter goes on from 0 to 1 with each newThread
        // call.
        Thread second = factory.newThread(() -> { });

        first.start();
        first.join();

        assertEquals("PriorityThreadFactory-io-0", first.getName());
        assertEquals("PriorityThreadFactory-io-1", second.getName());
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority.get());
    }
}
