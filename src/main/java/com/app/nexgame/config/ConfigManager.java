/*
 * Loads the raw prod properties resource once, at construction, and serves lookups keyed by each
 * ConfigValues constant's name. Every enum name must therefore match a key in that file.
 */
package com.app.nexgame.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.app.nexgame.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {
    public enum ConfigValues {
        USER_SERVICE_URL,
        DEVICE_SERVICE_URL,
        TRANSACTION_SERVICE_URL,
        UPDATE_SERVICE_URL,
        CONNECTION_SERVICE_URL,
        CONNECTION_SERVICE_PORT,
        STEAM_IMAGE_URL
    }

    Integer config_file = R.raw.prod;
    Context context;
    Properties properties;

    public ConfigManager(Context context) {
        this.context = context;
        loadConfig();
    }

    private void loadConfig() {
        Resources resources = context.getResources();

        // If the resource is not found, properties is never assigned, and later getValue calls
        // throw a NullPointerException.
        try (InputStream rawResource = resources.openRawResource(config_file)) {
            properties = new Properties();
            properties.load(rawResource);
        } catch (Resources.NotFoundException e) {
            Log.d("ConfigManager", "Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            Log.e("ConfigManager", "Failed to open config file.");
        }
    }

    /**
     * Properties.getProperty returns null for a name the file lacks.
     */
    public String getValue(ConfigValues config) {
        return properties.getProperty(config.toString());
    }
}
