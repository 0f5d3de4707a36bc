/*
 * balancePrefix and balanceSuffix are read once, when the class loads, so later changes to the
 * preferences do not reach them. balanceQuery and getCommandPrefix read the stored value on every
 * call. Loading the class needs SamApplication's context to be set already.
 */
package sam.technology.dtuserapp;

import android.content.Context;

import app.dialogs.StringDecoder;

import java.util.function.Supplier;

/** The request settings that LaunchActivity's remote-config fetch keeps in the shared preferences. */
public class ServerConfig {
    public static final ServerConfig current = new ServerConfig();
    public static final Supplier<String> balanceQuery = ServerConfig::read;
    public static final String balancePrefix = read();
    public static final String balanceSuffix = read();

    private static String read() {
        return SamApplication.getAppContext()
                .getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)
                .getString(StringDecoder.decode(""), "");
    }

    public String getCommandPrefix() {
        return read();
    }
}
