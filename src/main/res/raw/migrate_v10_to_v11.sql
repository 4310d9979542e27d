-- SmartDrive.db upgrade step v10_to_v11 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Events ADD COLUMN endDirection DOUBLE PRECISION DEFAULT -1;
