/*
 * Keeps the main panel's table view in step with the current graph. It shows the graph's
 * coordinate rows, or its intersection points, as text cells. It writes cell edits back into the
 * graph's coordinate list and labels, and adds and removes rows. It also imports CSV files as rows
 * or as grids and exports them as CSV. Each coordinate row is a nine-slot Number array:
 * parameters, r, theta and phi, x, y and z, and slot 8. A column map from
 * getTableColumnToCoordinatesColumn ties each table column to one slot or to the label. Rebuilds
 * are queued by refresh() setting a flag, which a background timer turns into a refreshNow call on
 * the FX thread; row edits change the coordinate list, the view items and the labels at the same
 * index.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldTableCell;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

// Table-related content of MainPanel
public class TablePanel {
    /**
     * Shown by the export action and both import actions when there is no current graph.
     */
    private static final String NONE_SELECTED_ERROR = "No graph selected! Please click on an empty line to select it. Then try again.";
    /**
     * Regex class matching the byte-order-mark character and the double quote; replaceAll with it
     * deletes every such character from a line, so quoted CSV fields lose their quotes.
     */
    private static final String BOM_QUOTES = "[\ufeff\"]";
    /**
     * Deleted from each data line, after BOM_QUOTES, on both import paths that read data.
     */
    private static final String BOM_STRING = "\u00ef\u00bb\u00bf";

    // Label goes after the coordinates in a view row
    private static final int LABEL_INDEX = 9;

    // Singleton
    private static final TablePanel instance = new TablePanel();

    /**
     * Starts a single-thread scheduler whose task checks the refresh flag every 500 ms, after a
     * first wait of 500 ms. While GraphRenderer reports a running slider, the check is skipped, so
     * a pending request waits until the slider stops.
     */
    private TablePanel() {
        // Used both as the first delay and as the period between checks.
        int delay = 500;
        ScheduledExecutorService tableRefreshThread = Executors.newSingleThreadScheduledExecutor();
        tableRefreshThread.scheduleAtFixedRate(() -> {
            try {
                if (refresh && !GraphRenderer.isSliderRunning()) {
                    // The flag is cleared right before rebuilding, on the FX thread, so that a
                    // refresh() requested until then is part of this rebuild and one requested
                    // during the rebuild triggers another one on the next tick. Ticks that come
                    // while the FX thread is busy post no second rebuild of the same request.
                    Platform.runLater(() -> {
                        if (refresh) {
                            refresh = false;
                            refreshNow();
                        }
                    });
                }
            } catch (Exception e) {
                // The task catches everything because a scheduleAtFixedRate task that throws gets
                // no further runs, which would end all later table refreshes.
                Util.reportError(e);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the one instance made when the class loads, whose constructor has already started
     * the refresh timer.
     */
    public static TablePanel getInstance() {
        return instance;
    }

    /**
     * True while a rebuild is pending; set by refresh() and cleared on the FX thread just before
     * refreshNow runs.
     */
    private boolean refresh = false;

    /**
     * Maps each table column to its index in the coordinate row.
     * The index can be 0 to 8, {@code LABEL_INDEX} for the label column, or -1 when the column is not present.
     *
     * @param drawAtt DrawAttributes
     * @return the column indexes
     */
    private int[] getTableColumnToCoordinatesColumn(DrawAttributes drawAtt) {
        // Counts the table columns mapped so far; each mapped column takes the next free slot of
        // the array.
        int n = 0; // Number of columns
        // Nine slots, one per possible table column; slots left at -1 tell callers that no table
        // column sits there.
        int[] toColumnIndex = new int[9];
        Arrays.fill(toColumnIndex, -1);

        // For a row that is not a graph, the current graph's coordinate list is emptied and every
        // slot stays -1.
        if (!drawAtt.isGraph()) {
            getCoordinates().clear();
        } else if (drawAtt.is2D()) {
            // 2D order is parameter, then r and theta, then x and y; e.g. a 2D parametric polar
            // graph maps to {0, 2, 3, 5, 6, -1, -1, -1, -1}.
            if (drawAtt.isParametric()) {
                toColumnIndex[n++] = 0; // parameter
            }
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2; // r
                toColumnIndex[n++] = 3; // theta
            }
            toColumnIndex[n++] = 5; // x
            toColumnIndex[n++] = 6; // y
        } else if (drawAtt.is3D()) {
            // 3D keeps the same order with two parameters and r, theta, phi; e.g. a plain 3D graph
            // maps to {5, 6, 7, -1, -1, -1, -1, -1, -1}.
            if (drawAtt.isParametric()) {
                toColumnIndex[n++] = 0; // parameter
                toColumnIndex[n++] = 1; // parameter
            }
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2; // r
                toColumnIndex[n++] = 3; // theta
                toColumnIndex[n++] = 4; // phi
            }
            toColumnIndex[n++] = 5; // x
            toColumnIndex[n++] = 6; // y
            toColumnIndex[n++] = 7; // z
        }

        // n is not advanced here, so the extra column takes the slot right after the coordinate
        // columns.
        if (drawAtt.isTable4D()) {
            toColumnIndex[n] = 8; // add coordinate #8 to the last position of the table
        }

        if (drawAtt.isTableLabel()) {
            // The label uses the same slot n; when both flags are set, this later assignment is
            // the one kept.
            toColumnIndex[n] = LABEL_INDEX;
        }

        return toColumnIndex;
    }

    /**
     * Builds the column names from the graph's parameter variables, with "x", "y" and one "z"
     * replaced by the current axis titles.
     */
    private ArrayList<String> getColumnNames(DrawAttributes drawAttributes) {
        // Copy so that the original list is not modified
        ArrayList<String> columns = new ArrayList<>(drawAttributes.getAllParamVariables());

        AxisAttributes axisAtt = Axis.getCurrentAxis().getAxisAttributes();
        boolean zAlreadyFound = false;
        // Walks from the end so that only the last "z" in the list gets the Z title; e.g. in [...,
        // "z", "x", "y", "z"] only the final entry changes and the earlier "z" keeps its name.
        for (int i = columns.size() - 1; i >= 0; i--) {
            if (columns.get(i).equals("x")) {
                columns.set(i, axisAtt.getTitleX());
            } else if (columns.get(i).equals("y")) {
                columns.set(i, axisAtt.getTitleY());
            } else if (columns.get(i).equals("z")) {
                if (!zAlreadyFound) {
                    columns.set(i, axisAtt.getTitleZ());
                    zAlreadyFound = true;
                }
            }
        }

        return columns;
    }

    /**
     * Runs on the FX thread, as cell edits do, so that the rows it shows hold every edit committed
     * before; the copy of the coordinate list lets sorting and de-duplication leave the graph data
     * untouched.
     */
    public void refreshNow() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // A row that became a variable or function since the refresh was asked for has no table;
        // MainPanel.updateTable clears it.
        if (graph == null || !graph.drawAttributes.isGraph()) {
            return;
        }

        DrawAttributes drawAttributes = graph.drawAttributes;
        // The number of names decides how many table columns are built below.
        ArrayList<String> columnNames = getColumnNames(drawAttributes);

        // Make cells selectable if it's a table
        MainPanel.getInstance().table.getSelectionModel().setCellSelectionEnabled(drawAttributes.isTable());

        ArrayList<Number[]> originalCoordinates = getCoordinates();
        ArrayList<Number[]> coordinates;
        // With no rows, the view items are cleared and the method returns before the columns are
        // rebuilt, so the previous columns stay in place.
        if (originalCoordinates == null || originalCoordinates.isEmpty()) {
            MainPanel.getInstance().table.getItems().clear();
            return;
        } else {
            // Copies only the list; the Number arrays inside are shared with the graph, so they
            // are not copied.
            coordinates = new ArrayList<>(originalCoordinates);
        }

        // Sort and remove rows that have the exact same coordinates when the amount of data is reasonable
        if (coordinates.size() < 100000 && !drawAttributes.isTable()) {
            // Tables keep their row order because setCellValueFx and the row add and remove
            // methods address the coordinate list by view row index.
            try {
                // Sorts the copy in place; the graph's own list keeps its order.
                sort(coordinates);
                // Each row from 1 on is compared with the one just before it, which after sorting
                // makes duplicates adjacent; row 0 always stays.
                for (int i = coordinates.size() - 1; i > 0; i--) {
                    // An all-null row is a blank row and is kept even when it matches the row
                    // above it.
                    boolean isSameAsLastRow = true;
                    boolean isNullRow = true;
                    for (int j = 0; j < coordinates.get(i).length; j++) {
                        if (coordinates.get(i)[j] != null) {
                            isNullRow = false;
                            // Positions that are null in row i are passed over, so only the
                            // entries row i actually has are compared with row i-1.
                            if (!coordinates.get(i)[j].equals(coordinates.get(i - 1)[j])) {
                                isSameAsLastRow = false;
                            }
                        }
                    }
                    // Remove row if it has the exact same coordinates as the last row
                    if (isSameAsLastRow && !isNullRow) {
                        coordinates.remove(i);
                    }
                }
                // Shrinks the copy's capacity after removals.
                coordinates.trimToSize();
            } catch (ConcurrentModificationException e) {
                // The exception is logged and the rebuild goes on with the copy as it stands.
                Log.exception(e);
            }
        }

        // Maps table columns to row slots; getTableColumn uses it to pick the slot each column
        // reads.
        int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);
        List<TableColumn<Object[], String>> columns = new ArrayList<>();
        // One TableColumn per name; getTableColumn throws when a name has no mapped slot.
        for (int col = 0; col < columnNames.size(); col++) {
            columns.add(getTableColumn(col, graph, toColumnIndex, columnNames));
        }

        ObservableList<Object[]> viewRows = FXCollections.observableArrayList();
        if (!columnNames.isEmpty()) {
            int rowCount = 0;
            for (Number[] row : coordinates) {
                // Intersection rows get three slots; other rows get ten, which holds the nine
                // coordinates plus the label at LABEL_INDEX.
                Object[] viewRow = new Object[drawAttributes.isDrawIntersection() ? 3 : 10];
                System.arraycopy(row, 0, viewRow, 0, Math.min(row.length, 9));
                if (drawAttributes.isTableLabel() && drawAttributes.labels != null) {
                    // Labels are paired with rows by position: the n-th row shown gets the n-th
                    // label.
                    viewRow[LABEL_INDEX] = drawAttributes.labels.get(rowCount++);
                }
                viewRows.add(viewRow);
            }
        }

        TableView<Object[]> table = MainPanel.getInstance().table;
        // setAll replaces every column, so each rebuild starts from fresh columns bound to the new
        // mapping.
        table.getColumns().setAll(columns);
        table.setItems(viewRows);
        if (table.isFocused()) {
            Util.clearFocusFx();
        }
    }

    /**
     * Builds one editable text column; the slot index chosen here is captured by the cell value
     * factory, and the whole map is passed to the edit handler.
     */
    private TableColumn<Object[], String> getTableColumn(int col, Graph graph, int[] toColumnIndex, ArrayList<String> columnNames) {
        TableColumn<Object[], String> tableColumn = new TableColumn<>(columnNames.get(col));

        // Intersection points map table columns directly, otherwise go through the column mapping
        int colIndex = graph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
        // -1 means there are more column names than mapped slots, and building the column fails
        // with a RuntimeException.
        if (colIndex == -1) {
            throw new RuntimeException("Index -1 for column " + col);
        }

        tableColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        tableColumn.setCellValueFactory(d -> getCellValue(d.getValue(), colIndex));
        // Edits are committed as strings; the handler works out the slot again from the edit
        // position.
        tableColumn.setOnEditCommit(e -> setCellValueFx(e.getNewValue(), e.getRowValue(), e.getTablePosition(), toColumnIndex));
        return tableColumn;
    }

    /**
     * Returns the graph's own list, not a copy, so callers that add or remove rows change the
     * graph data directly. A current graph is required.
     */
    public ArrayList<Number[]> getCoordinates() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        return graph.drawAttributes.isDrawIntersection() ? graph.intersectionPoints : graph.drawAttributes.coords;
    }

    /**
     * Sorts with MathLib.compare position by position; e.g. {1, null} against {1, 2} is equal at
     * position 0, and at position 1 only the second row has a value, so the comparator returns 1
     * and {1, 2} comes first.
     */
    private void sort(ArrayList<Number[]> coordinates) {
        MathLib<Number> math = Evaluator.getInstance().getMath();

        // Rows are ordered entry by entry with non-null before null; once just one entry at a
        // position is null the order is decided there, and a position null in both is passed over.
        coordinates.sort((o1, o2) -> {
            for (int i = 0; i < o1.length; i++) {
                if (o1[i] != null && o2[i] != null) {
                    int compare = math.compare(o1[i], o2[i]);
                    if (compare != 0) {
                        return compare;
                    }
                } else if (o1[i] != null) {
                    return -1;
                } else if (o2[i] != null) {
                    return 1;
                }
            }
            return 0;
        });
    }

    /**
     * Produces the text of one cell: an empty string when the slot is past the row's end or null.
     * Numbers go through Util.roundCalResult and other values, such as labels, through toString.
     */
    private ReadOnlyObjectWrapper<String> getCellValue(Object[] row, int index) {
        String valueStr;
        if (index < row.length && row[index] != null) {
            if (row[index] instanceof Number value) {
                valueStr = Util.roundCalResult(value);
            } else {
                valueStr = row[index].toString();
            }
        } else {
            valueStr = "";
        }
        // The wrapper serves as the observable value the column displays.
        return new ReadOnlyObjectWrapper<>(valueStr);
    }

    /**
     * This function must run on Javafx Application Thread.
     *
     * @param value         New value in the cell
     * @param viewRow       The row of the table view that was edited
     * @param position      Contains the row and the column in which the user has changed a value
     * @param toColumnIndex Mapping from table columns to coordinate columns
     */
    private void setCellValueFx(Object value, Object[] viewRow, TablePosition<Object[], String> position, int[] toColumnIndex) {
        try {
            Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
            // An edit to a graph that is not yet a table first converts it with
            // convertGraphToTableFx, then writes the value.
            if (!currentGraph.drawAttributes.isTable()) {
                MainPanel.getInstance().convertGraphToTableFx();
            }

            // TextFieldTableCell commits strings, so the cast holds for edits from this table.
            String valueStr = ((String) value).trim();
            Number[] actualRow;
            int col = position.getColumn();
            // Uses the same column-to-slot rule as getTableColumn, so the edit lands in the slot
            // the column displays.
            int colIndex = currentGraph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
            if (colIndex == LABEL_INDEX) {
                viewRow[colIndex] = valueStr;
                // A label edit goes both into the view row and into the labels list at the same
                // row index.
                currentGraph.drawAttributes.labels.set(position.getRow(), valueStr);
            } else {
                actualRow = currentGraph.drawAttributes.coords.get(position.getRow());
                // Util.createNumber throws on text that is not a number, and the catch below turns
                // that into a warning. The view row and the coordinate row get the same Number.
                viewRow[colIndex] = actualRow[colIndex] = Util.createNumber(valueStr);
            }

            // We will add a row only if the whole last row is not already empty
            Number[] lastRow = null;
            ArrayList<Number[]> coordinates = getCoordinates();
            if (!coordinates.isEmpty()) {
                lastRow = coordinates.getLast();
            }
            // Only slots 0 to 7 are checked: when the last row has any of them set, a fresh blank
            // row is appended, so the table always ends with an empty row to type into.
            if (lastRow == null || lastRow[0] != null || lastRow[1] != null || lastRow[2] != null || lastRow[3] != null || lastRow[4] != null || lastRow[5] != null || lastRow[6] != null || lastRow[7] != null) {
                addNewRowFx(Graph.newRow());
            }

            // Redraws with the Enter event, then shows the edited row's point and trace.
            MainPanel.getInstance().draw(MainPanel.GraphEvent.Enter);
            rowSelectedFx(viewRow);
            if (currentGraph.drawAttributes.isPolar()) {
                // Polar graphs also queue a full rebuild, which runs on a later timer tick.
                getInstance().refresh();
            }
            MainPanel.getInstance().table.requestFocus();
        } catch (CancelException ignored) {
        } catch (Exception e) {
            Log.exception(e);
            // Shows the exception message, or "Invalid entry!" when the exception has none.
            Util.reportWarningAndWaitFx(e.getMessage() == null ? "Invalid entry!" : e.getMessage());
        }
    }

    /**
     * Add a new row of zeros just below the selected row. If no row is selected, it is added first.
     */
    public void addRowFx() {
        TableView<Object[]> table = MainPanel.getInstance().table;
        int selectedIndex = table.getSelectionModel().getSelectedIndex();
        // The new row goes right below the selection; e.g. with row 4 selected it becomes row 5,
        // and with nothing selected it becomes row 0.
        int row = selectedIndex == -1 ? 0 : selectedIndex + 1;
        addNewRowFx(row, Graph.newRowZeros());
        // Selects the new row's first column so the user can start typing there.
        table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());
        table.requestFocus();

        // A graph that is not yet a table is converted; an existing table is just redrawn.
        if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
            MainPanel.getInstance().convertGraphToTableFx();
        } else {
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
        }
    }

    /**
     * Remove the selected row.
     */
    public void removeRowFx() {
        TableView<Object[]> table = MainPanel.getInstance().table;
        int row = table.getSelectionModel().getSelectedIndex();
        if (row == -1) {
            return;
        }

        removeRowFx(row);
        // Keeps the selection inside the list; e.g. removing row 4 of 5 selects row 3, and
        // removing the only row leaves -1, so nothing is selected.
        row = Math.min(row, getCoordinates().size() - 1);
        if (row >= 0) {
            table.getSelectionModel().clearAndSelect(row, table.getColumns().getFirst());
        }

        if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
            MainPanel.getInstance().convertGraphToTableFx();
        } else {
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
        }
        table.requestFocus();
    }

    /**
     * Only sets the flag, so many calls before the next timer tick cause a single rebuild.
     */
    public void refresh() {
        refresh = true;
    }

    /**
     * Replaces the graph's coordinates and labels with the rows read from a CSV file. The file is
     * read three times: once for the separator, once to count fields and find a header, and then
     * for the data.
     */
    public void openFileFx(File file, Graph graph, boolean isLive) throws FileNotFoundException {
        Log.info("Importing coordinates: " + file);
        Log.info("graph: " + graph.toString());

        ArrayList<Number[]> coordinates = graph.drawAttributes.coords;
        // Clears the lists in place, so anything holding this list sees the new rows.
        coordinates.clear();
        graph.clearLabels();

        // DrawAttributes of the graph must be set to table mode before calling this function
        DrawAttributes drawAttributes = graph.drawAttributes;

        // ignoredRows counts lines that failed to parse. errorMsg, errorRow and errorCol keep the
        // field text and position of the first failure, since they change only while ignoredRows
        // is 0.
        int ignoredRows = 0;
        String errorMsg = "";
        int errorRow = 0;
        int errorCol = 0;
        int fileCols = 0;
        boolean hasHeader = false;

        Scanner scanner = new Scanner(file);
        char csvSeparator = ',';

        // Semicolon wins over tab and tab over comma; a first line with none of them throws. An
        // empty file passes and keeps the comma.
        if (scanner.hasNextLine()) {
            String firstLineStr = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
            scanner.close();

            if (firstLineStr.indexOf(';') != -1) {
                csvSeparator = ';';
            } else if (firstLineStr.indexOf('\t') != -1) {
                csvSeparator = '\t';
            } else if (firstLineStr.indexOf(',') == -1) {
                throw new RuntimeException("Invalid csv file: Missing comma or tab separators.");
            }
        }

        scanner.close();
        // A fresh scanner reads the first line again to count its fields and to test for a header.
        scanner = new Scanner(file);
        if (scanner.hasNextLine()) {
            String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
            int indexOfComma;
            do {
                indexOfComma = s.indexOf(csvSeparator);
                String header;
                if (indexOfComma == -1) {
                    header = s.trim();
                } else {
                    header = s.substring(0, indexOfComma).trim();
                    s = s.substring(indexOfComma + 1);
                }

                // Only the first field is tested: "x,y,z" gives three columns and a header, while
                // "1,2,3" gives three columns and no header.
                if (fileCols == 0) {
                    try {
                        Util.createNumber(header);
                    } catch (NumberFormatException e) {
                        // Table has a header row
                        hasHeader = true;
                    }
                }
                fileCols++;
            } while (indexOfComma != -1);
        }

        boolean importGrids = false;
        if (hasHeader) {
            // The header line is counted in the error row number, and the scanner stays past it,
            // so data is read from the second line on.
            errorRow = 1;
        } else {
            // The scanner must be reset so that the first row is read as data
            scanner.close();
            // Reopened so that the first line, which holds data, is read again as a data row.
            scanner = new Scanner(file);

            // fileCols != 0 only when the file is not empty
            if (fileCols != 0) {
                //Rows or grid
                if (!(
                        drawAttributes.is2D() ||
                                (drawAttributes.is3D() && fileCols == 3) || // Three columns in 3D are taken as rows
                                drawAttributes.isTableLabel() ||
                                drawAttributes.isTableColorIndex()
                )) {
                    // Reached only for 3D graphs whose file has a number of columns other than
                    // three and no label or color index column; files with a header never get
                    // here, so they are always read as rows.
                    ButtonType grid = new ButtonType("Grid");
                    if (!isLive) {
                        // Live tables are always imported as rows
                        importGrids = grid == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "In this file, are the coordinates represented by each row or each grid?", new ButtonType("Row"), grid);
                    }
                }

                // Warn when the number of columns differs from the current graph type
                ArrayList<String> columnNames = getColumnNames(drawAttributes);
                // The column-count warning is shown only for row imports that are not live.
                if (!isLive && !importGrids && columnNames.size() != fileCols) {
                    String message = "There are " + fileCols + " columns in file but there are " + columnNames.size() + " columns available for current graph type.\n" +
                            "The coordinates will be imported anyways.";
                    Util.reportWarningAndWaitFx(message);
                }
            }
        }

        if (importGrids) {
            // The first line gives the y values from its second field on; each later line gives x
            // in its first field and then one z per field. E.g. "0,1,2" then "10,5,6" gives rows
            // with x, y, z of (10, 1, 5) and (10, 2, 6).
            Number[] firstRow = new Number[fileCols];
            boolean firstLine = true;
            while (scanner.hasNextLine()) {
                String line = "";
                try {
                    String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
                    line = s;
                    // Counts every line, blank ones included, up to the first failure, so errorRow
                    // points at the failing line.
                    if (ignoredRows == 0) {
                        errorRow++;
                    }
                    // Skips lines that are blank or hold nothing but separators.
                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) {
                        continue; // empty line
                    }

                    int indexOfComma;
                    int i = 0;
                    // A trailing separator lets the last field be cut out the same way as the
                    // others.
                    s += csvSeparator;
                    Number firstNumberOfThisRow = null;
                    while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols) {
                        String numStr = s.substring(0, indexOfComma).trim();
                        if (ignoredRows == 0) {
                            errorMsg = numStr;
                        }

                        if (firstLine) {
                            // The first field of the y line is never parsed. If the first line
                            // throws, firstLine stays true, so the next line is taken as the y
                            // line.
                            firstRow[i] = (i == 0 ? null : Util.createNumber(numStr));
                        } else {
                            // The first column of each row holds the x value of the row
                            if (i == 0) {
                                firstNumberOfThisRow = Util.createNumber(numStr);
                            } else {
                                // Puts x at slot 5, y at slot 6 and z at slot 7; the other slots
                                // stay null.
                                coordinates.add(new Number[]{null, null, null, null, null, firstNumberOfThisRow, firstRow[i], Util.createNumber(numStr), null});
                                if (drawAttributes.isTableLabel()) {
                                    graph.drawAttributes.labels.add("");
                                }
                            }
                        }

                        s = s.substring(indexOfComma + 1);
                        i++;
                    }

                    firstLine = false;
                } catch (NumberFormatException err) {
                    // The exception occurs when a line contains invalid Number or an "f(x)=" string.
                    ignoredRows++;
                    // The line is dropped and reading goes on; the summary after the loop reports
                    // the count.
                    Log.info("ImportRows Error: " + line);
                }
            }
        } else {
            // If the user chooses "import rows" and the file is actually a grid, there would be not enough coordinates in the result
            int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);
            while (scanner.hasNextLine()) {
                // Scanner.nextLine(): "Moves this {@code Scanner} past the current line and returns
                // the input that was skipped."
                String line = "";
                try {
                    String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
                    line = s;
                    if (ignoredRows == 0) {
                        errorRow++;
                    }
                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) {
                        continue; // empty line
                    }

                    // Up to 9 coordinates, plus an optional label column
                    Number[] newRow = new Number[9];
                    String label = "";

                    int indexOfComma;
                    int i = 0;
                    s += csvSeparator;
                    // Stops after fileCols fields or nine fields. E.g. for a plain 2D graph the
                    // map is {5, 6, -1, ...}, and "3,4" sets slot 5 to 3 and slot 6 to 4.
                    while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols && i < toColumnIndex.length) {
                        String numStr = s.substring(0, indexOfComma).trim();
                        if (ignoredRows == 0) { // we want the error message of the first error in the file
                            errorMsg = numStr;
                            // errorCol is 1-based, matching how the message shows positions.
                            errorCol = i + 1;
                        }


                        if (drawAttributes.isTableLabel() && (toColumnIndex[i] == LABEL_INDEX)) {
                            label = numStr;
                        } else {
                            if (toColumnIndex[i] != -1) {
                                newRow[toColumnIndex[i]] = Util.createNumber(numStr);
                            }
                        }
                        s = s.substring(indexOfComma + 1);
                        i++;
                    }

                    // A row is added only after all its fields parse, so a bad field drops the
                    // whole line along with its label.
                    coordinates.add(newRow);
                    if (drawAttributes.isTableLabel()) {
                        graph.drawAttributes.labels.add(label);
                    }
                } catch (NumberFormatException err) {
                    // The exception occurs when a line contains invalid Number or an "f(x)=" string.
                    ignoredRows++;
                    Log.info("ImportRows Error: " + line);
                }
            }
        }
        scanner.close();

        // With no rows at all, the import fails: with "no valid numbers" when no field was read,
        // or else with the first bad field's text.
        if (coordinates.isEmpty()) {
            if (errorMsg.isEmpty()) {
                String message = "Could not find any valid numbers in the file!";
                throw new RuntimeException(message);
            } else {
                String message = "The file contains invalid number:\n" + errorMsg;
                throw new RuntimeException(message);
            }
        }
        if (ignoredRows != 0) {
            // E.g. 2 bad lines and 10 good ones give "2 rows contained invalid numbers and were
            // not imported. 10 rows were imported successfully."
            String message = ignoredRows + " row" + (ignoredRows > 1 ? "s" : "") + " contained invalid numbers and " + (ignoredRows > 1 ? "were" : "was") + " not imported. ";
            message += coordinates.size() + " row" + (coordinates.size() > 1 ? "s were" : " was") + " imported successfully.\n";
            message += "First invalid number is at [row=" + errorRow + ", col=" + errorCol + "] with this value: ";
            message += (errorMsg.isEmpty() ? "empty" : errorMsg);
            Util.reportError(message);
        }

        // Only the current graph's live table gets its name updated.
        if (graph == (GraphManager.getInstance().getCurrentGraph())) {
            if (graph.drawAttributes.isLiveTable()) {
                graph.updateTableName();
            }
        }
    }

    public void exportCoordinatesFx() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
            return;
        }

        DrawAttributes drawAttributes = graph.drawAttributes;
        if (!drawAttributes.isGraph()) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, "The selected equation is not not a graph! Only graphs can be exported.\nPlease click on a graph equation then try again.");
            return;
        }

        // Returns null when the user cancels, in which case nothing is written.
        File file = MainPanel.getInstance().showFileChooserFx(true, "csv", "Comma Separated Values");
        if (file != null) {
            exportCoordinates(file);
        }
    }

    /**
     * Writes the column names, then the coordinates (and labels) of the current graph, a row
     * a line.
     */
    public void exportCoordinates(File file) {
        // Always exports the current graph; the file is overwritten.
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
        Log.info("Exporting coordinates..." + file);

        try (FileWriter out = new FileWriter(file)) {
            StringBuilder s;

            // Make Header
            s = new StringBuilder();
            boolean alreadyFoundZ = false;
            ArrayList<String> columnNames = getColumnNames(drawAttributes);

            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = columnNames.get(i);
                // Names equal to the first two entries of DrawAttributes.SPHERICAL are written as
                // theta and phi.
                if (columnName.equals(DrawAttributes.SPHERICAL[0])) {
                    columnName = "theta";
                } else if (columnName.equals(DrawAttributes.SPHERICAL[1])) {
                    columnName = "phi";
                } else if (columnName.equalsIgnoreCase("z") && !alreadyFoundZ && drawAttributes.isCylindrical()) {
                    columnName = "height";
                    alreadyFoundZ = true;
                }
                // The header is always comma-separated, whatever separator the file was imported
                // with.
                s.append(columnName).append(i < columnNames.size() - 1 ? "," : "");
            }
            out.write(s + "\n");

            // Make data
            ArrayList<Number[]> coordinates = getCoordinates();
            int[] toColumnIndex = getTableColumnToCoordinatesColumn(drawAttributes);

            for (int rowIndex = 0; rowIndex < coordinates.size(); rowIndex++) {
                Number[] row = coordinates.get(rowIndex);
                s = new StringBuilder();
                for (int i = 0; i < columnNames.size(); i++) {
                    // The label, in the last column, is appended after the coordinates; an empty
                    // cell stays an empty field, so each value keeps its column.
                    if (toColumnIndex[i] == LABEL_INDEX) {
                        break;
                    }
                    // Intersection rows are read by table column position, and other rows through
                    // the slot map.
                    Number val = row[drawAttributes.isDrawIntersection() ? i : toColumnIndex[i]];
                    // Each value is followed by a comma, so a row without a label ends with a
                    // trailing comma; e.g. x = 1 and y null give "1,,".
                    s.append(val == null ? "" : val).append(",");
                }
                if (drawAttributes.isTableLabel()) {
                    // The label comes from the current graph's labels at the same row index.
                    s.append(GraphManager.getInstance().getCurrentGraph().drawAttributes.labels.get(rowIndex));
                }
                out.write(s + "\n");
            }
        } catch (Exception e) {
            // Errors are reported, and try-with-resources closes the writer on both paths.
            Util.reportError(e);
        }
    }


    public void importCoordinatesFx() {
        try {
            Graph graph = GraphManager.getInstance().getCurrentGraph();
            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
                return;
            }
            if (!graph.drawAttributes.isGraph()) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, "Cannot import coordinates in this graph type.\n" +
                        "Please change the graph type to either 2D or 3D then try again.");
                return;
            }

            // Show file chooser
            List<File> files = MainPanel.getInstance().showFileChooserMultiFx("csv", "Comma Separated Values");
            if (files == null) {
                return;
            }

            // Stop the live table refresh and wait for its thread to end
            graph.drawAttributes.liveTableFile = null;
            if (graph.isLiveTableThreadRunning()) {
                // Checks once a second and shuts down once the thread has stopped.
                // awaitTermination blocks the calling thread for up to 30 seconds while it waits.
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

                scheduler.scheduleAtFixedRate(() -> {
                    if (!graph.isLiveTableThreadRunning()) {
                        scheduler.shutdown();
                    }
                }, 0, 1, TimeUnit.SECONDS);

                if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                    Log.info("Timed out while waiting for live table.");
                }
            }


            ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().eqPanels;
            // i tracks the panel being filled; each file after the first gets a new equation
            // inserted after the previous panel, and i then points at it.
            int i = eqPanels.indexOf(GraphManager.getInstance().getCurrentEqPanel());
            EquationPanel newPanel = GraphManager.getInstance().getCurrentEqPanel();
            boolean isFirstFile = true;
            for (File file : files) {
                if (!isFirstFile) {
                    MainPanel.getInstance().insertEquation("", newPanel, false);
                    i += 1;
                    newPanel = eqPanels.get(i);
                }

                newPanel.setEqText(1, "[" + file.getName() + "]");
                Graph newGraph = GraphManager.getInstance().get(newPanel);
                DrawAttributes drawAttributes = newGraph.drawAttributes;
                if (!drawAttributes.isTable()) {
                    // Switches the new graph to table mode, which openFileFx requires.
                    drawAttributes.switchTableAttributes(true, false);
                }
                // Called with isLive false, so the row or grid question can be asked for each
                // file.
                openFileFx(file, newGraph, false);

                if (isFirstFile) {
                    // Only one rebuild is queued, after the first file, which goes into the graph
                    // that was current.
                    refresh();
                    isFirstFile = false;
                }
            }

            // With several files, zoomAll is not called and the redraw always recomputes; with one
            // file, the event depends on what zoomAll returns.
            if (files.size() > 1 || GraphManager.getInstance().zoomAll(graph)) {
                MainPanel.getInstance().draw(MainPanel.GraphEvent.Recompute);
            } else {
                MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
            }

        } catch (Throwable e) {
            // Catching Throwable also catches the RuntimeExceptions that openFileFx throws for
            // files it cannot read.
            Util.reportError(e);
        }
    }

    public void importCoordinatesLiveFx() {
        try {
            Graph graph = GraphManager.getInstance().getCurrentGraph();
            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
                return;
            }

            // Getting the file
            File file = MainPanel.getInstance().showFileChooserFx(false, "csv", "Comma Separated Values");
            if (file != null) {
                DrawAttributes drawAttributes = graph.drawAttributes;

                if (!drawAttributes.isTable()) {
                    drawAttributes.switchTableAttributes(true, false);
                }

                // Setting up the live file
                drawAttributes.liveTableFile = file;

                openFileFx(file, graph, false);
                // Draws the graph once its rows are loaded.
                graph.draw();
            }
        } catch (CancelException e) {
            Log.info("Cancelled.");
        } catch (Exception e) {
            Log.exception(e);
            Util.reportError(e);
        }
    }

    /**
     * Selects the row whose point is nearest to (pX, pY, pZ) by squared distance. In 2D, a pZ
     * equal to zero ends the search with no selection.
     */
    public void selectRowFx(Number pX, Number pY, Number pZ) {
        boolean is3D = GraphManager.getInstance().getCurrentGraph().drawAttributes.is3D();
        MathLib<Number> math = Evaluator.getInstance().getMath();
        if (!is3D) {
            if (math.compare(pZ, math.zero()) == 0) {
                return;
            }
        }

        ArrayList<Number[]> coordinates = getCoordinates();
        // Holds the smallest squared distance found so far, compared as a double.
        double distance = Double.MAX_VALUE;
        int resultRow = -1;

        for (int i = 0; i < coordinates.size(); i++) {
            final Number x, y, z;
            // Intersection rows keep x, y, z in slots 0 to 2; other rows use the Graph index
            // constants.
            if (GraphManager.getInstance().getCurrentGraph().drawAttributes.isDrawIntersection()) {
                x = coordinates.get(i)[0];
                y = coordinates.get(i)[1];
                z = coordinates.get(i)[2];
            } else {
                x = coordinates.get(i)[Graph.INDEX_X];
                y = coordinates.get(i)[Graph.INDEX_Y];
                z = coordinates.get(i)[Graph.INDEX_Z];
            }

            // Rows missing a needed value are passed over; z is needed only in 3D.
            if (x == null || y == null || (is3D && (z == null))) {
                continue;
            }

            Number two = math.createNumber(2.0);
            Number dx = math.pow(math.subtract(x, pX), two);
            Number dy = math.pow(math.subtract(y, pY), two);
            // In 2D the rows may have no z, so only x and y count.
            Number dz = is3D ? math.pow(math.subtract(z, pZ), two) : math.zero();

            double distance_i = dx.doubleValue() + dy.doubleValue() + dz.doubleValue();

            // Strict less-than keeps the earlier row on ties. E.g. for (0, 0), rows (3, 4) and (1,
            // 1) give 25 and 2, so the (1, 1) row wins.
            if (distance_i < distance) {
                distance = distance_i;
                resultRow = i;
            }

        }

        if (resultRow != -1) {
            MainPanel.getInstance().table.getSelectionModel().clearAndSelect(resultRow);
            MainPanel.getInstance().table.scrollTo(resultRow);
            MainPanel.getInstance().table.requestFocus();
        }
    }

    public void rowSelectedFx(Object[] row) {
        if (row == null) {
            return;
        }

        try {
            DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;

            // n leaves out the label slot. A ten-slot row reads x, y, z through the Graph index
            // constants, and shorter intersection rows read slots 0 to 2.
            int n = drawAttributes.isTableLabel() ? row.length - 1 : row.length;

            final Number x, y;
            Number z = null;
            if (n > 3) {
                x = (Number) row[Graph.INDEX_X];
                y = (Number) row[Graph.INDEX_Y];
                if (drawAttributes.is3D()) {
                    z = (Number) row[Graph.INDEX_Z];
                }
            } else {
                x = (Number) row[0];
                y = (Number) row[1];
                if (drawAttributes.is3D()) {
                    z = (Number) row[2];
                }
            }
            boolean is2D = drawAttributes.is2D();


            TextArea resultTextArea = MainPanel.getInstance().resultTextArea;

            // A row missing a value clears the result text and hides the trace sphere, either for
            // 3D point tables or for any graph that is not a table.
            if (x == null || y == null || (z == null && !is2D)) {
                if (drawAttributes.isTable()) {
                    if (drawAttributes.isDrawPoints() && !is2D) {
                        Axis3D.instance.setTraceSphereVisible(false);
                    }
                } else {
                    Axis3D.instance.setTraceSphereVisible(false);
                }
                resultTextArea.setText("");
                return;
            }


            // Points go through the active axis's toAxisCoordinate, one axis at a time, before the
            // trace is placed.
            Axis axis = is2D ? Axis2D.instance : Axis3D.instance;
            AxisAttributes axisAtt = axis.getAxisAttributes();
            // Draw trace
            Point3D p = new Point3D(
                    axisAtt.toAxisCoordinate(0, x).doubleValue(),
                    axisAtt.toAxisCoordinate(1, y).doubleValue(),
                    is2D ? 0 : axisAtt.toAxisCoordinate(2, z).doubleValue());
            // The trace sphere is drawn as selected only when neither surfaces nor planes are
            // drawn.
            boolean isSphereSelected = !drawAttributes.isDrawSurface() && !drawAttributes.isDrawPlanes();
            if (!is2D) {
                Axis3D.instance.drawTraceSphere(isSphereSelected, p);
            }
            MainPanel.getInstance().displayCoordinatesResult(x, y, (is2D ? null : z));
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Appends one row to the coordinate list, the view items and, for labelled tables, the labels,
     * so the three lists keep the same length. newRow must have at least nine slots for the copy.
     */
    private void addNewRowFx(Number[] newRow) {
        getCoordinates().add(newRow);

        Object[] viewRow = new Object[10];

        System.arraycopy(newRow, 0, viewRow, 0, 9);
        MainPanel.getInstance().table.getItems().add(viewRow);
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel()) {
            currentGraph.drawAttributes.labels.add("");
        }
    }

    /**
     * Inserts at the same index in all three lists, so rows below it shift down by one together.
     */
    private void addNewRowFx(int row, Number[] newRow) {
        getCoordinates().add(row, newRow);

        Object[] viewRow = new Object[10];
        System.arraycopy(newRow, 0, viewRow, 0, 9);

        MainPanel.getInstance().table.getItems().add(row, viewRow);
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel()) {
            currentGraph.drawAttributes.labels.add(row, "");
        }
    }

    /**
     * Removes the row from the coordinates and from the view. A label is removed only when the
     * labels list exists and reaches that index.
     */
    private void removeRowFx(int row) {
        getCoordinates().remove(row);
        MainPanel.getInstance().table.getItems().remove(row);
        ArrayList<String> labels = GraphManager.getInstance().getCurrentGraph().drawAttributes.labels;
        if (labels != null) {
            if (row < labels.size()) {
                labels.remove(row);
            }
        }
    }

}
