package jp.lanmezo.coordisnap.model.data;

/**
 * A language the app offers (PropertiesInfo.languages): its shown name and its code, e.g. "ja".
 */
public class Language {
    public String name;
    public String code;
}
