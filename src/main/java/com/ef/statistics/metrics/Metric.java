/*
 * A plain name/value pair with public mutable fields and no validation.
 */
package com.ef.statistics.metrics;

public class Metric<T> {
    public Metric(String name, T value){
        this.name=name;
        this.value=value;
    }

    public String name;
    public T value;
}
