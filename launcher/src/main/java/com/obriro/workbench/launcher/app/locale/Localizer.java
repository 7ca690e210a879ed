/*
 * Looks up user-facing messages in the launcher message bundle for the JVM default locale and
 * fills in their placeholders. A single shared instance is built when the class loads. The lookup
 * with arguments reuses the plain lookup and formats only when a real message was found.
 */
package com.obriro.workbench.launcher.app.locale;

import aQute.bnd.annotation.ProviderType;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
public class Localizer {

    private static final Logger logger = Logger.getLogger(Localizer.class.getName());

    private static final String MESSAGES_BASE_NAME = "launcher.message.LauncherMessages";

    /**
     * The locale is resolved once at class initialization; a later change of the default locale
     * does not affect this instance.
     */
    private static final Localizer INSTANCE = new Localizer(Locale.getDefault());

    private final Locale locale;

    private final ResourceBundle resourceBundle;

    public static Localizer getLocalizer() {
        return INSTANCE;
    }

    Localizer(final Locale locale) {
        logger.log(Level.INFO, () -> String.format("Initializing localizer with language '%s'", locale.getLanguage()));
        this.locale = locale;
        // ResourceBundle.getBundle falls back through parent locales. It throws
        // MissingResourceException when no bundle exists, which would fail initialization of the
        // shared instance.
        this.resourceBundle = ResourceBundle.getBundle(MESSAGES_BASE_NAME, locale);
    }

    public String localize(String key) {
        if (key == null) {
            logger.log(Level.WARNING, () -> "Trying to localize null key");
            return null;
        }
        if (!resourceBundle.containsKey(key)) {
            logger.log(Level.WARNING, () -> String.format("Could not find message with key '%s'", key));
            // A missing key is returned as the text itself, so callers always get something to
            // show.
            return key;
        }
        return resourceBundle.getString(key);
    }

    public String localize(String key, String... arguments) {
        if (key == null) {
            logger.log(Level.WARNING, () -> "Trying to localize null key");
            return null;
        }
        final String message = localize(key);
        // A result equal to the key is treated as not found, so no formatting is attempted; a
        // bundle value identical to its own key is also returned unformatted.
        if (key.equals(message)) {
            logger.log(Level.WARNING, () -> String.format(
                    "Did not find valid message for key '%s'. No need to format the message)", key));
            return message;
        }
        if (arguments == null || arguments.length == 0) {
            logger.log(Level.FINEST, () -> String.format("No additional arguments provided for message '%s'", message));
            return message;
        }
        // MessageFormat replaces {0}, {1} and so on by position. For example, Cannot open {0} with
        // a.txt gives Cannot open a.txt. Single quotes in the message act as escapes.
        return MessageFormat.format(message, (Object[]) arguments);
    }

    Locale getCurrentLocale() {
        return locale;
    }
}
