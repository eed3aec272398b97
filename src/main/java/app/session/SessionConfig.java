package app.session;

/**
 * The configuration a session is launched with (carried by app.model.LaunchArgs).
 */
public class SessionConfig {
}
