/*
 * Runs Flyway migrations on the ETL schema when an ETL data source is present, and does nothing
 * when it is absent.
 */
package io.alrelin.database.migration

import io.alrelin.config.EtlDBConfig
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.database.datasource.EtlDataSource.{Absent, Present}
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion
import zio.{Task, ZIO}

object EtlFlyway {

  def migrate(
      pgDataSource: EtlDataSource,
      etlDBConfig: EtlDBConfig,
      target: Option[MigrationVersion] = None
  ): Task[Unit] = pgDataSource match {
    // With no ETL data source there is nothing to migrate, so the effect succeeds without touching
    // any database.
    case Absent => ZIO.unit
    case present: Present =>
      // Flyway creates the schema if it is missing, and a target passed by the caller overrides
      // the configured one; the blocking migration runs through attemptBlocking, and its result is
      // discarded.
      ZIO.logDebug(s"migrating ${etlDBConfig.schema} schema") *>
        ZIO
          .attemptBlocking(
            Flyway
              .configure()
              .locations(etlDBConfig.location)
              .dataSource(present.datasource)
              .defaultSchema(etlDBConfig.schema)
              .createSchemas(true)
              .target(target.map(_.getVersion).getOrElse(etlDBConfig.target))
              .load()
              .migrate()
          )
          .unit

  }

}
