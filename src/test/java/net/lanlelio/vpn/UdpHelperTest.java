/*
 * Runs MainActivity.startUdp() and stopUdp() under Robolectric against a real child process. setUp
 * readies the activity through MenuAndPrivacyTest.ready, picks position 1 of serverSpins, points
 * nativeLibraryDir at a temp folder and reads UDPSupport's private lib field for the helper's file
 * name. startHelper copies stubs/udp/helper.py under that name and waits for
 * UDPSupport.isRunning(); helpers() then finds the process among this JVM's children by its
 * command line. The static running flag is cleared before each test and stopUdp() runs after each,
 * so a helper left by one test is stopped before the next.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.*;

import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.lanlelio.vpn.core.UDPSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The UDP helper of MainActivity.startUdp(). The stand-in stubs/udp/helper.py goes into
 * the native library folder under the name UDPSupport asks for (read from the class).
 */
@RunWith(RobolectricTestRunner.class)
public class UdpHelperTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private MainActivity a;
    private File libDir;
    private String name;

    @Before
    public void setUp() throws Exception {
        // The running flag is static and can outlive a test, so it is cleared before this test
        // waits on it.
        UDPSupport.setIsRunning(false);
        a = MenuAndPrivacyTest.ready(host);
        ((Spinner) a.findViewById(R.id.serverSpins)).setSelection(1); // the first FREE server
        host.pump(50);
        libDir = tmp.newFolder("lib");
        // The app's native library folder becomes the temp folder, where startHelper places the
        // helper.
        a.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        // lib is private; reflection reads the file name that a UDPSupport built for this activity
        // expects.
        Field lib = UDPSupport.class.getDeclaredField("lib");
        lib.setAccessible(true);
        name = (String) lib.get(new UDPSupport(a));
    }

    @After
    public void tearDown() {
        MainActivity.stopUdp();
        host.stop();
    }

    private void startHelper(int starts) throws Exception {
        // Files.copy fails if the target exists, so a test can call startHelper only once; each
        // test gets a fresh temp folder.
        Files.copy(new File("stubs/udp/helper.py").toPath(), new File(libDir, name).toPath());
        for (int i = 0; i < starts; i++) MainActivity.startUdp();
        // Waits up to 10000 ms for the flag; a false result fails the test here rather than in a
        // later assertion.
        assertTrue(host.until(UDPSupport::isRunning, 10000));
    }

    /** The helper processes this test JVM runs. */
    private List<ProcessHandle> helpers() {
        // Matching separator + name + space keeps only processes whose command line has the
        // helper's path followed by an argument; a process with no readable command line counts as
        // empty.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains(File.separator + name + " "))
                .collect(Collectors.toList());
    }

    @Test
    public void startUdpRunsTheHelperWithTheChosenServer() throws Exception {
        startHelper(1);
        assertEquals(1, helpers().size());
        assertTrue(helpers().get(0).info().commandLine().get().contains("\"server\": \"203.0.113.10:5667\""));
        assertTrue(helpers().get(0).info().commandLine().get().contains("\"insecure\": false"));
    }

    @Test
    public void stopUdpEndsTheOneHelperThatTwoStartsRan() throws Exception {
        // Two starts, yet only one process may be found: the second start must not launch another
        // helper.
        startHelper(2);
        List<ProcessHandle> helpers = helpers();
        assertEquals(1, helpers.size());
        MainActivity.stopUdp();
        assertFalse(UDPSupport.isRunning());
        // Blocks up to 5 s for the process to exit; a timeout throws and fails the test.
        helpers.get(0).onExit().get(5, TimeUnit.SECONDS);
        assertTrue(helpers().isEmpty());
    }

    @Test
    public void withoutTheHelperNothingStarts() {
        // No helper file is in libDir here, so the start has nothing to run.
        MainActivity.startUdp();
        host.pump(300);
        assertFalse(UDPSupport.isRunning());
        assertTrue(helpers().isEmpty());
        // No copy of the helper may appear in the app's files folder either.
        assertFalse(new File(a.getFilesDir(), name).exists());
        MainActivity.stopUdp();
        // Stopping with nothing running must not finish the activity.
        assertFalse(a.isFinishing());
    }
}
