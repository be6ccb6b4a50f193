/*
 * Holds settings values: agreement flags, versions and dates, a list of e-mail addresses with one
 * active entry, and switches for autoconnect, language, limited mode and GPS. fromJson and toJson
 * convert all of them to one flat JSON object with a string array for the addresses. The address
 * list is tracked by two fields kept beside it, SettingsEmailsNumber as its length and
 * SettingsEmailsActive as the index of the address copied into SettingsEmail, and the add, change,
 * get, set-active and delete methods rely on those staying consistent.
 */
package lordetro.rpbluetoothcontrol;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPSettings {
    private static final String TAG = "RPSettings";
    private static final boolean mDebugLog = false;
    
    public boolean SettingsUserAgreement = false;
    public boolean SettingsDataAgreement = false;
    public boolean SettingsUserAgreementUploaded = false;
    public boolean SettingsDataAgreementUploaded = false;
    public int SettingsUserAgreementVersion = 0;
    public int SettingsDataAgreementVersion = 0;
    public boolean SettingsDataAgreementSeen = false;
    public long SettingsUserAgreementDate = 0;
    public long SettingsDataAgreementDate = 0;
    public String SettingsEmail = "";
    /**
     * Kept equal to SettingsEmails.size() by addEmail and deleteEmail and used as the upper bound
     * in changeEmail and getEmail; fromJson reads it from its own key, not from the array length.
     */
    public int SettingsEmailsNumber = 0;
    /**
     * Index into SettingsEmails of the address mirrored in SettingsEmail; setActiveMail sets both
     * together.
     */
    public int SettingsEmailsActive = 0;
    public ArrayList<String> SettingsEmails = new ArrayList<>();
    public boolean SettingsAutoconnect = true;
    /**
     * Evaluated when each instance is created, giving the default locale's language code such as
     * "en"; fromJson then replaces it.
     */
    public String SettingsLanguage = Locale.getDefault().getLanguage();
    public boolean SettingsLimited = false;
    public boolean SettingsGPSEnabled = false;
    
    public RPSettings() {
    }
    
    /**
     * Every key is required: each getter throws JSONException if its key is missing or can't be
     * converted, and the exception is printed and rethrown. Addresses are appended in array order,
     * and the two counters are taken as stored without checking them against the list.
     */
    public static RPSettings fromJson(String jsonString) throws JSONException {
        RPSettings newsettings = new RPSettings();
        
        try {
            JSONObject values = new JSONObject(jsonString);
            newsettings.SettingsEmail = values.getString(JSON_KEY_SETTINGS_EMAIL);
            newsettings.SettingsEmailsActive = values.getInt(JSON_KEY_SETTINGS_EMAIL_ACTIVE);
            JSONArray jarray = values.getJSONArray(JSON_KEY_SETTINGS_EMAILS);
            for (int i = 0; i < jarray.length(); i++) {
                newsettings.SettingsEmails.add(jarray.getString(i));
            }
            newsettings.SettingsEmailsNumber = values.getInt(JSON_KEY_SETTINGS_EMAILS_NUMBER);
            newsettings.SettingsAutoconnect = values.getBoolean(JSON_KEY_SETTINGS_AUTOCONNECT);
            newsettings.SettingsLanguage = values.getString(JSON_KEY_SETTINGS_LANGUAGE);
            newsettings.SettingsLimited = values.getBoolean(JSON_KEY_SETTINGS_LIMITED);
            newsettings.SettingsGPSEnabled = values.getBoolean(JSON_KEY_SETTINGS_GPS);
            newsettings.SettingsUserAgreement = values.getBoolean(JSON_KEY_SETTINGS_USER_AGREEMENT);
            newsettings.SettingsUserAgreementDate = values.getLong(JSON_KEY_SETTINGS_USER_AGREEMENT_DATE);
            newsettings.SettingsDataAgreement = values.getBoolean(JSON_KEY_SETTINGS_DATA_AGREEMENT);
            newsettings.SettingsDataAgreementDate = values.getLong(JSON_KEY_SETTINGS_DATA_AGREEMENT_DATE);
            newsettings.SettingsDataAgreementSeen = values.getBoolean(JSON_KEY_SETTINGS_DATA_AGREEMENT_SEEN);
            newsettings.SettingsUserAgreementVersion = values.getInt(JSON_KEY_SETTINGS_USER_AGREEMENT_VERSION);
            newsettings.SettingsDataAgreementVersion = values.getInt(JSON_KEY_SETTINGS_DATA_AGREEMENT_VERSION);
            newsettings.SettingsUserAgreementUploaded = values.getBoolean(JSON_KEY_SETTINGS_USER_AGREEMENT_UPLOADED);
            newsettings.SettingsDataAgreementUploaded = values.getBoolean(JSON_KEY_SETTINGS_DATA_AGREEMENT_UPLOADED);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        
        return newsettings;
    }
    
    /**
     * Returns null rather than throwing if a put fails; addresses go out as a JSON array in list
     * order, with both counters written beside it so fromJson restores them unchanged.
     */
    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(JSON_KEY_SETTINGS_EMAIL, SettingsEmail);
            result.put(JSON_KEY_SETTINGS_EMAIL_ACTIVE, SettingsEmailsActive);
            JSONArray jarray = new JSONArray();
            for (String email : SettingsEmails) {
                jarray.put(email);
            }
            result.put(JSON_KEY_SETTINGS_EMAILS, jarray);
            result.put(JSON_KEY_SETTINGS_EMAILS_NUMBER, SettingsEmailsNumber);
            result.put(JSON_KEY_SETTINGS_AUTOCONNECT, SettingsAutoconnect);
            result.put(JSON_KEY_SETTINGS_LANGUAGE, SettingsLanguage);
            result.put(JSON_KEY_SETTINGS_LIMITED, SettingsLimited);
            result.put(JSON_KEY_SETTINGS_GPS, SettingsGPSEnabled);
            result.put(JSON_KEY_SETTINGS_USER_AGREEMENT, SettingsUserAgreement);
            result.put(JSON_KEY_SETTINGS_USER_AGREEMENT_DATE, SettingsUserAgreementDate);
            result.put(JSON_KEY_SETTINGS_DATA_AGREEMENT, SettingsDataAgreement);
            result.put(JSON_KEY_SETTINGS_DATA_AGREEMENT_DATE, SettingsDataAgreementDate);
            result.put(JSON_KEY_SETTINGS_DATA_AGREEMENT_SEEN, SettingsDataAgreementSeen);
            result.put(JSON_KEY_SETTINGS_USER_AGREEMENT_VERSION, SettingsUserAgreementVersion);
            result.put(JSON_KEY_SETTINGS_DATA_AGREEMENT_VERSION, SettingsDataAgreementVersion);
            result.put(JSON_KEY_SETTINGS_USER_AGREEMENT_UPLOADED, SettingsUserAgreementUploaded);
            result.put(JSON_KEY_SETTINGS_DATA_AGREEMENT_UPLOADED, SettingsDataAgreementUploaded);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }
    
    /**
     * An empty address is ignored and a null one throws NullPointerException from isEmpty;
     * otherwise count and list grow together, e.g. from 2 to 3 with the new address at index 2.
     * Duplicates are not checked.
     */
    public void addEmail(String newEmail) {
        if (!newEmail.isEmpty()) {
            SettingsEmailsNumber++;
            SettingsEmails.add(newEmail);
        }
    }
    
    /**
     * Replaces the address at id in place and keeps the active index. Only the upper bound is
     * checked, so a negative id reaches ArrayList.set, which throws IndexOutOfBoundsException;
     * SettingsEmail keeps its old text until setActiveMail runs.
     */
    public void changeEmail(String newEmail, int id) {
        if (!newEmail.isEmpty() && id < SettingsEmailsNumber) {
            SettingsEmails.set(id, newEmail);
        }
    }

    /**
     * Returns "" for an id at or beyond SettingsEmailsNumber instead of throwing.
     */
    public String getEmail(int id) {
        String email = "";
        if (id < SettingsEmailsNumber) {
            email = SettingsEmails.get(id);
        }
        return email;
    }
    
    /**
     * No bounds check here: an id outside the list makes ArrayList.get throw after
     * SettingsEmailsActive has already been changed.
     */
    public void setActiveMail(int id) {
        SettingsEmailsActive = id;
        SettingsEmail = SettingsEmails.get(SettingsEmailsActive);
    }

    /**
     * Keeps the active index on the same address, or moves it to the first one if the active
     * address was removed. With [a, b, c] and active 2, deleting 0 leaves [b, c] with active 1,
     * still c; with active 1, deleting 1 leaves [a, c] with active 0, a. The count is lowered
     * before remove, so id must be a valid index. Deleting the only address leaves an empty list
     * with active index and SettingsEmail unchanged.
     */
    public void deleteEmail(int id) {
        SettingsEmailsNumber--;
        SettingsEmails.remove(id);
        if (id < SettingsEmailsActive) {
            SettingsEmailsActive--;
        } else if ((id == SettingsEmailsActive) && (SettingsEmails.size() > 0)) {
            setActiveMail(0);
        }
        // Has an effect only when the active index was already past the end before this call,
        // because the branches above keep an in-range index in range.
        if ((SettingsEmailsActive >= SettingsEmails.size()) && (SettingsEmails.size() > 0)) {
            // Set the first mail to active if there are still mails available
            setActiveMail(0);
        }
    }
    
    /**
     * Key names shared by toJson and fromJson; all are required on reading, so renaming one makes
     * JSON written with the old name fail to parse.
     */
    private static final String JSON_KEY_SETTINGS_EMAIL = "settings_SettingsEmail";
    private static final String JSON_KEY_SETTINGS_EMAIL_ACTIVE = "settings_SettingsEmailActive";
    private static final String JSON_KEY_SETTINGS_EMAILS = "settings_SettingsEmails";
    private static final String JSON_KEY_SETTINGS_EMAILS_NUMBER = "settings_SettingsEmailsNumber";
    private static final String JSON_KEY_SETTINGS_AUTOCONNECT = "settings_SettingsAutoconnect";
    private static final String JSON_KEY_SETTINGS_LANGUAGE = "settings_SettingsLanguage";
    private static final String JSON_KEY_SETTINGS_LIMITED = "settings_SettingsLimited";
    private static final String JSON_KEY_SETTINGS_GPS = "settings_SettingsGPS";
    private static final String JSON_KEY_SETTINGS_USER_AGREEMENT = "settings_SettingsUserAgreement";
    private static final String JSON_KEY_SETTINGS_USER_AGREEMENT_DATE = "settings_SettingsUserAgreementDate";
    private static final String JSON_KEY_SETTINGS_USER_AGREEMENT_VERSION = "settings_SettingsUserAgreementVersion";
    private static final String JSON_KEY_SETTINGS_USER_AGREEMENT_UPLOADED = "settings_SettingsUserAgreementUploaded";
    private static final String JSON_KEY_SETTINGS_DATA_AGREEMENT = "settings_SettingsDataAgreement";
    private static final String JSON_KEY_SETTINGS_DATA_AGREEMENT_DATE = "settings_SettingsDataAgreementDate";
    private static final String JSON_KEY_SETTINGS_DATA_AGREEMENT_VERSION = "settings_SettingsDataAgreementVersion";
    private static final String JSON_KEY_SETTINGS_DATA_AGREEMENT_SEEN = "settings_SettingsDataAgreementSeen";
    private static final String JSON_KEY_SETTINGS_DATA_AGREEMENT_UPLOADED = "settings_SettingsDataAgreementUploaded";
    
}
