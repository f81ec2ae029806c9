CREATE TABLE IF NOT EXISTS preference (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, is_group INTEGER NOT NULL, expire_messages INTEGER NOT NULL DEFAULT 0,
    expire_timer_version INTEGER NOT NULL DEFAULT 1, blocked INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL UNIQUE REFERENCES recipient(id),
    last_read INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL REFERENCES recipient(id), aci TEXT UNIQUE,
    profile_key BLOB, sealed_sender_mode INTEGER NOT NULL DEFAULT 0, self INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS groups (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL REFERENCES recipient(id), master_key BLOB NOT NULL,
    group_identifier BLOB UNIQUE, distribution_id TEXT NOT NULL, title TEXT, revision INTEGER NOT NULL DEFAULT 0,
    disappearing_timer INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS group_member (group_id INTEGER NOT NULL REFERENCES groups(id), user_id INTEGER NOT NULL REFERENCES user(id),
    PRIMARY KEY (group_id, user_id));
CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, sender_id INTEGER NOT NULL REFERENCES user(id),
    receiver_id INTEGER NOT NULL REFERENCES recipient(id), date_sent INTEGER NOT NULL, body TEXT, body_ranges TEXT,
    expiration INTEGER NOT NULL DEFAULT 0, expire_timestamp INTEGER NOT NULL DEFAULT 0, receipt_type TEXT, receipt_timestamp INTEGER,
    quote_id INTEGER REFERENCES message(id));
CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL REFERENCES message(id), cdn_key TEXT,
    content_type TEXT, size INTEGER, file_name TEXT, path TEXT);
CREATE TABLE IF NOT EXISTS canvas (id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL REFERENCES channel(id), identifier TEXT,
    author_id INTEGER REFERENCES recipient(id), body TEXT, body_ranges TEXT, version INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS proxy (id INTEGER PRIMARY KEY, host TEXT NOT NULL, port INTEGER NOT NULL, identifier TEXT, remote_id TEXT);
