package io.alrelin.config

/** The one database that the eight shared schemas and self-init live in. */
final case class SharedDBConfig(dbConfig: DbConfig)
