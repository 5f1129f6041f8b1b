/*
 * Stand-in for the Appboy SDK's internal session update (obfuscated name), handed to a request's
 * answer callbacks.
 */
package bo.app;

public class bu {
}
