/*
 * Stand-in for the portal REST API's data (the insurer's telematics portal, not available here): the
 * in-memory store of PortalStubServer, seeded from portal-seed.json. Users, tokens, trips built from
 * uploaded PreTrips batches, driving statistics, beacons, avatars and the rest live here.
 */
package com.veldevan.portalstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PortalStore {

    /** Wire format of the portal's dates, e.g. 2024-05-17T00:00:00+0200. */
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    /** Accepts the wire format, ISO with ':' in the offset or 'Z', fractions, and no offset (UTC). */
    private static final DateTimeFormatter PARSE = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    /** Driver-behaviour event codes (portal EventCode): these count as exceptions of a trip. */
    static final Set<Integer> BEHAVIOUR_CODES = new HashSet<>(Arrays.asList(
            50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 117, 143, 150, 153, 155, 235));
    private static final Set<Integer> ACCELERATION = new HashSet<>(Arrays.asList(54, 153));
    private static final Set<Integer> BRAKING = new HashSet<>(Arrays.asList(55, 155));
    private static final Set<Integer> CORNERING = new HashSet<>(Collections.singletonList(56));

    public static final class User {
        public String password;
        public String role;
        public JsonObject person;
        public JsonObject lastKnownPosition;
        public int experience;
        public JsonArray badges = new JsonArray();
        public final List<JsonObject> beacons = new ArrayList<>();
        public final List<JsonObject> activities = new ArrayList<>();
        public final Map<Integer, JsonObject> recordingBeacons = new LinkedHashMap<>();
        public final Map<Integer, JsonObject> accessoryBeacons = new LinkedHashMap<>();
        public final Map<String, JsonObject> pushConfigs = new LinkedHashMap<>();
        public final List<JsonObject> unitRequests = new ArrayList<>();
        public byte[] avatar;
        public String avatarType;

        public String userName() { return person.get("UserName").getAsString(); }
        public int userId() { return person.get("UserId").getAsInt(); }

        JsonObject vehicleByPvu(long pvu) {
            for (JsonElement v : person.getAsJsonArray("InsuredVehicles")) {
                if (v.getAsJsonObject().get("PolicyVehicleUnitId").getAsLong() == pvu) return v.getAsJsonObject();
            }
            return null;
        }

        JsonObject vehicleBySerial(String serial) {
            for (JsonElement v : person.getAsJsonArray("InsuredVehicles")) {
                JsonElement s = v.getAsJsonObject().get("UnitSerialNumber");
                if (s != null && !s.isJsonNull() && s.getAsString().equals(serial)) return v.getAsJsonObject();
            }
            return null;
        }
    }

    static final class EventRec {
        long id;
        int typeId;
        OffsetDateTime time;
        double[] position; // lon, lat
        int speed;
    }

    static final class TripRec {
        long id;
        long pvu;
        String unitId;
        String sourceKey;
        OffsetDateTime start, end;
        String startLocation, endLocation;
        double maxSpeed;
        boolean business, hasStart, hasEnd, confirmed;
        final List<double[]> route = new ArrayList<>();         // lon, lat
        final List<OffsetDateTime> routeTimes = new ArrayList<>();
        final List<EventRec> events = new ArrayList<>();
        final Set<String> batchIds = new HashSet<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();             // by user name (lower case)
    final Map<String, String> tokens = new LinkedHashMap<>();          // token -> user name
    final List<TripRec> trips = new ArrayList<>();
    final List<JsonObject> ssoAccounts = new ArrayList<>();
    final Map<String, JsonObject> ssoCodes = new LinkedHashMap<>();    // code -> {Login, RedirectUrl}
    final Map<String, JsonObject> pendingRegistrations = new LinkedHashMap<>();
    final List<JsonObject> invitations = new ArrayList<>();
    public final Map<String, String> resetCodes = new LinkedHashMap<>();      // code -> user name
    public final List<JsonObject> contactForms = new ArrayList<>();
    public final List<JsonObject> assistanceRequests = new ArrayList<>();
    public final List<JsonObject> unitEvents = new ArrayList<>();             // simplified batches (no trip)
    JsonObject tenantSettings, feedback, gzone, remoteConfig;
    /** The latest beacon firmware (its description; PortalStubServer makes its zip). */
    JsonObject firmware;
    /** Remote diagnostics: the workshops' devices (RRDevices) and the drivers' requests by id. */
    public final List<JsonObject> rdWorkshops = new ArrayList<>();
    public final Map<String, JsonObject> rdRequests = new LinkedHashMap<>();

    private final AtomicLong ids = new AtomicLong(70000);
    final OffsetDateTime seededAt = OffsetDateTime.now(ZoneOffset.UTC);

    static PortalStore fromResource(String resource) {
        InputStream in = PortalStore.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException("seed not on the class path: " + resource);
        return new PortalStore(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    PortalStore(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.password = u.get("Password").getAsString();
            user.role = u.has("Role") ? u.get("Role").getAsString() : "InsuredPerson";
            user.person = u.getAsJsonObject("Person");
            user.experience = u.has("Experience") ? u.get("Experience").getAsInt() : 0;
            if (u.has("Badges")) user.badges = u.getAsJsonArray("Badges");
            if (u.has("LastKnownPosition")) {
                JsonObject p = u.getAsJsonObject("LastKnownPosition").deepCopy();
                int daysAgo = p.has("DaysAgo") ? p.remove("DaysAgo").getAsInt() : 0;
                p.addProperty("LocalTimestamp", fmt(seededAt.minusDays(daysAgo)));
                p.addProperty("Id", UUID.randomUUID().toString());
                user.lastKnownPosition = p;
            }
            users.put(user.userName().toLowerCase(), user);
            if (u.has("Trips")) {
                for (JsonElement t : u.getAsJsonArray("Trips")) trips.add(seedTrip(user, t.getAsJsonObject()));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("ssoAccounts")) ssoAccounts.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("invitations")) invitations.add(e.getAsJsonObject());
        tenantSettings = seed.getAsJsonObject("tenantSettings");
        feedback = seed.getAsJsonObject("feedback");
        gzone = seed.getAsJsonObject("gzone");
        remoteConfig = seed.getAsJsonObject("remoteConfig");
        firmware = seed.getAsJsonObject("firmware");
        for (String[] w : new String[][]{{"RR-100", "Garage Central", "Lyon"}, {"RR-200", "Atelier Nord", "Lille"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", w[0]);
            o.addProperty("Name", w[1]);
            o.addProperty("City", w[2]);
            rdWorkshops.add(o);
        }
    }

    /** A driver's remote-diagnostics request to a workshop device: stored as Pending, its id returned. */
    synchronized String addRdRequest(String deviceId, JsonObject body) {
        String id = String.valueOf(ids.incrementAndGet());
        JsonObject q = new JsonObject();
        q.addProperty("Id", id);
        q.addProperty("RRDeviceId", deviceId);
        q.addProperty("UnitId", str(body, "UnitId"));
        q.addProperty("RequestDetailsDescription", str(body, "RequestDetailsDescription"));
        q.addProperty("Status", "Pending");
        q.addProperty("CreatedOn", fmt(OffsetDateTime.now(ZoneOffset.UTC)));
        rdRequests.put(id, q);
        return id;
    }

    private TripRec seedTrip(User user, JsonObject t) {
        TripRec trip = new TripRec();
        trip.id = ids.incrementAndGet();
        trip.pvu = t.get("Pvu").getAsLong();
        JsonObject vehicle = user.vehicleByPvu(trip.pvu);
        trip.unitId = vehicle != null ? vehicle.get("UnitSerialNumber").getAsString() : null;
        trip.sourceKey = UUID.randomUUID().toString();
        trip.start = seededAt.toLocalDate().minusDays(t.get("DaysAgo").getAsInt())
                .atTime(LocalTime.parse(t.get("StartTime").getAsString())).atOffset(ZoneOffset.UTC);
        trip.startLocation = t.get("StartLocation").getAsString();
        trip.endLocation = t.get("EndLocation").getAsString();
        trip.maxSpeed = t.get("MaxSpeed").getAsDouble();
        trip.hasStart = trip.hasEnd = trip.confirmed = true;
        for (JsonElement p : t.getAsJsonArray("Route")) {
            JsonArray a = p.getAsJsonArray();
            trip.route.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()});
            trip.routeTimes.add(trip.start.plusSeconds(a.get(2).getAsLong()));
        }
        trip.end = trip.routeTimes.get(trip.routeTimes.size() - 1);
        for (JsonElement ev : t.getAsJsonArray("Events")) {
            JsonObject o = ev.getAsJsonObject();
            EventRec r = new EventRec();
            r.id = ids.incrementAndGet();
            r.typeId = o.get("EventTypeId").getAsInt();
            int at = o.get("At").getAsInt();
            r.position = trip.route.get(at);
            r.time = trip.routeTimes.get(at);
            r.speed = o.get("Speed").getAsInt();
            trip.events.add(r);
        }
        return trip;
    }

    // ---- users and tokens ----

    public synchronized User user(String userName) {
        return userName == null ? null : users.get(userName.toLowerCase());
    }

    synchronized String issueToken(String userName) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userName.toLowerCase());
        return token;
    }

    synchronized User userForToken(String token) {
        String name = tokens.get(token);
        return name == null ? null : users.get(name);
    }

    /** Creates a portal user with one vehicle: after an SSO registration or an invitation. */
    synchronized User createUser(String userName, String firstName, String lastName, String email, String phone,
                                 JsonObject address, String policyNumber, String make, String model, String plate,
                                 String requestedDevice) {
        User template = users.values().iterator().next();
        User u = new User();
        u.password = "Pw-" + UUID.randomUUID().toString().substring(0, 8);
        u.role = "InsuredPerson";
        JsonObject p = template.person.deepCopy();
        int userId = 1000 + users.size() + 1;
        p.addProperty("UserId", userId);
        p.addProperty("UserName", userName);
        p.addProperty("FirstName", firstName);
        p.addProperty("LastName", lastName);
        p.addProperty("Description", firstName + " " + lastName);
        p.addProperty("Email", email);
        JsonObject contacts = new JsonObject();
        contacts.addProperty("Email", email);
        contacts.addProperty("Type", "Person");
        contacts.addProperty("FirstName", firstName);
        contacts.addProperty("Name", lastName);
        contacts.addProperty("Phone", phone);
        if (address != null) {
            for (String k : new String[]{"Address", "City", "ZipCode", "Country"}) {
                if (address.has(k)) contacts.add(k, address.get(k));
            }
        }
        p.add("Contacts", contacts);
        JsonObject v = template.person.getAsJsonArray("InsuredVehicles").get(0).getAsJsonObject().deepCopy();
        long pvu = 5000 + trips.size() + users.size() * 10L + 1;
        v.addProperty("PolicyVehicleUnitId", pvu);
        v.addProperty("PolicyId", 3000 + userId);
        v.addProperty("PolicyNumber", policyNumber);
        v.addProperty("PolicyStartDate", fmt(OffsetDateTime.now(ZoneOffset.UTC).minusDays(1)));
        v.addProperty("MZoneVehicleId", "mz-veh-" + pvu);
        v.addProperty("UnitId", "unit-" + pvu);
        v.addProperty("UnitSerialNumber", "SD-" + pvu);
        v.add("UnitActivationDate", null);
        v.add("TrackingNumber", null);
        v.addProperty("RequestedDeviceType", requestedDevice);
        v.addProperty("FriendlyName", model);
        v.addProperty("FullFriendlyName", make + " " + model + " " + plate);
        JsonObject pc = v.getAsJsonObject("PolicyCustomer");
        pc.addProperty("Name", lastName);
        pc.addProperty("Number", "CUST-" + userId);
        pc.add("Contacts", contacts.deepCopy());
        JsonObject veh = v.getAsJsonObject("Vehicle");
        veh.addProperty("Id", 9000 + userId);
        veh.addProperty("Make", make);
        veh.addProperty("Model", model);
        veh.addProperty("LicensePlate", plate);
        veh.addProperty("FriendlyName", model);
        veh.addProperty("Description", make + " " + model);
        JsonArray vehicles = new JsonArray();
        vehicles.add(v);
        p.add("InsuredVehicles", vehicles);
        u.person = p;
        users.put(userName.toLowerCase(), u);
        return u;
    }

    // ---- trips ----

    /** Trips of one vehicle whose start lies in [from, to], newest first. */
    synchronized List<TripRec> trips(long pvu, OffsetDateTime from, OffsetDateTime to) {
        List<TripRec> out = new ArrayList<>();
        for (TripRec t : trips) {
            if (t.pvu == pvu && t.start != null && !t.start.isBefore(from) && !t.start.isAfter(to)) out.add(t);
        }
        out.sort((a, b) -> b.start.compareTo(a.start));
        return out;
    }

    synchronized TripRec tripBySource(String unitId, String sourceKey) {
        for (TripRec t : trips) {
            if (sourceKey != null && sourceKey.equals(t.sourceKey) && (unitId == null || unitId.equals(t.unitId))) return t;
        }
        return null;
    }

    /**
     * Stores one PreTrips batch: its messages become the positions and events of the trip named by
     * TripId (created on the first batch). Returns the BatchResult.
     */
    synchronized JsonObject addBatch(User user, JsonObject batch) {
        String deviceId = str(batch, "DeviceId");
        String tripId = str(batch, "TripId");
        String userName = str(batch, "Username");
        JsonObject vehicle = deviceId == null ? null : user.vehicleBySerial(deviceId);
        boolean valid = vehicle != null && userName != null && userName.equalsIgnoreCase(user.userName())
                && tripId != null && batch.has("Start");

        JsonObject result = new JsonObject();
        result.addProperty("Id", UUID.randomUUID().toString());
        result.addProperty("BatchId", str(batch, "batch_id"));
        result.addProperty("DeviceId", deviceId);
        result.addProperty("Username", userName);
        result.addProperty("Start", str(batch, "Start"));
        result.addProperty("End", str(batch, "End"));
        result.addProperty("DeviceName", str(batch, "DeviceName"));
        result.addProperty("TripId", tripId);
        result.addProperty("CreatedOn", fmt(OffsetDateTime.now(ZoneOffset.UTC)));
        result.addProperty("ContainsTripEnd", bool(batch, "ContainsTripEnd"));
        result.addProperty("ContainsTripStart", bool(batch, "ContainsTripStart"));
        result.addProperty("IsValid", valid);
        if (!valid) return result;

        OffsetDateTime start = parse(str(batch, "Start"));
        OffsetDateTime end = batch.has("End") && !batch.get("End").isJsonNull() ? parse(str(batch, "End")) : start;
        JsonArray events = batch.has("Events") && batch.get("Events").isJsonArray() ? batch.getAsJsonArray("Events") : new JsonArray();

        if (bool(batch, "ForceSimplifiedProcessing")) {
            // ImAlive, incident and geofencing messages: kept as unit events, no trip
            for (JsonElement m : events) {
                JsonObject rec = m.getAsJsonObject().deepCopy();
                rec.addProperty("DeviceId", deviceId);
                rec.addProperty("ReceivedOn", fmt(OffsetDateTime.now(ZoneOffset.UTC)));
                unitEvents.add(rec);
            }
            return result;
        }

        TripRec trip = tripBySource(deviceId, tripId);
        if (trip == null) {
            trip = new TripRec();
            trip.id = ids.incrementAndGet();
            trip.pvu = vehicle.get("PolicyVehicleUnitId").getAsLong();
            trip.unitId = deviceId;
            trip.sourceKey = tripId;
            trips.add(trip);
        }
        if (!trip.batchIds.add(str(batch, "batch_id"))) return result; // the same batch sent again
        trip.start = trip.start == null || start.isBefore(trip.start) ? start : trip.start;
        trip.end = trip.end == null || end.isAfter(trip.end) ? end : trip.end;
        trip.hasStart |= bool(batch, "ContainsTripStart");
        trip.hasEnd |= bool(batch, "ContainsTripEnd");
        for (JsonElement m : events) {
            JsonObject msg = m.getAsJsonObject();
            int template = msg.has("template_id") ? msg.get("template_id").getAsInt() : 0;
            double[] header = decodeHeader(str(msg, "body"));
            double[] position = header != null && (header[0] != 0 || header[1] != 0) ? new double[]{header[1], header[0]} : null;
            OffsetDateTime time = header != null && header[2] > 0
                    ? OffsetDateTime.ofInstant(java.time.Instant.ofEpochSecond((long) header[2]), ZoneOffset.UTC) : start;
            if (time.isBefore(trip.start)) trip.start = time;
            if (time.isAfter(trip.end)) trip.end = time;
            if (position != null) {
                int i = 0;
                while (i < trip.routeTimes.size() && !trip.routeTimes.get(i).isAfter(time)) i++;
                trip.route.add(i, position);
                trip.routeTimes.add(i, time);
            }
            if (BEHAVIOUR_CODES.contains(template)) {
                EventRec r = new EventRec();
                r.id = ids.incrementAndGet();
                r.typeId = template;
                r.time = time;
                r.position = position;
                trip.events.add(r);
            }
        }
        // speed between consecutive points, km/h
        for (int i = 1; i < trip.route.size(); i++) {
            long s = Duration.between(trip.routeTimes.get(i - 1), trip.routeTimes.get(i)).getSeconds();
            if (s > 0) trip.maxSpeed = Math.max(trip.maxSpeed, Math.round(km(trip.route.get(i - 1), trip.route.get(i)) * 3600.0 / s));
        }
        return result;
    }

    /** TripBuffer/Confirm: a buffered trip is confirmed once its start and its end have arrived. */
    synchronized boolean confirmTrip(User user, String deviceId, String tripId) {
        TripRec t = tripBySource(deviceId, tripId);
        if (t == null || user.vehicleBySerial(t.unitId) == null || !t.hasStart || !t.hasEnd) return false;
        t.confirmed = true;
        return true;
    }

    /** TripBuffer/Reset: drops what was received of a trip, so that the device sends it again. */
    synchronized boolean resetTrip(User user, String deviceId, String tripId) {
        TripRec t = tripBySource(deviceId, tripId);
        if (t == null || user.vehicleBySerial(t.unitId) == null || t.confirmed) return false;
        trips.remove(t);
        return true;
    }

    /**
     * Reads latitude, longitude and UTC seconds from a message body (base64 protobuf): the header is
     * the first embedded message holding two doubles (latitude, then longitude) and a seconds value.
     */
    static double[] decodeHeader(String base64) {
        if (base64 == null) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            for (Object[] f : fields(bytes)) {
                if ((int) f[1] != 2) continue;
                List<Object[]> inner = fields((byte[]) f[2]);
                List<Double> doubles = new ArrayList<>();
                long seconds = 0;
                for (Object[] g : inner) {
                    if ((int) g[1] == 1) doubles.add(Double.longBitsToDouble((long) g[2]));
                    if ((int) g[1] == 0 && seconds == 0 && (long) g[2] > 1_000_000_000L && (long) g[2] < 10_000_000_000L) seconds = (long) g[2];
                }
                if (doubles.size() >= 2) return new double[]{doubles.get(0), doubles.get(1), seconds};
            }
        } catch (RuntimeException e) {
            // not a protobuf message: no position
        }
        return null;
    }

    /** Protobuf wire fields: {field number, wire type, value (Long or byte[])}. */
    private static List<Object[]> fields(byte[] b) {
        List<Object[]> out = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < b.length) {
            long key = varint(b, pos);
            int type = (int) (key & 7);
            Object value;
            switch (type) {
                case 0: value = varint(b, pos); break;
                case 1: {
                    long v = 0;
                    for (int i = 7; i >= 0; i--) v = (v << 8) | (b[pos[0] + i] & 0xff);
                    pos[0] += 8;
                    value = v;
                    break;
                }
                case 2: {
                    int len = (int) varint(b, pos);
                    if (len < 0 || pos[0] + len > b.length) throw new IllegalArgumentException();
                    value = Arrays.copyOfRange(b, pos[0], pos[0] + len);
                    pos[0] += len;
                    break;
                }
                case 5: pos[0] += 4; value = 0L; break;
                default: throw new IllegalArgumentException();
            }
            if (pos[0] > b.length) throw new IllegalArgumentException();
            out.add(new Object[]{(int) (key >>> 3), type, value});
        }
        return out;
    }

    private static long varint(byte[] b, int[] pos) {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte x = b[pos[0]++];
            v |= (long) (x & 0x7f) << shift;
            if ((x & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException();
    }

    // ---- JSON views ----

    JsonObject tripJson(TripRec t, boolean route) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", t.id);
        o.addProperty("Distance", round2(distance(t)));
        o.addProperty("StartLocalTimestamp", fmt(t.start));
        o.addProperty("EndLocalTimestamp", fmt(t.end));
        o.addProperty("StartLocation", t.startLocation);
        o.addProperty("EndLocation", t.endLocation);
        o.add("StartPosition", t.route.isEmpty() ? pos(null) : pos(t.route.get(0)));
        o.add("EndPosition", t.route.isEmpty() ? pos(null) : pos(t.route.get(t.route.size() - 1)));
        o.addProperty("MaxSpeed", t.maxSpeed);
        int behaviour = 0;
        for (EventRec e : t.events) if (BEHAVIOUR_CODES.contains(e.typeId)) behaviour++;
        o.addProperty("NumberOfDriverBehaviourExceptions", behaviour);
        o.addProperty("NumberOfExceptions", t.events.size());
        o.addProperty("IsBusiness", t.business);
        o.addProperty("SourceKey", t.sourceKey);
        long seconds = Duration.between(t.start, t.end).getSeconds();
        o.addProperty("Duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        o.addProperty("DurationMinutes", (int) (seconds / 60));
        o.addProperty("DurationInMinutes", (int) (seconds / 60));
        o.addProperty("DurationSeconds", (int) seconds);
        if (route) {
            JsonArray points = new JsonArray();
            for (int i = 0; i < t.route.size(); i++) {
                JsonObject p = new JsonObject();
                p.add("P", pos(t.route.get(i)));
                p.addProperty("T", fmt(t.routeTimes.get(i)));
                int code = 0;
                for (EventRec e : t.events) if (e.position == t.route.get(i)) code = e.typeId;
                p.addProperty("E", code);
                points.add(p);
            }
            o.add("TripEvent", points);
        }
        return o;
    }

    JsonObject eventJson(TripRec t, EventRec e) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", e.id);
        o.addProperty("UnitId", t.unitId);
        o.addProperty("EventTypeId", e.typeId);
        o.addProperty("EventTypeDescription", describe(e.typeId));
        o.addProperty("LocalTimestamp", fmt(e.time));
        if (e.position != null) o.add("Position", pos(e.position));
        o.addProperty("Speed", e.speed);
        o.addProperty("UnitOfDistanceCode", "km");
        return o;
    }

    private static String describe(int code) {
        if (ACCELERATION.contains(code)) return "Harsh acceleration";
        if (BRAKING.contains(code)) return "Harsh braking";
        if (CORNERING.contains(code)) return "Harsh cornering";
        if (code == 50 || code == 150) return "Speeding";
        if (code == 52 || code == 143) return "Idling";
        if (code == 58 || code == 235) return "Accident";
        if (code == 117) return "Towing";
        return "Driver behaviour";
    }

    /** InsuredPersons/Stats over the trips of the period. */
    JsonObject summary(List<TripRec> list, OffsetDateTime from, OffsetDateTime to) {
        double km = 0, maxSpeed = 0;
        long seconds = 0;
        int exceptions = 0;
        for (TripRec t : list) {
            km += distance(t);
            seconds += Duration.between(t.start, t.end).getSeconds();
            maxSpeed = Math.max(maxSpeed, t.maxSpeed);
            exceptions += t.events.size();
        }
        JsonObject o = new JsonObject();
        o.addProperty("DrivingDistance", round2(km));
        o.addProperty("DrivingTime", (int) seconds);
        o.addProperty("FilterBegin", fmt(from));
        o.addProperty("FilterEnd", fmt(to));
        o.addProperty("MaxSpeed", maxSpeed);
        o.addProperty("MinScore", 0);
        o.addProperty("NumberOfExceptions", exceptions);
        o.addProperty("Score", list.isEmpty() ? 0 : Math.round(100 * score(list, null) / 5.0));
        o.addProperty("MaxScore", 100);
        return o;
    }

    /** A 0..5 score: 5 minus the events of the given kinds (all behaviour events if null) per 100 km. */
    static double score(List<TripRec> list, Set<Integer> kinds) {
        double km = 0;
        int n = 0;
        for (TripRec t : list) {
            km += distance(t);
            for (EventRec e : t.events) {
                if (kinds == null ? BEHAVIOUR_CODES.contains(e.typeId) : kinds.contains(e.typeId)) n++;
            }
        }
        if (km <= 0) return 5;
        return Math.max(0, Math.min(5, round2(5 - n * 100.0 / km / 2)));
    }

    /** Analytics/Expressions: the named scores the driving-skills screens show. */
    JsonArray expressions(List<TripRec> list) {
        double km = 0, nightKm = 0, fastKm = 0;
        for (TripRec t : list) {
            double d = distance(t);
            km += d;
            int h = t.start.getHour();
            if (h >= 22 || h < 6) nightKm += d;
            long s = Duration.between(t.start, t.end).getSeconds();
            if (s > 0 && d * 3600 / s >= 70) fastKm += d;
        }
        JsonArray a = new JsonArray();
        a.add(expression("Out_Acceleration_Score", score(list, ACCELERATION)));
        a.add(expression("Out_Braking_Score", score(list, BRAKING)));
        a.add(expression("Out_Cornering_Score", score(list, CORNERING)));
        a.add(expression("Out_Night_Score", km <= 0 ? 5 : round2(5 * (1 - nightKm / km))));
        a.add(expression("Out_Highway_Score", km <= 0 ? 5 : round2(5 * (1 - fastKm / km / 2))));
        a.add(expression("Out_Global_Score_Sans_Usage", score(list, null)));
        return a;
    }

    private static JsonObject expression(String name, double value) {
        JsonObject o = new JsonObject();
        both(o, "Name", new JsonPrimitive(name));
        both(o, "Value", new JsonPrimitive(value));
        return o;
    }

    /** InsuredPersons/Feedback: one text per topic, "good" or "improve" after the period's scores. */
    JsonArray feedback(List<TripRec> list) {
        Map<String, Double> scores = new LinkedHashMap<>();
        double all = score(list, null);
        scores.put("FB_Global", all);
        scores.put("FB_HomePage", all);
        scores.put("FB_Accel", score(list, ACCELERATION));
        scores.put("FB_Brake", score(list, BRAKING));
        scores.put("FB_Corner", score(list, CORNERING));
        double night = 5;
        for (JsonElement e : expressions(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("Name").getAsString().equals("Out_Night_Score")) night = o.get("Value").getAsDouble();
        }
        scores.put("FB_Usage", night);
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Double> s : scores.entrySet()) {
            JsonObject texts = feedback.getAsJsonObject(s.getKey());
            if (texts == null) continue;
            JsonArray pick = texts.getAsJsonArray(s.getValue() >= 4 ? "good" : "improve");
            JsonObject o = new JsonObject();
            both(o, "Key", new JsonPrimitive(s.getKey()));
            both(o, "Title", pick.get(0));
            both(o, "Description", pick.get(1));
            both(o, "CommonDescription", texts.get("Common"));
            items.add(o);
        }
        return items;
    }

    /**
     * For models not in the first commit (written elsewhere from their callers): the key in the
     * portal's PascalCase and in the Kotlin property's camelCase, so either naming reads it.
     */
    static void both(JsonObject o, String pascal, JsonElement value) {
        o.add(pascal, value);
        o.add(Character.toLowerCase(pascal.charAt(0)) + pascal.substring(1), value);
    }

    synchronized double kmOf(User user) {
        double km = 0;
        for (TripRec t : trips) {
            for (JsonElement v : user.person.getAsJsonArray("InsuredVehicles")) {
                if (v.getAsJsonObject().get("PolicyVehicleUnitId").getAsLong() == t.pvu) km += distance(t);
            }
        }
        return km;
    }

    // ---- helpers ----

    static double distance(TripRec t) {
        double d = 0;
        for (int i = 1; i < t.route.size(); i++) d += km(t.route.get(i - 1), t.route.get(i));
        return d;
    }

    /** Great-circle distance in km between two [lon, lat] points. */
    static double km(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
        double dla = la2 - la1, dlo = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JsonArray pos(double[] p) {
        JsonArray a = new JsonArray();
        if (p != null) {
            a.add(p[0]);
            a.add(p[1]);
        } else {
            a.add(JsonNull.INSTANCE);
            a.add(JsonNull.INSTANCE);
        }
        return a;
    }

    static String fmt(OffsetDateTime t) {
        return t == null ? null : t.format(WIRE);
    }

    static OffsetDateTime parse(String s) {
        return OffsetDateTime.parse(s.trim().replace(' ', '+'), PARSE);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
