/*
 * Sends mail from the error-log and contact dialogs to an in-process GreenMail SMTP server and
 * checks the sender, recipient and body that arrive. Before each test the mail.smtp host and port
 * properties point at that server's loopback port. The first test leaves the sender address in the
 * settings and the second expects it prefilled, hence their @Order; the unordered failure test
 * runs after both and stops the server.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import soltevan.calculator.AppTestBase;
import soltevan.calculator.util.Log;

/**
 * Issue 6: e-mail to the vendor from the dialog, received by a loopback SMTP server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ErrorLogDialogTest extends AppTestBase {

    @RegisterExtension
    static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void pointMailAtLoopback() {
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    /**
     * Fills in the open dialog, sends it and waits for the message box that tells how it went.
     * @return the message box's text
     */
    private static String send(String email, String message) throws Exception {
        // setText on the FX thread replaces any prefilled address, where typing would add to it.
        TextField address = robot.lookup(".dialog-pane .text-field").queryAs(TextField.class);
        robot.interact(() -> address.setText(email));
        robot.clickOn(robot.lookup(".dialog-pane .text-area").queryAs(TextArea.class)).write(message);
        robot.clickOn("Send");
        // The result box does not appear at once, so this polls up to 10 seconds for a pane with
        // content text and a visible OK button.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> messageBox() != null
                && robot.lookup("OK").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        String text = messageBox().getContentText();
        robot.clickOn("OK");
        return text;
    }

    private static DialogPane messageBox() {
        // Dialog panes without content text are skipped, so the result box is found among any
        // other open dialogs; null while none has text.
        return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .filter(pane -> pane.getContentText() != null && !pane.getContentText().isEmpty())
                .findFirst().orElse(null);
    }

    @Test
    @Order(1)
    void errorLogArrivesWithAddressMessageAndLog() throws Exception {
        // The body must contain this marker, which shows that the log went with the message.
        Log.info("Marker line of ErrorLogDialogTest");
        robot.clickOn("_Help").clickOn("Send Error Log...");
        assertEquals("Thank you! Your e-mail has been sent.", send("user@home.example", "It went wrong"));

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("user@home.example", mail.getFrom()[0].toString());
        assertEquals("support@calc-vendor.example", mail.getAllRecipients()[0].toString());
        String body = (String) mail.getContent();
        assertTrue(body.contains("It went wrong"), body);
        assertTrue(body.contains("Marker line of ErrorLogDialogTest"), body);
        // The sender address is kept in the settings, and the next test expects it prefilled.
        assertEquals("user@home.example", preferences().get("email", ""));
    }

    @Test
    @Order(2)
    void contactMailHasNoLogAndAddressIsPrefilled() throws Exception {
        robot.clickOn("_Help").clickOn("Contact Us...").clickOn("Email");
        assertEquals("user@home.example", robot.lookup(".dialog-pane .text-field").queryAs(TextField.class).getText());
        // A single text area: the contact form has a message field and no log, which the body
        // check below confirms.
        assertEquals(1, robot.lookup(".dialog-pane .text-area").queryAll().size());
        send("user@home.example", "A question");
        String body = (String) smtp.getReceivedMessages()[0].getContent();
        assertTrue(body.contains("A question"), body);
        assertFalse(body.contains("Error log"), body);
    }

    @Test
    void failedSendIsReported() throws Exception {
        // With the server stopped, sending must fail and the message box must say so.
        smtp.stop();
        robot.clickOn("_Help").clickOn("Send Error Log...");
        assertTrue(send("user@home.example", "Nobody listens").startsWith("The e-mail could not be sent."));
    }
}
