/*
 * Exercises the file, view and help menus of the running calculator, starting from an autosave
 * file written before start. Menu items are clicked through menu(), which waits for computation
 * like the base helpers, and message boxes are read through dialogText(). The autosave test has
 * order 1 so it sees the loaded rows before other tests clear them; the window size test runs
 * last. Theme, always-on-top and size are read back from the preferences node that the base class
 * clears.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.robot.Motion;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.AppTestBase;
import soltevan.calculator.MainApplication;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * Issue 6: files, window and help links, through the menus of the running calculator.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FilesAndHelpTest extends AppTestBase {

    private static File tempFile() {
        // Read through Util so the check follows the program's own data folder.
        return new File(Util.getAppDataDir() + "Temp Saved.smc");
    }

    /** The last run ended well and left its rows in the autosave file. */
    @Override
    protected void beforeStart() throws Exception {
        File temp = new File(System.getProperty("user.home"), ".config/Soltevan/Smart Math Calculator/Temp Saved.smc");
        temp.getParentFile().mkdirs();
        Files.writeString(temp.toPath(), "a=5\nb=a*2\n");
    }

    /**
     * Clicks a menu item. The pointer goes down first, so that it does not cross the next menu's
     * title, and the item is looked up in the open menu (the menu bar has a "Help" too).
     */
    private static void menu(String menu, String item) {
        robot.clickOn(menu);
        robot.clickOn(robot.lookup(item).match(node -> node.getScene().getWindow() instanceof ContextMenu)
                .<Node>query(), Motion.VERTICAL_FIRST);
        waitForCompute();
    }

    /**
     * @return the text of the message box that shows up
     */
    private static String dialogText() {
        // Pending FX events are handled first so a box opened by the last click is in the scene.
        WaitForAsyncUtils.waitForFxEvents();
        return robot.lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
    }

    @Test
    @Order(1)
    void autosavedRowsComeBackAndAreSavedEvery10s() throws Exception {
        assertEquals("a=5", field(0).getText());
        assertEquals("10", result(1));
        type(2, "b+1");
        // Autosave runs every 10 seconds, so 12 leaves a margin; each row is written with a
        // newline, the blank row after b+1 included, hence the final "\n\n".
        WaitForAsyncUtils.waitFor(12, TimeUnit.SECONDS,
                () -> Files.readString(tempFile().toPath()).equals("a=5\nb=a*2\nb+1\n\n"));
    }

    @Test
    void savedFileOpensFromRecentFilesWithSameRowsAndResults() throws Exception {
        File file = new File(System.getProperty("user.home"), "three.smc");
        // The file is created and set as the panel's current file before the rows are typed, so
        // Save from the menu writes to it.
        file.createNewFile();
        newFile();
        type(0, "x=3");
        type(1, "y=x^2");
        type(2, "x+y");
        MainPanel.getInstance().file = file;
        menu("_File", "_Save");
        assertEquals("x=3\ny=x^2\nx+y\n\n", Files.readString(file.toPath()));

        menu("_File", "_New");
        // File > New asks a question; Yes lets it clear the rows to a single blank one.
        robot.clickOn("Yes");
        waitForCompute();
        assertEquals(1, rows().size());
        // The file just saved is first in the recent list; reopening it recomputes x+y as 3+9 = 12
        // and puts its name in the title.
        menu("_File", "1. three.smc");
        assertEquals("y=x^2", field(1).getText());
        assertEquals("12", result(2));
        assertEquals("three.smc - Smart Math Calculator", MainApplication.getStage().getTitle());
    }

    @Test
    void missingRecentFileIsReportedAndDropped() {
        File gone = new File(System.getProperty("user.home"), "gone.smc");
        // The missing path is added to the recent list in the settings, and the menus are rebuilt
        // on the FX thread so it shows as item 1.
        Config.getInstance().addFile(gone.getAbsolutePath());
        robot.interact(() -> MainPanel.getInstance().updateRecentFilesMenusFx());
        menu("_File", "1. gone.smc");
        assertTrue(dialogText().contains("gone.smc (No such file or directory)"), dialogText());
        // After the open error, No is answered, and the entry must be gone from the settings list
        // and from the visible File menu items.
        robot.clickOn("No");
        assertNotEquals(gone.getAbsolutePath(), Config.getInstance().getFile(0));
        Menu file = robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().getFirst();
        assertTrue(file.getItems().stream().noneMatch(item -> item.isVisible() && "1. gone.smc".equals(item.getText())));
    }

    @Test
    void themesRestyleAtOnceAndAreRemembered() {
        // The scene's live stylesheet list, so each later check sees the sheets that the last
        // theme change set.
        List<String> sheets = MainApplication.getStage().getScene().getStylesheets();
        menu("_View", "Light Theme");
        assertTrue(sheets.stream().anyMatch(s -> s.endsWith("/gui-light.css")), sheets.toString());
        menu("_View", "Classic Theme");
        assertTrue(sheets.getLast().endsWith("/gui-modena.css"), sheets.toString());
        // The chosen theme is stored at once: 0 for Classic, 2 for Dark.
        assertEquals(0, preferences().getInt("theme", -1));
        menu("_View", "Dark Theme");
        assertTrue(sheets.stream().anyMatch(s -> s.endsWith("/gui-dark.css")), sheets.toString());
        assertEquals(2, preferences().getInt("theme", -1));
    }

    @Test
    void alwaysOnTop() {
        click("#onTop");
        assertTrue(MainApplication.getStage().isAlwaysOnTop());
        assertTrue(preferences().getBoolean("always-on-top", false));
    }

    @Test
    void setupTabsHideAndShow() {
        click("#setupButton");
        assertFalse(robot.lookup("#setup").query().isVisible());
        click("#setupButton");
        assertTrue(robot.lookup("#setup").query().isVisible());
    }

    @Test
    @Order(Integer.MAX_VALUE) // Without a window manager the screen window keeps its size and clips the wider scene
    void windowSizeIsRemembered() {
        Stage stage = MainApplication.getStage();
        // The width is set on the FX thread and read from the settings right away, so it must be
        // stored when the width changes.
        robot.interact(() -> stage.setWidth(520));
        assertEquals(520, preferences().getDouble("width", 0));
    }

    @Test
    void about() {
        menu("_Help", "About");
        assertTrue(dialogText().startsWith("Smart Math Calculator\nVersion 10.4\n"), dialogText());
        robot.clickOn(ButtonType.OK.getText());
    }

    /**
     * Each help item hands its address to the desktop's browser. The program logs each address it
     * opens; when the tests run with stubs/ first on PATH and XDG_DATA_DIRS, the stand-in browser
     * also records it in $XDG_OPEN_LOG.
     */
    @Test
    void helpItemsOpenTheirAddresses() throws Exception {
        String record = System.getenv("XDG_OPEN_LOG");
        if (record != null) {
            // An old record is deleted so the final check sees only this run's addresses.
            new File(record).delete();
        }
        List<String> opened = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Keeps what follows the 13-character "Opening URL: " prefix of each log message.
                if (r.getMessage().startsWith("Opening URL: ")) {
                    opened.add(r.getMessage().substring(13));
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getGlobal().addHandler(handler);
        for (String item : List.of("Help", "What's New", "Product Page", "Forum", "Contact Page",
                "Privacy Policy", "Rate and Review")) {
            menu("_Help", item);
        }
        // Removed before asserting so the handler does not outlive the test.
        Logger.getGlobal().removeHandler(handler);
        List<String> expected = List.of(
                "https://www.calc-vendor.example/smart-math-calculator/help.htm",
                "https://www.calc-vendor.example/smart-math-calculator/new.htm",
                "https://www.calc-vendor.example/smart-math-calculator/",
                "https://www.reddit.com/r/SmartMathCalculator/",
                "https://www.calc-vendor.example/contact.htm",
                "https://www.calc-vendor.example/graphing-calculator/privacy.htm",
                "snap://grapher");
        // The list follows the menu order, so each item's address and the order of opening are
        // both checked.
        assertEquals(expected, opened);

        if (record != null) {
            // The record is written outside this JVM and may hold more lines, so it is polled for
            // 5 seconds and only checked to contain all the expected addresses.
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
                    () -> new File(record).exists() && Files.readAllLines(new File(record).toPath()).containsAll(expected));
        }
    }
}
