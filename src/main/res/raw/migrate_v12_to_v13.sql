-- SmartDrive.db upgrade step v12_to_v13 (SDDatabaseHelper.onUpgrade). Written from the current ORMLite models;
-- a step adds the columns of its version. Fresh installs are created at version 14 directly.
ALTER TABLE Events ADD COLUMN distractionEventId INTEGER DEFAULT 0;
ALTER TABLE Events ADD COLUMN distractionType VARCHAR;
ALTER TABLE Events ADD COLUMN gyroX FLOAT DEFAULT 0;
ALTER TABLE Events ADD COLUMN gyroY FLOAT DEFAULT 0;
ALTER TABLE Events ADD COLUMN gyroZ FLOAT DEFAULT 0;
