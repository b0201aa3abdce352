/*
 * Provides the shared logic for a preset picker. A ChoiceBox shows the reserved default names,
 * followed by the sorted keys a subclass supplies, and Add and Remove edit that key set.
 * Subclasses provide storage through getKeys, add and removeKey, and react to picks through
 * selectFx, which runs whenever the selection changes to a non-null name. Each add or remove is
 * followed by Presets.save.
 */
package soltevan.grapher.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;

import soltevan.calculator.util.Util;
import soltevan.grapher.util.Presets;

public abstract class PresetPanel {
    protected static final String DEFAULT = "Default";
    /**
     * Reserved names in insertion order; subclass constructors append to this list after this
     * constructor has added Default.
     */
    protected final List<String> defaults = new ArrayList<>();
    private String lastNameUsed = "Preset_1";
    @FXML
    protected Button remove;
    @FXML
    protected ChoiceBox<String> list;

    public PresetPanel() {
        defaults.add(DEFAULT);
    }

    @FXML
    private void initialize() {
        updatePresetNames(null);
        // The list is filled first; the listener then fires on each later selection change,
        // including the one updatePresetNames makes.
        list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleList());
    }

    @FXML
    private void handleAdd() {
        String name;
        // Loops until a name is accepted or the dialog is cancelled (null). Reserved names, names
        // over 30 characters and existing names the user declines to override all prompt again,
        // offering the last entry as the new default.
        while (true) {
            name = Util.showInputAndWaitFx("Enter a name for your preset:", lastNameUsed);
            if (name == null) {
                return;
            }
            name = name.trim();
            lastNameUsed = name;
            if (defaults.contains(name)) {
                Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name is reserved!\nPlease try a different name.");
                continue;
            }
            int maxName = 30;
            if (name.length() > maxName) {
                Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name is too long!\nPlease try a shorter name with less than 20 characters.");
                continue;
            }
            if (!getKeys().contains(name)) {
                break;
            }
            if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.WARNING, "Name already exists! Do you want to override?",
                                                ButtonType.YES, ButtonType.NO)) {
                // Overriding removes the old entry first; add then stores the new one under the
                // same name.
                removeKey(name);
                break;
            }
        }
        add(name);
        Presets.save();
        updatePresetNames(name);
    }

    @FXML
    private void handleRemove() {
        String selectedItem = list.getSelectionModel().getSelectedItem();
        if (defaults.contains(selectedItem)) {
            return;
        }
        removeKey(selectedItem);
        list.getItems().remove(selectedItem);
        list.getSelectionModel().clearSelection();
        Presets.save();
    }
    
    private void updatePresetNames(String selected) {
        // Keys are read and sorted on a background thread, then the list is rebuilt on the FX
        // application thread; selecting the new name fires the listener, so a freshly added preset
        // is applied at once.
        new Thread(() -> {
            List<String> keys = new ArrayList<>(getKeys());
            Collections.sort(keys);
            Platform.runLater(() -> {
                list.getItems().clear();
                list.getItems().addAll(defaults);
                for (String key : keys) {
                    list.getItems().add(key);
                }
                list.getSelectionModel().select(selected != null ? selected : list.getSelectionModel().getSelectedItem());
            });
        }).start();
    }
    
    void deselectFx() {
        list.getSelectionModel().clearSelection();
    }
    
    private void handleList() {
        String name = list.getValue();
        if (name != null) {
            remove.setDisable(defaults.contains(name));
            selectFx(name);
        }
    }
    
    protected abstract void add(String name);

    protected abstract void selectFx(String name);
    
    protected abstract Set<String> getKeys();
    
    protected abstract void removeKey(String selectedItem);
}
