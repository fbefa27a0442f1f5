// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.util;

/** The result of checking a form field: its kind and message. */
public final class FormValidation {

    /** How a field's value fared. */
    public enum Kind {
        OK, WARNING, ERROR
    }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }
}
