/*
 * Drives one running calculator through its row features: names and results shared across rows,
 * errors, equation solving in each number library, the row buttons, enabling and recomputing. Only
 * the first test has an @Order, so JUnit runs it before the rest, while the start row is
 * untouched. Every other test begins with newFile(). A library or Fraction choice made here stays
 * in force for later tests, since the program starts once per class.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Issue 4: the calculator starts and computes its rows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalculatorAppTest extends AppTestBase {

    @Test
    @Order(1)
    void startsWithOneBlankRow() {
        assertEquals(1, rows().size());
        assertEquals("", field(0).getText());
    }

    @Test
    void rowsComputeInOrderWithEachOthersNames() {
        newFile();
        type(0, "a=5");
        type(1, "b=a*2");
        assertEquals("5", result(0));
        assertEquals("10", result(1));
        assertEquals("10", resultArea());
        // A function may be defined in a later row; ~ is the previous row's result
        type(2, "f(3)+~");
        type(3, "f(x)=x^2");
        // f(3) is 9 and ~ is row 1's 10, giving 19; the count of 5 expects one blank row after the
        // four filled ones.
        assertEquals("19", result(2));
        assertEquals(5, rows().size());
    }

    @Test
    void enterInsertsRowForUndefinedName() {
        newFile();
        type(0, "c*3");
        enter();
        robot.clickOn("No"); // the error is also popped up on Enter
        waitForCompute();
        // After No, the program's inserted "c=" row sits above, so the typed row moves to index 1,
        // and typing 4 defines c for 4*3 = 12.
        assertEquals("c=", field(0).getText());
        type(0, "4");
        assertEquals("12", result(1));
    }

    @Test
    void errorShowsInRow() {
        newFile();
        type(0, "2*(");
        // The unbalanced "2*(" gets the error style, and its error text shows under the row and in
        // the result area alike; "3)" completes it to 2*(3).
        assertTrue(field(0).getStyleClass().contains("error"));
        assertFalse(result(0).isEmpty());
        assertEquals(result(0), resultArea());
        type(0, "3)");
        assertFalse(field(0).getStyleClass().contains("error"));
        assertEquals("6", result(0));
    }

    @Test
    void equationWithOneUnknownIsSolved() {
        newFile();
        type(0, "x^2=4");
        assertEquals("x = -2\n x = 2", result(0));
        assertEquals(2, rows().size()); // Enter inserts no "x=" row
        enter();
        assertEquals(2, rows().size());

        // Roots that no midpoint of the bisection hits exactly, in each number library, and a pole
        // where f changes sign but is no root
        newFile();
        type(0, "x^2=-4");
        type(1, "3*z=1");
        type(2, "t^2=2");
        type(3, "1/(v-2)=0");
        click("Settings");
        click("#mathLibrary");
        click("Double (Fast)");
        assertTrue(result(1).startsWith("z = 0.333333333333333"), result(1));
        assertTrue(result(2).contains("t = -1.41421356237309") && result(2).contains("t = 1.41421356237309"), result(2));
        // x^2=-4 has no real root, and 1/(v-2) changes sign at the pole v=2 without reaching 0, so
        // both rows report no solution in the range.
        assertEquals("No solution between -1000 and 1000", result(0));
        assertEquals("No solution between -1000 and 1000", result(3));
        click("#mathLibrary");
        click("Apfloat (High Precision)");
        click("Keypad");
        click("Fraction");
        String[] z = result(1).substring("z = ".length()).split("/");
        // In fraction mode 1/3 may show as a ratio of large integers close to it, so the two parts
        // are divided to 16 digits and compared within 1e-15.
        assertEquals(1 / 3.0, new BigDecimal(z[0]).divide(new BigDecimal(z[1]), MathContext.DECIMAL64).doubleValue(), 1e-15);
        assertEquals(2, result(2).split("\n").length, result(2));
        click("Fraction");
        assertTrue(result(1).startsWith("z = 0.33333333333333333333"), result(1));
        assertTrue(result(2).contains("t = -1.4142135623730950488") && result(2).contains("t = 1.4142135623730950488"), result(2));
    }

    @Test
    void addDuplicateAndRemoveRows() {
        newFile();
        type(0, "7");
        click("#duplicateButton");
        // Duplicating copies row 0 with its result, and the blank row after it makes three; the
        // test checks only the count and the first row after the two removals.
        assertEquals(3, rows().size());
        assertEquals("7", field(1).getText());
        assertEquals("7", result(1));
        click("#addButton");
        assertEquals(4, rows().size());
        assertEquals("", field(2).getText());
        click("#remove");
        click("#remove");
        assertEquals(2, rows().size());
        assertEquals("7", field(0).getText());
    }

    @Test
    void enableAndDisableAllRows() {
        newFile();
        type(0, "a=5");
        type(1, "a+1");
        click("#enableAll");
        assertEquals("", result(0));
        assertEquals("", result(1));
        click("#enableAll");
        assertEquals("6", result(1));
    }

    @Test
    void refreshRecomputesAndCancelStops() throws Exception {
        newFile();
        type(0, "a=5");
        type(1, "a");
        rows().get(0).setEqText(1, "a=6"); // changed without an edit event
        click("#refresh");
        assertEquals("6", result(1));

        type(2, "h(n)=h(n+1)");
        robot.clickOn(field(3)).write("h(1)"); // never ends
        // Writing through the robot rather than type() skips waitForCompute, which would wait on
        // the endless call; after half a second the refresh toggle must still be selected.
        WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
        ToggleButton refresh = robot.lookup("#refresh").queryAs(ToggleButton.class);
        assertTrue(refresh.isSelected());
        click("#refresh");
        assertFalse(refresh.isSelected());

        // Cancel also ends an equation whose start point never evaluates, in Double and in Apfloat
        // (which throws its own exception for the interrupt, mostly inside sin)
        robot.clickOn(field(3)).eraseText(4).write("g(n)=g(n+sin(n))");
        waitForCompute();
        click("Settings");
        for (String library : List.of("Double (Fast)", "Apfloat (High Precision)")) {
            click("#mathLibrary");
            click(library);
            robot.clickOn(field(4)).write("g(y)+1=2");
            WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
            assertTrue(refresh.isSelected());
            // robot.clickOn rather than click(), as click() would join the endless compute thread;
            // the 5-second wait checks that cancel ends it.
            robot.clickOn("#refresh");
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("SMC Compute Thread")));
            // Erases the 8 characters of "g(y)+1=2" so the next library starts from the same rows.
            robot.clickOn(field(4)).eraseText(8);
            waitForCompute();
        }
        click("Keypad");
    }
}
