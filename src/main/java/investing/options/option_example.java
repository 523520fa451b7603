/*
 * Builds a five-row option chain in a TAspectDriver and prints what option_calculations gives for
 * it, then for a covered call of 100 shares bought at 50 with one call at 52 sold for 150. Rows
 * are read back by insertion index, so the order of the addOption calls fixes which rows are 0 and
 * 4.
 */
package investing.options;

import drivers.aspect.TAspectDriver;

import java.util.GregorianCalendar;
import java.util.Hashtable;

import utility.charutil;

/**
 * A short run of the library: a protective put picked from a small chain, then a covered call
 * (100 shares bought at 50, one call at 52 sold for 150) valued and priced.
 */
public class option_example {

  /**
   * Every row expires on the same day with only the hour varying, and every row carries the same
   * underlying last price of 52.
   */
  private static void addOption(TAspectDriver Driver, String Symbol, String PutCall, int Hour,
                                double StrikePrice, double Bidprice, double Askprice) {
    Hashtable Record = new Hashtable();
    Record.put("Symbol", Symbol);
    Record.put("putCall", PutCall);
    Record.put("expirationDate", new GregorianCalendar(2027, 0, 15, Hour, 0).getTime());
    Record.put("Underlyinglast", 52.0d);
    Record.put("strikePrice", StrikePrice);
    Record.put("bidprice", Bidprice);
    Record.put("askprice", Askprice);
    Driver.addRecord(Record);
  }

  /**
   * Prints what each job gives for the chain and the covered call.
   */
  public static void main(String[] args) {
    TAspectDriver Driver = new TAspectDriver();
    addOption(Driver, "XYZ 270115P50", "PUT", 16, 50.0d, 2.00d, 2.10d);
    addOption(Driver, "XYZ 270115P48", "PUT", 16, 48.0d, 0.90d, 1.00d);
    addOption(Driver, "XYZ 270115P47", "PUT", 9, 47.0d, 0.60d, 0.70d);
    addOption(Driver, "XYZ 270115P45", "PUT", 12, 45.0d, 0.30d, 0.40d);
    // Row 4, the only call; its search is measured against the underlying price 52.
    addOption(Driver, "XYZ 270115C52", "CALL", 16, 52.0d, 1.50d, 1.60d);
    System.out.println("Protective put for the put at 50:  " + option_calculations.getProtectivePut(Driver, 0, 0.05d));
    System.out.println("Protective put for the call at 52: " + option_calculations.getProtectivePut(Driver, 4, 0.10d));

    // Empty order and option types leave the second leg out, so only the sold call counts.
    System.out.println("Cash to cover the covered call: " +
        option_calculations.amountRequiredToCover(50.0d, "S", "C", 52.0d, 150.0d, "", "", 0.0d, 0.0d));
    StringBuilder Details = new StringBuilder();
    // At 55 the call is assigned: the shares go at 52, 200 over cost, plus the 150 premium make
    // 350 with no shares left, and Details gets the matching CSV row.
    double[] GainShares = option_calculations.calculateTradeGain(100, 50.0d, 55.0d, "S", "C", 52.0d, 150.0d, 160.0d, 100,
        "", "", 0.0d, 0.0d, 0.0d, 0, "", "", 0.0d, 0.0d, 0.0d, 0, "", "", 0.0d, 0.0d, 0.0d, 0, false, Details);
    System.out.println("Gain at 55: " + charutil.formatNumber(GainShares[0], "0.00") +
        ", shares left: " + charutil.formatNumber(GainShares[1], "0"));
    System.out.println("CSV row: " + Details);
    double[] Stats = option_calculations.calculateTradeStats3(0.0d, 1.0d, 9, 0, 100, 50.0d, "S", "C", 52.0d, 150.0d, 160.0d, 1,
        "", "", 0.0d, 0.0d, 0.0d, 0, "", "", 0.0d, 0.0d, 0.0d, 0, "", "", 0.0d, 0.0d, 0.0d, 0, "", false, 0.0d);
    System.out.println("Weighted average gain over 9 days, daily stdev 1: " + charutil.formatNumber(Stats[0], "0.00"));
    System.out.println("Black-Scholes call at 52, spot 50, 30 days, volatility 0.3, rate 0.04: " +
        charutil.formatNumber(option_calculations.calculateOptionPrice1(52.0d, "C", 30, 50.0d, 0.3d, 0.0d, 0.04d), "0.0000"));
  }
}
