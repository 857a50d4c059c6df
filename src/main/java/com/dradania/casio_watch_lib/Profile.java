/*
 * Keeps a user's body profile and display-unit choices in one Android SharedPreferences file and
 * serves them to Flutter through receiveMethod, which routes each call name to a getter or setter
 * that replies with a map holding a Success flag. Height and weight are stored in centimetres and
 * kilograms, and the stored unit choices decide how they are converted on the way out (getProfile)
 * and on the way in (setProfile). A stored IsJapan flag overrides the mile, inHg, feet,
 * Fahrenhaupt and weight-unit choices so that metric values pass through unchanged. Every
 * operation needs the application context from CasioWatchLibPlugin; without it the getters and
 * setters report Success false.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Instances hold only constants, and all state lives in the preference file, so any instance,
 * including one built with the public constructor, reads and writes the same values as
 * getInstance().
 */
public class Profile {

    /**
     * Single preference file shared by the profile, the unit choices and the IsJapan flag.
     */
    static final String PREF_NAME = "PROFILE";

    /**
     * Height is stored as a float in centimetres and weight as a float in kilograms, whatever unit
     * the user has chosen.
     */
    static final String KEY_PREF_HEIGHT = "Height";
    static final String KEY_PREF_WEIGHT = "Weight";
    static final String KEY_PREF_IS_FEMALE = "IsFemale";
    static final String KEY_PREF_BIRTH_YEAR = "BirthYear";
    static final String KEY_PREF_BIRTH_MONTH = "BirthMonth";
    static final String KEY_PREF_BIRTH_DAY = "BirthDay";
    static final String KEY_PREF_WEIGHT_UNIT = "WeightUnit";
    static final String KEY_PREF_TARGET_STEPS = "TargetSteps";
    static final String KEY_PREF_TARGET_CALORIES = "TargetCalories";

    /**
     * In Japan mode getUnitType reports the mile, inHg, feet and Fahrenhaupt flags as false
     * whatever is stored, while IsPressure and IsSexagesimal are always read as stored.
     */
    static final String KEY_PREF_IS_JAPAN = "IsJapan";
    static final String KEY_PREF_IS_MILE = "IsMile";
    static final String KEY_PREF_IS_INHG = "IsInHg";
    static final String KEY_PREF_IS_FEET = "IsFeet";
    static final String KEY_PREF_IS_FAHRENHAUPT = "IsFahrenhaupt";
    static final String KEY_PREF_IS_PRESSURE = "IsPressure";
    static final String KEY_PREF_IS_SEXAGESIMAL = "IsSexagesimal";

    // for method channel.
    static final String KEY_MAP_HEIGHT = "Height";
    /**
     * Map keys carry the same strings as the preference keys but are separate constants, so
     * changing one set leaves the other unchanged.
     */
    static final String KEY_MAP_WEIGHT = "Weight";
    static final String KEY_MAP_IS_FEMALE = "IsFemale";
    static final String KEY_MAP_BIRTH_YEAR = "BirthYear";
    static final String KEY_MAP_BIRTH_MONTH = "BirthMonth";
    static final String KEY_MAP_BIRTH_DAY = "BirthDay";
    static final String KEY_MAP_WEIGHT_UNIT = "WeightUnit";

    static final String KEY_MAP_IS_JAPAN = "IsJapan";
    static final String KEY_MAP_IS_MILE = "IsMile";
    static final String KEY_MAP_IS_INHG = "IsInHg";
    static final String KEY_MAP_IS_FEET = "IsFeet";
    static final String KEY_MAP_IS_FAHRENHAUPT = "IsFahrenhaupt";
    static final String KEY_MAP_IS_PRESSURE = "IsPressure";
    static final String KEY_MAP_IS_SEXAGESIMAL = "IsSexagesimal";

    /**
     * Every reply map built in this class carries this key.
     */
    static final String KEY_MAP_SUCCESS = "Success";

    static final String KEY_MAP_TARGET_STEPS = "TargetSteps";
    static final String KEY_MAP_TARGET_CALORIES = "TargetCalories";

    /**
     * Defaults used when nothing is stored; the FEET value goes through inch2cm, so 67 becomes 67
     * × 2.54 = 170.18 cm before it is used as the stored-height default.
     */
    static final double HEIGHT_INITIAL_VALUE_CM = 170.0;
    static final double HEIGHT_INITIAL_VALUE_FEET = 67.0;
    /**
     * The pound and stone defaults become kilograms before use: 143 × 0.45359237 ≈ 64.86 kg and 10
     * × 6.35029318 ≈ 63.50 kg.
     */
    static final double WEIGHT_INITIAL_VALUE_KG = 65.0;
    static final double WEIGHT_INITIAL_VALUE_LB = 143.0;
    static final double WEIGHT_INITIAL_VALUE_ST = 10.0;

    /**
     * Birth date used when none of the date fields has been stored.
     */
    static final int BIRTH_YEAR_INITIAL_VALUE = 1980;
    static final int BIRTH_MONTH_INITIAL_VALUE = 12;
    static final int BIRTH_DAY_INITIAL_VALUE = 25;

    static final int TARGET_STEPS_INITIAL_VALUE = 8000;
    static final int TARGET_CALORIE_INITIAL_VALUE = 2300;

    /**
     * Conversion factors to metric, used by the converters at the end of the class.
     */
    final double ONE_INCH = 2.54; // [cm]
    final double ONE_POUND = 0.45359237;  // [kg]
    final double ONE_STONE = 6.35029318;  // [kg]
    final double ONE_CALORIE = 4.184; // [joule]

    /**
     * Created on the first call of getInstance.
     */
    private static Profile instance = null;

    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    public Profile() {
        // no code.
    }

    /**
     * Dispatches by call name, and each reply is a map carrying "Success". A name not listed here
     * is answered with notImplemented. SetProfile and SetUnitType cast args to a HashMap and throw
     * ClassCastException if it is anything else.
     */
    public void receiveMethod(String call, Object args, MethodChannel.Result result) {
        if (call.equals("GetProfile")) {
            result.success(getProfile());
        } else if (call.equals("SetProfile")) {
            HashMap<String, Object> argsMap = (HashMap<String, Object>) args;
            result.success(setProfile(argsMap));
        } else if (call.equals("GetUnitType")) {
            result.success(getUnitType());
        } else if (call.equals("SetUnitType")) {
            HashMap<String, Object> argsMap = (HashMap<String, Object>) args;
            result.success(SetUnitType(argsMap));
        } else if (call.equals("IsJapan")) {
            // Success is always true here, even with no context, because isJapan then falls back
            // to false.
            boolean isJapan = isJapan();

            HashMap<String, Object> map = new HashMap<>();
            map.put(KEY_MAP_IS_JAPAN, isJapan);
            map.put(KEY_MAP_SUCCESS, true);

            result.success(map);
        } else {
            // Lets the Flutter side see that the call name is unknown rather than receiving an
            // empty map.
            result.notImplemented();
        }

    }

    /**
     * Reads the unit choices first so the stored metric values can be shown in the chosen units.
     * With no context or preferences the reply holds only Success false.
     */
    private HashMap<String, Object> getProfile() {
        HashMap<String, Object> unitType = getUnitType();

        HashMap<String, Object> profile = new HashMap<>();

        boolean success = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            boolean isJapan = isJapan();

            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                success = true;

                // Feet is ignored in Japan mode, and a missing entry counts as false.
                boolean idFeet = false;
                if (!isJapan) {
                    Boolean b = (Boolean) unitType.get(KEY_MAP_IS_FEET);
                    if (b != null) {
                        idFeet = b;
                    }
                }
                float height;
                // The default is picked in centimetres to match storage, then converted back: in
                // feet mode 170.18 cm / 2.54 gives 67.0 again.
                height = pref.getFloat(KEY_PREF_HEIGHT, (float)(idFeet ? inch2cm(HEIGHT_INITIAL_VALUE_FEET) : HEIGHT_INITIAL_VALUE_CM));
                profile.put(KEY_MAP_HEIGHT, idFeet ? (float)(cm2inch((double)height)) : height);

                // 0 means kilograms and 1 pounds, and any other value takes the stone branch
                // below. Japan mode keeps it at 0.
                int weightUnit = 0;
                if (!isJapan) {
                    Integer i = (Integer) unitType.get(KEY_MAP_WEIGHT_UNIT);
                    if (i != null) {
                        weightUnit = i;
                    }
                }
                // As with height, the default is held in kilograms: with unit 1 it is 64.86 kg,
                // which the next step turns back into 143 lb.
                float weightPref = pref.getFloat(KEY_PREF_WEIGHT, (float)(weightUnit == 0 ? WEIGHT_INITIAL_VALUE_KG :
                        weightUnit == 1 ? pound2kg(WEIGHT_INITIAL_VALUE_LB) :
                                stone2kg(WEIGHT_INITIAL_VALUE_ST)));
                // Example: a stored 70 kg with unit 2 gives 70 / 6.35029318 ≈ 11.02 stone.
                double weight = weightUnit == 0 ?
                        (double) weightPref :
                        weightUnit == 1 ?
                                kg2pound(weightPref) :
                                kg2stone(weightPref);

                profile.put(KEY_MAP_WEIGHT, (float) weight);

                // The remaining fields need no unit conversion and fall back to the initial values
                // when not stored.
                boolean isFemale = pref.getBoolean(KEY_PREF_IS_FEMALE, false);
                profile.put(KEY_MAP_IS_FEMALE, isFemale);

                int year = pref.getInt(KEY_PREF_BIRTH_YEAR, BIRTH_YEAR_INITIAL_VALUE);
                profile.put(KEY_MAP_BIRTH_YEAR, year);

                int month = pref.getInt(KEY_PREF_BIRTH_MONTH, BIRTH_MONTH_INITIAL_VALUE);
                profile.put(KEY_MAP_BIRTH_MONTH, month);

                int day = pref.getInt(KEY_PREF_BIRTH_DAY, BIRTH_DAY_INITIAL_VALUE);
                profile.put(KEY_MAP_BIRTH_DAY, day);

                int targetSteps = pref.getInt(KEY_PREF_TARGET_STEPS, TARGET_STEPS_INITIAL_VALUE);
                profile.put(KEY_MAP_TARGET_STEPS, targetSteps);

                int targetCalories = pref.getInt(KEY_PREF_TARGET_CALORIES, TARGET_CALORIE_INITIAL_VALUE);
                profile.put(KEY_MAP_TARGET_CALORIES, targetCalories);
            }
        }

        profile.put(KEY_MAP_SUCCESS, success);

        return profile;
    }

    /**
     * Writes only the keys present in args, so absent keys keep their stored values. Height and
     * weight must arrive as Double and the counts and dates as Integer, or the casts throw
     * ClassCastException.
     */
    private HashMap<String, Object> setProfile(HashMap<String, Object> args) {
        HashMap<String, Object> unitType = getUnitType();

        HashMap<String, Object> profile = new HashMap<>();

        boolean success = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            boolean isJapan = isJapan();

            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    Double d = (Double) args.get(KEY_MAP_HEIGHT);
                    if (d != null) {
                        // Feet input is turned into centimetres, for example 67 inches × 2.54 =
                        // 170.18 cm. The unboxing relies on getUnitType having put IsFeet, which
                        // it does whenever preferences are available.
                        double height = (isJapan || !(boolean) unitType.get(KEY_MAP_IS_FEET)) ? d : inch2cm(d);
                        editor.putFloat(KEY_PREF_HEIGHT, (float) height);
                    }
                    d = (Double) args.get(KEY_MAP_WEIGHT);
                    if (d != null) {
                        double weight = d;
                        if (!isJapan) {
                            // 1 converts from pounds (150 lb → 68.04 kg) and 2 from stone, and any
                            // other value is stored as kilograms unchanged.
                            int weightUnit = (Integer) unitType.get(KEY_MAP_WEIGHT_UNIT);
                            weight = weightUnit == 1 ? pound2kg(weight) : weightUnit == 2 ? stone2kg(weight) : weight;
                        }
                        editor.putFloat(KEY_PREF_WEIGHT, (float) weight);
                    }
                    Integer i = (Integer)args.get(KEY_MAP_TARGET_STEPS);
                    if (i != null) {
                        editor.putInt(KEY_PREF_TARGET_STEPS, i);
                    }
                    i = (Integer)args.get(KEY_MAP_TARGET_CALORIES);
                    if (i != null) {
                        editor.putInt(KEY_PREF_TARGET_CALORIES, i);
                    }
                    Boolean b = (Boolean) args.get(KEY_MAP_IS_FEMALE);
                    if (b != null) {
                        editor.putBoolean(KEY_PREF_IS_FEMALE, b);
                    }
                    // The date is written only when all three parts are present, so a partial date
                    // never mixes with the stored one.
                    Integer year = (Integer) args.get(KEY_MAP_BIRTH_YEAR);
                    Integer month = (Integer) args.get(KEY_MAP_BIRTH_MONTH);
                    Integer day = (Integer) args.get(KEY_MAP_BIRTH_DAY);
                    if (year != null && month != null && day != null) {
                        editor.putInt(KEY_PREF_BIRTH_YEAR, year);
                        editor.putInt(KEY_PREF_BIRTH_MONTH, month);
                        editor.putInt(KEY_PREF_BIRTH_DAY, day);
                    }
                    // commit writes synchronously, and Success reflects its result; it stays false
                    // when context, preferences or editor are missing.
                    success =  editor.commit();
                }
            }
        }
        profile.put(KEY_MAP_SUCCESS, success);
        return profile;
    }

    /**
     * Success is true whenever preferences are available. Japan mode forces the four regional
     * flags to false and the weight unit to 0, without touching what is stored.
     */
    private HashMap<String, Object> getUnitType() {
        HashMap<String, Object> unitType = new HashMap<>();

        boolean success = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            boolean isJapan = isJapan();

            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                success = true;

                unitType.put(KEY_MAP_IS_MILE, isJapan ? false : pref.getBoolean(KEY_PREF_IS_MILE, false));
                unitType.put(KEY_MAP_IS_INHG, isJapan ? false : pref.getBoolean(KEY_PREF_IS_INHG, false));
                unitType.put(KEY_MAP_IS_FEET, isJapan ? false : pref.getBoolean(KEY_PREF_IS_FEET, false));
                unitType.put(KEY_MAP_IS_FAHRENHAUPT, isJapan ? false : pref.getBoolean(KEY_PREF_IS_FAHRENHAUPT, false));
                unitType.put(KEY_MAP_IS_PRESSURE, pref.getBoolean(KEY_PREF_IS_PRESSURE, false));
                unitType.put(KEY_MAP_IS_SEXAGESIMAL, pref.getBoolean(KEY_PREF_IS_SEXAGESIMAL, false));
                // Weight unit as read by getProfile and setProfile: 0 kilograms, 1 pounds, 2
                // stone.
                unitType.put(KEY_MAP_WEIGHT_UNIT, isJapan ? 0 : pref.getInt(KEY_PREF_WEIGHT_UNIT, 0));
            }
        }

        unitType.put(KEY_MAP_SUCCESS, success);

        return unitType;
    }

    /**
     * In Japan mode only IsPressure and IsSexagesimal are written; the other keys in args are
     * skipped, yet Success still reflects commit. Changing units leaves stored height and weight
     * untouched and only changes later conversions.
     */
    private HashMap<String, Object> SetUnitType(HashMap<String, Object> args) {
        HashMap<String, Object> unitType = new HashMap<>();

        boolean isJapan = isJapan();

        boolean success = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    Boolean b;
                    b = (Boolean) args.get(KEY_MAP_IS_PRESSURE);
                    if (b != null) {
                        editor.putBoolean(KEY_PREF_IS_PRESSURE, b);
                    }
                    b = (Boolean) args.get(KEY_MAP_IS_SEXAGESIMAL);
                    if (b != null) {
                        editor.putBoolean(KEY_PREF_IS_SEXAGESIMAL, b);
                    }
                    if (!isJapan) {
                        b = (Boolean) args.get(KEY_MAP_IS_MILE);
                        if (b != null) {
                            editor.putBoolean(KEY_PREF_IS_MILE, b);
                        }
                        b = (Boolean) args.get(KEY_MAP_IS_INHG);
                        if (b != null) {
                            editor.putBoolean(KEY_PREF_IS_INHG, b);
                        }
                        b = (Boolean) args.get(KEY_MAP_IS_FEET);
                        if (b != null) {
                            editor.putBoolean(KEY_PREF_IS_FEET, b);
                        }
                        b = (Boolean) args.get(KEY_MAP_IS_FAHRENHAUPT);
                        if (b != null) {
                            editor.putBoolean(KEY_PREF_IS_FAHRENHAUPT, b);
                        }
                        Integer i = (Integer)args.get(KEY_MAP_WEIGHT_UNIT);
                        if (i != null) {
                            editor.putInt(KEY_PREF_WEIGHT_UNIT, i);
                        }
                    }
                    success = editor.commit();
                }
            }
        }

        unitType.put(KEY_MAP_SUCCESS, success);

        return unitType;
    }

    /**
     * Returns false when there is no context, no preferences or no stored flag.
     */
    public boolean isJapan() {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean(KEY_PREF_IS_JAPAN, false);
            }
        }
        return false;
    }

    /**
     * Returns nothing, so callers get no sign of whether commit wrote the flag.
     */
    public void setJapan(boolean isJapan) {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_PREF_IS_JAPAN, isJapan);
                    editor.commit();
                }
            }
        }
    }

    // CM => INCH
    private double cm2inch(double cm) {
        // Example: 170 cm / 2.54 ≈ 66.93 inches.
        return cm / ONE_INCH;
    }

    // INCH => CM
    private double inch2cm(double inch) {
        // Example: 67 inches × 2.54 = 170.18 cm.
        return inch * ONE_INCH;
    }

    // kg => ポンド
    private double kg2pound(double kg) {
        // Example: 65 kg / 0.45359237 ≈ 143.30 pounds.
        return kg / ONE_POUND;
    }

    // ポンド => kg
    private double pound2kg(double pond) {
        // Example: 143 × 0.45359237 ≈ 64.86 kg.
        return pond * ONE_POUND;
    }

    // kg => ストーン
    private double kg2stone(double kg) {
        // Example: 65 kg / 6.35029318 ≈ 10.24 stone.
        return kg / ONE_STONE;
    }

    // ストーン => kg
    private double stone2kg(double stone) {
        // Example: 10 stone × 6.35029318 ≈ 63.50 kg.
        return stone * ONE_STONE;
    }

    // kcal => joule
    private double kcal2joule(double kcal) {
        // Example: 2300 × 4.184 = 9623.2.
        return kcal * ONE_CALORIE;
    }

    // joule => kcal
    private double joule2kcal(double joule) {
        // Divides by the same factor, so 9623.2 gives back 2300.
        return joule / ONE_CALORIE;
    }
}
