/*
 * Turns an XML string into nested HashMaps. parseXml builds a DOM document and maps each top-level
 * node name to the result of parseNode. parseNode recurses: attributes and child elements become
 * map entries, repeated child names become ArrayLists, and an element holding only text becomes a
 * String. On a parse error the errors are printed and whatever was built, usually an empty map, is
 * returned.
 */
package com.selnenia.ddgmobilesdk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @hide
 * Class that will contain the implementation for XML operation.
 */
class XmlUtils
{
    private static final String TAG = XmlUtils.class.getSimpleName();

    /**
     * Returns an empty map for null input or failed parsing. The document's children include the
     * root element plus any top-level comment or doctype nodes, each keyed by its node name.
     */
    static HashMap<String,Object> parseXml(String xmlString)
    {
        HashMap<String,Object> hashMap = new HashMap<>();
        if (xmlString == null)
        {
            return hashMap;
        }

        try
        {
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Block external entities where the parser supports it
            try
            {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored)
            {
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);

            document.getDocumentElement().normalize();
            NodeList nodeList = document.getChildNodes();

            if (nodeList != null)
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node = nodeList.item(i);
                    Object result = parseNode(node);
                    hashMap.put(node.getNodeName(), result);
                }
            }
        }
        catch (SAXException e)
        {
            // A SAXException may wrap an underlying cause, which is printed in its place when
            // present.
            Exception ex = e.getException();
            if (ex == null)
            {
                ex = e;
            }
            ex.printStackTrace();
        }
        catch (Throwable e)
        {
            AppLogger.debugLog(TAG, e.getMessage());
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Returns a String for an element with no attributes whose only child is text, so
     * <name>Bob</name> gives "Bob"; otherwise it returns a map of attributes, child results and
     * "#text".
     */
    private static Object parseNode(Node node)
    {
        HashMap<String, Object> hashMap = new HashMap<>();
        NamedNodeMap attrNodeMap = node.getAttributes();
        if (attrNodeMap != null)
        {
            for (int i = 0; i < attrNodeMap.getLength(); i++)
            {
                Node attrNode = attrNodeMap.item(i);
                hashMap.put(attrNode.getNodeName(), attrNode.getNodeValue());
            }
        }

        NodeList childNodeList = node.getChildNodes();
        if (childNodeList == null)
        {
            if (attrNodeMap != null)
            {
                hashMap.put("#text", node.getTextContent());
                return hashMap;
            }
            return node.getTextContent();
        }

        for (int i = 0; i < childNodeList.getLength(); i++)
        {
            Node childNode = childNodeList.item(i);
            String childNodeName = childNode.getNodeName();
            if (childNodeName.equals("#text"))
            {
                // Text next to attributes or other children goes under "#text"; with several text
                // nodes, including whitespace between elements, only the last one remains.
                if (childNodeList.getLength() == 1 && hashMap.isEmpty())
                {
                    return node.getTextContent();
                }
                hashMap.put("#text", childNode.getNodeValue());
            }
            else if (hashMap.containsKey(childNodeName))
            {
                // Repeated names become a list: <a><b>1</b><b>2</b></a> gives {b=[1, 2]}.
                // parseNode itself never returns an ArrayList, so instanceof detects only lists
                // built here. An attribute sharing a child's name becomes the list's first item.
                Object value = hashMap.get(childNodeName);
                if (value instanceof ArrayList)
                {
                    ((ArrayList) value).add(parseNode(childNode));
                }
                else
                {
                    ArrayList<Object> valueList = new ArrayList<>();
                    valueList.add(value);
                    hashMap.put(childNodeName, valueList);
                    valueList.add(parseNode(childNode));
                }
            }
            else
            {
                hashMap.put(childNodeName, parseNode(childNode));
            }
        }
        // An element with neither attributes nor children gets here with an empty map, so <empty/>
        // gives {}.
        return hashMap;
    }
}
