// Stand-in for ksoap2-android (not served by any registry): a SOAP element with named properties.
// A property's value is a String (simple element), a SoapObject (element with children) or a
// Vector (SOAP-encoded array).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        return addProperty(p);
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    /** Throws when there is no property of that name, as the real library does. */
    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (p.getName().equals(name)) return p.getValue();
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public boolean hasProperty(String name) {
        for (PropertyInfo p : properties) {
            if (p.getName().equals(name)) return true;
        }
        return false;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public String getName() {
        return name;
    }
}
