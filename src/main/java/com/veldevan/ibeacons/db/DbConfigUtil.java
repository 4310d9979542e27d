/*
 * Writes the OrmLite table configuration file "ormlite_config_beacons.txt"; the database helper
 * passes a raw resource of that name to OrmLite.
 */
package com.veldevan.ibeacons.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * CLASS for creating configuration file for OrmLite
 */
public class DbConfigUtil extends OrmLiteConfigUtil {

    public static void main(String args[]) throws SQLException, IOException {
        writeConfigFile("ormlite_config_beacons.txt");
    }
}
