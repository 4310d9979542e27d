/*
 * Exposes portal API operations to other components through a bound Messenger: clients send a
 * Message whose what code picks an operation and whose obj, arg1, arg2 and Bundle carry its
 * inputs. IncomingHandler decodes each request, calls the matching PortalApiClient method, and
 * passes a callback that hands the ServiceResponse to ResponseHelper. ResponseHelper sends the
 * reply to the requester's replyTo Messenger under the same what code. The service keeps no
 * request state of its own; each request is independent apart from the PortalApiClient singleton.
 */
package com.veldevan.portalapiclient.interaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripParameters;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.common.models.GetSentTripsParameters;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CCFrameworkService extends Service {

    /**
     * Each constant is a Message.what request code, and replies reuse it so the client can match a
     * response to its request; only the numeric values matter, so every code must stay distinct.
     */
    private static final int MSG_SUBMIT_BATCH = 11;
    private static final int MSG_GET_CURRENT_BATCH_STATUS = 12;
    private static final int MSG_CONFIRM_BUFFERED_TRIP = 13;
    private static final int MSG_RESET_BUFFERED_TRIP = 14;
    private static final int MSG_GET_BEACONS = 21;
    private static final int MSG_GET_USER_ACTIVITIES = 22;
    private static final int MSG_ADD_BEACON = 23;
    private static final int MSG_REMOVE_BEACON = 24;
    private static final int MSG_GET_RECORDING_BEACONS = 25;
    private static final int MSG_REMOVE_RECORDING_BEACON = 26;
    private static final int MSG_SET_RECORDING_BEACON = 27;
    private static final int MSG_ADD_USER_ACTIVITY = 28;
    private static final int MSG_REMOVE_USER_ACTIVITY = 29;
    private static final int MSG_RENAME_USER_ACTIVITY = 210;
    private static final int MSG_UPDATE_STATUS_OF_BEACON = 211;
    private static final int MSG_UPDATE_BEACON_FIRMWARE = 30;

    /**
     * Built in onCreate, so it runs on that thread's looper; each request is decoded there, and
     * the reply is sent from whichever callback PortalApiClient invokes.
     */
    private static class IncomingHandler extends Handler {
        /**
         * Application context, used only by ResponseHelper to resolve localized error strings.
         */
        private Context mContext;

        private IncomingHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(final Message message) {
            // Copied into a final local before any callback is created, because the looper
            // recycles the Message after handleMessage returns and clears its replyTo field.
            final Messenger replyToMessenger = message.replyTo;

            switch (message.what) {
                case MSG_RENAME_USER_ACTIVITY:
                    Timber.i("MSG_RENAME_USER_ACTIVITY call received");
                    // The only input forwarded for a rename is this one string taken from obj.
                    final String oldName = (String) message.obj;

                    PortalApiClient.getInstance().renameUserActivity(oldName, new ServiceCallback<ServiceResponse<Void>>() {
                        @Override
                        public void onResult(ServiceResponse<Void> response) {
                            ResponseHelper.sendVoidResponse(MSG_RENAME_USER_ACTIVITY,
                                    mContext, replyToMessenger, response);
                        }
                    });
                    break;
                case MSG_SUBMIT_BATCH: {
                    // obj must be a String holding a JSON object; getAsJsonObject throws if the
                    // text parses to an array or a primitive.
                    String batchToSubmitJson = (String) message.obj;
                    Timber.i(batchToSubmitJson);

                    JsonParser parser = new JsonParser();
                    JsonObject batchToSubmitJsonObj = parser.parse(batchToSubmitJson).getAsJsonObject();
                    // addProperty replaces any existing "Username" member, so the portal's stored
                    // username always wins over one supplied by the client.
                    batchToSubmitJsonObj.addProperty("Username", PortalApiClient.getInstance().getUsername());

                    PortalApiClient.getInstance().sendBatchWithTripData(batchToSubmitJsonObj.toString(),
                            new ServiceCallback<ServiceResponse<Object>>() {
                                @Override
                                public void onResult(ServiceResponse<Object> response) {
                                    ResponseHelper.sendJsonObjectResponse(MSG_SUBMIT_BATCH, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    Timber.i("to string: " + batchToSubmitJsonObj.toString());
                    break;
                }
                case MSG_GET_CURRENT_BATCH_STATUS: {
                    // A null obj ends handling with no reply, so the client must not wait for one.
                    if (message.obj == null) {
                        return;
                    }

                    // An obj of any other type also falls through to the final break without
                    // sending a reply.
                    if (message.obj instanceof GetSentTripsParameters) {
                        GetSentTripsParameters gstp = (GetSentTripsParameters) message.obj;
                        List<InsuredVehicle> insuredVehicles = PortalApiClient.getInstance().getInsuredVehiclesList();
                        // With no cached vehicle list there is nothing to match against, so
                        // handling stops silently.
                        if (insuredVehicles == null) return;
                        for (InsuredVehicle iv : insuredVehicles) {
                            // Vehicles are matched by unit serial number, and only the first match
                            // issues a request because of the break after the call.
                            if (iv.getUnitSerialNumber() != null
                                    && iv.getUnitSerialNumber().equals(gstp.getUnitSerialNumber())) {
                                // to merge integers back into the original Long
                                long timestamp = (((long) message.arg1) << 32) | (message.arg2 & 0xffffffffL);
                                // arg1 holds the high 32 bits and arg2 the low 32 bits of an
                                // epoch-millisecond time. For 0x180000000, arg1 is 1 and arg2 is
                                // 0x80000000, which is negative as an int. Without the 0xffffffffL
                                // mask, arg2 would sign-extend to 0xFFFFFFFF80000000 and the OR
                                // would overwrite the high half.
                                DateTime startDate = new DateTime(timestamp);
                                // The vehicle's policy unit id is sent as a string, together with
                                // the start date rebuilt above.
                                PortalApiClient.getInstance().getPlainLightTrips(startDate,
                                        String.valueOf(iv.getPolicyVehicleUnitId()),
                                        new ServiceCallback<ServiceResponse<Object>>() {
                                            @Override
                                            public void onResult(ServiceResponse<Object> response) {
                                                ResponseHelper.sendJsonObjectResponse(
                                                        MSG_GET_CURRENT_BATCH_STATUS, mContext, replyToMessenger, response);
                                            }
                                        });
                                // This break leaves only the for loop; the case itself ends at the
                                // break below.
                                break;
                            }
                        }
                    }
                    break;
                }
                case MSG_CONFIRM_BUFFERED_TRIP: {
                    if (message.obj == null) {
                        return;
                    }

                    // obj must be a BufferedTripParameters; any other type throws
                    // ClassCastException here and no reply is sent.
                    BufferedTripParameters bufferedTripConfirmParameters = (BufferedTripParameters) message.obj;
                    PortalApiClient.getInstance().confirmTrip(bufferedTripConfirmParameters,
                            new ServiceCallback<ServiceResponse<BufferedTripConfirmResponse>>() {
                                @Override
                                public void onResult(ServiceResponse<BufferedTripConfirmResponse> response) {
                                    ResponseHelper.sendJsonObjectResponse(
                                            MSG_CONFIRM_BUFFERED_TRIP, mContext, replyToMessenger, response);
                                }
                            });
                    break;
                }
                case MSG_RESET_BUFFERED_TRIP: {
                    if (message.obj == null) {
                        return;
                    }

                    // Same contract as the confirm case: a null obj gets no reply and obj must be
                    // a BufferedTripParameters.
                    BufferedTripParameters bufferedTripResetParameters = (BufferedTripParameters) message.obj;
                    PortalApiClient.getInstance().resetTrip(bufferedTripResetParameters,
                            new ServiceCallback<ServiceResponse<BufferedTripResetResponse>>() {
                                @Override
                                public void onResult(ServiceResponse<BufferedTripResetResponse> response) {
                                    ResponseHelper.sendJsonObjectResponse(
                                            MSG_RESET_BUFFERED_TRIP, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    break;
                }
                case MSG_GET_BEACONS:
                    Timber.i("GET_BEACONS call received");

                    // The beacon list is replied to as a JSON array rather than an object.
                    PortalApiClient.getInstance().getBeacons(new ServiceCallback<ServiceResponse<Object>>() {
                        @Override
                        public void onResult(ServiceResponse<Object> response) {
                            Timber.i("GET_BEACONS response:" + response.getResult());
                            ResponseHelper.sendJsonArrayResponse(MSG_GET_BEACONS, mContext,
                                    replyToMessenger, response);
                        }
                    });
                    break;
                case MSG_ADD_BEACON: {
                    // Request layout: obj is the beacon UUID, arg1 the manufacturer id, arg2 the
                    // beacon type, and the Bundle carries the key; getString yields null if the
                    // key is absent.
                    String beaconUuid = (String) message.obj;
                    int manufacturerId = message.arg1;
                    int beaconType = message.arg2;
                    String key = message.getData().getString("MSG_BEACON_OBJECT_KEY");

                    PortalApiClient.getInstance().saveBeacon(beaconUuid, manufacturerId,
                            beaconType, key, new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_ADD_BEACON, mContext,
                                            replyToMessenger, response);
                                }

                            });
                    break;
                }

                case MSG_REMOVE_BEACON: {
                    // The argument layout differs from the add request: here arg1 is the beacon
                    // type and arg2 the beacon id.
                    String beaconUuid = (String) message.obj;
                    int beaconType = message.arg1;
                    int beaconId = message.arg2;
                    PortalApiClient.getInstance().removeBeacon(beaconUuid, beaconType, beaconId,
                            new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_REMOVE_BEACON, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    break;
                }

                case MSG_GET_RECORDING_BEACONS: {
                    // Only arg1 is read, as the batch id; obj and arg2 are ignored.
                    int batchId = message.arg1;
                    PortalApiClient.getInstance().getRecordingBeacon(batchId, new ServiceCallback<ServiceResponse<Object>>() {
                        @Override
                        public void onResult(ServiceResponse<Object> response) {
                            ResponseHelper.sendJsonObjectResponse(MSG_GET_RECORDING_BEACONS, mContext,
                                    replyToMessenger, response);
                        }
                    });
                    break;
                }

                case MSG_SET_RECORDING_BEACON: {
                    String beaconId = (String) message.obj;
                    int beaconType = message.arg1;
                    int configurationType = message.arg2;
                    // The batch id comes from the Bundle rather than an arg; getInt returns 0 when
                    // the key is missing.
                    int batchId = message.getData().getInt("MSG_SUBSCRIPTION_ID_KEY");

                    PortalApiClient.getInstance().setRecordingBeacon(batchId, beaconId, beaconType,
                            configurationType, new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_SET_RECORDING_BEACON, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    break;
                }
                case MSG_REMOVE_RECORDING_BEACON: {
                    String beaconId = (String) message.obj;
                    int beaconType = message.arg1;
                    int configurationType = message.arg2;
                    // The layout matches the set request: obj is the beacon id, arg1 the type,
                    // arg2 the configuration type, and the batch id is in the Bundle.
                    int batchId = message.getData().getInt("MSG_SUBSCRIPTION_ID_KEY");

                    PortalApiClient.getInstance().removeRecordingBeacon(batchId, beaconId, beaconType,
                            configurationType, new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_REMOVE_RECORDING_BEACON, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    break;
                }

                case MSG_UPDATE_BEACON_FIRMWARE: {
                    // obj: the AccessoryBeacon as JSON (ibeacons CCHelper.updateBeaconFirmware).
                    AccessoryBeacon beacon = new Gson().fromJson((String) message.obj, AccessoryBeacon.class);
                    // The subscription id is read from the decoded beacon itself, so the JSON in
                    // obj must carry it for the link request to target the right subscription.
                    PortalApiClient.getInstance().linkAccessoryBeacon(beacon.getSubscriptionId(), beacon,
                            new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_UPDATE_BEACON_FIRMWARE, mContext,
                                            replyToMessenger, response);
                                }
                            });
                    break;
                }
                case MSG_UPDATE_STATUS_OF_BEACON: {
                    String beaconId = (String) message.obj;
                    int beaconType = message.arg1;
                    int configurationType = message.arg2;
                    Bundle bundle = message.getData();
                    // Both battery values are Bundle strings; the reported-on value is passed
                    // before the status in the call below.
                    String batteryStatus = bundle.getString("MSG_BATTERY_STATUS_KEY");
                    String batteryStatusReportedOn = bundle.getString("MSG_BATTERY_STATUS_REPORTED_ON_KEY");
                    PortalApiClient.getInstance().updateBeaconBatteryStatus(beaconId, beaconType, configurationType, batteryStatusReportedOn,
                            batteryStatus, new ServiceCallback<ServiceResponse<Void>>() {
                                @Override
                                public void onResult(ServiceResponse<Void> response) {
                                    ResponseHelper.sendVoidResponse(MSG_UPDATE_STATUS_OF_BEACON,
                                            mContext, replyToMessenger, response);
                                }
                            });
                    break;
                }

                case MSG_GET_USER_ACTIVITIES:
                    Timber.i("MSG_GET_USER_ACTIVITIES call received");
                    // Like the beacon list, user activities are replied to as a JSON array.
                    PortalApiClient.getInstance().getUserActivities(new ServiceCallback<ServiceResponse<Object>>() {
                        @Override
                        public void onResult(ServiceResponse<Object> response) {
                            ResponseHelper.sendJsonArrayResponse(MSG_GET_USER_ACTIVITIES, mContext,
                                    replyToMessenger, response);
                        }
                    });
                    break;
                case MSG_ADD_USER_ACTIVITY:
                    Timber.i("MSG_ADD_USER_ACTIVITY call received");
                    // obj carries the new activity name, which is forwarded unchanged.
                    final String newActivityName = (String) message.obj;

                    PortalApiClient.getInstance().addUserActivity(newActivityName, new ServiceCallback<ServiceResponse<Void>>() {
                        @Override
                        public void onResult(ServiceResponse<Void> response) {
                            ResponseHelper.sendVoidResponse(MSG_ADD_USER_ACTIVITY, mContext, replyToMessenger,
                                    response);
                        }
                    });
                    break;
                case MSG_REMOVE_USER_ACTIVITY:
                    Timber.i("MSG_REMOVE_USER_ACTIVITY call received");
                    // obj carries the name of the activity to delete.
                    final String activityNameToRemove = (String) message.obj;
                    PortalApiClient.getInstance().removeUserActivity(activityNameToRemove, new ServiceCallback<ServiceResponse<Void>>() {
                        @Override
                        public void onResult(ServiceResponse<Void> response) {
                            ResponseHelper.sendVoidResponse(MSG_REMOVE_USER_ACTIVITY, mContext, replyToMessenger,
                                    response);
                        }
                    });
                    break;
                // Unknown codes are logged and passed to the base Handler, which does nothing with
                // them, so no reply is sent.
                default:
                    Timber.i("ALMOST WORKED");
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Created in onCreate; onBind depends on onCreate having run first, which the Service
     * lifecycle guarantees.
     */
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler receives the application context rather than this Service instance.
        mMessenger = new Messenger(new IncomingHandler(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same binder, so all clients share one handler and one
        // message queue.
        return mMessenger.getBinder();
    }
}
