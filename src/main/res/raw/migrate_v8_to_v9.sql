-- SmartDrive.db upgrade step v8_to_v9 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN isIBeaconDetected BOOLEAN NOT NULL DEFAULT 0;
ALTER TABLE Trips ADD COLUMN unitSerialNumber VARCHAR;
