/*
 * A label and value pair, both held as text.
 */
package app.core.model;

public class StatisticsRow {
    public String label;
    public String value;
}
