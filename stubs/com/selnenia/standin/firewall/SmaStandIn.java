// Stand-in of a SonicWall SMA (Aventail) appliance (a device with sign-in, not rebuilt): answers
// the SOAP logon API at /__api__/soap/AventailLogonV2 (startLogon, getRealmList, authenticate
// with buttonSelection 0 over a client certificate this appliance issued, giving result 4, then
// buttonSelection 1 with user name and password, giving result 0 and a teamId) and
// GET /postauth/ClassifyZone, which answers 200 to the cookie EXTRAWEB_ID=<teamId>.
// Every reply's values sit in one <return> element; an unknown logonId gets a SOAP Fault.
package com.selnenia.standin.firewall;

import com.sun.net.httpserver.HttpExchange;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SmaStandIn extends Appliance {
    private static final String NS = "urn:AventailLogonV2";
    private final String realm, username, password;
    /** logonId to the stage reached: 0 started, 1 certificate accepted. */
    private final Map<String, Integer> logons = new ConcurrentHashMap<>();
    private final Set<String> teams = ConcurrentHashMap.newKeySet();

    public SmaStandIn(String realm, String username, String password) throws Exception {
        this.realm = realm;
        this.username = username;
        this.password = password;
        server.createContext("/__api__/soap/AventailLogonV2", this::soap);
        server.createContext("/postauth/ClassifyZone", ex -> {
            String team = cookie(ex, "EXTRAWEB_ID");
            send(ex, team != null && teams.contains(team) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_FORBIDDEN, "text/html", "<html><body>zone</body></html>");
        });
    }

    private void soap(HttpExchange ex) throws IOException {
        SoapSerializationEnvelope in = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        SoapSerializationEnvelope out = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        int status = HttpURLConnection.HTTP_OK;
        try {
            in.parse(ex.getRequestBody());
            SoapObject request = (SoapObject) in.bodyIn;
            SoapObject result = new SoapObject(NS, "return");
            answer(ex, request, result);
            out.setOutputSoapObject(new SoapObject(NS, request.getName() + "Response").addProperty("return", result));
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            out.setOutputSoapObject(new SoapFault("v:Server", String.valueOf(e.getMessage())));
        }
        send(ex, status, "text/xml;charset=utf-8", out.write());
    }

    private void answer(HttpExchange ex, SoapObject request, SoapObject result) throws Exception {
        if (!"2".equals(request.getProperty("version").toString())) throw new Exception("unsupported version");
        String method = request.getName();
        if (method.equals("startLogon")) {
            String logonId = UUID.randomUUID().toString();
            logons.put(logonId, 0);
            result.addProperty("logonId", logonId);
            return;
        }
        String logonId = String.valueOf(request.getProperty("logonId"));
        Integer stage = logons.get(logonId);
        if (stage == null) throw new Exception("unknown logonId");
        if (method.equals("getRealmList")) {
            Vector<Object> realms = new Vector<>();
            // Exactly one realm, the one given to the constructor, is listed, always as default
            // and visible, whereas an appliance lists the realms configured on it.
            realms.add(new SoapObject(NS, "item").addProperty("realmName", realm)
                    .addProperty("defaultRealm", true).addProperty("visibleRealm", true));
            result.addProperty("realms", realms);
        } else if (method.equals("authenticate")) {
            int button = Integer.parseInt(request.getProperty("buttonSelection").toString());
            List<?> reply = (List<?>) request.getProperty("reply");
            boolean inRealm = realm.equals(String.valueOf(request.getProperty("realmName")));
            int code = 1;
            if (button == 0 && inRealm && hasClientCertificate(ex)) {
                logons.put(logonId, 1);
                code = 4;
            } else if (button == 1 && inRealm && stage == 1 && reply.size() == 2
                    && username.equals(reply.get(0)) && password.equals(reply.get(1))) {
                String team = UUID.randomUUID().toString();
                teams.add(team);
                logons.remove(logonId);
                result.addProperty("teamId", team);
                code = 0;
            }
            result.addProperty("result", code);
        } else {
            throw new Exception("unknown method " + method);
        }
    }

    /** Team ids this appliance has granted. */
    public Set<String> teams() {
        return teams;
    }
}
