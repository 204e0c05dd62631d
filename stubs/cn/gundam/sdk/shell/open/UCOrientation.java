package cn.gundam.sdk.shell.open;

/**
 * Stand-in for the UC channel SDK's screen orientation (not this project's).
 */
public enum UCOrientation {
    LANDSCAPE, PORTRAIT
}
