package cn.gundam.sdk.shell.open;

/**
 * Stand-in for the UC channel SDK's log level (not this project's).
 */
public enum UCLogLevel {
    DEBUG
}
