/*
 * GUI tests that drive the running calculator through the Keypad, Library and Settings tabs with
 * the shared robot, then check row text and results. Key presses, list clicks and library actions
 * insert text into rows, and settings changes reformat the results already shown. The tests run in
 * a fixed order because the settings test leaves the config changed, and the last test depends on
 * that state to show the reset. Each helper waits for computation after its input, so assertions
 * read updated results.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import soltevan.calculator.AppTestBase;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.Util;

/**
 * Issue 5: the Keypad, Library and Settings tabs. The settings tests run last, as they leave the
 * settings changed until the reset.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TabsTest extends AppTestBase {

    /**
     * The file the Library tab saves user functions to, read back directly to check what was
     * written.
     */
    private static File libraryFile() {
        return new File(Util.getAppDataDir() + "Functions.cfg");
    }

    @Override
    protected void beforeStart() {
        // Deleted before the app starts, so a user function saved by an earlier run does not carry
        // over into the library.
        new File(System.getProperty("user.home"), ".config/Soltevan/Smart Math Calculator/Functions.cfg").delete();
    }

    /**
     * Clicks the keypad key that shows the text.
     */
    private static void key(String text) {
        // The lookup matches a button by its exact label, so a key such as "sin" must be shown
        // with exactly that text; queryButton fails if no button matches.
        robot.clickOn(robot.lookup((Button b) -> text.equals(b.getText())).queryButton());
        waitForCompute();
    }

    /**
     * Replaces the text of the control (a text field, area or spinner editor) as a user does.
     */
    private static void retype(String query, String text) {
        // Ctrl+A selects the old text so that write replaces it rather than appending. Enter
        // commits the value, which a spinner editor needs before its value changes.
        robot.clickOn(query).push(KeyCode.CONTROL, KeyCode.A).write(text).type(KeyCode.ENTER);
        waitForCompute();
    }

    @Test
    @Order(1)
    void keysInsertAtTheCaretAndTheRowRecomputes() {
        newFile();
        click("Keypad");
        robot.clickOn(field(0));
        // The "sin" key inserts the opening parenthesis itself, so these six keys build sin(90)*2,
        // which is 1*2 in the default degrees.
        for (String k : new String[]{"sin", "9", "0", ")", "*", "2"}) {
            key(k);
        }
        assertEquals("sin(90)*2", field(0).getText());
        assertEquals("2", result(0));
        // The caret stays in the row: keys go in where it is
        robot.type(KeyCode.HOME);
        key("3");
        assertEquals("3sin(90)*2", field(0).getText());
    }

    @Test
    @Order(2)
    void angleUnitChangesSin() {
        newFile();
        type(0, "sin(90)");
        assertEquals("1", result(0));
        // These values are sin of 90 read as radians and then as gradians (81 degrees), so the row
        // recomputes on each unit change.
        click("Rad");
        assertTrue(result(0).startsWith("0.89399666360055789051"), result(0));
        click("Grad");
        assertTrue(result(0).startsWith("0.98768834059513772619"), result(0));
        // The basic keypad has no angle unit: degrees
        click("Advanced");
        assertEquals("1", result(0));
        assertFalse(robot.lookup("Grad").query().isVisible());
        click("Advanced");
        click("Deg");
        assertEquals("1", result(0));
    }

    @Test
    @Order(3)
    void fractionModeShowsFractions() {
        newFile();
        type(0, "1/3+1/6");
        // Fraction is a toggle: the first click shows 1/3+1/6 as 1/2, and the second click returns
        // to a decimal result.
        click("Fraction");
        assertEquals("1/2", result(0));
        click("Fraction");
        assertFalse(result(0).contains("/"));
    }

    @Test
    @Order(4)
    void varListShowsDefinitionsAndInsertsTheirNames() {
        newFile();
        type(0, "a=5");
        type(1, "f(x)=x^2");
        ListView<?> varList = robot.lookup("#varList").queryListView();
        assertEquals("[a = 5, f(x)]", varList.getItems().toString());
        robot.clickOn(field(2)).write("f(");
        // Clicking a list entry inserts only the name at the caret, after "f(", so the row becomes
        // f(a), which is 5^2 = 25.
        robot.clickOn("a = 5");
        key(")");
        assertEquals("f(a)", field(2).getText());
        assertEquals("25", result(2));
    }

    @Test
    @Order(5)
    void libraryFunctionInsertedBecomesRowsThatCompute() {
        newFile();
        click("Library");
        click("#category");
        click("Mathematics");
        click("factorial");
        click("Insert");
        // One library entry becomes two rows: the recursive row guarded by x>1 and the base row
        // that equals 1.
        assertEquals("factorial(x)=x*factorial(x-1); x>1", field(0).getText());
        assertEquals("factorial(x)=1", field(1).getText());
        type(2, "factorial(5)");
        assertEquals("120", result(2));
    }

    @Test
    @Order(6)
    void userFunctionIsSavedInTheLibraryFile() throws Exception {
        newFile();
        click("Library");
        retype("#definition", "cube(x)=x^3");
        retype("#description", "Cube of x.");
        click("Add");
        // The saved file, read back as at the next start
        LibraryDB saved = (LibraryDB) Util.loadObject(libraryFile());
        assertEquals("cube(x)=x^3", saved.getFunction("cube").getFunctions());
        assertEquals("Cube of x.", saved.getFunction("cube").getDescription());
        type(0, "cube(3)");
        assertEquals("27", result(0));

        // Removal updates both the saved file and the evaluator, so cube(3) no longer gives 27.
        click("Remove");
        assertNull(((LibraryDB) Util.loadObject(libraryFile())).getFunction("cube"));
        assertFalse(result(0).equals("27"));
    }

    @Test
    @Order(7)
    void eachSettingChangesTheShownResult() {
        newFile();
        type(0, "sqrt(2)");
        type(1, "5");
        type(2, "123456");
        type(3, "1/3");
        click("Settings");
        // Each step below builds on the settings left by the previous one, on rows sqrt(2), 5,
        // 123456 and 1/3.
        retype("#precision", "50");
        assertEquals("1.4142135623730950488016887242096980785696718753769", result(0));
        click("#always");
        assertEquals("5E0", result(1));
        click("#when");
        assertEquals("5", result(1));
        assertEquals("1.23456E5", result(2));
        click("#never");
        assertEquals("123,456", result(2));
        // The limit starts at 10 decimals (0.3333333333). The spinner then cuts it to 2, and #fix
        // pads 5 to 5.00 using that same limit.
        click("#limit");
        assertEquals("0.3333333333", result(3));
        retype("#limitSpinner", "2");
        assertEquals("0.33", result(3));
        click("#fix");
        assertEquals("5.00", result(1));
        click("#numberFormat");
        // The dot-grouping, comma-decimal format changes both separators: 123,456.00 becomes
        // 123.456,00.
        click("5.000.000,01");
        assertEquals("123.456,00", result(2));
        assertEquals("0,33", result(3));
        click("#outputBin");
        assertEquals("101", result(1));
    }

    @Test
    @Order(8)
    void resetAllRestoresTheDefaults() {
        click("Keypad");
        // Radians are set first so the reset has a non-default angle unit to restore.
        click("Rad");
        newFile();
        type(0, "sin(90)");
        type(1, "5");
        click("Settings");
        // Scrolls the pane that holds the settings controls to its bottom so that the reset button
        // can be clicked. The scroll runs through interact, on the JavaFX thread.
        robot.interact(() -> robot.lookup(".scroll-pane").match((ScrollPane s) -> s.getContent() != null
                && s.getContent().lookup("#precision") != null).queryAs(ScrollPane.class).setVvalue(1));
        click("Reset all settings");
        click("OK");
        // sin(90) = 1 again proves degrees are back. The plain 5 and the checks below cover
        // precision 40, decimal output and the config singleton itself.
        assertEquals("1", result(0));
        assertEquals("5", result(1));
        assertEquals(Integer.valueOf(40), robot.lookup("#precision").queryAs(Spinner.class).getValue());
        assertTrue(robot.lookup("#outputDec").queryAs(RadioButton.class).isSelected());
        assertTrue(robot.lookup("#degree").queryAs(RadioButton.class).isSelected());
        assertEquals(10, Config.getInstance().getOutputBase());
    }
}
