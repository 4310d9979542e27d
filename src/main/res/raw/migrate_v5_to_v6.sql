-- SmartDrive.db upgrade step v5_to_v6 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN motReport_id INTEGER;
