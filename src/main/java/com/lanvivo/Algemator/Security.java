/*
 * Keeps enum-keyed string values in memory and persists them as one encrypted string in a private
 * SharedPreferences file. reloadTuples must run first. It captures the Context and editor,
 * decrypts the stored string, checks the fixed prefix and parses the entries. Before that call,
 * save returns early, so setValueForID only changes memory. Each setValueForID rewrites the whole
 * list as prefix plus ID:value pairs joined by &&, encrypted through CryptoUtils. Typed getters
 * parse the stored text, and list values are Java-serialized and Base64-encoded.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

public class Security {

    /**
     * The constant's name itself is written to storage, so renaming a constant leaves its stored
     * entry unmatched by stringToID on reload.
     */
    public enum ValueID {
        DEMO_PHASE_INITED, //true, false
        TRIAL_SOLUTIONS_LEFT,
        BOUGHT_PACKAGES, //List with / seperator
        HISTORY_NORMAL,
        HISTORY_VECTOR2D,
        HISTORY_VECTOR3D,
        HISTORY_POINT2D,
        HISTORY_POINT3D,
        HISTORY_STRAIGHT2D,
        HISTORY_STRAIGHT3D,
        HISTORY_PARAMETERPLAIN,
        HISTORY_COORDINATEPLAIN,
        HISTORY_NORMALPLAIN,
        HISTORY_HESSIANNORMALPLAIN,
        CUSTOM_DIFF_DISPLAY,
        CUSTOM_DET_DISPLAY,
        DO_WE_HAVE_NUTELLA, //true, false
        LAST_TIME_I_CHECKED_IF_THERE_IS_ANY_NUTELLA,
        CARING_IS_WHAT, //Long as String
        LIFE_IMPROVED, //Long as String
        PUT_IN_THE_WORK_NOW_WE_HERE, //Long as String
        I_ALREADY_HAD_CHOCOLATE, //true, false
        I_STARTED_A_FIRE, //true, false
        ME_LIKEY_A_LOT
    }

    public static Security sharedInstance = new Security();

    /**
     * The _regex variants go to String.split; ':' and '&&' have no special regex meaning, so both
     * match literally. Values must not contain either separator or they split into extra parts on
     * reload.
     */
    public final String key_value_seperator = ":";
    public final String key_value_seperator_regex = ":";
    public final String tuple_seperator = "&&";
    public final String tuple_seperator_regex = "&&";

    public final String preferences_name = "SecuredPreferences";
    public final String preferences_storage_key = "secure_preferences";

    public Context context = null;

    /**
     * Insertion-ordered entries, at most one per ID, because setValueForID updates an existing
     * entry before appending.
     */
    public ArrayList<SecuredTuple> tuples = new ArrayList<SecuredTuple>();

    /**
     * Set on the first reloadTuples call even when nothing is stored, so later calls with
     * shouldPreventMultipleReloading true return at once.
     */
    public boolean inited = false;

    public SharedPreferences preferences = null;
    public SharedPreferences.Editor editor = null;

    public Security() {}

    /**
     * Empty storage or a missing prefix returns early and leaves the current tuples as they are;
     * otherwise tuples is replaced. Parts without exactly two pieces are skipped, e.g. 'A:b:c',
     * and so is 'A:', because split drops trailing empty strings, so an empty value comes back as
     * the default.
     */
    public void reloadTuples(Context context, boolean shouldPreventMultipleReloading) {

        if (shouldPreventMultipleReloading && inited) return;
        inited = true;

        this.context = context;

        preferences = context.getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
        editor = preferences.edit();

        String secure_value = "";
        try {
            secure_value = preferences.getString(preferences_storage_key, "");
            if (secure_value.isEmpty()) {
                return;
            }
            secure_value = CryptoUtils.decrypt(secure_value);
        } catch (Exception e) {
            // A failed decrypt becomes empty text, which then fails the prefix check.
            secure_value = "";
        }

        String uniqueID = this.getUniqueID();
        if (!secure_value.startsWith(uniqueID)) return;
        secure_value = secure_value.substring(uniqueID.length());

        ArrayList<SecuredTuple> parsedTuples = new ArrayList<SecuredTuple>();

        for (String part : secure_value.split(this.tuple_seperator_regex)) {

            String[] tuple = part.split(this.key_value_seperator_regex);
            if (tuple.length != 2) continue;

            ValueID id = stringToID(tuple[0]);
            if (id == null) continue;

            parsedTuples.add(new SecuredTuple(id, tuple[1]));
        }

        tuples = parsedTuples;
    }

    /**
     * Writes e.g. prefix + 'DEMO_PHASE_INITED:true&&I_STARTED_A_FIRE:true', encrypts it and
     * commits synchronously; an encryption failure is only printed.
     */
    private void save() {

        if (context == null || preferences == null || editor == null) return;

        String uniqueID = this.getUniqueID();
        String string = uniqueID;
        for (int i = 0; i < tuples.size(); i++) {
            string = string + idToString(tuples.get(i).getId()) + this.key_value_seperator + tuples.get(i).getValue() + (i == tuples.size() - 1 ? "" : this.tuple_seperator);
        }

        try {
            string = CryptoUtils.encrypt(string);
            editor.putString(this.preferences_storage_key, string);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is returned for most IDs without an entry, which lets the typed getters use their own
     * fallback.
     */
    public String getValueForID (ValueID id) {
        if (tuples == null) return null;

        for (SecuredTuple tuple : tuples) {
            if (tuple.getId() == id) {
                return tuple.getValue();
            }
        }

        return this.getDefaultValueForId(id);
    }

    public void setValueForID (ValueID id, String value) {
        if (tuples == null) return;

        boolean tupleExists = false;

        for (SecuredTuple tuple : tuples) {
            if (tuple.getId() == id) {
                tuple.setValue(value);
                tupleExists = true;
                break;
            }
        }

        if (!tupleExists) {
            tuples.add(new SecuredTuple(id, value));
        }

        this.save();
    }

    /**
     * A stored non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    public long getLongForID (ValueID id, long elseValue) {
        String value = this.getValueForID(id);

        if (value == null) return elseValue;
        return Long.parseLong(value);
    }

    /**
     * Only 'true' (any case) yields true; any other stored text gives false, not elseValue.
     */
    public boolean getBooleanForID (ValueID id, boolean elseValue) {
        String value = this.getValueForID(id);

        if (value == null) return elseValue;
        return Boolean.parseBoolean(value);
    }

    /**
     * Never returns null: a missing or undeserializable value becomes a new empty list.
     */
    public ArrayList<String> getValueArrayForID (ValueID id) {
        String value = getValueForID(id);

        if (value == null) {
            return new ArrayList<String>();
        }
        else {
            ArrayList<String> list = (ArrayList<String>) fromString(value);
            if (list != null) {
                return list;
            }
            else {
                return new ArrayList<String>();
            }

        }
    }

    /**
     * Base64 output has no ':' or '&', so it fits the tuple format; if serialization fails nothing
     * is stored.
     */
    public void setValueArrayForID (ValueID id, ArrayList<String> values) {

        String string = toString(values);
        if (string != null) {
            setValueForID(id, string);
        }

    }

    /**
     * Fixed prefix of the stored payload; changing it makes reloadTuples ignore everything saved
     * before.
     */
    private String getUniqueID () {

        String devIDShort = "android_id";

        return devIDShort;
    }

    private String getDefaultValueForId (ValueID id) {
        switch (id) {
            case DEMO_PHASE_INITED:
                return "false";
            case TRIAL_SOLUTIONS_LEFT:
                return "";
            case BOUGHT_PACKAGES:
                return "";
            default:
                return null;
        }
    }

    private Object fromString(String s) {
        try {
            byte [] data = Base64.getDecoder().decode( s );
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(  data ) );
            Object o = ois.readObject();
            ois.close();
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    private String toString(Serializable o) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject( o );
            oos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match; unknown names give null so reloadTuples skips them.
     */
    private ValueID stringToID (String str) {
        for (ValueID id : ValueID.values()) {
            if (id.name().equals(str)) {
                return id;
            }
        }
        return null;
    }

    private String idToString (ValueID id) {
        return id.name();
    }



    /**
     * setValueForID changes value in place on the entry held in tuples.
     */
    public class SecuredTuple {

        public ValueID id;
        public String value;

        public SecuredTuple (ValueID id, String value) {
            this.id = id;
            this.value = value;
        }

        public ValueID getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public void setId(ValueID id) {
            this.id = id;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
