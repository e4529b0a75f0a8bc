package jetbrains.datalore.platform.services.computation.model.table;

import java.util.List;

/**
 * A window of a table as text: the header rows of the columns, the header columns of the rows and
 * the cells, row by row.
 */
public class TableData {
  private final List<List<String>> myColumnNames;
  private final List<List<String>> myRowNames;
  private final List<List<String>> myData;

  /**
   * The three lists are stored as given, not copied, so a caller changing them changes this table.
   */
  public TableData(List<List<String>> columnNames, List<List<String>> rowNames, List<List<String>> data) {
    myColumnNames = columnNames;
    myRowNames = rowNames;
    myData = data;
  }

  public List<List<String>> getColumnNames() {
    return myColumnNames;
  }

  public List<List<String>> getRowNames() {
    return myRowNames;
  }

  public List<List<String>> getData() {
    return myData;
  }
}
