/*
 * Stand-in for the Appboy SDK's internal HTTP method enum (obfuscated name).
 */
package bo.app;

public enum u {
    GET
}
