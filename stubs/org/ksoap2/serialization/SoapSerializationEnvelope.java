// Stand-in for ksoap2-android (not served by any registry): writes a SoapObject as a SOAP 1.1
// envelope and parses a reply envelope back into SoapObjects, Strings, Vectors or a SoapFault.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The reply's single property (as the real library unwraps it), a Vector of all of them when
     * there are several, or null when nothing came back.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject body = (SoapObject) bodyIn;
        if (body.getPropertyCount() == 0) return null;
        if (body.getPropertyCount() == 1) return body.getProperty(0);
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) all.add(body.getProperty(i));
        return all;
    }

    /** The envelope with bodyOut (a SoapObject, or a SoapFault) in its Body. */
    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(ENC)
          .append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD).append("\"><v:Header /><v:Body>");
        if (bodyOut instanceof SoapFault) {
            SoapFault f = (SoapFault) bodyOut;
            sb.append("<v:Fault><faultcode>").append(escape(f.faultcode)).append("</faultcode><faultstring>")
              .append(escape(f.faultstring)).append("</faultstring></v:Fault>");
        } else {
            SoapObject o = (SoapObject) bodyOut;
            sb.append("<n0:").append(o.name).append(" xmlns:n0=\"").append(escape(o.namespace)).append("\">");
            writeProperties(sb, o);
            sb.append("</n0:").append(o.name).append('>');
        }
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject o) {
        for (PropertyInfo p : o.properties) writeElement(sb, p.getName(), p.getValue());
    }

    private static void writeElement(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name);
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        if (value instanceof List) {
            List<?> items = (List<?>) value;
            sb.append(" i:type=\"c:Array\" c:arrayType=\"d:anyType[").append(items.size()).append("]\">");
            for (Object item : items) writeElement(sb, "item", item);
        } else if (value instanceof SoapObject) {
            sb.append('>');
            writeProperties(sb, (SoapObject) value);
        } else {
            // Only Integer and Boolean get their own xsi type here; a Long is written as d:string,
            // where ksoap2 marks it d:long.
            String type = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : "string";
            sb.append(" i:type=\"d:").append(type).append("\">").append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads an envelope and sets bodyIn to the Body's first element (a SoapObject or a SoapFault). */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        while (!(p.next() == XmlPullParser.START_TAG && "Body".equals(p.getName()) && ENV.equals(p.getNamespace()))) {
            if (p.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("no SOAP Body");
        }
        p.nextTag();
        boolean fault = "Fault".equals(p.getName()) && ENV.equals(p.getNamespace());
        Object body = readValue(p, true);
        if (fault) {
            SoapObject f = (SoapObject) body;
            bodyIn = new SoapFault(String.valueOf(f.getProperty("faultcode")), String.valueOf(f.getProperty("faultstring")));
        } else {
            bodyIn = body;
        }
    }

    private static Object readValue(XmlPullParser p, boolean asObject) throws XmlPullParserException, IOException {
        boolean array = p.getAttributeValue(ENC, "arrayType") != null;
        boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
        SoapObject obj = new SoapObject(p.getNamespace(), p.getName());
        Vector<Object> items = new Vector<>();
        StringBuilder text = new StringBuilder();
        boolean children = false;
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of reply");
            if (event == XmlPullParser.START_TAG) {
                children = true;
                String name = p.getName();
                Object value = readValue(p, false);
                if (array) items.add(value); else obj.addProperty(name, value);
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (nil) return null;
        if (array) return items;
        // A simple element's text comes back as a plain String in this stub, where ksoap2 gives a
        // SoapPrimitive that callers read with toString().
        return children || asObject ? obj : text.toString();
    }
}
