package com.veldevan.portalstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PortalStubServerTest {

    private PortalStubServer server;
    private int status;

    @Before
    public void setUp() throws IOException {
        server = new PortalStubServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String call(String method, String path, String token, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buf);
            in.close();
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private String login(String password) throws IOException {
        String body = call("POST", "v1/token", null, "text/plain",
                "grant_type=password&password=" + password + "&username=driver%40example.com");
        return status == 200 ? JsonParser.parseString(body).getAsJsonObject().get("access_token").getAsString() : null;
    }

    @Test
    public void tokenGivesAccessToSelfAndWrongPasswordIsRejected() throws IOException {
        assertEquals(null, login("wrong"));
        assertEquals(400, status);

        call("GET", "v1/api/InsuredPersons/self", null, null, null);
        assertEquals(401, status);
        call("GET", "v1/api/InsuredPersons/self", "not-a-token", null, null);
        assertEquals(401, status);

        String token = login("Drive2024%21");
        JsonObject self = JsonParser.parseString(call("GET", "v1/api/InsuredPersons/self", token, null, null)).getAsJsonObject();
        assertEquals(200, status);
        assertEquals("driver@example.com", self.get("UserName").getAsString());
        assertEquals(5001, self.getAsJsonArray("InsuredVehicles").get(0).getAsJsonObject().get("PolicyVehicleUnitId").getAsInt());
    }

    /** A header message (field 1) with latitude, longitude (doubles) and UTC seconds, base64. */
    private static String positionBody(double lat, double lon, long seconds) {
        ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 0x29).putDouble(lat).put((byte) 0x31).putDouble(lon).put((byte) 0x38);
        for (long v = seconds; ; v >>>= 7) {
            if (v < 0x80) { header.put((byte) v); break; }
            header.put((byte) ((v & 0x7f) | 0x80));
        }
        byte[] inner = new byte[header.position()];
        header.flip();
        header.get(inner);
        byte[] outer = new byte[inner.length + 2];
        outer[0] = 0x0a;
        outer[1] = (byte) inner.length;
        System.arraycopy(inner, 0, outer, 2, inner.length);
        return Base64.getEncoder().encodeToString(outer);
    }

    @Test
    public void uploadedPreTripsBecomeATrip() throws IOException {
        String token = login("Drive2024%21");
        long t0 = 1767261600L; // 2026-01-01T10:00:00Z
        String batch = "{\"batch_id\":\"b-1\",\"DeviceId\":\"SD-5001\",\"TripId\":\"trip-abc\",\"Username\":\"driver@example.com\","
                + "\"Start\":\"2026-01-01T10:00:00.000Z\",\"End\":\"2026-01-01T10:10:00.000Z\",\"ContainsTripStart\":true,\"ContainsTripEnd\":true,"
                + "\"Events\":[{\"id\":0,\"unit_id\":\"SD-5001\",\"template_id\":1,\"body\":\"" + positionBody(46.32, -0.46, t0) + "\"},"
                + "{\"id\":1,\"unit_id\":\"SD-5001\",\"template_id\":55,\"body\":\"" + positionBody(46.33, -0.43, t0 + 300) + "\"},"
                + "{\"id\":2,\"unit_id\":\"SD-5001\",\"template_id\":2,\"body\":\"" + positionBody(46.35, -0.40, t0 + 600) + "\"}]}";
        JsonObject result = JsonParser.parseString(call("POST", "v1/api/PreTrips", token, "application/json", batch)).getAsJsonObject();
        assertEquals(200, status);
        assertEquals("b-1", result.get("BatchId").getAsString());
        assertTrue(result.get("IsValid").getAsBoolean());

        String trips = call("GET", "v1/api/Trips?pvu=5001&route=true&beginDate=2025-12-31T00%3A00%3A00%2B0000&endDate=2026-01-02T00%3A00%3A00%2B0000&pageIndex=0&pageSize=0",
                token, null, null);
        JsonObject list = JsonParser.parseString(trips).getAsJsonObject();
        assertEquals(1, list.get("Count").getAsInt());
        JsonObject trip = list.getAsJsonArray("Data").get(0).getAsJsonObject();
        assertEquals("trip-abc", trip.get("SourceKey").getAsString());
        assertEquals(1, trip.get("NumberOfDriverBehaviourExceptions").getAsInt());
        assertEquals(3, trip.getAsJsonArray("TripEvent").size());
        assertTrue(trip.get("Distance").getAsDouble() > 4);
    }
}
