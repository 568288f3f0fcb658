package io.alrelin.config

/** The optional ETL database, with its own pools, and its schema's Flyway location and target version. */
final case class EtlDBConfig(dbConfig: DbConfig, schema: String, location: String, target: String)
