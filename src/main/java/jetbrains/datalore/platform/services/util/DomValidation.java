/*
 * Validates input elements against their data-validation-* attributes. A rule runs only when its
 * attribute is present and non-empty. The first failing rule puts its message on the element as a
 * custom error through GwtUtil, and a full pass clears that error. Callers switch rules on with
 * setAttrs and can read or override the message with getError and setError.
 */
package jetbrains.datalore.platform.services.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.gwtUtil.GwtUtil;
import jetbrains.ocelot.base.util.StringUtil;

public final class DomValidation {
    private static final String EMAIL_PATTERN = "[^\\s@]+@[^@\\s]+\\.[\\w]+";
    private static final String SEPARATOR = "-";
    private static final String PREFIX = "data-validation";

    public static final String EMAIL_ATTR = PREFIX + SEPARATOR + "email";
    public static final String EMAILS_ATTR = PREFIX + SEPARATOR + "emails";
    public static final String REQUIRED_ATTR = PREFIX + SEPARATOR + "required";
    public static final String FIELD_NAME_ATTR = PREFIX + SEPARATOR + "field-name";
    public static final String MIN_LENGTH_ATTR = PREFIX + SEPARATOR + "min-length";

    private static final List<Validator> RULES = Collections.unmodifiableList(Arrays.asList(
            new RequiredValidator(REQUIRED_ATTR, "{name} is required"),
            new RegexValidator(EMAIL_ATTR, "{name} is not valid", "^[^\\s@]+@[^@\\s]+\\.[\\w]+$"),
            new RegexValidator(EMAILS_ATTR, "{name} is not valid", "^([^\\s@]+@[^@\\s]+\\.[\\w]+(,\\s*|\\s+)?)+$"),
            new MinLengthValidator(MIN_LENGTH_ATTR, "{name} is less than {value}")
    ));

    public static boolean validate(InputDomElement element) {
        return validate(element, true);
    }

    /**
     * Returns false at the first applicable rule that fails; with setErrors false the element's
     * current error is left as it is.
     */
    public static boolean validate(InputDomElement element, boolean setErrors) {
        for (Validator validator : RULES) {
            if (validator.shouldValidate(element) && !validator.isValid(element)) {
                if (setErrors) {
                    GwtUtil.setCustomError(element, validator.getErrorMessage(element));
                }

                return false;
            }
        }

        // Reached only when no applicable rule failed, so the error is cleared even when setErrors
        // is false.
        clearErrors(element);

        return true;
    }

    public static void setError(DomElement element, String error) {
        GwtUtil.setCustomError(element, error);
    }

    public static String getError(DomElement element) {
        return GwtUtil.getCustomError(element);
    }

    public static void clearErrors(DomElement element) {
        GwtUtil.setCustomError(element, "");
    }

    /**
     * Each attribute gets the value "true", which is non-empty and so makes shouldValidate select
     * that rule.
     */
    public static void setAttrs(DomElement element, String... attrs) {
        for (String attr : attrs) {
            element.setAttribute(attr, Boolean.TRUE.toString());
        }
    }

    private static final class RequiredValidator extends Validator {
        private RequiredValidator(String attrName, String defaultErrorMsg) {
            super(attrName, defaultErrorMsg);
        }

        @Override
        public boolean isValid(InputDomElement element) {
            return !StringUtil.isBlank(element.getValue());
        }
    }

    private static final class RegexValidator extends Validator {
        private final Pattern myRegExp;

        private RegexValidator(String attrName, String defaultErrorMsg, String pattern) {
            super(attrName, defaultErrorMsg);
            myRegExp = Pattern.compile(pattern);
        }

        @Override
        public boolean isValid(InputDomElement element) {
            // find combined with the ^ and $ anchors in each pattern makes this a whole-value
            // match.
            return myRegExp.matcher(element.getValue()).find();
        }
    }

    private static final class MinLengthValidator extends Validator {
        private MinLengthValidator(String attrName, String defaultErrorMsg) {
            super(attrName, defaultErrorMsg);
        }

        @Override
        boolean isValid(InputDomElement element) {
            // The attribute holds the minimum length: "8" builds ^.{8,}$, which matches only
            // values of eight or more characters, so the pattern is compiled on each call.
            String attrValue = element.getAttribute(getAttrName());
            Pattern regExp = Pattern.compile("^.{" + attrValue + ",}$");
            return regExp.matcher(element.getValue()).find();
        }
    }

    private abstract static class Validator {
        private final String myAttrName;
        private final String myDefaultErrorMsg;

        Validator(String attrName, String defaultErrorMsg) {
            myAttrName = attrName;
            myDefaultErrorMsg = defaultErrorMsg;
        }

        /**
         * Any non-empty value, not only "true", switches a rule on.
         */
        boolean shouldValidate(InputDomElement element) {
            String attrValue = element.getAttribute(myAttrName);
            return !StringUtil.isNullOrEmpty(attrValue);
        }

        /**
         * Fills the template: {name} comes from the field-name attribute or is empty, and {value}
         * from this rule's attribute; min-length "8" with field-name "Password" gives "Password is
         * less than 8".
         */
        String getErrorMessage(InputDomElement element) {
            String attrValue = element.getAttribute(myAttrName);
            String fieldName = element.getAttribute(FIELD_NAME_ATTR);
            if (StringUtil.isNullOrEmpty(fieldName)) {
                fieldName = "";
            }

            return myDefaultErrorMsg.replace("{name}", fieldName).replace("{value}", attrValue);
        }

        abstract boolean isValid(InputDomElement element);

        String getAttrName() {
            return myAttrName;
        }
    }

    private DomValidation() {
    }
}
