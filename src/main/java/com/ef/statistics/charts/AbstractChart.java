package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract class to generalize all the chart types
 */
public abstract class AbstractChart {
  
  private String chartId; // unique chart id
  private ChartType type;
  private Integer height;
  private Integer width;
  private String[] colors;
  /**
   * Written without a leading '#', as the setBackgroundColor examples show, and emitted unchanged
   * as the backgroundColor option.
   */
  private String backgroundColor = "FFFFFF"; // white background
  private String[] seriesValues;
  /**
   * With NONE the legend option is still written, with the value "none".
   */
  private LegendPosition legendPosition = LegendPosition.NONE;
  private ScriptletEnvironment raldanor;

  /**
   * The possible type of charts
   */
  public enum ChartType {
    /** BAR type */
    BAR,
    /** LINE type */
    LINE,
    /** PIE type */
    PIE
  };
  
  /**
   * The possible positions of the legends with respect to the chart
   */
  public enum LegendPosition {
    /** RIGHT position */
    RIGHT,
    /** LEFT position */
    LEFT,
    /** TOP position */
    TOP,
    /** BOTTOM position */
    BOTTOM,
    /** No legend */
    NONE
  }
  
  /**
   * Constructs a new chart. The background color defaults to "FFFFFF" (White)
   * and the legend position to none.
   * 
   * @param chartId The unique id to use for the new chart element 
   * @param type The type of the new chart
   * @param seriesValues The values that will be used to create the chart with
   * @param colors The colors palette. 
   * It contains the colors of the different bars and boxes that will compose the chart
   * @param raldanor The Raldanor environment
   * @param height The height of the new chart 
   * @param width The width of the new chart 
   */
  protected AbstractChart(final String chartId, final ChartType type, final String[] seriesValues, 
    final String[] colors, final ScriptletEnvironment raldanor, final Integer height,
    final Integer width) {
    this.chartId = chartId;
    // Both arrays are copied, so later changes to the caller's arrays do not reach the chart. A
    // null array throws NullPointerException here.
    this.seriesValues = seriesValues.clone();
    this.colors = colors.clone();
    this.raldanor = raldanor;
    this.type = type;
    this.height = height;
    this.width = width;
  }

  /**
   * Creates the view element of the chart
   * 
   * @param doc The XML document the new element is added to
   * @return The new ch:view element.
   */
  protected Element createChViewElement(final Document doc) {
    // Type, width and height must be non-null by now. Otherwise the switch in getTypeStr or
    // toString throws NullPointerException.
    Element chView = doc.createElementNS(ChartUtils.getChartNs(), "ch:view");
    chView.setAttribute("type", getTypeStr());
    chView.setAttribute("width", getWidth().toString());
    chView.setAttribute("height", getHeight().toString());

    // adds the options
    createChOptionsElements(doc, chView);
    return chView;
  }
  
  /**
   * Creates the data element of the chart
   * 
   * @param doc The XML document the new element is added to
   * @return The new ch:data element.
   */
  protected abstract Element createChDataElement(final Document doc);
  
  /**
   * Creates the view options of this chart and adds them to the view element
   * 
   * @param doc The XML document the new element is added to
   * @param chViewElement The element to add the option elements to
   */
  protected abstract void createChOptionsElements(final Document doc, final Element chViewElement);
  
  /**
   * Creates a ch:option element with the specified name and value 
   * 
   * @param doc The XML {@link Document} to create the elements in
   * @param name The name of the option
   * @param value The value of the option
   * @return The new option element
   */
  public Element createChOptionElement(final Document doc, final String name, final String value) {
    // The value becomes the element text; only the name is stored as an attribute.
    Element optionElem = doc.createElementNS(ChartUtils.getChartNs(), "ch:option");
    optionElem.setAttribute("name", name);
    optionElem.setTextContent(value);
    return optionElem; 
  }
  
  /**
   * Creates the a XML element using the current options
   * @param doc The XML document the new element is added to
   * @return A element to create the chart
   */
  public abstract Element toXmlElement(final Document doc);
  
  /**
   * Getter for the string of the type of the chart 
   * @return A string representing the type of the chart
   */
  public String getTypeStr() {
    String chartTypeStr;
    // LINE has no case of its own and falls to default, which yields "line". A null type throws
    // NullPointerException.
    switch (type) {
    case BAR:
      chartTypeStr = "bar";
      break;
    case PIE:
      chartTypeStr = "pie";
      break;      
    default:
      chartTypeStr = "line";
      break;
    }
    return chartTypeStr;
  }
  
  /**
   * Getter for the string type of the legend position.
   * @return A string representing the legend position
   */
  public String getLegendPositionStr() {
    String positionStr;
    // RIGHT is served by default. setLegendPosition accepts null, but a null position throws
    // NullPointerException here when the view is built.
    switch (legendPosition) {
      case NONE:
        positionStr = "none";
        break;     
      case LEFT:
        positionStr = "left";
        break;      
      case TOP:
        positionStr = "top";
        break;      
      case BOTTOM:
        positionStr = "bottom";
        break;      
      default:
        positionStr = "right";
        break;
    }
    return positionStr;
  }

  /**
   * Setter for the legend position
   * 
   * @param position The possible to assign the legend to
   */
  public void setLegendPosition(final LegendPosition position) {
    this.legendPosition = position;
  }
  
  /**
   * Getter for the char id
   * 
   * @return The unique id of the chart
   */
  public String getChartId() {
    return chartId;
  }
  
  /**
   * Getter for the chart type
   * 
   * @return The type of this chart
   */
  public ChartType getType() {
    return type;
  }
  
  /**
   * Getter for the chart height
   * 
   * @return The height of this chart
   */
  public Integer getHeight() {
    return height;
  }

  /**
   * Getter for the chart width
   * 
   * @return The width of this chart
   */
  public Integer getWidth() {
    return width;
  }
  
  /**
   * Getter for the colors palette
   * @return The color associated to each bar in the graphic
   */
  protected String[] getColors() {
    // Returns a copy, so callers cannot change the stored palette. getSeriesValues works the same
    // way.
    return colors.clone();
  }

  /**
   * Setter for the background color. The color is specified in RGB and without the '#' character.
   * For example the 'blue' should be specified as '0000FF' and 'yellow' as 'FFFF00'.
   * 
   * @param backgroundColor The color of the background of the current chart
   */
  public void setBackgroundColor(final String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Getter for the background color
   * @return The background color of this chart 
   */
  public String getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Getter for the series values 
   * @return The array of series values
   */
  protected String[] getSeriesValues() {
    return seriesValues.clone();
  }

  /**
   * Getter for the legend position
   * 
   * @return The position of the legend
   */
  public LegendPosition getLegendPosition() {
    return legendPosition;
  }
  
  /**
   * Getter for the Raldanor environment
   * 
   * @return The current Raldanor environment reference
   */
  public ScriptletEnvironment getRaldanor() {
    return raldanor;
  }
  
  /**
   * Gets the log of the current Raldanor execution
   * @return The logger
   */
  protected Log getLog() {
    // Requires a non-null environment. The logger is named after the runtime class, e.g.
    // com.ef.statistics.charts.BarChart for a bar chart.
    return getRaldanor().getLog(this.getClass().getName());
  }

  /**
   * Setter for the chart id
   * @param chartId The new chart id
   */
  public void setChartId(final String chartId) {
    this.chartId = chartId;
  }

  /**
   * Setter for the chart type
   * @param type The new chart type
   */
  public void setType(final ChartType type) {
    this.type = type;
  }

  /**
   * Setter for the chart height
   * @param height The new chart height
   */
  public void setHeight(final Integer height) {
    this.height = height;
  }

  /**
   * Setter for the chart width
   * @param width The new chart width
   */
  public void setWidth(final Integer width) {
    this.width = width;
  }

  /**
   * Setter for the chart colors
   * @param colors The new colors palette for the chart
   */
  public void setColors(final String[] colors) {
    // Copied as in the constructor; a null array throws NullPointerException.
    this.colors = colors.clone();
  }

  /**
   * Setter for the series values
   * @param seriesValues The new series values
   */
  public void setSeriesValues(final String[] seriesValues) {
    // Copied; a null array throws NullPointerException.
    this.seriesValues = seriesValues.clone();
  }

  /**
   * Setter for the Raldanor environment
   * @param raldanor The raldanor environment to use
   */
  public void setRaldanor(final ScriptletEnvironment raldanor) {
    this.raldanor = raldanor;
  }
  
}
