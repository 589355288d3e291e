/*
 * Holds a fixed lookup from package names under com.garvenex.radio to two-letter country codes in
 * ISO 3166-1 alpha-2 form, filled once by a static block when the class loads.
 */
package com.garvenex.radio.api;

import java.util.HashMap;

public class CountryCodes {
    /**
     * Public, static and mutable, so any code can read or change entries. A lookup for a package
     * name that is not listed returns null. The block below puts 57 distinct keys, and each array
     * holds exactly one code.
     */
    public static HashMap<String, String[]> countryCodes = new HashMap<>();
    static {
        // Every key but one ends in the lowercase form of its code; here .au maps to AU.
        countryCodes.put("com.garvenex.radio.au", new String[]{"AU"});
        countryCodes.put("com.garvenex.radio.be", new String[]{"BE"});
        countryCodes.put("com.garvenex.radio.br", new String[]{"BR"});
        countryCodes.put("com.garvenex.radio.ca", new String[]{"CA"});
        countryCodes.put("com.garvenex.radio.cl", new String[]{"CL"});
        countryCodes.put("com.garvenex.radio.co", new String[]{"CO"});
        countryCodes.put("com.garvenex.radio.dk", new String[]{"DK"});
        // The one key whose suffix differs from its code: .dom maps to DO.
        countryCodes.put("com.garvenex.radio.dom", new String[]{"DO"});
        countryCodes.put("com.garvenex.radio.gb", new String[]{"GB"});
        countryCodes.put("com.garvenex.radio.de", new String[]{"DE"});
        countryCodes.put("com.garvenex.radio.gh", new String[]{"GH"});
        countryCodes.put("com.garvenex.radio.hk", new String[]{"HK"});
        countryCodes.put("com.garvenex.radio.ie", new String[]{"IE"});
        countryCodes.put("com.garvenex.radio.in", new String[]{"IN"});
        countryCodes.put("com.garvenex.radio.jp", new String[]{"JP"});
        countryCodes.put("com.garvenex.radio.kr", new String[]{"KR"});
        countryCodes.put("com.garvenex.radio.my", new String[]{"MY"});
        countryCodes.put("com.garvenex.radio.nl", new String[]{"NL"});
        countryCodes.put("com.garvenex.radio.mx", new String[]{"MX"});
        countryCodes.put("com.garvenex.radio.nz", new String[]{"NZ"});
        countryCodes.put("com.garvenex.radio.ph", new String[]{"PH"});
        countryCodes.put("com.garvenex.radio.se", new String[]{"SE"});
        countryCodes.put("com.garvenex.radio.sg", new String[]{"SG"});
        countryCodes.put("com.garvenex.radio.ch", new String[]{"CH"});
        countryCodes.put("com.garvenex.radio.us", new String[]{"US"});
        countryCodes.put("com.garvenex.radio.vn", new String[]{"VN"});
        // The order of the put calls has no effect, since HashMap keeps no order; putting a key
        // again would replace the earlier array.
        countryCodes.put("com.garvenex.radio.ar", new String[]{"AR"});
        countryCodes.put("com.garvenex.radio.es", new String[]{"ES"});
        countryCodes.put("com.garvenex.radio.id", new String[]{"ID"});
        countryCodes.put("com.garvenex.radio.ke", new String[]{"KE"});
        countryCodes.put("com.garvenex.radio.no", new String[]{"NO"});
        countryCodes.put("com.garvenex.radio.pe", new String[]{"PE"});
        countryCodes.put("com.garvenex.radio.pt", new String[]{"PT"});
        countryCodes.put("com.garvenex.radio.ro", new String[]{"RO"});
        countryCodes.put("com.garvenex.radio.ru", new String[]{"RU"});
        countryCodes.put("com.garvenex.radio.th", new String[]{"TH"});
        countryCodes.put("com.garvenex.radio.za", new String[]{"ZA"});
        countryCodes.put("com.garvenex.radio.at", new String[]{"AT"});
        countryCodes.put("com.garvenex.radio.bg", new String[]{"BG"});
        countryCodes.put("com.garvenex.radio.cn", new String[]{"CN"});
        countryCodes.put("com.garvenex.radio.cz", new String[]{"CZ"});
        countryCodes.put("com.garvenex.radio.ec", new String[]{"EC"});
        countryCodes.put("com.garvenex.radio.fi", new String[]{"FI"});
        countryCodes.put("com.garvenex.radio.fr", new String[]{"FR"});
        countryCodes.put("com.garvenex.radio.gr", new String[]{"GR"});
        countryCodes.put("com.garvenex.radio.gt", new String[]{"GT"});
        countryCodes.put("com.garvenex.radio.hr", new String[]{"HR"});
        countryCodes.put("com.garvenex.radio.hu", new String[]{"HU"});
        countryCodes.put("com.garvenex.radio.il", new String[]{"IL"});
        countryCodes.put("com.garvenex.radio.it", new String[]{"IT"});
        countryCodes.put("com.garvenex.radio.ng", new String[]{"NG"});
        countryCodes.put("com.garvenex.radio.pl", new String[]{"PL"});
        countryCodes.put("com.garvenex.radio.rs", new String[]{"RS"});
        countryCodes.put("com.garvenex.radio.tr", new String[]{"TR"});
        countryCodes.put("com.garvenex.radio.ua", new String[]{"UA"});
        countryCodes.put("com.garvenex.radio.uy", new String[]{"UY"});
        countryCodes.put("com.garvenex.radio.ve", new String[]{"VE"});
    }
}
