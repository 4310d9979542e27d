-- SmartDrive.db upgrade step v13_to_v14 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN isTripStartedFromSBeacon BOOLEAN NOT NULL DEFAULT 0;
