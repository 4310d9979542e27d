-- SmartDrive.db upgrade step v11_to_v12 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Trips ADD COLUMN portalId VARCHAR;
