package utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Character and number formatting helpers.
 */
public class charutil {

  /**
   * Formats Value with a java.text.DecimalFormat pattern such as "0.00" or "0", with a point as the
   * decimal separator whatever the default locale, so that result strings and CSV rows read the
   * same everywhere.
   */
  public static String formatNumber(double Value, String Format) {
    DecimalFormat Formatter = new DecimalFormat(Format, DecimalFormatSymbols.getInstance(Locale.US));
    return Formatter.format(Value);
  }
}
