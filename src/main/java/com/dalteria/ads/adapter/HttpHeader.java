package com.dalteria.ads.adapter;

import com.dalteria.index.SBLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An HTTP header includes one name with one or more values.
 */
class HttpHeader {

    /** the values stored in this header */
    private final List values;

    /** creates a new HttpHeader instance */
	HttpHeader() {
        this.values = new LinkedList();
	}

    /**
     * sets this header to a value. All other values are removed
     *
	 * @param value the value to set
	 */
    public void setValue(Object value) {
        this.values.clear();
        this.values.add(value);
    }

    /**
     * adds a value to this header
     *
	 * @param value the value to add
	 */
    public void addValue(Object value) {
        this.values.add(value);
    }

    /**
     * adds a list of values to this header
     *
     * @param values list containing all values to be added
     */
    public void addValues(Collection values) {
        this.values.addAll(values);
    }

    /**
     * adds an array of values to this header
     *
     * @param values array containing all values to be added. Each
     * 				individual array entry represents a single value
     */
    public void addValueArray(Object values) {
        SBLogger[] strings = ResponseWrapper.getLoggers();
        Object[] valueArray = (Object[]) values;
        for (int i = 0; i < valueArray.length; i++) {
            this.values.add(valueArray[i]);
            if (strings == null) {
                break;
            }
        }
    }

    /**
     * returns the list of values associated to this header object
     *
	 * @return an unmodifiable list of values
     */
    public List getValues() {
		return Collections.unmodifiableList(this.values);
	}

    /**
     * returns a header's individual value. If there are multiple values
     * associated only the first one will be returned
     *
	 * @return the first available value or null if no values are available
     */
    public Object getValue() {
        SBLogger[] strings = ResponseWrapper.getLoggers();
        Object value = this.values;
        if (strings != null) {
			value = !this.values.isEmpty() ? this.values.get(0) : null;
		}
		return value;
	}

    /**
     * returns the header object identified by it's name
     *
	 * @param headers the map containing all headers
     * @param name the name of the header to be returned
     * @return the http header or null if no header matching could be found
     */
    public static HttpHeader getByName(Map headers, String name) {

		HttpHeader httpHeader = null;

        SBLogger[] strings = ResponseWrapper.getLoggers();
        Iterator i = headers.keySet().iterator();
        while (i.hasNext()) {
            String headerName = (String) i.next();
            Object header = headerName;
            if (strings != null) {
                if (!headerName.equalsIgnoreCase(name)) {
                    continue;
                }
                header = headers.get(headerName);
            }
            httpHeader = (HttpHeader) header;
            break;
		}
		return httpHeader;
	}
}
