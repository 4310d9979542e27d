package com.veldevan.portalapiclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.common.models.BufferedTripConfirmResponse;
import com.veldevan.common.models.BufferedTripParameters;
import com.veldevan.common.models.BufferedTripResetResponse;
import com.veldevan.portalapiclient.interaction.SDHelper;
import com.veldevan.portalapiclient.models.AcceptedShare;
import com.veldevan.portalapiclient.models.Agreements;
import com.veldevan.portalapiclient.models.AnalyticsExpression;
import com.veldevan.portalapiclient.models.Badge;
import com.veldevan.portalapiclient.models.BankIdOrder;
import com.veldevan.portalapiclient.models.Challenge;
import com.veldevan.portalapiclient.models.Contacts;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.DateRangeSpan;
import com.veldevan.portalapiclient.models.DrivingFeedback;
import com.veldevan.portalapiclient.models.DrivingSummary;
import com.veldevan.portalapiclient.models.DtcResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Event;
import com.veldevan.portalapiclient.models.Experience;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.InsuredVehicle;
import com.veldevan.portalapiclient.models.Notification;
import com.veldevan.portalapiclient.models.NotificationDetails;
import com.veldevan.portalapiclient.models.ODataResponse;
import com.veldevan.portalapiclient.models.Odometer;
import com.veldevan.portalapiclient.models.PolicyCustomer;
import com.veldevan.portalapiclient.models.PolicyVehicleUnits;
import com.veldevan.portalapiclient.models.QuoteDetails;
import com.veldevan.portalapiclient.models.RegistrationInvite;
import com.veldevan.portalapiclient.models.RequestUnitResult;
import com.veldevan.portalapiclient.models.ResultList;
import com.veldevan.portalapiclient.models.Rule;
import com.veldevan.portalapiclient.models.ScoreInterval;
import com.veldevan.portalapiclient.models.ScoreList;
import com.veldevan.portalapiclient.models.ScoreListItem;
import com.veldevan.portalapiclient.models.ServiceJob;
import com.veldevan.portalapiclient.models.SharingCode;
import com.veldevan.portalapiclient.models.TenantSetting;
import com.veldevan.portalapiclient.models.Trip;
import com.veldevan.portalapiclient.models.UnitLocation;
import com.veldevan.portalapiclient.models.UserFeedback;
import com.veldevan.portalapiclient.models.Vehicle;
import com.veldevan.portalapiclient.models.VehicleUser;
import com.veldevan.portalapiclient.models.WorkshopQuote;
import com.veldevan.portalapiclient.models.europ_assistance.AssistanceSession;
import com.veldevan.portalapiclient.models.europ_assistance.CompleteAssistanceResult;
import com.veldevan.portalapiclient.models.fuel.FuelConfig;
import com.veldevan.portalapiclient.models.fuel.FuelEntry;
import com.veldevan.portalapiclient.models.fuel.FuelSummary;
import com.veldevan.portalapiclient.models.gzone.GZoneExperienceLevel;
import com.veldevan.portalapiclient.models.gzone.GZoneGame;
import com.veldevan.portalapiclient.models.gzone.GZonePlayer;
import com.veldevan.portalapiclient.models.gzone.GZoneRound;
import com.veldevan.portalapiclient.models.gzone.GZoneTransaction;
import com.veldevan.portalapiclient.models.image_recognition.Account;
import com.veldevan.portalapiclient.models.image_recognition.SentSessionsResult;
import com.veldevan.portalapiclient.models.image_recognition.Session;
import com.veldevan.portalapiclient.models.macif.AuthenticationResult;
import com.veldevan.portalapiclient.models.macif.CompleteAuthenticationData;
import com.veldevan.portalapiclient.models.macif.ExistingUser;
import com.veldevan.portalapiclient.models.macif.MacifSettings;
import com.veldevan.portalapiclient.models.mzone.RequestAssistanceBody;
import com.veldevan.portalapiclient.models.poi.PlaceRule;
import com.veldevan.portalapiclient.models.poi.RuleActivation;
import com.veldevan.portalapiclient.models.poi.RuleEffectiveStatus;
import com.veldevan.portalapiclient.models.poi.UserPlace;
import com.veldevan.portalapiclient.models.post_body.PasswordResetWithCode;
import com.veldevan.portalapiclient.models.post_body.RegisterWithInvitationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationUser;
import com.veldevan.portalapiclient.models.post_body.RequestUnitBody;
import com.veldevan.portalapiclient.models.post_body.User;
import com.veldevan.portalapiclient.models.post_body.UserContactInformation;
import com.veldevan.portalapiclient.models.post_body.VehicleDetails;
import com.veldevan.portalapiclient.models.restrata.RestrataFinance;
import com.veldevan.portalapiclient.models.restrata.RestrataLeasingService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Process-wide entry point to the portal API. One instance is created by init or replaced by
 * reconfigure, and read through getInstance. Most methods only forward to RestClientCore and
 * report through a ServiceCallback. The ones that do more fill request bodies from
 * PreferencesHelper, derive date ranges, or resolve the selected vehicle. The selected vehicle is
 * kept in two places: its id in PreferencesHelper and the object in this instance's LiveData.
 */
public class PortalApiClient {

    private static final String LOG_TAG = "PortalApiClient";

    @SuppressLint("StaticFieldLeak")
    private static PortalApiClient sPortalApiClient; // a single private instance of the PortalApiClient
    @SuppressLint("StaticFieldLeak") // we use the application context, but Lint doesn't know that
    private static Context sAppContext;

    private RestClientCore mRestClientCore;
    private final String mAppId;
    /**
     * Empty on every new instance. It is filled lazily by getSelectedVehicle or directly by
     * setSelectedVehicle, and set to null by logout.
     */
    private MutableLiveData<InsuredVehicle> mSelectedVehicle = new MutableLiveData<>();

    private PortalApiClient( @NonNull Context context, @NonNull PortalClientConfiguration configuration ) {
        // Static, so every construction, whether through init or reconfigure, overwrites it.
        // getContext returns the context of the most recently built instance.
        sAppContext = context;
        mRestClientCore = new RestClientCore( context, configuration );
        mAppId = configuration.getAppId();
    }

    public static void init(@NonNull Context context, @NonNull PortalClientConfiguration configuration) {
        if ( context == null )
            throw new IllegalArgumentException( "Context must not be null" );

        if ( configuration == null )
            throw new IllegalArgumentException( "PortalClientConfiguration must not be null" );

        // Only the first call creates the instance. Later calls are ignored, even when they pass
        // another configuration; reconfigure is the way to replace it.
        if ( sPortalApiClient == null ) {
            // The application context is passed rather than the caller's, so the static fields do
            // not keep an Activity alive. The constructor itself stores whatever it is given.
            sPortalApiClient = new PortalApiClient( context.getApplicationContext(), configuration );
        }
    }

    public static void reconfigure(@NonNull Context context, @NonNull PortalClientConfiguration configuration) {
        if ( context == null )
            throw new IllegalArgumentException( "Context must not be null" );

        if ( configuration == null )
            throw new IllegalArgumentException( "PortalClientConfiguration must not be null" );

        // Always builds a fresh instance, so the RestClientCore, the app id and the
        // selected-vehicle LiveData are all new. Observers attached to
        // getSelectedInsuredVehicleLive of the old instance receive no further updates. A
        // reference obtained from getInstance before this call keeps pointing at the old instance.
        sPortalApiClient = new PortalApiClient( context.getApplicationContext(), configuration );
    }

    /**
     * Throws IllegalStateException until init or reconfigure has run; never returns null.
     */
    public static synchronized PortalApiClient getInstance() {
        if ( sPortalApiClient == null )
            throw new IllegalStateException( "Must initialize PortalApiClient before using getInstance()" );

        return sPortalApiClient;
    }

    /**
     * Null before the first instance is built. getCurrencyAmount and getExperienceData read it for
     * their no-vehicle message.
     */
    static Context getContext() {
        return sAppContext;
    }

    /**
     * Read from preferences on every call. It changes as soon as selectInsuredVehicle stores a new
     * id, even while the LiveData still holds the previous vehicle.
     */
    public static String getSelectedVehicleId() {
        return PreferencesHelper.getInstance().getSelectedVehicleId();
    }

    /**
     * May be null. userHasAtLeastOneSmartDriveUnit and getSelectedVehicle check for that;
     * createPlaceRule iterates it directly.
     */
    public List<InsuredVehicle> getInsuredVehiclesList() {
        return mRestClientCore.getInsuredVehicleList();
    }

    public MutableLiveData<InsuredVehicle> getSelectedInsuredVehicleLive() {
        return mSelectedVehicle;
    }

    /**
     * False when the list is null or holds no SmartDrive vehicle.
     */
    public boolean userHasAtLeastOneSmartDriveUnit() {
        if (mRestClientCore.getInsuredVehicleList() != null) {
            for (InsuredVehicle insuredVehicle : mRestClientCore.getInsuredVehicleList()) {
                if (insuredVehicle.isSmartDriveVehicle()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Contacts getUserContacts() {
        return mRestClientCore.getUserContacts();
    }

    public void setAuthToken( String token ) {
        mRestClientCore.updateAuthToken( token );
    }

    public String getAuthToken() {
        String token = mRestClientCore.getAuthToken();
        // Drops the first seven characters of the value held by the core when it is longer than
        // seven characters. Null, and values of seven characters or fewer, come back unchanged.
        // Example: a 27-character stored value returns its last 20 characters.
        return token != null && token.length() > 7 ? token.substring( 7, token.length() ) : token;
    }

    public void setUsername( String username ) {
        mRestClientCore.updateUsername( username );
    }

    public String getUsername() {
        return mRestClientCore.getUsername();
    }

    public void setPassword( String password ) {
        mRestClientCore.updatePassword( password );
    }

    public String getPassword() {
        return mRestClientCore.getPassword();
    }

    /**
     * Reads the username from preferences, a different source from getUsername, which asks the
     * RestClientCore.
     */
    public String getUserName() {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        return prefs.getUsername();
    }

    public String getDistanceMeasurement() {
        return PreferencesHelper.getInstance().getDistanceMeasurement();
    }

    public String getFluidMeasurement() {
        return PreferencesHelper.getInstance().getFluidMeasurement();
    }

    public String getFirstName() {
        return PreferencesHelper.getInstance().getFirstName();
    }

    public String getLastName() {
        return PreferencesHelper.getInstance().getLastName();
    }

    public void setInsuredVehicles( List<InsuredVehicle> vehicles ) {
        mRestClientCore.setInsuredVehicleList( vehicles );
    }

    public InsuredVehicle getSelectedVehicle() {

        // When the LiveData is empty (a new instance, or after logout), the selection is recovered
        // by matching the stored selected id against the insured vehicle list. The match is
        // published with postValue, which is applied later on the main thread. Until then getValue
        // stays null and every further call repeats this search, so the found vehicle is returned
        // directly rather than read back from the LiveData.
        if ( this.mSelectedVehicle.getValue() == null ) {
            String selectedId = PortalApiClient.getSelectedVehicleId();

            if ( getInsuredVehiclesList() != null && selectedId != null ) {
                for (InsuredVehicle v : getInsuredVehiclesList() ) {
                    if ( v != null ) {
                        // Ids are compared as strings. A stored id of "42" matches a vehicle whose
                        // policy vehicle unit id is 42, but "042" or " 42" would not. Null entries
                        // in the list are skipped.
                        if ( selectedId != null && selectedId.equals( String.valueOf( v.getPolicyVehicleUnitId() ) ) ) {
                            this.mSelectedVehicle.postValue(v);
                            return v;
                        }
                    }
                }
            }

            // Null when the list or the stored id is missing, or when no vehicle carries the
            // stored id; nothing is posted in that case.
            return null;
        }

        return this.mSelectedVehicle.getValue();
    }

    private void setLiveSelectedVehicle(InsuredVehicle vehicle) {
        // Synchronous setValue, unlike the postValue used in getSelectedVehicle and logout.
        // LiveData throws IllegalStateException when this runs off the main thread, so
        // setSelectedVehicle must be called on the main thread whenever the vehicle changes.
        this.mSelectedVehicle.setValue(vehicle);
    }

    public void setSelectedVehicle(InsuredVehicle vehicle) {
        // The vehicle is dereferenced at once, so a null argument throws NullPointerException
        // before anything is stored. The id, friendly name and unit type are persisted before the
        // LiveData changes, so getSelectedVehicleId already returns the new id when observers are
        // notified.
        this.selectInsuredVehicle(String.valueOf(vehicle.getPolicyVehicleUnitId()), vehicle.getFriendlyName(), vehicle.getUnitType());

        // Identity comparison: passing the very object already held skips setValue, so observers
        // are not notified again. An equal but distinct object still triggers a notification.
        if (vehicle != this.mSelectedVehicle.getValue())
            this.setLiveSelectedVehicle(vehicle);

        // SDHelper is only told about the selection when the vehicle is a SmartDrive one and
        // userHasAllPermissionsGranted is true; otherwise selection only updates preferences and
        // the LiveData. SDHelper is built with the statically held application context.
        if (vehicle.isSmartDriveVehicle() && vehicle.userHasAllPermissionsGranted()) {
            SDHelper sdh = new SDHelper(sAppContext);
            sdh.smartDriveVehicleSelected(vehicle);
        }

    }

    /**
     * Persists only. It does not touch the LiveData or SDHelper, so getSelectedVehicle keeps
     * returning the previously held vehicle until setSelectedVehicle or logout changes it.
     */
    public void selectInsuredVehicle( String id, String friendlyName, String unitType ) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        prefs.storeInsuredVehicle(id, friendlyName, unitType);
    }

    public boolean isUserLoggedIn() {
        return isUserLoggedIn( true );
    }

    /**
     * checkSDLib is forwarded to the core; the no-argument overload passes true.
     */
    public boolean isUserLoggedIn( boolean checkSDLib ) {
        return mRestClientCore.isLoggedIn( checkSDLib );
    }

    public void logout() {
        // postValue lets logout run on any thread, but observers only see null once the main
        // thread runs the post. A setSelectedVehicle made on the main thread before that point is
        // overwritten by this null.
        mSelectedVehicle.postValue(null);
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        prefs.clearLoginData();
    }

    /**
     * Authenticate an existing user with a username and password
     * @param username - Username of the user
     * @param password - Password of the user
     * @param callback - Callback listener
     */
    public void standardAuth( String username, String password, @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {
        mRestClientCore.standardAuth( username, password, callback );
    }

    /**
     * Register a new user with provided username and password credentials.
     * @param username - Username to set for the user
     * @param password - Password to set for the user
     * @param callback - Callback listener
     */
    public void register( String username, String password, @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {

        User user = new User( username, password );
        // The body carries the device id derived from the configured app id, as do
        // pushNotificationConfig and activatePlaceRule.
        user.DeviceId = getDeviceId();

        // Formats the current moment in GMT with a literal Z appended, giving a UTC timestamp to
        // the second. Without setTimeZone the digits would be local time while still ending in Z.
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone( TimeZone.getTimeZone("GMT"));
        user.TermsAndConditionsAcceptance = sdf.format( new Date() );

        // Placeholder contact values
        Contacts contact = new Contacts();
        contact.email = " ";
        contact.phone = " ";
        user.ContactPerson = contact;

        mRestClientCore.register( user, callback );
    }

    /**
     * Register a user with an auto activation code received in an email
     * @param activationCode - A automatically available activation code or invite code
     * @param callback       - Callback listener
     */
    public void autoRegister( String activationCode, @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {

        RegistrationUser user = new RegistrationUser();
        user.DeviceId = getDeviceId();

        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone( TimeZone.getTimeZone("GMT"));

        // Two separate Date instances are used, so the two stamps can differ by one second when
        // the clock crosses a second boundary between the calls.
        user.TermsAndConditionsAcceptedOn = sdf.format( new Date() );
        user.SpamAcceptedOn = sdf.format( new Date() );

        mRestClientCore.autoRegister( user, activationCode, callback );
    }

    /**
     * Get a registration invite for a user given an invitation code
     * @param invitationCode - The invitation code
     * @param callback       - Callback listener
     */
    public void getRegistrationInvite( String invitationCode, @NonNull final ServiceCallback<ServiceResponse<RegistrationInvite>> callback ) {

        // Wraps the caller's callback. On success, the invite's contact names are stored in
        // preferences before the caller is told, so a caller reading getFirstName or getLastName
        // inside its onResult already sees them. Failed responses are forwarded unchanged. The
        // contact's name field is stored as the last name, which is how requestUnit reads it back.
        ServiceCallback<ServiceResponse<RegistrationInvite>> localCallback =
                new ServiceCallback<ServiceResponse<RegistrationInvite>>() {
                    @Override
                    public void onResult(ServiceResponse<RegistrationInvite> response) {
                        if ( response.isSuccessful() ) {
                            PreferencesHelper prefs = PreferencesHelper.getInstance();
                            Contacts contacts = response.getResult().getContactPerson();
                            if ( contacts != null ) {
                                prefs.storeFirstName( contacts.firstName );
                                prefs.storeLastName( contacts.name );
                            }
                        }
                        callback.onResult(response);
                    }
        };

        mRestClientCore.getRegistrationInvite( invitationCode, localCallback );
    }

    /**
     * Get a registration invite for a user given an invitation code and mobile phone secret
     * @param invitationCode - Invitation code
     * @param secret         - Mobile phone secret
     * @param callback       - Callback listener
     */
    public void getRegistrationInvite( String invitationCode, String secret, @NonNull final ServiceCallback<ServiceResponse<RegistrationInvite>> callback ) {

        // Same wrapping as the single-argument overload, for an invite looked up with the secret
        // as well.
        ServiceCallback<ServiceResponse<RegistrationInvite>> localCallback =
                new ServiceCallback<ServiceResponse<RegistrationInvite>>() {
                    @Override
                    public void onResult(ServiceResponse<RegistrationInvite> response) {
                        if ( response.isSuccessful() ) {
                            PreferencesHelper prefs = PreferencesHelper.getInstance();
                            Contacts contacts = response.getResult().getContactPerson();
                            if ( contacts != null ) {
                                prefs.storeFirstName( contacts.firstName );
                                prefs.storeLastName( contacts.name );
                            }
                        }
                        callback.onResult(response);
                    }
                };

        mRestClientCore.getRegistrationInvite( invitationCode, secret, localCallback );
    }

    /**
     * Register user with provided user name and mobile phone secret.
     * @param username - Username of the user
     * @param secret   - Mobile phone secret
     * @param callback - Callback listener
     */
    public void registerWithInvitation( String username, String secret, @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {

        // Same GMT timestamp format as register; both acceptance fields are stamped with the time
        // of this call.
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone( TimeZone.getTimeZone("GMT"));

        RegisterWithInvitationBody registerBody = new RegisterWithInvitationBody();
        registerBody.UserName = username;
        registerBody.Secret = secret;
        registerBody.TermsAndConditionsAcceptedOn = sdf.format( new Date() );
        registerBody.SpamAcceptedOn = sdf.format( new Date() );

        mRestClientCore.registerWithInvitation( registerBody, callback );
    }

    /**
     * Register user with provided user name, user details, and mobile phone secret.
     * @param registrationBody - User details
     * @param callback         - Callback listener
     */
    public void heritageRegistration( RegistrationBody registrationBody,
                                                                  @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {
        mRestClientCore.heritageRegistration( registrationBody, callback );
    }

    /**
     * Get the trial status of the current user.
     * @param refresh  - Refresh if needed
     * @param callback - Callback listener
     */
    public void getTrialStatus( boolean refresh, @NonNull final ServiceCallback<ServiceResponse<?>> callback ) {
        // Sends the stored selected vehicle id as a string without parsing it, so no
        // NumberFormatException can arise here.
        mRestClientCore.getTrialStatus( getSelectedVehicleId(), refresh, callback );
    }

    /**
     * Update the user's contact information.
     * @param name     - User name
     * @param surname  - User surname
     * @param email    - User email address
     * @param phone    - User phone number
     * @param address  - User address
     * @param callback - Callback listener
     */
    public void updateUserContactInformation(String name, String surname, String email, String phone, String address, @NonNull final ServiceCallback<ServiceResponse<?>> callback) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        UserContactInformation userContact = new UserContactInformation();
        // An empty or null name falls back to the stored first name, and when that is also missing
        // the field becomes an empty string, so Name and Surname are never null in the body.
        // Email, phone and address are sent exactly as given, null included.
        userContact.Name = TextUtils.isEmpty( name ) ? prefs.getFirstName() : name;
        if (userContact.Name == null)
            userContact.Name = "";

        userContact.Surname = TextUtils.isEmpty( surname ) ? prefs.getLastName() : surname;
        if (userContact.Surname == null)
            userContact.Surname = "";

        userContact.Email = email;
        userContact.Phone = phone;
        userContact.Address = address;

        // The selected vehicle id from preferences is parsed as a long. A null or non-numeric
        // value throws NumberFormatException here, before any request is made. The same holds for
        // every method in this class that parses getSelectedVehicleId.
        mRestClientCore.updateUserContactInformation( Long.parseLong( prefs.getSelectedVehicleId() ), prefs.getUserId(), userContact, callback );
    }

    /**
     * Update the user's contact information.
     * @param userContact  - The new user contact information
     * @param callback     - Callback listener
     */
    public void updateUserContactInformation(@NonNull UserContactInformation userContact, @NonNull final ServiceCallback<ServiceResponse<?>> callback) {
        // Routes through the field-by-field overload, so the same fallbacks apply: an empty Name
        // or Surname in the object is replaced by the stored value. The object passed in is not
        // itself sent.
        updateUserContactInformation( userContact.Name, userContact.Surname, userContact.Email, userContact.Phone, userContact.Address, callback );
    }

    /**
     * Get the user id
     * @return User id
     */
    public int getUserId() {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        return prefs.getUserId();
    }

    /**
     * Get the user account group id
     * @return User account group id
     */
    public int getUserAccountGroupId() {
        return PreferencesHelper.getInstance().getUserAccountGroupId();
    }

    /**
     * Get the time when access token must refresh, in millis.
     * @return Token refresh date
     */
    public long getTokenRefreshDate() {
        return PreferencesHelper.getInstance().getTokenRefreshDate();
    }

    /**
     * Get the email of the current user
     * @return User email
     */
    public String getEmail() {
        return PreferencesHelper.getInstance().getEmail();
    }

    /**
     * Get the user currency code
     * @return User currency code
     */
    @Nullable
    public String getUserCurrencyCode() {  return PreferencesHelper.getInstance().getCurrencyCode(); }

    /**
     * Request a new unit.
     *
     * @param email                  - The email to which the quote should be sent
     * @param zipCode                - The zip code of the destination where the unit should be sent
     * @param city                   - The city of the destination where the unit should be sent
     * @param address                - The street level address of the delivery destination
     * @param additionalInstructions - Any instructions for delivery
     * @param callback               - Callback listener
     */
    public void requestUnit( String email, String zipCode, String city, String address, String additionalInstructions, @NonNull final ServiceCallback<ServiceResponse<RequestUnitResult>> callback ) {

        PreferencesHelper prefs = PreferencesHelper.getInstance();
        RequestUnitBody body = new RequestUnitBody();
        Contacts c = new Contacts();
        // The contact type is always "Person" and the country always "FR", whatever the address;
        // the other address fields come straight from the arguments.
        c.type = "Person";
        c.firstName = prefs.getFirstName();
        c.name = prefs.getLastName();
        // A missing stored last name becomes an empty string, while the first name is sent as
        // stored, possibly null.
        if ( c.name == null )
            c.name = "";
        c.country = "FR";
        c.zipCode = zipCode;
        c.city = city;
        c.address = address;
        c.email = email;

        body.ContactPerson = c;
        body.Notes = additionalInstructions;

        mRestClientCore.requestUnit( Long.parseLong( prefs.getSelectedVehicleId()) , body, callback );
    }

    /**
     * Will send a request to get the delivery address data
     * @param callback - Callback listener
     */
    public void getDeliveryAddress(@NonNull final ServiceCallback<ServiceResponse<ODataResponse<PolicyVehicleUnits>>> callback) {
        mRestClientCore.getDeliveryAddress( callback );
    }

    /**
     * Return the current SmartDrive unit device to SmartDrive.
     * @param contacts - Contact information for returning the unit
     * @param callback - Callback listener
     */
    public void returnUnit( Contacts contacts, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        RequestUnitBody body = new RequestUnitBody();
        // The agreement is always marked accepted; callers cannot send false.
        body.AgreementAccepted = true;
        body.ContactPerson = contacts;

        mRestClientCore.returnUnit( Long.parseLong( prefs.getSelectedVehicleId() ), body, callback );
    }

    /**
     * Returns the tenant setting holding the vehicle tracking URL for the current user.
     * @param callback - Callback listener
     */
    public void getTrackingUrl(@NonNull final ServiceCallback<ServiceResponse<TenantSetting>> callback) {
        mRestClientCore.getTrackingUrl( callback );
    }

    /**
     * Request assistance as either Roadside or General.
     * @param requestType - The type of assistance requested (roadside / general)
     * @param body        - The body of the message (email)
     * @param callback    - Callback listener
     */
    public void requestAssistance( String requestType, @NonNull RequestAssistanceBody body, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.requestAssistance( requestType, body, callback );
    }

    /**
     * Retrieves the MACIF settings
     * @param callback  - Callback listener
     */
    public void getMacifSettings(@NonNull final ServiceCallback<ServiceResponse<MacifSettings>> callback) {
        mRestClientCore.getMacifSettings( callback );
    }

    /**
     * Get the current user.
     * @param callback  - Callback listener
     */
    public void getUser( @NonNull final ServiceCallback<ServiceResponse<InsuredPerson>> callback ) {
        mRestClientCore.getUser( callback );
    }

    /**
     * Gets dashboard statistics for score, benchmark, events, and total driving duration for the time period of the current date minus 7 days. The score
     * and benchmark is the average for the time period.
     *
     * @param accessGroupId - The access group id
     * @param callback      - Callback listener
     */
    public void getDashboardStats( String accessGroupId, @NonNull final ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        DateTime now = DateTime.now();
        // The start is local midnight seven days back and the end is the current moment, so the
        // window covers seven full days plus today so far. Example: called at 15:00, it spans 7
        // days and 15 hours.
        DateTime startDate = now.minusDays(7).withTimeAtStartOfDay();

        mRestClientCore.getDashboardStats( startDate, now, accessGroupId, callback );
    }

    /**
     * Gets dashboard statistics for score, benchmark, events, and total driving duration for the time period of the current date minus 7 days. The score
     * and benchmark is the average for the time period.
     *
     * @param callback      - Callback listener
     */
    public void getDashboardStats(@NonNull final ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        // Forwards the stored selected vehicle id string as the access group id.
        getDashboardStats( getSelectedVehicleId(), callback);
    }

    /**
     * Retrieve the available data and settings about a vehicle.
     * @param callback - Callback listener
     */
    public void getVehicleDetails( @NonNull final ServiceCallback<ServiceResponse<VehicleDetails>> callback ) {
        mRestClientCore.getVehicleDetails( callback );
    }

    /**
     * Retrieves the current odometer readings for the Policy Vehicle Unit.
     *
     * @param callback - Callback listener
     */
    public void getOdometer( @NonNull final ServiceCallback<ServiceResponse<Odometer>> callback ) {
        mRestClientCore.getOdometer( callback );
    }

    /**
     * Retrieve all events required to display a complete overview for the last N days of the current vehicle.
     *
     * @param daysToFetch - DaysToFetch: The number of days in the past to get getEvents for
     * @param daysOffset  - DaysOffset: This number is subtracted from the calculation of the last date - useful for calling this method for a more older datetime range
     * @param callback    - Callback listener
     */
    public void getEvents( int daysToFetch, int daysOffset, @NonNull final ServiceCallback<ServiceResponse<EntityList<Event>>> callback ) {
        // Only the start is rounded to midnight; the end keeps the current clock time. Example at
        // 15:00 with daysToFetch 3 and daysOffset 0: from midnight three days ago until now. With
        // daysOffset 2, the end is two days ago at 15:00 and the start is midnight five days ago.
        // Zero for both gives today from midnight until now, and negative values move the window
        // forward.
        DateTime endDate = DateTime.now().minusDays(daysOffset);
        DateTime startDate = endDate.minusDays(daysToFetch).withTimeAtStartOfDay();

        mRestClientCore.getEvents( startDate, endDate, callback );
    }

    /**
     * Retrieve the Driving Summary for the authenticated user for the given DateRangeSpan.
     *
     * @param dateRangeSpan   - The DateRangeSpan to use when determining the time period
     * @param daysToFetch     - DaysToFetch - The number of days in the past to get getEvents for
     * @param includeEvents   - Whether to include events along with the driving Summary
     * @param includeTrip     - Whether to include trip information along with the driving Summary
     * @param callback        - Callback listener
     */
    public void getDrivingSummary( DateRangeSpan dateRangeSpan, int daysToFetch, boolean includeEvents, boolean includeTrip, @NonNull final ServiceCallback<ServiceResponse<DrivingSummary>> callback ) {
        // Only a reference date is computed here: now minus daysToFetch, keeping the current clock
        // time. Null start and end leave the range to the span.
        DateTime date = DateTime.now().minusDays(daysToFetch);
        mRestClientCore.getDrivingSummary( dateRangeSpan, date, null, null, includeEvents, includeTrip, callback );
    }

    /**
     * Retrieve the Driving Summary for the authenticated user for a custom date range.
     *
     * @param startDate       - The start date
     * @param endDate         - The end date
     * @param daysToFetch     - DaysToFetch - The number of days in the past to get getEvents for
     * @param includeEvents   - Whether to include events along with the driving Summary
     * @param includeTrip     - Whether to include trip information along with the driving Summary
     * @param callback        - Callback listener
     */
    public void getDrivingSummary( DateTime startDate, DateTime endDate, int daysToFetch, boolean includeEvents, boolean includeTrip, @NonNull final ServiceCallback<ServiceResponse<DrivingSummary>> callback) {
        // The span is forced to Custom so that startDate and endDate apply. The reference date is
        // still computed from daysToFetch and sent alongside them.
        DateTime date = DateTime.now().minusDays(daysToFetch);
        mRestClientCore.getDrivingSummary( DateRangeSpan.Custom, date, startDate, endDate, includeEvents, includeTrip , callback );
    }

    /**
     * Get a set of ScoreListItems.
     *
     * @param interval        - The interval to use when determining the trip score list item
     * @param startDate       - The start date
     * @param endDate         - The end date
     * @param includeEvents   - Whether to include events along with the ScoreListItems
     * @param includeTrip     - Whether to include trip information along with the ScoreListItems
     * @param includeDetails  - Whether to include details information along with the ScoreListItems
     * @param callback        - Callback listener
     */
    public void getScoreList( ScoreInterval interval, DateTime startDate, DateTime endDate, boolean includeEvents, boolean includeTrip, boolean includeDetails,
                              @NonNull final ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback ) {
        mRestClientCore.getScoreList( interval, startDate, endDate, includeEvents, includeTrip, includeDetails , callback );
    }

    /**
     * Get a set of ScoreListItems.
     *
     * @param dateRangeSpan  - The DateRangeSpan to use when determining the time period
     * @param interval       - The interval to use when determining the trip score list item
     * @param daysToFetch    - The number of days in the past to get getEvents for
     * @param includeEvents  - Whether to include events along with the ScoreListItems
     * @param includeTrip    - Whether to include trip information along with the ScoreListItems
     * @param includeDetails - Whether to include details information along with the ScoreListItems
     * @param callback       - Callback listener
     */
    public void getScoreList( DateRangeSpan dateRangeSpan, ScoreInterval interval, int daysToFetch, boolean includeEvents, boolean includeTrip, boolean includeDetails,
                              @NonNull final ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback ) {
        // The reference date is now minus daysToFetch at the current clock time, not midnight.
        DateTime date = DateTime.now().minusDays(daysToFetch);
        mRestClientCore.getScoreList( dateRangeSpan, interval, date, includeEvents, includeTrip, includeDetails , callback );
    }

    /**
     * Retrieve an entire collection of driving feedback.
     *
     * @param dateRangeSpan  - The DateRangeSpan to use when determining the time period
     * @param includeEvents  - Whether to include events along with the driving Feedback
     * @param includeDetails - Whether to include details information along with the driving Feedback
     * @param callback       - Callback listener
     */
    public void getFeedback( DateRangeSpan dateRangeSpan, boolean includeEvents, boolean includeDetails,
                             @NonNull final ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback ) {
        // Null start and end, so the span alone selects the period.
        mRestClientCore.getFeedback( dateRangeSpan, null, null, includeEvents, includeDetails, callback );
    }

    /**
     * Retrieve an entire collection of driving feedback.
     *
     * @param startDate      - The start date
     * @param endDate        - The end date
     * @param includeEvents  - Whether to include events along with the driving Feedback
     * @param includeDetails - Whether to include details information along with the driving Feedback
     * @param callback       - Callback listener
     */
    public void getFeedback( DateTime startDate, DateTime endDate, boolean includeEvents, boolean includeDetails,
                             @NonNull final ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback ) {
        // Forcing Custom makes the explicit dates apply.
        mRestClientCore.getFeedback( DateRangeSpan.Custom, startDate, endDate, includeEvents, includeDetails, callback );
    }

    /**
     * Retrieve an entire collection of analytics expressions.
     *
     * @param startDate      - The start date
     * @param endDate        - The end date
     * @param includeEvents  - Whether to include events along with the analytics expressions
     * @param includeDetails - Whether to include details information along with the analytics expressions
     * @param callback       - Callback listener
     */
    public void getExpressions( DateTime startDate, DateTime endDate, boolean includeEvents, boolean includeDetails,
                                @NonNull final ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> callback ) {
        mRestClientCore.getExpressions( startDate, endDate, includeEvents, includeDetails, callback );
    }

    /**
     * Get the last known position for the current vehicle
     * @param callback - Callback listener
     */
    public void getSelectedVehicleLastKnownPosition(@NonNull final ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        mRestClientCore.getLastKnownPosition(callback);
    }

    /**
     * Get the last known position for the vehicle with provided id
     * @param unitId   - Vehicle unit id
     * @param callback - Callback listener
     */
    public void getVehicleLastKnownPosition(int unitId, @NonNull final ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        // The int unit id is converted to its decimal string, so 42 becomes "42".
        mRestClientCore.getLastKnownPosition(String.valueOf(unitId), callback);
    }

    /**
     * Get any notifications for the current vehicle, for example, new firmware is ready.
     * @param callback - Callback listener
     */
    public void getNotifications( @NonNull final ServiceCallback<ServiceResponse<List<Notification>>> callback ) {
        mRestClientCore.getNotifications(callback);
    }

    /**
     * Get any active notifications for the current vehicle, for example, new firmware is ready.
     * @param callback - Callback listener
     */
    public void getActiveNotifications(@NonNull final ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        mRestClientCore.getActiveNotifications(callback);
    }

    /**
     * Get any important notifications for the current vehicle, for example, new firmware is ready.
     * @param callback - Callback listener
     */
    public void getImportantNotifications(@NonNull final ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        mRestClientCore.getImportantNotifications(callback);
    }

    /**
     * Get DTC history data
     * @param callback - Callback listener
     */
    public void getDtcHistoryData(@NonNull final ServiceCallback<ServiceResponse<DtcResponse>> callback) {
        mRestClientCore.getDtcHistoryData(callback);
    }

    /**
     * Get service jobs by status
     * @param status   - Service job status
     * @param callback - Callback listener
     */
    public void getServiceJobsByStatus( ServiceJob.Status status, @NonNull final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getServiceJobsByStatus(status, callback);
    }

    /**
     * Get upcoming service jobs for user
     * @param callback - Callback listener
     */
    public void getUpcomingServiceJobsForUser( @NonNull final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getUpcomingServiceJobsForUser(callback);
    }

    /**
     * Get upcoming service jobs for the current vehicle
     * @param callback - Callback listener
     */
    public void getUpcomingServiceJobsForVehicle( @NonNull final ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getUpcomingServiceJobsForVehicle(callback);
    }

    /**
     * Get a service job
     * @param jobId - The job id
     * @param callback - Callback listener
     */
    public void getServiceJob(int jobId, @NonNull final ServiceCallback<ServiceResponse<ServiceJob>> callback) {
        mRestClientCore.getServiceJob(jobId, callback);
    }

    /**
     * Get a list of quotes for a service job
     * @param jobId - The job id
     * @param latitude - Latitude
     * @param longitude - Longitude
     * @param callback - Callback listener
     */
    public void getQuotes(int jobId, double latitude, double longitude, @NonNull final ServiceCallback<ServiceResponse<List<WorkshopQuote>>> callback) {
        mRestClientCore.getQuotes(jobId, latitude, longitude, callback);
    }

    /**
     * Get quote details for a job
     * @param jobId - The job id
     * @param quoteId - The quote id
     * @param callback - Callback listener
     */
    public void getQuote(int jobId, int quoteId, @NonNull final ServiceCallback<ServiceResponse<QuoteDetails>> callback) {
        mRestClientCore.getQuote(jobId, quoteId, callback);
    }

    /**
     * Return trips with events for a current active subscription. Starting from "StartDate" until the "EndDate"
     * @param startDate        - Start date of the date range of interest
     * @param endDate          - End date of the date range of interest
     * @param includeDetails   - Include route
     * @param includeScores    - Include driving scores
     * @param callback         - Callback listener
     */
    public void getTripsWithEvents(DateTime startDate, DateTime endDate, boolean includeDetails, boolean includeScores, @NonNull final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // Events are always requested here; getLightTrips sends false for the same flag.
        mRestClientCore.getTrips(startDate, endDate, true, includeDetails, includeScores, callback);
    }

    /**
     * Return trip data for a current active subscription. Starting from "StartDate" until the "EndDate". Responses here does not include events.
     * @param startDate        - Start date of the date range of interest
     * @param endDate          - End date of the date range of interest
     * @param includeDetails   - Include route
     * @param includeScores    - Include driving scores
     * @param callback         - Callback listener
     */
    public void getLightTrips(DateTime startDate, DateTime endDate, boolean includeDetails, boolean includeScores, @NonNull final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // Unlike getTripsWithEvents, the start is moved to 00:00 of its own day in its own time
        // zone, while endDate is used as given. Example: a start of 14:30 becomes 00:00 of that
        // day.
        DateTime modStartDate = startDate.withTime(0, 0, 0, 0);
        mRestClientCore.getTrips(modStartDate, endDate, false, includeDetails, includeScores, callback);
    }

    /**
     * Return all trip data for a given date and vehicle.
     * The range runs from 00:00 of the date to 00:00 of the next day.
     * @param date      - Date to use when determining the date range of interest
     * @param unit      - The associated vehicle of the trips of interest
     * @param callback  - Callback listener
     */
    public void getLightTrips(DateTime date, String unit, @NonNull final ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // The range is one calendar day in the date's own time zone, from 00:00 to 00:00 of the
        // next day. plusDays keeps the wall-clock time, so on a daylight-saving change day the
        // range is 23 or 25 hours long rather than 24.
        DateTime modStartDate = date.withTime(0, 0, 0, 0);
        DateTime modEndDate = modStartDate.plusDays(1);

        mRestClientCore.getLightTrips(modStartDate, modEndDate, unit, false, true, callback);
    }

    /**
     * Return all trip data for a given date and vehicle as a plain response.
     * The range runs from 00:00 of the date to 00:00 of the next day.
     * @param date      - Date to use when determining the date range of interest
     * @param unit      - The associated vehicle of the trips of interest
     * @param callback  - Callback listener
     */
    public void getPlainLightTrips(DateTime date, String unit, @NonNull final ServiceCallback<ServiceResponse<Object>> callback) {
        // Same one-day window as getLightTrips with a date and unit; only the response type
        // differs.
        DateTime modStartDate = date.withTime(0, 0, 0, 0);
        DateTime modEndDate = modStartDate.plusDays(1);

        mRestClientCore.getPlainLightTrips(modStartDate, modEndDate, unit, false, true, callback);
    }

    /**
     * Get the sent trip by access group id
     * @param tripIdentifier - The trip indentifier
     * @param accessGroupId  - The trip access group id
     * @param callback       - Callback listener
     */
    public void getSentTrip( String tripIdentifier, int accessGroupId, @NonNull final ServiceCallback<ServiceResponse<String>> callback ) {
        mRestClientCore.getSentTrip( tripIdentifier, accessGroupId, callback );
    }

    /**
     * Get a list of push notifications of the selected vehicle.
     * @param filter   - Filter used to construct filter part of OData query
     * @param top      - Number of records to return
     * @param callback - Callback listener
     */
    public void getPushNotifications(List<Integer> filter, int top, @NonNull final ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {
        // When no vehicle can be resolved, only a log line is written and the callback is never
        // invoked, so callers must not wait on it. getSelectedVehicle is called twice; until its
        // postValue lands, both calls repeat the lookup but return the same vehicle.
        if (getSelectedVehicle() != null)
            mRestClientCore.getPushNotifications(getSelectedVehicle().getPolicyId(), filter, top, callback);
        else
            Timber.i("Cannot execute getPushNotifications API call as getSelectedVehicle is null!");
    }

    /**
     * Get a list of push notifications of the selected vehicle.
     * @param filter    - Filter used to construct filter part of OData query
     * @param callback - Callback listener
     */
    public void getPushNotifications(List<Integer> filter, @NonNull final ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {
        // -1 is forwarded as top when the caller gives no record count.
        getPushNotifications(filter,-1, callback);
    }

    /**
     * Get the details of given push notification
     * @param notificationId - Id of the notification
     * @param callback       - Callback listener
     */
    public void getPushNotificationDetails(int notificationId, @NonNull final ServiceCallback<ServiceResponse<NotificationDetails>> callback) {
        mRestClientCore.getPushNotificationDetails(notificationId, callback);
    }

    /**
     * Request a reset of the password for a given user name.
     * The reset code is then used to call resetPasswordWithCode.
     * @param userName - Name of the user
     * @param callback - Callback listener
     */
    public void resetPassword ( String userName, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.resetPassword(userName, callback);
    }

    /**
     * Update password without knowing the current password
     * @param code                 - Reset code retrieved by calling the ResetPassword endpoint
     * @param newPassword          - New password
     * @param callback             - Callback listener
     */
    public void resetPasswordWithCode ( String code, String newPassword, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        PasswordResetWithCode resetWithCode = new PasswordResetWithCode();
        resetWithCode.ResetCode = code;
        resetWithCode.NewPassword = newPassword;
        // The confirmation is set to the new password itself, so the two always match in the
        // request.
        resetWithCode.ConfirmPassword = newPassword;
        mRestClientCore.resetPasswordWithCode(resetWithCode, callback);
    }

    /**
     * List shared users for the given vehicleId
     * @param vehicleId - Policy Vehicle Unit Id
     * @param callback  - Callback listener
     */
    public void getVehicleUsers ( int vehicleId, @NonNull final ServiceCallback<ServiceResponse<List<VehicleUser>>> callback) {
        mRestClientCore.getVehicleUsers(vehicleId, callback);
    }

    /**
     * Gets all accepted shared for the current user.
     * @param callback  - Callback listener
     */
    public void getAcceptedSharesForCurrentUser ( @NonNull final ServiceCallback<ServiceResponse<ODataResponse<AcceptedShare>>> callback) {
        mRestClientCore.getAcceptedSharesForCurrentUser(callback);
    }

    /**
     * Gets all active accepted shared for the current user.
     * @param callback  - Callback listener
     */
    public void getActiveAcceptedShares (@NonNull final ServiceCallback<ServiceResponse<List<AcceptedShare>>> callback) {
        mRestClientCore.getActiveAcceptedShares(callback);
    }

    /**
     * Get a Collection of BadgeDto for current user from gamification service.
     * @param allowFeedback - Allow giving feedback
     * @param callback      - Callback listener
     */
    public void getBadges (boolean allowFeedback, @NonNull final ServiceCallback<ServiceResponse<List<Badge>>> callback) {
        mRestClientCore.getBadges(allowFeedback, callback);
    }

    /**
     * Get achievements for current user from gamification service.
     * @param allowFeedback - Allow giving feedback
     * @param callback      - Callback listener
     */
    public void getAllBadges (boolean allowFeedback, @NonNull final ServiceCallback<ServiceResponse<List<Rule>>> callback) {
        mRestClientCore.getAllBadges(allowFeedback, callback);
    }

    /**
     * Get current balance from gamification economy service.
     * @param vehicleId - Policy Vehicle Unit Id
     * @param callback  - Callback listener
     */
    public void getCurrencyAmount (int vehicleId, @NonNull final ServiceCallback<ServiceResponse<String>> callback) {
        mRestClientCore.getCurrencyAmount(vehicleId, callback);
    }

    /**
     * Retrieve the current balance of the authenticated user.
     *
     * @param callback - Callback listener
     * @return An error message if no vehicle is selected, otherwise null
     */
    @Nullable
    public String getCurrencyAmount(@NonNull final ServiceCallback<ServiceResponse<String>> callback) {
        // Returns the message instead of calling the callback when no vehicle is selected, so the
        // callback fires only when this returns null. The message comes from the static context,
        // which exists only after init or reconfigure.
        InsuredVehicle vehicle = getSelectedVehicle();

        if (vehicle != null)
            getCurrencyAmount(vehicle.getPolicyVehicleUnitId(), callback);
        else
            return getContext().getString(R.string.msg_no_selected_vehicle);
        return null;
    }

    /**
     * Get the subscription challenges from gamification programme service.
     * @param vehicleId - Policy Vehicle Unit Id
     * @param callback  - Callback listener
     */
    public void getSubscriptionChallenges(int vehicleId, @NonNull final ServiceCallback<ServiceResponse<List<Challenge>>> callback) {
        mRestClientCore.getSubscriptionChallenges(vehicleId, callback);
    }

    /**
     * Retrieve the SmartDrive Experience information such as current score, level, and timeframe for the current user.
     *
     * @param vehicleId - Policy Vehicle Unit Id
     * @param callback  - Callback listener
     */
    public void getExperienceData(int vehicleId, @NonNull final ServiceCallback<ServiceResponse<Experience>> callback) {
        mRestClientCore.getExperience(vehicleId, callback);
    }

    /**
     * Retrieve the SmartDrive Experience information such as current score, level, and timeframe for the current user.
     *
     * @param callback - Callback listener
     * @return An error message if no vehicle is selected, otherwise null
     */
    @Nullable
    public String getExperienceData(@NonNull final ServiceCallback<ServiceResponse<Experience>> callback) {
        // Same contract as getCurrencyAmount with a callback only: a message means no request was
        // sent, and null means the callback will report.
        InsuredVehicle vehicle = getSelectedVehicle();

        if (vehicle != null)
            getExperienceData(vehicle.getPolicyVehicleUnitId(), callback);
        else
            return getContext().getString(R.string.msg_no_selected_vehicle);
        return null;
    }

    /**
     * GET GZone player information, such as current round and game-specific equipment and powers
     * @param callback  - Callback listener
     */
    public void getGZonePlayer( @NonNull final ServiceCallback<ServiceResponse<GZonePlayer>> callback ) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric selected id. It
        // also throws for an id beyond the int range, which the Long-based calls in this class
        // accept. The same applies to the other GZone calls below.
        mRestClientCore.getGZonePlayer( Integer.parseInt( getSelectedVehicleId() ), callback );
    }

    /**
     * GET GZone experience levels information
     * @param callback  - Callback listener
     */
    public void getGZoneExperienceLevels(@NonNull final ServiceCallback<ServiceResponse<List<GZoneExperienceLevel>>> callback ) {
        mRestClientCore.getGZoneExperienceLevels( callback );
    }

    /**
     * GET GZone games information
     * @param callback  - Callback listener
     */
    public void getGZoneGames( @NonNull final ServiceCallback<ServiceResponse<List<GZoneGame>>> callback ) {
        mRestClientCore.getGZoneGames( Integer.parseInt( getSelectedVehicleId() ), callback  );
    }

    /**
     * GET GZone round information
     * @param callback  - Callback listener
     */
    public void getGZoneRounds( @NonNull final ServiceCallback<ServiceResponse<List<GZoneRound>>> callback ) {
        mRestClientCore.getGZoneRounds( Integer.parseInt( getSelectedVehicleId() ), callback  );
    }

    /**
     * GET GZone transactions information
     * @param callback  - Callback listener
     */
    public void getGZoneTransactions( @NonNull final ServiceCallback<ServiceResponse<List<GZoneTransaction>>> callback ) {
        mRestClientCore.getGZoneTransactions( Integer.parseInt( getSelectedVehicleId() ), callback  );
    }

    /**
     * GET GZone image
     * @param fileName  - GZone image name
     * @param height    - GZone image height
     * @param callback  - Callback listener
     */
    public void getGZoneImage ( String fileName, Integer height, @NonNull final ServiceCallback<ServiceResponse<ResponseBody>> callback ) {
        mRestClientCore.getGZoneImage( fileName, height, callback );
    }

    /**
     * Return the URL of a GZone image.
     * @param fileName  - GZone image name
     * @param height    - GZone image height
     */
    public String getGZoneImageUrl ( String fileName, Integer height ) {
        return mRestClientCore.getGZoneImageUrl( fileName, height );
    }

    /**
     * Set action performed on push notification sent to user.
     * @param actionId - Action id specified in firebase notification
     * @param callback - Callback listener
     */
    public void setActionPerformed( int actionId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.setActionPerformed( actionId, callback );
    }

    /**
     * Book selected job with specified slot.
     * @param jobId - Job id
     * @param slotId - Slot id
     * @param callback - Callback listener
     */
    public void bookServiceJob( int jobId, int slotId, String preferredServiceWorkShopId, String voucherNr, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.bookServiceJob( jobId, slotId, preferredServiceWorkShopId, voucherNr, callback );
    }

    /**
     * Finish selected job with provided job id
     * @param jobId - Job id
     * @param callback - Callback listener
     */
    public void finishServiceJob( int jobId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.finishServiceJob( jobId, callback );
    }

    /**
     * Cancel active service job booking
     * @param jobId - Job id
     * @param callback - Callback listener
     */
    public void cancelServiceJobBooking (int jobId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.cancelServiceJobBooking( jobId, callback );
    }

    /**
     * Cancel upcoming service job
     * @param jobId    - Job id
     * @param callback - Callback listener
     */
    public void cancelUpcomingServiceJob(int jobId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.cancelUpcomingServiceJob( jobId, callback );
    }

    /**
     * Update selected job data
     * @param jobId       - Job id
     * @param description - Description of service job
     * @param mileage     - Service job mileage
     * @param cost        - Service job cost
     * @param callback    - Callback listener
     */
    public void updateServiceJobActuals( int jobId, String description, Integer mileage, Float cost, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.updateServiceJobActuals( jobId, description, mileage, cost, callback );
    }

    /**
     * Update selected job rating
     * @param jobId    - Job id
     * @param rating   - Service job rating
     * @param callback - Callback listener
     */
    public void updateServiceJobRating( int jobId, float rating, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.updateServiceJobRating( jobId, rating, callback );
    }

    /**
     * Update unit details
     * @param unitDetails - Unit details
     * @param callback    - Callback listener
     */
    public void updateVehicleDetails( VehicleDetails unitDetails, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.updateVehicleDetails( unitDetails, callback );
    }

    /**
     * Posts push notification config data
     * @param firebaseSettings - Firebase settings data
     * @param callback         - Callback listener
     */
    public void pushNotificationConfig( String firebaseSettings, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        String deviceId = getDeviceId();
        mRestClientCore.pushNotificationConfig( deviceId, firebaseSettings, callback );
    }

    /**
     * Change the users password.
     * @param oldPassword     - User's old password
     * @param newPassword     - User's new password
     * @param passwordConfirm - Confirmation of the new password
     * @param callback        - Callback listener
     */
    public void changePassword( String oldPassword, String newPassword, String passwordConfirm, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.changePassword( oldPassword, newPassword, passwordConfirm, callback );
    }

    /**
     * Change the user password, using the stored password as the old one.
     * @param newPassword - New password
     * @param callback    - Callback listener
     */
    public void changePassword( String newPassword, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // The old password is taken from preferences, so this only succeeds while the stored
        // password is current. The new password doubles as its own confirmation.
        String oldPassword = prefs.getPassword();
        changePassword( oldPassword, newPassword, newPassword, callback );
    }

    /**
     * Generate a sharing code, valid for 7 days
     * @param email    - The email address of the person you wish to share with
     * @param callback - Callback listener
     */
    public void requestSharingCode( String email, @NonNull final ServiceCallback<ServiceResponse<SharingCode>> callback ) {
        // Expiry is exactly seven days from the current moment, time of day included, not the end
        // of the seventh day.
        DateTime invalidAfter = DateTime.now().plusDays( 7 );
        mRestClientCore.requestSharingCode( email, invalidAfter, callback);
    }

    /**
     * Share a vehicle
     * @param inviteId     - Invitation identifier
     * @param sharingCode  - Sharing code
     * @param callback     - Callback listener
     */
    public void linkWithShare( int inviteId, String sharingCode, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.linkWithShare( inviteId, sharingCode, callback);
    }

    /**
     * Stop sharing an already shared vehicle.
     * @param unitId   - The unit id
     * @param username - The shared account user name (email)
     * @param callback - Callback listener
     */
    public void revokeUserAccessToVehicle(int unitId, String username, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.revokeUserAccessToVehicle( unitId, username, callback);
    }

    /**
     * For a shared user, remove the subscription from this unit.
     * @param subscriptionId - The subscription to be removed
     * @param callback       - Callback listener
     */
    public void removeSubscriptionForUser(int subscriptionId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.removeSubscriptionForUser( subscriptionId, callback);
    }

    /**
     * Approve participation in a contest
     * @param contestId     - Id of the contest in which the user wishes to participate
     * @param participantId - The participant Id
     * @param callback      - Callback listener
     */
    public void approveParticipation( int contestId, int participantId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.approveParticipation( contestId, participantId, callback );
    }

    /**
     * Cancel participation in a contest.
     * @param contestId     - Id of the contest in which the user participates
     * @param participantId - User id
     * @param callback      - Callback listener
     */
    public void cancelParticipation( int contestId, int participantId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.cancelParticipation( contestId, participantId, callback );
    }

    /**
     * Get beacons
     * @param callback - Callback listener
     */
    public void getBeacons( @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.getBeacons( callback );
    }

    /**
     *
     * Save beacon
     * @param beaconId    - Beacon ID
     * @param unitId      - Unit ID
     * @param accessId    - Access ID
     * @param status      - Status
     * @param callback    - Callback listener
     */
    public void saveBeacon(String beaconId, int unitId, int accessId, String status, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.saveBeacon( beaconId, unitId, accessId, status, callback );
    }

    /**
     * Removes beacon
     * @param beaconId    - Beacon ID
     * @param unitId      - Unit ID
     * @param accessId    - Access ID
     * @param callback    - Callback listener
     */
    public void removeBeacon( String beaconId, int unitId, int accessId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.removeBeacon( beaconId, unitId, accessId, callback );
    }

    /**
     * Get recording beacon
     * @param unitId      - Unit Id
     * @param callback    - Callback listener
     */
    public void getRecordingBeacon( int unitId, @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.getRecordingBeacon( unitId, callback );
    }

    /**
     * Remove recording beacon
     * @param unitId      - Unit ID
     * @param beaconId    - Beacon ID
     * @param accessId    - Access ID
     * @param userId      - User ID
     * @param callback    - Callback listener
     */
    public void removeRecordingBeacon( int unitId, String beaconId, int accessId, int userId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.removeRecordingBeacon( unitId, beaconId, accessId, userId, callback );
    }

    /**
     * Set recording beacon
     * @param unitId      - Unit ID
     * @param beaconId    - Beacon ID
     * @param accessId    - Access ID
     * @param userId      - User ID
     * @param callback    - Callback listener
     */
    public void setRecordingBeacon( int unitId, String beaconId, int accessId, int userId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.setRecordingBeacon( unitId, beaconId, accessId, userId, callback );
    }

    /**
     * Get user activities
     * @param callback  - Callback listener
     */
    public void getUserActivities( @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.getUserActivities( callback );
    }

    /**
     * Add user activity
     * @param userActivity - User activity
     * @param callback     - Callback listener
     */
    public void addUserActivity( String userActivity, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.addUserActivity( userActivity, callback );
    }

    /**
     * Remove user activity
     * @param userActivity - User activity
     * @param callback     - Callback listener
     */
    public void removeUserActivity( String userActivity, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.removeUserActivity( userActivity, callback );
    }

    /**
     * Rename user activity
     * @param userActivity - User activity
     * @param callback     - Callback listener
     */
    public void renameUserActivity( String userActivity, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.renameUserActivity( userActivity, callback );
    }

    /**
     * Update battery status of accessory beacon
     * @param deviceType          - Device type
     * @param policyVehicleUnitId - Policy vehicle unit ID
     * @param identity            - Beacon identity
     * @param deviceKey           - Device key
     * @param state               - Battery state
     * @param callback            - Callback listener
     */
    public void updateBeaconBatteryStatus( String deviceType, int policyVehicleUnitId, int identity, String deviceKey, String state, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.updateBeaconBatteryStatus( deviceType, policyVehicleUnitId, identity, deviceKey, state, callback );
    }

    /**
     * Resets the started buffered trip data.
     * @param bufferedTripParameters - Buffered trip params
     * @param callback               - Callback listener
     */
    public void resetTrip( BufferedTripParameters bufferedTripParameters, @NonNull final ServiceCallback<ServiceResponse<BufferedTripResetResponse>> callback ) {
        mRestClientCore.resetTrip( bufferedTripParameters, callback );
    }

    /**
     * Confirms the started buffered trip data.
     * @param bufferedTripParameters - Buffered trip params
     * @param callback               - Callback listener
     */
    public void confirmTrip( BufferedTripParameters bufferedTripParameters, @NonNull final ServiceCallback<ServiceResponse<BufferedTripConfirmResponse>> callback ) {
        mRestClientCore.confirmTrip( bufferedTripParameters, callback );
    }

    /**
     * Send batch with trip data
     * @param tripData - Data to send
     * @param callback - Callback listener
     */
    public void sendBatchWithTripData( String tripData, @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.sendBatchWithTripData( tripData, callback );
    }

    /**
     * Get the dynamic core configuration by name
     * @param configName - Name of the configuration
     * @param version - Version of the configuration needed
     * @param callback - Callback listener
     */
    public void getConfig( String configName, int version, @NonNull final ServiceCallback<ServiceResponse<String>> callback ) {
        mRestClientCore.getConfig( configName, version, callback );
    }

    /**
     * Creates a new user place.
     * @param place    - User place object
     * @param callback - Callback listener
     */
    public void createUserPlace( @NonNull UserPlace place, @NonNull final ServiceCallback<ServiceResponse<UserPlace>> callback ) {
        mRestClientCore.createUserPlace( place, callback );
    }

    /**
     * Get all the user places for the currently selected vehicle.
     * @param callback - Callback listener
     */
    public void getUserPlaces( @NonNull final ServiceCallback<ServiceResponse<List<UserPlace>>> callback ) {
        mRestClientCore.getUserPlaces( Long.parseLong( getSelectedVehicleId() ), callback );
    }

    /**
     * Get the user places without filtering by vehicle.
     * @param callback - Callback listener
     */
    public void getManagedUserPlaces( @NonNull final ServiceCallback<ServiceResponse<List<UserPlace>>> callback ) {
        // A null vehicle id, so the places are not limited to one vehicle.
        mRestClientCore.getUserPlaces( null, callback );
    }

    /**
     * Get a single user place.
     * @param placeId  - Place id to get
     * @param callback - Callback listener
     */
    public void getUserPlace( long placeId, @NonNull final ServiceCallback<ServiceResponse<UserPlace>> callback ) {
        mRestClientCore.getUserPlace( placeId, callback );
    }

    /**
     * Updates an already existing user place.
     * @param place    - User place object
     * @param placeId  - Place id to be edited
     * @param callback - Callback listener
     */
    public void updateUserPlace( @NonNull UserPlace place, long placeId, @NonNull final ServiceCallback<ServiceResponse<UserPlace>> callback ) {
        mRestClientCore.updateUserPlace( place, placeId, callback );
    }

    /**
     * Deletes a user place.
     * @param placeId  - Id of place to be deleted
     * @param callback - Callback listener
     */
    public void deleteUserPlace( long placeId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.deleteUserPlace( placeId, callback );
    }

    /**
     * Creates a new place rule. The events type is chosen from the rule's vehicle.
     * @param placeRule - Place rule to create
     * @param callback  - Callback listener
     */
    public void createPlaceRule( @NonNull PlaceRule placeRule, @NonNull final ServiceCallback<ServiceResponse<PlaceRule>> callback ) {
        // Sets the events type from the insured vehicle whose unit id matches the rule: "Geofence"
        // for a SmartDrive vehicle, "All" otherwise. With no match, the rule's existing eventsType
        // is sent untouched; if several vehicles share the id, the last one wins. A null list
        // also leaves eventsType untouched. The rule object
        // passed in is modified, not copied.
        List<InsuredVehicle> vehicles = getInsuredVehiclesList();
        if (vehicles != null) {
            for (InsuredVehicle vehicle : vehicles) {
                if (vehicle.getPolicyVehicleUnitId() == placeRule.policyVehicleUnitId)
                    placeRule.eventsType = vehicle.isSmartDriveVehicle() ? "Geofence" : "All";
            }
        }
        mRestClientCore.createPlaceRule( placeRule, callback );
    }

    /**
     * Gets place rules for the currently selected vehicle.
     * @param callback - Callback listener
     */
    public void getPlaceRules( @NonNull final ServiceCallback<ServiceResponse<List<PlaceRule>>> callback ) {
        // The first argument is null; only the selected vehicle id narrows the result.
        mRestClientCore.getPlaceRules( null, Long.parseLong( getSelectedVehicleId() ), callback );
    }

    /**
     * Gets all place rules for user.
     * @param callback - Callback listener
     */
    public void getManagedPlaceRules( @NonNull final ServiceCallback<ServiceResponse<List<PlaceRule>>> callback ) {
        // Both filters are null, giving every place rule of the user.
        mRestClientCore.getPlaceRules( null, null, callback );
    }

    /**
     * Get a single place rule.
     * @param ruleId   - Id of rule to get
     * @param callback - Callback listener
     */
    public void getPlaceRule( long ruleId, @NonNull final ServiceCallback<ServiceResponse<PlaceRule>> callback ) {
        mRestClientCore.getPlaceRule( ruleId, callback );
    }

    /**
     * Updates a place rule.
     * @param placeRule - Object of type PlaceRule which will be updated
     * @param ruleId    - Id of rule to be updated
     * @param callback  - Callback listener
     */
    public void updatePlaceRule( @NonNull PlaceRule placeRule, long ruleId, @NonNull final ServiceCallback<ServiceResponse<PlaceRule>> callback ) {
        mRestClientCore.updatePlaceRule( placeRule, ruleId, callback );
    }

    /**
     * Deletes a place rule.
     * @param ruleId   - Id of rule to be deleted
     * @param callback - Callback listener
     */
    public void deletePlaceRule( long ruleId, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.deletePlaceRule( ruleId, callback );
    }

    /**
     * Gets a list of rule activations for a rule.
     * @param ruleId   - Id of place rule for which rule activations are requested
     * @param callback - Callback listener
     */
    public void getRuleActivations( long ruleId, @NonNull final ServiceCallback<ServiceResponse<List<RuleActivation>>> callback ) {
        mRestClientCore.getRuleActivations( ruleId, callback );
    }

    /**
     * Create a rule activation on this device.
     * @param ruleId   - Place rule id to activate
     * @param timeStamp - The timestamp of activation. Optional.
     * @param callback - Callback listener
     */
    public void activatePlaceRule( long ruleId, String timeStamp, @NonNull final ServiceCallback<ServiceResponse<RuleActivation>> callback  ) {
        // The rule is activated for this device's id; timeStamp may be null.
        mRestClientCore.activatePlaceRule( ruleId, getDeviceId(), timeStamp, callback );
    }

    /**
     * GET rule's effective status on related devices.
     * @param ruleId   - Place rule id
     * @param callback - Callback listener
     */
    public void getRuleEffectiveStatus(long ruleId, @NonNull final ServiceCallback<ServiceResponse<RuleEffectiveStatus>> callback ) {
        mRestClientCore.getRuleEffectiveStatus( ruleId, callback );
    }

    /**
     * GET user's agreements and actions
     * @param actionPerformed - Action performed
     * @param callback - Callback listener
     */
    public void getAgreements( String actionPerformed, @NonNull final ServiceCallback<ServiceResponse<Agreements>> callback ) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        mRestClientCore.getAgreements( Long.parseLong( prefs.getSelectedVehicleId() ), actionPerformed, callback );
    }

    /**
     * Check whether the user has an avatar
     * @param callback - Callback listener
     */
    public void checkAvatar( @NonNull final ServiceCallback<ServiceResponse<Boolean>> callback ) {
        mRestClientCore.checkAvatar( callback );
    }

    /**
     * POST user's avatar
     * @param file     - Avatar file
     * @param callback - Callback listener
     */
    public void uploadAvatar( File file, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.uploadAvatar( file, callback );
    }

    /**
     * GET user's avatar
     * @param callback - Callback listener
     */
    public void getAvatar( @NonNull final ServiceCallback<ServiceResponse<ResponseBody>> callback ) {
        mRestClientCore.getAvatar( callback );
    }

    /**
     * DELETE user's avatar
     * @param callback - Callback listener
     */
    public void deleteAvatar( @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.deleteAvatar( callback );
    }

    /**
     * POST user's feedback
     * @param senderType - Sender type
     * @param category   - Feedback category
     * @param message    - Feedback message
     * @param callback   - Callback listener
     */
    public void sendAuthorizedUserFeedback( String senderType, String category, String message, @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        // Authorized feedback carries the stored username and an empty email; the unauthorized
        // variant below sends an empty username and the given email.
        mRestClientCore.sendUserFeedback( new UserFeedback( getUserName(), "", senderType, category, message ), callback );
    }

    /**
     * POST and send non-authorized user feedback
     * @param email      - User email
     * @param senderType - Sender type
     * @param category   - Feedback category
     * @param message    - Feedback message
     * @param callback   - Callback listener
     */
    public void sendUnauthorizedUserFeedback( String email, String senderType, String category, String message, @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.sendUserFeedback( new UserFeedback( "", email, senderType, category, message ), callback );
    }

    /**
     * Create a BankID order
     * @param personalNumber - Bank ID number
     * @param callback - Callback listener
     */
    public void createBankIdOrder( String personalNumber, @NonNull final ServiceCallback<ServiceResponse<BankIdOrder>> callback ) {
        mRestClientCore.createBankIdOrder( personalNumber, callback );
    }

    /**
     * Check a BankID order
     * @param orderReference - BankID order reference
     * @param callback - Callback listener
     */
    public void checkBankIdOrder( String orderReference, @NonNull final ServiceCallback<ServiceResponse<BankIdOrder>> callback ) {
        mRestClientCore.checkBankIdOrder( orderReference, callback );
    }

    /**
     * Cancel a BankID order
     * @param orderReference - BankID order reference
     * @param callback - Callback listener
     */
    public void cancelBankIdOrder( String orderReference, @NonNull final ServiceCallback<ServiceResponse<BankIdOrder>> callback ) {
        mRestClientCore.cancelBankIdOrder( orderReference, callback );
    }

    /**
     * Get Restrata Leasing Services
     * @param callback - Callback listener
     */
    public void getRestrataLeasingServices( @NonNull final ServiceCallback<ServiceResponse<List<RestrataLeasingService>>> callback ) {
        // The selected id is passed as a string, unparsed, unlike the fuel calls below.
        mRestClientCore.getRestrataLeasingServices( getSelectedVehicleId(), callback );
    }

    /**
     * GET UpcomingService for vehicle unit id
     * @param callback - Callback listener
     */
    public void getRestrataUpcomingService( @NonNull final ServiceCallback<ServiceResponse<RestrataLeasingService>> callback ) {
        mRestClientCore.getRestrataUpcomingService( getSelectedVehicleId(), callback );
    }

    /**
     * GET RestrataFinance for vehicle unit id
     * @param callback - Callback listener
     */
    public void getRestrataFinance( @NonNull final ServiceCallback<ServiceResponse<RestrataFinance>> callback ) {
        mRestClientCore.getRestrataFinance( getSelectedVehicleId(), callback );
    }

    /**
     * Retrieve information about the fuel configuration for the selected vehicle
     * @param callback - Callback listener
     */
    public void getFuelConfiguration( @NonNull final ServiceCallback<ServiceResponse<FuelConfig>> callback ) {
        mRestClientCore.getFuelConfiguration( Long.parseLong( getSelectedVehicleId() ), callback );
    }

    /**
     * Create the fuel configuration for the selected vehicle
     * @param fuelTankCapacity - The maximum size of the tank
     * @param fuelType         - The numeric ID of the type of fuel that the vehicle runs on
     * @param callback         - Callback listener
     */
    public void createFuelConfiguration( float fuelTankCapacity, int fuelType, @NonNull final ServiceCallback<ServiceResponse<FuelConfig>> callback ) {
        mRestClientCore.createFuelConfiguration( Long.parseLong( getSelectedVehicleId() ), fuelTankCapacity, fuelType, callback );
    }

    /**
     * Retrieves a list of fuel entries for the selected vehicle
     * @param start - Date represents a starting point of the desired fuel entry range
     * @param end  -  Date represents the end of the desired fuel entry range
     * @param callback - Callback listener
     */
    public void getFuelEntries( DateTime start, DateTime end, @NonNull final ServiceCallback<ServiceResponse<List<FuelEntry>>> callback ) {
        mRestClientCore.getFuelEntries( Long.parseLong( getSelectedVehicleId() ), start, end, callback );
    }

    /**
     * Adds fuel entry to the selected vehicle
     * @param odometer - Local odometer reading
     * @param fuelVolume - Amount of fuel added
     * @param fuelType - The numeric ID of the type of fuel that the vehicle runs on
     * @param station - Optional station name where the fuel was bought
     * @param note - Optional note for the entry
     * @param isFullTank - True if the tank is full after the entry
     * @param entryDateTime - Optional entry datetime
     * @param callback - Callback listener
     */
    public void addFuelEntry( int odometer, float fuelVolume, int fuelType, String station, String note, boolean isFullTank, DateTime entryDateTime, @NonNull final ServiceCallback<ServiceResponse<FuelEntry>> callback ) {
        mRestClientCore.addFuelEntry( Long.parseLong( getSelectedVehicleId() ), odometer, fuelVolume, fuelType, station, note, isFullTank, entryDateTime, callback );
    }

    /**
     * Updates the fuel entry that has already been added
     * @param fuelEntry - FuelEntry object that is being updated
     * @param callback - Callback listener
     */
    public void updateFuelEntry( FuelEntry fuelEntry, @NonNull final ServiceCallback<ServiceResponse<FuelEntry>> callback ) {
        mRestClientCore.updateFuelEntry( fuelEntry, callback );
    }

    /**
     * Deletes the existing fuel entry
     * @param fuelEntryId - Fuel entry internal reference value
     * @param callback - Callback listener
     */
    public void deleteFuelEntry( long fuelEntryId, @NonNull final ServiceCallback<ServiceResponse<FuelEntry>> callback ) {
        mRestClientCore.deleteFuelEntry( fuelEntryId, callback );
    }

    /**
     * Retrieves a list of fuel summaries for selected vehicle
     * @param start - Date represents a starting point of the desired fuel summaries range
     * @param end - Date represents the end of the desired fuel summaries range
     * @param callback - Callback listener
     */
    public void getFuelSummaries( DateTime start, DateTime end, @NonNull final ServiceCallback<ServiceResponse<List<FuelSummary>>> callback ) {
        mRestClientCore.getFuelSummaries( Long.parseLong( getSelectedVehicleId() ), start, end, callback );
    }

    /**
     * Change is business trip true or false
     * @param tripId        - Trip identifier
     * @param isBusinessTrip - Trip can be business or not
     * @param callback      - Callback listener
     */
    public void setIsBusinessTrip( Integer tripId, Boolean isBusinessTrip, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.setIsBusinessTrip( tripId, isBusinessTrip, callback );
    }

    /**
     * GET user account information
     * @param callback - Callback listener
     */
    public void getUserAccount ( @NonNull final ServiceCallback<ServiceResponse<Account>> callback ) {
        mRestClientCore.getUserAccount( callback );
    }

    /**
     * GET image recognition sessions
     * @param callback - Callback listener
     */
    public void getSentSessions ( @NonNull final ServiceCallback<ServiceResponse<SentSessionsResult>> callback ) {
        mRestClientCore.getSentSessions( callback );
    }

    public void storeUserAccountGroupId( int accountGroupId ) {
        PreferencesHelper.getInstance().storeUserAccountGroupId( accountGroupId );
    }

    /**
     * Stores time when access token must refresh, in millis.
     * @param refreshDate The refresh date as saved by PreferencesHelper
     */
    public void storeTokenRefreshDate( long refreshDate ) {
        PreferencesHelper.getInstance().storeTokenRefreshDate( refreshDate );
    }

    /**
     * Create image recognition session
     * @param accessGroupId Access group id
     * @param callback      - Callback listener
     */
    public void createImageRecognitionSession ( int accessGroupId, @NonNull final ServiceCallback<ServiceResponse<Session>> callback ) {
        // The request body is a single AccessGroupId entry.
        HashMap<String, Integer> map = new HashMap<>();
        map.put( "AccessGroupId", accessGroupId );
        mRestClientCore.createImageRecognitionSession( map, callback );
    }

    /**
     * Start processing session images on server
     * @param sessionIdentifier Local session identifier
     * @param callback          - Callback listener
     */
    public void startProcessingSessionImagesOnServer ( String sessionIdentifier, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.startProcessingSessionImagesOnServer( sessionIdentifier, callback );
    }

    /**
     * Linking beacon to current user
     * @param policyVehicleUnitId - Unit id
     * @param beacon              - Accessory beacon
     * @param callback            - Callback listener
     */
    public void linkAccessoryBeacon( int policyVehicleUnitId, AccessoryBeacon beacon, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {
        mRestClientCore.linkAccessoryBeacon( policyVehicleUnitId, beacon, callback );
    }

    /**
     * Retrieves the accessory beacon for selected vehicle unit
     * @param unitId         - Unit id
     * @param isDetailsRequested - 1. Details
     * @param isHistoryRequested - 2. History
     * @param callback           - Callback listener
     */
    public void getAccessoryBeacon ( int unitId, boolean isDetailsRequested, boolean isHistoryRequested, @NonNull final ServiceCallback<ServiceResponse<AccessoryBeacon>> callback ) {
        mRestClientCore.getAccessoryBeacon( unitId, isDetailsRequested, isHistoryRequested, callback );
    }

    /**
     * The latest beacon firmware's description (HardwareRevision, Manufacturer, FirmwareRevision,
     * FirmwareRevisionTimestamp), then its zip by FirmwareRevision
     * @param callback - Callback listener
     */
    public void getLatestFirmware( @NonNull final ServiceCallback<ServiceResponse<Object>> callback ) {
        mRestClientCore.getLatestFirmware( callback );
    }

    public void getFirmwareFile( String revision, @NonNull final ServiceCallback<ServiceResponse<ResponseBody>> callback ) {
        mRestClientCore.getFirmwareFile( revision, callback );
    }

    /**
     * Send a picture to recognition service
     * @param sessionId           Local session identifier
     * @param detectedVehicleSide String representing short code for the detected vehicle side
     * @param userVehicleSide     String representing short code for the vehicle side selected by the user
     * @param confidence          Confidence level for detected vehicle side
     * @param file                Image file that needs to be sent
     * @param callback            - Callback listener
     */
    public void sendImageRecognitionPicture( String sessionId, String detectedVehicleSide, String userVehicleSide, String confidence, File file, @NonNull final ServiceCallback<ServiceResponse<Void>> callback ) {

        HashMap<String, String> headers = new HashMap<>();
        // Session metadata travels as X-IMS request headers, not in the multipart body. The image
        // type header is always VehicleExterior.
        headers.put("X-IMS-DetectedVehicleSide", detectedVehicleSide);
        headers.put("X-IMS-DetectedVehicleSideConfidence", confidence);
        headers.put("X-IMS-UserSpecifiedVehicleSide", userVehicleSide);
        headers.put("X-IMS-VehicleImageType", "VehicleExterior");

        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create( MediaType.parse("image/*"), file));

        mRestClientCore.sendImageRecognitionPicture( sessionId, body, headers, callback);
    }

    /**
     * Sending zipped images
     * @param sessionId           Local session identifier
     * @param file                Zip file that needs to be sent
     * @param callback            - Callback listener
     */
    public void sendZipFileProactively( String sessionId, File file, @NonNull final ServiceCallback<ServiceResponse<Void>> callback  ) {
        MultipartBody.Part body = MultipartBody.Part.createFormData( "userfile", file.getName(), RequestBody.create( MediaType.parse("multipart/form-data"), file));
        mRestClientCore.sendZipFileProactively( sessionId, body, callback );
    }

    /**
     * Requests assistance for the selected vehicle, using its policy customer's contacts and its license plate.
     * @param callback            - Callback listener
     */
    public void requestAssistance ( @NonNull final ServiceCallback<ServiceResponse<AssistanceSession>> callback ) {

        // When no vehicle is selected, only a log line is written and the callback is never
        // invoked.
        InsuredVehicle iv = getSelectedVehicle();
        if( iv == null )
            Timber.i("Cannot execute requestAssistance API call as get selectedVehicle is null!");
        else {
            Vehicle v = iv.getVehicle();
            PolicyCustomer policyCustomer = iv.getPolicyCustomer();

            String firstName = null, lastName = null, phoneNumber = null;
            Contacts contacts;
            // Names and phone stay null when the policy customer or its contacts are missing, and
            // the request is still sent. The mobile number is preferred; the general phone is used
            // only when the mobile is null, so an empty mobile string is still sent.
            if( policyCustomer != null && ( contacts = iv.getPolicyCustomer().getContacts() ) != null ) {
                firstName = contacts.firstName;
                lastName = contacts.name;
                phoneNumber = contacts.mobilePhone != null? contacts.mobilePhone : contacts.phone;
            }

            // The license plate stays null when the insured vehicle has no vehicle object.
            String vehicleRegistration = null;
            if( v != null ){
                vehicleRegistration = v.getLicensePlate();
            }

            mRestClientCore.requestAssistance ( firstName, lastName, phoneNumber, vehicleRegistration, callback);
        }
    }

    /**
     * Returns details for a given assistance session.
     * @param sessionId - Session identifier
     * @param callback  - Callback listener
     */
    public void getAssistance ( String sessionId, @NonNull ServiceCallback<ServiceResponse<AssistanceSession>> callback ) {
        mRestClientCore.getAssistance ( sessionId, callback );
    }

    /**
     * Complete the automated assistance session.
     * @param sessionId - Session identifier
     * @param callback  - Callback listener
     */
    public void completeAssistance ( String sessionId, @NonNull ServiceCallback<ServiceResponse<CompleteAssistanceResult>> callback ) {
        mRestClientCore.completeAssistance ( sessionId, callback );
    }

    public String getDeviceId ( ) {
        // Derived from the app id of the configuration this instance was built with, so it follows
        // whatever was passed to init or reconfigure.
        return Utils.getDeviceId( mAppId );
    }

    public void authenticateMacif( String personalNumber, String macifLocale, @NonNull ServiceCallback<ServiceResponse<AuthenticationResult>> callback ) {
        mRestClientCore.authenticateMacif( personalNumber, macifLocale, callback );
    }

    public void completeMacifAuthentication( CompleteAuthenticationData data, @NonNull ServiceCallback<ServiceResponse<ExistingUser>> callback ) {
        mRestClientCore.completeMacifAuthentication( data, callback );
    }

}
