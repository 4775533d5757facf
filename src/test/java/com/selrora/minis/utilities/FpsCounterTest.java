/*
 * Checks that every thread named FpsCounter that starts while MainActivity builds its scope view
 * stops once the activity is destroyed. Threads are found by name among all live threads.
 * Subtracting those alive before setup keeps only the ones this activity started, because earlier
 * tests in the same JVM may have left some behind. After pause, stop and destroy, each thread is
 * joined for up to three seconds and must then be dead.
 */
package com.selrora.minis.utilities;

import static org.junit.Assert.assertFalse;

import com.selrora.minis.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class FpsCounterTest {

    private static Set<Thread> counterThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && "FpsCounter".equals(thread.getName())) threads.add(thread);
        return threads;
    }

    @Test
    public void theScopesCounterThreadEndsWhenItsScreenIsDestroyed() throws InterruptedException {
        Set<Thread> before = counterThreads();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // past the splash: the scope's view is made
        Set<Thread> started = counterThreads();
        started.removeAll(before);
        assertFalse(started.isEmpty());

        main.pause().stop().destroy();
        for (Thread thread : started) {
            thread.join(3000);
            assertFalse(thread.getName() + " still runs", thread.isAlive());
        }
    }
}
