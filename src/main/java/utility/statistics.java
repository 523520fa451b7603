package utility;

import java.util.TreeMap;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Statistics over arrays of values and simulated end prices.
 */
public class statistics {

  /**
   * Population standard deviation of all values.
   */
  public static double stddev(double[] values) {
    return stddev(values, values.length);
  }

  /**
   * Population standard deviation of the first count values; 0 when count is 0.
   */
  public static double stddev(double[] values, int count) {
    if (count == 0) {
      return 0.0d;
    }
    double Sum = 0.0d;
    for (int i = 0; i < count; i++) {
      Sum = Sum + values[i];
    }
    double Mean = Sum / count;
    double SumSquares = 0.0d;
    for (int i = 0; i < count; i++) {
      SumSquares = SumSquares + ((values[i] - Mean) * (values[i] - Mean));
    }
    return Math.sqrt(SumSquares / count);
  }

  /**
   * Draws trials end prices, each StartPrice plus a sample of N(mean, stdev × √days) where mean is
   * the mean price change, and rounds each to the nearest 0.5. Returns one row per distinct price,
   * ascending: column 0 the price and column 3 its share of the trials in percent, so that the
   * rows sum to 100. Columns 1 and 2 stay 0.
   */
  public static double[][] calcStrikeProbabilities(double mean, double stdev, int days, int trials, double StartPrice) {
    NormalDistribution nd = new NormalDistribution(mean, stdev * Math.pow(days, 0.5));
    TreeMap<Double, Integer> Counts = new TreeMap<Double, Integer>();
    for (int i = 0; i < trials; i++) {
      double EndPrice = Math.round((StartPrice + nd.sample()) * 2.0d) / 2.0d;
      Integer Count = Counts.get(EndPrice);
      Counts.put(EndPrice, (Count == null ? 1 : Count + 1));
    }
    double[][] Strikes = new double[Counts.size()][4];
    int Row = 0;
    for (Double EndPrice : Counts.keySet()) {
      Strikes[Row][0] = EndPrice;
      Strikes[Row][3] = Counts.get(EndPrice) * 100.0d / trials;
      Row++;
    }
    return Strikes;
  }
}
