/*
 * Plain holder for one metric entry, serialized as it is into a metrics upload.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * One metric: what (type), what happened (action) and to which item (id, may be null).
 */
public class MetricData {
    public String type;
    public String action;
    public String id;
}
