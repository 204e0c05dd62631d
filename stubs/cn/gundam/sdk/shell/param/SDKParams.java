package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/**
 * Stand-in for the UC channel SDK's parameter map (not this project's): put/get by name.
 */
public class SDKParams extends HashMap<String, Object> {
}
