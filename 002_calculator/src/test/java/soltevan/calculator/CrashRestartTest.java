package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A start after a run that did not finish a computation opens a new file instead of the autosaved
 * rows, and the new file must compute.
 */
class CrashRestartTest extends AppTestBase {

    @Override
    protected void beforeStart() throws Exception {
        // Marks the earlier run as unfinished. This is set after startProgram has cleared the
        // settings.
        preferences().putBoolean("success", false);
        File temp = new File(System.getProperty("user.home"), ".config/Soltevan/Smart Math Calculator/Temp Saved.smc");
        temp.getParentFile().mkdirs();
        // These rows must not come back: the test expects a single new row.
        Files.writeString(temp.toPath(), "7*6\n");
    }

    @Test
    void newFileAfterCrashComputes() {
        assertEquals(1, rows().size());
        type(0, "1+1");
        assertEquals("2", result(0));
    }
}
