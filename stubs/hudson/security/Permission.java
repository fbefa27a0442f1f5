// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.security;

/** A permission that a user may hold. */
public final class Permission {
}
