/*
 * Builds an EV control message in which every value is written by json-simple, so string values
 * are escaped and obi ends up quoted.
 */
package de.elnerio.avsbox.network;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONValue;

public class JSONMessageBuilder {

    public static String create(String obc, String obi, String opc, Object paa) {
        try {
            StringWriter sw = new StringWriter();
            sw.append("{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":");
            JSONValue.writeJSONString(obc, sw);
            sw.append(",\"OBI\":");
            JSONValue.writeJSONString(obi, sw);
            sw.append(",\"OPA\":{\"OPC\":");
            JSONValue.writeJSONString(opc, sw);
            sw.append(",\"PAA\":");
            JSONValue.writeJSONString(paa, sw);
            sw.append("}}}");
            return sw.toString();
        } catch (IOException ex) {
            throw new RuntimeException("Should not happen", ex);
        }
    }

    /**
     * Private so the class is used only through its static create method.
     */
    private JSONMessageBuilder() {
    }
}
