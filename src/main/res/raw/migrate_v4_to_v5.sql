-- SmartDrive.db upgrade step v4_to_v5 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN status INTEGER DEFAULT 0;
ALTER TABLE Trips ADD COLUMN lastStatusUpdate BIGINT;
