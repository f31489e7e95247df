package tileserver;

/*
 * STAND-IN for the map tile servers the app's layers fetch from (not reachable here).
 * A small HTTP server on loopback that renders each requested tile as a real 256x256 PNG computed
 * from the request: a background colour derived from z/x/y, the tile's border grid and its
 * "z/x/y" written on it. URL schemes:
 *   /xyz/{z}/{x}/{y}[.ext]   OSM/XYZ        /tms/{z}/{x}/{y}[.ext]  TMS (y counted from the south)
 *   /zyx/{z}/{y}/{x}[.ext]   ESRI-style     /google?x=&y=&z=        Google-style query
 *   /bing/{quadkey}[.ext]    Bing quadkey   /wms?REQUEST=GetMap&BBOX=..&WIDTH=..&HEIGHT=.. (EPSG:3857 or 4326)
 *   /wmts?REQUEST=GetTile&TILEMATRIX=..:{z}&TILEROW={y}&TILECOL={x}   WMTS KVP
 *   /wmts?REQUEST=GetCapabilities   a WMTS capabilities document with one matrix set, "GoogleMapsCompatible"
 *   /wms?SERVICE=WMS&REQUEST=GetCapabilities   a WMS 1.3.0 capabilities document of this server's own
 *                                   layers (LAYERS below), each with a legend graphic URL pointing here
 *   /wms?REQUEST=GetLegendGraphic&LAYER=..&WIDTH=..&HEIGHT=..   a PNG legend of that size for the layer
 * and the app web service's WMS server index (/indices/index_active_only.json): {"wmsindex":[{"server":
 * {gcurl, region, area, title, abstract, crs, bbox, formats}}]}, listing this server's WMS, and its
 * tile server index (/indices/tileservers.json): {"result":[{name, baseUrl, urlSuffix, cachingAllowed,
 * minz, maxz, imgExt, urlScheme}]}, one entry per URL scheme of this server (TILE_SCHEMES).
 * It also answers the tile-server lookup of the app's own web service:
 *   /gts?ld={layer id}[&ld=...]   {"ld":[ids],"result":[{"tsUrl":base URL of that layer's tiles here}, ...]}
 * in the URL scheme each built-in layer builds its tile URLs in (see schemePath), and the web service's
 * elevation and routing calls, in the forms the app reads:
 *   /elevation?lat=&lon=   {"result":[{"height":h}]}, the height of that place
 *   /elevations            POST of the form value latLonCoords=[[lat,lon],...] or of the JSON
 *                          {"latLonCoords":[[lat,lon],...]}: {"result":[{"height":h},...]}, one a point
 *   /route                 POST of {"latLonCoords":[[lat,lon],...]}: {"result":[{"GPoly":..,"distance":..}]},
 *                          the points joined in order by straight legs with a point every ROUTE_SPACING
 *                          metres, as an encoded polyline (1e-5 degrees), and its length in metres.
 *   /web/json/InterpolatePath   POST of gpoly={encoded polyline}: {"result":{"GPoly":..}}, the same path
 *                          with a point at most every ROUTE_SPACING metres.
 * No terrain data can be had here: a height is the smooth function of the coordinates elevation() states.
 * Tests start it in process on a free loopback port; the system property "mapapp.tileserver"
 * (set by start()) is the base URL the built-in layers then fetch from.
 */

import com.sun.net.httpserver.HttpExchange;
import loopback.LoopbackServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class TileServer extends LoopbackServer {

    public static final String PROPERTY = "mapapp.tileserver";
    public static final int SIZE = 256;
    private static final double HALF_WORLD = 20037508.342789244;

    /** tiles served so far */
    public final AtomicInteger requests = new AtomicInteger();

    private TileServer() {
        super(PROPERTY, "/");
    }

    /** Starts on a free loopback port and points {@link #PROPERTY} at it. */
    public static TileServer start() throws IOException {
        TileServer ts = new TileServer();
        ts.listen();
        return ts;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().endsWith("/gts")) {
                send(ex, 200, "application/json", lookup(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestURI().getPath().endsWith("/indices/index_active_only.json")) {
                send(ex, 200, "application/json", wmsIndex().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestURI().getPath().endsWith("/indices/tileservers.json")) {
                send(ex, 200, "application/json", tileServerIndex().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestURI().getPath().endsWith("/elevation")) {
                String h = "{\"height\":" + elevation(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))) + "}";
                send(ex, 200, "application/json", ("{\"result\":[" + h + "]}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestURI().getPath().endsWith("/elevations")) {
                send(ex, 200, "application/json", heights(points(body(ex))).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestURI().getPath().endsWith("/InterpolatePath")) {
                String gpoly = URLDecoder.decode(body(ex).replaceFirst("^gpoly=", ""), StandardCharsets.UTF_8);
                String path = polyline(steps(decode(gpoly), new double[1]));
                send(ex, 200, "application/json", ("{\"result\":{\"GPoly\":\"" + path.replace("\\", "\\\\") + "\"}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestURI().getPath().endsWith("/route")) {
                send(ex, 200, "application/json", route(points(body(ex))).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("getcapabilities".equalsIgnoreCase(q.get("request")) && "wms".equalsIgnoreCase(q.get("service"))) {
                send(ex, 200, "application/xml", wmsCapabilities(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("getlegendgraphic".equalsIgnoreCase(q.get("request"))) {
                send(ex, 200, "image/png", legend(q));
                return;
            }
            if ("getcapabilities".equalsIgnoreCase(q.get("request"))) {
                send(ex, 200, "application/xml", wmtsCapabilities().getBytes(StandardCharsets.UTF_8));
                return;
            }
            long[] zxy = parse(ex.getRequestURI().getPath(), q);
            if (zxy == null) {
                send(ex, 404, "text/plain", "no tile in this request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            requests.incrementAndGet();
            send(ex, 200, "image/png", render((int) zxy[0], zxy[1], zxy[2]));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The lookup's answer: one result per "ld" parameter, in the order asked. */
    String lookup(String rawQuery) {
        StringBuilder ids = new StringBuilder();
        StringBuilder results = new StringBuilder();
        for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!part.startsWith("ld=")) continue;
            String id = URLDecoder.decode(part.substring(3), StandardCharsets.UTF_8).replace("\"", "");
            if (ids.length() > 0) { ids.append(','); results.append(','); }
            ids.append('"').append(id).append('"');
            results.append("{\"tsUrl\":\"").append(baseUrl()).append(schemePath(id)).append("\"}");
        }
        return "{\"ld\":[" + ids + "],\"result\":[" + results + "]}";
    }

    /**
     * The stand-in height in metres at lat/lon (degrees): 1000 + 800 sin(200 lat) cos(200 lon) with lat
     * and lon in radians, rounded to 0.1 m; smooth hills of 200 to 1800 m about 1.8 degrees apart.
     */
    public static double elevation(double lat, double lon) {
        return Math.round(10 * (1000 + 800 * Math.sin(200 * Math.toRadians(lat)) * Math.cos(200 * Math.toRadians(lon)))) / 10.0;
    }

    /** Metres between two points of a route this server computes. */
    public static final double ROUTE_SPACING = 100;

    private static final Pattern PAIR = Pattern.compile("\\[\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*]");

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The [lat, lon] pairs of a request body: latLonCoords=[[lat,lon],...] or {"latLonCoords":[[lat,lon],...],...}. */
    static List<double[]> points(String body) {
        if (body.startsWith("latLonCoords=")) body = URLDecoder.decode(body.substring(13), StandardCharsets.UTF_8);
        List<double[]> points = new ArrayList<>();
        Matcher m = PAIR.matcher(body);
        while (m.find()) points.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        return points;
    }

    /** The heights of the points, in their order. */
    static String heights(List<double[]> points) {
        StringBuilder sb = new StringBuilder("{\"result\":[");
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"height\":").append(elevation(points.get(i)[0], points.get(i)[1])).append('}');
        }
        return sb.append("]}").toString();
    }

    /** A route through the points in order: straight legs, each cut into equal steps of at most ROUTE_SPACING metres. */
    static String route(List<double[]> points) {
        if (points.size() < 2) throw new IllegalArgumentException("a route needs two points");
        double[] length = new double[1];
        List<double[]> path = steps(points, length);
        return "{\"result\":[{\"GPoly\":\"" + polyline(path).replace("\\", "\\\\") + "\",\"distance\":" + length[0] + "}]}";
    }

    /** The points joined in order by straight legs, each cut into equal steps of at most ROUTE_SPACING metres; adds the path's length to length[0]. */
    static List<double[]> steps(List<double[]> points, double[] length) {
        List<double[]> path = new ArrayList<>();
        if (points.isEmpty()) return path;
        path.add(points.get(0));
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            int steps = (int) Math.ceil(distance(a, b) / ROUTE_SPACING);
            for (int k = 1; k <= steps; k++) {
                double[] p = {a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps};
                length[0] += distance(path.get(path.size() - 1), p);
                path.add(p);
            }
        }
        return path;
    }

    /** The points of an encoded polyline (the reverse of polyline()). */
    static List<double[]> decode(String enc) {
        List<double[]> points = new ArrayList<>();
        long[] value = new long[2];
        for (int i = 0, n = 0; i < enc.length(); n++) {
            long result = 0;
            int shift = 0, b;
            do {
                b = enc.charAt(i++) - 63;
                result |= (long) (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            value[n % 2] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            if (n % 2 == 1) points.add(new double[]{value[0] / 1e5, value[1] / 1e5});
        }
        return points;
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline of the points: 1e-5 degrees, each value the difference to the one before, in 5-bit chunks from '?' on. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - lastLat, lon - lastLon}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    /** The path of the URL scheme a built-in layer (by its lookup id) builds its tile URLs in. */
    static String schemePath(String id) {
        if (id.startsWith("es_")) return "zyx/";
        switch (id) {
            case "brd": case "baerl": return "bing/";
            case "grd": case "gter": case "gsat": return "google?";
            case "atlean": case "escat": return "wms";
            default: return "xyz/";
        }
    }

    /** z, x, y of the tile a request asks for, or null. */
    static long[] parse(String path, Map<String, String> q) {
        if ("getmap".equalsIgnoreCase(q.get("request"))) return fromBbox(q);
        if ("gettile".equalsIgnoreCase(q.get("request"))) {
            String m = q.get("tilematrix");
            return new long[]{Long.parseLong(m.substring(m.lastIndexOf(':') + 1)), Long.parseLong(q.get("tilecol")), Long.parseLong(q.get("tilerow"))};
        }
        if (q.containsKey("x") && q.containsKey("y") && q.containsKey("z")) {
            return new long[]{Long.parseLong(q.get("z")), Long.parseLong(q.get("x")), Long.parseLong(q.get("y"))};
        }
        String[] seg = path.replaceAll("\\.[A-Za-z]+$", "").split("/");
        String scheme = seg.length > 1 ? seg[1] : "";
        if (scheme.equals("bing")) return fromQuadKey(seg[seg.length - 1]);
        if (seg.length < 4) return null;
        long a = Long.parseLong(seg[seg.length - 3]);
        long b = Long.parseLong(seg[seg.length - 2]);
        long c = Long.parseLong(seg[seg.length - 1]);
        switch (scheme) {
            case "tms": return new long[]{a, b, (1L << a) - 1 - c};
            case "zyx": return new long[]{a, c, b};
            default: return new long[]{a, b, c};
        }
    }

    static long[] fromQuadKey(String key) {
        long x = 0, y = 0;
        int z = key.length();
        for (int i = 0; i < z; i++) {
            int d = key.charAt(i) - '0';
            if (d < 0 || d > 3) throw new IllegalArgumentException("bad quadkey " + key);
            long mask = 1L << (z - 1 - i);
            if ((d & 1) != 0) x |= mask;
            if ((d & 2) != 0) y |= mask;
        }
        return new long[]{z, x, y};
    }

    /** The tile of a WMS GetMap whose BBOX is one tile of the Web Mercator grid. */
    static long[] fromBbox(Map<String, String> q) {
        String[] b = q.get("bbox").split(",");
        double minx = Double.parseDouble(b[0]), miny = Double.parseDouble(b[1]);
        double maxx = Double.parseDouble(b[2]), maxy = Double.parseDouble(b[3]);
        String crs = q.getOrDefault("srs", q.getOrDefault("crs", "EPSG:3857"));
        if (crs.endsWith(":4326")) {
            boolean latFirst = q.containsKey("crs") && "1.3.0".equals(q.get("version"));
            if (latFirst) { double t = minx; minx = miny; miny = t; t = maxx; maxx = maxy; maxy = t; }
            minx = minx * HALF_WORLD / 180;
            maxx = maxx * HALF_WORLD / 180;
            maxy = Math.log(Math.tan((90 + maxy) * Math.PI / 360)) * HALF_WORLD / Math.PI;
        }
        double size = maxx - minx;
        int z = (int) Math.round(Math.log(2 * HALF_WORLD / size) / Math.log(2));
        long x = Math.round((minx + HALF_WORLD) / size);
        long y = Math.round((HALF_WORLD - maxy) / size);
        return new long[]{z, x, y};
    }

    /** WMTS capabilities: the Web Mercator grid, levels 0 to 19, as matrix set "GoogleMapsCompatible". */
    static String wmtsCapabilities() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" "
                + "xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.0.0\"><Contents><TileMatrixSet>"
                + "<ows:Identifier>GoogleMapsCompatible</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>");
        for (int z = 0; z < 20; z++) {
            sb.append("<TileMatrix><ows:Identifier>EPSG:3857:").append(z).append("</ows:Identifier><ScaleDenominator>")
                    .append(559082264.0287178 / (1L << z)).append("</ScaleDenominator><TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner>")
                    .append("<TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>").append(1L << z)
                    .append("</MatrixWidth><MatrixHeight>").append(1L << z).append("</MatrixHeight></TileMatrix>");
        }
        return sb.append("</TileMatrixSet></Contents></Capabilities>").toString();
    }

    /** This server's own WMS layers: name, title, abstract, legend width and height. */
    static final String[][] LAYERS = {
            {"grid", "Tile grid", "Each tile shows its z/x/y on a colour of its own.", "256", "128"},
            {"borders", "Tile borders", "The border lines of the tiles.", "96", "32"}};

    /** The URL schemes of this server a custom layer can use: name, path, suffix, scheme. */
    static final String[][] TILE_SCHEMES = {
            {"Stand-in XYZ tiles", "xyz/", ".png", "osm"},
            {"Stand-in Google-style tiles", "google?", "", "google"},
            {"Stand-in quadkey tiles", "bing/", ".png", "bing"}};

    /** The tile server index: one suggestion per scheme in {@link #TILE_SCHEMES}, zoom levels 0 to 19. */
    String tileServerIndex() {
        StringBuilder sb = new StringBuilder("{\"result\":[");
        for (int i = 0; i < TILE_SCHEMES.length; i++) {
            String[] t = TILE_SCHEMES[i];
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(t[0]).append("\",\"baseUrl\":\"").append(baseUrl()).append(t[1])
                    .append("\",\"urlSuffix\":\"").append(t[2]).append("\",\"cachingAllowed\":true,\"minz\":0,\"maxz\":19,")
                    .append("\"imgExt\":\"png\",\"urlScheme\":\"").append(t[3]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** The WMS server index: this server's WMS, covering the Web Mercator world. */
    String wmsIndex() {
        return "{\"wmsindex\":[{\"server\":{\"gcurl\":\"" + baseUrl() + "wms\",\"region\":\"ww\",\"area\":\"Loopback\","
                + "\"title\":\"Stand-in WMS\",\"abstract\":\"Renders each tile it is asked for.\","
                + "\"crs\":\"EPSG:3857, EPSG:4326\",\"bbox\":\"85.0511,180,-85.0511,-180\",\"formats\":\"image/png\"}}]}";
    }

    /** WMS 1.3.0 capabilities of {@link #LAYERS}, served at [path] of this server. */
    String wmsCapabilities(String path) {
        String url = baseUrl() + path.substring(1);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><WMS_Capabilities xmlns=\"http://www.opengis.net/wms\" "
                + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.3.0\"><Service><Name>WMS</Name><Title>Stand-in WMS</Title>"
                + "<Abstract>Renders each tile it is asked for.</Abstract></Service><Capability><Request><GetMap><Format>image/png</Format>"
                + "</GetMap></Request><Layer><Title>Stand-in WMS</Title><CRS>EPSG:3857</CRS><CRS>EPSG:4326</CRS>");
        for (String[] l : LAYERS) {
            String legend = url + "?SERVICE=WMS&amp;REQUEST=GetLegendGraphic&amp;VERSION=1.3.0&amp;FORMAT=image/png&amp;LAYER=" + l[0]
                    + "&amp;WIDTH=" + l[3] + "&amp;HEIGHT=" + l[4];
            sb.append("<Layer queryable=\"0\"><Name>").append(l[0]).append("</Name><Title>").append(l[1]).append("</Title><Abstract>")
                    .append(l[2]).append("</Abstract><CRS>EPSG:3857</CRS><EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude>")
                    .append("<eastBoundLongitude>180</eastBoundLongitude><southBoundLatitude>-85.0511</southBoundLatitude>")
                    .append("<northBoundLatitude>85.0511</northBoundLatitude></EX_GeographicBoundingBox><Style><Name>default</Name>")
                    .append("<LegendURL width=\"").append(l[3]).append("\" height=\"").append(l[4]).append("\"><Format>image/png</Format>")
                    .append("<OnlineResource xlink:type=\"simple\" xlink:href=\"").append(legend).append("\"/></LegendURL></Style></Layer>");
        }
        return sb.append("</Layer></Capability></WMS_Capabilities>").toString();
    }

    /** The legend of LAYER at WIDTH x HEIGHT: a frame, its left half a swatch of the layer's colour. */
    static byte[] legend(Map<String, String> q) {
        String layer = q.get("layer");
        int index = -1;
        for (int i = 0; i < LAYERS.length; i++) if (LAYERS[i][0].equals(layer)) index = i;
        if (index < 0) throw new IllegalArgumentException("LayerNotDefined: " + layer);
        int w = Integer.parseInt(q.getOrDefault("width", "20")), h = Integer.parseInt(q.getOrDefault("height", "20"));
        if (w < 1 || h < 1 || w > 2048 || h > 2048) throw new IllegalArgumentException("bad legend size " + w + "x" + h);
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        int swatch = colorFor(index, 0, 0), ink = 0xFF202020;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
            if (edge) px[y * w + x] = ink;
            else if (x < w / 2) px[y * w + x] = swatch;
        }
        return png(px, w, h);
    }

    /** Background colour of tile z/x/y (opaque ARGB). */
    public static int colorFor(int z, long x, long y) {
        long h = (z * 31L + x) * 1000003L + y * 7919L;
        h ^= (h >>> 17);
        h *= 0x9E3779B97F4A7C15L;
        int r = 96 + (int) ((h >>> 8) & 0x7F);
        int g = 96 + (int) ((h >>> 24) & 0x7F);
        int b = 96 + (int) ((h >>> 40) & 0x7F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The PNG of tile z/x/y: its colour, a dark border and "z/x/y" in the middle. */
    public static byte[] render(int z, long x, long y) {
        int[] px = new int[SIZE * SIZE];
        java.util.Arrays.fill(px, colorFor(z, x, y));
        int ink = 0xFF202020;
        for (int i = 0; i < SIZE; i++) {
            px[i] = px[(SIZE - 1) * SIZE + i] = px[i * SIZE] = px[i * SIZE + SIZE - 1] = ink;
        }
        String label = z + "/" + x + "/" + y;
        int scale = 3;
        int w = label.length() * 4 * scale;
        drawText(px, label, (SIZE - w) / 2, (SIZE - 5 * scale) / 2, scale, ink);
        return png(px, SIZE, SIZE);
    }

    // 3x5 digits and '/', one row of 3 bits per line
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
            "001001010100100"};

    private static void drawText(int[] px, String s, int x0, int y0, int scale, int color) {
        for (int c = 0; c < s.length(); c++) {
            char ch = s.charAt(c);
            String g = ch == '/' ? GLYPHS[10] : (ch >= '0' && ch <= '9' ? GLYPHS[ch - '0'] : null);
            if (g == null) continue;
            for (int row = 0; row < 5; row++) for (int col = 0; col < 3; col++) {
                if (g.charAt(row * 3 + col) != '1') continue;
                for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++) {
                    int x = x0 + (c * 4 + col) * scale + dx, y = y0 + row * scale + dy;
                    if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) px[y * SIZE + x] = color;
                }
            }
        }
    }

    /** A truecolour (RGB, 8 bit) PNG of the pixels. */
    static byte[] png(int[] px, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] line = new byte[1 + w * 3];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = px[y * w + x];
                        line[1 + x * 3] = (byte) (p >> 16);
                        line[2 + x * 3] = (byte) (p >> 8);
                        line[3 + x * 3] = (byte) p;
                    }
                    z.write(line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
