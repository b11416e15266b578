/*
 * Turns a newline-separated bookmark text into SLFirewallConfig entries kept in a static list that
 * every instance shares. parseFirewalls splits the text with getBookmarks and makes two passes.
 * The first pass builds SRA and SMA configs from lines with those scheme prefixes: the host comes
 * from the part before "?", and the settings come from the query through parseCredentials. The
 * second pass handles lines that mention "config" and copies settings from an already parsed
 * firewall whose name matches the config value. firewallForHost fills the list from the policy
 * bookmarks when it is empty, then looks an entry up by host.
 */
package com.selnenia.ddpsl.settings;

import android.net.Uri;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SLFirewallUtility {
    /**
     * Static, so every instance reads and writes the same list. Entries stay until
     * clearFirewallConfig empties it, which affects all instances.
     */
    static ArrayList<SLFirewallConfig> firewallArray = null;
    /**
     * Regex matching one or more "%20" or "+" in a row, so a run of encoded spaces becomes one
     * space; for example "My%20%20Cert" becomes "My Cert".
     */
    private static final String SEPARATOR = "(%20|\\+)+";

    /**
     * Creates the shared list only on the first construction; later instances reuse it with
     * whatever it already holds.
     */
    public SLFirewallUtility(){
        if (firewallArray == null) {
            firewallArray = new ArrayList<SLFirewallConfig>();
        }
    }

    /**
     * Holder for one bookmark line. getBookmarks sets name and url to the same trimmed text and
     * always sets secure to false.
     */
    private class SLBookmark {
        private String mName;
        private String mUrl;
        private boolean mSecure;

        public SLBookmark() {
        }

        public String getName() {
            return mName;
        }

        public String getUrl() {
            return mUrl;
        }
        public boolean getSecure() {
            return mSecure;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public void setSecure(boolean secure) {
            this.mSecure = secure;
        }
    }

    /**
     * Returns the live shared list rather than a copy, so changes made by the caller are seen by
     * every instance.
     */
    public ArrayList<SLFirewallConfig> firewalls(){
        return firewallArray;
    }

    public void clearFirewallConfig(){
        firewallArray.clear();
    }

    /**
     * Returns the last config whose host equals hostUrl ignoring case, or null if none matches;
     * hostUrl must not be null.
     */
    public SLFirewallConfig firewallForHost(String hostUrl){
        // Populate the firewalls from the policy bookmarks when nothing is loaded yet.
        if (firewallArray.size() == 0) {
            // If the policy bookmarks yield no firewall, the list stays empty and this parse runs
            // again on every call.
            parseFirewalls(DdgMobilePolicy.getBookmark());
        }

        // The last matching firewall wins.
        SLFirewallConfig result = null;
        for (SLFirewallConfig firewall : firewallArray) {
            // Lowercasing with Locale.ENGLISH keeps the comparison independent of the device
            // locale.
            if (firewall.getHostUrl().toLowerCase(Locale.ENGLISH).equals(hostUrl.toLowerCase(Locale.ENGLISH))) {
                result = firewall;
            }
        }
        return result;
    }

    /*
     * Bookmarks are given one per line; each line is used as both name and url.
     */
    public ArrayList<SLBookmark> getBookmarks(String preconfiguredBookmarks){
        // Returns an empty list, never null, for null input. A blank line still produces an entry
        // whose name and url are empty.
        ArrayList<SLBookmark> result = new ArrayList<SLBookmark>();
        if (preconfiguredBookmarks != null){
            // Splits only on "\n"; the trim below removes the "\r" left by CRLF line endings.
            String[] separated = preconfiguredBookmarks.split("\\n");
            for (String parsedString : separated) {
                String url = parsedString.trim();
                SLBookmark bookmark = new SLBookmark();
                bookmark.setName(url);
                bookmark.setUrl(url);
                bookmark.setSecure(false);
                result.add(bookmark);
            }
        }
        return result;
    }

    /*
     * Firewalls are read from the newline separated bookmark list.
     */
    public void parseFirewalls(String preconfiguredBookmarks){
        // A null input gives an empty list, so neither pass does anything.
        ArrayList<SLBookmark> bookmarks = getBookmarks(preconfiguredBookmarks);
        if (bookmarks == null) return;

        //First pass looking for Firewall Bookmarks
        for (SLBookmark bookmark : bookmarks) {
            // An existing entry with the same name, as judged by Utils.stringCompare, is updated
            // in place; otherwise a new config is made.
            SLFirewallConfig firewallConfig = null;
            for (SLFirewallConfig config : firewallArray){
                if (Utils.stringCompare(config.getName(), bookmark.getName())) {
                    firewallConfig = config;
                    break;
                }
            }
            if (firewallConfig == null) {
                firewallConfig = new SLFirewallConfig();
            }
            firewallConfig.setName(bookmark.getName());
            // The prefix check is case-sensitive. Name and type are already set on a reused entry
            // even if the line is rejected further down.
            if (bookmark.getUrl().startsWith("swsra")) {
                firewallConfig.setFirewallType(SLFirewallConfig.FirewallType.SRA);
                // An SRA line is only read further if "username" appears somewhere in the url, in
                // any case.
                if(bookmark.getUrl().toLowerCase().contains("username".toLowerCase())) {
                    // The url must split into exactly two parts; a url with a second "?" gives
                    // three parts and is skipped.
                    String[] firewallContents = bookmark.getUrl().split("\\?");
                    if (firewallContents.length == 2) {
                        Uri uri = Uri.parse(firewallContents[0]);
                        String hostUrl = uri.getHost();
                        // Keys are looked up in lowercase, but parseCredentials keeps keys as
                        // written, so "UserName=..." in the url is not found.
                        Map<String, String> cgiParams = parseCredentials(firewallContents[1]);
                        String username = cgiParams.get("username".toLowerCase());
                        String password = cgiParams.get("password".toLowerCase());
                        String domain = cgiParams.get("domain".toLowerCase());
                        String certname = cgiParams.get("certname".toLowerCase());
                        String certpassword = cgiParams.get("certpassword".toLowerCase());
                        // All six values are required; if any is missing, nothing is added for
                        // this line.
                        if (hostUrl != null && username != null && password != null && domain != null && certname != null && certpassword != null) {
                            firewallConfig.setHostUrl(hostUrl);
                            firewallConfig.setUsername(username);
                            firewallConfig.setPassword(password);
                            firewallConfig.setDomain(domain);
                            firewallConfig.setCertname(certname);
                            firewallConfig.setCertpassword(certpassword);

                            firewallArray.add(firewallConfig);
                        }
                    }
                }
            } else if (bookmark.getUrl().startsWith("dellsma")) {
                firewallConfig.setFirewallType(SLFirewallConfig.FirewallType.SMA);
                // SMA lines skip the "username" check and only need exactly one "?".
                String[] firewallContents = bookmark.getUrl().split("\\?");
                if (firewallContents.length == 2) {
                    final Uri uri = Uri.parse(firewallContents[0]);
                    final String hostUrl = uri.getHost();
                    final Map<String, String> cgiParams = parseCredentials(firewallContents[1]);
                    // A missing or non-numeric "port" becomes -1, which the check below rejects.
                    final int port = parseNumber(cgiParams.get("port"));
                    final String certname = cgiParams.get("certname".toLowerCase());
                    final String certpassword = cgiParams.get("certpassword".toLowerCase());
                    final String realmName = cgiParams.get("realmname".toLowerCase());
                    // Host, port, certname and certpassword are required; the realm name is
                    // optional.
                    if (null != hostUrl && -1 != port && null != certname && null != certpassword) {
                        firewallConfig.setHostUrl(hostUrl);
                        // The parsed host doubles as the appliance FQDN.
                        firewallConfig.setApplianceFQDN(hostUrl);
                        firewallConfig.setPort(port);
                        // Encoded spaces are decoded only in certname and the realm name, for
                        // example "Corp+Cert" becomes "Corp Cert"; certpassword is stored as
                        // written.
                        firewallConfig.setCertname(certname.replaceAll(SEPARATOR, " "));
                        firewallConfig.setCertpassword(certpassword);
                        if (null != realmName) {
                            firewallConfig.setRealName(realmName.replaceAll(SEPARATOR, " "));
                        }
                        firewallArray.add(firewallConfig);
                    }
                }
            }
        }
        //Second pass looking for Bookmarks with Config favorites
        for (SLBookmark bookmark : bookmarks) {
            // Runs after every firewall line has been parsed, so a config reference can name a
            // firewall that appears later in the text. Any url containing "config", in any case,
            // qualifies.
            if (bookmark.getUrl().toLowerCase().contains("config".toLowerCase())) {
                SLFirewallConfig firewallConfig = null;
                for (SLFirewallConfig config : firewallArray){
                    // Looks for an entry with the same name, ignoring case; if there is none, a
                    // new config is made for this bookmark.
                    if (config.getName().toLowerCase(Locale.ENGLISH).equals(bookmark.getName().toLowerCase(Locale.ENGLISH))) {
                        firewallConfig = config;
                        break;
                    }
                }
                if (firewallConfig == null) {
                    firewallConfig = new SLFirewallConfig();
                }
                firewallConfig.setName(bookmark.getName());
                // The host is set only when the part before "?" yields one; otherwise the config
                // keeps any earlier host.
                String[] bookmarkUrlContents = bookmark.getUrl().split("\\?");
                if (bookmarkUrlContents.length == 2) {
                    Uri uri = Uri.parse(bookmarkUrlContents[0]);
                    String hostUrl = uri.getHost();
                    if (hostUrl != null) {
                        firewallConfig.setHostUrl(hostUrl);
                    }

                    String[] favorites = bookmarkUrlContents[1].split("&");
                    if (favorites.length >= 1){
                        for (String favorite : favorites) {
                            if (favorite.toLowerCase(Locale.ENGLISH).contains("config".toLowerCase(Locale.ENGLISH))) {
                                // Only pairs of the form key=value are used. The value is
                                // URI-decoded, so "config=Main%20FW" looks for a firewall named
                                // "Main FW".
                                String[] configParamContent = favorite.split("=");
                                if (configParamContent.length == 2) {
                                    String configName = Uri.decode(configParamContent[1]);

                                    // Look up the firewall the config parameter refers to
                                    SLFirewallConfig firewallConfigConfiguration = null;
                                    // The referenced firewall is found by name, ignoring case;
                                    // with no match, this bookmark adds nothing.
                                    for (SLFirewallConfig configCheck : firewallArray) {
                                        if (configCheck.getName().toLowerCase(Locale.ENGLISH).equals(configName.toLowerCase(Locale.ENGLISH))) {
                                            firewallConfigConfiguration = configCheck;
                                            break;
                                        }
                                    }
                                    if (firewallConfigConfiguration != null) {

                                        // Copies the type plus only the settings that type uses,
                                        // while keeping this bookmark's own name and host.
                                        firewallConfig.setFirewallType(firewallConfigConfiguration.getFirewallType());
                                        if (firewallConfigConfiguration.getFirewallType() == SLFirewallConfig.FirewallType.SRA) {
                                            firewallConfig.setUsername(firewallConfigConfiguration.getUsername());
                                            firewallConfig.setPassword(firewallConfigConfiguration.getPassword());
                                            firewallConfig.setDomain(firewallConfigConfiguration.getDomain());
                                            firewallConfig.setCertname(firewallConfigConfiguration.getCertname());
                                            firewallConfig.setCertpassword(firewallConfigConfiguration.getCertpassword());
                                        } else if (firewallConfigConfiguration.getFirewallType() == SLFirewallConfig.FirewallType.SMA) {
                                            firewallConfig.setPort(firewallConfigConfiguration.getPort());
                                            firewallConfig.setCertname(firewallConfigConfiguration.getCertname());
                                            firewallConfig.setCertpassword(firewallConfigConfiguration.getCertpassword());
                                            firewallConfig.setRealName(firewallConfigConfiguration.getRealName());
                                            firewallConfig.setApplianceFQDN(firewallConfigConfiguration.getApplianceFQDN());
                                        }

                                        firewallArray.add(firewallConfig);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits on "&", then on "="; a pair that does not split into exactly two parts, such as
     * "a=b=c" or "flag", is dropped. Values are not URL-decoded, and a repeated key keeps its last
     * value.
     */
    private Map<String, String> parseCredentials(String query){
        Map<String, String> result = new HashMap<String, String>();

        String[] queryParams = query.split("&");
        for (String param : queryParams){
            String[] values = param.split("=");
            if (values.length == 2){
                result.put(values[0], values[1]);
            }
        }
        return result;
    }

    /**
     * Returns -1 for null or non-numeric input, because Integer.parseInt throws
     * NumberFormatException for both. Callers treat -1 as "no number", so a port of -1 cannot be
     * given.
     */
    public int parseNumber(String numberStr){
        int result = -1;
        try {
            result = Integer.parseInt(numberStr);
        } catch(NumberFormatException e) {
        }
        return result;
    }

}
