package jp.lanmezo.coordisnap;

import android.net.Uri;

import jp.lanmezo.coordisnap.model.CustomLocale;

/**
 * Addresses of the API and the web pages. The server comes from the setting
 * "coordisnap.server" (a system property, e.g. http://127.0.0.1:8080); pages carry the app's
 * language, so refreshUrl() is called again after the language changes.
 */
public class Constants {

    public static final String SERVER_SETTING = "coordisnap.server";

    public static String API_URL;
    public static String DOMAIN;
    public static String PAGE_URL;
    public static String PAGE_URL_AGREEMENT;
    public static String PAGE_URL_PRIVACY;
    public static String PAGE_URL_FAQ;
    public static String PAGE_URL_CONTACT;
    public static String PAGE_URL_REMINDER;
    public static String PAGE_URL_INFORMATION;
    public static String PAGE_URL_COLLECTION_EDIT;
    public static String PAGE_URL_COLLECTION_MY_LIST;
    /** Formatted with a coordinate id. */
    public static String PAGE_URL_PEPORT_VIOLATION;
    /** Formatted with a user id. */
    public static String PAGE_URL_USER_PEPORT_VIOLATION;
    /** Formatted with a user id and the encoded address to go to. */
    public static String PAGE_URL_USER_URL_WITH_REDIRECT;
    /** Formatted with a user id; the link's address is appended to it. */
    public static String PAGE_URL_USER_URL_WITH_REDIRECT_FOR_TEXTVIEW;

    static {
        refreshUrl();
    }

    public static void refreshUrl() {
        String server = System.getProperty(SERVER_SETTING, "http://localhost:8080");
        API_URL = server;
        DOMAIN = Uri.parse(server).getHost();
        PAGE_URL = server + "/web/" + CustomLocale.getLanguage();
        PAGE_URL_AGREEMENT = PAGE_URL + "/agreement/";
        PAGE_URL_PRIVACY = PAGE_URL + "/privacy/";
        PAGE_URL_FAQ = PAGE_URL + "/faq/";
        PAGE_URL_CONTACT = PAGE_URL + "/contact/";
        PAGE_URL_REMINDER = PAGE_URL + "/reminder/";
        PAGE_URL_INFORMATION = PAGE_URL + "/information";
        PAGE_URL_COLLECTION_EDIT = PAGE_URL + "/collection/edit/";
        PAGE_URL_COLLECTION_MY_LIST = PAGE_URL + "/collection/my-list/";
        PAGE_URL_PEPORT_VIOLATION = PAGE_URL + "/report-violation/coordinate/%s/";
        PAGE_URL_USER_PEPORT_VIOLATION = PAGE_URL + "/report-violation/user/%s/";
        PAGE_URL_USER_URL_WITH_REDIRECT = PAGE_URL + "/user-url/%s/?url=%s";
        PAGE_URL_USER_URL_WITH_REDIRECT_FOR_TEXTVIEW = PAGE_URL + "/user-url/%s/?url=";
    }
}
