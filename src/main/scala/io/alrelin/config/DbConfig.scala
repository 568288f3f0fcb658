package io.alrelin.config

/** Where and how to connect to a PostgreSQL database; readOnly makes every pooled connection read-only. */
final case class DbConfig(
    host: String,
    port: Int,
    database: String,
    user: String,
    password: Option[String],
    ssl: Boolean,
    readOnly: Boolean,
    maxPoolSize: Int
)
