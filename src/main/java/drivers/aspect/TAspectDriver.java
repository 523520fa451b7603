package drivers.aspect;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An option chain held in memory: rows of named fields, such as "putCall", "expirationDate",
 * "Underlyinglast", "strikePrice", "bidprice", "askprice" and "Symbol", read by row index.
 */
public class TAspectDriver {
  private ArrayList<Hashtable> Records = new ArrayList<Hashtable>();

  /**
   * Adds one row, given as field name to value.
   */
  public void addRecord(Hashtable Record) {
    Records.add(Record);
  }

  /**
   * Number of rows held.
   */
  public int getAbsoluteRecordCount() {
    return Records.size();
  }

  /**
   * Value of the field FieldName in row index, or null when the row has no such field.
   */
  public Object getFieldAbsolute(String FieldName, int index) {
    return Records.get(index).get(FieldName);
  }
}
