/*
 * Keeps one process-wide map from command name to a parameter string, shared through static get
 * and put, and logs each lookup and store.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.util.HashMap;
import java.util.Map;

public class CommandMap {
    private static Log log = new Log("commandmap");
    /**
     * put replaces any earlier value for the same key; get returns null for unknown keys.
     */
    private static Map commandMap = new HashMap();
    
    public static String get(String command)
    {
        String value = (String)commandMap.get(command);
        log.write("get() key: " + command + ", value: " + value);
        return value;
    }
    public static void put(String command, String commandParam)
    {
        log.write("put() key: " + command + ", value: " + commandParam);
        commandMap.put(command, commandParam);
        }
    }
