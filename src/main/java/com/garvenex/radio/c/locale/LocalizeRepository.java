/*
 * Finds the device's country as a code and name pair, first from LocalizeStore and otherwise from
 * four IP lookup services tried one after another, then stores the first answer in LocalizeStore.
 * Each fetch method reads a different pair of JSON fields and returns null when either field is
 * empty or the call or parse fails, which lets getLocalize move on to the next service. getCountry
 * and setCountry only pass a Country, stored under a different key, through to LocalizeStore.
 */
package com.garvenex.radio.c.locale;

import android.content.Context;
import android.os.Bundle;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.CodeName;
import com.garvenex.radio.model.Country;

import org.json.JSONObject;

public class LocalizeRepository {

    private static final String TAG = LocalizeRepository.class.getSimpleName();

    private static LocalizeRepository instance = null;

    private Context context = null;

    private LocalizeRepository(Context context) {
        this.context = context;
    }

    public static LocalizeRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizeRepository(context);
        }
        return instance;
    }

    private CodeName fetchLocalizeFromIpApi() {
        try {
            Bundle params = new Bundle();
            String json = ApiClient.getInstance().request("http://ip-api.com/json", params, 2);

            JSONObject object = new JSONObject(json);
            if (object != null) {
                // optString gives an empty string for a missing key, so the isEmpty checks, not
                // the null checks, are what reject an incomplete reply; a reply lacking either
                // field yields null.
                String code = object.optString("countryCode");
                String name = object.optString("country");
                if (code != null && !code.isEmpty() && name != null && !name.isEmpty()) {
                    return new CodeName(code, name);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchLocalizeFromIpApi", e);
        }
        return null;
    }

    private CodeName fetchLocalizeFromPycox() {
        try {
            Bundle params = new Bundle();
            String json = ApiClient.getInstance().request("http://ip.pycox.com/json", params, 2);

            JSONObject object = new JSONObject(json);
            if (object != null) {
                // Same shape as the other fetches, but reads country_code and country_name.
                String code = object.optString("country_code");
                String name = object.optString("country_name");
                if (code != null && !code.isEmpty() && name != null && !name.isEmpty()) {
                    return new CodeName(code, name);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchLocalizeFromPycox", e);
        }
        return null;
    }

    private CodeName fetchLocalizeFromIpNf() {
        try {
            Bundle params = new Bundle();
            String json = ApiClient.getInstance().request("https://ip.nf/me.json", params, 2);

            JSONObject object = new JSONObject(json);
            if (object != null) {
                // Takes the code from country_code and the name from country.
                String code = object.optString("country_code");
                String name = object.optString("country");
                if (code != null && !code.isEmpty() && name != null && !name.isEmpty()) {
                    return new CodeName(code, name);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchLocalizeFromIpNf", e);
        }
        return null;
    }

    private CodeName fetchLocalizeFromIpInfo() {
        try {
            Bundle params = new Bundle();
            String json = ApiClient.getInstance().request("http://ipinfo.io/json", params, 2);

            JSONObject object = new JSONObject(json);
            if (object != null) {
                // Here the code comes from the country field and the name from the region field.
                String code = object.optString("country");
                String name = object.optString("region");
                if (code != null && !code.isEmpty() && name != null && !name.isEmpty()) {
                    return new CodeName(code, name);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchLocalizeFromIpInfo", e);
        }
        return null;
    }

    /**
     * The Country is kept under its own key and does not depend on the CodeName that getLocalize
     * resolves; nothing here links the two.
     */
    public Country getCountry() {
        try {
            return LocalizeStore.getInstance(context).getCountry();
        } catch (Exception e) {
            Logger.error(TAG, "getCountry", e);
        }
        return null;
    }

    public void setCountry(Country country) {
        try {
            LocalizeStore.getInstance(context).setCountry(country);
        } catch (Exception e) {
            Logger.error(TAG, "setCountry", e);
        }
    }

    // Uses the stored value if any, else tries each lookup service in turn and stores the first answer
    public CodeName getLocalize() {
        CodeName codeName = null;
        try {
            // A stored value is returned without any network call, so once a lookup has succeeded
            // the services are not asked again while that value stays stored.
            codeName = LocalizeStore.getInstance(context).getLocalize();
            if (codeName != null) {
                return codeName;
            }

            // Each service is asked only if every one before it returned null; if the first two
            // fail and the third answers, the fourth is never called and the third's result is
            // stored.
            codeName = fetchLocalizeFromIpApi();

            if (codeName == null) {
                codeName = fetchLocalizeFromPycox();
            }

            if (codeName == null) {
                codeName = fetchLocalizeFromIpNf();
            }

            if (codeName == null) {
                codeName = fetchLocalizeFromIpInfo();
            }

            // When all four return null nothing is stored, so the next call runs the whole chain
            // again.
            if (codeName != null) {
                LocalizeStore.getInstance(context).setLocalize(codeName);
                return codeName;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getLocalize", e);
        }
        // Reached with null when every lookup failed, or with whatever value was held when an
        // exception escaped a step.
        return codeName;
    }
}
