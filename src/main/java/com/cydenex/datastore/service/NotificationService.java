/*
 * Pushes one payload to a mixed set of devices, routing iOS devices to Apple Push Notification
 * service and Android devices to Google Cloud Messaging. sendNotification splits devices by their
 * type string, then calls sendApns and sendGcm in turn. Each of these builds its own connection
 * from settings stored earlier by configureApns or configureGcm, and builds a protocol-specific
 * payload from the same Payload. Both return the devices the push was handed to, and GCM tokens
 * reported as NotRegistered are passed to an optional Callback per batch.
 */
package com.cydenex.datastore.service;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.messaging.Device;
import com.cydenex.datastore.messaging.Payload;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.PayloadBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.service.Service;

public class NotificationService extends Service {

    final Logger logger = Logger.getLogger("storeLogger");

    /**
     * Implemented by callers that want the GCM tokens the server reported as no longer registered;
     * it is invoked once for each batch that had such tokens.
     */
    public interface Callback {

        void onSendNotificationFailed(List<String> registeredDevices);

    }

    /**
     * Number of pooled connections requested from the APNS builder in getApnsService.
     */
    private final int MAX_POOL_SIZE = 15;

    /**
     * Upper bound on tokens per GCM multicast request; getDeviceTokens splits larger lists into
     * batches of this size.
     */
    private final int MAX_GCM_MULTICAST_SIZE = 1000;

    public static final String APNS_ALERT_BODY = "body";

    public static final String APNS_ALERT_ACTION_LOCALIZED_KEY = "action-loc-key";

    public static final String APNS_ALERT_LOCALIZED_KEY = "loc-key";

    public static final String APNS_ALERT_LOCALIZED_ARGS = "loc-args";

    public static final String APNS_ALERT_LAUNCH_IMAGE = "launch-image";

    /**
     * Keys that getApnsPayload maps to dedicated APNS alert fields. Both payload builders leave
     * them out of the custom data, so they are not sent twice to APNS and never reach GCM.
     */
    private final List<String> APNS_PAYLOAD_KEYS = Arrays.asList(new String[]{
            APNS_ALERT_ACTION_LOCALIZED_KEY,
            APNS_ALERT_BODY,
            APNS_ALERT_LOCALIZED_KEY,
            APNS_ALERT_LOCALIZED_ARGS,
            APNS_ALERT_LAUNCH_IMAGE});

    /**
     * Both predicates compare the trimmed type case-insensitively, so a type of " iOS " is routed
     * to APNS.
     */
    private final Predicate<Device> iosPredicate =
            new Predicate<Device>() {
                public boolean apply(Device device) {
                    return "ios".equalsIgnoreCase(device.getType().trim());
                }
            };

    private final Predicate<Device> androidPredicate =
            new Predicate<Device>() {
                public boolean apply(Device device) {
                    return "android".equalsIgnoreCase(device.getType().trim());
                }
            };

    private File apnsKeystore;

    private String apnsKeystorePassword;

    private boolean apnsSandbox;

    /**
     * A file whose first line is the GCM API key; it is read on each send rather than cached.
     */
    private File gcmApiKey;

    public NotificationService() {
        // Enable this service by default
        this(true);
    }

    public NotificationService(boolean enabled) {
        super(enabled);
    }

    /**
     * Only stores the settings; whether the keystore file exists is checked when a push is sent.
     */
    public void configureApns(File certificate, String password, boolean sandbox) {
        apnsKeystore = certificate;
        apnsKeystorePassword = password;
        apnsSandbox = sandbox;
    }

    public void configureGcm(File apiKey) {
        gcmApiKey = apiKey;
    }

    /**
     * Devices whose type is neither ios nor android are ignored. The filtered iterables are lazy
     * views, so each filter iterates devices again. Each channel runs in its own try, so an
     * unconfigured or failing APNS does not stop the GCM push. The returned list holds the iOS
     * successes first, then the Android ones.
     */
    public List<Device> sendNotification(Payload payload, Iterable<Device> devices, Callback callback) {
        List<Device> devicesSent = new ArrayList<Device>();

        if (devices != null && Iterables.size(devices) > 0) {
            Iterable<Device> iosDevices = Iterables.filter(devices, iosPredicate);
            Iterable<Device> androidDevices = Iterables.filter(devices, androidPredicate);

            try {
                List<Device> success = sendApns(payload, iosDevices);
                devicesSent.addAll(success);
            } catch (Exception ex) {
                logger.error("APNS is not supported", ex);
            }

            try {
                List<Device> success = sendGcm(payload, androidDevices, callback);
                devicesSent.addAll(success);
            } catch (Exception ex) {
                logger.error("GCM is not supported", ex);
            }
        }
        return devicesSent;
    }

    /**
     * Pushes to each device one at a time. A network error or a malformed token on one device is
     * logged and the rest still receive the push.
     */
    protected List<Device> sendApns(Payload payload, Iterable<Device> devices) throws NotSupportedException {
        List<Device> result = new ArrayList<Device>();

        if (devices != null && Iterables.size(devices) > 0) {
            // Builds a new pooled APNS connection on every call, stopped once the pushes are
            // written. Throws NotSupportedException when no keystore is configured.
            ApnsService service = getApnsService();
            String apnsPayload = getApnsPayload(payload);

            // A device is counted as sent once push returns without a RuntimeException; a failing
            // device is logged and skipped.
            for (Device device : devices) {
                try {
                    service.push(device.getToken(), apnsPayload);
                    result.add(device);
                } catch (RuntimeException ex) {
                    logger.error("Cannot sent payload: " + payload + " to " + device, ex);
                }
            }
            service.stop();
        }
        return result;
    }

    protected List<Device> sendGcm(Payload payload, Iterable<Device> devices, final Callback callback)
            throws NotSupportedException {
        List<Device> returnValue = new ArrayList<Device>();

        if (devices != null && Iterables.size(devices) > 0) {
            // The sender and message are built once, before any batch. A missing key throws
            // NotSupportedException, which reaches sendNotification.
            Sender sender = getGcmService();
            Message message = getGcmPayload(payload);

            // Send the tokens in multicast batches, one after another
            List<List<String>> batches = getDeviceTokens(devices, MAX_GCM_MULTICAST_SIZE);
            for (List<String> batch : batches) {
                MulticastResult multicastResult = null;
                // An IOException loses only this batch: it is logged, multicastResult stays null
                // and the loop moves on to the next batch.
                try {
                    // Do not repeat
                    multicastResult = sender.send(message, batch, 0);
                } catch (IOException ex) {
                    logger.error("Error posting messages to GCM", ex);
                }
                if (multicastResult != null) {
                    List<Result> results = multicastResult.getResults();
                    List<String> unregisteredTokens = new ArrayList<String>();

                    // Predefined iteration order - both List
                    for (int i = 0; i < batch.size(); i++) {
                        String token = batch.get(i);
                        // results.get(i) is the answer for batch.get(i). A missing message id
                        // marks a failure, and its error code decides whether the token is
                        // reported.
                        Result result = results.get(i);
                        String messageId = result.getMessageId();

                        if (messageId == null) {
                            String error = result.getErrorCodeName();
                            // Only NotRegistered errors are collected for the callback; other
                            // error codes are dropped without a record.
                            if ("NotRegistered".equals(error)) {
                                unregisteredTokens.add(token);
                            }
                        } else {
                            // A success is mapped back to a device by searching all devices for
                            // the first one with the same token, so duplicate tokens resolve to
                            // that first device.
                            Device device = Iterables.find(devices, new Predicate<Device>() {
                                @Override
                                public boolean apply(Device device) {
                                    return token.equals(device.getToken());
                                }
                            });
                            if (device != null) {
                                returnValue.add(device);
                            }
                        }
                    }
                    // The callback sees only this batch's unregistered tokens; with no callback
                    // they are discarded.
                    if (!unregisteredTokens.isEmpty() && callback != null) {
                        callback.onSendNotificationFailed(unregisteredTokens);
                    }
                }
            }
        }
        return returnValue;
    }

    public ApnsService getApnsService() throws NotSupportedException {
        // A keystore that is unset or missing on disk makes the method throw, and sendApns lets
        // that propagate. The sandbox flag chooses the APNS destination.
        if (apnsKeystore != null && apnsKeystore.exists()) {
            ApnsServiceBuilder builder = APNS.newService()
                    .withCert(apnsKeystore.getPath(), apnsKeystorePassword)
                    .asPool(MAX_POOL_SIZE);
            if (apnsSandbox) {
                builder = builder.withSandboxDestination();
            } else {
                builder = builder.withProductionDestination();
            }
            return builder.build();
        }
        throw new NotSupportedException("No keystore is defined for Apple Push Notification");
    }

    public Sender getGcmService() throws NotSupportedException {
        String apiKey = getGcmApiKey();
        // getGcmApiKey returns null when no file is configured, when the file is empty and when it
        // cannot be read, and all these cases end here.
        if (apiKey == null) {
            throw new NotSupportedException("No API key is defined for Google cloud messaging");
        }
        return new Sender(apiKey);
    }

    /**
     * Sound, alert body and badge fill the standard fields. Properties other than the reserved
     * keys become custom fields, and the reserved keys are then applied to dedicated alert fields
     * only when present and non-null. A null payload gives a null string.
     */
    protected String getApnsPayload(Payload payload) {
        String result = null;

        if (payload != null) {
            PayloadBuilder builder = APNS.newPayload()
                    .sound(payload.getSound())
                    .alertBody(payload.getAlert())
                    .badge(payload.getBadge());

            Map<String, ?> customFields = payload.getProperties();
            if (customFields != null) {
                Map<String, Object> fields = new HashMap<String, Object>();
                for (String key : customFields.keySet()) {
                    if (!APNS_PAYLOAD_KEYS.contains(key)) {
                        fields.put(key, customFields.get(key));
                    }
                }
                builder.customFields(fields);
            }

            if (payload.hasProperty(APNS_ALERT_ACTION_LOCALIZED_KEY)) {
                Object actionKey = payload.getProperty(APNS_ALERT_ACTION_LOCALIZED_KEY);
                if (actionKey != null) {
                    builder.actionKey(actionKey.toString());
                }
            }

            if (payload.hasProperty(APNS_ALERT_LAUNCH_IMAGE)) {
                Object launchImage = payload.getProperty(APNS_ALERT_LAUNCH_IMAGE);
                if (launchImage != null) {
                    builder.launchImage(launchImage.toString());
                }
            }

            if (payload.hasProperty(APNS_ALERT_LOCALIZED_KEY)) {
                Object locKey = payload.getProperty(APNS_ALERT_LOCALIZED_KEY);
                if (locKey != null) {
                    builder.localizedKey(locKey.toString());
                }
            }

            if (payload.hasProperty(APNS_ALERT_LOCALIZED_ARGS)) {
                Object locArgs = payload.getProperty(APNS_ALERT_LOCALIZED_ARGS);
                // loc-args is applied only when it is a Collection. The unchecked cast does not
                // check element types, so any exception from localizedArguments is swallowed and
                // the payload is built without arguments.
                if (locArgs instanceof Collection) {
                    // Ignore arguments that cannot be used
                    try {
                        @SuppressWarnings("unchecked")
                        Collection<String> col = (Collection<String>) locArgs;
                        builder.localizedArguments(col);
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
            result = builder.build();
        }
        return result;
    }

    /**
     * GCM data values are strings, so the badge is converted with String.valueOf and each custom
     * property with toString. Null-valued properties and the reserved APNS keys are skipped.
     */
    protected Message getGcmPayload(Payload payload) {
        Message result = null;

        if (payload != null) {
            Message.Builder builder = new Message.Builder()
                    .addData("sound", payload.getSound())
                    .addData("badge", String.valueOf(payload.getBadge()))
                    .addData("alert", payload.getAlert());

            Map<String, ? extends Object> customParameters = payload.getProperties();
            Set<String> keys = customParameters.keySet();

            for (String key : keys) {
                Object val = customParameters.get(key);
                if (val != null && !APNS_PAYLOAD_KEYS.contains(key)) {
                    builder.addData(key, customParameters.get(key).toString());
                }
            }
            result = builder.build();
        }
        return result;
    }

    /**
     * Returns the first line of the key file, or null when the file is unset, missing, empty or
     * unreadable. The reader is closed in finally, and a failure to close is ignored.
     */
    private String getGcmApiKey() {
        BufferedReader reader = null;
        String result = null;

        if (gcmApiKey != null && gcmApiKey.exists()) {
            try {
                reader = new BufferedReader(new FileReader(gcmApiKey));
                result = reader.readLine();
            } catch (Exception ex) {
                logger.error("Cannot retrieve GCM API key: ", ex);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {
                    // Do nothing
                }
            }
        }
        return result;
    }

    /**
     * Splits tokens into consecutive lists of at most batchSize, keeping their order. For 2500
     * devices and size 1000, count reaches 1000 twice, giving two full lists, and the trailing 500
     * are added after the loop. Exactly 1000 devices give one list, because batch is reset to
     * null. No devices give an empty list.
     */
    protected List<List<String>> getDeviceTokens(Iterable<Device> devices, int batchSize) {
        int count = 0;

        List<List<String>> result = new ArrayList<List<String>>();
        List<String> batch = null;

        if (devices != null) {
            for (Device device : devices) {
                if (batch == null) {
                    batch = new ArrayList<String>();
                }
                batch.add(device.getToken());
                count++;
                if (count == batchSize) {
                    result.add(batch);
                    count = 0;
                    batch = null;
                }
            }
        }
        if (batch != null && !result.contains(batch)) {
            result.add(batch);
        }

        return result;
    }
}
