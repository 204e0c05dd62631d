package cn.gundam.sdk.shell.even;

/**
 * Stand-in for the UC channel SDK's event receiver (not this project's): the channel SDK answers by calling the
 * receiver's {@link Subscribe} methods. See cn.uc.gamesdk.UCGameSdk.
 */
public abstract class SDKEventReceiver {
}
