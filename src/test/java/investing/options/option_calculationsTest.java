/*
 * Checks option_calculations against hand-worked cases: protective-put picks from a small chain,
 * cash needs, net premiums, gains at one end price, grid, sampled and weighted trade statistics, a
 * simulated trade's CSV, and Black-Scholes and normal probabilities. The helpers fill the many
 * trailing leg arguments with empty order types and zeros. Tests with random draws check only
 * ranges, relations or wide tolerances.
 */
package investing.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class option_calculationsTest {

  // A sold at-the-money call with no premium and no shares costs, on average, its expected payoff
  // 100 × stdev × √days / √(2π): 79.79 for a daily stdev of 1 over 4 days.
  private static final double ATM_CALL_PAYOFF = 100.0d * 2.0d / Math.sqrt(2.0d * Math.PI);

  /**
   * Day and Hour set the expiration, so rows can share a day at different times or fall on another
   * day; every row has underlying last price 52.
   */
  private static void addOption(TAspectDriver Driver, String Symbol, String PutCall, int Day, int Hour,
                                double StrikePrice, double Bidprice, double Askprice) {
    Hashtable Record = new Hashtable();
    Record.put("Symbol", Symbol);
    Record.put("putCall", PutCall);
    Record.put("expirationDate", new GregorianCalendar(2027, 0, Day, Hour, 0).getTime());
    Record.put("Underlyinglast", 52.0d);
    Record.put("strikePrice", StrikePrice);
    Record.put("bidprice", Bidprice);
    Record.put("askprice", Askprice);
    Driver.addRecord(Record);
  }

  /**
   * Passes empty order types and zero prices and counts for the three further legs, so only the
   * first leg and the shares trade.
   */
  private static double[] tradeGain(int UnderlyingShares, double StartPrice, double EndPrice, String OrderType,
                                    String OptionType, double StrikePrice, double Premium1, double Premium2,
                                    int Shares, StringBuilder Details) {
    return option_calculations.calculateTradeGain(UnderlyingShares, StartPrice, EndPrice, OrderType, OptionType,
        StrikePrice, Premium1, Premium2, Shares, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0,
        false, Details);
  }

  /**
   * Fixes start price 50, option type C, equal open and close premiums and a count of 1, for a
   * single call leg.
   */
  private static double[] tradeStats2(double EndPrice, double Stdev, int Days, int Trials, int UnderlyingShares,
                                      String OrderType, double StrikePrice, double Premium) {
    return option_calculations.calculateTradeStats2(EndPrice, Stdev, Days, Trials, UnderlyingShares, 50.0d,
        OrderType, "C", StrikePrice, Premium, Premium, 1, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0,
        "", "", 0, 0, 0, 0, "", false, 0.0d);
  }

  /**
   * Mean 0, daily stdev 1 over 4 days and 0 trials; the cases below expect the 44 to 57 price grid
   * rather than random draws.
   */
  private static double[] tradeStats3(int UnderlyingShares, String OrderType, double StrikePrice, double Premium) {
    return option_calculations.calculateTradeStats3(0.0d, 1.0d, 4, 0, UnderlyingShares, 50.0d,
        OrderType, "C", StrikePrice, Premium, Premium, 1, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0,
        "", "", 0, 0, 0, 0, "", false, 0.0d);
  }

  @Test
  void protectivePutForAPutRow() {
    TAspectDriver Driver = new TAspectDriver();
    addOption(Driver, "P50", "PUT", 15, 16, 50.0d, 2.00d, 2.10d);
    addOption(Driver, "P48", "put", 15, 16, 48.0d, 0.90d, 1.00d);
    // Row 1 is spelled "put" in lower case and is still picked, so the put/call match ignores
    // case.
    assertEquals("1|P48|48.00|1.00|4900.00|100.00|100.00|0.02", option_calculations.getProtectivePut(Driver, 0, 0.05d));
  }

  @Test
  void protectivePutRules() {
    TAspectDriver Driver = new TAspectDriver();
    addOption(Driver, "P50", "PUT", 15, 16, 50.0d, 2.00d, 2.10d);
    addOption(Driver, "P48", "PUT", 15, 16, 48.0d, 0.90d, 1.00d);
    // same day at another time, and a larger bid-minus-ask: wins
    addOption(Driver, "P47", "PUT", 15, 9, 47.0d, 0.60d, 0.70d);
    // another day: would win on value, but never matches
    addOption(Driver, "P48.5", "PUT", 16, 16, 48.5d, 0.05d, 0.10d);
    addOption(Driver, "C52", "CALL", 15, 16, 52.0d, 1.50d, 1.60d);
    // The result is pipe-separated and starts with the picked row index and its symbol, strike and
    // ask.
    assertEquals("2|P47|47.00|0.70|4870.00|130.00|170.00|0.03", option_calculations.getProtectivePut(Driver, 0, 0.05d));
    // the Ratio cut drops the put at 47 (ratio 0.035)
    assertEquals("1|P48|48.00|1.00|4900.00|100.00|100.00|0.02", option_calculations.getProtectivePut(Driver, 0, 0.025d));
    // No candidate passes a cut of 0.01, giving index -1 and zeros in every numeric field.
    assertEquals("-1||0.00|0.00|0.00|0.00|0.00|0.00", option_calculations.getProtectivePut(Driver, 0, 0.01d));
    // the call row is measured against Underlyinglast 52; the put at 50 has a negative value
    assertEquals("2|P47|47.00|0.70|5200.00|80.00|420.00|0.08", option_calculations.getProtectivePut(Driver, 4, 0.10d));
  }

  @Test
  void cashRequirements() {
    // A sold put needs the strike cost less the premium: 4500 - 120 = 4380.
    assertEquals(4380.0d, option_calculations.cashRequired(50.0d, "S", "P", 45.0d, 120.0d));
    // Lower-case codes are accepted; a bought option needs only its premium.
    assertEquals(120.0d, option_calculations.cashRequired(50.0d, "b", "p", 45.0d, 120.0d));
    // Full words work too; a sold call needs 100 shares at the spot 50 less the premium: 5000 -
    // 150.
    assertEquals(4850.0d, option_calculations.cashRequired(50.0d, "Sell", "Call", 52.0d, 150.0d));
    // An unknown order type gives -1, while an unknown option type gives 0.
    assertEquals(-1.0d, option_calculations.cashRequired(50.0d, "X", "C", 52.0d, 150.0d));
    assertEquals(0.0d, option_calculations.cashRequired(50.0d, "S", "X", 52.0d, 150.0d));
    assertEquals(4380.0d, option_calculations.amountRequiredToCover(50.0d, "S", "P", 45.0d, 120.0d, "", "", 0, 0));
    // The bought put at 40 adds its 50 cost: 4380 + 50 = 4430.
    assertEquals(4430.0d, option_calculations.amountRequiredToCover(50.0d, "S", "P", 45.0d, 120.0d, "B", "P", 40.0d, 50.0d));
    // An empty first order type drops that leg, leaving only the 50 of the bought put.
    assertEquals(50.0d, option_calculations.amountRequiredToCover(50.0d, "", "P", 45.0d, 120.0d, "B", "P", 40.0d, 50.0d));
  }

  @Test
  void netPremium() {
    // A bought and a sold leg net to a debit of 0.725, while a lone sold leg gives its bid 0.40
    // and an empty order type gives 0.
    assertEquals(-0.725d, option_calculations.calculateNetPremium("B", 1.00d, 1.20d, 1, "S", 0.40d, 0.50d, 1,
        "", 0, 0, 0, "", 0, 0, 0), 1e-9);
    assertEquals(0.40d, option_calculations.calculateNetPremium("S", 0.40d, 0.50d, 1, "", 0, 0, 0,
        "", 0, 0, 0, "", 0, 0, 0), 1e-9);
    assertEquals(0.0d, option_calculations.calculateNetPremium("", 0.40d, 0.50d, 1, "", 0, 0, 0,
        "", 0, 0, 0, "", 0, 0, 0), 1e-9);
    // The overload taking three codes and three prices per leg gives the same net for the same two
    // legs.
    assertEquals(-0.725d, option_calculations.calculateNetPremium(
        "A", "B", "P", 45.0d, 50.0d, 1, 1.00d, 1.20d, 1.10d,
        "B", "S", "P", 40.0d, 50.0d, 1, 0.40d, 0.50d, 0.45d,
        "", "", "", 0, 0, 0, 0, 0, 0,
        "", "", "", 0, 0, 0, 0, 0, 0), 1e-9);
  }

  @Test
  void coveredCallDeliveredAtExpiration() {
    StringBuilder Details = new StringBuilder();
    // At 55 the call is assigned: the shares go at 52, 200 over cost, and with the 150 premium
    // that makes 350 and no shares left.
    assertArrayEquals(new double[] {350.0d, 0.0d}, tradeGain(100, 50.0d, 55.0d, "S", "C", 52.0d, 150.0d, 160.0d, 100, Details));
    assertEquals("50.00,55.00,100.00,0.00,5000,0,0.00,5350.00,150.00,350.00", Details.toString());
    // At 51 the call expires, leaving 100 of share gain plus the 150 premium with the shares kept;
    // Details now holds a second row after a "\r\n".
    tradeGain(100, 50.0d, 51.0d, "S", "C", 52.0d, 150.0d, 160.0d, 100, Details);
    assertEquals("50.00,51.00,100.00,100.00,5000,5100,0.00,150.00,150.00,250.00", Details.toString().split("\r\n")[1]);
  }

  @Test
  void tradeGainSharesAndErrors() {
    // a bought put with no shares buys 100 at 45 and delivers them at 50, less its ask of 120
    assertArrayEquals(new double[] {380.0d, 0.0d}, tradeGain(0, 50.0d, 45.0d, "B", "P", 50.0d, 100.0d, 120.0d, 100, null));
    // a sold put assigned on 100 held shares: the 100 above the cap are sold at the end price
    assertArrayEquals(new double[] {-880.0d, 100.0d}, tradeGain(100, 50.0d, 45.0d, "S", "P", 50.0d, 120.0d, 130.0d, 100, null));
    assertArrayEquals(new double[] {-1.0d, 0.0d}, tradeGain(100, 50.0d, 45.0d, "X", "P", 50.0d, 120.0d, 130.0d, 100, null));
    // an option type that is neither P nor C leaves the shares alone
    assertArrayEquals(new double[] {620.0d, 100.0d}, tradeGain(100, 50.0d, 55.0d, "S", "X", 50.0d, 120.0d, 130.0d, 100, null));
  }

  @Test
  void closedTradeSettlesInCash() {
    double[] Result = option_calculations.calculateClosedTradeGain(100, 50.0d, 47.0d, "S", "P", 50.0d, 120.0d, 130.0d, 100,
        "B", "C", 52.0d, 40.0d, 50.0d, 100, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0, false);
    // shares -300, sold put +120 - 300, bought call out of the money -50
    assertArrayEquals(new double[] {-530.0d, 100.0d}, Result);
    // The bought call at 52 for 50 ends 300 in the money, netting 250, and the sold put at 50
    // expires, keeping 120: 370.
    Result = option_calculations.calculateClosedTradeGain(0, 50.0d, 55.0d, "B", "C", 52.0d, 40.0d, 50.0d, 100,
        "S", "P", 50.0d, 120.0d, 130.0d, 100, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0, false);
    assertArrayEquals(new double[] {370.0d, 0.0d}, Result);
  }

  @Test
  void monteCarloTradeStats() {
    // Draws 500 prices, so only the field count and relations that hold for any draws are checked.
    String[] Fields = option_calculations.calculateTradeStats(1.0d, 0.0d, 4, 500, 100, 50.0d, "S", "C", 52.0d,
        150.0d, 160.0d, 100, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0).split(",");
    assertEquals(12, Fields.length);
    assertEquals(Fields[4].trim(), Fields[4]);
    double[] Values = new double[12];
    for (int i = 0; i < 12; i++) {
      Values[i] = Double.parseDouble(Fields[i]);
    }
    // Fields 0 and 1 sum to 1, field 5 is the covered call's 350 cap, and field 10 equals 8 plus 9
    // up to two-decimal rounding.
    assertEquals(1.0d, Values[0] + Values[1], 1e-9);
    assertEquals(350.0d, Values[5]);
    assertTrue(Values[4] >= 0.0d && Values[4] <= Values[5]);
    assertTrue(Values[7] <= Values[6] && Values[6] <= 0.0d);
    assertEquals(Values[10], Values[8] + Values[9], 0.011d);
  }

  @Test
  void gridTradeStats() {
    // grid 44 to 57 in 0.5 steps; a covered call at 52 for 150 wins from 49 up
    double[] Result = tradeStats2(-1.0d, 2.0d, 1, 0, 100, "S", 52.0d, 150.0d);
    // At or above 52 the gain is 200 + 150 = 350; at 44 the shares lose 600, so -450.
    assertEquals(350.0d, Result[1]);
    assertEquals(-450.0d, Result[2]);
    // (57 - 44) / 0.5 + 1 = 27 grid prices, of which 49 to 57 are 17.
    assertEquals(17.0d / 27.0d, Result[3], 1e-12);
    assertEquals(1.0d - 17.0d / 27.0d, Result[4], 1e-12);
  }

  @Test
  void sampledTradeStatsPriceASoldCall() {
    // No shares and a zero premium leave only the sold call's payoff, and 10000 draws with stdev 2
    // should land within 8 of 79.79.
    double[] Result = tradeStats2(0.0d, 1.0d, 4, 10000, 0, "S", 50.0d, 0.0d);
    assertEquals(ATM_CALL_PAYOFF, -Result[0], 8.0d);
    assertEquals(0.0d, Result[1]);
    assertTrue(Result[2] < -500.0d);
    // the plain average per distinct drawn price weighs the rare deep losses like the rest
    assertTrue(Result[5] < -ATM_CALL_PAYOFF);
  }

  @Test
  void weightedTradeStats() {
    // With an empty order type, 100 shares centred at 50 average a gain near 0.
    assertEquals(0.0d, tradeStats3(100, "", 0.0d, 0.0d)[0], 1.0d);
    assertEquals(ATM_CALL_PAYOFF, -tradeStats3(0, "S", 50.0d, 0.0d)[0], 1.5d);
    // grid 44 to 57: wins 50 to 300 and eleven of 350, losses -450 to 0 in steps of 50
    double[] Result = tradeStats3(100, "S", 52.0d, 150.0d);
    assertTrue(Result[8] > 0.0d && Result[8] <= 350.0d);
    assertTrue(Result[9] >= -450.0d && Result[9] <= 0.0d);
    assertEquals(97.81d, Result[10], 0.01d);
    assertEquals(143.61d, Result[11], 0.01d);
    assertEquals(17.0d / 27.0d, Result[3], 1e-12);
  }

  @Test
  void simulatedCallsWriteTheirCsv() throws Exception {
    // Fixed Windows path; deleted before the run so an old file can't pass, and again after
    // reading.
    File Csv = new File("c:\\aspect7\\temporary_files\\simulatetradetest.csv");
    Csv.delete();
    double[] Result = option_calculations.simulateTrade(0.0d, 1.0d, 4, 40, 100, 50.0d, "S", "C", 52.0d, 150.0d, 1,
        "", "", 0, 0, 0, "", "", 0, 0, 0, "", "", 0, 0, 0, "test", false, 0.0d, "absolute", 2.0d, 4, false);
    assertTrue(Result[1] >= Result[0] && Result[0] >= Result[2]);
    List<String> Lines = Files.readAllLines(Csv.toPath());
    Csv.delete();
    assertEquals("End Price,Count,Total Gain,Count Assignments,Count Calls,Call Premium", Lines.get(0));
    HashSet<String> EndPrices = new HashSet<String>();
    int Trials = 0;
    for (int i = 1; i < Lines.size(); i++) {
      String[] Fields = Lines.get(i).split(",");
      // Each end price appears on one row only, and the counts add up to the 40 trials.
      assertTrue(EndPrices.add(Fields[0]));
      Trials = Trials + Integer.parseInt(Fields[1]);
    }
    assertEquals(40, Trials);
  }

  @Test
  void blackScholesAndNormCdf() {
    // An at-the-money call over one year at volatility 0.2 with no rates is near the 0.4 × S × σ√T
    // estimate, here 8.
    assertEquals(7.97d, option_calculations.calculateOptionPrice1(100.0d, "C", 365, 100.0d, 0.2d, 0.0d, 0.0d), 0.01d);
    double Call = option_calculations.calculateOptionPrice1(52.0d, "C", 30, 50.0d, 0.3d, 0.01d, 0.04d);
    double Put = option_calculations.calculateOptionPrice1(52.0d, "p", 30, 50.0d, 0.3d, 0.01d, 0.04d);
    double Time = 30.0d / 365.0d;
    // Put-call parity with dividend yield 0.01 on the spot and rate 0.04 on the strike over 30/365
    // years; the lower-case "p" is accepted.
    assertEquals(50.0d * Math.exp(-0.01d * Time) - 52.0d * Math.exp(-0.04d * Time), Call - Put, 1e-9);
    assertThrows(IllegalArgumentException.class,
        () -> option_calculations.calculateOptionPrice1(52.0d, "X", 30, 50.0d, 0.3d, 0.0d, 0.04d));
    assertEquals(0.5d, option_calculations.normCDF(0.0d), 1e-6);
    assertEquals(1.0d, option_calculations.normCDF(1.3d) + option_calculations.normCDF(-1.3d), 1e-12);
    assertEquals(0.8413d, option_calculations.normCDF(1.0d), 1e-4);
  }

  @Test
  void probabilityOfOccurrence() {
    // 48 to 52 lies one standard deviation, 1 × √4 = 2, either side of 50 and holds 0.6827; the
    // test expects a quarter of that.
    assertEquals(0.6827d / 4.0d, option_calculations.ProbabilityOfOccurrence(0.0d, 1.0d, 50.0d, 4, 48.0d, 52.0d), 1e-4);
  }
}
