package geocoder;

/*
 * STAND-IN for the geocoding servers the app asks (Photon, Nominatim and the app's nearby-places
 * search; not reachable here). A small HTTP server on loopback with a gazetteer of its own
 * (PLACES: a few real places on Tenerife with their coordinates and address parts). It answers
 * from the request, in the forms the app's parsers read:
 *   .../api/?q=..&limit=..[&lat=..&lon=..]   Photon search: GeoJSON FeatureCollection, features
 *        {geometry{coordinates[lon,lat]}, properties{name, street, housenumber, district, city, country,
 *        osm_key, osm_value}}; places whose name words start with the query words, the best match first
 *        (exact name, then name prefix, then word prefixes), or the nearest first when lat/lon are given.
 *   .../reverse?lon=..&lat=..                  Photon reverse: the same FeatureCollection with the nearest place.
 *   .../search?q=..&format=json[&limit=..]     Nominatim search: [{display_name, lat, lon, class, type}], same order.
 *   .../reverse?format=json&lat=..&lon=..      Nominatim reverse: {display_name, lat, lon, address{house_number,
 *        road, suburb, city_district, city, county, country}} of the nearest place.
 *   .../places?lat=..&lon=..&xt=..&limit=..&autoExpand=..&t=..   the nearby-places search:
 *        {success, results[{name, centerLat, centerLon, website, rawTags}]}, the matching places within
 *        xt metres of lat/lon, nearest first; with none found the radius doubles, at most autoExpand times.
 * A reverse answer holds the parts of the nearest place's address that its distance allows: within
 * 150 m the place's own name, street and house number; within 1.5 km the street; within 15 km the
 * district; always the city and country.
 * Tests start it in process on a free loopback port; the system property "mapapp.geocoder" (set by
 * start()) is the base URL the app's geocoding providers then ask instead of their servers.
 */

import com.sun.net.httpserver.HttpExchange;
import loopback.LoopbackServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GeocoderServer extends LoopbackServer {

    public static final String PROPERTY = "mapapp.geocoder";

    /** One place of the gazetteer; street, house number and website may be null. */
    static final class Place {
        final String name, osmKey, osmValue, street, houseNumber, district, city, country, website;
        final double lat, lon;

        Place(String name, double lat, double lon, String osmKey, String osmValue, String street, String houseNumber,
              String district, String city, String website) {
            this.name = name; this.lat = lat; this.lon = lon; this.osmKey = osmKey; this.osmValue = osmValue;
            this.street = street; this.houseNumber = houseNumber; this.district = district; this.city = city;
            this.country = "Spain"; this.website = website;
        }
    }

    static final List<Place> PLACES = List.of(
            new Place("Pico del Teide", 28.2724, -16.6425, "natural", "volcano", null, null, "Las Cañadas del Teide", "La Orotava", null),
            new Place("Teleférico del Teide", 28.2553, -16.6196, "aerialway", "station", "Carretera TF-21", "1", "Las Cañadas del Teide", "La Orotava", "https://www.volcanoteide.com"),
            new Place("Observatorio del Teide", 28.3003, -16.5117, "man_made", "observatory", "Carretera TF-24", null, "Izaña", "La Orotava", "https://www.iac.es"),
            new Place("Santa Cruz de Tenerife", 28.4636, -16.2518, "place", "city", null, null, "Centro", "Santa Cruz de Tenerife", null),
            new Place("Plaza de España", 28.4680, -16.2466, "place", "square", "Avenida Marítima", "1", "Centro", "Santa Cruz de Tenerife", null),
            new Place("Auditorio de Tenerife", 28.4564, -16.2517, "amenity", "theatre", "Avenida de la Constitución", "1", "Cabo Llanos", "Santa Cruz de Tenerife", "https://auditoriodetenerife.com"),
            new Place("Puerto de la Cruz", 28.4143, -16.5449, "place", "town", null, null, "Centro", "Puerto de la Cruz", null),
            new Place("Loro Parque", 28.4075, -16.5643, "tourism", "zoo", "Avenida Loro Parque", "s/n", "Punta Brava", "Puerto de la Cruz", "https://www.loroparque.com"),
            new Place("Masca", 28.3060, -16.8417, "place", "village", null, null, "Masca", "Buenavista del Norte", null),
            new Place("Los Cristianos", 28.0520, -16.7160, "place", "town", null, null, "Los Cristianos", "Arona", null));


    private GeocoderServer() {
        super(PROPERTY, "/");
    }

    /** Starts on a free loopback port and points {@link #PROPERTY} at it. */
    public static GeocoderServer start() throws IOException {
        GeocoderServer gs = new GeocoderServer();
        gs.listen();
        return gs;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String op = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean nominatim = q.containsKey("format");
            if (nominatim && !"json".equals(q.get("format"))) throw new IllegalArgumentException("only format=json is served");
            String body;
            switch (op) {
                case "api": body = photon(search(q.get("q"), q, limit(q, 15))); break;
                case "search": body = nominatimSearch(search(q.get("q"), q, limit(q, 10))); break;
                case "reverse": {
                    double lat = num(q, "lat"), lon = num(q, "lon");
                    Place p = nearest(lat, lon);
                    body = nominatim ? nominatimReverse(p, distance(lat, lon, p.lat, p.lon)) : photonReverse(p, distance(lat, lon, p.lat, p.lon));
                    break;
                }
                case "places": body = places(q); break;
                default:
                    send(ex, 404, "text/plain", "no geocoding service at " + path);
                    return;
            }
            send(ex, 200, "application/json", body);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    // ---- matching --------------------------------------------------------------------------

    /** Lower case without accents, e.g. "Cañadas" gives "canadas". */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** How well the query matches the name: 0 exact, 1 name prefix, 2 every query word starts a name word, -1 no match. */
    static int match(String query, String name) {
        String t = fold(query), n = fold(name);
        if (t.isEmpty()) return -1;
        if (n.equals(t)) return 0;
        if (n.startsWith(t)) return 1;
        String[] words = n.split("[\\s,-]+");
        for (String w : t.split("[\\s,-]+")) {
            boolean found = false;
            for (String nw : words) if (nw.startsWith(w)) { found = true; break; }
            if (!found) return -1;
        }
        return 2;
    }

    /** The matching places, best match first, or nearest first when the request gives lat/lon. */
    static List<Place> search(String term, Map<String, String> q, int limit) {
        if (term == null) throw new IllegalArgumentException("q missing");
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES) if (match(term, p.name) >= 0) found.add(p);
        Comparator<Place> order;
        if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = num(q, "lat"), lon = num(q, "lon");
            order = Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon));
        } else {
            order = Comparator.<Place>comparingInt(p -> match(term, p.name)).thenComparing(p -> p.name);
        }
        found.sort(order);
        return found.subList(0, Math.min(limit, found.size()));
    }

    static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place p : PLACES) if (best == null || distance(lat, lon, p.lat, p.lon) < distance(lat, lon, best.lat, best.lon)) best = p;
        return best;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    // ---- answers ---------------------------------------------------------------------------

    private static String photon(List<Place> list) {
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(feature(list.get(i), 0));
        }
        return sb.append("]}").toString();
    }

    private static String photonReverse(Place p, double dist) {
        return "{\"type\":\"FeatureCollection\",\"features\":[" + feature(p, dist) + "]}";
    }

    /** A Photon feature with the address parts the distance allows (0 for a search hit: all). */
    private static String feature(Place p, double dist) {
        Map<String, String> props = new java.util.LinkedHashMap<>();
        if (dist <= 150) props.put("name", p.name);
        if (dist <= 150) props.put("housenumber", p.houseNumber);
        if (dist <= 1500) props.put("street", p.street);
        if (dist <= 15000) props.put("district", p.district);
        props.put("city", p.city);
        props.put("country", p.country);
        props.put("osm_key", p.osmKey);
        props.put("osm_value", p.osmValue);
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + p.lon + "," + p.lat + "]},"
                + "\"properties\":" + object(props) + "}";
    }

    private static String nominatimSearch(List<Place> list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            Place p = list.get(i);
            if (i > 0) sb.append(',');
            Map<String, String> m = new java.util.LinkedHashMap<>();
            m.put("display_name", displayName(p, 0));
            m.put("lat", String.valueOf(p.lat));
            m.put("lon", String.valueOf(p.lon));
            m.put("class", p.osmKey);
            m.put("type", p.osmValue);
            sb.append(object(m));
        }
        return sb.append(']').toString();
    }

    private static String nominatimReverse(Place p, double dist) {
        Map<String, String> adr = new java.util.LinkedHashMap<>();
        if (dist <= 150) adr.put("house_number", p.houseNumber);
        if (dist <= 1500) adr.put("road", p.street);
        if (dist <= 15000) { adr.put("suburb", p.district); adr.put("city_district", p.district); }
        adr.put("city", p.city);
        adr.put("county", p.city);
        adr.put("country", p.country);
        return "{\"display_name\":" + string(displayName(p, dist)) + ",\"lat\":\"" + p.lat + "\",\"lon\":\"" + p.lon
                + "\",\"address\":" + object(adr) + "}";
    }

    /** "name, house number street, district, city, country", with the parts the distance allows. */
    private static String displayName(Place p, double dist) {
        List<String> parts = new ArrayList<>();
        if (dist <= 150 && !p.name.equals(p.city)) parts.add(p.name);
        if (dist <= 1500 && p.street != null) parts.add(dist <= 150 && p.houseNumber != null ? p.houseNumber + " " + p.street : p.street);
        if (dist <= 15000 && !p.district.equals(p.city)) parts.add(p.district);
        parts.add(p.city);
        parts.add(p.country);
        return String.join(", ", parts);
    }

    private static String places(Map<String, String> q) {
        String term = q.get("t");
        if (term == null) throw new IllegalArgumentException("t missing");
        double lat = num(q, "lat"), lon = num(q, "lon");
        double radius = q.containsKey("xt") ? num(q, "xt") : 5000;
        int expand = q.containsKey("autoexpand") ? Integer.parseInt(q.get("autoexpand")) : 0;
        List<Place> found = new ArrayList<>();
        for (int round = 0; round <= expand && found.isEmpty(); round++, radius *= 2) {
            for (Place p : PLACES) {
                if (match(term, p.name) >= 0 && distance(lat, lon, p.lat, p.lon) <= radius) found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        int limit = limit(q, 25);
        StringBuilder sb = new StringBuilder("{\"success\":true,\"results\":[");
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            Place p = found.get(i);
            if (i > 0) sb.append(',');
            Map<String, String> tags = new java.util.LinkedHashMap<>();
            tags.put(p.osmKey, p.osmValue);
            tags.put("name", p.name);
            if (p.street != null) tags.put("addr:street", p.street);
            if (p.houseNumber != null) tags.put("addr:housenumber", p.houseNumber);
            sb.append("{\"name\":").append(string(p.name))
                    .append(",\"centerLat\":").append(p.lat).append(",\"centerLon\":").append(p.lon);
            if (p.website != null) sb.append(",\"website\":").append(string(p.website));
            sb.append(",\"rawTags\":").append(string(object(tags))).append('}');
        }
        return sb.append("]}").toString();
    }

    // ---- plumbing --------------------------------------------------------------------------

    /** A JSON object of the non-null values. */
    private static String object(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (e.getValue() == null) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(string(e.getKey())).append(':').append(string(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String string(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static int limit(Map<String, String> q, int dflt) {
        return q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : dflt;
    }

    private static double num(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException(key + " missing");
        return Double.parseDouble(v);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
