/*
 * Runs one proxy server on a loopback port. start() makes it once, an accept thread hands every
 * connection to serve(), readRequest() parses each request, and handle() picks the phone service,
 * processing server, distance matrix or picture answer by path. All state lives in the instance's
 * maps and lists and is read or changed only inside synchronized methods, so the pool threads and
 * the tests see one order of events. Trips move one step on each GetTripStatus poll through
 * advance(), and a street hail answers after a few GetStreetHailTrip polls. Tests set the minimum
 * version, read requests, trips, codes and payment methods through the public accessors, and call
 * reset() between cases.
 */
package com.norrador.taxiapp.standin;

// Server stand-in (test code, not part of the app). The app's real servers can't be had, so this
// one small server answers every call the app makes, on 127.0.0.1, from state it keeps in memory:
// - the central and fleet phone web service: GET /Phone_websvcs/iPhone/<Method>?..., replying
//   {ResponseStatus, ResponseDescription, ResponseData}; an unknown method gets ResponseStatus 404;
// - the processing server over HTTPS: POST .../Service.asmx/<Method> with form data, XML replies;
// - the Google distance matrix over HTTPS, and driver pictures (small PNGs made in memory).
// It is the JVM's HTTP and HTTPS proxy (start() sets http(s).proxyHost/proxyPort), so every host
// the app names comes here; HTTPS arrives as CONNECT and is answered with the certificate in
// stubs/server/stand-in.p12, which the tests' JVM trusts (-Djavax.net.ssl.trustStore). It never
// opens a connection of its own. The city, fleets, cabs, accounts and promo codes are made up.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ServerStandIn {

    public static final String CENTRAL_HOST = "203.0.113.10";       // Common.SERVER_IP
    public static final String SITE = "CEDAR";
    public static final String SITE_SERVER = "dispatch.cedarharbor.example";
    public static final String PICTURE_HOST = "pics.cedarharbor.example";
    private static final String STATE = "OH";

    // zip, city, fleets serving it, default fleet ("" = none: the app then asks GetSiteFleet)
    private static final String[][] ZIPS = {
        {"43990", "Cedar Harbor", "Y", "Y"},
        {"43991", "Cedar Harbor", "Y,B", "Y"},
        {"43992", "Cedar Harbor", "B,Y", ""},
        {"43999", "Pine Hollow", "", ""}};

    // place name, street number, street, zip, latitude, longitude, location code, comments
    private static final String[][] ADDRESSES = {
        {"Cedar Harbor Station", "100", "Depot St", "43990", "40.1000", "-81.9000", "CHS", "Meet at the north doors"},
        {"", "12", "Harbor St", "43990", "40.1021", "-81.8985", "", ""},
        {"", "48", "Harbor St", "43990", "40.1035", "-81.8960", "", ""},
        {"City Hall", "1", "Civic Plz", "43990", "40.0995", "-81.9012", "", ""},
        {"Lakeside Hospital", "250", "Lake Ave", "43991", "40.1102", "-81.9120", "LKH", "Main entrance, bay 2"},
        {"", "7", "Elm Ct", "43991", "40.1080", "-81.9075", "", ""},
        {"Harbor Mall", "500", "Market Blvd", "43992", "40.0905", "-81.8870", "MALL", "East entrance"},
        {"", "31", "Birch Rd", "43992", "40.0930", "-81.8920", "", ""},
        {"Cedar Harbor Airport", "900", "Airport Rd", "43992", "40.0750", "-81.8650", "", ""},
        {"", "16", "Orchard Ln", "43999", "40.1500", "-81.9600", "", ""}};

    // id, name, description, cash phone, merchant id, booking charge, no-show charge, default tip %,
    // drop charge, rate a mile, rate an hour, rate setting (1 = distance and time), asks before a minivan
    private static final String[][] FLEETS = {
        {"Y", "Harbor Yellow Cab", "Taxis all over Cedar Harbor", "5550100123", "HYC-0001", "0", "5", "15", "3.25", "2.25", "24", "0", "no"},
        {"B", "Bluebird Cars", "Sedans and minivans", "5550100456", "BBC-0002", "1.50", "10", "18", "4.00", "2.75", "30", "1", "yes"}};

    // cab number, fleet, type (1 car, 2 black car, 3 minivan), driver, plate, latitude, longitude
    private static final String[][] CABS = {
        {"101", "Y", "1", "Ana Ruiz", "HYC 101", "40.1012", "-81.9030"},
        {"102", "Y", "3", "Ben Okafor", "HYC 102", "40.1060", "-81.9100"},
        {"103", "Y", "1", "Cleo Park", "HYC 103", "40.0920", "-81.8880"},
        {"201", "B", "2", "Dev Shah", "BBC 201", "40.0960", "-81.8950"},
        {"202", "B", "3", "Eva Novak", "BBC 202", "40.1090", "-81.9050"}};

    // record id, code, description, fleet ("" = any), amount off, part off, minimum fare, days to
    // expiry, listed for everyone, uses allowed in all (0 = no limit), riders who used it already.
    // Each rider may use a code once.
    private static final String[][] COUPONS = {
        {"1", "HARBOR5", "$5 off a ride of $10 or more", "", "5", "0", "10", "60", "no", "0"},
        {"2", "WELCOME10", "10% off rides with Harbor Yellow Cab", "Y", "0", "0.10", "0", "90", "yes", "0"},
        {"3", "SPRING3", "$3 off spring rides", "", "3", "0", "0", "-10", "no", "0"},
        {"4", "ONCE2", "$2 off, one rider only", "", "2", "0", "0", "30", "no", "1", "5550000000"}};

    // charge account, PIN, name, active, questions the account asks at booking
    private static final String[][] ACCOUNTS = {
        {"5001", "1234", "Harbor Medical Group", "yes"},
        {"5002", "4321", "Cedar Harbor Schools", "yes", "Employee ID", "Cost center"},
        {"5003", "1111", "Old Mill Inc", "no"}};

    // the Braintree stand-in's card words, and the names the processing server gives them
    private static final String[][] CARD_TYPES = {{"visa", "Visa"}, {"mastercard", "MasterCard"},
        {"americanexpress", "American Express"}, {"discover", "Discover"}, {"dinersclub", "Diners Club"},
        {"jcb", "JCB"}, {"maestro", "Maestro"}};

    private static final String BOOKED = "Trip booked";
    private static final String PICKED_UP = "Passenger picked up";
    private static final String COMPLETE = "Trip complete";
    private static final String CANCELED = "Trip canceled";
    private static final double AVG_MPH = 25.0;       // city driving, for times and fares
    private static final double ROAD_FACTOR = 1.25;   // road miles per straight-line mile
    private static final int CAB_SPEED = 20;
    private static final int MAX_PAX = 4;
    private static final double MINIVAN_SURCHARGE = 5.0;
    private static final int HAIL_WAIT_POLLS = 2;
    private static final String PASSWORD = "stand-in";

    private static final class Cab {
        final String[] row;
        final int nbr, type;
        final String fleet;
        double lat, lon;
        int dir, trip;

        Cab(String[] row) {
            this.row = row;
            nbr = Integer.parseInt(row[0]);
            fleet = row[1];
            type = Integer.parseInt(row[2]);
            lat = dbl(row[5]);
            lon = dbl(row[6]);
        }
    }

    private static final class Coupon {
        final String[] row;
        final int recId;
        final long expires;
        final Set<String> usedBy = new HashSet<>();

        Coupon(String[] row) {
            this.row = row;
            recId = Integer.parseInt(row[0]);
            expires = System.currentTimeMillis() + Long.parseLong(row[7]) * 24 * 3600 * 1000;
            usedBy.addAll(Arrays.asList(row).subList(10, row.length));
        }
    }

    private static ServerStandIn _instance;

    private final List<Cab> _cabs = new ArrayList<>();
    private final List<Coupon> _coupons = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> _trips = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> _hails = new HashMap<>();
    private final Map<String, String> _verifyCodes = new HashMap<>();
    private final Map<String, Map<String, Object>> _customers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> _payments = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> _profiles = new LinkedHashMap<>();
    private final List<String> _requests = new ArrayList<>();
    private int _minVersion = 250;
    private int _nextTrip = 100000 + (int) (System.currentTimeMillis() % 800000);
    private int _nextId = 1000;
    private ServerSocket _server;
    private ExecutorService _pool;
    private SSLSocketFactory _tls;

    private ServerStandIn() {
        reset();
    }

    /** Forgets all that the app sent, as a new server would; trip and id numbers go on. */
    public synchronized void reset() {
        _cabs.clear();
        for (String[] row : CABS)
            _cabs.add(new Cab(row));
        _coupons.clear();
        for (String[] row : COUPONS)
            _coupons.add(new Coupon(row));
        for (Map<?, ?> m : Arrays.asList(_trips, _hails, _verifyCodes, _customers, _payments, _profiles))
            m.clear();
        _requests.clear();
        _minVersion = 250;
    }

    // ---------------------------------------------------------------- start, accessors

    /** Starts the stand-in once per JVM (class loader) and points the JVM's proxy setting at it. */
    public static synchronized ServerStandIn start() {
        if (_instance == null) {
            ServerStandIn s = new ServerStandIn();
            try {
                s.open();
            } catch (Exception e) {
                throw new IllegalStateException("Server stand-in failed to start", e);
            }
            _instance = s;
        }
        String port = String.valueOf(_instance.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        return _instance;
    }

    public int port() {
        return _server.getLocalPort();
    }

    /** Method names received, in order (phone service, processing server, DistanceMatrix, DriverPicture). */
    public synchronized List<String> requests() {
        return new ArrayList<>(_requests);
    }

    /** The code last sent with SendVerifyCode for this phone, or null. */
    public synchronized String lastVerifyCode(String phone) {
        return _verifyCodes.get(digits(phone));
    }

    /** A copy of the trip: the booking's own fields plus Status, CabNumber, TripFare, TripPaid, Messages... */
    public synchronized Map<String, Object> trip(int confNbr) {
        Map<String, Object> t = _trips.get(confNbr);
        return t == null ? null : new LinkedHashMap<>(t);
    }

    public synchronized void setMinVersion(int version) {
        _minVersion = version;
    }

    /** Processing-server payment methods by PaymentId (CustomerId, CardNbr, CardType). */
    public synchronized Map<String, Map<String, Object>> paymentMethods() {
        return new LinkedHashMap<>(_payments);
    }

    /** Customer records sent with UpdatePremiumCustomer, by InstallId. */
    public synchronized Map<String, Map<String, Object>> profiles() {
        return new LinkedHashMap<>(_profiles);
    }

    private void open() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("javax.net.ssl.trustStore", "");
        try (InputStream in = new FileInputStream(path.endsWith("stand-in.p12") ? path : "stubs/server/stand-in.p12")) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");  // the JDK's, made before Robolectric starts
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();  // sets up the JDK's TLS groups now, before Robolectric puts Conscrypt first
        _tls = ctx.getSocketFactory();
        _server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        _pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        _pool.execute(() -> {
            while (!_server.isClosed()) {
                try {
                    Socket s = _server.accept();
                    _pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!_server.isClosed())
                        System.err.println("ServerStandIn.accept: " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- HTTP, proxy and TLS

    private static final class Req {
        String verb, version, host = "", path = "";
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new HashMap<>();

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** Answers requests on one connection until it closes; after CONNECT it goes on inside TLS. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String tunnelHost = null;
            Req req;
            while ((req = readRequest(in, tunnelHost)) != null) {
                if (req.verb.equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket tls = (SSLSocket) _tls.createSocket(s, null, s.getPort(), true);
                    tls.setUseClientMode(false);
                    in = new BufferedInputStream(tls.getInputStream());
                    out = tls.getOutputStream();
                    tunnelHost = req.host;
                    continue;
                }
                String[] type = new String[1];
                byte[] body = handle(req, type);
                boolean close = req.version.equals("HTTP/1.0") || "close".equalsIgnoreCase(req.headers.get("connection"))
                        || "close".equalsIgnoreCase(req.headers.get("proxy-connection"));
                String head = "HTTP/1.1 " + (type[0] != null ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
                        + (type[0] != null ? type[0] : "text/plain") + "\r\nContent-Length: " + body.length
                        + (close ? "\r\nConnection: close" : "") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                if (close)
                    return;
            }
        } catch (IOException e) {
            // the client went away or the connection timed out: nothing left to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private static Req readRequest(InputStream in, String tunnelHost) throws IOException {
        String line = readLine(in);
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length < 3)
            return null;
        Req req = new Req();
        req.verb = parts[0];
        req.version = parts[2];
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i > 0)
                req.headers.put(line.substring(0, i).trim().toLowerCase(Locale.US), line.substring(i + 1).trim());
        }
        String target = parts[1];
        int scheme = target.indexOf("://");
        if (req.verb.equals("CONNECT"))
            req.host = target;
        else if (scheme > 0) {
            int slash = target.indexOf('/', scheme + 3);
            req.host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else
            req.host = tunnelHost != null ? tunnelHost : req.headers.getOrDefault("host", "");
        req.host = req.host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0)
            parseForm(target.substring(q + 1), req.params);
        // Only bodies sized by Content-Length are read; a chunked request body, which an HTTP/1.1
        // server must accept, is not decoded here.
        byte[] body = new byte[Integer.parseInt(req.headers.getOrDefault("content-length", "0"))];
        for (int n = 0, r; n < body.length; n += r) {
            if ((r = in.read(body, n, body.length - n)) < 0)
                throw new IOException("Body cut short");
        }
        parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        return req;
    }

    private static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0)
                continue;
            String value = pair.substring(i + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // not encoded: keep it as sent
            }
            // Only the value is URL-decoded; the name is kept as sent, where form decoding decodes
            // both.
            params.put(pair.substring(0, i), value);
        }
    }

    /** The reply's body; type[0] gets its content type, or stays null for 404. */
    private synchronized byte[] handle(Req req, String[] type) {
        String path = req.path, method = path.substring(path.lastIndexOf('/') + 1), text = null;
        try {
            if (path.startsWith("/Phone_websvcs/iPhone/")) {
                _requests.add(method);
                type[0] = "application/json; charset=utf-8";
                text = Json.write(phone(method, req));
            } else if (path.contains("/Service.asmx/")) {
                _requests.add(method);
                text = processing(method, req);
                type[0] = text == null ? null : "text/xml; charset=utf-8";
            } else if (path.equals("/maps/api/distancematrix/json")) {
                _requests.add("DistanceMatrix");
                type[0] = "application/json; charset=utf-8";
                text = Json.write(distanceMatrix(req));
            } else if (req.host.equals(PICTURE_HOST) && path.matches("/drivers/\\d+\\.png")) {
                _requests.add("DriverPicture");
                Cab cab = cab(integer(method.replace(".png", "")));
                if (cab != null) {
                    type[0] = "image/png";
                    return png(48, 48, cab.fleet.equals("Y") ? 0xF2C200 : 0x1E5AA8);
                }
            }
        } catch (Exception e) {
            System.err.println("ServerStandIn." + method + ": " + e);
            text = type[0] != null && type[0].startsWith("application/json")
                    ? Json.write(ws(500, "Server error: " + e.getMessage(), "")) : null;
        }
        return (text != null ? text : "Not found: " + req.host + path).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- phone web service

    private Map<String, Object> phone(String method, Req req) {
        Object data;
        Map<String, Object> t = _trips.get(integer(req.p(method.equals("GetTripStatus") || method.equals("CancelTrip")
                ? "confirmationNumber" : "tripNbr")));
        String problem = null;
        switch (method) {
            case "CheckVersionGetMsg":
                data = map("MinVersion", _minVersion, "MsgToUserURL", "",
                        "UpgradeMsg", "Version " + _minVersion + " or later is required. Please update the app.");
                break;
            case "SendVerifyCode":
                if (digits(req.p("phoneNbr")).length() != 10 || !req.p("code").matches("\\d{4}"))
                    problem = "Invalid phone number.";
                else
                    _verifyCodes.put(digits(req.p("phoneNbr")), req.p("code"));
                data = generic(problem);
                break;
            case "UpdatePremiumCustomer":
                data = updateCustomer(Json.parseObject(req.p("data")));
                break;
            case "GetServicedCities":
                Set<String> cities = new LinkedHashSet<>();
                for (String[] z : ZIPS) {
                    if (!z[2].isEmpty())
                        cities.add(z[1] + ", " + STATE);
                }
                data = new ArrayList<>(cities);
                break;
            case "GetSiteAndFleet":
                String[] z = zip(req.p("zip"));
                boolean served = z != null && !z[2].isEmpty();
                data = map("Site", served ? SITE : "", "ServerIP", served ? SITE_SERVER : "",
                        "Fleet", served && !z[3].isEmpty() ? fleetJson(fleet(z[3])) : map());
                break;
            case "GetSiteFleet":
            case "GetFleetInfo":
                List<Object> fleets = new ArrayList<>();
                z = zip(req.p("zip"));
                String ids = method.equals("GetFleetInfo") ? req.p("fleetId")
                        : z != null && req.p("site").equals(SITE) ? z[2] : "";
                for (String id : ids.split(",")) {
                    if (fleet(id) != null)
                        fleets.add(fleetJson(fleet(id)));
                }
                data = fleets;
                break;
            case "GetPricingMatrix":
                List<Object> rates = new ArrayList<>();
                for (String id : req.p("fleetIds").split(",")) {
                    String[] f = fleet(id.trim());
                    if (f != null)
                        rates.add(map("FleetId", f[0], "DropCharge", dbl(f[8]), "MileRate", dbl(f[9]),
                                "TimeRate", dbl(f[10]), "DistanceTimeSetting", integer(f[11])));
                }
                data = rates;
                break;
            case "RequestEstimate":
                data = estimate(req);
                if (data == null)
                    return ws(400, "Unknown fleet: " + req.p("fleetID"), "");
                break;
            case "AvailVehForLoc":
            case "AvailVehForFleets":
                List<String> wanted = Arrays.asList(req.p(method.equals("AvailVehForLoc") ? "fleetId" : "fleetIds").split(","));
                double lat = dbl(req.p("lat")), lon = dbl(req.p("lon")), radius = dbl(req.p("radius"));
                List<Object> cabs = new ArrayList<>();
                for (Cab c : byDistance(_cabs, lat, lon)) {
                    double d = miles(lat, lon, c.lat, c.lon);
                    if (c.trip == 0 && wanted.contains(c.fleet) && d <= (radius > 0 ? radius : 3))
                        cabs.add(map("VehicleNbr", c.nbr, "FleetId", c.fleet, "Direction", c.dir, "Speed", 0,
                                "VehType", c.type, "VehStatus", "Available", "Latitude", c.lat,
                                "Longitude", c.lon, "Distance", round2(d)));
                }
                data = cabs;
                break;
            case "GetGeocodeAddresses":
                data = addrJson(geocode(req.p("street"), req.p("city"), req.p("state")));
                break;
            case "GetReverseGeocodeAddresses":
            case "GetPlaces":
            case "GetPlacesByName":
                lat = dbl(req.p("lat"));
                lon = dbl(req.p("lon"));
                String name = req.p("name").toLowerCase(Locale.US);
                List<String[]> found = new ArrayList<>();
                for (String[] a : byDistance(Arrays.asList(ADDRESSES), lat, lon)) {
                    double d = miles(lat, lon, dbl(a[4]), dbl(a[5]));
                    if (method.equals("GetReverseGeocodeAddresses") ? d <= 0.5 && found.size() < 5
                            : !a[0].isEmpty() && a[0].toLowerCase(Locale.US).contains(name)
                            && (method.equals("GetPlacesByName") || d <= dbl(req.p("radius")) / 1609.344))
                        found.add(a);
                    if (d <= 0.02 && method.equals("GetReverseGeocodeAddresses"))
                        break;  // standing at this address: it is the one answer
                }
                data = addrJson(found);
                break;
            case "GetLocationInfo":
                data = map("LocationId", "");
                for (String[] a : ADDRESSES) {
                    if (!a[6].isEmpty() && a[6].equalsIgnoreCase(req.p("locID").trim()))
                        data = map("LocationId", a[6], "LocationName", a[0], "Address", a[1] + " " + a[2],
                                "City", zip(a[3])[1], "State", STATE, "Zip", a[3], "Comments", a[7],
                                "Latitude", dbl(a[4]), "Longitude", dbl(a[5]));
                }
                break;
            case "InsertTripWithData":
                data = book(Json.parseObject(req.p("data")));
                break;
            case "GetTripStatus":
                if (t != null)
                    advance(t);
                data = t != null ? statusJson(t) : map("Status", "Trip not found", "IsComplete", false);
                break;
            case "CancelTrip":
                if (t == null || ended(t) || str(t, "Status").equals(PICKED_UP))
                    problem = t == null ? "Trip not found." : "This ride can no longer be canceled.";
                else {
                    if (cab(integer(t.get("CabNumber"))) != null)
                        cab(integer(t.get("CabNumber"))).trip = 0;
                    t.put("Status", CANCELED);
                    t.put("CabSpeed", 0);
                    t.put("ETA", "");
                }
                data = generic(problem);
                break;
            case "SendMsgToDriver":
                problem = t == null ? "Trip not found." : integer(t.get("CabNumber")) == 0
                        ? "No car has been assigned to this ride yet." : ended(t) ? "This ride has ended." : null;
                if (problem == null)
                    messages(t).add(req.p("msg"));
                data = generic(problem);
                break;
            case "CreateCallPaxMsg":
                Cab c = cab(integer(req.p("vehNbr")));
                if (c == null || !c.fleet.equals(req.p("fleetId")) || c.trip == 0)
                    problem = "That car is not on a ride for you.";
                else
                    messages(_trips.get(c.trip)).add("(Call the passenger)");
                data = generic(problem);
                break;
            case "SetTripDestination":
                Map<String, Object> d = Json.parseObject(req.p("data"));
                t = _trips.get(integer(d.get("TripNbr")));
                problem = t == null ? "Trip not found." : ended(t) ? "This ride has ended." : null;
                for (String k : new String[] {"DestStreet", "DestCity", "DestState", "DestZip", "DestLat", "DestLon"}) {
                    if (problem == null)
                        t.put(k, d.get(k));
                }
                data = generic(problem);
                break;
            case "SetTripPaymentMethod":
                data = generic(setPayment(t, req.p("paymentToken")));
                break;
            case "SetTripPromoCode":
                problem = t == null ? "Trip not found." : ended(t) ? "This ride has ended." : null;
                int couponId = integer(req.p("couponId"));
                Coupon coupon = couponById(couponId);
                if (problem == null && couponId != 0)
                    problem = coupon == null ? "Promo code not found." : couponProblem(coupon, riderPhone(t));
                if (problem == null)
                    t.put("CouponId", couponId);
                data = generic(problem);
                break;
            case "SetTripTip":
                problem = t == null ? "Trip not found." : str(t, "Status").equals(CANCELED) ? "This ride was canceled."
                        : num(t, "TripPaid") > 0 ? "This ride has already been paid." : null;
                if (problem == null) {
                    t.put("TipPercent", req.p("tipPercent"));
                    t.put("TipAmount", req.p("tipAmount"));
                }
                data = generic(problem);
                break;
            case "GetDriverPicURL":
                int cab = t == null ? 0 : integer(t.get("CabNumber"));
                data = cab > 0 ? map("Success", true, "ErrorMessage", "http://" + PICTURE_HOST + "/drivers/" + cab + ".png")
                        : generic(t == null ? "Trip not found." : "No car has been assigned to this ride yet.");
                break;
            case "RateDriver":
                if (t != null) {
                    t.put("DriverRating", integer(req.p("rating")));
                    t.put("RatingComments", req.p("comments"));
                }
                data = generic(t == null ? "Trip not found." : null);
                break;
            case "VerifyAccount":
                String[] a = ours(req) ? account(req.p("account").trim()) : null;
                problem = a == null ? "Account not found." : !a[1].equals(req.p("pin").trim())
                        ? "The PIN does not match this account." : !a[3].equals("yes") ? "This account is not active." : null;
                data = problem == null ? map("Success", true, "ErrorMessage", a[2]) : generic(problem);
                break;
            case "DoStreetHail":
                data = streetHail(Json.parseObject(req.p("data")));
                break;
            case "GetStreetHailTrip":
                data = streetHailTrip(_hails.get(req.p("uuid")));
                break;
            case "GetCouponsJson":
            case "GetCouponsByBuild":
                return coupons(method, Json.parseObject(req.p("data")), ours(req));
            case "VerifyPromoCodeReturnData":
            case "VerifyAndCheckPromoCode":
                coupon = ours(req) ? coupon(req.p("code")) : null;
                problem = coupon == null ? "Promo code not found." : couponProblem(coupon, req.p("phoneNbr"));
                Object json = problem == null ? couponJson(coupon, coupon.row[3]) : null;
                if (method.equals("VerifyPromoCodeReturnData")) {
                    data = map("Success", problem == null, "Message", problem == null ? "Promo code verified." : problem, "Coupon", json);
                    break;
                }
                String fleet = req.p("fleetId");
                boolean created = problem == null && (coupon.row[3].isEmpty() || coupon.row[3].equals(fleet));
                data = map("Verified", problem == null, "VerifiedCoupon", json, "Created", created,
                        "CreatedCoupon", created ? couponJson(coupon, fleet) : null, "Message", problem != null ? problem
                                : created ? "Promo code applied." : "Promo code saved. It is not valid with this fleet.");
                break;
            default:
                return ws(404, "Unknown method: " + method, "");
        }
        return ws(200, "OK", data);
    }

    private static Map<String, Object> ws(int status, String desc, Object data) {
        return map("ResponseStatus", status, "ResponseDescription", desc, "ResponseData", data);
    }

    /** {Success, ErrorMessage}: success when there is no problem to tell. */
    private static Map<String, Object> generic(String problem) {
        return map("Success", problem == null, "ErrorMessage", problem == null ? "" : problem);
    }

    /** Hosts holding this dispatch company's accounts and promo codes; other hosts hold none. */
    private static boolean ours(Req req) {
        return req.host.equals(CENTRAL_HOST) || req.host.equals(SITE_SERVER);
    }

    private Map<String, Object> updateCustomer(Map<String, Object> d) {
        String custId = str(d, "CustId"), install = str(d, "InstallId");
        if (!custId.isEmpty() && !_customers.containsKey(custId))
            return generic("Customer " + custId + " was not found.");
        if (install.isEmpty())
            install = "INST" + (++_nextId);
        Map<String, Object> profile = new LinkedHashMap<>(d);
        profile.put("InstallId", install);
        _profiles.put(install, profile);
        return map("Success", true, "ErrorMessage", install);
    }

    private Map<String, Object> estimate(Req req) {
        String[] f = fleet(req.p("fleetID"));
        if (f == null)
            return null;
        double pLat = dbl(req.p("pkupLat")), pLon = dbl(req.p("pkupLon")), dLat = dbl(req.p("destLat")), dLon = dbl(req.p("destLon"));
        if (pLat == 0 || dLat == 0)
            return map("MinEstFare", 0.0, "MaxEstFare", 0.0, "EstMiles", 0.0, "EstTime", 0,
                    "DisplayText", "A pickup and a destination are needed for an estimate.");
        double miles = roadMiles(pLat, pLon, dLat, dLon), fare = fare(f, miles, 0);
        double min = round2(fare * 0.9), max = round2(fare * 1.1);
        return map("MinEstFare", min, "MaxEstFare", max, "EstMiles", round2(miles),
                "EstTime", (int) Math.round(miles / AVG_MPH * 3600),
                "DisplayText", String.format(Locale.US, "$%.2f - $%.2f", min, max));
    }

    // ---------------------------------------------------------------- trips

    private Map<String, Object> book(Map<String, Object> d) {
        String[] f = fleet(str(d, "FleetId")), z = zip(str(d, "PkupZip"));
        if (f == null || z == null || !Arrays.asList(z[2].split(",")).contains(f[0]))
            return tripFail("No service is available at " + str(d, "PkupStreet") + " for this fleet.");
        double surcharge = 0;
        if (num(d, "NbrPass") > MAX_PAX) {
            if (f[12].equals("yes") && str(d, "Answer").isEmpty())
                return map("Success", false, "HasQuestion", true, "Question", String.format(Locale.US,
                        "Parties of more than %d ride in a minivan, which adds a $%.2f surcharge. Book a minivan?",
                        MAX_PAX, MINIVAN_SURCHARGE));
            if (!f[12].equals("yes") || !str(d, "Answer").equals("true"))
                return tripFail(f[1] + " cannot provide service for more than " + MAX_PAX + " passengers in one car.");
            surcharge = MINIVAN_SURCHARGE;
        }
        String[] account = account(str(d, "ChargeNbr"));
        if (!str(d, "ChargeNbr").isEmpty() && (account == null || !account[3].equals("yes")))
            return tripFail("Account " + str(d, "ChargeNbr") + " is not active.");
        for (int i = 4; account != null && i < account.length; i++) {
            if (str(d, "ClientInfo" + (i - 3)).trim().isEmpty())
                return map("Success", false, "HasQuestion", false, "ErrorMessage", "This account needs more information.",
                        "AccountQuestions", Arrays.asList(account).subList(4, account.length));
        }
        if (!str(d, "PaymentToken").isEmpty() && !_payments.containsKey(str(d, "PaymentToken")))
            return tripFail("The selected card was not found. Please add it again.");
        Coupon c = couponById(integer(d.get("CouponId")));
        if (integer(d.get("CouponId")) > 0 && (c == null || couponProblem(c, riderPhone(d)) != null))
            return tripFail(c == null ? "Promo code not found." : couponProblem(c, riderPhone(d)));
        Map<String, Object> t = newTrip(d);
        t.put("Surcharge", surcharge);
        if (!str(d, "PaymentToken").isEmpty() && str(d, "TipPercent").isEmpty())
            t.put("TipPercent", f[7]);  // a card ride with no tip chosen: the fleet's default tip, as the app shows
        return map("Success", true, "HasQuestion", false, "Question", "", "ErrorMessage", "",
                "Company", f[1], "PhoneNumber", f[3], "DefaultTip", f[7], "ConfirmationNumber", t.get("ConfirmationNumber"),
                "VehicleLocationUpdateFreq", 10, "Surcharge", surcharge);
    }

    private static Map<String, Object> tripFail(String msg) {
        return map("Success", false, "HasQuestion", false, "Question", "", "ErrorMessage", msg);
    }

    private Map<String, Object> newTrip(Map<String, Object> d) {
        Map<String, Object> t = new LinkedHashMap<>(d);
        t.put("ConfirmationNumber", _nextTrip);
        t.put("Status", BOOKED);
        t.put("Step", 0);
        t.put("CabNumber", 0);
        t.put("Surcharge", 0.0);
        t.put("TipAmount", "");
        t.put("Messages", new ArrayList<String>());
        _trips.put(_nextTrip++, t);
        return t;
    }

    /** Each status poll moves a due trip one step: booked, a cab assigned and nearer, picked up, complete. */
    private void advance(Map<String, Object> t) {
        if (ended(t) || !isDue(t))
            return;
        int step = integer(t.get("Step")) + 1;
        Cab cab = cab(integer(t.get("CabNumber")));
        double pLat = num(t, "PkupLat"), pLon = num(t, "PkupLon");
        if (step == 2) {
            cab = freeCab(str(t, "FleetId"), pLat, pLon, num(t, "Surcharge") > 0 ? 3 : 0);
            if (cab == null)
                return;  // no car free: the trip stays booked
            cab.trip = integer(t.get("ConfirmationNumber"));
            t.put("CabNumber", cab.nbr);
            t.put("FromLat", cab.lat);
            t.put("FromLon", cab.lon);
        }
        t.put("Step", step);
        if (step == 1)
            t.put("Status", BOOKED);
        else if (step <= 4) {
            double part = (step - 2) / 2.0;
            moveCab(t, cab, num(t, "FromLat") + (pLat - num(t, "FromLat")) * part,
                    num(t, "FromLon") + (pLon - num(t, "FromLon")) * part, pLat, pLon, step < 4);
            t.put("Status", "Car " + cab.nbr + (step < 4 ? " is on the way" : " has arrived"));
            t.put("ETA", (int) Math.ceil(roadMiles(cab.lat, cab.lon, pLat, pLon) / CAB_SPEED * 60) + " min");
        } else if (step == 5) {
            moveCab(t, cab, pLat, pLon, dropLat(t), dropLon(t), true);
            t.put("Status", PICKED_UP);
            t.put("ETA", "");
        } else
            complete(t, cab);
    }

    /** The fare from the fleet's rates and the trip's miles, plus the tip, less the promo code. */
    private void complete(Map<String, Object> t, Cab cab) {
        moveCab(t, cab, dropLat(t), dropLon(t), dropLat(t), dropLon(t), false);
        cab.trip = 0;
        double miles = Math.max(1.0, roadMiles(num(t, "PkupLat"), num(t, "PkupLon"), dropLat(t), dropLon(t)));
        double fare = fare(fleet(str(t, "FleetId")), miles, num(t, "Surcharge"));
        double tip = !str(t, "TipAmount").isEmpty() ? dbl(str(t, "TipAmount"))
                : fare * dbl(str(t, "TipPercent").replace("%", "")) / 100;
        double discount = 0;
        Coupon c = couponById(integer(t.get("CouponId")));
        if (c != null && fare >= dbl(c.row[6])) {
            discount = Math.min(fare, dbl(c.row[4]) > 0 ? dbl(c.row[4]) : fare * dbl(c.row[5]));
            c.usedBy.add(riderPhone(t));
        }
        double cost = round2(Math.max(0, fare + tip - discount));
        t.put("TripFare", fare);
        t.put("TripTip", round2(tip));
        t.put("TripDiscount", round2(discount));
        t.put("TripCost", cost);
        t.put("TripPaid", paidInApp(t) ? cost : 0.0);
        t.put("Status", COMPLETE);
    }

    private static boolean paidInApp(Map<String, Object> t) {
        return !str(t, "PaymentToken").isEmpty() || !str(t, "ChargeNbr").isEmpty();
    }

    private static void moveCab(Map<String, Object> t, Cab cab, double lat, double lon, double toLat, double toLon, boolean moving) {
        cab.lat = lat;
        cab.lon = lon;
        if (miles(lat, lon, toLat, toLon) > 0.001)
            cab.dir = bearing(lat, lon, toLat, toLon);
        t.put("CabLat", lat);
        t.put("CabLon", lon);
        t.put("CabDirection", cab.dir);
        t.put("CabSpeed", moving ? CAB_SPEED : 0);
    }

    private Map<String, Object> statusJson(Map<String, Object> t) {
        Cab cab = cab(integer(t.get("CabNumber")));
        return map("CabNumber", cab == null ? 0 : cab.nbr,
                "TripLatitude", micro(num(t, "PkupLat")), "TripLongitude", micro(num(t, "PkupLon")),
                "CabLatitude", micro(num(t, "CabLat")), "CabLongitude", micro(num(t, "CabLon")),
                "CabDirection", integer(t.get("CabDirection")), "CabSpeed", integer(t.get("CabSpeed")),
                "CabType", cab == null ? 0 : cab.type, "FleetID", str(t, "FleetId"), "Status", str(t, "Status"),
                "ETA", str(t, "ETA"), "DriverName", cab == null ? "" : cab.row[3], "PlateNbr", cab == null ? "" : cab.row[4],
                "IsComplete", str(t, "Status").equals(COMPLETE), "TripCost", num(t, "TripCost"),
                "TripFare", num(t, "TripFare"), "TripPaid", num(t, "TripPaid"), "NewTripNbr", 0);
    }

    /** Token "" pays the driver, "acct|<nbr>" a charge account, else a card the processing server holds. */
    private String setPayment(Map<String, Object> t, String token) {
        if (t == null)
            return "Trip not found.";
        if (str(t, "Status").equals(CANCELED) || num(t, "TripPaid") > 0)
            return "The payment of this ride can no longer be changed.";
        String[] a = token.startsWith("acct|") ? account(token.substring(5)) : null;
        if (token.startsWith("acct|") && (a == null || !a[3].equals("yes")))
            return "That account is not active.";
        if (a == null && !token.isEmpty() && !_payments.containsKey(token))
            return "The selected card was not found. Please add it again.";
        t.put("PaymentToken", a == null ? token : "");
        t.put("ChargeNbr", a == null ? "" : a[0]);
        if (str(t, "Status").equals(COMPLETE) && paidInApp(t))
            t.put("TripPaid", num(t, "TripCost"));  // a finished ride is charged to the new method
        return null;
    }

    private static boolean ended(Map<String, Object> t) {
        return str(t, "Status").equals(COMPLETE) || str(t, "Status").equals(CANCELED);
    }

    private static boolean isDue(Map<String, Object> t) {
        if (Boolean.TRUE.equals(t.get("IsNow")))
            return true;
        try {
            long due = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).parse(str(t, "PkupDt")).getTime();
            return System.currentTimeMillis() >= due - 15 * 60 * 1000L;
        } catch (Exception e) {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> t) {
        return (List<String>) t.get("Messages");
    }

    private static double dropLat(Map<String, Object> t) {
        return num(t, "DestLat") != 0 ? num(t, "DestLat") : num(t, "PkupLat");
    }

    private static double dropLon(Map<String, Object> t) {
        return num(t, "DestLon") != 0 ? num(t, "DestLon") : num(t, "PkupLon");
    }

    private static String riderPhone(Map<String, Object> t) {
        return digits(!str(t, "UserPhone").isEmpty() ? str(t, "UserPhone") : str(t, "Phone"));
    }

    // ---------------------------------------------------------------- street hail

    private Map<String, Object> streetHail(Map<String, Object> d) {
        String[] z = zip(str(d, "Zip"));
        String problem = z == null || z[2].isEmpty() ? "No service is provided at your location."
                : !_payments.containsKey(str(d, "PaymentToken")) ? "A credit card is needed to connect to a street hail." : null;
        String uuid = problem == null ? UUID.randomUUID().toString() : "";
        if (problem == null) {
            _hails.put(uuid, new LinkedHashMap<>(d));
            _hails.get(uuid).put("Polls", 0);
        }
        return map("Success", problem == null, "ErrorMsg", problem == null ? "" : problem, "UUID", uuid);
    }

    /** Pending for a few polls, then the cab's answer: a trip, or declined when busy or unknown. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> streetHailTrip(Map<String, Object> h) {
        if (h == null)
            return map("TripNbr", 0, "ErrorMsg", "Street hail request not found.");
        h.put("Polls", integer(h.get("Polls")) + 1);
        if (h.containsKey("Result") || integer(h.get("Polls")) <= HAIL_WAIT_POLLS)
            return h.containsKey("Result") ? (Map<String, Object>) h.get("Result") : map("TripNbr", 0, "ErrorMsg", "");
        Cab cab = cab(integer(h.get("CabNbr")));
        Map<String, Object> result;
        if (cab == null || cab.trip != 0)
            result = map("TripNbr", 0, "ErrorMsg", "Car " + str(h, "CabNbr") + (cab == null ? " is not in service here." : " declined the request."));
        else {
            String[] f = fleet(cab.fleet);
            Map<String, Object> t = newTrip(map("FleetId", f[0], "FirstName", h.get("FirstName"), "LastName", h.get("LastName"),
                    "Phone", h.get("Phone"), "UserPhone", h.get("Phone"), "PassEmail", h.get("Email"), "IsNow", true,
                    "NbrPass", 1, "PkupStreet", h.get("StreetAddr"), "PkupCity", h.get("City"), "PkupState", h.get("State"),
                    "PkupZip", h.get("Zip"), "PkupLat", h.get("Latitude"), "PkupLon", h.get("Longitude"),
                    "CustId", h.get("CustId"), "PaymentToken", h.get("PaymentToken"),
                    "TipPercent", str(h, "TipPercent").isEmpty() ? f[7] : str(h, "TipPercent"), "StreetHail", true));
            cab.trip = integer(t.get("ConfirmationNumber"));
            t.put("CabNumber", cab.nbr);
            t.put("Step", 4);  // the rider is at the cab: the next poll says picked up
            t.put("Status", "Car " + cab.nbr + " has arrived");
            moveCab(t, cab, num(h, "Latitude"), num(h, "Longitude"), num(h, "Latitude"), num(h, "Longitude"), false);
            result = map("ErrorMsg", "", "FleetId", f[0], "Site", SITE, "Address", h.get("StreetAddr"),
                    "City", h.get("City"), "State", h.get("State"), "Zip", h.get("Zip"),
                    "DefaultTip", f[7], "TripNbr", t.get("ConfirmationNumber"));
        }
        h.put("Result", result);
        return result;
    }

    // ---------------------------------------------------------------- promo codes

    private Map<String, Object> coupons(String method, Map<String, Object> d, boolean ours) {
        List<?> verified = d.get("VerifiedCodes") instanceof List ? (List<?>) d.get("VerifiedCodes") : Collections.emptyList();
        String fleet = str(d, "FleetId");
        List<Object> list = new ArrayList<>(), stillValid = new ArrayList<>();
        for (Coupon c : ours ? _coupons : Collections.<Coupon>emptyList()) {
            boolean listed = c.row[8].equals("yes"), known = verified.contains(c.row[1]);
            if (couponProblem(c, str(d, "PhoneId")) != null)
                continue;
            if (method.equals("GetCouponsByBuild") && listed)
                list.add(couponJson(c, c.row[3]));
            if (method.equals("GetCouponsByBuild") && known)
                stillValid.add(couponJson(c, c.row[3]));
            if (method.equals("GetCouponsJson") && (listed || known) && (c.row[3].isEmpty() || c.row[3].equals(fleet)))
                list.add(couponJson(c, fleet));
        }
        Map<String, Object> reply = ws(200, "OK", list);
        if (method.equals("GetCouponsByBuild"))
            reply.put("StillValidPromoCodes", stillValid);
        return reply;
    }

    private static String couponProblem(Coupon c, String phone) {
        if (c.expires < System.currentTimeMillis())
            return "This promo code has expired.";
        if (c.usedBy.contains(digits(phone)) || (integer(c.row[9]) > 0 && c.usedBy.size() >= integer(c.row[9])))
            return "This promo code has already been used.";
        return null;
    }

    private static Map<String, Object> couponJson(Coupon c, String fleetId) {
        String[] f = fleet(fleetId);
        return map("RecordId", c.recId, "DatabaseId", 0, "Description", c.row[2], "FleetName", f == null ? "" : f[1],
                "CouponCode", c.row[1], "Amount", dbl(c.row[4]), "Percent", dbl(c.row[5]), "MinimumRideAmount", dbl(c.row[6]),
                "ExpiresDate", "/Date(" + c.expires + "-0500)/", "DetailedDescription", c.row[2] + ". Expires "
                + new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.expires) + ".", "Region", ZIPS[0][1],
                "FleetId", fleetId, "SiteId", SITE, "GroupName", "", "IsForOtherFleet", false);
    }

    private Coupon coupon(String code) {
        for (Coupon c : _coupons) {
            if (c.row[1].equalsIgnoreCase(code.trim()))
                return c;
        }
        return null;
    }

    private Coupon couponById(int recId) {
        for (Coupon c : _coupons) {
            if (c.recId == recId)
                return c;
        }
        return null;
    }

    // ---------------------------------------------------------------- addresses and distances

    /** The address itself when the table has it, else the addresses on that street, nearest number first. */
    private static List<String[]> geocode(String street, String city, String state) {
        String wanted = street.trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
        String name = wanted.replaceFirst("^\\d+\\s*", "");
        int number = wanted.matches("^\\d+.*") ? integer(wanted.replaceFirst("^(\\d+).*", "$1")) : 0;
        List<String[]> found = new ArrayList<>();
        for (String[] a : ADDRESSES) {
            if ((a[1] + " " + a[2]).toLowerCase(Locale.US).equals(wanted))
                return Collections.singletonList(a);
            if ((city.trim().isEmpty() || zip(a[3])[1].equalsIgnoreCase(city.trim())) && !name.isEmpty()
                    && (state.trim().isEmpty() || STATE.equalsIgnoreCase(state.trim())) && a[2].toLowerCase(Locale.US).contains(name))
                found.add(a);
        }
        found.sort(Comparator.comparingInt(a -> Math.abs(integer(a[1]) - number)));
        return found;
    }

    private static List<Object> addrJson(List<String[]> addresses) {
        List<Object> list = new ArrayList<>();
        for (String[] a : addresses)
            list.add(map("Name", a[0], "StreetNumber", a[1], "StreetName", a[2], "Address", a[1] + " " + a[2],
                    "City", zip(a[3])[1], "State", STATE, "Zip", a[3], "Latitude", dbl(a[4]), "Longitude", dbl(a[5])));
        return list;
    }

    private Map<String, Object> distanceMatrix(Req req) {
        String[] origins = req.p("origins").split("\\|"), dests = req.p("destinations").split("\\|");
        List<Object> originNames = new ArrayList<>(), destNames = new ArrayList<>(), rows = new ArrayList<>();
        for (String d : dests)
            destNames.add(placeName(d));
        for (String o : origins) {
            originNames.add(placeName(o));
            List<Object> elements = new ArrayList<>();
            for (String d : dests) {
                double[] from = point(o), to = point(d);
                if (from == null || to == null) {
                    elements.add(map("status", "NOT_FOUND"));
                    continue;
                }
                double miles = roadMiles(from[0], from[1], to[0], to[1]);
                int secs = (int) Math.round(miles / AVG_MPH * 3600);
                Map<String, Object> time = map("text", (int) Math.ceil(secs / 60.0) + " mins", "value", secs);
                // duration_in_traffic repeats duration and is sent with every element here, while
                // the Distance Matrix service gives it only for requests that carry a departure
                // time.
                elements.add(map("status", "OK", "distance", map("text", String.format(Locale.US, "%.1f mi", miles),
                        "value", (int) Math.round(miles * 1609.344)), "duration", time, "duration_in_traffic", time));
            }
            rows.add(map("elements", elements));
        }
        boolean ok = !req.p("origins").isEmpty() && !req.p("destinations").isEmpty();
        return map("status", ok ? "OK" : "INVALID_REQUEST", "origin_addresses", originNames,
                "destination_addresses", destNames, "rows", ok ? rows : new ArrayList<>());
    }

    /** "lat,lon" or an address from the table ("12 Harbor St,Cedar Harbor,OH"); null if unknown. */
    private static double[] point(String text) {
        Matcher m = Pattern.compile("^\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*$").matcher(text);
        if (m.matches())
            return new double[] {dbl(m.group(1)), dbl(m.group(2))};
        for (String[] a : ADDRESSES) {
            if (text.toLowerCase(Locale.US).startsWith((a[1] + " " + a[2]).toLowerCase(Locale.US)))
                return new double[] {dbl(a[4]), dbl(a[5])};
        }
        return null;
    }

    private static String placeName(String text) {
        double[] p = point(text);
        String[] a = p == null ? null : byDistance(Arrays.asList(ADDRESSES), p[0], p[1]).get(0);
        return a != null && miles(p[0], p[1], dbl(a[4]), dbl(a[5])) < 0.1
                ? a[1] + " " + a[2] + ", " + zip(a[3])[1] + ", " + STATE + " " + a[3] + ", USA" : text;
    }

    private static <T> List<T> byDistance(List<T> items, double lat, double lon) {
        List<T> list = new ArrayList<>(items);
        list.sort(Comparator.comparingDouble(o -> o instanceof Cab ? miles(lat, lon, ((Cab) o).lat, ((Cab) o).lon)
                : miles(lat, lon, dbl(((String[]) o)[4]), dbl(((String[]) o)[5]))));
        return list;
    }

    /** The nearest free cab of the fleet, of the preferred type when one is free. */
    private Cab freeCab(String fleet, double lat, double lon, int preferredType) {
        Cab found = null;
        for (Cab c : byDistance(_cabs, lat, lon)) {
            if (c.trip == 0 && c.fleet.equals(fleet) && (found == null || c.type == preferredType && found.type != preferredType))
                found = c;
        }
        return found;
    }

    private Cab cab(int nbr) {
        for (Cab c : _cabs) {
            if (c.nbr == nbr)
                return c;
        }
        return null;
    }

    private static String[] row(String[][] table, String key) {
        for (String[] row : table) {
            if (row[0].equals(key == null ? "" : key.trim()))
                return row;
        }
        return null;
    }

    private static String[] zip(String zip) {
        return row(ZIPS, zip);
    }

    private static String[] fleet(String id) {
        return row(FLEETS, id);
    }

    private static String[] account(String nbr) {
        return row(ACCOUNTS, nbr);
    }

    private static Map<String, Object> fleetJson(String[] f) {
        return map("FleetID", f[0], "FleetName", f[1], "FleetDescription", f[2], "CashPhone", f[3],
                "Website", "http://" + f[1].toLowerCase(Locale.US).replace(' ', '-') + ".example", "MerchantId", f[4],
                "CanBookTrip", true, "IsDefault", f == FLEETS[0], "GetCustomerRating", true, "BookingCharge", dbl(f[5]),
                "NoshowCharge", dbl(f[6]), "TransFeePercent", 0.03, "TransFeeAmount", 0.30, "TipPercent", dbl(f[7]));
    }

    private static double fare(String[] f, double miles, double surcharge) {
        double hours = miles / AVG_MPH;
        return round2(dbl(f[8]) + dbl(f[9]) * miles + (f[11].equals("1") ? dbl(f[10]) * hours : 0) + surcharge);
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.7559 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double roadMiles(double lat1, double lon1, double lat2, double lon2) {
        return miles(lat1, lon1, lat2, lon2) * ROAD_FACTOR;
    }

    private static int bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    // ---------------------------------------------------------------- processing server (HTTPS)

    private String processing(String method, Req req) {
        String error, head = "";
        switch (method) {
            case "AddPaymentMethod":
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">"
                        + xmlEscape(Json.write(addPayment(Json.parseObject(req.p("data"))))) + "</string>";
            case "DeleteCustomer":
                error = _customers.remove(req.p("custId")) == null ? "Customer not found." : null;
                _payments.values().removeIf(p -> req.p("custId").equals(p.get("CustomerId")));
                break;
            case "DeletePaymentMethod":
                error = _payments.remove(req.p("paymentId")) == null ? "Payment method not found." : null;
                head = "<paymentId>" + xmlEscape(req.p("paymentId")) + "</paymentId>";  // the reply names the method first
                break;
            default:
                return null;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><WS_RESPONSE>" + head + "<success>" + (error == null) + "</success>"
                + (error == null ? "<errorMsg/>" : "<errorMsg>" + xmlEscape(error) + "</errorMsg>") + "</WS_RESPONSE>";
    }

    /** The card comes from the nonce the Braintree stand-in makes: "fake-nonce-TYPE-LAST4-UUID". */
    private Map<String, Object> addPayment(Map<String, Object> d) {
        String custId = str(d, "CustomerId"), error = null;
        Matcher m = Pattern.compile("^fake-nonce-([a-z]+)-(\\d{4})\\b").matcher(str(d, "PaymentNonce"));
        if (!custId.isEmpty() && !_customers.containsKey(custId))
            error = "Customer not found.";
        else if (!m.find())
            error = "The payment method could not be read. Please enter the card again.";
        if (error != null)
            return map("Success", false, "ErrorMsg", error, "CustomerId", "", "PaymentId", "", "CardNbr", "", "CardType", "");
        String type = "Unknown", masked = "************" + m.group(2);
        for (String[] t : CARD_TYPES) {
            if (t[0].equals(m.group(1)))
                type = t[1];
        }
        if (custId.isEmpty()) {
            custId = "C" + (++_nextId);
            _customers.put(custId, map("CustomerId", custId, "FirstName", str(d, "FirstName"),
                    "LastName", str(d, "LastName"), "Email", str(d, "Email"), "Phone", str(d, "Phone")));
        }
        String paymentId = "PM" + (++_nextId);
        _payments.put(paymentId, map("PaymentId", paymentId, "CustomerId", custId, "CardNbr", masked, "CardType", type));
        return map("Success", true, "ErrorMsg", "", "CustomerId", custId, "PaymentId", paymentId,
                "CardNbr", masked, "CardType", type);
    }

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A solid-colour RGB PNG made in memory (the driver's picture). */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int i = 0; i < h * (w * 3 + 1); i++) {
                    int x = i % (w * 3 + 1);
                    z.write(x == 0 ? 0 : rgb >> (8 * (2 - (x - 1) % 3)));  // filter byte, then R, G, B
                }
            }
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        dos.writeInt(data.length);
        dos.write(t);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v))
            return String.valueOf(((Double) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : dbl(String.valueOf(v));
    }

    private static int integer(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : (int) dbl(String.valueOf(v));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}
