package soltevan.calculator.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

/**
 * Library tab: browse the functions library, insert a function into the equations, and add or
 * remove functions. Changes are saved at once in the library file.
 */
public class LibraryPanel {

    /**
     * Subcategory that lists every function of the category.
     */
    private static final String ALL = "All";

    @FXML
    private ChoiceBox<String> category;

    @FXML
    private ChoiceBox<String> subcategory;

    /**
     * Names of the functions in the chosen category and subcategory.
     */
    @FXML
    private ListView<String> functionList;

    /**
     * Definition of the selected function, one definition per line; also the text that Add stores.
     */
    @FXML
    private TextArea definition;

    @FXML
    private TextField description;

    /**
     * This method is automatically called after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {
        // Category names come sorted case-insensitively by names().
        category.getItems().setAll(names(LibraryDB.getInstance().getList(LibraryDB.LIST_CATEGORY)));
        // The listeners are registered before selectFirst, so that first selection fills the
        // subcategories and then the function list.
        category.valueProperty().addListener((observable, oldValue, newValue) -> updateSubcategoriesFx());
        subcategory.valueProperty().addListener((observable, oldValue, newValue) -> updateFunctionsFx());
        functionList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared selection (the list was refilled) keeps the text, which may be a new function
            if (newValue != null) {
                LibraryInfo info = LibraryDB.getInstance().get(LibraryDB.LIST_FUNCTIONS, newValue);
                definition.setText(info.getFunctions());
                description.setText(info.getDescription());
            }
        });
        category.getSelectionModel().selectFirst();
    }

    private void updateSubcategoriesFx() {
        List<String> items = new ArrayList<>();
        for (LibraryInfo info : LibraryDB.getInstance().getList(LibraryDB.LIST_SUBCATEGORY)) {
            if (info.getCategory().equals(category.getValue())) {
                items.add(info.getName());
            }
        }
        items.sort(String.CASE_INSENSITIVE_ORDER);
        // "All" goes in after the sort so it always heads the list.
        items.addFirst(ALL);
        subcategory.getItems().setAll(items);
        // Starting on "All" lists every function of the category.
        subcategory.setValue(ALL);
    }

    private void updateFunctionsFx() {
        List<LibraryInfo> list = new ArrayList<>();
        for (LibraryInfo info : LibraryDB.getInstance().getFunctions()) {
            if (info.getCategory().equals(category.getValue()) &&
                    (ALL.equals(subcategory.getValue()) || info.getSubcategory().equals(subcategory.getValue()))) {
                list.add(info);
            }
        }
        functionList.getItems().setAll(names(list));
    }

    private static List<String> names(Iterable<LibraryInfo> list) {
        List<String> names = new ArrayList<>();
        for (LibraryInfo info : list) {
            names.add(info.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Inserts the definition into the current equation; each further line (e.g. the second
     * definition of factorial) becomes an equation of its own after it.
     */
    @FXML
    private void handleInsert() {
        EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        // Empty text still gives one empty line, which the check below catches.
        String[] lines = definition.getText().trim().split("\n");
        if (eqPanel == null || lines[0].isEmpty()) {
            return;
        }
        // Inserted from the last, each right after the current equation, so they keep their order
        for (int i = lines.length - 1; i > 0; i--) {
            MainPanel.getInstance().insertEquation(lines[i], eqPanel, false);
        }
        // The first line goes into the current equation at its caret, not into a new row.
        eqPanel.insertTextFx(lines[0]);
    }

    /**
     * Adds the definition to the chosen category and subcategory; a function of the same name is
     * replaced.
     */
    @FXML
    private void handleAdd() {
        String text = definition.getText().trim();
        for (String line : text.split("\n")) {
            // The evaluator reads a constant's value after its '='; without one it would read itself
            if (!line.contains("=") || line.indexOf('=') == 0) {
                Util.showMessageDialogFx(Alert.AlertType.ERROR,
                        "Write each definition as name=value or name(x,y)=expression.");
                return;
            }
        }
        LibraryInfo info = new LibraryInfo(text, description.getText().trim(), category.getValue(), subcategory.getValue());
        LibraryDB.getInstance().add(LibraryDB.LIST_FUNCTIONS, info);
        // Saved at once, so the file matches the list after every add.
        LibraryDB.save();
        updateFunctionsFx();
        // Selecting the new entry makes the listener reload both fields from the library.
        functionList.getSelectionModel().select(info.getName());
        // Recomputes so the equations see the changed library.
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    /**
     * Removes the selected function from the library.
     */
    @FXML
    private void handleRemove() {
        String name = functionList.getSelectionModel().getSelectedItem();
        if (name == null) {
            return;
        }
        LibraryDB.getInstance().remove(LibraryDB.LIST_FUNCTIONS, name);
        LibraryDB.save();
        updateFunctionsFx();
        // The listener ignores a cleared selection, so the fields are emptied here.
        definition.clear();
        description.clear();
        FunctionManager.getInstance().calculateAll(true, false, false);
    }
}
