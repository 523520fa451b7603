/*
 * Static calculations for option trades: choosing a hedging put from records read through a
 * driver, the cash and net premium for up to four legs, the gain at one expiration price,
 * statistics over many end prices, a simulation of repeatedly sold calls, and Black-Scholes
 * pricing. The gain path is layered. calcOptionGain settles one leg against a running cash and
 * share balance, and calculateTradeGain chains it over the legs and then adds calculateNetPremium.
 * calculateClosedTradeGain is a cash-only alternative that never moves shares.
 * calculateTradeStats, calculateTradeStats2 and calculateTradeStats3 evaluate calculateTradeGain
 * (the last two also calculateClosedTradeGain) at each simulated or tabled end price and aggregate
 * the results, while simulateTrade loops over calculateTradeGain and calculateTradeStats2. The
 * class has no static fields, so calls share no state beyond the driver and StringBuilder passed
 * in, and TSimulateTradeResult only carries simulateTrade's per-price tallies.
 */
package investing.options;

import drivers.aspect.TAspectDriver;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.commons.math3.distribution.NormalDistribution;

import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.statistics;

public class option_calculations {

  /**
   * Reads the record at index, then scans every record through the driver for a put expiring on
   * the same calendar day that could hedge it, and returns the best one as eight pipe-separated
   * fields: index, symbol, strike, ask, denominator, value, numerator and ratio, with numbers to
   * two decimals. A candidate needs a positive ask and a cost ratio no greater than Ratio. Among
   * those, the largest positive contract bid minus contract ask wins, and the earliest record is
   * kept on ties. With no match the index is -1, the symbol empty and every number 0.00.
   */
  public static String getProtectivePut(TAspectDriver driver, int index, double Ratio) {
            String PutCall = (String)driver.getFieldAbsolute("putCall", index);
            Date ExpirationDate = (Date)driver.getFieldAbsolute("expirationDate", index);
            double Underlyinglast = (Double)driver.getFieldAbsolute("Underlyinglast", index);

            // Truncating the expiration to midnight in the default time zone makes expirations
            // that differ only in time of day compare equal. TargetDate is taken from the calendar
            // before the calendar is reused for each candidate, so later setTime calls do not
            // change it.
            GregorianCalendar ExpirationCal = new GregorianCalendar();
            ExpirationCal.setTime(ExpirationDate);
            ExpirationCal.set(Calendar.HOUR_OF_DAY, 0);
            ExpirationCal.set(Calendar.MINUTE, 0);
            ExpirationCal.set(Calendar.SECOND, 0);
            ExpirationCal.set(Calendar.MILLISECOND, 0);
            Date TargetDate =  ExpirationCal.getTime();

            double StrikePrice = ((Double)driver.getFieldAbsolute("strikePrice", index)).doubleValue();
            double Bidprice = ((Double)driver.getFieldAbsolute("bidprice", index)).doubleValue();
            // BestValue starts at 0 and the comparison below is strict, so a candidate is only
            // taken when its contract ask is below this record's contract bid.
            double BestValue = 0.0;
            int BestIndex = -1;
            String BestSymbol = "";
            double BestStrikePrice = 0.0d;
            double BestAskPrice = 0.0d;
            double BestDenominator = 0.0d;
            double BestNumerator = 0.0d;
            double BestRatio = 0.0d;


          // The record's own type chooses the reference. A put is measured against its own strike,
          // and anything else (a call or any other value) is measured against the underlying's
          // last price. Both branches only consider puts as candidates.
          if (PutCall.equalsIgnoreCase("put")) {
            // look for a lower strike put with the same expiration, measured against the strike price
            int recCount = driver.getAbsoluteRecordCount();
            for (int i = 0; i < recCount; i++) {
               String itemputcall = ((String)driver.getFieldAbsolute("putCall", i));
               if (itemputcall.equalsIgnoreCase("put")) {
                 Date itemExpirationDate = (Date)driver.getFieldAbsolute("expirationDate", i);
                 ExpirationCal.setTime(itemExpirationDate);
                 ExpirationCal.set(Calendar.HOUR_OF_DAY, 0);
                 ExpirationCal.set(Calendar.MINUTE, 0);
                 ExpirationCal.set(Calendar.SECOND, 0);
                 ExpirationCal.set(Calendar.MILLISECOND, 0);
                 Date itemdate =  ExpirationCal.getTime();

                 // Compares the millisecond values of the two truncated dates, so candidates match
                 // only when they fall on the same day in the default time zone.
                 if (itemdate.getTime() == TargetDate.getTime()) {
                   double ItemStrikePrice = ((Double)driver.getFieldAbsolute("strikePrice", i)).doubleValue();
                   if (ItemStrikePrice < StrikePrice) {
                     double Askprice = ((Double)driver.getFieldAbsolute("askprice", i)).doubleValue();
                     if (Askprice > 0.0) {
                       // Prices are per share. Multiplying by 100 turns them into one-contract
                       // amounts, so every term in the ratio is in contract dollars.
                       double ContractBid = Bidprice * 100.0d;
                       double ContractAsk = Askprice * 100.0d;
                       double StrikeSpread = (StrikePrice - ItemStrikePrice) * 100.0d;
                       // Example: strike 50 and bid 2.00 with a candidate at strike 48 and ask
                       // 1.00 give ContractBid 200, ContractAsk 100, StrikeSpread 200, Denominator
                       // 5000 - 200 + 100 = 4900 and Numerator 200 - 200 + 100 = 100. That is a
                       // ratio of about 0.0204 and a Value of 100.
                       double Denominator = StrikePrice * 100 - ContractBid + ContractAsk;
                       double Numerator = StrikeSpread - ContractBid + ContractAsk;
                       double RatioCalculated = 0.0d;
                       // A zero denominator yields a ratio of 0, which passes any Ratio limit of 0
                       // or more.
                       if (Denominator == 0.0d) {
                          RatioCalculated = 0.0d;
                       }
                       else {
                          RatioCalculated = Numerator / Denominator;
                       }
                       if (RatioCalculated <= Ratio) {
                         double Value = ContractBid - ContractAsk;
                         if (Value > BestValue) {
                           BestValue = Value;
                           BestIndex = i;
                           BestDenominator = Denominator;
                           BestStrikePrice = ItemStrikePrice;
                           BestAskPrice = Askprice;
                           BestSymbol = ((String)driver.getFieldAbsolute("Symbol", i));
                           BestNumerator = Numerator;
                           BestRatio = RatioCalculated;
                         }
                       }
                     }
                   }
                 }
               }
             }
          }
        else {
           // look for a put with the same expiration below the underlying price, measured against the underlying price
            int recCount = driver.getAbsoluteRecordCount();
            for (int i = 0; i < recCount; i++) {
               String itemputcall = ((String)driver.getFieldAbsolute("putCall", i));
               if (itemputcall.equalsIgnoreCase("put")) {
                 Date itemExpirationDate = (Date)driver.getFieldAbsolute("expirationDate", i);
                 ExpirationCal.setTime(itemExpirationDate);
                 ExpirationCal.set(Calendar.HOUR_OF_DAY, 0);
                 ExpirationCal.set(Calendar.MINUTE, 0);
                 ExpirationCal.set(Calendar.SECOND, 0);
                 ExpirationCal.set(Calendar.MILLISECOND, 0);
                 Date itemdate =  ExpirationCal.getTime();

                 if (itemdate.getTime() == TargetDate.getTime()) {
                   double ItemStrikePrice = ((Double)driver.getFieldAbsolute("strikePrice", i)).doubleValue();
                   // Only puts struck below the underlying's last price qualify here, whatever
                   // this record's own strike is.
                   if (ItemStrikePrice < Underlyinglast) {
                     double Askprice = ((Double)driver.getFieldAbsolute("askprice", i)).doubleValue();
                     if (Askprice > 0.0) {
                       double ContractBid = Bidprice * 100.0d;
                       double ContractAsk = Askprice * 100.0d;

                       double StrikeSpread = (Underlyinglast - ItemStrikePrice) * 100.0d;
                       // Unlike the put branch, the denominator carries no premium terms. Example:
                       // underlying 52 and bid 2.00 with a candidate at strike 50 and ask 1.00
                       // give StrikeSpread 200, Denominator 5200 and Numerator 200 - 200 + 100 =
                       // 100, a ratio of about 0.0192.
                       double Denominator = Underlyinglast * 100.0d;
                       double Numerator = StrikeSpread - ContractBid + ContractAsk;
                       double RatioCalculated = 0.0d;
                       if (Denominator == 0.0d) {
                          RatioCalculated = 0.0d;
                       }
                       else {
                          RatioCalculated = Numerator / Denominator;
                       }
                       if (RatioCalculated <= Ratio) {
                         double Value = ContractBid - ContractAsk;
                         if (Value > BestValue) {
                           BestValue = Value;
                           BestIndex = i;
                           BestDenominator = Denominator;
                           BestStrikePrice = ItemStrikePrice;
                           BestAskPrice = Askprice;
                           BestSymbol = ((String)driver.getFieldAbsolute("Symbol", i));
                           BestNumerator = Numerator;
                           BestRatio = RatioCalculated;
                         }
                       }
                     }
                   }
                 }
               }
             }
          }


          // The result's layout is this fixed field order with | between fields, so reordering or
          // adding a field changes what any reader of the string receives at each position.
          String Output = Integer.toString(BestIndex) + "|" + BestSymbol + "|" + charutil.formatNumber(BestStrikePrice, "0.00") + "|" + charutil.formatNumber(BestAskPrice, "0.00") +
                          "|" + charutil.formatNumber(BestDenominator, "0.00") + "|" + charutil.formatNumber(BestValue, "0.00") + "|" + charutil.formatNumber(BestNumerator, "0.00") + "|" +
                          charutil.formatNumber(BestRatio, "0.00");
          return Output;
  }

  /**
   * Cash one leg ties up, chosen by the first letter of each type, ignoring case. Buying a put or
   * a call costs its premium. Selling a put reserves the strike for 100 shares less the premium,
   * and selling a call reserves 100 shares at the underlying price less the premium. Example: a
   * sold put at strike 40 with premium 150 gives 4000 - 150 = 3850. An order type starting with
   * neither B nor S gives -1, and an option type starting with neither P nor C gives 0.
   */
  public static double cashRequired(double UnderlyingPrice, String OrderType, String OptionType,
                              double StrikePrice, double Premium) {
    double Result = 0.0;
    if (OptionType.toUpperCase().startsWith("P")) {
        if (OrderType.toUpperCase().startsWith("B")) {
          Result = Premium;
        }
        else if (OrderType.toUpperCase().startsWith("S")) {
         Result = (StrikePrice * 100) - Premium;
        }
        else {
           // Error
           Result = -1.0;
        }
     }
    else if (OptionType.toUpperCase().startsWith("C")) {
        if (OrderType.toUpperCase().startsWith("B")) {
          Result = Premium;
        }
        else if (OrderType.toUpperCase().startsWith("S")) {
         Result = (UnderlyingPrice * 100) - Premium;
        }
        else {
           // Error
           Result = -1.0;
        }
     }
    return Result;
  }

  /**
   * Sums cashRequired over at most two legs and skips a leg whose order type is empty. A -1 result
   * from either leg is added in like any other amount. Example: a bought put with premium 120 plus
   * a sold put at 45 with premium 300 give 120 + 4200 = 4320.
   */
  public static double amountRequiredToCover(double UnderlyingPrice, String OrderType1, String OptionType1,
                              double StrikePrice1, double Premium1, String OrderType2, String OptionType2,
                              double StrikePrice2, double Premium2) {
       double Amount = 0.0d;
      if (OrderType1.length() > 0) {
         Amount = Amount + cashRequired(UnderlyingPrice,OrderType1, OptionType1, StrikePrice1, Premium1);
      }
      if (OrderType2.length() > 0) {
         Amount = Amount + cashRequired(UnderlyingPrice, OrderType2, OptionType2, StrikePrice2, Premium2);
      }

      return Amount;

  }

  /**
   * Settles one leg at expiration against a running cash and share balance and returns {cash,
   * shares}. It returns null when the option type starts with P or C but the order type starts
   * with neither B nor S. An option type starting with neither P nor C leaves both balances as
   * given. Strike tests include equality, so a price at the strike exercises. Premium1 moves cash
   * as given. Callers feed each result into the next leg, so the legs compound in order.
   */
  private static double[] calcOptionGain(double CashStart, int UnderlyingShares,double UnderlyingStartPrice,
                                  double UnderlyingEndPrice, String OrderType1, String OptionType1,
                                  double StrikePrice1, double Premium1, int Shares) {
    int debug = 0;
    double Cash = CashStart;
    int Shares1 = UnderlyingShares;
    if (debug != 0) {
       System.out.println("\n\t=== start calcOptionGain ===");
       System.out.println("\t" + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + Premium1 + "\t" + Shares );
       System.out.println("\tCash: " + Cash + "\tShares: " + Shares1);
    }

    if (OptionType1.toUpperCase().startsWith("P")) {
       // An in-the-money long put delivers Shares at the strike, and any shortfall is first bought
       // at the end price. Example: 0 shares held, 100 to deliver, end 45 and strike 50 give a
       // purchase of -4500 and a delivery of +5000, ending with cash +500 and 0 shares.
       if (OrderType1.toUpperCase().startsWith("B")) {
          // exercise
          Cash = Cash - Premium1;
          if (debug != 0) System.out.println("\tBuy Put: Less premium: " + Premium1 + " Cash=" + Cash);
          if (UnderlyingEndPrice <= StrikePrice1) {
             int sharesToBuy = Shares - Shares1;
             if (debug != 0) System.out.println("\tSharesToBuy: " + sharesToBuy);
             if (sharesToBuy > 0) {
                Shares1 = Shares1 + sharesToBuy;
                Cash = Cash - (sharesToBuy * UnderlyingEndPrice);
             }
             // Only Shares are removed, so any surplus held beyond the delivery stays in the
             // balance.
             Shares1 = Shares1 - Shares;
             Cash = Cash + (StrikePrice1 * Shares);
          }
       }
       else if (OrderType1.toUpperCase().startsWith("S")) {
          // assignment
          Cash = Cash + Premium1;
          if (debug != 0) System.out.println("\tSell Put: Add premium: " + Premium1 + " Cash=" + Cash);
          // An in-the-money short put takes Shares at the strike. Example: strike 50, end 45 and
          // 100 shares add 100 shares and take 5000 cash.
          if (UnderlyingEndPrice <= StrikePrice1) {
             Shares1 = Shares1 + Shares;
             Cash = Cash - (StrikePrice1 * Shares);
          }
       }
       else {
          System.out.println("Error in calcOptionGain1");
          System.out.println("_OptionType1: " + OptionType1);
          System.out.println("_OrderType1: " + OrderType1);
          System.out.println("_StartCash: " + CashStart);
          System.out.println("_UnderlyingShares: " + UnderlyingShares);
          System.out.println("_UnderlyingStartPrice: " + UnderlyingStartPrice);
          System.out.println("_UnderlyingEndPrice: " + UnderlyingEndPrice);
          System.out.println("_OrderType1: " + OrderType1);
          System.out.println("_OptionType1: " + OptionType1);
          System.out.println("_StrikePrice1: " + StrikePrice1);
          System.out.println("_Premium1: " + Premium1);

          return null;
       }
    }
    else if (OptionType1.toUpperCase().startsWith("C")) {
       if (OrderType1.toUpperCase().startsWith("B")) {
          // exercise
          Cash = Cash - Premium1;
          if (debug != 0) System.out.println("\tBuy Call: Less premium: " + Premium1 + " Cash=" + Cash);
          // A long call at or above the strike buys Shares at the strike. The caller values those
          // shares at the end price afterwards, which produces the gain.
          if (UnderlyingEndPrice >= StrikePrice1) {
             Shares1 = Shares1 + Shares;
             Cash = Cash - (Shares * StrikePrice1);
             if (debug != 0) System.out.println("\tBuy Call: Assignment: Shares: " + Shares1 + " Cash: " + Cash);
          }
       }
       else if (OrderType1.toUpperCase().startsWith("S")) {
          // assignment
          Cash = Cash + Premium1;
          if (debug != 0) System.out.println("\tSell Call: Add premium: " + Premium1 + " Cash=" + Cash);
          // A short call at or above the strike must deliver Shares, and any shortfall is bought
          // at the end price first, so a fully covered call only receives strike times shares.
          // Example: 0 held, strike 50 and end 55 give -5500 to buy and +5000 on delivery, a net
          // of -500.
          if (UnderlyingEndPrice >= StrikePrice1) {
             int sharesToBuy = Shares - Shares1;
             if (sharesToBuy > 0) {
                Shares1 = Shares1 + sharesToBuy;
                Cash = Cash - (sharesToBuy * UnderlyingEndPrice);
                if (debug != 0) System.out.println("\tSell Call: Assignment: Shares: " + Shares1 + " Cash: " + Cash);
             }
             Shares1 = Shares1 - Shares;
             Cash = Cash + (Shares * StrikePrice1);
          }
       }
       else {
          System.out.println("Error in calcOptionGain2");
          System.out.println("_OptionType1: " + OptionType1);
          System.out.println("_OrderType1: " + OrderType1);
          System.out.println("_StartCash: " + CashStart);
          System.out.println("_UnderlyingShares: " + UnderlyingShares);
          System.out.println("_UnderlyingStartPrice: " + UnderlyingStartPrice);
          System.out.println("_UnderlyingEndPrice: " + UnderlyingEndPrice);
          System.out.println("_OrderType1: " + OrderType1);
          System.out.println("_OptionType1: " + OptionType1);
          System.out.println("_StrikePrice1: " + StrikePrice1);
          System.out.println("_Premium1: " + Premium1);

          return null;
       }

    }

    if (debug != 0) {
      System.out.println("\tCash: " + Cash + "\tShares: " + Shares1);
      System.out.println("\t=== end calcOptionGain ===\n");
    }

    // Shares come back as a double in slot 1, and callers cast it back to int before the next leg.
    double [] ReturnArray = new double[2];
    ReturnArray[0] = Cash;
    ReturnArray[1] = Shares1;
    return ReturnArray;
  }

  /**
   * Forwards only the order type, bid, ask and share count of each leg to the 16-argument
   * overload. Symbols, strikes, underlying and last prices are accepted but play no part in the
   * result.
   */
  public static double calculateNetPremium(String Symbol1, String OrderType1, String OptionType1,
                                           double StrikePrice1, double UnderlyingPrice1, int Shares1,
                                           double BidPrice1, double AskPrice1, double LastPrice1,
                                           String Symbol2, String OrderType2, String OptionType2,
                                           double StrikePrice2, double UnderlyingPrice2, int Shares2,
                                           double BidPrice2, double AskPrice2, double LastPrice2,
                                           String Symbol3, String OrderType3, String OptionType3,
                                           double StrikePrice3, double UnderlyingPrice3, int Shares3,
                                           double BidPrice3, double AskPrice3, double LastPrice3,
                                           String Symbol4, String OrderType4, String OptionType4,
                                           double StrikePrice4, double UnderlyingPrice4, int Shares4,
                                           double BidPrice4, double AskPrice4, double LastPrice4) {
    double Result = calculateNetPremium(OrderType1, BidPrice1, AskPrice1, Shares1,
      OrderType2, BidPrice2, AskPrice2, Shares2, OrderType3, BidPrice3,
      AskPrice3, Shares3, OrderType4, BidPrice4, AskPrice4, Shares4);

    return Result;
  }


  /**
   * Net premium of up to four legs. A sale receives the bid price of its leg at worst, and a buy
   * pays the ask price at worst. The best case for either side is the midpoint, scaled by the
   * absolute share argument. One leg returns the worst case; several legs return the middle of
   * worst and best. Example: buy at 1.00/1.20 and sell at 0.40/0.50, one each: worst -0.80, best
   * -0.65, result -0.725. With no recognised leg the result is 0.
   */
  public static double calculateNetPremium(String OrderType1, double BidPrice1, double AskPrice1, int Shares1,
                                           String OrderType2, double BidPrice2, double AskPrice2, int Shares2,
                                           String OrderType3, double BidPrice3, double AskPrice3, int Shares3,
                                           String OrderType4, double BidPrice4, double AskPrice4, int Shares4) {
     // Console tracing turns on only for one exact pair of first two legs, matched by exact double
     // equality. Every other input leaves debug at 0.
     int debug = 0;
     if (OrderType1.toUpperCase().startsWith("B")) {
        if (BidPrice1 == 0.5) {
           if (AskPrice1 == 0.65) {
              if (OrderType2.toUpperCase().startsWith("S")) {
                 if (BidPrice2 == 0.05) {
                    if (AskPrice2 == 0.15) {
                       debug = 1;
                    }
                 }
              }
           }
        }
     }
     if (debug != 0) {
       System.out.println("========= calculateNetPremium=========");
       System.out.println(OrderType1 + "\t" + BidPrice1 + "\t" + AskPrice1 + "\t" + Shares1);
       System.out.println(OrderType2 + "\t" + BidPrice2 + "\t" + AskPrice2 + "\t" + Shares2);
       System.out.println(OrderType3 + "\t" + BidPrice3 + "\t" + AskPrice3 + "\t" + Shares3);
       System.out.println(OrderType4 + "\t" + BidPrice4 + "\t" + AskPrice4 + "\t" + Shares4);
     }

     // MinPremium sums worst-case fills and MaxPremium sums midpoint fills. Each leg's size is the
     // absolute value of its count, so a negative count never flips a buy into a sale.
     double MinPremium = 0.0d;
     double MaxPremium  = 0.0d;
     int OrderCount = 0;
     // Legs are matched on the first letter of the order type, ignoring case, so "Buy", "b" and
     // "BTO" all count as buys.
     if (OrderType1.toUpperCase().startsWith("B")) {
        MinPremium = MinPremium - (AskPrice1 * Math.abs(Shares1));
        double BuyCost1 = ( (AskPrice1 + BidPrice1) / 2) * Math.abs(Shares1);
        MaxPremium = MaxPremium - BuyCost1;
        OrderCount++;
        if (debug != 0) System.out.println("1B MinPremium=" + MinPremium + " MaxPremium=" + MaxPremium);
     }
     else if (OrderType1.toUpperCase().startsWith("S")) {
        MinPremium = MinPremium + (BidPrice1 * Math.abs(Shares1));
        double SellCost1 = ( (AskPrice1 + BidPrice1) / 2) * Math.abs(Shares1);
        MaxPremium = MaxPremium + SellCost1;
        OrderCount++;
        if (debug != 0) System.out.println("1S MinPremium=" + MinPremium + " MaxPremium=" + MaxPremium);
     }
     if (OrderType2.toUpperCase().startsWith("B")) {
        MinPremium = MinPremium - (AskPrice2 * Math.abs(Shares2));
        double BuyCost2 = ( (AskPrice2 + BidPrice2) / 2) * Math.abs(Shares2);
        MaxPremium = MaxPremium - BuyCost2;
        OrderCount++;
        if (debug != 0) System.out.println("2B MinPremium=" + MinPremium + " MaxPremium=" + MaxPremium +
        "\t" + (AskPrice2 * Math.abs(Shares2)) + "\t" + ( (AskPrice2 + BidPrice2) / 2) * Math.abs(Shares2));
     }
     else if (OrderType2.toUpperCase().startsWith("S")) {
        MinPremium = MinPremium + (BidPrice2 * Math.abs(Shares2));
        double SellCost2 = ( (AskPrice2 + BidPrice2) / 2) * Math.abs(Shares2);
        MaxPremium = MaxPremium + SellCost2;
        OrderCount++;
        if (debug != 0) System.out.println("2S MinPremium=" + MinPremium + " MaxPremium=" + MaxPremium +
        "\t" + (BidPrice2 * Math.abs(Shares2)) + "\t" + ( (AskPrice2 + BidPrice2) / 2) * Math.abs(Shares2));
     }

     if (OrderType3.toUpperCase().startsWith("B")) {
        MinPremium = MinPremium - (AskPrice3 * Math.abs(Shares3));
        double BuyCost3 = ( (AskPrice3 + BidPrice3) / 2) * Math.abs(Shares3);
        MaxPremium = MaxPremium - BuyCost3;
        OrderCount++;
     }
     else if (OrderType3.toUpperCase().startsWith("S")) {
        MinPremium = MinPremium + (BidPrice3 * Math.abs(Shares3));
        double SellCost3 = ( (AskPrice3 + BidPrice3) / 2) * Math.abs(Shares3);
        MaxPremium = MaxPremium + SellCost3;
        OrderCount++;
     }

     if (OrderType4.toUpperCase().startsWith("B")) {
        MinPremium = MinPremium - (AskPrice4 * Math.abs(Shares4));
        double BuyCost4 = ( (AskPrice4 + BidPrice4) / 2) * Math.abs(Shares4);
        MaxPremium = MaxPremium - BuyCost4;
        OrderCount++;
     }
     else if (OrderType4.toUpperCase().startsWith("S")) {
        MinPremium = MinPremium + (BidPrice4 * Math.abs(Shares4));
        double SellCost4 = ( (AskPrice4 + BidPrice4) / 2) * Math.abs(Shares4);
        MaxPremium = MaxPremium + SellCost4;
        OrderCount++;
     }

     double Premium = 0.0;
     if (OrderCount == 1) {
       Premium =  MinPremium;
     }
     else {
       Premium = (MinPremium + MaxPremium) / 2;
     }

     if (debug != 0) {
        System.out.println("MinPremium=" + MinPremium);
        System.out.println("MaxPremium=" + MaxPremium);
        System.out.println("OrderCount=" + OrderCount);
        System.out.println("Premium=" + Premium);
     }

     return Premium;
  }

  /**
   * Gain at UnderlyingEndPrice from holding UnderlyingShares plus up to four legs to expiration,
   * returned as {gain, ending shares}. Legs with a non-empty order type pass through
   * calcOptionGain in order, starting from zero cash. Premium is passed there as 0 so only strike
   * and share cash flows accrue, and the net premium is added once at the end. Share counts are in
   * shares, not contracts. An invalid leg stops the work and returns {-1, 0}. When Details is not
   * null, one ten-field comma line is appended, preceded by CRLF if Details already holds text.
   */
  public static double[] calculateTradeGain(int UnderlyingShares, double UnderlyingStartPrice,
                               double UnderlyingEndPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, double SalePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, double SalePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               double SalePremium3, int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               double SalePremium4, int Shares4, boolean Debug, StringBuilder Details) {
     // Starting equity values the held shares at the start price. Cash starts at zero, so the
     // final gain is the change in share value plus net cash.
     double Equity = UnderlyingShares * UnderlyingStartPrice;
     if (Debug) {
        System.out.println("\t=========================== calculateTradeGain ===========================");
        System.out.println("\tUnderlying Start Price = " + UnderlyingStartPrice + "\tEnd Price = " + UnderlyingEndPrice);
        System.out.println("\t1: \t" + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + SalePremium1 + "\t" + Shares1 );
        if (OrderType2.trim().length() > 0) System.out.println("\t2: \t" + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + charutil.formatNumber(PurchasePremium2, "0.00") + "\t" + charutil.formatNumber(SalePremium2, "0.00") + "\t" + Shares2 );
        if (OrderType3.trim().length() > 0) System.out.println("\t3: \t" + OrderType3 + "\t" + OptionType3 + "\t" + StrikePrice3 + "\t" + charutil.formatNumber(PurchasePremium3, "0.00") + "\t" + charutil.formatNumber(SalePremium3, "0.00") + "\t" + Shares3 );
        if (OrderType4.trim().length() > 0) System.out.println("\t4: \t" + OrderType4 + "\t" + OptionType4 + "\t" + StrikePrice4 + "\t" + charutil.formatNumber(PurchasePremium4, "0.00") + "\t" + charutil.formatNumber(SalePremium4, "0.00") + "\t" + Shares4 );
     }
     // ReturnValue holds the error result until a complete evaluation overwrites both slots.
     double [] ReturnValue = new double[2];
     ReturnValue[0] = -1.0;
     ReturnValue[1] = 0.0;

     double[] Results = new double[2];
     Results[0] = 0.0;
     Results[1] = UnderlyingShares;

     // Each leg receives the cash and shares left by the previous one, so leg order matters once
     // shares are bought or delivered. An empty order type skips the leg, but a whitespace-only
     // one is still passed on and, for a P or C option, ends in the error result.
     if (OrderType1.length() > 0) {
       Results = calcOptionGain(Results[0], (int)Results[1], UnderlyingStartPrice,
                                                      UnderlyingEndPrice, OrderType1, OptionType1,
                                                      StrikePrice1, 0.0, Shares1);
        if (Results == null)  {
           if (Debug) {
             System.out.println("\tError in option 1");
             System.out.println("\t===========================");
           }
          return ReturnValue;
        }
     }

     if (OrderType2.length() > 0) {
       Results = calcOptionGain(Results[0], (int)Results[1], UnderlyingStartPrice,
                                                      UnderlyingEndPrice, OrderType2, OptionType2,
                                                      StrikePrice2, 0.0, Shares2);
        if (Results == null) {
           if (Debug) {
             System.out.println("\tError in option 2");
             System.out.println("\t===========================");
           }
           return ReturnValue;
        }
     }

     if (OrderType3.length() > 0) {
       Results = calcOptionGain(Results[0], (int)Results[1], UnderlyingStartPrice,
                                                      UnderlyingEndPrice, OrderType3, OptionType3,
                                                      StrikePrice3, 0.0, Shares3);
        if (Results == null) {
           if (Debug) {
             System.out.println("\tError in option 2");
             System.out.println("\t===========================");
           }
           return ReturnValue;
        }
     }

     if (OrderType4.length() > 0) {
       Results = calcOptionGain(Results[0], (int)Results[1], UnderlyingStartPrice,
                                                      UnderlyingEndPrice, OrderType4, OptionType4,
                                                      StrikePrice4, 0.0, Shares4);
        if (Results == null) {
           if (Debug) {
             System.out.println("\tError in option 2");
             System.out.println("\t===========================");
           }
           return ReturnValue;
        }
     }

     // sell any shares held above 100 at the end price
     int ExcessShares = (int)Results[1] - 100;
     // Example: 200 shares with an end price of 45 leave 100 shares and add 4500 cash. A count of
     // 100 or less, including a negative one, is left unchanged.
     if (ExcessShares > 0) {
        Results[1] = Results[1] - ExcessShares;
        Results[0] = Results[0] + (ExcessShares * UnderlyingEndPrice);
     }

     // PurchasePremium serves as each leg's bid and SalePremium as its ask. Integer division turns
     // shares into contracts, so a leg under 100 shares adds no premium. Example: a single buy leg
     // at 1.00/1.20 with 100 shares is one contract and contributes its worst case, -1.20.
     double Premium = calculateNetPremium(OrderType1, PurchasePremium1, SalePremium1, Shares1 / 100,
                                          OrderType2, PurchasePremium2, SalePremium2, Shares2 / 100,
                                          OrderType3, PurchasePremium3, SalePremium3, Shares3 / 100,
                                          OrderType4, PurchasePremium4, SalePremium4, Shares4 / 100);

     Results[0] = Results[0] + Premium;
     if (Debug) System.out.println("Premium=" + Premium);

     // Example: 100 shares falling from 50 to 45, plus an unexercised sold call at 55 with
     // PurchasePremium 1.50 on one contract, give 4500 - 5000 + 1.50 = -498.50.
     double EndEquity = Results[1] * UnderlyingEndPrice;

     double Gain = EndEquity - Equity + Results[0];
     if (Debug) {
        System.out.println("\tStart Shares = " + UnderlyingShares + "\tEnd Shares = " + Results[1]);
        System.out.println("\tStart Equity = " + Equity + "\tEnd Equity = " + EndEquity);
        System.out.println("\tStart Cash = 0\t\tEnd Cash = " + Results[0]);
        System.out.println("\tGain = " + Gain);
        System.out.println("\t===========================");
     }

     // Fields, in order: start price, end price, start shares, end shares, start and end equity as
     // whole numbers, start cash (always 0), end cash, premium and gain.
     if (Details != null) {
        if (Details.length() > 0) Details.append("\r\n");
        Details.append(charutil.formatNumber(UnderlyingStartPrice, "0.00") + ",");
        Details.append(charutil.formatNumber(UnderlyingEndPrice, "0.00") + ",");
        Details.append(charutil.formatNumber(UnderlyingShares, "0.00") + ",");
        Details.append(charutil.formatNumber(Results[1], "0.00") + ",");
        Details.append(charutil.formatNumber(Equity, "0") + ",");
        Details.append(charutil.formatNumber(EndEquity, "0") + ",");
        Details.append(charutil.formatNumber(0.0, "0.00") + ",");
        Details.append(charutil.formatNumber(Results[0], "0.00") + ",");
        Details.append(charutil.formatNumber(Premium, "0.00") + ",");
        Details.append(charutil.formatNumber(Gain, "0.00"));
     }

     ReturnValue[0] = Gain;
     ReturnValue[1] = Results[1];
     return ReturnValue;
  }

  /**
   * Gain at UnderlyingEndPrice when every leg is settled in cash at its intrinsic value instead of
   * through shares, returned as {gain, shares}. Shares never change, so slot 1 is
   * UnderlyingShares. Each leg counts as one 100-share contract whatever its Shares argument. A
   * leg whose order type starts with S is a sale and adds PurchasePremium, and any other non-empty
   * order type is a purchase and subtracts SalePremium. An option type starting with P is a put,
   * and anything else is handled as a call. No error result is produced.
   */
  public static double[] calculateClosedTradeGain(int UnderlyingShares, double UnderlyingStartPrice,
                               double UnderlyingEndPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, double SalePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, double SalePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               double SalePremium3, int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               double SalePremium4, int Shares4, boolean Debug) {
     double Equity = UnderlyingShares * UnderlyingStartPrice;
     if (Debug) {
        System.out.println("\t===========================");
        System.out.println("\tUnderlying Start Price = " + UnderlyingStartPrice + "\tEnd Price = " + UnderlyingEndPrice);
        System.out.println("\t1: \t" + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + SalePremium1 + "\t" + Shares1 );
        System.out.println("\t2: \t" + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + PurchasePremium2 + "\t" + SalePremium2 + "\t" + Shares2 );
     }

     double [] ReturnValue = new double[2];
     ReturnValue[0] = 0.0;
     ReturnValue[1] = 0.0;

     double[] Results = new double[2];
     Results[0] = 0.0;
     Results[1] = UnderlyingShares;

     if (OrderType1.length() > 0) {
        if (OrderType1.toUpperCase().startsWith("S")) {
           Results[0] = Results[0] + PurchasePremium1;
           if (Debug) System.out.println("\tAdd premium from sale of option1: " + PurchasePremium1);
           // close the position at expiration
           if (OptionType1.toUpperCase().startsWith("P")) {
              // Buying back an in-the-money short put costs its intrinsic value per share times
              // 100. Example: premium 120, strike 50 and end 47 give 120 + (47 - 50) * 100 = -180.
              // With the end equal to the strike the adjustment is 0.
              if (StrikePrice1 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice1) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of put1: " + ((UnderlyingEndPrice - StrikePrice1) * 100));
              }
           }
           else {
              // A short call at or above the strike costs (end - strike) * 100. Example: strike 50
              // and end 53 remove 300 from the premium received.
              if (UnderlyingEndPrice >= StrikePrice1) {
                 Results[0] = Results[0] + ((StrikePrice1 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of call1: " + ((StrikePrice1 - UnderlyingEndPrice) * 100));
              }
           }
        }
        else {
           // Exercise/assignment
           Results[0] = Results[0] - SalePremium1;
           if (Debug) System.out.println("\tDeduct premium from purchase of option1: " + SalePremium1);
           // An in-the-money long put gains (strike - end) * 100. Example: strike 50, end 47 and
           // premium 120 give -120 + 300 = 180.
           if (OptionType1.toUpperCase().startsWith("P")) {
              if (StrikePrice1 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((StrikePrice1 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tAdd sale of put1: " + ((StrikePrice1 - UnderlyingEndPrice) * 100));
              }
           }
           else {
             // An in-the-money long call gains (end - strike) * 100. Example: strike 50, end 53
             // and premium 120 give -120 + 300 = 180.
             if (UnderlyingEndPrice >= StrikePrice1) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice1) * 100);
                 if (Debug) System.out.println("\tAdd sale of call1: " + ((UnderlyingEndPrice - StrikePrice1) * 100));
              }
           }
        }
     }

     // Legs 2 to 4 repeat the leg 1 rules with their own parameters.
     if (OrderType2.length() > 0) {
        if (OrderType2.toUpperCase().startsWith("S")) {
           Results[0] = Results[0] + PurchasePremium2;
           if (Debug) System.out.println("\tAdd premium from sale of option2: " + PurchasePremium2);
           if (OptionType2.toUpperCase().startsWith("P")) {
              if (StrikePrice2 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice2) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of put2: " + ((UnderlyingEndPrice - StrikePrice2) * 100));
              }
           }
           else {
              if (UnderlyingEndPrice >= StrikePrice2) {
                 Results[0] = Results[0] + ((StrikePrice2 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of call2: " + ((StrikePrice2 - UnderlyingEndPrice) * 100));
              }
           }
        }
        else {
           // Exercise/assignment
           Results[0] = Results[0] - SalePremium2;
           if (Debug) System.out.println("\tDeduct premium from purchase of option2: " + SalePremium2);
           if (OptionType2.toUpperCase().startsWith("P")) {
              if (StrikePrice2 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((StrikePrice2 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tAdd sale of put2: " + ((StrikePrice2 - UnderlyingEndPrice) * 100));
              }
           }
           else {
             if (UnderlyingEndPrice >= StrikePrice2) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice2) * 100);
                 if (Debug) System.out.println("\tAdd sale of call2: " + ((UnderlyingEndPrice - StrikePrice2) * 100));
              }
           }
        }
     }

     if (OrderType3.length() > 0) {
        if (OrderType3.toUpperCase().startsWith("S")) {
           Results[0] = Results[0] + PurchasePremium3;
           if (Debug) System.out.println("\tAdd premium from sale of option3: " + PurchasePremium3);
           if (OptionType3.toUpperCase().startsWith("P")) {
              if (StrikePrice3 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice3) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of put3: " + ((UnderlyingEndPrice - StrikePrice3) * 100));
              }
           }
           else {
              if (UnderlyingEndPrice >= StrikePrice3) {
                 Results[0] = Results[0] + ((StrikePrice3 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of call3: " + ((StrikePrice3 - UnderlyingEndPrice) * 100));
              }
           }
        }
        else {
           // Exercise/assignment
           Results[0] = Results[0] - SalePremium3;
           if (Debug) System.out.println("\tDeduct premium from purchase of option3: " + SalePremium3);
           if (OptionType3.toUpperCase().startsWith("P")) {
              if (StrikePrice3 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((StrikePrice3 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tAdd sale of put3: " + ((StrikePrice3 - UnderlyingEndPrice) * 100));
              }
           }
           else {
             if (UnderlyingEndPrice >= StrikePrice3) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice3) * 100);
                 if (Debug) System.out.println("\tAdd sale of call3: " + ((UnderlyingEndPrice - StrikePrice3) * 100));
              }
           }
        }
     }

     if (OrderType4.length() > 0) {
        if (OrderType4.toUpperCase().startsWith("S")) {
           Results[0] = Results[0] + PurchasePremium4;
           if (Debug) System.out.println("\tAdd premium from sale of option4: " + PurchasePremium4);
           if (OptionType4.toUpperCase().startsWith("P")) {
              if (StrikePrice4 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice4) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of put4: " + ((UnderlyingEndPrice - StrikePrice4) * 100));
              }
           }
           else {
              if (UnderlyingEndPrice >= StrikePrice4) {
                 Results[0] = Results[0] + ((StrikePrice4 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tDeduct buyback of call4: " + ((StrikePrice4 - UnderlyingEndPrice) * 100));
              }
           }
        }
        else {
           // Exercise/assignment
           Results[0] = Results[0] - SalePremium4;
           if (Debug) System.out.println("\tDeduct premium from purchase of option4: " + SalePremium4);
           if (OptionType4.toUpperCase().startsWith("P")) {
              if (StrikePrice4 >= UnderlyingEndPrice) {
                 Results[0] = Results[0] + ((StrikePrice4 - UnderlyingEndPrice) * 100);
                 if (Debug) System.out.println("\tAdd sale of put4: " + ((StrikePrice4 - UnderlyingEndPrice) * 100));
              }
           }
           else {
             if (UnderlyingEndPrice >= StrikePrice4) {
                 Results[0] = Results[0] + ((UnderlyingEndPrice - StrikePrice4) * 100);
                 if (Debug) System.out.println("\tAdd sale of call4: " + ((UnderlyingEndPrice - StrikePrice4) * 100));
              }
           }
        }
     }


     // With shares unchanged, EndEquity - Equity is the plain share move and Results[0] is the net
     // option cash.
     double EndEquity = Results[1] * UnderlyingEndPrice;

     double Gain = EndEquity - Equity + Results[0];
     if (Debug) {
        System.out.println("\tStart Shares = " + UnderlyingShares + "\tEnd Shares = " + Results[1]);
        System.out.println("\tStart Equity = " + Equity + "\tEnd Equity = " + EndEquity);
        System.out.println("\tStart Cash = 0\t\tEnd Cash = " + Results[0]);
        System.out.println("\tGain = " + Gain);
        System.out.println("\t===========================");
     }

     ReturnValue[0] = Gain;
     ReturnValue[1] = Results[1];
     return ReturnValue;
  }


  /**
   * Monte Carlo summary of calculateTradeGain. Each trial walks the price for days steps, adding a
   * normal draw with the given mean and _stdev at each step, and evaluates the trade at the end
   * price with share counts as passed. Returns twelve comma-separated figures: win and loss
   * probability (four decimals), then average win, average loss, smallest win, largest win, loss
   * nearest zero, deepest loss, the wins' and losses' contributions to the mean, the mean gain and
   * the standard deviation of gains (two decimals).
   */
  public static String calculateTradeStats(double _stdev, double mean, int days, int trials,
                               int UnderlyingShares, double UnderlyingStartPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, double SalePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, double SalePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               double SalePremium3, int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               double SalePremium4, int Shares4) {
    double UnderlyingEndPrice = 0.0;
    int Wins = 0;
    int Losses = 0;
    double GainWins = 0.0;
    double GainLosses = 0.0;
    double MaxWin = 0.0;
    double MaxLoss = 0.0;
    double MinWin = 0.0;
    double MinLoss = 0.0;
    boolean firstWin = true;
    boolean firstLoss = true;
    double[] Gains = new double[trials];
    double sumGains = 0.0;

    // The draw is per day, so mean is a daily drift and _stdev a daily spread. Commons Math
    // rejects a standard deviation that is not positive, so _stdev must be above zero.
    NormalDistribution nd = new NormalDistribution(mean, _stdev);
    for (int i = 0; i < trials; i++) {
       // random walk of the underlying price over the given days
       UnderlyingEndPrice = UnderlyingStartPrice;
       // Independent steps give an end price with mean start + days * mean and standard deviation
       // _stdev * sqrt(days). Nothing keeps the walk above zero.
       for (int datai = 0; datai < days; datai++) {
         double ND = nd.sample();
         UnderlyingEndPrice = UnderlyingEndPrice + ND;
       }

       double[] GainShares = calculateTradeGain(UnderlyingShares, UnderlyingStartPrice,
                               UnderlyingEndPrice, OrderType1, OptionType1,
                               StrikePrice1, PurchasePremium1, SalePremium1, Shares1,
                               OrderType2, OptionType2, StrikePrice2,
                               PurchasePremium2, SalePremium2, Shares2,
                               OrderType3, OptionType3, StrikePrice3, PurchasePremium3,
                               SalePremium3, Shares3,
                               OrderType4, OptionType4, StrikePrice4, PurchasePremium4,
                               SalePremium4, Shares4, false, null);
       Gains[i] = GainShares[0];
       sumGains = sumGains + GainShares[0];
       // A gain of exactly 0 counts as a win here, while calculateTradeStats2 and
       // calculateTradeStats3 count only positive gains as wins.
       if (GainShares[0] >= 0) {
         Wins = Wins + 1;
         GainWins = GainWins + GainShares[0];
         // The first win seeds both extremes, so they never compare against the 0.0 initial
         // values. With no wins at all, both stay 0.
         if (firstWin) {
            MinWin = GainShares[0];
            MaxWin = GainShares[0];
            firstWin = false;
         }
         else {
            // MinWin tracks the smallest win and MinLoss the loss closest to zero, alongside the
            // largest win and the deepest loss.
            MinWin = Math.min(GainShares[0], MinWin);
            MaxWin = Math.max(GainShares[0], MaxWin);
         }
       }
       else {
         Losses = Losses + 1;
         GainLosses = GainLosses + GainShares[0];
         if (firstLoss) {
            MinLoss = GainShares[0];
            MaxLoss = GainShares[0];
            firstLoss = false;
         }
         else {
           MinLoss = Math.max(GainShares[0], MinLoss);
           MaxLoss = Math.min(GainShares[0], MaxLoss);
         }
       }
    }
    // With trials of 0 this is 0.0 / 0 and yields NaN, while ExpectedGain2 below guards the same
    // case and returns 0.
    double ProbabilityWin = (double)Wins / trials;
    double probabilityLoss = 1.0d - ProbabilityWin;
    double AverageGain = (Wins == 0 ? 0 : GainWins / Wins);
    double AverageLoss = (Losses == 0 ? 0 : GainLosses / Losses);
    // ExpectedGain and ExpectedLoss divide by all trials, not by their own counts, so together
    // they add up to ExpectedGain2. Example: 3 wins of 100 and 1 loss of -200 over 4 trials give
    // 75, -50 and 25.
    double ExpectedGain = (Wins == 0 ? 0 : GainWins / trials);
    double ExpectedLoss = (Losses == 0 ? 0 : GainLosses / trials);
    double ExpectedGain2 = (trials == 0 ? 0 : sumGains / trials);

    double stddev = statistics.stddev(Gains);

    String Output = charutil.formatNumber(ProbabilityWin,"0.0000") + "," + charutil.formatNumber(probabilityLoss,"0.0000") + "," + charutil.formatNumber(AverageGain,"0.00") + "," + charutil.formatNumber(AverageLoss,"0.00");
    Output = Output + "," + charutil.formatNumber(MinWin,"0.00") + "," + charutil.formatNumber(MaxWin,"0.00") + "," + charutil.formatNumber(MinLoss,"0.00") + "," + charutil.formatNumber(MaxLoss,"0.00");
    Output = Output + "," + charutil.formatNumber(ExpectedGain,"0.00") + "," + charutil.formatNumber(ExpectedLoss,"0.00");
    Output = Output + "," + charutil.formatNumber(ExpectedGain2,"0.00") + "," + charutil.formatNumber(stddev,"0.00");
    return Output;
  }


  /**
   * Evaluates the trade at each row of a price table and returns eight figures. Slot 0 is the
   * probability-weighted gain, slots 1 and 2 the largest and smallest gain, slot 3 the share of
   * rows with a positive gain and slot 4 its complement, slot 5 the mean gain per row, slot 6 the
   * standard deviation of row gains, and slot 7 the weighted gain when settled in cash. Leg Shares
   * are contract counts and are multiplied by 100. TotalFixedCost is added to every gain, so only
   * a negative value lowers them.
   */
  public static double[] calculateTradeStats2(double UnderlyingEndPrice, double _stdev, int days, int trials,
                               int UnderlyingShares, double UnderlyingStartPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, double SalePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, double SalePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               double SalePremium3, int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               double SalePremium4, int Shares4, String FilenamePrefix, boolean DebugInfo,
                               double TotalFixedCost) {
  // Only legs 1 and 2 count toward the cash requirement, priced from PurchasePremium.
  double CashRequirement = amountRequiredToCover(UnderlyingStartPrice, OrderType1, OptionType1, StrikePrice1,
                                                  PurchasePremium1, OrderType2, OptionType2, StrikePrice2,
                                                  PurchasePremium2);
    if (DebugInfo) {
       System.out.println("Trade; " + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + SalePremium1 + "\t" + Shares1 + " Debug=" + DebugInfo );
       System.out.println("Trade; " + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + PurchasePremium2 + "\t" + SalePremium2 + "\t" + Shares2 );
       System.out.println("Trade; " + OrderType3 + "\t" + OptionType3 + "\t" + StrikePrice3 + "\t" + PurchasePremium3 + "\t" + SalePremium3 + "\t" + Shares3 );
       System.out.println("Trade; " + OrderType4 + "\t" + OptionType4 + "\t" + StrikePrice4 + "\t" + PurchasePremium4 + "\t" + SalePremium4 + "\t" + Shares4 );
    }
    double[][] Strikes;
    // -1.0 is the sentinel for building a price grid around the start price. Any other value,
    // including 0, hands the table to statistics.calcStrikeProbabilities, whose column 0 is read
    // as a price and column 3 as a percentage weight.
    if (UnderlyingEndPrice == -1.0d) {
        // populate strikes in 0.5 steps within 3 standard deviations
      double startrange = Math.floor(UnderlyingStartPrice + (3 * _stdev)) + 1;
      // The grid runs in 0.5 steps from floor(start - 3 * _stdev) to floor(start + 3 * _stdev) +
      // 1, with _stdev used as given and not scaled by days. Example: start 50 and _stdev 2 give
      // 44 to 57, so (57 - 44) / 0.5 + 1 = 27 rows.
      double endrange = Math.floor(UnderlyingStartPrice - (3 * _stdev));
      int rangecount = (int)((startrange - endrange) / .5d) + 1;
      trials = rangecount;
      Strikes = new double[rangecount][4];
      double StrikePrice = endrange;
      NormalDistribution nd = new NormalDistribution(UnderlyingStartPrice, _stdev);
      for (int i = 0; i < rangecount; i++) {
        // Each row's weight is the normal probability within 0.25 of its price, as a percentage.
        // Rows at or below zero keep price 0 and weight 0, but they are still evaluated and
        // counted below.
        if (StrikePrice > 0.0d) {
          Strikes[i][0] = StrikePrice;
          Strikes[i][3] = nd.probability(StrikePrice - .25d, StrikePrice + .25d) * 100;
        }
        StrikePrice = StrikePrice + .5d;
      }
    }
    else {
       Strikes = statistics.calcStrikeProbabilities(UnderlyingEndPrice, _stdev, days, trials, UnderlyingStartPrice);
       trials = Strikes.length;
       StringBuilder sb = new StringBuilder();
       for (int i = 0; i < Strikes.length; i++) {
          sb.append(charutil.formatNumber(Strikes[i][0],"0.00") + "\t" +
                    charutil.formatNumber(Strikes[i][3], "0.0000") + "\r\n");
       }
    }

    double[] Gains = new double[Strikes.length];
    double[] ROC = new double[Strikes.length];
    double totalgain = 0.0d;
    double totalclosegain = 0.0d;
    double maxwin = 0.0d;
    double maxloss = 0.0d;
    double sumgains = 0.0d;
    int wincount = 0;
    int losscount = 0;

    for (int i = 0; i < Strikes.length; i++) {
      // Both evaluations use the same price and the same contract-to-share conversion, so the two
      // weighted totals differ only in settlement: shares delivered versus cash at intrinsic
      // value.
      double[] GainShares = calculateTradeGain(UnderlyingShares, UnderlyingStartPrice,
                               Strikes[i][0], OrderType1, OptionType1,
                               StrikePrice1, PurchasePremium1, SalePremium1, Shares1 * 100,
                               OrderType2, OptionType2, StrikePrice2,
                               PurchasePremium2, SalePremium2, Shares2 * 100,
                               OrderType3, OptionType3, StrikePrice3, PurchasePremium3,
                               SalePremium3, Shares3 * 100,
                               OrderType4, OptionType4, StrikePrice4, PurchasePremium4,
                               SalePremium4, Shares4 * 100, false, null);

      double[] CloseGainShares = calculateClosedTradeGain(UnderlyingShares, UnderlyingStartPrice,
                               Strikes[i][0], OrderType1, OptionType1,
                               StrikePrice1, PurchasePremium1, SalePremium1, Shares1 * 100,
                               OrderType2, OptionType2, StrikePrice2,
                               PurchasePremium2, SalePremium2, Shares2 * 100,
                               OrderType3, OptionType3, StrikePrice3, PurchasePremium3,
                               SalePremium3, Shares3 * 100,
                               OrderType4, OptionType4, StrikePrice4, PurchasePremium4,
                               SalePremium4, Shares4 * 100, false);

      if (DebugInfo) {
         if (GainShares[0] == 0.0d) {
            System.out.println("Trade gain is 0");
            if (OrderType1.length() > 0) System.out.println("Trade: " + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + SalePremium1 + "\t" + Shares1 );
            if (OrderType2.length() > 0) System.out.println("Trade: " + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + PurchasePremium2 + "\t" + SalePremium2 + "\t" + Shares2 );
            if (OrderType3.length() > 0) System.out.println("Trade: " + OrderType3 + "\t" + OptionType3 + "\t" + StrikePrice3 + "\t" + PurchasePremium3 + "\t" + SalePremium3 + "\t" + Shares3 );
            if (OrderType4.length() > 0) System.out.println("Trade: " + OrderType4 + "\t" + OptionType4 + "\t" + StrikePrice4 + "\t" + PurchasePremium4 + "\t" + SalePremium4 + "\t" + Shares4 );
         }
      }

      GainShares[0] = GainShares[0] + TotalFixedCost;

      CloseGainShares[0] = CloseGainShares[0] + TotalFixedCost;

      Gains[i] = GainShares[0];
      if (GainShares[0] != 0 && CashRequirement!= 0) {
         ROC[i] = GainShares[0] / CashRequirement;
      }
      else {
         ROC[i] = 0.0d;
      }
      // Column 3 holds percentages, so dividing by 100 turns the sum into an expectation. Example:
      // a gain of 150 at weight 12.5 adds 18.75.
      totalgain = totalgain + (GainShares[0] * (Strikes[i][3] / 100));
      totalclosegain = totalclosegain + (CloseGainShares[0] * (Strikes[i][3] / 100));

      // Only a strictly positive gain is a win here, and a gain of exactly 0 is counted as a loss.
      if (GainShares[0] > 0.0d) {
         wincount++;
      }
      else {
         losscount++;
      }

      sumgains = sumgains + GainShares[0];

      // The first row seeds both extremes, so maxloss is positive when every row gains and maxwin
      // negative when every row loses.
      if (i == 0) {
         maxwin = GainShares[0];
         maxloss = GainShares[0];
      }
      else {
         maxwin = Math.max(maxwin, GainShares[0]);
         maxloss = Math.min(maxloss, GainShares[0]);
      }
      if (DebugInfo) System.out.println("Debug: i=" + i + " g=" + GainShares[0] + " MaxGain=" + maxwin + " MaxLoss=" + maxloss);
    }

    // On both paths trials is now the row count, so these are per price row: each grid price, or
    // each distinct drawn price.
    double ProbabilityWin = (double)wincount / trials;
    double probabilityLoss = 1.0d - ProbabilityWin;
    double AverageGain = (trials == 0 ? 0.0d : sumgains / trials);

    double stddev = statistics.stddev(Gains);

    // Slot 3 holds the share of rows with a positive gain, slot 4 its complement, slot 5 the mean
    // gain per row, slot 6 the standard deviation of row gains, and slot 7 the weighted gain when
    // every leg is settled in cash.
    double Result[] = new double[8];
    Result[0] = totalgain;    // probability-weighted gain
    Result[1] = maxwin;       // max win
    Result[2] = maxloss;      // max loss
    Result[3] = ProbabilityWin;
    Result[4] = probabilityLoss;
    Result[5] = AverageGain;
    Result[6] = stddev;
    Result[7] = totalclosegain;

    return Result;
  }




  /**
   * Like calculateTradeStats2, but always on a grid whose spread grows with days, with fractional
   * weights, and with weighted results normalised by the grid's total weight. Returns twelve
   * figures: normalised weighted gain, largest and smallest gain, share of rows with a positive
   * gain and its complement, mean gain per row, standard deviation of row gains, normalised
   * weighted cash-settled gain, conditional mean of wins and of losses, and standard deviations of
   * winning and of losing rows. UnderlyingEndPrice appears only in debug output.
   */
  public static double[] calculateTradeStats3(double UnderlyingEndPrice, double _stdev, int days, int trials,
                               int UnderlyingShares, double UnderlyingStartPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, double SalePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, double SalePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               double SalePremium3, int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               double SalePremium4, int Shares4, String FilenamePrefix, boolean DebugInfo,
                               double TotalFixedCost) {

  StringBuilder sb = null;
  // Debug output, and with it the detail file, turns on for one exact trade: a bought put at 46
  // over a sold put at 47.50, held 9 to 11 days, matched with exact double equality.
  if (OrderType1.toUpperCase().startsWith("B") && OptionType1.toUpperCase().startsWith("P") && StrikePrice1 == 46
  && OrderType2.toUpperCase().startsWith("S") && OptionType2.toUpperCase().startsWith("P") && StrikePrice2 == 47.50
  && days >= 9 && days <= 11) {
     DebugInfo = true;
     System.out.println("set Debug=true" + " mean=" + UnderlyingEndPrice + " _stdev=" + _stdev + " Days=" + days);
  }

  if (DebugInfo) {
    System.out.println("Trade: " + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + SalePremium1 + "\t" + Shares1 + " Debug=" + DebugInfo );
    System.out.println("Trade: " + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + PurchasePremium2 + "\t" + SalePremium2 + "\t" + Shares2 );
    System.out.println("Trade: " + OrderType3 + "\t" + OptionType3 + "\t" + StrikePrice3 + "\t" + PurchasePremium3 + "\t" + SalePremium3 + "\t" + Shares3 );
    System.out.println("Trade: " + OrderType4 + "\t" + OptionType4 + "\t" + StrikePrice4 + "\t" + PurchasePremium4 + "\t" + SalePremium4 + "\t" + Shares4 );
    // The detail buffer exists only when debugging with a non-blank FilenamePrefix, and without
    // that buffer no file is written.
    if (FilenamePrefix.trim().length() > 0) {
      sb = new StringBuilder();
    }
    else {
       System.out.println("calculateTradeStats3: Error: Debug is enabled but salt is not defined");
    }
  }

     double CashRequirement = amountRequiredToCover(UnderlyingStartPrice, OrderType1, OptionType1, StrikePrice1, PurchasePremium1,
                                         OrderType2, OptionType2, StrikePrice2, PurchasePremium2);
     // The spread grows with the square root of days. Example: _stdev 1 over 9 days gives 3, and a
     // start of 50 builds a grid from 41 to 60, which is 39 rows in 0.5 steps.
     double TrialStdev = _stdev * Math.pow(days, 0.5);
     double startrange = Math.floor(UnderlyingStartPrice + (3 * TrialStdev)) + 1;
     double endrange = Math.floor(UnderlyingStartPrice - (3 * TrialStdev));
     int rangecount = (int)((startrange - endrange) / .5d) + 1;
     double[][] Strikes = new double[rangecount][4];
     double StrikePrice = endrange;
     double SumProbability = 0.0d;
     NormalDistribution nd = new NormalDistribution(UnderlyingStartPrice, TrialStdev);
     for (int i = 0; i < rangecount; i++) {
       if (StrikePrice > 0.0d) {
         Strikes[i][0] = StrikePrice;
         // Weights here are fractions, not percentages, and SumProbability totals only rows above
         // zero. When no row falls at or below zero, the windows cover at least three spreads
         // either side, so the total is at least about 0.997.
         Strikes[i][3] = nd.probability(StrikePrice - .25d, StrikePrice + .25d);
         SumProbability = SumProbability + Strikes[i][3];
       }
       StrikePrice = StrikePrice + .5d;
     }

    double[] Gains = new double[Strikes.length];
    double[] ROC = new double[Strikes.length];
    double[] GainWins = new double[Strikes.length];
    double[] GainLosses = new double[Strikes.length];
    double totalgain = 0.0d;
    double totalclosegain = 0.0d;
    double WinWeightGain = 0.0d;
    double LossWeightGain = 0.0d;
    double ProbabilityWins = 0.0d;
    double ProbabilityLosses = 0.0d;
    double maxwin = 0.0d;
    double maxloss = 0.0d;
    double sumgains = 0.0d;
    int wincount = 0;
    int losscount = 0;

    for (int i = 0; i < Strikes.length; i++) {
      // Passing DebugInfo and sb makes calculateTradeGain print its trace and append one ten-field
      // line per row. The append below then extends that same line.
      double[] GainShares = calculateTradeGain(UnderlyingShares, UnderlyingStartPrice,
                               Strikes[i][0], OrderType1, OptionType1,
                               StrikePrice1, PurchasePremium1, SalePremium1, Shares1 * 100,
                               OrderType2, OptionType2, StrikePrice2,
                               PurchasePremium2, SalePremium2, Shares2 * 100,
                               OrderType3, OptionType3, StrikePrice3, PurchasePremium3,
                               SalePremium3, Shares3 * 100,
                               OrderType4, OptionType4, StrikePrice4, PurchasePremium4,
                               SalePremium4, Shares4 * 100,
                               DebugInfo, sb);
      double[] CloseGainShares = calculateClosedTradeGain(UnderlyingShares, UnderlyingStartPrice,
                               Strikes[i][0], OrderType1, OptionType1,
                               StrikePrice1, PurchasePremium1, SalePremium1, Shares1 * 100,
                               OrderType2, OptionType2, StrikePrice2,
                               PurchasePremium2, SalePremium2, Shares2 * 100,
                               OrderType3, OptionType3, StrikePrice3, PurchasePremium3,
                               SalePremium3, Shares3 * 100,
                               OrderType4, OptionType4, StrikePrice4, PurchasePremium4,
                               SalePremium4, Shares4 * 100,
                               false);

      GainShares[0] = GainShares[0] + TotalFixedCost;
      CloseGainShares[0] = CloseGainShares[0] + TotalFixedCost;
      Gains[i] = GainShares[0];
      if (GainShares[0] != 0 && CashRequirement!= 0) {
         ROC[i] = GainShares[0] / CashRequirement;
      }
      else {
         ROC[i] = 0.0d;
      }
      totalgain = totalgain + (GainShares[0] * (Strikes[i][3]));
      totalclosegain = totalclosegain + (CloseGainShares[0] * (Strikes[i][3]));
      if (sb != null) {
         // Adds the weight as a percentage, this row's weighted gain, the running weighted total
         // and the grid's total weight, so each detail line has fourteen fields.
         sb.append("," + charutil.formatNumber(Strikes[i][3] * 100, "0.0000") +
          "," + charutil.formatNumber((GainShares[0] * (Strikes[i][3])), "0.0000") +
          "," + charutil.formatNumber(totalgain, "0.0000") +
          "," + charutil.formatNumber(SumProbability, "0.0000"));
      }

      if (GainShares[0] > 0.0d) {
         WinWeightGain = WinWeightGain + (GainShares[0] * (Strikes[i][3]));
         ProbabilityWins = ProbabilityWins + Strikes[i][3];
         // GainWins and GainLosses fill from the front, so only their first wincount and losscount
         // entries hold gains. Those counts are passed with the arrays to statistics.stddev.
         GainWins[wincount] = GainShares[0];
         wincount++;
      }
      else {
         LossWeightGain = LossWeightGain + (GainShares[0] * (Strikes[i][3]));
         ProbabilityLosses = ProbabilityLosses + Strikes[i][3];
         GainLosses[losscount] = GainShares[0];
         losscount++;
      }

      sumgains = sumgains + GainShares[0];

      if (i == 0) {
         maxwin = GainShares[0];
         maxloss = GainShares[0];
      }
      else {
         maxwin = Math.max(maxwin, GainShares[0]);
         maxloss = Math.min(maxloss, GainShares[0]);
      }
      if (DebugInfo) System.out.println("Debug: i=" + i + " g=" + GainShares[0] + " MaxGain=" + maxwin + " MaxLoss=" + maxloss);
    }

    // Dividing by SumProbability rescales the weights so they total 1 over the rows with a
    // positive price.
    double AverageGain = totalgain / SumProbability;
    double AverageCloseGain = totalclosegain / SumProbability;
    // These are conditional means: the weighted win gain divided by the total win weight. Example:
    // gains of 200 at weight 0.3 and 100 at weight 0.1 give (60 + 10) / 0.4 = 175.
    double ExpectedWinGain = (ProbabilityWins != 0.0d ? (WinWeightGain / ProbabilityWins) : 0.0d);
    double ExpectedLossGain = (ProbabilityLosses != 0.0d ? (LossWeightGain / ProbabilityLosses) : 0.0d);

    double WinStddev = statistics.stddev(GainWins, wincount);
    double LossStddev = statistics.stddev(GainLosses, losscount);
    // Unlike the weighted figures, the win share and ExpectedGain count every grid row equally,
    // including rows at or below zero.
    double ProbabilityWin = (double)wincount / rangecount;
    double probabilityLoss = 1.0d - ProbabilityWin;
    double ExpectedGain = (rangecount == 0 ? 0.0d : sumgains / rangecount);

    double stddev = statistics.stddev(Gains);

    // The detail goes to a fixed directory, with FilenamePrefix in the file name and a .$$$
    // extension.
    if (sb != null) {
      TAsciiOutput.writeContent("c:\\aspect7\\temporary_files\\calculateTradeStats3_" + FilenamePrefix + ".$$$", sb.toString());
    }

    // Slot 3 holds the share of rows with a positive gain and slot 4 its complement. Slot 5 is the
    // mean gain per row and slot 6 the standard deviation of row gains. Slot 7 is the normalised
    // cash-settled gain, slots 8 and 9 the conditional means of wins and losses, and slots 10 and
    // 11 the standard deviations of winning and losing rows.
    double Result[] = new double[12];
    Result[0] = AverageGain;  // probability-weighted gain
    Result[1] = maxwin;       // max win
    Result[2] = maxloss;      // max loss
    Result[3] = ProbabilityWin;
    Result[4] = probabilityLoss;
    Result[5] = ExpectedGain;
    Result[6] = stddev;
    Result[7] = AverageCloseGain;
    Result[8] = ExpectedWinGain;
    Result[9] = ExpectedLossGain;
    Result[10] = WinStddev;
    Result[11] = LossStddev;

    return Result;
  }

  /**
   * Monte Carlo of an opening position followed by repeatedly sold calls. Each trial draws an
   * opening end price and evaluates the position. While shares remain, it sells a new one-contract
   * call at a chosen strike over a further price move, up to 100 calls per trial. Gains are
   * grouped per opening end price in TSimulateTradeResult records. Returns a seven-slot array with
   * the average gain per trial and the largest and smallest trial gain in slots 0 to 2, and zeros
   * elsewhere. UnderlyingEndPrice is the mean size of each price move, not a price level.
   */
  public static double[] simulateTrade(double UnderlyingEndPrice, double _stdev, int days, int trials,
                               int UnderlyingShares, double UnderlyingStartPrice, String OrderType1, String OptionType1,
                               double StrikePrice1, double PurchasePremium1, int Shares1,
                               String OrderType2, String OptionType2, double StrikePrice2,
                               double PurchasePremium2, int Shares2,
                               String OrderType3, String OptionType3, double StrikePrice3, double PurchasePremium3,
                               int Shares3,
                               String OrderType4, String OptionType4, double StrikePrice4, double PurchasePremium4,
                               int Shares4,
                               String FilenamePrefix, boolean DebugInfo, double TotalFixedCost,
                               String CallIncrement, double StrikeIncrement, int StrikeDays, boolean Breakeven) {

     amountRequiredToCover(UnderlyingStartPrice, OrderType1, OptionType1, StrikePrice1, PurchasePremium1,
                           OrderType2, OptionType2, StrikePrice2, PurchasePremium2);
     if (DebugInfo) {
       System.out.println("Trade; " + OrderType1 + "\t" + OptionType1 + "\t" + StrikePrice1 + "\t" + PurchasePremium1 + "\t" + Shares1 + " Debug=" + DebugInfo );
       System.out.println("Trade; " + OrderType2 + "\t" + OptionType2 + "\t" + StrikePrice2 + "\t" + PurchasePremium2 + "\t" + Shares2 );
       System.out.println("Trade; " + OrderType3 + "\t" + OptionType3 + "\t" + StrikePrice3 + "\t" + PurchasePremium3 + "\t" + Shares3 );
       System.out.println("Trade; " + OrderType4 + "\t" + OptionType4 + "\t" + StrikePrice4 + "\t" + PurchasePremium4 + "\t" + Shares4 );
       System.out.println("mean: " + UnderlyingEndPrice + " stdev: " + _stdev + " Days: " + days);
      }

     // Opening moves are drawn with mean UnderlyingEndPrice and spread _stdev * sqrt(days). The
     // sign is then set by a coin flip, so a negative draw reverses the chosen direction.
     NormalDistribution nd = new NormalDistribution(UnderlyingEndPrice, _stdev * Math.pow(days,0.5));
     Hashtable EndPrices = new Hashtable();
     double MaxGain = 0.0d;
     double MinGain = 0.0d;


     for (int i = 0; i < trials; i++) {
        boolean done = false;
        int CountCalls = 0;
        double TotalGain = 0.0d;
        int _UnderlyingShares = UnderlyingShares;
        double _UnderlyingStartPrice = UnderlyingStartPrice;

        // determine End Price: roll a dice for the direction, rounded down to 0.5
         double _UnderlyingEndPrice = _UnderlyingStartPrice;
         // Example: start 50 and a draw of 1.3 give 48.7 on the way down, floored to 48.5, or 51.3
         // on the way up, floored to 51.0. Flooring always moves the price lower, never higher.
         if (Math.random() < 0.5) {
            _UnderlyingEndPrice = _UnderlyingEndPrice - nd.sample();
            _UnderlyingEndPrice = (Math.floor(_UnderlyingEndPrice / .5d) * .5d);
         }
         else {
            _UnderlyingEndPrice = _UnderlyingEndPrice + nd.sample();
            _UnderlyingEndPrice = (Math.floor(_UnderlyingEndPrice / .5d) * .5d);
         }

        // rolled up gains for this opening end price
        TSimulateTradeResult EndPriceStats;
        // Keys are boxed Double end prices. Flooring to the 0.5 grid makes equal prices map to one
        // record.
        if (EndPrices.containsKey(_UnderlyingEndPrice)) {
           EndPriceStats = (TSimulateTradeResult)EndPrices.get(_UnderlyingEndPrice);
        }
        else {
          EndPriceStats = new TSimulateTradeResult(_UnderlyingEndPrice);
          EndPrices.put(_UnderlyingEndPrice, EndPriceStats);
        }
        EndPriceStats.Count = EndPriceStats.Count + 1;

        // working copies of strike and premiums, replaced after each call
        String _OrderType1 = OrderType1;
        String _OptionType1 = OptionType1;
        double _StrikePrice1 = StrikePrice1;
        double _PurchasePremium1 = PurchasePremium1;
        int _Shares1 = Shares1;

        String _OrderType2 = OrderType2;
        String _OptionType2 = OptionType2;
        double _StrikePrice2 = StrikePrice2;
        double _PurchasePremium2 = PurchasePremium2;
        int _Shares2 = Shares2;

        String _OrderType3 = OrderType3;
        String _OptionType3 = OptionType3;
        double _StrikePrice3 = StrikePrice3;
        double _PurchasePremium3 = PurchasePremium3;
        int _Shares3 = Shares3;

        String _OrderType4 = OrderType4;
        String _OptionType4 = OptionType4;
        double _StrikePrice4 = StrikePrice4;
        double _PurchasePremium4 = PurchasePremium4;
        int _Shares4 = Shares4;

        // Later price moves keep the same mean but use a spread of _stdev * sqrt(StrikeDays).
        NormalDistribution strike_nd = new NormalDistribution(UnderlyingEndPrice, _stdev * Math.pow(StrikeDays,0.5));

        // PremiumTotal accumulates across all rounds of one trial, while TotalGain is recomputed
        // from it each round.
        double PremiumTotal = 0.0d;
        // assignmentprice is fixed before the loop from the first sold leg among legs 1 and 2, or
        // 0 if neither is sold. It stays the cost basis of any held shares through every later
        // call.
        double assignmentprice = 0.0d;
        if (_OrderType1.toUpperCase().startsWith("S")) {
           assignmentprice = _StrikePrice1;
        }
        else if (_OrderType2.toUpperCase().startsWith("S")) {
           assignmentprice = _StrikePrice2;
        }

        // CountCalls caps each trial at 100 rounds, and a trial that never reaches zero shares
        // ends with its last TotalGain.
        while (done == false && CountCalls < 100) {
           if (DebugInfo) {
             if (CountCalls == 0) {
               System.out.println("Evaluating opening position");
             }
             else {
               System.out.println("\tEvaluating call " + CountCalls );
             }
           }
           // evaluate the current position, selling calls until the shares are delivered
           double[] Results = calculateTradeGain(_UnderlyingShares, _UnderlyingStartPrice,
                                  _UnderlyingEndPrice, _OrderType1, _OptionType1,
                                  _StrikePrice1, _PurchasePremium1, _PurchasePremium1, _Shares1 * 100,
                                  _OrderType2, _OptionType2, _StrikePrice2,
                                  _PurchasePremium2, _PurchasePremium2, _Shares2 * 100,
                                  _OrderType3, _OptionType3, _StrikePrice3, _PurchasePremium3,
                                  _PurchasePremium3, _Shares3 * 100,
                                  _OrderType4, _OptionType4, _StrikePrice4, _PurchasePremium4,
                                  _PurchasePremium4, _Shares4 * 100,
                                  DebugInfo, null);

           // The position above is evaluated with each leg's purchase premium as both its bid and
           // ask. Only legs 1 and 2 enter PremiumTotal, and a leg not starting with S subtracts
           // its premium, which is 0 for the emptied leg 2 after the first round.
           if (_OrderType1.toUpperCase().startsWith("S")) {
               PremiumTotal = PremiumTotal + _PurchasePremium1;
            }
            else {
               PremiumTotal = PremiumTotal - _PurchasePremium1;
            }

           if (_OrderType2.toUpperCase().startsWith("S")) {
              PremiumTotal = PremiumTotal + _PurchasePremium2;
            }
            else {
              PremiumTotal = PremiumTotal - _PurchasePremium2;
            }

           // shares indicated whether assignment occurred
           double NewShareCount = Results[1];
           TotalGain = PremiumTotal;
           // Held shares are marked from assignmentprice to the current end price. Example: 100
           // shares assigned at 50, an end price of 47 and a premium total of 2.10 give 2.10 - 300
           // = -297.90. A zero or negative count adds no share term.
           if (NewShareCount > 0) TotalGain = TotalGain + ((NewShareCount * _UnderlyingEndPrice) - (NewShareCount * assignmentprice));
           if (DebugInfo) System.out.println("\tRemainingShares=" + NewShareCount);

           // Only an exact count of 0 ends the trial, so a negative count keeps the loop selling
           // calls.
           if (NewShareCount == 0.0) {
            done = true;
           }
           else {
             // CountAssignment counts trials whose opening position left shares, not every call
             // that did.
             if (CountCalls == 0) EndPriceStats.CountAssignment = EndPriceStats.CountAssignment + 1;
             _UnderlyingShares = (int)NewShareCount;
             _UnderlyingStartPrice = _UnderlyingEndPrice;

             // move the price randomly up or down for the period of the next call
             double PriceChange = Math.floor(strike_nd.sample() * 100.0d + 0.5d) / 100.0d;
             // The next move is a draw rounded to cents with a coin-flip sign, and the next round
             // starts from the previous end price.
             if (Math.random() < 0.5) {
                _UnderlyingEndPrice = _UnderlyingEndPrice + PriceChange;
             }
             else {
                _UnderlyingEndPrice = _UnderlyingEndPrice - PriceChange;
             }

             // "absolute" (any case) sets the strike to the whole-number floor of the current
             // price plus StrikeIncrement. Example: 48.70 with an increment of 2 gives 50.
             if (CallIncrement.equalsIgnoreCase("absolute")) {
                _StrikePrice1 = Math.floor(_UnderlyingStartPrice) + StrikeIncrement;
               if (DebugInfo) System.out.println("tSet strike price ATM +" + StrikeIncrement + " = " + _StrikePrice1);
             }
             else {
               // Otherwise StrikeIncrement is read as a probability, and the strike is the price
               // exceeded with that probability, floored and raised by 1. Example: price 50,
               // _stdev 1 and StrikeDays 4 give a spread of 2, and 0.16 selects the 0.84 quantile
               // near 51.99, so the strike is 52.
               NormalDistribution nd2 = new NormalDistribution(_UnderlyingStartPrice, _stdev * Math.pow(StrikeDays,0.5));
               _StrikePrice1 = nd2.inverseCumulativeProbability(1 - StrikeIncrement);
               _StrikePrice1 = Math.floor(_StrikePrice1) + 1;

               if (DebugInfo) System.out.println("\tSet strike price " + StrikeIncrement + "% probability = " + _StrikePrice1);
             }

             // if assured breakeven enabled, ratchet the strike upwards until the trade breaks even
             if (Breakeven) {
               // Raises the strike in steps of 1 until the round's gain plus delivery at the
               // strike, measured from the original start price, is not negative. Example:
               // TotalGain -250 and start 50 give -150 at strike 51, -50 at 52 and +50 at 53,
               // where the loop stops.
               while (true) {
                  double gain = TotalGain + ((_StrikePrice1 - UnderlyingStartPrice) * 100);
                  if (gain >= 0) {
                     break;
                  }
                  else {
                     _StrikePrice1 = _StrikePrice1 + 1;
                  }
               }
               if (DebugInfo) System.out.println("\tAssured breakeven Strikeprice=" + _StrikePrice1);

             }

             // premium of the call is the expected loss of the seller, rounded to cents, never negative
             double[] CallStats = calculateTradeStats2(0.0d, _stdev, StrikeDays, 10000, 100, _UnderlyingStartPrice,
                   "s", "c", _StrikePrice1, 0.0d, 0.0d, 1,
                   "", "", 0.0d, 0.0d, 0.0d, 0,
                   "", "", 0.0d, 0.0d, 0.0d, 0,
                   "", "", 0.0d, 0.0d, 0.0d, 0,
                   "", false, 0.0d);
             // The call is priced by running calculateTradeStats2 on one sold call with zero
             // premium over 100 shares. Passing 0.0 as its end price selects
             // statistics.calcStrikeProbabilities with 10000 trials. Example: a weighted gain of
             // -123.456 gives 12345.6, rounded to 12346 and divided back to 123.46, while any
             // positive weighted gain yields 0.
             double CallPremium = Math.max(Math.round(-CallStats[0] * 100.0d) / 100.0d, 0.0d);

             // replace the position with a single sold call
             _OrderType1 = "s";
             // Only legs 2 to 4 are emptied, and _StrikePrice1 keeps the strike chosen above for
             // the new call.
             _OptionType1 = "c";
             _PurchasePremium1 = CallPremium;
             _Shares1 = 1;
             _OrderType2 = "";
             _OrderType3 = "";
             _OrderType4 = "";
             _OptionType2 = "";
             _OptionType3 = "";
             _OptionType4 = "";
             _StrikePrice2 = 0.0d;
             _StrikePrice3 = 0.0d;
             _StrikePrice4 = 0.0d;
             _PurchasePremium2 = 0.0d;
             _PurchasePremium3 = 0.0d;
             _PurchasePremium4 = 0.0d;
             _Shares2 = 0;
             _Shares3 = 0;
             _Shares4 = 0;

              // CallCount and CallPremium accumulate over every trial that shares this opening
              // price.
              EndPriceStats.CallCount = EndPriceStats.CallCount + 1;
              EndPriceStats.CallPremium = EndPriceStats.CallPremium + _PurchasePremium1;
              CountCalls++;
           }
        }
        // Each trial's last TotalGain is its result, and trial 0 seeds both extremes.
        EndPriceStats.TotalGain = EndPriceStats.TotalGain + TotalGain;
        MaxGain = (i == 0 ? TotalGain : Math.max(MaxGain, TotalGain));
        MinGain = (i == 0 ? TotalGain : Math.min(MinGain, TotalGain));
     }
     double _TotalGain = 0.0d;
     double _CallPremium = 0.0d;
     int _AssignedCount = 0;
     int _CallCount = 0;
     StringBuilder sb = null;
     // The CSV is built only for a non-empty FilenamePrefix, starting with a header row.
     if (FilenamePrefix.length() > 0) {
        sb = new StringBuilder();
        sb.append("End Price,Count,Total Gain,Count Assignments,Count Calls,Call Premium");
     }
     // Hashtable enumeration has no defined order, so CSV rows are not sorted by price, and each
     // row ends with a trailing comma.
     Enumeration e = EndPrices.keys();
     while (e.hasMoreElements()) {
        TSimulateTradeResult EndPriceStats = (TSimulateTradeResult)EndPrices.get(e.nextElement());
        _TotalGain = _TotalGain + EndPriceStats.TotalGain;
        _AssignedCount = _AssignedCount + EndPriceStats.CountAssignment;
        _CallCount = _CallCount + EndPriceStats.CallCount;
        _CallPremium = _CallPremium + EndPriceStats.CallPremium;

        if (sb != null) {
           sb.append("\r\n");
           sb.append(charutil.formatNumber(EndPriceStats.OpeningEndPrice,"0.00") + ",");
           sb.append(charutil.formatNumber(EndPriceStats.Count,"0") + ",");
           sb.append(charutil.formatNumber(EndPriceStats.TotalGain,"0.00") + ",");
           sb.append(charutil.formatNumber(EndPriceStats.CountAssignment,"0") + ",");
           sb.append(charutil.formatNumber(EndPriceStats.CallCount,"0") + ",");
           sb.append(charutil.formatNumber(EndPriceStats.CallPremium,"0.00") + ",");
        }

     }
     if (sb != null) TAsciiOutput.writeContent("c:\\aspect7\\temporary_files\\simulatetrade" + FilenamePrefix + ".csv", sb.toString());

     // Slots 3 to 6 stay 0. With trials of 0 the average in slot 0 is 0.0 / 0, which is NaN.
     double[] Results = new double[7];
     // return average gain, max gain, max loss
     Results[0] = (_TotalGain / trials);
     Results[1] = MaxGain;
     Results[2] = MinGain;
    return Results;
  }


  /**
   * Black-Scholes price of an option at StrikePrice on an underlying at spotPrice. Time is
   * optionDays over 365, so volatility, dividendYield and riskFreeRate are annual decimals, and an
   * optionDays of 0 divides by zero in d1. Example: spot and strike 100, volatility 0.2, no yield
   * or rate, 365 days give d1 0.1, d2 -0.1 and a call of about 7.97. Any type not starting with C
   * or P throws.
   */
  public static double calculateOptionPrice1(double StrikePrice, String optionType, int optionDays, double spotPrice,double volatility,double dividendYield,double riskFreeRate) {
    // Casting before dividing keeps fractional years: 30 days give about 0.0822, where integer
    // division would give 0. A volatility of 0 also divides by zero in d1, and in double
    // arithmetic that yields infinity or NaN rather than an exception.
    double time = (double)optionDays/365;

    double optionPrice = 0;
    // Calculate the Black-Scholes option price
    double d1 = (Math.log(spotPrice / StrikePrice) + (riskFreeRate - dividendYield + 0.5 * Math.pow(volatility, 2)) * time) / (volatility * Math.sqrt(time));
    double d2 = d1 - volatility * Math.sqrt(time);

    if (optionType.toUpperCase().startsWith("C")) {
        optionPrice = spotPrice * Math.exp(-dividendYield * time) * normCDF(d1) - StrikePrice * Math.exp(-riskFreeRate * time) * normCDF(d2);
    } else if (optionType.toUpperCase().startsWith("P")) {
        // The put reuses d1 and d2 with negated arguments. Because normCDF is exactly symmetric,
        // call minus put equals discounted spot minus discounted strike.
        optionPrice = StrikePrice * Math.exp(-riskFreeRate * time) * normCDF(-d2) - spotPrice * Math.exp(-dividendYield * time) * normCDF(-d1);
    } else {
        throw new IllegalArgumentException("Invalid option type");
    }


    return optionPrice;
  }

  // polynomial approximation of the standard normal cumulative distribution
  public static double normCDF(double x) {
    // Evaluates the tail polynomial in t = 1 / (1 + P|x|) and mirrors it by sign: for x > 0 the
    // result is 1 minus the tail, otherwise the tail itself. Example: x = 0 gives t = 1, tSum
    // about 1.2533 and a result of about 0.5000.
    double ONE_OVER_SQRT_TWO_PI = 0.3989423;
    double B1 = 0.3193815;
    double B2 = -0.3565638;
    double B3 = 1.781478;
    double B4 = -1.821256;
    double B5 = 1.330274;
    double P = 0.2316419;

    double t = 1 / (1 + P * Math.abs(x));
    double tSum = B1 + t * (B2 + t * (B3 + t * (B4 + t * B5)));
    double zSum = ONE_OVER_SQRT_TWO_PI * Math.exp(-x * x / 2) * t * tSum;

    if (x > 0) {
        return 1 - zSum;
    } else {
        return zSum;
    }
  }

  /**
   * Probability that a normal price with mean InitialPrice and spread volatility * sqrt(days) ends
   * between the two strikes, divided by their distance to give an average density per unit of
   * price. Example: start 50, volatility 1, 4 days and strikes 49 and 51 give about 0.383 / 2 =
   * 0.191. Equal strikes divide by zero.
   */
  public static double ProbabilityOfOccurrence(double MarketPrice, double volatility, double InitialPrice, int days, double _lowStrike, double _highStrike) {
    // Estimate probability of occurrence based on butterfly spread.
    double mean = InitialPrice;
    double stdev = volatility * Math.pow(days,0.5);

    NormalDistribution nd = new NormalDistribution(mean, stdev);
    double val1 = nd.cumulativeProbability(_lowStrike);
    double val3 = (1 - nd.cumulativeProbability(_highStrike));
    double val4 = (1 - (val1 + val3));
    double value = (val4) / (_highStrike - _lowStrike);

       return value;
   }


   /**
    * Per-opening-price tallies for simulateTrade. The fields are public and updated in place
    * through the reference held in the Hashtable.
    */
   public static class TSimulateTradeResult {
      public double OpeningEndPrice;
      /**
       * Number of trials whose floored opening end price equals OpeningEndPrice.
       */
      public int Count = 0;
      /**
       * Trials at this price whose opening position left a nonzero share count.
       */
      public int CountAssignment = 0;
      /**
       * Calls sold over all trials at this price.
       */
      public int CallCount = 0;
      /**
       * Sum of the premiums of those calls.
       */
      public double CallPremium = 0.0d;
      /**
       * Sum of the final gains of those trials; dividing by Count gives the average at this price.
       */
      public double TotalGain = 0.0d;

      public TSimulateTradeResult(double _OpeningEndPrice) {
         OpeningEndPrice = _OpeningEndPrice;
      }
   }



 }
