-- SmartDrive.db upgrade step v6_to_v7 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN canJoinUp BOOLEAN NOT NULL DEFAULT 1;
ALTER TABLE Trips ADD COLUMN canJoinDown BOOLEAN NOT NULL DEFAULT 1;
