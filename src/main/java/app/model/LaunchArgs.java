/*
 * Holds a context, an untyped item list, an extras bundle and a session config, all set once in
 * the constructor and never reassigned.
 */
package app.model;

import android.content.Context;
import android.os.Bundle;

import app.session.SessionConfig;

import java.util.List;

public class LaunchArgs {
    private final Context context;
    private final List items;
    private final Bundle extras;
    private final SessionConfig config;

    public LaunchArgs(Context context, List items, Bundle extras, SessionConfig config){
        this.context = context;
        this.items = items;
        this.extras = extras;
        this.config = config;
    }
}
