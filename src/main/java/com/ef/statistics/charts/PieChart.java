package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to represent a pie chart
 */
public class PieChart extends AbstractChart {
  
  private String[] seriesLabels;
  /**
   * The defaults produce the options is3D "false" and labels "none".
   */
  private Boolean is3D = false;
  private Labels labels = Labels.NONE;
  
  private static final Double ZERO_ROTATION = 4.7124;
  /**
   * Rotation in radians, written with Double.toString. After setRotation(null) building the view
   * throws NullPointerException.
   */
  private Double rotation = ZERO_ROTATION;
  
  /**
   * Defaults used by the shorter constructor: 140 high, 350 wide.
   */
  private static final int HEIGHT = 140;
  private static final int WIDTH = 350;
  
  /**
   * The possible labels associated to each element
   */
  public enum Labels {
    /** No labels */
    NONE,
    /** The values of the chart as labels */
    VALUE,
    /** The name of the data series */
    NAME
  }

  /**
   * Constructor for the class.
   * 
   * @param chartId The id of the chart
   * @param seriesValues The values of the series 
   * @param seriesLabels The labels of the series
   * @param colors The colors palette
   * @param raldanor The Raldanor environment 
   */
  public PieChart(final String chartId, final String[] seriesValues,
      final String[] seriesLabels, final String[] colors, final ScriptletEnvironment raldanor) {
    this(chartId, seriesValues, seriesLabels, colors, raldanor, HEIGHT, WIDTH);
  }
  
  /**
   * Constructor for the class.
   * 
   * @param chartId The id of the chart
   * @param seriesValues The values of the series 
   * @param seriesLabels The labels of the series
   * @param colors The colors palette
   * @param raldanor The Raldanor environment 
   * @param height The height of the chart
   * @param width The width of the chart
   */
  public PieChart(final String chartId, final String[] seriesValues,
      final String[] seriesLabels, final String[] colors, final ScriptletEnvironment raldanor,
      final Integer height, final Integer width) {
    super(chartId, AbstractChart.ChartType.PIE, seriesValues, colors, raldanor, height, width);
    // Copied; a null array throws NullPointerException. Its length must match seriesValues.
    this.seriesLabels = seriesLabels.clone();
  }
  
  /** {@inheritDoc} 
   * 
   * @see com.ef.statistics.charts.AbstractChart#toXmlElement(org.w3c.dom.Document)
   */
  @Override
  public Element toXmlElement(final Document doc) {
    Element chart = doc.createElementNS(ChartUtils.getChartNs(), "ch:chart");
    chart.setAttribute("xmlns:ch", ChartUtils.getChartNs());
    chart.setAttribute("id", getChartId());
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
    // Unlike BarChart, all values go into a single ch:series element.
    int seriesNo = getSeriesValues().length;    
    // On a mismatch the error is logged and ch:data is returned empty, with neither series nor
    // labels.
    if (getSeriesLabels().length == seriesNo) {     
      // creates a new series element
      Element chSeriesElem = doc.createElementNS(ChartUtils.getChartNs(), "ch:series");
      // sets the values for the series
      for (int i = 0; i < seriesNo; i++) {
        // Each value after the first is appended after a comma, so {"3", "5"} yields "3,5".
        chSeriesElem.setTextContent((i == 0 ? "" : chSeriesElem.getTextContent() + 
            ",") + getSeriesValues()[i]);
      }
      chData.appendChild(chSeriesElem);
      // creates a new labels element
      Element chLabelsElem = doc.createElementNS(ChartUtils.getChartNs(), "ch:labels");
      // sets the labels for the series
      for (int i = 0; i < getSeriesLabels().length; i++) {
        // Built the same way as the series: {"A", "B"} yields "A,B".
        chLabelsElem.setTextContent((i == 0 ? "" : chLabelsElem.getTextContent() + 
            ",") + getSeriesLabels()[i]);
      }
      chData.appendChild(chLabelsElem);
    } else {
      getLog().error("Error on chart series creation.");
    }
    return chData;
  }
  
  /** {@inheritDoc} 
   * 
   * @see com.ef.statistics.charts.AbstractChart#createChOptionsElements(
   *  org.w3c.dom.Document, org.w3c.dom.Element)
   */
  @Override
  protected void createChOptionsElements(final Document doc, final Element chView) {
    chView.appendChild(createChOptionElement(doc, "labels", getLabelsStr()));
    // Boolean.toString gives "true" or "false".
    chView.appendChild(createChOptionElement(doc, "is3D", getIs3D().toString()));
    chView.appendChild(createChOptionElement(doc, "rotation", getRotation().toString()));
    
    //// CHART VIEW OPTIONS
    chView.appendChild(createChOptionElement(doc, "backgroundColor", getBackgroundColor()));
    chView.appendChild(createChOptionElement(doc, "colors", 
      ChartUtils.getCommaSeparatedList(getColors())));
    chView.appendChild(createChOptionElement(doc, "legend", getLegendPositionStr()));
  }

  /**
   * Getter for the series labels
   * @return The array of labels associated to each series
   */
  protected String[] getSeriesLabels() {
    return seriesLabels.clone();
  }

  /**
   * Setter for the series labels
   * @param seriesLabels The array of labels associated to each series  
   */
  public void setSeriesLabels(final String[] seriesLabels) {
    this.seriesLabels = seriesLabels.clone();
  }

  /**
   * Getter for the 3D value of the pie chart
   * @return True if the pie chart should be displayed with 3D effect, false otherwise
   */
  public Boolean getIs3D() {
    return is3D;
  }
  
  /**
   * Setter for the 3D characteristic of the pie chart
   * @param is3d True if the chart should be displayed with a 3D effect, false otherwise
   */
  public void setIs3D(final boolean is3d) {
    // Takes a primitive, so this setter can never store null in is3D.
    this.is3D = is3d;
  }
  
  /**
   * Getter for the labels property
   * @return The label of the data series
   */
  public Labels getLabels() {
    return labels;
  }
  
  /**
   * Getter for the labels property as string
   * @return The label of the data series as string
   */
  public String getLabelsStr() {
    String labelsStr;
    // A null labels value throws NullPointerException here.
    switch (labels) {
      case VALUE:
        labelsStr = "value";
        break;     
      case NAME:
        labelsStr = "name";
        break;      
      default:
        labelsStr = "none";
        break;      
    }
    return labelsStr;
  }

  /**
   * Setter for the labels property
   * @param labels The label of the data series
   */
  public void setLabels(final Labels labels) {
    this.labels = labels;
  }
  
  /**
   * Getter for the rotation of the pie chart
   * @return The rotation in radians that is applied to the chart
   */
  public Double getRotation() {
    return rotation;
  }

  /**
   * Setter for the rotation Property. 
   * The rotation is specified in radians.
   * 
   * @param rotation The rotation in radians
   */
  public void setRotation(final Double rotation) {
    this.rotation = rotation;
  }

  
}
