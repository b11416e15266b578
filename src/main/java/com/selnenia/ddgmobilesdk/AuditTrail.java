/*
 * Maintains an XML audit trail that records which users touched a document and when, stored as a
 * customXml item inside an extracted Office Open XML package. The two-path updateAuditTrail
 * extracts the input file and calls generateCustomXmlStructure, which either refreshes an existing
 * valid authors item or lays down template customXml files plus a fresh trail. Only for a newly
 * created item does it then add a relationship and a content-type override, before zipping the
 * folder back up. The chosen item number is left in the shared static sIndex and is read right
 * after generateCustomXmlStructure returns, so those calls must stay in that order. Template files
 * come from a bundled asset that is extracted once and cached by path.
 */
package com.selnenia.ddgmobilesdk;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * This is an internal class. No access is available in other modules
 */
class AuditTrail {
    /**
     * One or more digits may follow "item", case-insensitively, so item1.xml, item10.xml and
     * later item files are all listed.
     */
    static final Pattern AUDIT_TRAIL_PATTERN = Pattern.compile("item\\d+\\.xml", Pattern.CASE_INSENSITIVE);
    /**
     * Maps each template file name to a format for its renamed copy, where %1d takes the item
     * number: with index 3, item1.xml becomes item3.xml and itemProps1.xml becomes itemProps3.xml.
     * It is only consulted when templates are copied with a real index.
     */
    private static final Map<String, String> CUSTOM_FILE_NAME_MAPPING = new HashMap<>();

    static {
        CUSTOM_FILE_NAME_MAPPING.put("item1.xml", "item%1d.xml");
        CUSTOM_FILE_NAME_MAPPING.put("itemProps1.xml", "itemProps%1d.xml");
        CUSTOM_FILE_NAME_MAPPING.put("item1.xml.rels", "item%1d.xml.rels");
    }

    /**
     * Maps a package's top-level folder name to the relationships part of its main document;
     * getRelsPath returns the entry for the first matching folder it finds.
     */
    private static final Map<String, String> RELS_FILEPATH_MAPPING = new HashMap<>();

    static {
        RELS_FILEPATH_MAPPING.put("word", "word/_rels/document.xml.rels");
        RELS_FILEPATH_MAPPING.put("xl", "xl/_rels/workbook.xml.rels");
        RELS_FILEPATH_MAPPING.put("ppt", "ppt/_rels/presentation.xml.rels");
    }

    private static final String TAG = AuditTrail.class.getSimpleName();
    /**
     * Item number picked by the last generateCustomXmlStructure call, shared by every caller and
     * reset to 1 at the start of each such call.
     */
    private static int sIndex = 1;
    /**
     * Absolute path of the folder the template asset was extracted into, reused by later calls for
     * as long as that folder still exists.
     */
    private static String sExtractedCustomXmlPath;

    /**
     * Formats the server-supplied current time in GMT as month/day/year with a 24-hour clock,
     * unpadded milliseconds and an AM/PM marker.
     */
    private static String getUtcTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S a");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = new Date(GMTServerTime.getInstance().getCurrentTime());
        return sdf.format(date);
    }

    // The parsed XML comes from opened documents, so external entities are turned off where the parser allows it
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignore) {
        }
        return dbFactory;
    }

    /**
     * Returns the audit trail XML with the current user recorded at the current time. Non-empty
     * input goes to validateAndUpdateAuditTrail first. If that returns null, or the input is null
     * or empty, a new document with a single author entry is built instead, so any earlier entries
     * are dropped.
     */
    public static String updateAuditTrail(String auditTrail) {
        // initialize user information and the timestamp
        String userlist = SdkSession.getLoggedInUser();
        if (userlist == null)
            userlist = "";

        // The user name is XML 1.1-escaped when it is filled in (a&b becomes a&amp;b), while the
        // timestamp is inserted as is; a missing user gives an entry with empty text.
        String userEntry = "<author utcTime=\"UTC_TIMESTAMP\">USER_NAME</author>";
        String utcTimestamp = getUtcTimestamp();

        if (auditTrail != null && !auditTrail.isEmpty()) {
            // pre-existing authors element, update it
            String updateAuthorsOnly = validateAndUpdateAuditTrail(auditTrail, userlist, utcTimestamp);
            if (updateAuthorsOnly != null) {
                return updateAuthorsOnly;
            }
        }

        // no pre-existing author node's are deleted/edited/found creating a new
        // entry
        return "<?xml version=\"1.0\"?><authors>USER_ENTRY</authors>"
                .replace("USER_ENTRY", userEntry.replace("UTC_TIMESTAMP", utcTimestamp).replace("USER_NAME", StringEscapeUtils.escapeXml11(userlist)));
    }

    /**
     * Rewrites an NGDS file with its audit trail updated: the input is extracted to a working
     * folder, the customXml item is generated or refreshed there, and the folder is zipped to
     * outputNgdsPath. Passing isExcludeExtractedFolder as true replaces an existing valid trail
     * with a fresh one-entry trail.
     */
    public static void updateAuditTrail(String inputNgdsPath, String outputNgdsPath, boolean isExcludeExtractedFolder) throws IOException {
        FileInputStream fis = new FileInputStream(inputNgdsPath);
        String tempDir = NgdsWrapperHelper.extractNgdsFile(fis).getExtractedDirPath();

        // This call must come first because it sets sIndex. The package parts are only changed
        // when it reports a newly created item; refreshing an existing item leaves them as they
        // are.
        if (AuditTrail.generateCustomXmlStructure(tempDir, null, isExcludeExtractedFolder)) {
            // Need to update .rels and content_types.xml
            String itemXmlName = "../customXml/itemINDEX.xml".replace("INDEX", Integer.toString(AuditTrail.sIndex));
            // The target is relative to the main document's folder, for example
            // ../customXml/item3.xml for index 3.
            updateRels(new File(tempDir), itemXmlName);

            String itemProps = "/customXml/itemPropsINDEX.xml".replace("INDEX", Integer.toString(AuditTrail.sIndex));
            // Part names are absolute within the package, for example /customXml/itemProps3.xml.
            updateContentTypesXml(new File(tempDir), new File(tempDir + File.separator + "[Content_Types].xml"), itemProps);
        }

        NgdsWrapperHelper.zipExtractedDir(tempDir, new File(outputNgdsPath), null);
    }

    /**
     * Adds an Override with the custom XML properties content type for partName to
     * [Content_Types].xml, unless an Override with that PartName (compared ignoring case) is
     * already there. Nothing happens unless both the content-types file and the part file under
     * baseDir exist. Parse and write errors are logged, not thrown.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void updateContentTypesXml(File baseDir, File entry, String partName) {
        try {
            File itemPropFile = new File(baseDir, partName);
            if (entry != null && entry.exists() && itemPropFile.exists()) {
                String rawString = FileUtils.readFileToString(entry, Charset.defaultCharset());
                InputStream input = new ByteArrayInputStream(rawString.getBytes());
                DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(input);
                doc.getDocumentElement().normalize();

                boolean isNodeAvailable = false;
                NodeList overrideList = doc.getElementsByTagName("Override");
                for (int i = 0; i < overrideList.getLength(); i++) {
                    Node node = overrideList.item(i);
                    NamedNodeMap nodeAttributes = node.getAttributes();
                    Node partNameNode = nodeAttributes.getNamedItem("PartName");
                    if (partNameNode.getNodeValue().equalsIgnoreCase(partName)) {
                        isNodeAvailable = true;
                        break;
                    }
                }

                if (!isNodeAvailable) {
                    NodeList typesNodeList = doc.getElementsByTagName("Types");
                    // The Override is appended only when there is exactly one Types element;
                    // otherwise the document is still serialized and written back without it.
                    if (typesNodeList != null && typesNodeList.getLength() == 1) {
                        Node typesNode = typesNodeList.item(0);
                        Element overrideElement = doc.createElement("Override");
                        overrideElement.setAttribute("PartName", partName);
                        overrideElement.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
                        typesNode.appendChild(overrideElement);
                    }

                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    ByteArrayOutputStream outputPropStream = new ByteArrayOutputStream();
                    transformer.transform(new DOMSource(doc), new StreamResult(outputPropStream));
                    String updatedXmlData = outputPropStream.toString(String.valueOf(Charset.defaultCharset()));
                    if (StringUtils.isNotEmpty(updatedXmlData))
                        FileUtils.writeStringToFile(entry, updatedXmlData, Charset.defaultCharset());
                }
            }
        } catch (SAXException saxEx) {
            // Reports the wrapped cause when the parser supplied one, and otherwise the
            // SAXException itself.
            Exception ex = saxEx.getException();
            if (ex == null)
                ex = saxEx;
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        } catch (Throwable ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        }
    }

    /**
     * Returns the relationships path for the first top-level folder named word, xl or ppt, in
     * listFiles order. Returns null when baseDir is null or missing, or has none of those folders.
     */
    private static String getRelsPath(File baseDir) {
        if (baseDir != null && baseDir.exists()) {
            File[] subFiles = baseDir.listFiles();
            for (File entry : subFiles) {
                if (entry.isDirectory() && RELS_FILEPATH_MAPPING.containsKey(entry.getName())) {
                    return RELS_FILEPATH_MAPPING.get(entry.getName());
                }
            }
        }
        return null;
    }

    /**
     * Registers itemXmlPath as a customXml relationship of the main document, unless a
     * Relationship with that Target (ignoring case) already exists. To check that the item exists,
     * the .. is removed from the path, so ../customXml/item3.xml is looked up as
     * customXml/item3.xml under baseDir. Errors are logged, not thrown.
     */
    private static void updateRels(File baseDir, String itemXmlPath) {
        try {

            File relFilePath = new File(baseDir, getRelsPath(baseDir));
            File itemXmlFile = new File(baseDir, itemXmlPath.replace("..", ""));
            if (relFilePath.exists() && itemXmlFile.exists()) {
                String rawString = FileUtils.readFileToString(relFilePath, Charset.defaultCharset());
                InputStream input = new ByteArrayInputStream(rawString.getBytes());
                DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(input);
                doc.getDocumentElement().normalize();
                NodeList relList = doc.getElementsByTagName("Relationship");
                // Ids are collected during the scan; when no match is found the loop runs to the
                // end, so the list holds every existing Id before a new one is chosen.
                List<String> idList = new ArrayList();
                boolean isNodeAvailable = false;
                for (int i = 0; i < relList.getLength(); i++) {
                    Node node = relList.item(i);
                    NamedNodeMap nodeAttributes = node.getAttributes();
                    Node targetNode = nodeAttributes.getNamedItem("Target");
                    idList.add(nodeAttributes.getNamedItem("Id").getNodeValue());
                    if (targetNode.getNodeValue().equalsIgnoreCase(itemXmlPath)) {
                        isNodeAvailable = true;
                        break;
                    }
                }

                if (!isNodeAvailable) {
                    NodeList relationNodeList = doc.getElementsByTagName("Relationships");
                    if (relationNodeList != null && relationNodeList.getLength() == 1) {
                        Node relationNode = relationNodeList.item(0);
                        Element relElement = doc.createElement("Relationship");
                        relElement.setAttribute("Target", itemXmlPath);
                        relElement.setAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
                        relElement.setAttribute("Id", getAvailableRelId(idList));
                        relationNode.appendChild(relElement);
                    }

                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    ByteArrayOutputStream outputPropStream = new ByteArrayOutputStream();
                    transformer.transform(new DOMSource(doc), new StreamResult(outputPropStream));
                    String updatedXmlData = outputPropStream.toString(String.valueOf(Charset.defaultCharset()));
                    if (StringUtils.isNotEmpty(updatedXmlData))
                        FileUtils.writeStringToFile(relFilePath, updatedXmlData, Charset.defaultCharset());
                }
            }
        } catch (SAXException saxEx) {
            Exception ex = saxEx.getException();
            if (ex == null)
                ex = saxEx;
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        } catch (Throwable ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        }
    }

    /**
     * Returns the lowest rIdN not in idList, counting from 1; for example, rId1, rId2 and rId4
     * give rId3. The sort reorders the caller's list but does not change the result.
     */
    private static String getAvailableRelId(List<String> idList) {
        if (idList == null || idList.size() <= 0) {
            return "rId1";
        }
        String v = "";
        Collections.sort(idList);
        // first rIdN not yet taken
        for (int i = 1; ; i++) {
            v = "rId" + Integer.toString(i);
            if (!idList.contains(v)) {
                return v;
            }
        }
    }

    /**
     * @param root     -- the root directory w.r.t to which the item number is calculated
     * @param filename audit trail file name used when no customXml exists yet; null picks a free one
     * @param isExcludeExtractedFolder true to write a fresh audit trail instead of the existing one
     * @return true - if new custom xml is created, false - custom xml already exists.
     */
    public static boolean generateCustomXmlStructure(String root, String filename, boolean isExcludeExtractedFolder) {
        // There are three outcomes. With no customXml folder, templates are copied unchanged, a
        // fresh trail is written as filename, and the method returns true. With a folder but no
        // valid trail, templates are copied under the first free item number with a fresh trail,
        // also returning true. With a valid trail, that item is rewritten (fresh if
        // isExcludeExtractedFolder is true) and the method returns false; an IOException returns
        // false.
        boolean isNewlyCreated = true;
        String custAuditTrailXml = null;
        AuditTrail.sIndex = 1; //Reset
        try {
            File extractedDir = new File(root, "customXml");
            if (!extractedDir.exists()) {
                if (filename == null) {
                    filename = getAvailableAuditTrailFilename(extractedDir.getAbsolutePath());
                }

                //Create desired destination folder(custom Xml)
                File customXmlReferenceDir = getCustomXmlReferenceDir();
                // Unrenamed template copies keep item number 1, so sIndex stays 1 here for the
                // relationship and part names built from it.
                AuditTrail.sIndex = 1; //reset the item id
                createCustomXmlDirFromReferenceDir(customXmlReferenceDir, extractedDir, -1);
            } else {
                String userlist = SdkSession.getLoggedInUser();
                if (userlist == null) userlist = "";
                String utcTimestamp = getUtcTimestamp();
                // Updates the first valid trail found with the current user and time, or names the
                // first free itemN.xml when none is valid.
                AuditTrailFileInfo trailInfo = getAuditTrailFileInfo(extractedDir.getAbsolutePath(), userlist, utcTimestamp);
                filename = trailInfo.getUpdatedTraversedItem();
                // For example, item3.xml gives index 3, which later names itemProps3.xml and the
                // relationship target.
                AuditTrail.sIndex = getItemIndex(filename);

                // Example: with item1.xml and item2.xml present but neither a valid trail,
                // filename is item3.xml and every template file is renamed through
                // CUSTOM_FILE_NAME_MAPPING with index 3.
                if (!trailInfo.isValidAuditTrail()) {
                    //NOT a valid Custom xml, use fresh templates
                    createCustomXmlDirFromReferenceDir(getCustomXmlReferenceDir(), extractedDir, AuditTrail.sIndex);
                } else {
                    if (!isExcludeExtractedFolder) {
                        //Found a valid custom xml !!!
                        custAuditTrailXml = trailInfo.getAuditTrail();
                    }
                    isNewlyCreated = false;
                }

            }

            // This runs after any template copy, so a template item file with the same name is
            // replaced by the audit trail; updateAuditTrail(null) builds a fresh one-entry trail.
            FileUtils.writeStringToFile(new File(extractedDir, filename),
                    custAuditTrailXml != null ? custAuditTrailXml : AuditTrail.updateAuditTrail(null), Charset.defaultCharset());

        } catch (IOException ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            Log.d(TAG, "Exception caught : ", ex);
            return false;
        }

        return isNewlyCreated;
    }

    /**
     * Returns the customXml folder inside the extracted template asset. It extracts
     * ngds/customXml.zip into a new randomly named folder under the NGDS work dir only when no
     * cached extraction exists. An IOException returns null, which
     * createCustomXmlDirFromReferenceDir treats as nothing to copy.
     */
    private static File getCustomXmlReferenceDir() {
        File customXmlDir = null;
        try {
            if (sExtractedCustomXmlPath != null) {
                customXmlDir = new File(sExtractedCustomXmlPath);
            }
            if (customXmlDir == null || !customXmlDir.exists()) {
                //If not exists, generate and store/cache it.
                String extractedCustomXmls = "ngds/customXml.zip";
                AssetManager assetManager = SdkSession.getAppContext().getAssets();
                InputStream customXmlStream = assetManager.open(extractedCustomXmls);
                customXmlDir = new File(SdkSession.getNgdsWorkDir(), UUID.randomUUID().toString());

                NgdsWrapperHelper.extractTemplate(customXmlStream, customXmlDir);
                sExtractedCustomXmlPath = customXmlDir.getAbsolutePath();
            }
            customXmlDir = new File(customXmlDir, "customXml");
        } catch (IOException ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
            return null;
        }
        return customXmlDir;
    }

    /**
     * Recursively copies the template tree into extractedDir, creating sub-folders as it goes.
     * With index -1, files keep their names. Any other index renames files through
     * CUSTOM_FILE_NAME_MAPPING and rewrites the itemProps1.xml reference inside item1.xml.rels, so
     * index 2 writes item2.xml.rels pointing at itemProps2.xml. With index 1 the names match and
     * content is kept; an IOException is logged and stops the copy.
     */
    private static void createCustomXmlDirFromReferenceDir(final File customXmlDir, final File extractedDir, int index) {
        try {
            if (customXmlDir == null)
                return;
            File[] list = customXmlDir.listFiles();
            for (File entry : list) {
                if (entry.isDirectory()) {
                    File subDir = new File(extractedDir, entry.getName());
                    FileUtils.forceMkdir(subDir);
                    createCustomXmlDirFromReferenceDir(entry, subDir, index);
                } else {
                    if (index == -1) {
                        FileUtils.copyFileToDirectory(entry, extractedDir);
                    } else {
                        String currentFileContent = FileUtils.readFileToString(entry, Charset.defaultCharset());
                        String destFileName = String.format(CUSTOM_FILE_NAME_MAPPING.get(entry.getName()), index);
                        if (entry.getName().equals("item1.xml.rels") && !entry.getName().equalsIgnoreCase(destFileName)) {
                            //Update the inner referenced item name in item.xml.rels
                            currentFileContent = currentFileContent.replaceAll("itemProps1.xml", String.format(CUSTOM_FILE_NAME_MAPPING.get("itemProps1.xml"), index));
                        }

                        FileUtils.writeStringToFile(new File(extractedDir, destFileName), currentFileContent);
                    }
                }
            }
        } catch (IOException ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        }
    }

    /**
     * Strips item and .xml from the name, so item12.xml gives 12. A name that is empty, does not
     * start with lower-case item, or leaves nothing after stripping gives 1.
     */
    private static int getItemIndex(String itemName) {
        if (StringUtils.isNotEmpty(itemName) && itemName.startsWith("item")) {
            String indexedVal = itemName.replaceAll("item", "").replace(".xml", "").trim();
            if (StringUtils.isNotEmpty(indexedVal)) {
                return Integer.parseInt(indexedVal);
            }
        }
        return 1;
    }

    /**
     * Returns the serialized trail with the current user recorded, or null if the XML does not
     * parse or has the wrong shape. The document must have exactly one top-level node, named
     * authors, whose last child is an author element, so trailing whitespace text after that
     * element fails the check. That last entry, or a new one appended for a different user, gets
     * utcTime set to now.
     */
    private static String validateAndUpdateAuditTrail(String auditTrail, String userlist, String utcTimestamp) {
        try {
            InputStream input = new ByteArrayInputStream(auditTrail.getBytes());

            DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(input);
            doc.getDocumentElement().normalize();

            // updating preexisting author nodes
            NodeList nList = doc.getChildNodes();
            if (nList != null && nList.getLength() == 1) {
                Node authorsNode = nList.item(0);
                if (!authorsNode.getNodeName().equalsIgnoreCase("authors")) {
                    return null;
                }

                Node authorEntryNode = authorsNode.getLastChild();
                if (!authorEntryNode.getNodeName().equalsIgnoreCase("author")) {
                    return null;
                }

                // if it's a new user that's logged in now, create a new node and
                // append it
                if (!userlist.equalsIgnoreCase(authorEntryNode.getTextContent())) {
                    // The shallow clone keeps the attributes but not the old name. For example, if
                    // the last entry is alice and the user is bob, a bob entry is appended, while
                    // user ALICE only refreshes alice's time.
                    Node user = authorEntryNode.cloneNode(false);
                    user.setTextContent(userlist);
                    authorsNode.appendChild(user);
                    authorEntryNode = user;
                }

                Element el = (Element) authorEntryNode;
                el.setAttribute("utcTime", utcTimestamp);

                // write DOM to string. and sets the value for updated xml
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                ByteArrayOutputStream outputPropStream = new ByteArrayOutputStream();
                transformer.transform(new DOMSource(doc), new StreamResult(outputPropStream));
                return outputPropStream.toString();
            }
        } catch (SAXException saxEx) {
            Exception ex = saxEx.getException();
            if (ex == null)
                ex = saxEx;
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        } catch (Throwable ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        }
        return null;
    }

    /**
     * Tries each item*.xml file in listFiles order and returns the name and updated XML of the
     * first one validateAndUpdateAuditTrail accepts. If none is accepted, the folder is missing,
     * or reading fails, it returns the first free itemN.xml name with no trail.
     */
    public static AuditTrailFileInfo getAuditTrailFileInfo(String baseDir, String userlist, String utcTimestamp) {
        try {

            List<File> itemList = getAllExistingItemXml(baseDir);
            if (itemList != null) {
                for (File item : itemList) {
                    String auditXmlContent = FileUtils.readFileToString(item);
                    String updatedXmlData = validateAndUpdateAuditTrail(auditXmlContent, userlist, utcTimestamp);
                    if (updatedXmlData != null) {
                        return new AuditTrailFileInfo(item.getName(), updatedXmlData);
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.errorLog(TAG, ex.getMessage());
            AppLogger.log(TAG, "Exception caught : ", ex);
        }


        return new AuditTrailFileInfo(getAvailableAuditTrailFilename(baseDir), null);
    }

    /**
     * Returns the first itemN.xml missing from baseDir, counting from 1, so gaps are reused: with
     * item1.xml and item3.xml present it returns item2.xml. A missing folder gives item1.xml.
     */
    private static String getAvailableAuditTrailFilename(String baseDir) {
        for (int i = 1; ; i++) {
            String itemXmlFileName = "item" + i + ".xml";
            if (!new File(baseDir, itemXmlFileName).exists()) {
                return itemXmlFileName;
            }
        }
    }

    /**
     * Keeps only files whose whole name matches AUDIT_TRAIL_PATTERN, so itemProps1.xml is skipped;
     * returns null when baseDir does not exist.
     */
    private static List<File> getAllExistingItemXml(String baseDir) {
        File dir = new File(baseDir);
        if (dir.exists()) {
            List<File> itemList = new ArrayList<File>();
            File[] fileList = dir.listFiles();
            for (File item : fileList) {
                Matcher matcher = AUDIT_TRAIL_PATTERN.matcher(item.getName());
                if (matcher.matches()) {
                    itemList.add(item);
                }
            }
            return itemList;
        }
        return null;
    }

    /**
     * Result of the trail scan: the item file name to write, and the updated XML, which is null
     * when no valid trail was found.
     */
    public static class AuditTrailFileInfo {
        private String mUpdatedTraversedItem;
        private String mAuditTrail;

        public AuditTrailFileInfo(String updatedTraversedItem, String auditTrail) {
            mUpdatedTraversedItem = updatedTraversedItem;
            mAuditTrail = auditTrail;
        }

        public String getUpdatedTraversedItem() {
            return mUpdatedTraversedItem;
        }

        public String getAuditTrail() {
            return mAuditTrail;
        }

        public boolean isValidAuditTrail() {
            return SdkUtils.isValidString(mAuditTrail);
        }
    }
}
