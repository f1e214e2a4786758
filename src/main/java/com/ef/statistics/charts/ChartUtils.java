package com.ef.statistics.charts;

/**
 * Utility class with methods to help with charts creation.
 */
public final class ChartUtils {
  
  /**
   * Namespace URI of every ch: element and of the xmlns:ch declaration.
   */
  private static final String CHART_NS = "http://www.raldanor.com/2010/chart";
  
  /**
   * Getter for the chart namespace
   * @return The default namespace to use with charts
   */
  public static String getChartNs() {
    return CHART_NS;
  }
  
  /**
   * Creates a comma separated list of strings 
   * 
   * @param list The list of strings
   * @return The comma separated list in a unique string
   */
  public static String getCommaSeparatedList(final String[] list) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String elem : list) {
      // A comma goes only between elements: {"FF0000", "0000FF"} gives "FF0000,0000FF", and an
      // empty array gives "".
      if (!(stringBuilder.length() <= 0)) {
        stringBuilder.append(',');
      }      
      stringBuilder.append(elem);
    }
    return stringBuilder.toString();
  }
  
  /**
   * Default constructor.
   * Empty because the class methods can only be called statically
   * and should not be instantiated.
   */
  private ChartUtils() {
  }

}
