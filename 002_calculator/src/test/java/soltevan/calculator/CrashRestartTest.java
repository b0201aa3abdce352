package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A start after a run that did not finish a computation opens a new file, which must compute.
 */
class CrashRestartTest extends AppTestBase {

    @Override
    protected void beforeStart() {
        preferences().putBoolean("success", false);
    }

    @Test
    void newFileAfterCrashComputes() {
        assertEquals(1, rows().size());
        type(0, "1+1");
        assertEquals("2", result(0));
    }
}
