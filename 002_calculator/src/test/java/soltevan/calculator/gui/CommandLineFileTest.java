/*
 * Writes a two-row file and an autosave with other rows before start, passes the file after
 * "-open", and checks that its rows, its result and its name in the window title appear.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import soltevan.calculator.AppTestBase;
import soltevan.calculator.MainApplication;

/**
 * Issue 6: a file named on the command line opens at start, instead of the autosaved rows.
 */
class CommandLineFileTest extends AppTestBase {

    private final File file = new File(System.getProperty("user.home"), "given.smc");

    @Override
    protected void beforeStart() throws Exception {
        Files.writeString(file.toPath(), "r=2\nr^2+1\n");
        File temp = new File(System.getProperty("user.home"), ".config/Soltevan/Smart Math Calculator/Temp Saved.smc");
        temp.getParentFile().mkdirs();
        Files.writeString(temp.toPath(), "1+1\n");
    }

    @Override
    protected String[] arguments() {
        return new String[] {"-open", file.getPath()};
    }

    @Test
    void fileArgumentOpens() {
        assertEquals("r^2+1", field(1).getText());
        // r is 2 from row 0, so r^2+1 gives 5, while the autosave's "1+1" would give 2.
        assertEquals("5", result(1));
        assertEquals("given.smc - Smart Math Calculator", MainApplication.getStage().getTitle());
    }
}
