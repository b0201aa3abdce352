package soltevan.calculator.gui;

import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * Dialog for writing to the vendor by e-mail, optionally with the error log attached as text.
 */
public class ErrorLogDialog {

    // Vendor's support address and SMTP server. The server is used only when the
    // standard jakarta.mail property mail.smtp.host is not set.
    private static final String SUPPORT_EMAIL = "support@calc-vendor.example";
    private static final String SMTP_HOST = "smtp.calc-vendor.example";

    /**
     * Shows the modal dialog and, on Send, mails the user's address, message and log.
     * @param withLog true to include the text of the error log
     */
    public static void showFx(boolean withLog) {
        TextField email = new TextField(Config.getInstance().getEmail());
        email.setPromptText("name@example.com");
        TextArea message = new TextArea();
        message.setPrefRowCount(6);
        message.setWrapText(true);

        VBox content = new VBox(5, new Label("Your e-mail address:"), email, new Label("Message:"), message);
        // Null means no log: sendFx then leaves out the subject suffix and the log section.
        String log = null;
        if (withLog) {
            try {
                log = Log.getLogString();
            } catch (RuntimeException e) {
                // The log file can't be read; the mail is still sent, with the reason instead.
                log = "Error log not available: " + e.getMessage();
            }
            TextArea logText = new TextArea(log);
            logText.setEditable(false);
            logText.setPrefRowCount(10);
            content.getChildren().addAll(new Label("Error log (sent with your message):"), logText);
        }

        ButtonType send = new ButtonType("Send", ButtonBar.ButtonData.OK_DONE);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(MainApplication.getStage());
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(License.productName());
        dialog.setHeaderText(withLog ? "Send the error log to help us with this problem" : "Contact us by e-mail");
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
        Util.applyJMetro(dialog.getDialogPane().getScene());
        // Later, as the dialog is not shown until showAndWait.
        Platform.runLater(email::requestFocus);

        // An empty result is treated as Cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == send) {
            // The address is saved only on Send.
            Config.getInstance().setEmail(email.getText().trim());
            sendFx(email.getText().trim(), message.getText(), log);
        }
    }

    private static void sendFx(String from, String text, String log) {
        String subject = License.productName() + " " + License.version + (log == null ? "" : " - Error log");
        String body = "From: " + from + "\n\n" + text + (log == null ? "" : "\n\n---Error log---\n" + log);
        // Sending may wait on the network, so it runs on its own thread and the result is shown later.
        new Thread(() -> {
            try {
                // mail.smtp.host, mail.smtp.port and the other jakarta.mail settings come from the system properties.
                Properties props = new Properties(System.getProperties());
                if (props.getProperty("mail.smtp.host") == null) {
                    props.setProperty("mail.smtp.host", SMTP_HOST);
                }
                MimeMessage mail = new MimeMessage(Session.getInstance(props));
                // Strict parsing: an invalid address throws, and the user gets the warning below.
                mail.setFrom(new InternetAddress(from, true));
                mail.setRecipients(Message.RecipientType.TO, SUPPORT_EMAIL);
                mail.setSubject(subject, "UTF-8");
                mail.setText(body, "UTF-8");
                Transport.send(mail);
                Log.info("E-mail sent to " + SUPPORT_EMAIL);
                // This is not the FX thread, so the dialog is shown later.
                Util.showMessageDialogLater(Alert.AlertType.INFORMATION, "Thank you! Your e-mail has been sent.");
            } catch (Exception e) {
                Log.exception(e);
                Util.showMessageDialogLater(Alert.AlertType.WARNING, "The e-mail could not be sent.\n" + Util.getMessage(e));
            }
        }, "Send e-mail").start();
    }
}
