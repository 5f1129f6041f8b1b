/*
 * Stand-in for the Appboy SDK's internal server-config updater (obfuscated name), handed to a
 * request's answer callbacks.
 */
package bo.app;

public class ac {
}
