/*
 * Stand-in for the host's settings change detector (the host program provides the real one): it
 * watches conf/settings.properties and makes the registered holders reload when it changes.
 */
package com.ca.cdd.plugins.shared.properties;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PropertiesChangeDetector {
    private static final List<BasePropertiesHolder> handlers = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService watcher;

    public static void addHandler(BasePropertiesHolder holder) {
        handlers.add(holder);
    }

    public static synchronized void init() {
        if (watcher != null) {
            return;
        }
        File settings = BasePropertiesHolder.getSettingsFile();
        long[] seen = {settings.lastModified(), settings.length()};
        watcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "settings-change-detector");
            thread.setDaemon(true);
            return thread;
        });
        watcher.scheduleWithFixedDelay(() -> {
            long modified = settings.lastModified();
            long length = settings.length();
            if (modified != seen[0] || length != seen[1]) {
                seen[0] = modified;
                seen[1] = length;
                handlers.forEach(BasePropertiesHolder::reload);
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }
}
