package codegen;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides localized messages.
 * <p>
 * This is a singleton pattern.
 * Call {@code LocaleMessages.getInstance()} to get an instance of this class.
 * <p>
 * Before using you must set the locale country and language.
 * <pre>
 *     {@code
 *         LocaleMessages.setLocale("en", "US");
 *         LocaleMessages messages = LocaleMessages.getInstance();
 *     }
 * </pre>
 */
public class LocaleMessages {

    private static String language;
    private static String country;
    private static LocaleMessages instance = null;
    private static Locale locale;
    /**
     * Locale state is static and shared by every instance. setLocale must run before getMessage,
     * or bundle is still null and getMessage throws NullPointerException.
     */
    private static ResourceBundle bundle;

    /**
     * Sets the language and country for the message localization.
     * @param aLanguage the language - ex: english:-en
     * @param aCountry the country - ex: United States_of_America:-US
     */
    public static void setLocale(String aLanguage, String aCountry) {
        country = aCountry;
        language = aLanguage;
        locale = new Locale(language, country);
        // getBundle throws MissingResourceException when no "MessageBundle" bundle is found, even
        // after falling back through the usual candidate locales.
        bundle = ResourceBundle.getBundle("MessageBundle", locale);
    }

    /**
     * Drops the chosen locale and bundle and sets the default locale of the JVM to en_US, so
     * numbers and strings are formatted the same whatever the locale of the host is.
     */
    public static void reset() {
        language = null;
        country = null;
        locale = null;
        bundle = null;
        ResourceBundle.clearCache();
        Locale.setDefault(Locale.US);
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Constructor
     */
    protected LocaleMessages() {}

    /**
     * Gets an instance of this class.
     * @return instance
     */
    public static LocaleMessages getInstance() {
            // Returns the same object on every call; the locale is read at message time, not at
            // creation.
            if(instance == null) {
                instance = new LocaleMessages();
            }
            return instance;
    }

    /**
     * Gets the message for the given key.
     * @param key the key the message is available for
     * @return the message
     */
    public String getMessage(String key) {
        // Throws MissingResourceException for a key absent from the bundle.
        return bundle.getString(key);
    }
}
