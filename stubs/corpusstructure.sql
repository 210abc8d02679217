-- Schema of the corpus-structure database that the stand-in in stubs/nl/zendatix/corpusstructure
-- reads: the archive tree in one table. node_type 1 and 2 are corpora, 8 annotation-file
-- sessions, 16 media; readers is a comma separated list of users, or everybody.
CREATE TABLE corpusnodes (
    node_id TEXT PRIMARY KEY,
    parent_id TEXT REFERENCES corpusnodes (node_id),
    name TEXT NOT NULL,
    node_type INTEGER NOT NULL,
    format TEXT,
    url TEXT,
    readers TEXT NOT NULL DEFAULT 'everybody'
);
