-- SmartDrive.db upgrade step v9_to_v10 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Events ADD COLUMN location VARCHAR;
