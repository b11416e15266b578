// Stand-in of a SonicWall SRA appliance (a device with sign-in, not rebuilt): answers the login
// steps the browser takes. GET / answers 200; POST /cgi-bin/userLogin checks the form's username,
// password and domain and answers {"status":"needClientCert"} when a client certificate is
// required, else {"status":"success"} with a session cookie; POST /cert-bin/certVerifyLogin
// answers success only over a connection that presented a certificate this appliance issued;
// GET /cgi-bin/portal answers 200 to a valid session cookie, 403 otherwise.
package com.selnenia.standin.firewall;

import com.selnenia.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SraStandIn extends Appliance {
    public static final String SESSION_COOKIE = "swap";
    private final String username, password, domain;
    private final boolean requireCertificate;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public SraStandIn(String username, String password, String domain, boolean requireCertificate) throws Exception {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.requireCertificate = requireCertificate;
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/")) send(ex, HttpURLConnection.HTTP_OK, "text/html", "<html><body>SRA</body></html>");
            else send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "");
        });
        server.createContext("/cgi-bin/userLogin", ex -> login(ex, false));
        server.createContext("/cert-bin/certVerifyLogin", ex -> login(ex, true));
        server.createContext("/cgi-bin/portal", ex -> {
            String session = cookie(ex, SESSION_COOKIE);
            send(ex, session != null && sessions.contains(session) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_FORBIDDEN, "text/html", "<html><body>portal</body></html>");
        });
    }

    private void login(HttpExchange ex, boolean certificateStep) throws IOException {
        Map<String, String> f = StandInServer.params(StandInServer.readText(ex));
        boolean credentials = username.equals(f.get("username")) && password.equals(f.get("password"))
                && domain.equals(f.get("domain"));
        String status;
        if (!"POST".equals(ex.getRequestMethod()) || !credentials) {
            status = "fail";
        } else if (certificateStep) {
            status = "1".equals(f.get("verifyCert")) && hasClientCertificate(ex) ? "success" : "fail";
        } else {
            status = requireCertificate ? "needClientCert" : "success";
        }
        if (status.equals("success")) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        }
        send(ex, HttpURLConnection.HTTP_OK, "application/json", "{\"status\":\"" + status + "\"}");
    }

    /** Sessions this appliance has opened. */
    public Set<String> sessions() {
        return sessions;
    }
}
