/*
 * Stand-in for the Ellips logging library (it.actalis.ellips.capi.logging), which no registry serves:
 * the levels that WebAppLogger asks for.
 */
package it.actalis.ellips.capi.logging;

public enum LoggerLevel {
    INFO, DEBUG
}
