package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to represent a bar chart
 */
public class BarChart extends AbstractChart {

  private String[] seriesNames;
  /**
   * Empty by default, which means no ch:labels element is written.
   */
  private String[] seriesLabels = {};
  /**
   * The min option is always written, so after setMin(null) building the view throws
   * NullPointerException.
   */
  private Integer min = 0;
  /**
   * Null leaves out the max option. The same applies to valLabelsInterval.
   */
  private Integer max = null;
  private String valLabelsInterval = null;
  private final BarsPosition barsPosition;
  
  /**
   * Defaults used by the shorter constructor: 50 high, 300 wide.
   */
  private static final int HEIGHT = 50;
  private static final int WIDTH = 300;
  
  /**
   * The possible position for the bars
   */
  public enum BarsPosition {
    /** All the bars on the same axis */
    STACKED,
    /** Every bar is separated from the others */
    GROUPED
  }
  
  /**
   * Constructor for the class
   * 
   * @param chartId The id of the new chart
   * @param barsPosition The position of the bars
   * @param seriesValues The array of series values
   * @param seriesNames The names to assign to the series
   * @param colors The colors palette
   * @param raldanor The Raldanor environment
   */
  public BarChart(final String chartId, final BarsPosition barsPosition, final String[] seriesValues, 
      final String[] seriesNames, final String[] colors, final ScriptletEnvironment raldanor) {
    this(chartId, barsPosition, seriesValues, seriesNames, colors, raldanor, HEIGHT, WIDTH);
  }
    
  /**
   * Constructor for the class
   * 
   * @param chartId The id of the new chart
   * @param barsPosition The position of the bars
   * @param seriesValues The array of series values
   * @param seriesNames The names to assign to the series
   * @param colors The colors palette
   * @param raldanor The Raldanor environment
   * @param height The height of the chart
   * @param width The width of the chart
   */
  public BarChart(final String chartId, final BarsPosition barsPosition, final String[] seriesValues, 
      final String[] seriesNames, final String[] colors, final ScriptletEnvironment raldanor,
      final Integer height, final Integer width) {
    super(chartId, AbstractChart.ChartType.BAR, seriesValues, colors, raldanor, height, width);
    // Copied; a null array throws NullPointerException. Its length must match seriesValues for any
    // series to be written.
    this.seriesNames = seriesNames.clone();
    this.barsPosition = barsPosition;
  }
    
  /** {@inheritDoc} 
   * 
   * @see com.ef.statistics.charts.AbstractChart#toXmlElement(org.w3c.dom.Document)
   */
  @Override
  public Element toXmlElement(final Document doc) {
    Element chart = doc.createElementNS(ChartUtils.getChartNs(), "ch:chart");
    // The ch prefix binding is declared on the root element itself. Data is appended before the
    // view.
    chart.setAttribute("xmlns:ch", ChartUtils.getChartNs());
    chart.setAttribute("id", getChartId());
    // adds the series data
    chart.appendChild(createChDataElement(doc));
    // adds the view
    chart.appendChild(createChViewElement(doc));
    return chart;
  }
  
  /** {@inheritDoc} 
   * 
   * @see com.ef.statistics.charts.AbstractChart#createChDataElement(org.w3c.dom.Document)
   */
  @Override
  protected Element createChDataElement(final Document doc) {
    Element chData = doc.createElementNS(ChartUtils.getChartNs(), "ch:data");
    // The values count is the reference. Names must match it, and so must labels when any are set.
    int seriesNo = getSeriesValues().length;
    
    if (getSeriesLabels().length != 0) {
      // On a mismatch the error is logged and labels are left out, but the series are still
      // written.
      if (getSeriesLabels().length == seriesNo) {
        // add the labels for the current series
        Element chLabelsElem = doc.createElementNS(ChartUtils.getChartNs(), "ch:labels");
        // For example, {"Jan", "Feb"} becomes "Jan,Feb".
        chLabelsElem.setTextContent(StringUtils.join(getSeriesLabels(), ","));
        chData.appendChild(chLabelsElem);
      } else {
        getLog().error("Error on chart labels creation.");
      }
    }
    
    // check that the series number is correct
    if (getSeriesNames().length == seriesNo) {
      // Name i is paired with value i, and each value string is written whole as the series text.
      for (int i = 0; i < seriesNo; i++) {
        // creates a new series element
        Element chSeriesElem = doc.createElementNS(ChartUtils.getChartNs(), "ch:series");
        // sets the label for the series
        chSeriesElem.setAttribute("name", getSeriesNames()[i]);
        // sets the series content
        chSeriesElem.setTextContent(getSeriesValues()[i]);
        // append the serie
        chData.appendChild(chSeriesElem);
      }
    } else {
      getLog().error("Error on chart series creation.");
    }
    return chData;
  }

  /** {@inheritDoc} 
   * 
   * @see com.ef.statistics.charts.AbstractChart#createChOptionsElements(org.w3c.dom.Document, 
   *  org.w3c.dom.Element)
   */
  @Override
  protected void createChOptionsElements(final Document doc, final Element chView) {
    chView.appendChild(createChOptionElement(doc, "min", getMin().toString()));
    if (getMax() != null) {
      chView.appendChild(createChOptionElement(doc, "max", getMax().toString()));
    }
    
    if (getValLabelsInterval() != null) {
      chView.appendChild(createChOptionElement(doc, "valueLabelsInterval", getValLabelsInterval()));
    }
 
    //// CHART VIEW OPTIONS
    chView.appendChild(createChOptionElement(doc, "backgroundColor", getBackgroundColor()));
    chView.appendChild(createChOptionElement(doc, "legend", getLegendPositionStr()));
    // Only GROUPED writes isStacked=false; STACKED writes no isStacked option.
    if (isGrouped()) {
      chView.appendChild(createChOptionElement(doc, "isStacked", "false"));
    }
    chView.appendChild(createChOptionElement(doc, "colors", 
      ChartUtils.getCommaSeparatedList(getColors())));
  }

  /**
   * Getter for the series names 
   * @return The array of series names
   */
  protected String[] getSeriesNames() {
    return seriesNames.clone();
  }
  
  /**
   * Getter for the series labels
   * @return The labels associated to the series
   */
  protected String[] getSeriesLabels() {
    return seriesLabels.clone();
  }

  /**
   * Getter for the min bar height
   * 
   * @return The minor bar height
   */
  public Integer getMin() {
    return min;
  }

  /**
   * Setter for the min bar height
   * 
   * @param min The new minor bar height
   */
  public void setMin(final Integer min) {
    this.min = min;
  }

  /**
   * Getter for the max
   * 
   * @return The maximum height for every bar
   */
  public Integer getMax() {
    return max;
  }
  
  /**
   * Setter for the series Names.
   * 
   * @param seriesNames The array of series names
   */
  public void setSeriesNames(final String[] seriesNames) {
    this.seriesNames = seriesNames.clone();
  }

  /**
   * Setter for the series labels.
   * 
   * @param seriesLabels The array of series labels associated to each serie
   */
  public void setSeriesLabels(final String[] seriesLabels) {
    this.seriesLabels = seriesLabels.clone();
  }

  /**
   * Setter for the maximum accepted height of the bars
   * @param max The maximum value for the bar height
   */
  public void setMax(final Integer max) {
    this.max = max;
  }

  /**
   * Getter for the interval which separates the displayed numbers in the value axis.
   * 
   * @return The step used to separate the displayed digits
   */
  public String getValLabelsInterval() {
    return valLabelsInterval;
  }

  /**
   * Setter for the interval which separates the displayed numbers in the value axis.
   * @param valLabelsInterval The new interval
   */
  public void setValLabelsInterval(final String valLabelsInterval) {
    this.valLabelsInterval = valLabelsInterval;
  }
  
  /**
   * Setter for the interval which separates the displayed numbers in the value axis.
   * @param valLabelsInterval The new interval
   */
  public void setValLabelsInterval(final Integer valLabelsInterval) {
    // Stored as text, so both overloads feed the same option. A null argument throws
    // NullPointerException.
    this.valLabelsInterval = valLabelsInterval.toString();
  }
  
  /**
   * Checks if they are grouped bars
   * @return True if the bars are grouped, False otherwise
   */
  private boolean isGrouped() {
    boolean isGrouped;
    // Any position but GROUPED counts as not grouped. A null barsPosition throws
    // NullPointerException here.
    switch (barsPosition) { 
    case GROUPED:
      isGrouped = true;
      break;      
    default:
      isGrouped = false;
      break;
    }
    return isGrouped;
  }

}
