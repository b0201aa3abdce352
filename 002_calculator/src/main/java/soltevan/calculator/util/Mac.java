/*
 * On macOS only, turns on the screen menu bar and registers system handlers for opening files and
 * for the About menu. Only the first opened file is kept in MainApplication.macOpeningFile; if the
 * main panel already exists it opens the file and the window is brought forward on the FX thread.
 */
package soltevan.calculator.util;

import java.awt.Desktop;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;

public class Mac {
	public static void init() {
		if (!License.isMacOS()) {
			return;
		}
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		Desktop.getDesktop().setOpenFileHandler(e -> {
				MainApplication.macOpeningFile = e.getFiles().getFirst();
				if (MainPanel.getInstance() != null) {
					MainPanel.getInstance().openFile(MainApplication.macOpeningFile);
					Platform.runLater(MainApplication.getInstance()::showAndBringToFrontFx);
				}
		});
		Desktop.getDesktop().setAboutHandler(e -> Platform.runLater(()-> MainPanel.getInstance().handleHelpAbout()));
	}
}
